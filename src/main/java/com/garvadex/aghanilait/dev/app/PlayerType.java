/*
 * Player types; STREAM is the only one.
 */
package com.garvadex.aghanilait.dev.app;

public enum PlayerType {
    STREAM
}
