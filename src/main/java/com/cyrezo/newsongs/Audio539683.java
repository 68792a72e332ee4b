/*
 * Drives a playlist screen for an audio player. It shows tracks in a RecyclerView, forwards play,
 * pause, skip, seek, shuffle and repeat actions to a bound AudioService, and mirrors that
 * service's state back into the transport controls. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes all of it, so every use of
 * audioService or audioCacheService must tolerate null. The playlist comes either straight from
 * resource arrays or from a playlist manager service that loads, expands and saves it as a JSON
 * file and announces each result by broadcast. Once the cache service connects, a background task
 * brings each track's cache status in line with the files on disk and the player state, while a
 * per-track context menu sets sounds through a permission flow, shares a track or opens an info
 * dialog filled by asynchronous metadata tasks.
 */
package com.cyrezo.newsongs;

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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Activity that owns the local Playlist and keeps it in step with the AudioService's copy.
 * isPlayingCurrentPlaylist(), which compares the two with matches(), gates most UI updates and
 * transport commands. The activity is its own click listener and also serves as the adapter's
 * track-selection and context-menu listener.
 */
public class Audio539683 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
     * info sheet, and the indeterminate progress dialog shown while metadata is being fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Position of this activity's class name in the activity_000_classes array, resolved once in
     * onCreate. It stays -1 when the name is not in the array, and it is passed to
     * AppLabels.getLabel when a share text has nothing better to say.
     */
    int classIndex = -1;
    /**
     * Request codes for the three sound types. The same value serves as the runtime permission
     * request code, as the value stored in pendingPermissionRequest, and as the selector in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Activity result code for the system write-settings screen; onActivityResult resumes the
     * pending sound assignment when a result arrives under it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int PENDING_PERMISSION_NONE = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type and which track a permission
     * prompt was raised for, so the work can continue after a dialog, the settings screen or a
     * runtime permission result. Both are reset to their sentinels together whenever the flow ends
     * or is abandoned.
     */
    private int pendingPermissionRequest = PENDING_PERMISSION_NONE;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reacts to playback broadcasts from the audio service and updates the transport bar. Every
     * broadcast is dropped while the service is playing some other playlist, so this screen's
     * controls only ever reflect its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyrezo.newsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrezo.newsongs.extra.STATE");
                // valueOf throws IllegalArgumentException when the extra does not name a
                // PlaybackState constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: shows the new track name, shows the pause button, and resets the
                    // seek bar and clock to zero while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackName());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused: shows the play button and starts blinking the elapsed-time text; the
                    // blink is stopped again by stopProgressTimer.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Playing: refreshPlaybackUi reads duration, position and title from the
                    // service and schedules progressUpdater; any blink left from a pause is
                    // stopped so the time stays visible.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;
                    }
                    // Stopped: the seek bar is looked up again because onStop drops the cached
                    // reference. The title is blanked unless it already shows the no-track text,
                    // so that placeholder survives a stop.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(com.cyrezo.newsongs.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        if (statusText != null && !statusText.equals(getString(com.cyrezo.newsongs.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every row is redrawn so items that depend on the playback state pick up the
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.newsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position carried by the broadcast sets the seek bar progress directly, and
                // the same number is formatted for the clock.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrezo.newsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.cyrezo.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the no-track string. A non-empty text is
                // replaced by an empty title when the service is stopped and a real title is
                // showing, matching what the Stopped case does.
                String nowPlayingText = intent.getStringExtra("com.cyrezo.newsongs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.cyrezo.newsongs.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(com.cyrezo.newsongs.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cyrezo.newsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrezo.newsongs.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line in place of the track name; a broadcast
                // without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.cyrezo.newsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.newsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrezo.newsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies playlists delivered by the playlist manager service. Both LOADED and EXPANDED adopt
     * the manager's current playlist but keep the repeat and shuffle modes stored in preferences,
     * hand it to the service, rebuild the adapter and refresh the mode icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and either
                // has no playlist or holds one matching the old local playlist. Example: service
                // on this screen's list gives true; service on another screen's list gives false
                // and its playlist is left alone; no service gives false, which also keeps
                // audioService.setPlaylist below from running on null.
                boolean syncPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pm = Audio539683_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through savePlaylist, which also
                    // registers it as the manager's current playlist.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The transport bar is rebuilt for the new list, and a paused player resumes
                    // blinking because refreshPlaybackUi does not start the blink itself.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion from the resource arrays is
                // started; its outcome returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except that no save is requested here
                // because expandPlaylist already passes SAVE_AFTER_EXPANDING, and the refresh
                // animation is stopped even when no playlist came back.
                boolean syncPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pm = Audio539683_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                pauseRefreshAnimation();
            } else if ("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion failure
                // needs UI work, which is stopping the refresh animation that expandPlaylist
                // started.
                String status = intent.getStringExtra("com.cyrezo.newsongs.PlaylistManager.extra.STATUS");
                if ( status != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            pauseRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Shows a two-button alert whose OK and Cancel both go to clickListener, which tells them
     * apart by the button constant; cancelListener covers dismissal by back press or touching
     * outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Records the pending request and asks the user to open the system write-settings screen. OK
     * launches it for REQUEST_WRITE_SETTINGS and onActivityResult continues from there; Cancel,
     * any other button, or dismissing the dialog clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        String message = getString(com.cyrezo.newsongs.R.string.write_settings_permission_request);
        showPermissionDialog(message,
                             (dialog, which) -> {
                                 // default shares the NEGATIVE branch, so any button other than OK
                                 // abandons the request.
                                 switch (which) {
                                     default:
                                     case DialogInterface.BUTTON_NEGATIVE: {
                                         pendingPermissionRequest = PENDING_PERMISSION_NONE;
                                         pendingTrackIndex = -1;
                                         break;
                                     }
                                     case DialogInterface.BUTTON_POSITIVE: {
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         // The package URI makes the settings screen open directly
                                         // on this app's own entry.
                                         intent.setData(Uri.parse("package:com.cyrezo.newsongs"));
                                         startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                         break;
                                     }
                                 }
                             },
                             dialog -> {
                                 pendingPermissionRequest = PENDING_PERMISSION_NONE;
                                 pendingTrackIndex = -1;
                             });
    }
    /**
     * Before API 23 no runtime grant is needed to change system settings, so the answer is true;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. With the grant already
     * held it acts at once and clears the pending state. Otherwise it shows a rationale dialog or
     * asks the system directly, and returns with the pending state kept so
     * onRequestPermissionsResult can finish using pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after the user has refused once; the dialog's OK
            // then raises the real permission prompt with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.cyrezo.newsongs.R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        (dialog, which) -> {
                            switch (which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = PENDING_PERMISSION_NONE;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                }
                            }
                        },
                        dialog -> {
                            pendingPermissionRequest = PENDING_PERMISSION_NONE;
                            pendingTrackIndex = -1;
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Maps the request code to a RingtoneManager type; an unknown code does nothing but still
        // clears the pending state below.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_PERMISSION: {
                setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_PERMISSION: {
                setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionRequest = PENDING_PERMISSION_NONE;
        pendingTrackIndex = -1;
    }
    /**
     * Checks the preconditions in order and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid index, a non-live item, and telephony when the type is
     * a ringtone. The copy and assignment themselves run in SetRingtoneService, which receives the
     * item, the playlist's folder and the type.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(com.cyrezo.newsongs.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, com.cyrezo.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so an out-of-range index, including a -1 left by a reset
        // pending state, ends in the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, com.cyrezo.newsongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.liveInfo.isLive()) {
            Toast.makeText(this, getString(com.cyrezo.newsongs.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.cyrezo.newsongs.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cyrezo.newsongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyrezo.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cyrezo.newsongs.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    /**
     * Returns the localized name of a sound type for the toasts; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = com.cyrezo.newsongs.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = com.cyrezo.newsongs.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelResId = com.cyrezo.newsongs.R.string.alarm_sound;
        }
        return getString(labelResId);
    }
    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * reports false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager= (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager==null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Feature switches read when building the context and options menus and when handling their
     * items.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The toolbar's refresh item, kept only while needRefreshAction holds; resumeRefreshAnimation
     * and pauseRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshMenuItem has been found. It is saved
     * and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Whether the toolbar shows a refresh action, which is only offered for playlists that have a
     * saved copy and can be expanded again.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * State of the track info dialog. The strings are its sections, and onPrepareDialog hides each
     * one that is null or empty. All of them, plus the scroll offset, go into the instance state
     * so a rotation reopens the dialog as it was.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog shows; kept in the instance
     * state so the fetch is started again after re-creation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoTask infoTask;
    /**
     * Declared volatile so a value stored on one thread is seen by others; isNewBadUrl compares
     * URLs with it, and it survives re-creation through the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Receives the result of a live-stream info task. It clears the task state and posts the
     * dialog work to handler, so the dialogs are swapped on the handler's thread whatever thread
     * called. With no info, or the shared empty instance, only the item title is shown; otherwise
     * the stream description is appended after a blank line and a status block is built.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Identity comparison: only the exact instance returned by StreamInfo.empty()
                    // counts as no data.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title Radio with description Jazz all day gives Radio, a blank
                        // line, then Jazz all day; an empty description leaves just Radio.
                        trackInfoTitle = streamInfo.getDescription().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + streamInfo.getDescription() :
                                item.title;
                        // Five lines, one per resource string: online or offline depending on
                        // whether the online flag is non-zero, then current of total listeners,
                        // peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(streamInfo.online != 0 ?
                                com.cyrezo.newsongs.R.string.metadata_status_online : com.cyrezo.newsongs.R.string.metadata_status_offline) + lineSeparator +
                                getString(com.cyrezo.newsongs.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners) + lineSeparator +
                                getString(com.cyrezo.newsongs.R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(com.cyrezo.newsongs.R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(com.cyrezo.newsongs.R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.url);
                }
            });
        }
    }
    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL never counts as new.
     * onPrepareDialog uses it to choose between fetching stream info and showing an empty result.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }
    /**
     * The cache reconciliation task, started each time the cache service connects and cancelled in
     * onStop.
     */
    private PlaylistCacheTask expandTask;
    /**
     * The activity's playlist. After the player connects it may be the very same object as the
     * service's playlist, so index and state changes show on both sides without copying.
     */
    private Playlist playlist;
    private ServiceTask activeTask;
    /**
     * True when a saved playlist exists, meaning the manager loads, expands and saves it; it
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever ready point comes first, the service connection or an adapter refresh,
     * plays track 0 and clears it.
     */
    private boolean needsStartPlayback;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is raised as soon as bindService is called and stays set until onStop, so
     * onStart does not bind twice while a connection is pending; serviceBound follows the
     * connection callbacks.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The service connection
     * or an adapter refresh, whichever first finds both sides ready, consumes it and resets it to
     * -1, so it is acted on once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * transport bar and reconciles playlists: an empty service gets this playlist without starting
     * playback, a matching one is adopted so both sides share one object, and a different one is
     * left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is seeded with this playlist, with startIndex 0 and
                // setStartPlaying(false) so nothing begins playing by itself.
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play track takes priority over the generic start request; both
                // are consumed so a later adapter refresh does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsStartPlayback = false;
                } else if (needsStartPlayback) {
                    playTrack(0);
                    needsStartPlayback = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. On connect it points the service at the shared cache file,
     * starts a merge of the old per-activity cache file, and launches PlaylistCacheTask, so cache
     * state in the list is only reconciled from this point on.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;
            // Switch the service over to this activity's cache file, saving the one it had open
            if (CACHE_FILENAME.length() > 0) {
                // An open cache with no current file name is switched with true; one holding
                // another named file has it saved and closed first and is then switched with
                // false. A cache not yet opened is switched with false, and a service already on
                // CACHE_FILENAME is left as it is.
                if (audioCacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile(CACHE_FILENAME, true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(CACHE_FILENAME, false);
                }
            }
            // Merge the old per-activity cache file into the shared one
            if (OLD_CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, OLD_CACHE_FILENAME)
                    && !OLD_CACHE_FILENAME.equals(audioCacheService.currentFile)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with MERGE_AND_DELETE set; it is skipped when the old file is reported missing
                // or is the file already in use.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.newsongs.extra.FILENAME", OLD_CACHE_FILENAME);
                intent.putExtra("com.example.newsongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new task for every connection, since an AsyncTask instance can only be executed
            // once; it reads the activity's fields through its activity field.
            expandTask = new PlaylistCacheTask();
            expandTask.activity = Audio539683.this;
            expandTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeTask = null;
        }
    };
    /**
     * The cache file every audio screen shares, and the older file name used only by this screen,
     * which is merged into the shared one and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio539683_cache.dat";
    /**
     * Blink callback: each run flips the elapsed-time text between visible and invisible.
     * startBlinking schedules it, and stopProgressTimer cancels it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position, updates the seek bar and clock, and re-posts itself one
     * second later for as long as the service reports playing. A position of -1 means none is
     * known and shows 0:00. It stops on its own once the service is not playing or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    // setProgress clamps the -1 to the bar's minimum, so the thumb rests at the
                    // start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The text last written to the title line, including error messages and the no-track
     * placeholder; several checks compare it with the no_track string to tell a real title from
     * the placeholder. It is saved in the instance state.
     */
    private String statusText;
    /**
     * View references cached lazily by the setters; onStop clears seekBar and trackTitleView, and
     * the setters look them up again when next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the controls, replaced in applyToolbarColors; accentColor marks active modes and
     * buttons, dimColor inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Tints every transport control. Color.WHITE means no usable swatch, so the accent comes from
     * the toolbar theme's accent attribute when that theme resolves to a non-zero id; otherwise
     * the swatch color is used as is. dimColor starts equal to the accent and is replaced by the
     * theme's dimmed version when the theme resolves; only the shuffle and repeat indicators use
     * it.
     */
    private void applyToolbarColors(int swatchAccentColor) {
        if (swatchAccentColor == Color.WHITE) {
            int appTheme = ThemeUtils.getThemeResourceId(this, com.cyrezo.newsongs.R.attr.toolbar_theme);
            if (appTheme != 0) {
                accentColor =
                        ThemeUtils.getAccentColor(ThemeUtils.obtainThemeAttributes(this, appTheme));
            }
        } else {
            accentColor = swatchAccentColor;
        }
        dimColor = accentColor;
        int appTheme = ThemeUtils.getThemeResourceId(this, com.cyrezo.newsongs.R.attr.toolbar_theme);
        if (appTheme != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainThemeAttributes(this, appTheme), accentColor);
        }
        ImageView playView = findViewById(com.cyrezo.newsongs.R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(com.cyrezo.newsongs.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = findViewById(com.cyrezo.newsongs.R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(com.cyrezo.newsongs.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(com.cyrezo.newsongs.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(com.cyrezo.newsongs.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(com.cyrezo.newsongs.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(com.cyrezo.newsongs.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(com.cyrezo.newsongs.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so posted runnables run there; showTrackInfo and
     * the failure paths in onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays, with saving
     * to Audio539683_playlist.json afterwards. An expander carrying the id, current modes and
     * activity class is built and registered as the manager's current playlist before the service
     * is started. The result returns as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent= new Intent("com.cyrezo.newsongs.Audio539683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539683_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio539683/playlist_981226_850642_539683";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio539683_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.FILES_RES_ID", com.cyrezo.newsongs.R.array.Audio539683_track_files);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.TITLES_RES_ID", com.cyrezo.newsongs.R.array.Audio539683_track_titles);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cyrezo.newsongs.R.array.Audio539683_track_descriptions);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cyrezo.newsongs.R.array.Audio539683_track_types);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.FILENAME", "Audio539683_playlist.json");
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        resumeRefreshAnimation();
    }
    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS; onCreate passes zero while track info is involved and one day otherwise.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyrezo.newsongs.Audio539683.PlaylistManager.action.LOAD", null,
                this, Audio539683_PlaylistManager.class);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.FILENAME", "Audio539683_playlist.json");
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * setCurrentPlaylist runs before startService, so the local playlist is registered with the
     * manager by the time the SAVE request for the same JSON file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrezo.newsongs.Audio539683.PlaylistManager.action.SAVE", null,
                this, Audio539683_PlaylistManager.class);
        intent.putExtra("com.cyrezo.newsongs.PlaylistManager.extra.FILENAME", "Audio539683_playlist.json");
        Audio539683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // same is true when the local playlist is the service's object or equals it in
                // every listed field; then newPlaylist only takes over the playback state. When
                // same is false, newPlaylist must match the service's playlist or the method
                // returns and the service keeps its own list untouched.
                boolean same = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!Equality.equal(servicePlaylist.expandMode, playlist.expandMode) || !Equality.equal(servicePlaylist.id, playlist.id)
                                || !Equality.equal(servicePlaylist.activityClass, playlist.activityClass) || !Equality.equal(servicePlaylist.folder, playlist.folder)
                                || !Equality.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) || !Equality.equal(servicePlaylist.trackTitles, playlist.trackTitles)
                                || !Equality.equal(servicePlaylist.repeatMode, playlist.repeatMode) || !Equality.equal(servicePlaylist.trackDescriptions, playlist.trackDescriptions)
                                || !Equality.equal(servicePlaylist.items, playlist.items) || !Equality.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it still points at the item the
                    // service is playing. Otherwise that item is searched for in newPlaylist,
                    // first with equals and then by a case-insensitive URL comparison. Example:
                    // the equals pass finds nothing and entry 3 has the same URL in different
                    // letter case, so the URL pass yields 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search fails isValidIndex, so newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service had a playlist, so rows can show
                // playing or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The hand-over and startIndex reset happen whenever the service exists and
            // newPlaylist is non-null, including when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Tints the shuffle indicator: SHUFFLE keeps the present drawable and applies the accent
     * color; SEQUENTIAL and any other mode reset the shuffle drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode newMode) {
        ImageButton view = findViewById(com.cyrezo.newsongs.R.id.indicator_shuffle);
        if (view != null) {
            switch (newMode) {
                case SHUFFLE: {
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * shared preferences, then shows message if it is non-empty. Turning shuffle on reshuffles the
     * local list, and the service list reuses that order when the sizes agree so both sides
     * advance alike.
     */
    private void setShuffleMode(Playlist.PlaylistMode newMode, String message) {
        boolean usePlaylistShuffleOrder = false;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                // Example: a local order of 10 entries against 10 service items, or against a
                // service with no items, is copied; against 12 items the service shuffles its own
                // list instead.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        usePlaylistShuffleOrder = true;
                    }
                }
                if (usePlaylistShuffleOrder) {
                    // A separate copy, so a later reshuffle on one side leaves the other side's
                    // order unchanged.
                    servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name; getShuffleMode reads it back with valueOf, so this
                // key is where the current mode is looked up.
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Chooses drawable and tint per repeat mode: the plain repeat icon dimmed for OFF, the plain
     * icon accented for ALL_TRACKS, and the repeat-one icon accented for ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(com.cyrezo.newsongs.R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, com.cyrezo.newsongs.R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(com.cyrezo.newsongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Sends the mode to the service and the local playlist, updates the indicator, and stores the
     * mode's name under PREF_REPEAT_MODE in the shared preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.cyrezo.newsongs.R.string.Audio539683_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.cyrezo.newsongs.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    private static boolean flagEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Returning from the write-settings screen: if the grant now exists and a request is pending,
     * the storage-permission stage runs for the same type and track; without the grant the request
     * is dropped. Other request codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != PENDING_PERMISSION_NONE && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = PENDING_PERMISSION_NONE;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Transport and mode buttons. Play hands the local playlist to the service and asks it to play
     * the playlist's current index, or 0 without a playlist; pause and stop forward to the
     * service. These three do nothing while audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.cyrezo.newsongs.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.cyrezo.newsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.cyrezo.newsongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == com.cyrezo.newsongs.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.cyrezo.newsongs.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.cyrezo.newsongs.R.id.prev) {
            // When the service plays this list, skipping goes through the service; otherwise only
            // the local playlist's position moves and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.skipPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.cyrezo.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.cyrezo.newsongs.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.skipNext(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.cyrezo.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.cyrezo.newsongs.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with the stored preference deciding
            // which mode is current.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(com.cyrezo.newsongs.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(com.cyrezo.newsongs.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.cyrezo.newsongs.R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.cyrezo.newsongs.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.cyrezo.newsongs.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.cyrezo.newsongs.R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set up in
        // onCreateTrackContextMenu. An id of -1 or an unknown group goes to the base class; a
        // known group that cannot act breaks out to the final return true, so the menu treats it
        // as handled.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification and alarm sounds; without the
            // write-settings grant the user is first sent to the system settings screen.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION, index);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Group 4 shares a text describing the track through ACTION_SEND; describeTrack
                // builds it from title, artist, album, year and URL.
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String description = describeTrack(item1);
                            if (description.length() == 0) {
                                description = getString(com.cyrezo.newsongs.R.string.listening_to, AppLabels.getLabel(this, classIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, com.cyrezo.newsongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.cyrezo.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog then
                // starts the metadata fetch for pendingInfoItem.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 18: {
                // Group 18 rewinds a track. When the service plays this list and the index is
                // selectable, the player seeks to 0 and the cache progress for the track's URL is
                // zeroed; otherwise only the cache progress is zeroed. The list is redrawn if
                // either happened.
                if (audioService != null && playlist != null) {
                    boolean check = playlist.matches(audioService.getPlaylist());
                    if (check) {
                        check = playlist.isSelectable(index);
                    }
                    if (check) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getTrackUrl(index);
                            audioCacheService.setProgress(url, 0);
                        }
                        check = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getTrackUrl(index);
                        audioCacheService.setProgress(url, 0);
                        check = true;
                    }
                    if (check) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Group 19 deletes the cached file, directly when the cache service is bound,
                // otherwise through a DELETE intent that starts the service.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item1.url);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.example.newsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.newsongs.extra.FROM_URI", item1.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 17: {
                // Groups 17 and 16 stop or pause the player, but only when it is playing this list
                // and the index is selectable.
                if (audioService != null && playlist != null) {
                    boolean check = playlist.matches(audioService.getPlaylist());
                    if (check) {
                        check = playlist.isSelectable(index);
                    }
                    if (check) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean check = playlist.matches(audioService.getPlaylist());
                    if (check) {
                        check = playlist.isSelectable(index);
                    }
                    if (check) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(index);
                return true;
            }
            case 12: {
                // Group 12 downloads a playable, non-live track into the cache, without auto-play.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if(item1.isPlayable() && !item1.liveInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.url);
                                return true;
                            } else {
                                Intent downloadIntent = new Intent("com.example.newsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.newsongs.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.example.newsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 11: {
                // Group 11 downloads and then plays. The play request is wrapped in a
                // PendingIntent for the audio service and handed to the cache download, together
                // with a PendingIntent that reloads this playlist's JSON file.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if(item1.isPlayable() && !item1.liveInfo.isLive()) {
                            // PendingIntent matching ignores extras, so a fixed request code could
                            // make a later request reuse an earlier PendingIntent carrying another
                            // track index; each PendingIntent here gets a fresh code from
                            // RequestCodes.nextCode instead.
                            int requestCode = RequestCodes.nextCode();
                            String title = item1.title;
                            Intent localPlayIntent = new Intent("com.cyrezo.newsongs.audio.action.PLAY", null,
                                    this, AudioService.class);
                            localPlayIntent.putExtra("com.cyrezo.newsongs.extra.TRACK_INDEX", index);
                            localPlayIntent.putExtra("com.cyrezo.newsongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                localPlayIntent.putExtra("com.cyrezo.newsongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            localPlayIntent.putExtra("com.cyrezo.newsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio539683_PlaylistManager.getStatusPrefsName());
                            if (title != null && !title.isEmpty()) {
                                localPlayIntent.putExtra("com.cyrezo.newsongs.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio539683_PlaylistManager.createLoadIntent(Audio539683.this, "Audio539683_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0);
                            localPlayIntent.putExtra("com.cyrezo.newsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.url, false, true, pendingIntent);
                                } else {
                                    Intent autoDownloadIntent = new Intent("com.example.newsongs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoDownloadIntent.putExtra("com.example.newsongs.extra.FROM_URI", item1.url);
                                    autoDownloadIntent.putExtra("com.example.newsongs.extra.AUTOPLAY", true);
                                    autoDownloadIntent.putExtra("com.example.newsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoDownloadIntent);
                                }
                            } else {
                                Toast.makeText(this, com.cyrezo.newsongs.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 13: {
                // Group 13 cancels a download, only while the cache reports the URL as QUEUED or
                // DOWNLOADING; the cancel intent goes to FileDownloader with a timestamp and the
                // current cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        String url = item1.url;
                        if (audioCacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(url);
                            if (status == CacheItem.Status.QUEUED ||
                                    status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.newsongs.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.newsongs.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.example.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Builds the long-press menu for one track: every entry's item id is the track index, and
     * group ids 6, 1, 2, 3 and 4 select the action in onContextItemSelected. An invalid index gets
     * no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.cyrezo.newsongs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.cyrezo.newsongs.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, com.cyrezo.newsongs.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, com.cyrezo.newsongs.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, com.cyrezo.newsongs.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, com.cyrezo.newsongs.R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Preferences file shared by name for the repeat and shuffle modes; the list scroll position
     * and player state go to this activity's own getPreferences file instead.
     */
    static final String PREFS_FILENAME = "com.cyrezo.newsongs.AudioActivity";
    private SharedPreferences getPrefs() {
         return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
     }
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Inflates the music controls into their stub, wires the buttons to onClick and sets up the
     * list. Saved instance state restores the dialog and refresh flags. The playlist then comes by
     * one of three routes: load the saved JSON copy, build it from resource arrays right away, or,
     * when the manager is already busy, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.cyrezo.newsongs.R.string.Audio539683_activity_title);
        ViewStub stub = findViewById(com.cyrezo.newsongs.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.cyrezo.newsongs.R.layout.music_controls);
            // View.NO_ID makes the inflated root keep the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the click listener.
        if(playButton == null) {
            playButton = findViewById(com.cyrezo.newsongs.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(com.cyrezo.newsongs.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(com.cyrezo.newsongs.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(com.cyrezo.newsongs.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(com.cyrezo.newsongs.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.cyrezo.newsongs.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(com.cyrezo.newsongs.R.id.recycler);
        // setHasFixedSize lets the list skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes, whose entries are names relative to the
        // package. Example: an entry Audio539683 becomes com.cyrezo.newsongs.Audio539683 and
        // matches getClass().getName(); without a match the index stays -1.
        if (classIndex == -1) {
            String[] classNames = getResources().getStringArray(com.cyrezo.newsongs.R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, len = classNames.length; i < len; i++) {
                String activityClassName = packageName + classNames[i];
                if (className.equals(activityClassName)) {
                    index = i;
                    break;
                }
            }
            classIndex = index;
        }
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A parcelled pending item
        // means a metadata fetch was in progress, which forces a zero max age on the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for a track to start once both the service and the
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        needsStartPlayback = false;
        if (!Audio539683_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of zero is passed while a track info dialog is open or being fetched,
                // and one day otherwise.
                loadPlaylist((showingTrackInfo || gettingInfo ? 0L : DateUtils.DAY_IN_MILLIS));
            } else {
                // Without a saved copy the playlist is built synchronously from the four resource
                // arrays and the adapter is set at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio539683/playlist_981226_850642_539683";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(com.cyrezo.newsongs.R.array.Audio539683_track_files);
                String[] titles = resources.getStringArray(com.cyrezo.newsongs.R.array.Audio539683_track_titles);
                String[] descriptions = resources.getStringArray(com.cyrezo.newsongs.R.array.Audio539683_track_descriptions);
                String[] types = resources.getStringArray(com.cyrezo.newsongs.R.array.Audio539683_track_types);
                expander.setTracks(files, titles, descriptions, types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still loading or expanding from an earlier instance. Only a fresh
            // start recomputes the refresh flags, a re-created activity keeps its restored values,
            // and a running expansion resumes the animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio539683_PlaylistManager.isExpanding(this)) {
                resumeRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(com.cyrezo.newsongs.R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White stands for no swatch yet; the real colors arrive later through
        // onToolbarSwatchReady.
        applyToolbarColors(Color.WHITE);
    }
    /**
     * Builds a share line: title, then artist, album and year in parentheses, comma-separated as
     * present, then the URL after a space. Example: title Song, no artist, album Best, year 1999
     * and a URL give Song (Best, 1999) followed by the URL. Without a title only the URL is used,
     * and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasUrl()) {
                    description += description.length() > 0 ? " " : "";
                    description += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        description = getString(com.cyrezo.newsongs.R.string.listening_to, description);
        return description;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog inflates a fresh audio_track_info view
        // into trackInfoView, which onPrepareDialog fills each time the dialog is shown; OK and
        // cancel both clear showingTrackInfo so it is not restored as open.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(com.cyrezo.newsongs.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.cyrezo.newsongs.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (dialog1, whichButton) -> showingTrackInfo = false)
                        .setOnCancelListener(dialog1 -> {
                                showingTrackInfo = false;
                            });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.cyrezo.newsongs.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so onCreateDialog builds it again next time.
                progressDialog.setOnCancelListener(dialog1 -> {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed depending on shareMenuEnabled. The
        // refresh item is kept only when needRefreshAction holds, and a refresh requested before
        // the menu existed starts its animation now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.cyrezo.newsongs.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.cyrezo.newsongs.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.cyrezo.newsongs.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.cyrezo.newsongs.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.cyrezo.newsongs.R.id.refresh);
            if (startProgressWhenReady) {
                resumeRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.cyrezo.newsongs.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(com.cyrezo.newsongs.R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // Cancels a running metadata task so its callback does not reach a destroyed activity, and
        // drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success starts true and is cleared where the base class should also see the item: repeat
        // choices without a playlist, both shuffle choices, and unknown ids.
        boolean success = true;
        int id = item.getItemId();
        switch (id) {
            case com.cyrezo.newsongs.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            }
            case com.cyrezo.newsongs.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            }
            case com.cyrezo.newsongs.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            }
            case com.cyrezo.newsongs.R.id.goto_current_track: {
                // Scrolls so the current track sits at the top, only when the service plays this
                // list and an index is set.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, com.cyrezo.newsongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case com.cyrezo.newsongs.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case com.cyrezo.newsongs.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                success = false;
                break;
            }
            case com.cyrezo.newsongs.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case com.cyrezo.newsongs.R.id.refresh: {
                // The scroll position and player state are stored before a manual refresh, so the
                // list can return to them once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            }
            case com.cyrezo.newsongs.R.id.share: {
                // The share text prefers the service: listening_to with the track name, unless
                // that is empty or the no-track text, plus the current URL. Without a service
                // track it describes the playlist's current item, and with nothing at all it names
                // the screen through AppLabels.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackName();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.cyrezo.newsongs.R.string.no_track))) {
                        description = getString(com.cyrezo.newsongs.R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(com.cyrezo.newsongs.R.string.listening_to, AppLabels.getLabel(this, classIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }
            default: {
                success = false;
                break;
            }
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // savePlaybackState runs on every pause, so the scroll position and current track survive
        // leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo
        // fields into the view, hiding each section whose text is empty. For the progress dialog
        // it starts the fetch for pendingInfoItem: a stream task for live items, an asset task for
        // packaged files, and a file task for anything else.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.cyrezo.newsongs.R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.artist_text);
                // Each section is a heading, a divider line and a text view switched together; the
                // same pattern repeats for album, year, the stream block and the description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the scroll view has been laid out with
                        // the new description text, then restores the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.liveInfo.isLive()) {
                    // A live URL that is not lastBadUrl gets a stream info request; one equal to
                    // lastBadUrl goes straight to an empty result.
                    boolean newBadUrl = isNewBadUrl(item.url);
                    if (newBadUrl ) {
                        pendingInfoItem = item;
                        TrackInfoTask task = new TrackInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        infoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // Shared by the asset and file tasks: fills the dialog fields from the
                    // returned tags, falling back to the playlist title when the tag title is
                    // empty, and swaps the progress dialog for the info dialog.
                    TrackMetadataListener metadataListener = new TrackMetadataListener() {
                        @Override
                        public void onTrackMetadata(String title, String artist, String album, String year) {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when it is non-empty. Example: folder music and url a.mp3 open music/a.mp3.
                    // If opening fails the info dialog is shown with only the title and
                    // description.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        infoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(metadataListener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no pending item the info dialog shows the unable-to-get-info text and empty
                // sections.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = getString(com.cyrezo.newsongs.R.string.unable_to_get_track_info);
                            trackInfoArtist =
                                    trackInfoAlbum =
                                            trackInfoYear =
                                                    trackInfoShoutcast =
                                                            trackInfoDescription = "";
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleMenuItem = menu.findItem(com.cyrezo.newsongs.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        com.cyrezo.newsongs.R.id.shuffle_mode_off : com.cyrezo.newsongs.R.id.shuffle_mode_on);
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                 }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(com.cyrezo.newsongs.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem item;
                int id = com.cyrezo.newsongs.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = com.cyrezo.newsongs.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = com.cyrezo.newsongs.R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage permission request for the sound types, using the track index kept in
        // pendingTrackIndex. A denied or empty result does nothing, and the pending state is
        // cleared in every case, including codes handled by the base class.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = PENDING_PERMISSION_NONE;
        pendingTrackIndex = -1;
    }
    @Override
    public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }
    /**
     * Makes index current in the local playlist; then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends a play intent for that index.
     * If no connection exists yet the service is bound with the same intent. trackTitleView is
     * dropped so the next setTrackTitle looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's own playlist, which can differ from playlist until
        // the adapter is refreshed.
        AudioItem item = playlistAdapter != null
                ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.cyrezo.newsongs.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Reads the shuffle mode from the shared preferences, with SEQUENTIAL when nothing is stored.
     * The playlist and service fallbacks apply only when getPrefs returns null, and a stored name
     * matching no constant makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Same lookup for the repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a manager-backed playlist: EXPANDED status runs the expansion again,
        // SAVED reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio539683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the dialog, refresh and title state under the keys onCreate reads. The scroll
        // offset is taken from the live dialog only while it is showing; otherwise the key is not
        // written and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.cyrezo.newsongs.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        // Binds the audio service with a START action and the cache service, each unless already
        // bound or binding, and registers each receiver only if it is not registered yet. onStop
        // reverses all of it, so broadcasts reach this screen only while it is started.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.cyrezo.newsongs.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.cyrezo.newsongs.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrezo.newsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrezo.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrezo.newsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrezo.newsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrezo.newsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrezo.newsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrezo.newsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        // Saves a manager-backed playlist unless the manager is already saving or expanding,
        // cancels the cache task, unbinds both services and unregisters the receivers. The cached
        // seek bar and title views are dropped so the next start looks them up again.
        super.onStop();
        if (playlistExpandable && !Audio539683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Called for a bind still pending as well as for a live connection; both flags are
            // reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        pauseRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
        // A white primary swatch is ignored and the layout keeps its background; the accent is
        // passed on, where white again means falling back to the theme.
        if (swatchPrimaryColor != Color.WHITE) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout layout = findViewById(com.cyrezo.newsongs.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchAccentColor);
    }
    @Override
    protected void setContentView() {
        setContentView(com.cyrezo.newsongs.R.layout.audio_main);
    }
    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
     * to the index saved by savePlaybackState. If the service is bound, a pending auto-play track
     * or start request is served when the service is active or paused on another list; the
     * auto-play index is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(servicePlaylist);
                // Example: a service paused on this same list plays nothing, since playing is
                // true; one paused on another list, or active, plays the requested track.
                if (audioService.isActive() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsStartPlayback) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(servicePlaylist);
                if (audioService.isActive() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsStartPlayback = false;
        }
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void startBlinking() {
        if (blinker != null) {
            // The running flag makes the blink be scheduled at most once until stopProgressTimer
            // clears it.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }
    private void stopProgressTimer() {
        // Takes effect only once currentTimeView has been looked up; it cancels the blink and
        // leaves the elapsed time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is still saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.cyrezo.newsongs.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.cyrezo.newsongs.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.cyrezo.newsongs.R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays this list;
        // otherwise the play button shows, and the two are never visible together.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(com.cyrezo.newsongs.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.cyrezo.newsongs.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the local playlist matches the service's; most
        // broadcast and button handling depends on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    private boolean isCachedFileAvailable(String filename) {
        // True when the cache service is bound and the named file exists at the path the service
        // gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Rebuilds the transport bar from the service. When it plays this list the seek bar is enabled
     * with its max set to the duration, title, clock and total are filled, polling starts if
     * playing, and a seek listener is attached; otherwise everything is reset to the no-track
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(com.cyrezo.newsongs.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's track name is written only when the title view has not been
                    // looked up yet or the title is missing or the placeholder, so a message set
                    // by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.cyrezo.newsongs.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackName());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // clock follows the thumb whenever the service is bound.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.cyrezo.newsongs.R.string.no_track));
                stopProgressTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void resumeRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }
    /**
     * Collapses the action view and forgets any deferred start.
     */
    private void pauseRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    // Brings the cache state of every playlist track in line with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set before execute; the task reads playlist, audioService and audioCacheService through
         * it on the worker thread.
         */
        Audio539683 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since reading a cached file is all
                // that is needed.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent;
                            // isCurrent compares normalized URLs ignoring case, and it only counts
                            // together with playingThisPlaylist.
                            if (currentItem != null && track.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: an entry marked downloaded whose file is gone, or whose
                                // storage is unmounted, is unmarked; an entry not marked but in
                                // DOWNLOADED status is marked if its file exists and reset to NONE
                                // if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Downloads still queued are started again when the network
                                // allows, for playable non-live tracks; a PLAYING or STREAMING
                                // entry that is not the player's current track becomes STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isPlayable() && !track.liveInfo.isLive()) {
                                        activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while the player runs
                            // and PAUSED while it is paused; in any other state it is skipped
                            // without counting a change.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; entries whose flag already
                    // agrees with the disk are skipped, and every other cached entry counts as
                    // changed.
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
