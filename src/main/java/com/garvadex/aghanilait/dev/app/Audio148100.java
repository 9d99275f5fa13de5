/*
 * Presents one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, while AudioCacheService tracks downloaded
 * copies of the tracks. onCreate either builds the playlist from string-array resources or asks
 * Audio148100_PlaylistManager to load or expand it, and the results come back as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers and onStop undoes each of these, so service events reach the UI only while the screen
 * is started. The fields playlist, audioService and cacheService are shared by the receivers, the
 * service connections, the menu handlers and the background CacheSyncTask, and shuffle and repeat
 * modes persist in a shared preferences file.
 */
package com.garvadex.aghanilait.dev.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the transport controls through onClick, and track taps and context-menu
 * requests from PlaylistAdapter through onTrackSelected and onCreateTrackContextMenu.
 * refreshPlaylistUi constructs the adapter with this instance in all three roles.
 */
public class Audio148100 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{

// Maximum age of the saved playlist before it is reloaded: 24 hours.
private static final long PLAYLIST_REFRESH_INTERVAL = 24 * 60 * 60 * 1000;

// Broadcasts sent by AudioService.
private static final String ACTION_TRACK_CHANGED =
  "com.garvadex.aghanilait.dev.app.broadcast.TRACK_CHANGED";
/**
 * onStart registers one filter for all five of these actions. The receiver acts on state,
 * position, text and error events, and only while the service is using this screen's playlist.
 */
private static final String ACTION_STATE_CHANGED =
  "com.garvadex.aghanilait.dev.app.broadcast.STATE_CHANGED";
private static final String ACTION_POSITION_CHANGED =
  "com.garvadex.aghanilait.dev.app.broadcast.POSITION_CHANGED";
private static final String ACTION_ERROR =
  "com.garvadex.aghanilait.dev.app.broadcast.ERROR";
private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
  "com.garvadex.aghanilait.dev.app.broadcast.NOW_PLAYING_TEXT_CHANGED";

// Broadcasts sent by SetRingtoneService.
private static final String ACTION_RINGTONE_SET =
  "com.garvadex.aghanilait.dev.app.SetRingtoneService.RINGTONE_SET";
private static final String ACTION_RINGTONE_ERROR =
  "com.garvadex.aghanilait.dev.app.SetRingtoneService.ERROR";

// Broadcasts sent by the playlist manager.
private static final String PLAYLIST_LOADED =
  "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_LOADED";
/**
 * Answered by expandPlaylist, which asks the manager to build the playlist again from the resource
 * arrays.
 */
private static final String PLAYLIST_NOT_LOADED =
  "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_SAVED =
  "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_SAVED";
/**
 * Handled like PLAYLIST_LOADED, except that the refresh animation is stopped and no save request
 * is sent, because the expand request already carries SAVE_AFTER_EXPANDING.
 */
private static final String PLAYLIST_EXPANDED =
  "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_ERROR =
  "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.ERROR";

/**
 * Extra keys read by the receiving services and by this class's receivers. A key that differs from
 * the sender's by even one character silently yields the default value.
 */
private static final String EXTRA_TRACK_INDEX = "com.garvadex.aghanilait.dev.app.extra.TRACK_INDEX";
private static final String EXTRA_PLAYER_TYPE = "com.garvadex.aghanilait.dev.app.extra.PLAYER_TYPE";
private static final String EXTRA_FROM_URI = "com.garvadex.aghanilait.dev.app.extra.FROM_URI";
private static final String EXTRA_STATE = "com.garvadex.aghanilait.dev.app.extra.STATE";
private static final String EXTRA_SEEK_POSITION = "com.garvadex.aghanilait.dev.app.extra.SEEK_POSITION";
private static final String EXTRA_NOW_PLAYING_TEXT =
  "com.garvadex.aghanilait.dev.app.extra.NOW_PLAYING_TEXT";
private static final String EXTRA_ERROR_MESSAGE = "com.garvadex.aghanilait.dev.app.extra.ERROR_MESSAGE";
/**
 * Carries PLAYLIST_FILENAME with every LOAD, SAVE and EXPAND request, so all three operate on the
 * same JSON file.
 */
private static final String EXTRA_PLAYLIST_FILENAME =
  "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.FILENAME";
/**
 * Used only when the cache service is not bound, so that a started AudioCacheService performs the
 * download in place of a direct method call.
 */
private static final String ACTION_DOWNLOAD = "com.garvadex.aghanilait.dev.app.AudioCache.action.DOWNLOAD";

private static final String PLAYLIST_FILENAME = "Audio148100_playlist.json";
/**
 * Shared cache map file that the cache connection switches the service to. ACTIVITY_CACHE_FILENAME
 * is this screen's own cache file; AudioCacheLoader merges it into the shared map and then deletes
 * it.
 */
private static final String CACHE_FILENAME = "audio_cache.dat";
private static final String ACTIVITY_CACHE_FILENAME = "Audio148100_cache.dat";

/**
 * Intent extra naming a track index to play once the service is connected. onCreate reads it with
 * -1 meaning none.
 */
private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
private static final String FROM_NOTIFICATION = "fromNotification";

/**
 * Managed dialog ids. The context menu shows the waiting dialog first, and showTrackMetadata or
 * the info listener later removes it and shows the info dialog.
 */
private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
private static final int DIALOG_WAIT_FOR_TRACK_INFO_ID = 3;

// Shared preferences file holding the shuffle and repeat modes.
private static final String PERSIST_GROUP = "com.garvadex.aghanilait.dev.app.AudioActivity";
// Preference keys.
private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
/**
 * Both keys store an enum constant's name(). getShuffleMode and getRepeatMode parse it back with
 * valueOf, so a stored name that no longer matches a constant makes valueOf throw
 * IllegalArgumentException.
 */
private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

private static boolean enabled = true;
/**
 * Static, so one instance serves every Audio148100 instance; only isParentReachable consults it.
 */
private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

/**
 * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers and
 * updatePlaybackUi compare it with the no_track string to decide whether to replace the title, and
 * it is saved and restored across recreation.
 */
private String statusText;

// 0-based index of this activity in the list of activity classes.
int activityIndex = -1;

/**
 * Background color from onToolbarSwatchReady, applied to the music controls layout.
 */
private int toolbarColor;

/**
 * Address of the last live stream whose metadata request failed. isNewMetadataUri compares against
 * it so that the same address is not queried again. It is written from the metadata listener and
 * saved under the "LastBad7Html" key.
 */
volatile String lastFailedMetadataUri;

/**
 * True while the info dialog is open. Its OK button and cancel listener clear it,
 * onSaveInstanceState saves it, and onCreate uses it to choose the load age.
 */
boolean showingTrackInfo;
/**
 * Item whose details are being fetched. It is non-null from the context-menu choice until the
 * fetch completes, fails or is cancelled, and onSaveInstanceState parcels it so the request
 * survives recreation.
 */
AudioItem pendingTrackInfoItem;
/**
 * The trackInfo strings feed updateTrackInfoDialog. An empty or null value hides that section's
 * heading, divider line and text together.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState records it,
 * updateTrackInfoDialog reapplies it after layout, and it is reset to 0 for each newly fetched
 * track.
 */
int trackInfoScrollY;
/**
 * Background fetch currently running for the info dialog, if any. The waiting dialog's cancel
 * listener and onDestroy cancel it, and it is set to null when its result arrives.
 */
TrackInfoTask trackInfoTask;

/**
 * Content view of the info dialog, inflated in onCreateDialog. It stays null until that dialog is
 * first created, and while it is null updateTrackInfoDialog and the scroll save in
 * onSaveInstanceState do nothing.
 */
private View trackInfoView;

// Fill in the track info fields from the stream metadata.
private void setTrackMetadata(AudioItem audioItem, TrackMetadata metadata)
{
	String shoutcast;
	// The metadata is compared by reference with what TrackMetadata.empty() returns, so only a
	// result that is not that object gets the formatted status block. The failure paths in this
	// class pass empty() directly.
	if ((metadata != null) && (metadata != TrackMetadata.empty()))
	{
		String lineSep = System.getProperty("line.separator");

		// With title "Radio" and metadata text "Song A", the title becomes "Radio", two line
		// separators, then "Song A". With empty metadata text only "Radio" is used.
		trackInfoTitle = (metadata.getText().length() > 0) ?
		  audioItem.title + lineSep + lineSep + metadata.getText() :
		  audioItem.title;
		// Five lines joined by the platform line separator: online or offline (any non-zero
		// streamStatus counts as online), current and unique listeners, peak listeners, maximum
		// listeners and bitrate. Each line is formatted by its own string resource.
		shoutcast =
			getString((metadata.streamStatus != 0) ? R.string.metadata_status_online :
			  R.string.metadata_status_offline) +
			lineSep +
			getString(R.string.metadata_current_listeners, metadata.currentListeners,
			  metadata.uniqueListeners) +
			lineSep +
			getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
			lineSep +
			getString(R.string.metadata_max_listeners, metadata.maxListeners) +
			lineSep +
			getString(R.string.metadata_bitrate, metadata.bitrate);
	}
	else
	{
		trackInfoTitle = audioItem.title;
		shoutcast = "";
	}

	// Artist, album and year are cleared so values from an earlier track do not reappear. The
	// description section shows the item's own description.
	trackInfoShoutcast = shoutcast;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = audioItem.description;
}

// Replace the progress dialog with the track info dialog.
private void showTrackMetadata(final AudioItem audioItem, final TrackMetadata metadata)
{
	// Both fields are cleared before posting. The waiting dialog's cancel listener then finds no
	// task to cancel, and onSaveInstanceState no longer saves a pending request.
	trackInfoTask = null;
	pendingTrackInfoItem = null;
	if (mHandler != null)
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The waiting dialog is removed, not just dismissed. The next showDialog for it
				// then creates a fresh dialog and runs onPrepareDialog again, which starts a new
				// fetch.
				removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
				setTrackMetadata(audioItem, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOW_TRACK_INFO_ID);
			}
		});
}

/**
 * Whether the current time is hidden in the blink cycle; each tick of blinkTimer flips it.
 */
private boolean timeHidden = false;

// Blinks the current time while playback is paused.
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
{
	@Override
	public void run()
	{
		// Each tick swaps the current time between visible and invisible. stopBlinking forces it
		// back to visible.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
			timeHidden = !timeHidden;
		}
	}
});

/**
 * Builds "title (artist, album, year)", leaving out empty parts, and drops the parentheses when
 * all three are empty. It appends the address for remote items and uses the address alone when the
 * title is empty. For title "Intro", no artist, album "Live" and year "1999" the text is "Intro
 * (Live, 1999)". The result is always wrapped in the listening_to string, also for a null item,
 * whose inner text is empty.
 */
private String buildNowPlayingText(AudioItem audioItem)
  {
    String status = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if (haveArtist || haveAlbum || haveYear)
        {
          status = title + " (";
          if (haveArtist)
          {
            status += artist;
            if (haveAlbum)
              status += ", " + album;
            if (haveYear)
              status += ", " + year;
          }
          else if (haveAlbum)
          {
            status += album;
            if (haveYear)
              status += ", " + year;
          }
          else if (haveYear)
              status += year;
          status += ")";
        }
        else
          status = title;
        // Remote items get a space and their uri appended, so a shared message carries the stream
        // address; local items get none.
        if (audioItem.isRemote())
        {
          // Append the address.
          if (status.length() > 0)
            status += " ";
          status += audioItem.uri;
        }
      }
      else
      {
        // Use the URI instead.
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          status = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, status);
  }

// Update Track info dialog.
private void updateTrackInfoDialog()
  {
  // Runs from onPrepareDialog each time the info dialog is shown. It does nothing until
  // onCreateDialog has inflated trackInfoView.
  if (showingTrackInfo && (trackInfoView != null))
    {
    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    // An empty or null title is replaced by the track_has_no_title string rather than hidden, so
    // the title is the only section that is always visible.
    if (title != null)
      title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
        trackInfoTitle : getString(R.string.track_has_no_title));

    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // Heading, divider line and text are shown together or hidden together with GONE, so an absent
    // value leaves no blank gap. The album, year, trackInfoShoutcast and description sections
    // below follow the same rule.
    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistText != null)
        {
        artistText.setText(trackInfoArtist);
        artistText.setVisibility(View.VISIBLE);
        }
      }
    else
      {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistText != null)
        artistText.setVisibility(View.GONE);
      }
    
    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
      if (albumHeading != null)
        albumHeading.setVisibility(View.VISIBLE);
      if (albumLine != null)
        albumLine.setVisibility(View.VISIBLE);
      if (albumText != null)
        {
        albumText.setText(trackInfoAlbum);
        albumText.setVisibility(View.VISIBLE);
        }
      }
    else
      {
      if (albumHeading != null)
        albumHeading.setVisibility(View.GONE);
      if (albumLine != null)
        albumLine.setVisibility(View.GONE);
      if (albumText != null)
        albumText.setVisibility(View.GONE);
      }

    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
      if (yearHeading != null)
        yearHeading.setVisibility(View.VISIBLE);
      if (yearLine != null)
        yearLine.setVisibility(View.VISIBLE);
      if (yearText != null)
        {
        yearText.setText(trackInfoYear);
        yearText.setVisibility(View.VISIBLE);
        }
      }
    else
      {
      if (yearHeading != null)
        yearHeading.setVisibility(View.GONE);
      if (yearLine != null)
        yearLine.setVisibility(View.GONE);
      if (yearText != null)
        yearText.setVisibility(View.GONE);
      }

    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
      if (shoutcastHeading != null)
        shoutcastHeading.setVisibility(View.VISIBLE);
      if (shoutcastLine != null)
        shoutcastLine.setVisibility(View.VISIBLE);
      if (shoutcastText != null)
        {
        shoutcastText.setText(trackInfoShoutcast);
        shoutcastText.setVisibility(View.VISIBLE);
        }
      }
    else
      {
      if (shoutcastHeading != null)
        shoutcastHeading.setVisibility(View.GONE);
      if (shoutcastLine != null)
        shoutcastLine.setVisibility(View.GONE);
      if (shoutcastText != null)
        shoutcastText.setVisibility(View.GONE);
      }

    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
      if (descriptionHeading != null)
        descriptionHeading.setVisibility(View.VISIBLE);
      if (descriptionLine != null)
        descriptionLine.setVisibility(View.VISIBLE);
      if (descriptionText != null)
        {
        descriptionText.setText(trackInfoDescription);
        descriptionText.setVisibility(View.VISIBLE);
  
        // Set scroll position.
        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // The scroll is posted so that it runs after the text just set has been laid out; a scroll
        // applied earlier would be limited by the old content height. The saved offset is
        // reapplied only when there is a description to show.
        if (sv != null)
          sv.post(new Runnable()
          {
          public void run()
            {sv.scrollTo(0, trackInfoScrollY);}
            });
          }
        }
      else
        {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
        }
      }
    }

/**
 * ARGB values: white with alpha 0xdf. applyThemeColors replaces both with colors from the toolbar
 * theme, and inactiveColor tints the shuffle and repeat indicators while their mode is off.
 */
private int activeColor = 0xdfffffff;
private int inactiveColor = 0xdfffffff;
/**
 * The set* helpers look these views up lazily. onStop clears trackTitleView and seekBar so they
 * are found again after a restart.
 */
private TextView trackTitleView;
private TextView currentTimeView, totalTimeView;
private SeekBar seekBar;
private ImageButton playButton, pauseButton;
/**
 * One toast is reused, so a second message replaces the first one instead of queuing behind it.
 */
private Toast toast = null;

/**
 * Read from PodcastPreferences in onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

// Service Broadcast Receiver
public class AudioServiceReceiver extends BroadcastReceiver
{
/**
 * Registered with the local broadcast manager in onStart and unregistered in onStop, so events
 * sent while the screen is stopped are missed. onStart and onServiceConnected resynchronize the
 * controls through updatePlaybackUi.
 */
@Override
public void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();

  // Ignore events that don't belong to the playlist shown here.
  if (!isPlaylistCurrent())
    return;

	if (ACTION_STATE_CHANGED.equals(action))
	{
		String stateValue = intent.getStringExtra(EXTRA_STATE);
		intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		// EXTRA_STATE must hold the name of an AudioService.State constant; valueOf throws for
		// null or an unknown name.
		AudioService.State state = AudioService.State.valueOf(stateValue);

		switch (state)
		{
			// Preparing shows the pause button, stops any blinking, and resets the seek bar and
			// time to zero before the new track's duration is known.
			case Preparing:
				if (audioService != null)
					setTrackTitle(audioService.getNowPlayingText());

        updatePlayPauseButtons(true);
				stopBlinking();
				
        if (seekBar != null)
				  seekBar.setProgress(0);
        setCurrentTime("0:00");
				break;

			// The seek bar is looked up again here because onStop clears the field.
			case Stopped:
        // Reinitialize the seek UI.
        if (seekBar == null)
		      seekBar = (SeekBar) findViewById(R.id.seekbar);
		    if (seekBar != null)
				  seekBar.setProgress(0);
        setCurrentTime("0:00");

        // A stopped service shows the play button, and the time is made visible again in case a
        // pause had left it blinking.
        updatePlayPauseButtons(false);
				stopBlinking();

        // Clear the track title unless it already shows "no track".
        if ((statusText != null) &&
          !statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle("");
        }
				break;

			// updatePlaybackUi reads duration and position from the service and schedules
			// progressUpdater.
			case Playing:
				updatePlaybackUi();
				updatePlayPauseButtons(true);
				stopBlinking();
				break;

			case Paused:
				// Player is paused: show the play button and blink the current time.
				updatePlayPauseButtons(false);
				startBlinking();
				break;

			default:
				break;
		}

		// Update list view.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// Each state change is mirrored into the cache statuses, so the rows can mark the current
		// track as playing, streaming or paused.
		startCacheSync();
	}
	else if (ACTION_POSITION_CHANGED.equals(action))
	{
		// Position broadcasts are ignored until the seek bar has been found. The value becomes
		// both the progress and the formatted time.
		if (seekBar != null)
		{
			int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
			seekBar.setProgress(position);
			setCurrentTime(TimeFormat.format(position));
		}
	}
	else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
	{
		String status = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
		// An empty text shows no_track. A non-empty text that arrives after the service has
		// stopped clears the title, unless the title already shows no_track.
		if ((status == null) || (status.length() == 0))
			status = getString(R.string.no_track);
		else
		{
			// Clear the text if the service has stopped.
			if ((audioService != null) && 
				(audioService.getState() == AudioService.State.Stopped))
			{
				if ((statusText != null) &&
					!statusText.equals(getString(R.string.no_track)))
				{
					status = "";
				}
			}
		}
		setTrackTitle(status);
	}
	else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action))
  {
    String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

    // Show the error text.
    if (text != null)
      setTrackTitle(text);
  }
  }
  }

// Audio Cache Service Broadcast Receiver
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
/**
 * Row appearance depends on cache state, so every cache event redraws the list. The filter
 * registered in onStart lists nine cache events.
 */
@Override
public void onReceive(Context context, Intent intent)
{
	// The rows show the cache states, so they are redrawn on every cache event.
	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	if (adapter != null)
		adapter.notifyDataSetChanged();
}
  }

// Receiver for the results of SetRingtoneService.
public class SetRingtoneReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
	final String action = intent.getAction();
	if (ACTION_RINGTONE_SET.equals(action))
	{
	}
	else if (ACTION_RINGTONE_ERROR.equals(action))
	{
	}
	}
  }

private PlaylistManagerReceiver playlistReceiver;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
/**
 * Answers arriving while the screen is stopped are not seen here, because onStop unregisters this
 * receiver. onRestart covers that gap by reading the manager's saved status.
 */
@Override
public void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	if (PLAYLIST_LOADED.equals(action))
	{
    // The service is using this activity's playlist, or none at all.
    boolean playlistCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
      audioService.getPlaylist().matches(playlist));
    
    // Remember repeat and shuffle modes.
    Playlist.RepeatMode repeatMode = getRepeatMode();
    Playlist.ShuffleMode shuffleMode = getShuffleMode();

		// Shuffle and repeat modes are read from preferences before the loaded playlist replaces
		// the field and are then written onto it, so modes stored in the JSON file do not override
		// the user's current choice. playlistCurrent above is taken before the replacement for the
		// same reason: afterwards, matches would compare the service's playlist with the new
		// object.
		Playlist newPlaylist = Audio148100_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null)
		{
			playlist = newPlaylist;

      // Update the repeat and shuffle modes.
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode; 

      // Handing the new playlist to the service before redrawing lets updateServicePlaylist carry
      // the service's current track over to the new object.
      updateServicePlaylist(playlist);
			// Update dataset and refresh list view.
			refreshPlaylistUi();

      updateShuffleIndicator(getShuffleMode());	
      updateRepeatIndicator(getRepeatMode());

      // Save immediately to the JSON file.
      savePlaylist();

      // The service is switched only when it was using this screen's playlist or had none, so
      // playback of another screen's playlist is left alone. In this class errorCount is reset to
      // 0 on each hand-over to the service.
      if (playlistCurrent)
      {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
      }
      // After the swap the controls and the blink state are brought in line with the service,
      // which may be paused on this playlist.
      updatePlaybackUi();
      
      // Continue blinking, if necessary.
      if ((audioService != null) && isPlaylistCurrent() &&
        (audioService.getState() == AudioService.State.Paused))
      {
        startBlinking();
      }
		}
    }
    else if (PLAYLIST_NOT_LOADED.equals(action))
    {
      // Expand the playlist.
      expandPlaylist();
    }
    else if (PLAYLIST_EXPANDED.equals(action))
    {
      // The service is using this activity's playlist, or none at all.
      boolean playlistCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
        audioService.getPlaylist().matches(playlist));

      // Remember repeat and shuffle modes.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      // Same sequence as the loaded case, minus the save request and the blink check.
      Playlist newPlaylist = Audio148100_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        playlist = newPlaylist;

        // Update the repeat and shuffle modes.
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode; 
        
        updateServicePlaylist(playlist);
        // Update dataset and refresh list view.
        refreshPlaylistUi();

        updateShuffleIndicator(getShuffleMode());	
        updateRepeatIndicator(getRepeatMode());

        if (playlistCurrent)
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
        }
      }
      // The animation is stopped whether or not a playlist arrived, so the refresh icon does not
      // keep spinning after an expand finishes.
      stopRefreshAnimation();
    }
    else if (PLAYLIST_SAVED.equals(action))
    {
    }
    else if (PLAYLIST_ERROR.equals(action))
    {
      // The extra holds a PlaylistManagerStatus name, and valueOf throws for a name that is not a
      // constant. Only an expand error has a visible effect here: the refresh animation stops.
      String status = intent.getStringExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        switch (PlaylistManagerStatus.valueOf(status))
        {
          case ERROR_EXPANDING :
            stopRefreshAnimation();
            break;

          case ERROR_SAVING :
          case ERROR_LOADING :
            break;

          default:
            break;
        }
      }
    }
  }
  }

/**
 * Bound in onStart and cleared in onStop. While it is null, the cache actions fall back to
 * starting AudioCacheService with an intent.
 */
private AudioCacheService cacheService;
private boolean cacheServiceBound;
private AudioCacheListener cacheListener;
/**
 * At most one sync runs at a time: startCacheSync cancels the previous task and onStop cancels the
 * last one.
 */
private CacheSyncTask cacheTask;
private AudioCacheServiceReceiver cacheReceiver;

// Starts a CacheSyncTask, cancelling one still running.
private void startCacheSync()
{
	// cancel(true) also interrupts the worker. doInBackground checks isCancelled before each
	// track, and onPostExecute skips the redraw for a cancelled task.
	if (cacheTask != null)
		cacheTask.cancel(true);
	cacheTask = new CacheSyncTask();
	// The activity reference is set before execute because doInBackground reads the playlist and
	// both services through it on the worker thread.
	cacheTask.activity = this;
	cacheTask.execute();
}

// Updates the seek bar and current time once a second while playing.
private Runnable progressUpdater = new Runnable()
{
public void run()
{
	// Each run posts itself again after 1000 ms on the seek bar while the service reports playing,
	// and stops rescheduling once it does not; updatePlaybackUi starts the cycle. A position of -1
	// means none is available, and the time then shows 0:00.
	if (audioService != null)
	{
		if (seekBar != null)
		{
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				// Update seek bar.
				seekBar.setProgress(currentPosition);
				// Update current time text view. 
				setCurrentTime(TimeFormat.format(currentPosition));
            }
            else
			{
				// Update seek bar.
				seekBar.setProgress(currentPosition);
				// Update current time text view. 
				setCurrentTime("0:00");
			}

			// Repeat after 1 second, if still playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	}
	}
  };

// Set up blinking.
private void startBlinking()
{
	// The running flag stops a second call from posting another copy of the blink runnable.
	if (blinkTimer != null)
	{
		if (!blinkTimer.running)
		{
			blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
			blinkTimer.running = true;
		}
	}
	}

private void stopBlinking()
{
	// Cancels only when the time view exists, and also makes the time visible in case the last
	// tick had hidden it.
	if ((blinkTimer != null) && (currentTimeView != null))
	{
		blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
		blinkTimer.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}
	}

private void showToast(String text)
{
	// Null or empty text shows nothing; otherwise the shared toast gets the text and is shown
	// again.
	if ((text != null) && (text.length() > 0))
	{
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}
	}

/**
 * Each of these setters looks its view up on first use and caches it. If the layout lacks the
 * view, the text is silently dropped.
 */
private void setTotalTime(String text)
{
	if (totalTimeView == null)
		totalTimeView = (TextView) findViewById(R.id.time_total);
	if (totalTimeView != null)
		totalTimeView.setText(text);
}

private void setCurrentTime(String text)
{
	if (currentTimeView == null)
		currentTimeView = (TextView) findViewById(R.id.time_current);
	if (currentTimeView != null)
		currentTimeView.setText(text);
}

private void setTrackTitle(String text)
{
	// statusText is stored before the view check, so the receivers' comparisons and
	// onSaveInstanceState see the latest text even when no title view exists.
	statusText = text;
	if (trackTitleView == null)
		trackTitleView = (TextView) findViewById(R.id.track_title);
	if (trackTitleView != null)
		trackTitleView.setText(text);
}

/**
 * Makes trackIndex current in this screen's playlist. If the adapter has an item at that index and
 * the service is connected, it hands the playlist to the service and starts the service's play
 * action with the index. When the service is not yet bound, it binds with the same intent and
 * returns, and onServiceConnected then refreshes the UI. Without a connected service only the
 * index changes.
 */
private void playTrack(int trackIndex)
{
	// Set selected track as playing track in the playlist.
	if (playlist != null)
		playlist.setCurrentIndex(trackIndex);

	// Get the AudioItem from the selection index.
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	// The item is looked up through the adapter's playlist. A missing adapter, playlist or item
	// ends the method after the index change.
	AudioItem audioItem = (adapter != null) ?
    ((adapter.playlist != null) ?
      adapter.playlist.getItem(trackIndex) : null) : null;

  if ((audioItem != null) && (audioService != null))
  {
    // Update the player to use the new playlist and shuffle and repeat modes.
    audioService.setPlaylist(playlist);
    audioService.errorCount = 0;
    audioService.setAutoStart(false);

    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    localIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
    startService(localIntent);

    // Reinitialize the text views.
    trackTitleView = null;

    // serviceBinding is set so that onStart does not issue a second bind while this one is in
    // progress.
    if (!serviceBound)
    {
      // Connect UI callbacks and synchronize UI with service.
      serviceBinding = true;
      bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
      return;
    }

    // Update the user interface.
    updatePlaybackUi();
  }
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Audio";
}

  /**
   * The analytics hooks return fixed values; lowercasing "Audio" gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Audio148100_activity_title);
}

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

/**
 * onCreate searches the same array to find activityIndex.
 */
@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity()
{
	return false;
}

@Override
protected boolean isParentReachable()
{
	return parentNavigation.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

@Override
public final void onTrackSelected(int trackIndex)
{
	// Negative indexes from the adapter are ignored.
	if (trackIndex < 0)
		return;

	playTrack(trackIndex);
	getEventName();
	getActivityTitleForAnalytics();
}

@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int index)
{
	// Each entry's group id selects the action and its item id carries the track index, which
	// onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	// share. The ringtone entry is also left out on devices without telephony.
	if ((playlist != null) && playlist.isValidIndex(index))
	{
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && isCellPhone())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
}

private ServiceConnection playerConnection = new ServiceConnection()
{
@Override
public void onServiceConnected(ComponentName name, IBinder service)
{
	// The binder's serviceRef supplies the service instance; from here on, playback calls go
	// directly to audioService.
	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	serviceBound = true;

  // Update the user interface.
  updatePlaybackUi();

  if ((audioService != null) && isPlaylistCurrent() &&
    (audioService.getState() == AudioService.State.Paused))
  {
    startBlinking();
  }

  if ((playlist != null) && (audioService != null))
  {
    Playlist serviceStartupPlaylist = audioService.getPlaylist();
    // When the service already holds a non-empty playlist that matches this one, this screen
    // switches to the service's object, so both share the current index and modes. A service with
    // no playlist or an empty one receives this screen's playlist. A service playing a different
    // playlist is left unchanged.
    if ((serviceStartupPlaylist != null) && (serviceStartupPlaylist.size() != 0))
    {
      // Use the service's copy of the same playlist.
      if (playlist.matches(serviceStartupPlaylist))
      {
        playlist = serviceStartupPlaylist;

        audioService.errorCount = 0;
        audioService.setAutoStart(false);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(serviceStartupPlaylist);
      }
    }
    else
    {
      // The service has no playlist yet; give it this one.
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoStart(false);
    }
    
    // Play a track requested by the launching intent.
    if (autoPlayTrack >= 0)
    {
		  // A track requested by the launching intent takes priority over pendingAutoPlay. Both
		  // requests are consumed so that a reconnect does not start playback again.
		  playTrack(autoPlayTrack);
		  autoPlayTrack = -1;
		  pendingAutoPlay = false;
    }
    else if (pendingAutoPlay)
    {
      playTrack(0);
      pendingAutoPlay = false;
    }
  }

  // Update shuffle and repeat modes.
  updateShuffleIndicator(getShuffleMode());
  // The indicators are refreshed from the stored modes once the service is known.
  updateRepeatIndicator(getRepeatMode());
}

@Override
public void onServiceDisconnected(ComponentName name)
{
  serviceBound = false;
}
};

private ServiceConnection cacheConnection = new ServiceConnection()
{
@Override
public void onServiceConnected(ComponentName name, IBinder service)
{
	// Same binder type as the player. cacheServiceBound lets onStart skip a second bind.
	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    cacheServiceBound = true;
    
    // Make sure the shared cache map is loaded.
	if (CACHE_FILENAME.length() > 0)
	{
		// Three cases. With no cache map loaded, the shared file is loaded. With a map that has no
		// file name, the service switches to the shared file with true as the second argument.
		// With a map held under another name, that map is registered and saved under its own name
		// before the shared file is loaded. Nothing happens when the shared file is already
		// current.
		if (cacheService.cacheMap != null)
    {
		  if (!CACHE_FILENAME.equals(cacheService.currentFileName))
      {
        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0))
          cacheService.switchToFile(CACHE_FILENAME, true);
        else
        {
          // Save the current cache map under its own file name.
          AudioCacheService.registerMap(cacheService.currentFileName, cacheService.cacheMap);
          cacheService.saveCache(cacheService.currentFileName);

          // Now load (or create) the shared cache map.
          cacheService.switchToFile(CACHE_FILENAME, false);
        }
      }
    }
    else
			cacheService.switchToFile(CACHE_FILENAME, false);
		}

	// This screen's own cache file is merged into the shared map and then deleted, as the
	// MERGE_AND_DELETE extra requests. This is skipped when the file is already loaded or is the
	// current file.
	if (ACTIVITY_CACHE_FILENAME.length() > 0)
	{
		// Merge this activity's own cache file into the shared cache map.
		if (!AudioCacheService.isLoaded(cacheService, ACTIVITY_CACHE_FILENAME) &&
			!ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFileName))
		{
			Intent localIntent = new Intent(cacheService, AudioCacheLoader.class);
			localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
			localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.MERGE_AND_DELETE", true);
			cacheService.startService(localIntent);
		}
	}
	// A sync runs once the cache map is in place, so the rows reflect the saved files right after
	// binding.
	startCacheSync();
  }

@Override
public void onServiceDisconnected(ComponentName name)
{
  cacheServiceBound = false;
  cacheListener = null;
  }
};

/**
 * A color of -1 means the foreground is derived from the toolbar theme attribute; if that
 * attribute resolves to 0, the previous activeColor is kept. inactiveColor starts equal to
 * activeColor and is replaced by the theme's inactive variant when the theme resolves. Controls
 * and time texts get activeColor, and the shuffle and repeat indicators get inactiveColor until
 * their update methods recolor them.
 */
private void applyThemeColors(int colorFromToolbarTheme)
{
	if (colorFromToolbarTheme == -1)
	{
		// Derive the color from the toolbar theme.
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			colorFromToolbarTheme = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, resId));
			activeColor = colorFromToolbarTheme;
		}
	}
	else
		activeColor = colorFromToolbarTheme;

  inactiveColor = activeColor;
  // The toolbar theme is resolved again here, also when a color was passed in, because the
  // inactive color always comes from the theme.
  int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
  if (resId != 0)
    inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), activeColor);

		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null)
			playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null)
			pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView timeTitle = (TextView) findViewById(R.id.time_current);
		if (timeTitle != null)
			timeTitle.setTextColor(activeColor);

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImage != null)
			shuffleIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImage != null)
			repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView lengthTitle = (TextView) findViewById(R.id.time_total);
		if (lengthTitle != null)
			lengthTitle.setTextColor(activeColor);
		}

@Override
public void onClick(View view)
{
	if (view != null)
	{
    // Play hands the playlist to the service and requests the playlist's current index, or 0 when
    // there is no playlist. The buttons do nothing before the service connects.
    int viewId = view.getId();
		if (viewId == R.id.play)
		{
      if (audioService != null)
      {
		    audioService.setPlaylist(playlist);
		    audioService.errorCount = 0;

		    Intent localIntent = new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
		    localIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        localIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			startService(localIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
		}
		else if (viewId == R.id.pause)
		{
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
		else if (viewId == R.id.stop)
		{
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
		else if (viewId == R.id.prev)
		{
			// When the service is not on this playlist, previous and next only move this
			// playlist's current index and redraw the rows; playback does not start.
			if (isPlaylistCurrent())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else
      {
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
		else if (viewId == R.id.next)
		{
			if (isPlaylistCurrent())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else
      {
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggle shuffle.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Change the repeat icon and mode.
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap advances the repeat mode in a cycle: OFF, then ONE_TRACK, then ALL_TRACKS,
			// then back to OFF. A toast names the new mode.
			switch (mode)
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
    }
	}

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
		int soundTypeId;
  switch (type)
  {
  case RingtoneManager.TYPE_RINGTONE :
    soundTypeId = R.string.ringtone;
    break;

  case RingtoneManager.TYPE_NOTIFICATION :
    soundTypeId = R.string.notification_sound;
		break;

  case RingtoneManager.TYPE_ALARM :
    soundTypeId = R.string.alarm_sound;
		break;

	default:
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	return getString(soundTypeId);
	}

// Set the file indicated by index as a ringtone, notification sound, or alarm.
private void setAsSound(int index, int soundType)
{
// The checks run in this order, and each failure shows a toast and stops: external storage
// mounted, a playlist, a valid index, not a live stream, and for ringtones a device with
// telephony. Only then does SetRingtoneService receive the item, the playlist folder and the sound
// type. Its result comes back as ACTION_RINGTONE_SET or ACTION_RINGTONE_ERROR.
if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
	if (playlist != null)
  {
		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (audioItem != null)
    {
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}

      if (!isCellPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
      {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

			Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.garvadex.aghanilait.dev.app.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.garvadex.aghanilait.dev.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.garvadex.aghanilait.dev.app.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(intent);
		}
    else
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  }
  else
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
else
	{
    // No external storage.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}
  }

  // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
  private void requestSetSound(int requestCode, int index)
  {
	// Save the type and request, in case permission is denied.
	pendingRequestCode = requestCode;
	// Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound throughout this
	// class: in the context menu groups, the permission requests and the switch below. A value of
	// -1 in both pending fields means nothing is waiting.
	pendingTrackIndex = index;

    // Check for storage write permission.
  if (ContextCompat.checkSelfPermission(this,
    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
    // Permission not granted. Can app show an explanation?
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      // Display an explanation asynchronously.
      showPermissionDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // The rationale dialog's OK asks again with the saved code, and the answer arrives in
            // onRequestPermissionsResult. Any other button, or cancelling, drops the request.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Start request again.
                ActivityCompat.requestPermissions(Audio148100.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
    }
    else
    {
      // No explanation needed; request the permission.
      ActivityCompat.requestPermissions(this,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
    }
      // With the permission missing, the request continues asynchronously, so the pending fields
      // stay set for onRequestPermissionsResult.
      return;
    }

      // Permission has already been granted.
	switch (requestCode)
	{
        case 1:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
    }
	// Cleared after a direct call, so a later permission result cannot replay this request.
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

@Override
public boolean onContextItemSelected(MenuItem item)
{
	// The item id is the track index and the group id is the action, as set in
	// onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
	int trackIndex = item.getItemId();
  if (trackIndex != -1)
  {
	int groupId = item.getGroupId();
	switch (groupId)
	{
		// Set as ringtone.
		case 1:
			if (ringtoneEnabled)
      {
				// From API 23 on, writing system settings needs its own grant. Without it, the
				// user is first sent to the system screen and onActivityResult resumes the
				// request. Either way the choice counts as handled.
				if (canWriteSettings())
          requestSetSound(1, trackIndex);
				else
          requestWriteSettingsPermission(1, trackIndex);

        return true;
      }
			break;

		// Set as notification sound.
		case 2:
			if (notificationEnabled)
      {
				if (canWriteSettings())
          requestSetSound(2, trackIndex);
				else
          requestWriteSettingsPermission(2, trackIndex);

        return true;
      }
			break;

		// Set as alarm sound.
		case 3:
			if (alarmEnabled)
      {
				if (canWriteSettings())
          requestSetSound(3, trackIndex);
				else
          requestWriteSettingsPermission(3, trackIndex);

        return true;
      }
			break;

		// Share
		case 4:
			if (shareEnabled)
			{
				Intent i = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // The message is built like the now-playing text. An empty result falls back to
            // listening_to with this screen's title.
            String subject = buildNowPlayingText(audioItem);
            if (subject.length() == 0)
              subject = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, subject);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (i != null)
				{
					startActivity(i);
					return true;
				}
			}
			break;

		// Cache the MP3 file and play it when ready.
		case 11:
      // The play request is wrapped in a PendingIntent and passed along with the download, either
      // directly to the bound cache service or inside a DOWNLOAD intent with AUTOPLAY set. It
      // carries the track index, the playlist id, the manager's action prefix, the title when
      // present, and a second PendingIntent that loads PLAYLIST_FILENAME. Live streams and items
      // that are not cacheable fall through.
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
        {
          // A fresh request code per PendingIntent keeps each one distinct. PendingIntents that
          // differ only in extras would otherwise match an existing one, and with flags 0 that one
          // keeps its old extras.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.garvadex.aghanilait.dev.app.audio.action.PLAY",
            null, this, AudioService.class);
          playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
          playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.PLAYLIST_MANAGER_PREFIX",
            Audio148100_PlaylistManager.getActionPrefix());
          if ((title != null) && !title.isEmpty())
            playIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.TITLE", title);
          Intent playlistLoadIntent = Audio148100_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
          PendingIntent playMediaPI = PendingIntent.getService(this, requestCode, playIntent, 0);
          // When no PendingIntent could be created, an error toast is shown and the choice still
          // counts as handled.
          if (playMediaPI != null)
          {
            // The main cache service serves all activities and channels.
            if (cacheService != null)
              cacheService.download(audioItem.uri, false, true, playMediaPI);
            else
            {
              // Let the cache service start and handle the download.
              Intent localIntent = new Intent(ACTION_DOWNLOAD,
                null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
              localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", true);
              localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY_INTENT", playMediaPI);
              startService(localIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
          return true;
        }
      }
			break;

		// Cache the MP3 file.
		case 12:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
        {
          // The main cache service serves all activities and channels.
          if (cacheService != null)
          {
            // Only queues the download, with no play request attached.
            cacheService.queueDownload(audioItem.uri);
            return true;
          }

          // Let the cache service start and handle the download.
          Intent localIntent = new Intent(ACTION_DOWNLOAD,
            null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
          localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", false);
          startService(localIntent);
          return true;
        }
      }
			break;

    // Cancel a queued or running download.
    case 13:
    // Cancelling applies only to items whose cache status is QUEUED or DOWNLOADING. The request to
    // FileDownloader carries the address, the current time and the cache file name.
    if ((playlist != null) && (cacheService != null))
    {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
      {
        AudioCacheService cacheService = this.cacheService;
        String fromUri = audioItem.uri;
        if ((cacheService.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
          CacheItem.Status state = cacheService.cacheMap.getStatus(fromUri);
          if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING))
          {
			      Intent localIntent = new Intent("com.garvadex.aghanilait.dev.app.FileDownloader.action.CANCEL",
				      null, cacheService.getApplicationContext(), FileDownloader.class);
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
			      localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.TIMESTAMP", System.currentTimeMillis());
					  localIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUDIO_CACHE_FILENAME",
					    cacheService.currentFileName);
            cacheService.startService(localIntent);
            return true;
          }
        }
      }
    }
  break;

		// Play the selected audioItem.
		case 14:
    case 15:
			// Groups 14 and 15 both play the chosen track.
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

    // Pause the current track.
    case 16:
			if ((audioService != null) && (playlist != null))
      {
        // Pause, like stop below, applies only when the service uses this playlist and the chosen
        // row is its current track.
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
		      audioService.errorCount = 0;
          audioService.setAutoStart(false);
		      Intent localIntent = new Intent(audioService.getPauseAction(), null, this,
                                          audioService.getClass());
		      startService(localIntent);
          return true;
        }
      }
  break;

    // Stop the current track.
    case 17:
			if ((audioService != null) && (playlist != null))
      {
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
		      audioService.errorCount = 0;
          audioService.setAutoStart(false);
		      Intent localIntent = new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass());
		      startService(localIntent);
          return true;
        }
      }
  break;

    // Rewind to the start of the track.
    case 18:
			if ((audioService != null) && (playlist != null))
      {
        boolean handled = false;
        // Rewind seeks the service to 0 when the row is the playing track. The stored position in
        // the cache is reset in both branches, and the list is redrawn so the rows can show the
        // reset position.
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
		      audioService.errorCount = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);

          if (cacheService != null)
            cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
          handled = true;
        }
        else
        {
          if (cacheService != null)
          {
            cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
            handled = true;
          }
        }
        if (handled)
        {
          // Update list view.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
  break;

    // Delete the cached file.
    case 19:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          // The main cache service serves all activities and channels.
          if (cacheService != null)
          {
            // Deletes through the bound service, or through a DELETE intent to AudioCacheService
            // when it is not bound.
            cacheService.deleteCachedFile(audioItem.uri);
            return true;
          }
          else
          {
            Intent localIntent = new Intent("com.garvadex.aghanilait.dev.app.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
            startService(localIntent);
            return true;
          }
        }
      }
			break;

		// Show Track Info
    case 6:
			if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          // Only records the item and shows the waiting dialog; onPrepareDialog for that dialog
          // starts the fetch.
          pendingTrackInfoItem = audioItem;
          showDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
        }
      }
			break;

    default:
      return super.onContextItemSelected(item);
	}
	// Every group listed above returns true here or earlier, including when its conditions were
	// not met. Only unknown groups and an id of -1 reach the superclass.
	return true;
	}
	
	return super.onContextItemSelected(item);
}

// Synchronizes the cache states with the playlist tracks.
final class CacheSyncTask extends AsyncTask<Object, String, Object>
{
// Reference to the activity, for communicating back the results.
Audio148100 activity;

/**
 * Runs on a worker thread and reads the activity's playlist and services directly. For each track
 * with a cache entry, it reconciles the entry with its saved file. A pinned entry whose file is
 * gone is unpinned. A DOWNLOADED entry is pinned if its file exists and otherwise set to READY. It
 * also starts queued downloads when auto caching is on, resets PLAYING or STREAMING on tracks that
 * are not current to STOPPED, and marks the current track STREAMING, PLAYING or PAUSED. Returns
 * whether any entry changed.
 */
@Override
protected Object doInBackground(Object... inputs)
{
  boolean changedList = false;
  Playlist currentPlaylist = activity.playlist;
  if ((currentPlaylist != null) && (activity.cacheService != null))
	{
    // Check whether the external storage is available.
    String state = Environment.getExternalStorageState();
    // Read-only storage counts as available, because only the existence of the saved files is
    // checked.
    boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
      Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

    boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();

    if (activity.audioService != null)
    {
      boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
      AudioItem audioItem;
      // When the service is on another playlist, the comparison item is AudioItem.empty(), so no
      // track in this playlist is treated as current.
      if (playlistIsCurrent)
        audioItem = activity.audioService.getCurrentItem();
      else
        audioItem = AudioItem.empty();

    for (int i = 0, count = activity.playlist.size();
      (i < count) && !isCancelled(); i++)
	  {
      AudioItem trackItem = activity.playlist.getItem(i);
      if (trackItem != null)
      {
        String trackUrl = trackItem.uri;
        boolean isCurrentTrack = false;
        // Addresses are compared after AudioItem.normalizeUri, ignoring case.
        if ((audioItem != null) && (trackItem.uri != null) && (audioItem.uri != null))
        {
          isCurrentTrack = AudioItem.normalizeUri(trackItem.uri).
            equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri));
        }

        if (activity.cacheService.hasItem(trackUrl))
        {
          CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
          // Example: a pinned entry whose file was deleted is unpinned and sets changedList, and a
          // DOWNLOADED entry whose file is present becomes pinned.
          if (cacheItem.pinned)
          {
            // Clear the flag if the saved file no longer exists.
            if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)))
            {
              activity.cacheService.setItemPinned(trackUrl, false);
              changedList = true;
            }
          }
          else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
          {
            if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))
              activity.cacheService.setItemPinned(trackUrl, true);
            else
              activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.READY);
            changedList = true;
          }

          CacheItem.Status cacheState = cacheItem.status;
          // cacheState comes from the CacheItem fetched before the updates above, so a status set
          // in this pass is not seen here.
          if (autoCacheEnabled && (cacheState == CacheItem.Status.QUEUED))
          {
            // Start queued downloads.
            if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
              activity.cacheService.queueDownload(trackItem.uri);
          }
          else if (((cacheState == CacheItem.Status.PLAYING) ||
            (cacheState == CacheItem.Status.STREAMING)) && (!playlistIsCurrent || !isCurrentTrack))
          {
            // Clear the playback status if it isn't current.
            activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.STOPPED);
            changedList = true;
          }
        }

        // Set the track status if it's the current track.
        if (playlistIsCurrent && isCurrentTrack)
        {
          CacheItem.Status playState;
          if (activity.audioService.isPlaying())
          {
            if (activity.audioService.isStreaming())
              playState = CacheItem.Status.STREAMING;
            else
              playState = CacheItem.Status.PLAYING;
          }
          else
          {
            // A current track that is neither playing nor paused keeps its status and does not
            // count as a change.
            if (!activity.audioService.isPaused())
              continue;
            playState = CacheItem.Status.PAUSED;
          }
          activity.cacheService.setItemStatus(trackUrl, playState);
          changedList = true;
        }
      }
    }
    }
    else
    {
    // Without the audio service, only check the saved files.
    for (int i = 0, count = activity.playlist.size();
      (i < count) && !isCancelled(); i++)
	  {
      // Without the service only the file reconciliation runs; playback statuses are left as they
      // are.
      AudioItem item = activity.playlist.getItem(i);
      if (item != null)
      {
        String trackUrl = item.uri;
        if (activity.cacheService.hasItem(trackUrl))
        {
          CacheItem trackCacheItem = activity.cacheService.getItem(trackUrl);
          if (trackCacheItem.pinned)
          {
            if (externalStorageAvailable && activity.cachedFileExists(trackCacheItem.fileName))
              continue;
            activity.cacheService.setItemPinned(trackUrl, false);
          }
          else
          {
            if (trackCacheItem.status != CacheItem.Status.DOWNLOADED)
              continue;
            if (externalStorageAvailable && activity.cachedFileExists(trackCacheItem.fileName))
              activity.cacheService.setItemPinned(trackUrl, true);
            else
              activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.READY);
          }
          // Reached only after an entry was updated; unchanged entries continue earlier.
          changedList = true;
        }
      }
    }
    }
  }

  // Return whether the list has changed.
	return changedList;
	}

@Override
protected void onPostExecute(Object result)
{
  // The redraw happens on the UI thread, and only when the task was not cancelled, some entry
  // changed and the list view exists.
  if (!isCancelled() && ((Boolean) result).booleanValue() && (activity.recyclerView != null))
  {
	// Update list view.
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	if (adapter != null)
		adapter.notifyDataSetChanged();
  }
  }

@Override
protected void onCancelled()
{
}
	}

// Whether a cached file exists on the external storage.
private boolean cachedFileExists(String fileName)
{
	// Needs the bound cache service to turn the stored file name into a path. Returns false when
	// the service is not bound or the name is null or empty.
	return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
	  new File(cacheService.getFilePath(fileName)).exists();
}

// Properties supporting the list view.
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private SetRingtoneReceiver setRingtoneReceiver;
/**
 * The playlist shown by the adapter. Playlist manager broadcasts replace it, and
 * onServiceConnected replaces it with the service's copy.
 */
private Playlist playlist;

/**
 * Refresh menu entry, or null when the menu has not been created or has no refresh entry.
 */
private MenuItem refreshItem;
/**
 * Set when a refresh animation is requested before refreshItem exists; onCreateOptionsMenu starts
 * the animation once the item is available.
 */
private boolean progressPending;
/**
 * Whether the refresh entry stays in the options menu; it is set for expandable playlists.
 */
private boolean needRefreshAction;
/**
 * Whether the playlist comes from the playlist manager rather than from resources. It decides the
 * save in onStop and the reload in onRestart.
 */
private boolean playlistExpandable;
/**
 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
 */
private boolean retained;

// Preferences.
private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
/**
 * Pins the share entry to the action bar; when false the entry is removed from the menu.
 */
private boolean shareMenuEnabled = true;

/**
 * Created with the activity, so posted work runs on the thread that constructed it.
 */
private final Handler mHandler = new Handler();

/**
 * serviceBinding marks a bind still waiting for onServiceConnected, so onStart does not bind a
 * second time. onStop resets both flags.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
private AudioService audioService;

// Display rotation.
private int displayRotation = -1;

// Broadcast receiver for the audio service. Updates UI elements.
private AudioServiceReceiver audioReceiver;

/**
 * Delivers broadcasts within this process only; all four receivers are registered through it.
 */
private LocalBroadcastManager broadcastManager;

// Indicates there's a pending auto play request.
private boolean pendingAutoPlay;

// Pending permission request.
	private int pendingRequestCode = -1;
	/**
	 * -1 means no request is pending.
	 */
	private int pendingTrackIndex = -1;

// Track to play as requested by the launching intent.
private int autoPlayTrack = -1;

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	// Get a broadcast manager instance.
	broadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio148100_activity_title);

	// Inflate the music controls.
	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	// The music controls are inflated into the stub. setInflatedId(-1) lets the inflated root keep
	// whatever id its own layout gives it.
	if (stub != null)
	{
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(-1);
		View inflated = stub.inflate();
		if (inflated == null)
			stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Set up listener for rewind button.
	ImageButton button = (ImageButton) findViewById(R.id.prev);
	if (button != null) button.setOnClickListener(this);

		// Set up listener for forward button.
	button = (ImageButton) findViewById(R.id.next);
	if (button != null) button.setOnClickListener(this);

	// Set up listener for shuffle indicator.
	button = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (button != null) button.setOnClickListener(this);

	// Set up listener for repeat indicator.
	button = (ImageButton) findViewById(R.id.indicator_repeat);
	if (button != null) button.setOnClickListener(this);

	// Set up the items view.
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// The layout must contain R.id.recycler; it is used here without a null check.
	recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// Get the activity index.
	if (activityIndex == -1)
	{
		// An entry matches when the package name, a dot and the entry together equal this class's
		// full name; its position then becomes activityIndex. Without a match the index stays -1.
		String[] activityClasses =
		  getResources().getStringArray(R.array.activity_000_classes);

		int activityCount = activityClasses.length;
		String activityName = this.getClass().getName();
		String classPrefix = getPackageName() + ".";
		for (int i = 0; i < activityCount; i++)
		{
			if (activityName.equals(classPrefix + activityClasses[i]))
			{
				activityIndex = i;
				break;
				}
			}
		}

	// Check whether the activity is being restored.
	boolean restoring = (savedInstanceState != null);
	boolean trackInfoActive = false;
	// Restoration reads the same keys that onSaveInstanceState writes. trackInfoActive is true
	// when the info dialog was open or a fetch was pending.
	if (restoring)
  {
    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    trackInfoActive = showingTrackInfo;
    lastFailedMetadataUri = savedInstanceState.getString("LastBad7Html");

    // Restore the pending track info request.
    pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    if (pendingTrackInfoItem != null) trackInfoActive = true;

    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    statusText = savedInstanceState.getString("StatusText");
    if (statusText != null)
      setTrackTitle(statusText);

    // Restore refresh action state.
    progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }

  Intent intent = getIntent();
  if (intent != null)
  {
    autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
    intent.getBooleanExtra(FROM_NOTIFICATION, false);
  }
  pendingAutoPlay = false;
  // If the playlist manager is still loading or expanding, its current playlist is shown at once
  // and the result arrives later by broadcast. Otherwise an expandable playlist is requested from
  // the saved JSON file, and a fixed playlist is built synchronously from resources.
  if (!Audio148100_PlaylistManager.isLoadingOrExpanding(this))
  {
    playlistExpandable = Playlist.isExpandable(this);
    if (playlistExpandable)
    {
      // The age limit is 0 while track info is showing or pending, and the 24-hour interval
      // otherwise.
      needRefreshAction = true;
      // Reload the saved playlist unless track info is being shown or requested.
      schedulePlaylistLoad((!showingTrackInfo && !trackInfoActive) ? PLAYLIST_REFRESH_INTERVAL : 0L);
    }
    else
    {
      // Build the playlist from resources.
      Playlist.Builder playlistBuilder = new Playlist.Builder(this);
      playlistBuilder.name = "Audio148100/playlist_612960_408968_148100";
      playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
      Resources res = getResources();
      String[] tracks = res.getStringArray(R.array.Audio148100_track_files);
      String[] titles = res.getStringArray(R.array.Audio148100_track_titles);
      String[] descriptions = res.getStringArray(R.array.Audio148100_track_descriptions);
      String[] types = res.getStringArray(R.array.Audio148100_track_types);
      // The four arrays are parallel: entry i of each one describes track i.
      playlistBuilder.setTracks(tracks, titles, descriptions, types);

      playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
      // Shuffle and repeat come from preferences, so a resource playlist starts in the user's last
      // modes.
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.activityClassName = getClass().getName();

      playlist = playlistBuilder.build();

      // Update list view.
      refreshPlaylistUi();
    }
  }
  else
  {
    // Playlist is available from the Playlist Manager.
    playlist = Audio148100_PlaylistManager.getCurrentPlaylist();
    refreshPlaylistUi();
    // A fresh start derives both refresh flags from Playlist.isExpandable; a restored activity
    // keeps its saved flags.
    if (!restoring)
    {
      needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
    }
    // Resumes the refresh animation for an expand that is still running.
    if (Audio148100_PlaylistManager.isExpanding(this))
    {
      startRefreshAnimation();
    }
  }

		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  Display display = wm.getDefaultDisplay();
  if (display != null)
    displayRotation = display.getRotation();

  // Apply theme-based foreground colors.
  applyThemeColors(-1);
	}

/**
 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
 * saved first visible row. With a connected service it also handles auto play: the intent's track,
 * or track 0 when pendingAutoPlay is set, plays only if the service is stopped or is paused on
 * another playlist, so a track that is playing or paused here is not replaced. Both requests are
 * consumed.
 */
private void refreshPlaylistUi()
{
	if (recyclerView == null)
		return;

	if (recyclerView.getAdapter() == null)
	{
		// Set the adapter.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// Update dataset and update UI.
			adapter.setPlaylist(playlist);
		}
    }

	// Scroll to the restored position.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null)
	{
		// The row comes from the activity-private preferences that savePlaylistState writes; it is
		// 0 when nothing was saved.
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}

  if ((playlist != null) && (audioService != null))
  {
    if (autoPlayTrack >= 0)
    {
      // Play the requested track if the service is stopped, or paused on another playlist.
      boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
        playTrack(autoPlayTrack);
      autoPlayTrack = -1;
    }
    else
    {
      if (!pendingAutoPlay)
        return;

      // Start playback, using the first track.
      boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
        playTrack(0);
    }
    pendingAutoPlay = false;
  }
}

/**
 * Installs a placeholder playlist with this screen's name, modes and class and no tracks in the
 * manager, then asks the manager to build the playlist from the four resource arrays and save the
 * result to PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or as an ERROR_EXPANDING
 * status, and both stop the animation started here.
 */
private void expandPlaylist()
{
  Intent intent = new Intent("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.EXPAND", null,
    getApplicationContext(), Audio148100_PlaylistManager.class);
  Playlist.Builder playlistBuilder = new Playlist.Builder(this);
  playlistBuilder.name = "Audio148100/playlist_612960_408968_148100";
  playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
  playlistBuilder.shuffleMode = getShuffleMode();
  playlistBuilder.repeatMode = getRepeatMode();
  playlistBuilder.activityClassName = getClass().getName();
  Audio148100_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
  intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.FILES_RES_ID",
    R.array.Audio148100_track_files);
  intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.TITLES_RES_ID",
    R.array.Audio148100_track_titles);
  intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    R.array.Audio148100_track_descriptions);
  intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Audio148100_track_types);
  intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
  intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(intent);

  // Start the refresh action icon animation.
  startRefreshAnimation();
}

private void schedulePlaylistLoad(long refreshInterval)
{
    Intent intent = new Intent("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.LOAD", null,
      this, Audio148100_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    // The manager receives the age limit in milliseconds and answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
    intent.putExtra("com.garvadex.aghanilait.dev.app.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
    startService(intent);
}

private void savePlaylist()
{
    Intent intent = new Intent("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.SAVE", null,
      this, Audio148100_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    // The manager saves whatever its current playlist is, so this screen's playlist is installed
    // first.
    Audio148100_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

// Give the service the new playlist, keeping the service's current track selected.
private void updateServicePlaylist(Playlist newPlaylist)
{
	// Hands newPlaylist to the service while keeping the track the service is on. If the service's
	// playlist differs from this screen's playlist and also does not match newPlaylist, the method
	// returns without a hand-over. Otherwise the service's current index is reused while it still
	// points at the service's current item; if not, the item is searched for in newPlaylist, first
	// with equals and then by address ignoring case. Example: the service has index -1 while
	// playing "b.mp3", and the new list holds that address at index 4, so index 4 becomes current.
	if ((audioService != null) && (newPlaylist != null))
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.validate();
			Playlist current = playlist;
			// same is true for the identical object, or when all ten listed fields are equal under
			// ObjectUtils.equals. When same is true the index step is skipped.
			boolean same = (current == servicePlaylist) || ((current != null) &&
			  ObjectUtils.equals(servicePlaylist.name, current.name) &&
			  ObjectUtils.equals(servicePlaylist.id, current.id) &&
			  ObjectUtils.equals(servicePlaylist.className, current.className) &&
			  ObjectUtils.equals(servicePlaylist.folder, current.folder) &&
			  ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) &&
			  ObjectUtils.equals(servicePlaylist.updateMode, current.updateMode) &&
			  ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) &&
			  ObjectUtils.equals(servicePlaylist.source, current.source) &&
			  ObjectUtils.equals(servicePlaylist.items, current.items) &&
			  ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder));
			if (!same)
			{
				if (!servicePlaylist.matches(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) ||
				  !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null)
					{
						// Look for the same item, then for the same address.
						if (newPlaylist.items != null)
						{
							for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
							{
								if (currentItem.equals(newPlaylist.items.get(i)))
								{
									index = i;
									break;
								}
							}
						}
						String uri = currentItem.uri;
						if ((index == -1) && (newPlaylist.items != null) && (uri != null))
						{
							for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
							{
								if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
								{
									index = i;
									break;
								}
							}
						}
					}
				}
				// An index that is not valid for newPlaylist, such as -1 when nothing was found,
				// leaves its current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The player state is copied whenever the service had a playlist, so savePlaylistState
			// can record it.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}
}
  
// Update the player views to reflect the playlist and player states.
private void updatePlaybackUi()
{
	// Check this every time, to compensate for automatic Bundle restoration.
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	// The seek bar is fetched on every call, because after onStop the field is null and after
	// restoration it may still refer to an earlier view.
	if (seekBar != null)
	{
		if ((audioService != null) && isPlaylistCurrent())
		{
			seekBar.setEnabled(true);
		
			// Before the service is prepared, only the progress is reset; duration and times are
			// not read.
			if (audioService.isPrepared())
			{
        seekBar.setMax(audioService.getDuration());

        // The service's text replaces the title only when no title is set or the title shows
        // no_track, so a text set by a broadcast is kept.
        if ((trackTitleView == null) || (statusText == null) ||
          statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getCurrentPosition();
        String timeText;
        if (currentPosition != -1)
        {
          // Update seek bar.
          seekBar.setProgress(currentPosition);
          timeText = TimeFormat.format(currentPosition);
        }
        else
        {
          // Update seek bar.
          seekBar.setProgress(0);
          timeText = "0:00";
        }
        // Update current time text view. 
        setCurrentTime(timeText);

        int duration = audioService.getDuration();
        // A duration of -1 from the service means none is known yet and shows 0:00.
        timeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
        setTotalTime(timeText);

        // Start progress update if playing.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
			else
			{
				seekBar.setProgress(0);
			}
		
      // A new listener is set on every call. Touch changes seek the service only while it is on
      // this playlist, but the time label follows the finger in every case.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
        }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromTouch)
        {
			// Send seek event to service to update play head and current time.
			if (fromTouch && (audioService != null))
			{
        if (isPlaylistCurrent())
          audioService.seekTo(progress);

        setCurrentTime(TimeFormat.format(progress));
        }
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Disable the progress UI.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

      // Without a service, or with another playlist playing, the controls show a stopped state and
      // the list is redrawn.
      updatePlayPauseButtons(false);

      setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();
      
      // Update list view.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
	}
  }

// Update custom indicator icon and state and update shared preferences.
private void setShuffleMode(Playlist.ShuffleMode mode, String message)
{
  // Shuffling changes both this screen's playlist and the service's copy. The service's copy takes
  // this playlist's shuffle order when it has no items or the sizes match, so both lists step
  // through the same order; otherwise it shuffles on its own. The mode is then stored by enum name
  // and shown on the indicator.
  if (playlist != null)
	{
    playlist.shuffleMode = mode;
    if (mode == Playlist.ShuffleMode.SHUFFLE)
    {
      // Shuffle the playlist.
      playlist.shuffle();
    }
	}

	Playlist servicePlaylist = null;
	if (audioService != null)
		servicePlaylist = audioService.getPlaylist();
  if (servicePlaylist != null)
  {
    servicePlaylist.shuffleMode = mode;
    if (mode == Playlist.ShuffleMode.SHUFFLE)
    {
      // Reuse this playlist's shuffle order if the track count matches.
      boolean restored = false;
      if ((playlist != null) && (playlist.shuffleOrder != null))
      {
        if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
          (playlist.shuffleOrder.size() == servicePlaylist.items.size()))
        {
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          restored = true;
        }
      }
      if (!restored)
        servicePlaylist.shuffle();
    }
  }

	updateShuffleIndicator(mode);

  SharedPreferences prefs = getPrefs();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
      // Playlist mode.
      editor.putString(PLAYLIST_MODE_KEY, mode.name());
      // commit writes synchronously, so a getShuffleMode call right after sees the new value.
      editor.commit();
		}
	}

	if ((message != null) && (message.length() > 0))
    showToast(message);
}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
      int color;
			// SHUFFLE keeps whatever drawable the button has and only tints it with activeColor.
			// The other modes restore the shuffle icon and tint it with inactiveColor.
			switch (mode)
			{
				case SEQUENTIAL :
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE :
					color = activeColor;
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
      int color;
			// ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon.
			// ONE_TRACK and ALL_TRACKS use activeColor and OFF uses inactiveColor, applied by the
			// last setColorFilter with SRC_IN.
			switch (mode)
			{
				case OFF :
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK :
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS :
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

// Update custom indicator icon and state and update shared preferences.
private void setRepeatMode(Playlist.RepeatMode mode, String message)
{
	// Updates the service, this playlist, the indicator and preferences. A null or empty message,
	// as the options menu passes, shows no toast.
	if (audioService != null)
		audioService.setRepeatMode(mode);
  if (playlist != null)
    playlist.repeatMode = mode;

	updateRepeatIndicator(mode);

  SharedPreferences prefs = getPrefs();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
      // Repeat mode.
      editor.putString(REPEAT_MODE_KEY, mode.name());
      editor.commit();
		}
	}

  if ((message != null) && (message.length() > 0))
    showToast(message);
  }

private void updatePlayPauseButtons(boolean isPlaying)
{
	// Exactly one of play and pause is visible; pause shows only while this screen's playlist is
	// playing.
	boolean isCurrent = isPlaying && isPlaylistCurrent();
		
	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
  if (playButton != null)
  {
		if (isCurrent)
      playButton.setVisibility(View.GONE);
    else
      playButton.setVisibility(View.VISIBLE);
  }

	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
	if (pauseButton != null)
	{
		if (isCurrent)
      pauseButton.setVisibility(View.VISIBLE);
    else
      pauseButton.setVisibility(View.GONE);
	}
}

	/**
	 * A named preferences file that every activity using the same name shares. getPreferences,
	 * used by savePlaylistState and refreshPlaylistUi for the list position, is a separate file.
	 */
	private SharedPreferences getPrefs()
	{
  return getSharedPreferences(PERSIST_GROUP, Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
  SharedPreferences prefs = getPrefs();

    Playlist.ShuffleMode mode = null;
  // The stored name defaults to SEQUENTIAL. valueOf either returns a constant or throws, so the
  // fallback below runs only when getPrefs returns null.
  if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
              Playlist.ShuffleMode.SEQUENTIAL.name()));
  if (mode == null)
  {
      // Get the mode from this activity's playlist or the service.
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
  SharedPreferences prefs = getPrefs();

    Playlist.RepeatMode mode = null;
  // Same scheme as getShuffleMode, with OFF as the default.
  if (prefs != null)
    mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
      Playlist.RepeatMode.OFF.name()));
  if (mode == null)
  {
      // Get the mode from this activity's playlist or the service.
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

@Override
protected void onUserLeaveHint()
{
}

// Build and show the permission dialog.
private void showPermissionDialog(String message,
  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
{
  // One click listener serves both buttons and tells them apart by its which argument. The cancel
  // listener covers the back key and touches outside the dialog.
  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
  builder.setNegativeButton(android.R.string.cancel, listener);
  builder.setOnCancelListener(cancelListener).create().show();
}

@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
      // When granted, codes 1, 2 and 3 set a ringtone, notification sound or alarm sound for
      // pendingTrackIndex. An empty result, as when the request is interrupted, counts as denied.
      // The pending request is cleared in every case.
      switch (requestCode)
      {
        case 1 :
        {
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case 2 :
        {
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case 3 :
        {
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }

private void requestWriteSettingsPermission(int requestCode, int index)
{
	// Save the type and request, in case permission is denied.
	pendingRequestCode = requestCode;
	pendingTrackIndex = index;

  // OK opens the system screen for changing the settings permission of this package with request
  // code 50, and onActivityResult continues from there. Any other choice drops the pending
  // request.
  showPermissionDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
        case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package name in this uri must equal the application id, or the settings screen
            // opens for a different package.
            intent.setData(Uri.parse("package:com.garvadex.aghanilait.dev.app"));
            startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
      }
    }
  },
    new DialogInterface.OnCancelListener()
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    }
  });
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
  // Handle the request from a call to requestWriteSettingsPermission.
  if (requestCode == 50)
  {
		// The settings screen returns no usable result, so the permission is checked again here.
		// When it is granted, requestSetSound runs next and may still ask for the storage
		// permission.
		if (canWriteSettings())
		{
			if ((pendingRequestCode != -1) &&
				(pendingTrackIndex != -1))
			{
				requestSetSound(pendingRequestCode, pendingTrackIndex);
			}
		}
		else
		{
			pendingRequestCode = -1;
  		pendingTrackIndex = -1;
		}
	}

	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

@Override
public boolean onOptionsItemSelected(MenuItem menuItem)
{  
  // Items that set handled are consumed here. The shuffle items and unknown ids also reach the
  // superclass.
  boolean handled = false;
	int itemId = menuItem.getItemId();
	switch (itemId)
	{
    // This entry only shows the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    handled = true;
    break;

    // Refresh the playlist.
    case R.id.refresh:
      // Save the current state of the UI.
      savePlaylistState();
      // The list position is saved before the expand replaces the playlist.
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    handled = true;
    break;

    case R.id.repeat_mode_all:
		if (playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
    break;

    case R.id.repeat_mode_off:
		if (playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
		}
    break;

    case R.id.repeat_mode_single:
		if (playlist != null)
		{
	  		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
		}
    break;

    case R.id.share:
    {
      String subject = "";
      // With a prepared service, the shared text uses the service's now-playing text and, for
      // remote items, the address. Otherwise the playlist's current item is formatted with
      // buildNowPlayingText. An empty subject falls back to listening_to with this screen's title.
      if ((audioService != null) && audioService.isPrepared())
      {
        // Put the current track name in the subject field.
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) &&
          !title.equals(getString(R.string.no_track)))
        {
          subject = getString(R.string.listening_to, title);
          }

        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && audioItem.isRemote())
        {
          // Append the address.
          if (subject.length() > 0)
            subject += " ";
          subject += audioItem.uri;
          }
        }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          subject = buildNowPlayingText(playlist.getCurrentItem());
        }
      if (subject.length() == 0)
        subject = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, subject);
      startActivity(intent);
    }
    handled = true;
    break;

    case R.id.shuffle_mode_off:
		  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    break;

    // Stop playback completely.
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    handled = true;
    break;

    default:
      break;
	}
  
  return (handled ? true : super.onOptionsItemSelected(menuItem));
}

  @Override
protected void onPause()
	{
	super.onPause();

	// Save the list position and playlist state.
	savePlaylistState();

  // Cleared on every pause, after the list position and playlist state have been written.
  retained = false;
	}

@Override
protected void onDestroy()
	{
  // Cancels a running fetch and drops the pending request before the activity goes away.
  if (trackInfoTask != null)
  {
    trackInfoTask.cancel(true);
    trackInfoTask = null;
  }

  pendingTrackInfoItem = null;

	audioService = null;  
	
  super.onDestroy();
  }

// Action menu.
@Override
public boolean onCreateOptionsMenu(Menu menu)
	{
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	
	// Share is pinned to the action bar with its icon, or removed from the menu.
	if (shareMenuEnabled)
    	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null)
			{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    	}
    	}
	else
		menu.removeItem(R.id.share);

	// The refresh entry is kept only when needRefreshAction is set. A refresh requested earlier
	// starts animating now that refreshItem exists.
	if (needRefreshAction)
  {
    refreshItem = menu.findItem(R.id.refresh);
    if (progressPending)
    {
			startRefreshAnimation();
    }
  }
  else
  {
    refreshItem = null;
    menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(menuInflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
  // Each time the menu opens, the radio entries in the shuffle and repeat submenus are checked
  // from the stored modes.
  MenuItem item = menu.findItem(R.id.shuffle_mode);
  if (item != null)
  {
    SubMenu subMenu = item.getSubMenu();
    if (subMenu != null)
    {
      Playlist.ShuffleMode mode = getShuffleMode();
      MenuItem checkedItem =
        subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
      if (checkedItem != null)
        checkedItem.setChecked(true);
  }
  }

  item = menu.findItem(R.id.repeat_mode);
  if (item != null)
  {
    SubMenu subMenu = item.getSubMenu();
    if (subMenu != null)
    {
      Playlist.RepeatMode mode = getRepeatMode();
      int resourceId;
    switch (mode)
    {
      case ONE_TRACK:
          resourceId = R.id.repeat_mode_single;
      break;

      case ALL_TRACKS:
          resourceId = R.id.repeat_mode_all;
      break;

      case OFF:
        default:
          resourceId = R.id.repeat_mode_off;
      break;
    }
      MenuItem checkedItem = subMenu.findItem(resourceId);
      if (checkedItem != null)
        checkedItem.setChecked(true);
    }
  }

  return super.onPrepareOptionsMenu(menu);
}

@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();
	AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
protected void onRestart()
{
	super.onRestart();
	// When the screen comes back, an expandable playlist follows the manager's saved status:
	// EXPANDED starts a new expand, SAVED requests a load with the 24-hour age limit, and any
	// other status does nothing.
	if (playlistExpandable)
	{
		AdHelper.reset();
		PlaylistManagerStatus status = Audio148100_PlaylistManager.readStatus(this);
		if (status == PlaylistManagerStatus.EXPANDED)
		{
			expandPlaylist();
			return;
		}
		if (status == PlaylistManagerStatus.SAVED)
			schedulePlaylistLoad(PLAYLIST_REFRESH_INTERVAL);
	}
}

@Override
protected void onStart()
  {
  super.onStart();

  // The service bind is skipped while one is bound or pending. The START action and player type 0
  // go with the bind intent.
  playerType = PodcastPreferences.getPlayerType(this);
  // Start up the player service, if it is not currently running.
  if (!serviceBound && !serviceBinding)
  {
    serviceBinding = true;
    Intent playerIntent = new Intent("com.garvadex.aghanilait.dev.app.audio.action.START", null, this,
      AudioService.class);
    playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
  }

  // The cache service is started, so that its downloads outlive this screen, and bound.
  if (!cacheServiceBound)
  {
    Intent cacheIntent = new Intent("com.garvadex.aghanilait.dev.app.AudioCache.action.START", null, this,
      AudioCacheService.class);
    // The same intent is used for starting and for binding the cache service.
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
  }

  if (cacheReceiver == null)
  {
    IntentFilter filter = new IntentFilter();
    // Registers for nine cache events under the AudioCache broadcast prefix.
    for (String event : new String[] {"SAVED", "LOADED", "ERROR", "CANCELLED", "DOWNLOADING", "DOWNLOADED",
      "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"})
      filter.addAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast." + event);
    filter.addCategory(Intent.CATEGORY_DEFAULT);

    cacheReceiver = new AudioCacheServiceReceiver();
    broadcastManager.registerReceiver(cacheReceiver, filter);
  }

  // Each receiver is registered only while its field is null. onStop clears the fields, so the
  // next onStart registers them again.
  if (audioReceiver == null)
  {
    IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
    filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
    filter.addAction(ACTION_POSITION_CHANGED);
    filter.addAction(ACTION_TRACK_CHANGED);
    filter.addAction(ACTION_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
            
    audioReceiver = new AudioServiceReceiver();
    broadcastManager.registerReceiver(audioReceiver, filter);
  }

  if (setRingtoneReceiver == null)
  {
    IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
    filter.addAction(ACTION_RINGTONE_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
          
    setRingtoneReceiver = new SetRingtoneReceiver();
    broadcastManager.registerReceiver(setRingtoneReceiver, filter);
  }

  if (playlistReceiver == null)
  {
    IntentFilter localFilter = new IntentFilter(PLAYLIST_LOADED);
    localFilter.addAction(PLAYLIST_NOT_LOADED);
    localFilter.addAction(PLAYLIST_SAVED);
    localFilter.addAction(PLAYLIST_EXPANDED);
    localFilter.addAction(PLAYLIST_ERROR);
    localFilter.addCategory(Intent.CATEGORY_DEFAULT);

    playlistReceiver = new PlaylistManagerReceiver();
    broadcastManager.registerReceiver(playlistReceiver, localFilter);
  }

  // Refreshes the controls in case the service is already bound.
  updatePlaybackUi();
  }

  @Override
protected void onStop()
{
	super.onStop();

  // Save the playlist, unless the playlist manager is already saving it.
  if (playlistExpandable && !Audio148100_PlaylistManager.isSavingOrExpanding(this))
	savePlaylist();

	// Cancel any existing cache task that is waiting for results.
	if (cacheTask != null)
	{
		// A running sync is cancelled so it does not redraw after the screen stops.
		cacheTask.cancel(true);
		cacheTask = null;
	}

  // Unbinding resets both flags, so the next onStart binds again. audioService itself is kept
  // until onDestroy.
  if (serviceBound)
  {
    unbindService(playerConnection);
    serviceBound = false;
    serviceBinding = false;
}

  if (audioReceiver != null)
{
    broadcastManager.unregisterReceiver(audioReceiver);
    audioReceiver = null;
  }

  if (setRingtoneReceiver != null)
  {
    broadcastManager.unregisterReceiver(setRingtoneReceiver);
    setRingtoneReceiver = null;
}

  if (playlistReceiver != null)
  {
    broadcastManager.unregisterReceiver(playlistReceiver);
    playlistReceiver = null;
  }

  if (cacheServiceBound)
  {
    unbindService(cacheConnection);
    cacheServiceBound = false;
    // cacheService is cleared, so the cache actions fall back to intents while the screen is
    // stopped.
    cacheService = null;
  }

  if (cacheReceiver != null)
  {
    broadcastManager.unregisterReceiver(cacheReceiver);
    cacheReceiver = null;
  }

	// The views are looked up again after a restart.
	trackTitleView = null;
	seekBar = null;

  stopRefreshAnimation();
  }

@Override
protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
{
	// -1 means no background color. The foreground color, possibly -1, goes to applyThemeColors,
	// which treats -1 as a request to derive it from the theme.
	if (backgroundColor != -1)
	{
		toolbarColor = backgroundColor;
		LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		if (controls != null)
			controls.setBackgroundColor(toolbarColor);
	}
	applyThemeColors(foregroundColor);
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retained = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle savedState)
	{
	super.onSaveInstanceState(savedState);

  // Every key written here is read back in onCreate when savedInstanceState is present.
  if (pendingTrackInfoItem != null)
    savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

  savedState.putString("LastBad7Html", lastFailedMetadataUri);

  savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  // Record the current scroll position.
  if (showingTrackInfo && (trackInfoView != null))
    {
    View sv = trackInfoView.findViewById(R.id.scrollview);
    if (sv != null)
      {
      // The offset is read from the live view only while the info dialog is showing; otherwise no
      // offset is saved, and onCreate restores 0.
      trackInfoScrollY = sv.getScrollY();
      savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
    }
  savedState.putString("TrackInfoTitle", trackInfoTitle);
  savedState.putString("TrackInfoAlbum", trackInfoAlbum);
  savedState.putString("TrackInfoArtist", trackInfoArtist);
  savedState.putString("TrackInfoYear", trackInfoYear);
  savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  savedState.putString("TrackInfoDescription", trackInfoDescription);

  // Save the refresh action states.
  savedState.putBoolean("StartProgressWhenActionReady", progressPending);
  savedState.putBoolean("NeedRefreshAction", needRefreshAction);

  savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

  savedState.putString("StatusText", statusText);
	}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume()
{
	super.onResume();
  }

  // Save the list position and the playlist state in the activity preferences.
  private void savePlaylistState()
  {
    // Stores the first completely visible row, or 0 when none is, plus the playlist's player state
    // name and current index. playlist.playerState must be non-null, because name() is called on
    // it.
    if (layoutManager != null)
    {
		int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		visibleItem = (visibleItem == -1) ? 0 : visibleItem;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", visibleItem);

				// Save the current state.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
      }
      }
    }
  }

  /**
	 * Checks whether the playlist shown in the activity is the one in use by the audio service.
	 * @return	true if the activity's playlist is being used by the audio service
	 */
	private boolean isPlaylistCurrent()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.matches(audioService.getPlaylist());
	}

  private boolean canWriteSettings()
  {
    boolean ok = true;

// Below API 23 the permission needs no runtime grant, so true is returned.
if (Build.VERSION.SDK_INT >= 23)
  {
		ok = Settings.System.canWrite(this);
  }
  return ok;
	}

private boolean isCellPhone()
{
  TelephonyManager tm =
    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
  return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

/**
 * Runs on every showDialog. For the waiting dialog it starts the fetch for pendingTrackInfoItem:
 * live streams query stream metadata unless the last query for that address failed, assets go
 * through AssetTrackInfoTask with a file descriptor, and all other items go through
 * RemoteTrackInfoTask. Without a pending item, the waiting dialog is removed.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
  super.onPrepareDialog(id, dialog);

  if (id == DIALOG_SHOW_TRACK_INFO_ID)
    updateTrackInfoDialog();
  else if (id == DIALOG_WAIT_FOR_TRACK_INFO_ID)
  {
    final AudioItem audioItem = pendingTrackInfoItem;
    if (audioItem != null)
    {
      if (audioItem.type.isLiveStream())
      {
        // Live streams: fetch the stream metadata, unless the last request for it failed.
        if (isNewMetadataUri(audioItem.uri))
        {
          // For live streams, a failed metadata request records the uri in
          // lastFailedMetadataUri. A later request for the same uri skips the network and shows
          // the item's own title and description.
          pendingTrackInfoItem = audioItem;
          StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener()
          {
            @Override
            public void onMetadataReceived(TrackMetadata metadata)
            {
              // A null or empty result records the address, so the next request for it skips the
              // query.
              if ((metadata == null) || (metadata == TrackMetadata.empty()))
                lastFailedMetadataUri = audioItem.uri;
              showTrackMetadata(audioItem, metadata);
            }
          });
          trackInfoTask = metadataTask;
          metadataTask.execute(new String[] {audioItem.uri});
          return;
        }
        showTrackMetadata(audioItem, TrackMetadata.empty());
        return;
      }

      pendingTrackInfoItem = audioItem;
      TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
      {
        @Override
        public void onTrackInfoReceived(TrackInfo info)
        {
          trackInfoTask = null;
          pendingTrackInfoItem = null;
          removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);

          // Null info or empty values fall back to the item's own title and description, and
          // artist, album and year become empty.
          String title = (info != null) ? info.getTitle() : null;
          trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
          trackInfoArtist = (info != null) ? info.getArtist() : "";
          trackInfoAlbum = (info != null) ? info.getAlbum() : "";
          trackInfoYear = (info != null) ? info.getYear() : "";
          trackInfoShoutcast = "";
          String description = (info != null) ? info.getFileDescription() : null;
          trackInfoDescription = ((description != null) && (description.length() > 0)) ?
            description : audioItem.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO_ID);
        }
      };

      if (audioItem.isAsset())
      {
        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
        trackInfoTask = assetTask;
        try
        {
          // Assets are stored below the playlist's folder.
          String fromUri = audioItem.uri;
          String audioFolder = playlist.folder;
          // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
          // opens "a.mp3".
          String address = ((audioFolder != null) && !"".equals(audioFolder)) ?
            audioFolder + "/" + fromUri : fromUri;
          assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(address)});
          return;
        }
        catch (IOException ioe)
        {
          // When the asset cannot be opened, the info dialog is posted with the item's own title
          // and description.
          ioe.printStackTrace();
          trackInfoTask = null;
          pendingTrackInfoItem = null;
          if (mHandler != null)
            mHandler.post(new Runnable()
            {
              @Override
              public void run()
              {
                showTrackMetadata(audioItem, TrackMetadata.empty());
              }
            });
          return;
        }
      }

      RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
      trackInfoTask = remoteTask;
      remoteTask.execute(new String[] {audioItem.uri});
      return;
    }

    // The removal is posted rather than done while the dialog is still being prepared.
    if (mHandler != null)
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
        }
      });
  }
}

  // Whether the address differs from the last one whose metadata couldn't be retrieved.
  private boolean isNewMetadataUri(String uri)
  {
  return ((uri != null) && !uri.equals(lastFailedMetadataUri));
  }

    @Override
protected Dialog onCreateDialog(int id)
  {
    // Each dialog is created once and reused until removeDialog. The info dialog keeps its view in
    // trackInfoView, and both OK and cancel clear showingTrackInfo. Cancelling the waiting dialog
    // cancels a running fetch and removes the dialog, so the next request builds it anew.
    switch (id)
  {
		case DIALOG_SHOW_TRACK_INFO_ID:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new android.support.v7.app.AlertDialog.Builder(this)
		  .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
		  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
  {showingTrackInfo = false;}
			})
		  .setOnCancelListener(new DialogInterface.OnCancelListener()
    {
  @Override
  public void onCancel(DialogInterface dialog)
    {showingTrackInfo = false;}
	})
		  .create();

		case DIALOG_WAIT_FOR_TRACK_INFO_ID:
  {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        @Override
        public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              // Cancel the running task.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
            }
          }
      });
        return progressDialog;
    }

		default:
      return super.onCreateDialog(id);
  }
  }

  private void stopRefreshAnimation()
  {
// Removes the spinning action view, if there is an item, and clears any pending start.
if (refreshItem != null)
{
    refreshItem.setActionView(null);
}
progressPending = false;
  }

private void startRefreshAnimation()
  {
  boolean pending;
  // With no menu item yet, the request is stored in progressPending for onCreateOptionsMenu.
  if (refreshItem != null)
{
    refreshItem.setActionView(R.layout.refresh_progress);
    pending = false;
}
  else
    pending = true;
progressPending = pending;
  }
}
