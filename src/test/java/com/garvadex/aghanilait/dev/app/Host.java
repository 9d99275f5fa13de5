package com.garvadex.aghanilait.dev.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

/**
 * Does the part of Android that Robolectric leaves out, and no more: it creates each service that
 * the app starts or binds (once), hands bindService its binder, delivers each started intent to its
 * service (an IntentService's work runs on its own worker thread) and runs the loopers and
 * AsyncTasks until the app is idle.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio148100> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private int running;
    private int startId;

    Host() {
        // Each test is a new process of the app: its static state starts empty.
        Audio148100_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                synchronized (Host.this) {
                    running++;
                }
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            synchronized (Host.this) {
                                running--;
                                Host.this.notifyAll();
                            }
                        }
                    }
                });
            }
        });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The services that the screen binds (Android creates them at the bind): the cache service
        // by its START intent, the player by any other.
        Intent cacheIntent = new Intent("com.garvadex.aghanilait.dev.app.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        Intent playerIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(),
                service(AudioService.class).onBind(playerIntent));
    }

    /**
     * An HTTP server on this machine that the app's addresses (example.com in the resource arrays)
     * reach through the proxy setting; stop it with stopServer.
     */
    static HttpServer startServer(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stopServer(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * The item in the group of a row's context menu, as a long press on the row builds the menu;
     * null when the menu has none.
     */
    MenuItem rowMenuItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Starts the app as its launcher would, and runs it until it is idle.
     */
    Audio148100 launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio148100.class, intent).setup();
        run();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /**
     * Delivers the started intents and runs the loopers and tasks until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            synchronized (this) {
                busy |= running > 0;
                while (running > 0) {
                    try {
                        wait(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app did not come to rest");
    }
}
