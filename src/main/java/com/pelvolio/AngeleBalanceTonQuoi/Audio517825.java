/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and a title line, and drives playback by sending intents to a bound AudioService. The
 * playlist is either built at once from four resource string arrays or, when Playlist.isExpandable
 * says so, requested from Audio517825_PlaylistManager, whose local broadcasts hand back the loaded
 * or expanded playlist. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop undoes all of it, so the service fields can be null at many points and
 * most methods check them first. Shuffle and repeat choices are kept in shared preferences and
 * copied onto both the activity's playlist and the service's playlist. The per-track context menu
 * leads to a track info dialog, to downloads and deletes through the cache service, and to setting
 * a track as ringtone, notification or alarm sound after a write-settings step and a storage
 * permission step.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
 * Receives its own button clicks through onClick, and row taps and long-press menus from
 * AudioAdapter; refreshAdapter passes this activity to the adapter's constructor three times, once
 * for each of those roles.
 */
public class Audio517825 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.TrackClickListener, AudioAdapter.TrackContextMenuListener {
    /**
     * Dialog ids given to showDialog and removeDialog; onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it in again every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 also stand for the kind of sound: setRingtoneWithPermission and
     * onRequestPermissionsResult map each one to a RingtoneManager type, and the same value is
     * passed to requestPermissions as its request code.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_WRITE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult tells it apart from the permission codes 1 to 3 by this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * In the context menu the group id picks the action and the item id carries the track
     * position; onCreateTrackContextMenu adds only the INFO, SET_RINGTONE, SET_NOTIFICATION,
     * ALARM_RINGTONE and SHARE groups, and onContextItemSelected handles every group listed here.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM_RINGTONE = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE = 19;

    private static boolean firstLaunch = true;

    /**
     * Static, so the ad check in shouldShowAds runs once per process and every instance of this
     * activity reuses the answer.
     */
    private static AndromoActivity.AdsState adState = new AndromoActivity.AdsState();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy; it stays null until
     * the first bind completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Replaced by the service's own object when both describe the same playlist, and by the
     * manager's loaded playlist on the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    /**
     * One toast is kept and reused by showToast, so a quick second notice replaces the text of the
     * first instead of queueing behind it.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; serviceBindRequested
     * below keeps onStart from binding again while a bind it started is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedInstance;

    /**
     * Current and total time
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled by the titleBlinker runnable, which applies the current value to the current-time
     * view and then flips it, so successive runs show and hide it in turn.
     */
    private boolean titleVisible = false;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Index of the track to start playing once the playlist is available
    private int autoPlayIndex = -1;
    // If true, begin playback at the first track once the playlist is available
    private boolean autoPlayPending;
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Cached lookup of the title view; playTrack and onStop set it back to null so the next
     * refreshPlaybackUi rewrites the title from the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle; it is saved in instance state, and several paths compare
     * it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;


    /**
     * Colors used for play/pause symbols in play/pause button.
     *
     * Primary is used for the play button, the pause button when playing track,
     * and current track text, and track time label.
     *
     * Secondary is used for shuffle and repeat buttons. Both use this color
     * when off, and the repeat button uses the primary color when repeating
     * single song or repeating all songs.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Both colors start equal and are recomputed from the toolbar theme by applyThemeColors, which
     * onCreate calls with -1.
     */
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * PlayerType for the track (local or stream)
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when we need to start Refresh action when action bar items become
     * available.
     */
    private boolean progressWhenReady;

    /**
     * True when we are expanding playlist, but have not yet attached the
     * refresh menu item.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown so
     * onPrepareDialog can start the lookup, and cleared when the lookup ends or is cancelled; it
     * is saved as a parcelable so a recreated activity restarts the lookup.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup; onDestroy and the progress dialog's cancel listener cancel it
     * through this reference.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Stream URI of the last live stream whose info came back null; showTrackInfo writes it and
     * getTrackInfo skips a new network lookup for the same URI, reporting empty info instead.
     */
    volatile String lastBadHtml;
    /** Current scroll offset */
    int trackInfoScrollY;
    /** Current Dialog's track info values */
    String trackInfoTitle;
    /**
     * These values are set by showTrackInfo or resetTrackInfoState, read by onPrepareDialog, and
     * carried across recreation through onSaveInstanceState.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** True when showing TrackInfo dialog */
    boolean showingTrackInfo;

    /**
     * Set by cacheConnection once AudioCacheService binds; while it is null, the download and
     * delete actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * These flags start false and nothing in this class sets them, so the ringtone, notification,
     * alarm and share items are never added to the track menu and the share action item is removed
     * from the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Cleared by cacheConnection.onServiceDisconnected.
     */
    private CacheRequest pendingAction;
    /**
     * A ringtone request that is waiting on the write-settings screen or the storage permission
     * prompt: the request code (1 to 3) and the track position; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean playlistExpandable;
    /**
     * The refresh action item; set in onCreateOptionsMenu only while needRefreshAction is true and
     * null otherwise, which tells startRefreshProgress whether it can expand the item now.
     */
    private MenuItem refreshMenuItem;
    /**
     * Index of this class in activity_000_classes, found in onCreate; -1 when no entry matches,
     * and share text falls back to ActivityNames.getTitle with this index.
     */
    int activityIndex = -1;
    /**
     * Cancelled and dropped in onStop so a background cache sync does not outlive the visible
     * activity.
     */
    private PlaylistCacheTask syncTask;
    private int controlsColor;
    /**
     * Looked up again on each refreshPlaybackUi and set to null in onStop, which also ends the
     * progressUpdater chain because it checks this field.
     */
    private SeekBar seekBar;
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it run on the UI thread; the track info callbacks use it to leave the worker thread.
     */
    private final Handler handler = new Handler();


    /**
     * Row taps from AudioAdapter; a negative position, such as RecyclerView's -1 for no position,
     * is ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;
        this.playTrack(position);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio517825_activity_title);
    }

    /**
     * The result is worked out on the first call in the process and cached in the static adState,
     * so AdConfig.get is consulted at most once.
     */
    @Override
    protected boolean shouldShowAds() {
        AndromoActivity.AdsState s = Audio517825.adState;
        if (! s.checked) {
            s.showAds = (! "none".equals( "none")) || (AdConfig.get(this) != null);
            s.checked = true;
        }
        return s.showAds;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the parent refresh the banner is set up again in contentAdLayout, the same container
     * onCreate uses.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();
        AdManager.setupBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters here: the controls stub is inflated before any button lookup, the playlist is
     * built or requested before the display and theme setup, and the saved state is read before
     * the playlist step because it sets showingTrackInfo, which chooses the maximum age of a saved
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio517825_activity_title);
        }

        // Inflate our layout for controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The stub can already be gone, for example when the layout has no stub with this id, so
        // the inflate runs only when one is found.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View contentView = controlsStub.inflate();

            // If nothing was inflated, the stub is hidden so it takes no space.
            if (contentView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set click listener for our play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Set click listener for our pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Wire previous button
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Wire next button
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Wire mode buttons
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Create RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip measuring itself
        // again when rows change.
        recyclerView.setHasFixedSize(true);

        // Set layout manager for recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's position in activity_000_classes, whose entries are relative to the
        // package name. For example, the entry "Audio517825" with package
        // "com.pelvolio.AngeleBalanceTonQuoi" gives "com.pelvolio.AngeleBalanceTonQuoi.Audio517825".
        // If no entry matches, the index stays -1. The share text uses it through
        // ActivityNames.getTitle.
        if (activityIndex == -1) {
            // Example: entry "Audio517825" becomes "com.pelvolio.AngeleBalanceTonQuoi.Audio517825"
            // and is compared with getClass().getName(); the first match wins.
            final String[] activityClasses = getActivityClasses();
            String thisActivity = this.getClass().getName();
            int foundIndex = -1;
            String classPrefix = this.getPackageName() + ".";
            int count = activityClasses.length;
            for (int index = 0; index < count; ++index) {
                String candidate = classPrefix + activityClasses[index];
                if (thisActivity.equals(candidate)) {
                    foundIndex = index;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        // Restore the saved track info state
        boolean trackInfoRequested;
        // Restores the dialog and status state saved by onSaveInstanceState; every key here must
        // match the key used there.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running when the state was saved counts as a track info
            // request, even if the dialog itself was not showing.
            if (trackInfoItem != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view so the screen does not
            // show an empty title until the service answers.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // See if we were passed any values in the Intent
        Intent intent = this.getIntent();
        // Index passed by the launching intent; -1 when the extra is absent, which means no
        // autoplay.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Reset on every creation; only refreshAdapter and audioConnection read it, and they clear
        // it after use.
        autoPlayPending = false;

        // If a load or expansion is already running, for example one started by an earlier
        // instance before rotation, no second one is started; this instance waits for the
        // manager's broadcast instead.
        if (! Audio517825_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to 24 hours old
                long maxAgeMilliSecs = (!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMilliSecs);
            } else {
                // Without expansion the playlist is built synchronously from the four parallel
                // resource arrays, so the list can be shown at once without waiting for a
                // broadcast.
                Playlist.Builder builder = new Playlist.Builder(this);

                // Playlist id
                builder.id = "Audio517825/playlist_957250_612866_517825";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = this.getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio517825_track_files),
                        resources.getStringArray(R.array.Audio517825_track_titles),
                        resources.getStringArray(R.array.Audio517825_track_descriptions),
                        resources.getStringArray(R.array.Audio517825_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Tag playlist with our activity classname
                builder.tag = this.getClass().getName();
                // The shuffle and repeat modes set on the builder come from shared preferences, so
                // a playlist rebuilt after restart keeps the user's choices.
                playlist = builder.build();
                // The service is normally not bound yet at this point, so any autoplay request
                // waits for audioConnection.onServiceConnected.
                this.refreshAdapter();
            }
        } else {
            // Only on a first creation; after recreation the restored flags are kept as saved.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Set the loading status icons
            if (Audio517825_PlaylistManager.isExpanding(this)) {
                // If the menu is not created yet, startRefreshProgress only sets progressWhenReady
                // and onCreateOptionsMenu starts the spinner later.
                startRefreshProgress();
            }
        }

        // Set up the audio volume control to work appropriately with our application
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up our ad banner container
        AdManager.setupBanner(this, findViewById(R.id.contentAdLayout));

        // Get the intial rotation of the display
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // given color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed: EXPANDED
     * status triggers a new expansion, SAVED loads the saved file if it is at most 24 hours old,
     * and any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio517825_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reached when the user returns from the write-settings screen; if the grant is now present
     * and a request is pending, the flow moves on to the storage permission step, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set; requestWriteSettings stores them before it
                // opens the settings screen.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item is kept, and shown as an action with its icon, only when shareInMenu is true;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist; keeping the reference lets
        // startRefreshProgress expand its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call parent handler
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Ticks the submenu entries that match the modes stored in preferences; any shuffle mode other
     * than SEQUENTIAL counts as on, and a repeat mode not listed in the switch ticks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A lookup still running is cancelled and the references are dropped before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the parent also sees the item; the shuffle cases apply the mode but
     * leave handled false, so those items are also offered to the parent and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes through an intent with the service's own stop action, built only while the
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Each repeat entry needs a playlist; without one handled stays false and the item
            // goes to the parent handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position is saved before the expansion starts, so refreshAdapter can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The share text comes from the service when it has a prepared track, otherwise from
            // the playlist's current item through describeTrack, and as a last resort from the
            // activity title.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Get the currently playing track title
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track string is the placeholder the title shows when nothing plays,
                    // so it is not shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        // Format title
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    // A remote track also gets its URI appended after a space, for example
                    // "<listening to Song> <uri>".
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentTrack.uri;
                    }
                } else {
                    // Get it directly from the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Fallback, for example when nothing is prepared and no track is current: the
                // activity's title from ActivityNames, looked up with activityIndex.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                this.startActivity(shareIntent);
                handled = true;
                break;

        }

        // Items left unhandled above are passed on, and true is returned only if some handler took
        // them.
        if (!handled) {
            // Allow parent handler to process
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * The item id holds the track position added by onCreateTrackContextMenu; -1 belongs to items
     * that did not come from this menu, so they go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // INFO is checked before the switch; it stores the item and shows the progress dialog,
        // whose onPrepareDialog starts the actual lookup.
        int groupId = item.getGroupId();
        if (groupId == GROUP_ID_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // The three sound kinds share one flow: with write-settings access the storage
            // permission step follows directly; without it a dialog explains the need and can open
            // the system settings screen.
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_WRITE_RINGTONE_PERMISSION, position);
                    }
                }
                return true;
            case GROUP_ID_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, position);
                    }
                }
                return true;
            case GROUP_ID_ALARM_RINGTONE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_WRITE_ALARM_PERMISSION, position);
                    }
                }
                return true;
            // Shares describeTrack's text for the chosen track, using the activity title as a
            // fallback when that text is empty.
            case GROUP_ID_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download, then play: a PendingIntent that would start AudioService on this track is
            // handed to the cache service, which receives it as the autoplay intent for when the
            // download ends.
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only a downloadable track that is not a live stream can be fetched as a
                    // file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent here gets a fresh request code from
                        // RequestCodes.next(); PendingIntents that differ only in extras would
                        // otherwise match and replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio517825_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that asks the playlist
                        // manager to load the saved playlist file, built by createLoadIntent.
                        Intent loadIntent = Audio517825_PlaylistManager.createLoadIntent(this, "Audio517825_playlist.json");
                        playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The 0 flags mean the PendingIntent is created if no match exists; the
                        // null check guards the case where none is returned.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise the
                        // same request is made by starting it with a DOWNLOAD intent carrying the
                        // URI, the autoplay flag and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Same checks as above, but with autoplay off and no play intent.
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // The direct call returns at once; the intent path below is only for an
                        // unbound cache service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs both the playlist and a bound cache service, and acts only when the
            // cache map lists the URI as QUEUED or DOWNLOADING.
            case GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            // The cancel request goes to FileDownloader with the URI, the current
                            // time and the name of the cache file that is open now.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Play and resume both go through playTrack for the chosen position.
            case GROUP_ID_PLAY:
            case GROUP_ID_RESUME:
                playTrack(position);
                return true;
            // Pause and stop act only on the track the service is playing from this same playlist;
            // for any other row they do nothing.
            case GROUP_ID_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // For the track now playing, playback seeks to 0 and the stored cache progress is
            // reset; for any other track only the stored progress is reset, which needs a bound
            // cache service.
            case GROUP_ID_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    // The list is redrawn only when something was reset, so the rows show the new
                    // progress.
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deleting goes to the bound cache service when there is one, otherwise through a
            // DELETE intent with the track's URI.
            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Runs each time the activity becomes visible; every bind and registration made here is undone
     * in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, in case it changed while the
        // activity was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we have not already requested it
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart cannot start another bind before the
            // first one connects.
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the downloaded copies of tracks
        if (!cacheServiceBound) {
            // The cache service keeps the downloaded copies of tracks; cacheConnection selects the
            // cache file once it is connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioServiceReceiver == null) {
            // These are LocalBroadcastManager registrations, so only broadcasts sent inside this
            // app process arrive; onStop unregisters them and sets the fields back to null so the
            // next onStart can register again.
            IntentFilter audioIntentFilter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio517825.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register to receive messages
        if (setRingtoneReceiver == null) {
            // Ringtone results arrive as the RINGTONE_SET and ERROR actions.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }


        // Register to receive messages
        if (playlistManagerReceiver == null) {
            // Playlist results arrive as five actions, each handled in PlaylistManagerReceiver.
            IntentFilter playlistIntentFilter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // On a first start the service is usually not bound yet, so the controls show the no-track
        // state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Links the activity to AudioService; the binder is the app's LocalBinder, whose service field
     * returns the running service through get().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the service instance
            LocalBinder localBinder = (LocalBinder) binder;
            // Once this returns, serviceBound is true and the controls are refreshed from the
            // service's state.
            audioService = (AudioService) localBinder.service.get();
            serviceBound = true;

            // Update the controls based on the current status
            refreshPlaybackUi();
            // A track paused on this playlist makes the current time blink, just as a Paused state
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }

            // Use the playlist from the service, if it is the same
            if (Audio517825.this.playlist != null && Audio517825.this.audioService != null) {
                // If the service already holds the same playlist, the activity adopts that object
                // so both sides share one current index, and the adapter gets it too; if the
                // service holds an empty or no playlist, it is given the activity's playlist; any
                // other playlist in the service is left alone.
                Playlist servicePlaylist = Audio517825.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio517825.this.playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Audio517825.this.audioService.playlistIndex = 0;
                        Audio517825.this.audioService.setResumePosition(false);
                        autoCacheDownloadTracks();

                        // Update the adapter with the new playlist
                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio517825.this.audioService.setPlaylist(playlist);
                    Audio517825.this.audioService.playlistIndex = 0;
                    Audio517825.this.audioService.setResumePosition(false);
                }
                autoCacheDownloadTracks();

                // An autoplay request from the intent is honoured here when the playlist already
                // existed at bind time; when it arrives later, refreshAdapter handles the request
                // instead.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Activate/deactivate the shuffle and repeat mode indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference and serviceBindRequested
        // stays set.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then scrolls to the
     * saved listIndex (default 0) and handles any autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create and set the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(this, this, this, playlist));
        } else {
            AudioAdapter audioAdapter = (AudioAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Try to go to our previous position
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        // listIndex is written by savePlaybackState into this activity's own preferences, which
        // are separate from the file used by getPrefs.
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Start playing if requested
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so playback already running is not cut off; the request is cleared either way.
            // Example: autoPlayIndex 3 while the service plays this playlist gives no new playback
            // and autoPlayIndex -1.
            if (autoPlayIndex >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingCurrentPlaylist)) {
                    this.playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else  if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the position as current, then asks the service to play it with an intent that carries
     * the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter's playlist, so nothing is sent when the
        // adapter is not set or has no item at that position.
        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null && adapter.playlist != null) {
            selectedItem = adapter.playlist.getItem(position);
        }
        // The service gets this playlist before the play intent, so the index in the intent refers
        // to the same list the user tapped.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePosition(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so refreshPlaybackUi reads the title view again and shows the new track's
            // now-playing text.
            trackTitleView = null;
            // If the service was dropped, it is bound again with the same play intent and the UI
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Runs before the activity's new playlist reaches the service; when the two differ it
        // keeps the service's current track current in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                Playlist current = playlist;
                // The playlists count as identical when they are one object or every listed field
                // is equal; in that case the current index is not worked out again.
                boolean identicalPlaylists = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastIndex, current.lastIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            identicalPlaylists = false;
                        }
                    } else {
                        identicalPlaylists = false;
                    }
                }
                // Playlists that differ in any field are handled only if the service's playlist
                // isSame as the new one; otherwise the method returns and the service keeps what
                // it has.
                if (!identicalPlaylists) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is reused when it still points at the item
                    // the service is playing; otherwise the item is looked up in the new list.
                    int loadedItemIndex = servicePlaylist.getCurrentIndex();
                    if (loadedItemIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(loadedItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        loadedItemIndex = -1;
                        if (serviceItem != null) {
                            // Look for the same item first
                            if (newPlaylist.items != null) {
                                // The first search uses equals, the second compares URIs ignoring
                                // case. Example: the service plays an item whose URI is "a.mp3";
                                // if the new list has no equal item but has "A.MP3" at index 5,
                                // index 5 becomes current.
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.equals(newPlaylist.items.get(index))) {
                                        loadedItemIndex = index;
                                        break;
                                    }
                                }
                            }
                            // Otherwise look for an item with the same URI
                            if (loadedItemIndex == -1) {
                                String uri = serviceItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            loadedItemIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, from a failed search, leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(loadedItemIndex)) {
                        newPlaylist.setCurrentIndex(loadedItemIndex);
                    }
                }
                // The new playlist takes over the service's player state before it replaces the
                // old one in the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }



    /**
     * Handles the playlist manager's results; LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR for an expansion stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is swapped: true when no service is bound, when
                // the service has no playlist, or when the service's playlist isSame as the old
                // one.
                boolean isPlayingCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field rather than through
                // the intent.
                Playlist newPlaylist = Audio517825_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Set the repeat mode on our new playlist...
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new playlist takes the modes from preferences before the service sees
                    // it, so a saved file cannot override the user's current shuffle and repeat
                    // choice.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once through the manager's SAVE action.
                    savePlaylist();

                    // If the service was playing the old version of this playlist, it now plays
                    // the new object.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTitleBlink();
                        }
                    }
                    autoCacheDownloadTracks();
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the maximum age, so the
                // playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, but without savePlaylist, since expandPlaylist asked
                // the manager to save after expanding; the spinner stops whether or not a playlist
                // came back.
                boolean isPlayingPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio517825_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Set the repeat mode on our new playlist...
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    autoCacheDownloadTracks();
                }

                stopRefreshProgress();
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, since valueOf
                // throws for any other non-null string.
                String status = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // ERROR_EXPANDING stops the spinner and then runs into default, which
                            // only breaks; loading and saving errors change nothing on screen.
                            stopRefreshProgress();
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and uses the secondary color; SHUFFLE keeps the
     * icon and uses the primary color; any other value gets the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the notice, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        // Update the mode on our playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on builds a new shuffle order for the activity's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }


        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean identicalOrder = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The service playlist copies the activity's order when the sizes match or it
                    // has no items, so both play the same order. Example: an order of 10 against
                    // 10 service items is copied; against 12 items the service shuffles on its
                    // own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        identicalOrder = true;
                        servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                    }
                }

                if (!identicalOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save our updated playlist mode to preferences
        SharedPreferences preferences = getPrefs();
        // commit writes synchronously, so getShuffleMode sees the new value on the next call.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS both show the plain repeat icon and
     * differ only in tint; any other value gets the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist; the mode is stored under
     * REPEAT_MODE for getRepeatMode and for playlists built later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        // Set the repeat mode on the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode on our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save our updated playlist mode to preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist is passed to the manager through setLoadedPlaylist before the SAVE intent
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save the new playlist
        Intent saveIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.SAVE", null, this, Audio517825_PlaylistManager.class);
        saveIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", "Audio517825_playlist.json");
        Audio517825_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);

    }

    /**
     * Builds an empty playlist that carries only id, type, modes and tag, passes it to the manager
     * as the one to fill, and sends the resource ids of the four track arrays with the EXPAND
     * intent.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517825_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio517825/playlist_957250_612866_517825";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Tag playlist with our activity classname
        builder.tag = this.getClass().getName();
        // Inform the PlaylistManager of the Playlist it should expand
        Audio517825_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource ids, not the arrays, are sent; the manager reads the arrays itself.
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517825_track_files);
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517825_track_titles);
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517825_track_descriptions);
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517825_track_types);
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", "Audio517825_playlist.json");

        // We explicitly want to save the playlist
        expandIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts at once; PlaylistManagerReceiver stops it on EXPANDED or on an
        // ERROR_EXPANDING status.
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * True only when a service and a playlist both exist and the service's playlist isSame as the
     * activity's; a paused or stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a separate user grant; below that no grant is
     * needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved every time the activity leaves the
        // foreground, not only when it stops.
        savePlaybackState();
        retainedInstance = false;
    }

    // Update the play/pause buttons for the given state
    private void updatePlayPauseButtons(boolean playing) {
        // Only show as playing if we are playing the current playlist
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Exactly one of play and pause is visible, and pause shows only while the service plays
        // this activity's playlist.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the request code back to the sound type and uses pendingTrackIndex, stored before the
     * prompt; a denied grant does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_WRITE_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        }
        // Pending values are cleared after any result, including codes handed to the parent.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }



    /**
     * Play, pause and stop act through the service only while it is bound; previous and next drive
     * the service only when it plays this playlist, and otherwise just move this playlist's
     * current track.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // See if it is the play/pause button that was pressed
            if (id == R.id.play) {
                // Play audio
                if (audioService != null) {
                    // The service gets this playlist before the play intent; the index sent is the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also checks audioService for null, so it guards the
                // service calls here.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    // When the service plays another playlist, or none, previous and next only
                    // move the highlighted track and redraw the list; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so this button turns it off.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Change the repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }



    // Builds the "listening to" text for sharing a track
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" leaving out empty parts, appends the URI for remote
        // tracks, and uses the URI alone when there is no title; the result always goes through
        // the listening_to format string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: artist "A" and year "1999" give "Song (A, 1999)"; album "B" only gives
                // "Song (B)"; year only gives "Song (1999)"; no details leave "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote track also gets its URI after a space, for example "Song (A) <uri>".
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI is used, and an empty or null URI leaves the description
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }


    /**
     * Brings the seek bar, times, title and buttons up to date with the service; with no service
     * or another playlist playing, everything resets to 0:00 and the no_track title, and blinking
     * stops.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service plays this playlist does the seek bar respond and show the
            // track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);

                    // The title is rewritten only when the view is not cached, no status was set,
                    // or the title is the no_track text, so other status text, such as an error,
                    // stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int progress = 0;
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the position is unknown, so the bar and the label stay at 0 and
                    // 0:00.
                    if (currentTime != -1) {
                        progress = currentTime;
                        seekBar.setProgress(progress);
                        time = formatTime(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                    }
                    setCurrentTime(time);

                    // Set total time
                    time = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        time = formatTime(totalTime);
                    }
                    setTotalTime(time);

                    // Starts the once-a-second update chain; progressUpdater schedules itself
                    // again while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only moves made by the user seek, and
                // only while this playlist is playing, though the time label follows the thumb in
                // every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                        if (fromuser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });

                // audioService is known to be non-null in this branch because the enclosing
                // condition checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Also redraws the list, so no row still looks like it is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and the time label, then posts itself again after 1000 ms while the service
     * plays; the chain ends once playback stops or seekBar has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(formatTime(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    // Only rescheduled while playing, so a pause or stop ends the chain until
                    // refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Timer that makes the current time blink when paused; alternates its visibility. */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTime has found the current-time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = ! titleVisible;
            }
        }
    });


    /**
     * Both time setters look their view up once and cache it; if the view is not in the layout,
     * the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text; later calls only change its text and show
            // it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
     * which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvolio.AngeleBalanceTonQuoi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name must match a RepeatMode constant, since valueOf throws for any other name;
     * OFF is the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // valueOf either returns a constant or throws, so this fallback chain runs only when
        // getPrefs returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, must
     * match a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshAdapter, plus the playlist's player state and
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the first completely visible item position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                // Save off our position
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Current position
                    editor.putInt("listIndex", listIndex);

                    // Playlist status
                    if (playlist != null) {
                        // Stored under playerState and currentTrack in the activity's own
                        // preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Overridden without calling the parent, so leaving by the home key triggers nothing extra
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }



    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only save if we have a dynamic playlist
        if (playlistExpandable && ! Audio517825_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding, so two writes
            // of the same file do not overlap.
            savePlaylist();
        }

        // The sync task reads fields of this activity, so it is cancelled while the activity is
        // stopped.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // serviceBindRequested is reset too, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister to receive messages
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

        // Dropping seekBar makes progressUpdater stop rescheduling; the spinner is also stopped so
        // it is not left running.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Takes milliseconds, as the service positions and durations used here are.
     */
    private static String formatTime(int timeMs) {
        return TimeUtils.format(timeMs);
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to do so once it exists.
     */
    private void startRefreshProgress() {
        // progressWhenReady ends up true only when the refresh item does not exist yet.
        boolean showRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefresh = false;
        }
        // onCreateOptionsMenu checks this flag and starts the spinner once the item exists.
        progressWhenReady = showRefresh;
    }

    /**
     * Also clears any deferred start, so a menu created later will not show the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Automatic track caching is turned off; always reports that nothing was done.
    private static boolean autoCacheDownloadTracks() {
        return false;
    }

    /**
     * Asks the manager to LOAD the saved playlist file, accepting it only if it is at most
     * maxAgeMilliSecs old; the answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.LOAD", null, this, Audio517825_PlaylistManager.class);
        loadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", "Audio517825_playlist.json");
        // 86400000 allows a file up to a day old; 0 is passed by onCreate when a track info dialog
        // is involved.
        loadIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(loadIntent);
    }




    /**
     * Links the activity to AudioCacheService, makes audio_cache.dat its open cache, and then
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the service instance
            LocalBinder localBinder = (LocalBinder) binder;
            // cacheServiceBound becomes true here, which keeps onStart from binding the cache
            // service again.
            audioCacheService = (AudioCacheService) localBinder.service.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // With no cache map loaded yet, the shared file is selected with false; with a map
                // open on another file, the case depends on whether the service has a current file
                // name.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        // No current name, so the shared file is selected with true.
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(cacheFilename, true);
                        } else {
                            // Save and close the currently open cache before switching
                            cacheService.saveCache(cacheService.currentFileName);
                            // A different cache file is open: it is saved, its static entry is set
                            // to null, and then the shared file is selected.
                            AudioCacheService.putCache(cacheService.currentFileName, null);
                            cacheService.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    // Reached only when no cache map is loaded at all.
                    cacheService.selectCache(cacheFilename, false);
                }
            }

            cacheService = audioCacheService;
            // The activity's own cache file, merged into the shared one unless it is marked not
            // found or is already the open file.
            cacheFilename = "Audio517825_cache.dat";
            if (cacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, cacheFilename)
                    && !cacheFilename.equals(cacheService.currentFileName)) {
                // Merge the activity's own cache into the shared one
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", cacheFilename);
                // MERGE_AND_DELETE asks AudioCacheLoader to merge the file and then delete it.
                mergeIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }
            autoCacheDownloadTracks();
        }

        // pendingAction is cleared; audioCacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingAction = null;
            autoCacheDownloadTracks();
        }
    };

    /**
     * Calls autoCacheDownloadTracks on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoCacheDownloadTracks();
        }
    }


    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If we are not playing this playlist, ignore track updates
            if (! Audio517825.this.isPlayingCurrentPlaylist()) {
                // Broadcasts about another activity's playlist must not change these controls.
                return;
            }

            // The STATE extra must name an AudioService.State constant, since valueOf throws for
            // other strings; after the switch the list is redrawn so the row marks follow the
            // state.
            if ("com.pelvolio.AngeleBalanceTonQuoi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and puts
                    // the bar at 0 before the track is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also sets the bar's maximum and starts
                    // the progress updates.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // The seek bar may have been cleared, so it is looked up again before it is
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it is not already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position arrives in milliseconds in SEEK_POSITION, default 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; while the service is stopped any
                // other text is replaced by "" so the title stays blank until playback starts
                // again.
                String trackTitle = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    // Ignore, we will reset when playback is stopped
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if (!"com.pelvolio.AngeleBalanceTonQuoi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvolio.AngeleBalanceTonQuoi.broadcast.ERROR".equals(action)) {
                // The condition matches only ERROR; TRACK_CHANGED causes nothing here.
                String errorMessage = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved in instance
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The running flag keeps the blink from being scheduled twice; the first toggle happens after
     * intervalMillis.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Needs currentTimeView: before setCurrentTime has found it, nothing is stopped; afterwards
     * the time is made visible again so a stop cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            TitleBlinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Broadcast receiver for the results of setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a cellular radio; each failure shows its own toast, and success starts
     * SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream has no file to use, so the toast names the kind of sound that
                    // could not be set.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PHONE_TYPE_NONE means no radio; if there is no TelephonyManager, the device is treated as
     * having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellularRadio = true;
        if (telephonyManager != null) {
            hasCellularRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellularRadio;
    }


    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }


    /**
     * The first parameter is a request code from 1 to 3, stored as pendingRequestCode with the
     * track index before the dialog appears.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system page for this package; its result returns to
                            // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.pelvolio.AngeleBalanceTonQuoi"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            // Cancel, and any other button, drops the pending request, as the
                            // cancel listener does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog){
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The storage step: without WRITE_EXTERNAL_STORAGE it asks for it, first with an explanation
     * dialog if the platform says one should be shown; with the permission it sets the sound at
     * once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Check if permission to write the file is granted
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The outcome of requestPermissions arrives in onRequestPermissionsResult, which reads the
        // stored pending values.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // Check if the Write permission has been denied previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a dialog explaining permission and request permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int permissionVal) {
                                switch (permissionVal) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio517825.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

            }
        } else {
            // We already have permission to write, so continue
            switch (ringtoneType) {
                // Request codes 1 to 3 are mapped to the RingtoneManager types; an unknown code
                // does nothing.
                case REQUEST_CODE_WRITE_RINGTONE_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_ALARM_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so pending values go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each item's id is the track position, which onContextItemSelected reads back; the menu is
     * built only for a valid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; otherwise the header uses the
                // generic menu title.
                menu.add(GROUP_ID_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_ALARM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Starts looking up the track info for the given item.
     *
     * @param trackItem     {@link AudioItem}
     */
    private void getTrackInfo(final AudioItem trackItem) {
        // Three ways to get info: live streams use ShoutcastInfoTask on the URI, assets use
        // AssetInfoTask on an opened descriptor, and other tracks use MediaInfoTask on the URI;
        // every way ends in onTrackInfoLoaded.
        if (trackItem.trackType.isLiveStream()) {
            // Only look up track info if the track change to a new html URL
            String streamUri = trackItem.uri;
            // A stream URI equal to lastBadHtml is not looked up again; empty info is reported at
            // once instead.
            if (differsFromLastHtml(streamUri)) {
                trackInfoItem = trackItem;
                OnTrackInfoListener trackInfoListener = new OnTrackInfoListener() {
                    @Override
                    public AudioItem getTrackItem() {
                        return trackItem;
                    }

                    @Override
                    public void setTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
                        onTrackInfoLoaded(trackItem, trackInfo);
                    }
                };

                // The task is kept in pendingInfoTask before it runs, so the dialog's cancel
                // listener or onDestroy can stop it.
                ShoutcastInfoTask asyncTask = new ShoutcastInfoTask(trackInfoListener);
                pendingInfoTask = asyncTask;
                asyncTask.execute(new String[]{streamUri});
            } else {
                // Don't look up the same Shoutcast stream twice
                onTrackInfoLoaded(trackItem, ShoutcastInfo.empty());
            }
        } else {
            // If this is an asset, use an AssetInfoTask, otherwise use a MediaInfoTask
            trackInfoItem = trackItem;
            // The listener returns the track captured here and passes each result on to
            // onTrackInfoLoaded.
            OnTrackInfoListener trackInfoListener = new OnTrackInfoListener() {
                @Override
                public AudioItem getTrackItem() {
                    return trackItem;
                }

                @Override
                public void setTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
                    onTrackInfoLoaded(trackItem, trackInfo);
                }
            };

            // Use AsyncTask to retrieve the Track Info
            if (trackItem.isAsset()) {
                // Asset tracks are opened from the APK's assets rather than by URI.
                AssetInfoTask assetAsyncTask = new AssetInfoTask(trackInfoListener);
                pendingInfoTask = assetAsyncTask;

                try {
                    String fileName = trackItem.uri;
                    String folder = playlist.folder;
                    // A folder is put in front of the file name. Example: folder "audio" and URI
                    // "t1.mp3" open "audio/t1.mp3"; an empty folder leaves "t1.mp3".
                    if (folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }
                    // Try to open an AssetFileDescriptor for our file and execute the task
                    assetAsyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                } catch (IOException e) {
                    // If unable to open an asset descriptor, just set the track info to null
                    e.printStackTrace();
                    // When the asset cannot be opened, the lookup state is cleared and the dialog
                    // is shown with null info, posted through the handler.
                    pendingInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                showTrackInfo(trackItem, null);
                            }
                        });
                    }
                }
            } else {
                // Any track that is neither a live stream nor an asset is read by MediaInfoTask
                // from its URI.
                MediaInfoTask mediaAsyncTask = new MediaInfoTask(trackInfoListener);
                pendingInfoTask = mediaAsyncTask;

                mediaAsyncTask.execute(new String[]{trackItem.uri});
            }
        }
    }

    // Called when track info is available; shows it on the UI thread
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Clears the lookup state at once, possibly off the main thread; the dialog work is posted
        // to the handler so it runs on the UI thread.
        pendingInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it fresh and onPrepareDialog starts a new lookup.
                    Audio517825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio517825.this.showTrackInfo(item, trackInfo);
                }
            });
        }
    }

    /**
     * Show dialog with track info.
     *
     * @param trackInfo     Shoutcast stream info, may be null.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        // Set the new values
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            // With real info, a song title is added below the track title after two line
            // separators, and a status block is built from the info's fields.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator +  trackInfo.getSongTitle() : item.title;

            // Five lines: online or offline (serverStatus not 0 means online), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            // Null or empty info leaves only the track title and no status block.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // A new dialog starts at the top; only onSaveInstanceState keeps a scroll position across
        // recreation.
        trackInfoScrollY = 0;

        // Refresh and show the Track Info dialog
        showingTrackInfo = true;
        // showDialog reuses the dialog once built and calls onPrepareDialog each time, which
        // copies the fields above into the views.
        this.showDialog(DIALOG_TRACK_INFO);
        // A live stream whose info could not be read is not looked up again.
        if (trackInfo == null && item.trackType.isLiveStream() && differsFromLastHtml(item.uri)) {
            lastBadHtml = item.uri;
        }
    }


    /**
     * Static helpers that reach this activity's private state for callers holding a reference to
     * it.
     */
    static void showTrackInfo(Audio517825 audio, AudioItem item, ShoutcastInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    // Blanks the values of an earlier track and scrolls the next dialog to the top
    static void resetTrackInfoState(Audio517825 audio) {
        // Empty strings, not null, so onPrepareDialog hides those rows and shows the no-title
        // text.
        audio.trackInfoTitle = audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = audio.trackInfoDescription = "";
        audio.trackInfoScrollY = 0;
    }

    // Drops the built dialog, so the next showDialog builds it and onPrepareDialog fills its views
    static void refreshTrackInfoViews(Audio517825 audio) {
        // onCreateDialog will build the dialog again on the next showDialog.
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    // Forgets the lookup that has just ended
    static void clearTrackInfoLoading(Audio517825 audio) {
        // Same reset that onTrackInfoLoaded does at its start.
        audio.pendingInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * -1 means derive the primary color from the toolbar theme's background through
     * ThemeUtils.getIconColor; any other value is used as given.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getIconColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            primaryIconColor = themeColor;
        }

        // Secondary starts equal to primary and is recomputed from the toolbar background when a
        // toolbar theme exists.
        secondaryIconColor = primaryIconColor;

        // getIconColor is given the primary color here, so the secondary color is chosen with both
        // the background and the primary in view.
        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int bgColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            secondaryIconColor = ThemeUtils.getIconColor(bgColor, primaryIconColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryIconColor);
        }
    }


    /**
     * A backgroundColor of -1 leaves the controls' background as it is; the icon colors are
     * applied either way.
     */
    @Override
    protected void onThemeChanged(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }

        }
        // The given themeColor may be -1, in which case applyThemeColors takes its colors from the
        // toolbar theme.
        applyThemeColors(themeColor);
    }


    /**
     * Creates the track info and the progress dialogs.
     *
     * @param id	integer
     * @return		Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and kept by the activity until removeDialog, so the views set
        // up here persist between shows.
        final Dialog dialog;
        switch (id) {
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the views
        // inside the dialog.
        case DIALOG_TRACK_INFO:
                // Inflate the layout for the dialog
                trackInfoView = LayoutInflater.from(Audio517825.this).inflate(R.layout.audio_track_info, null);

                // Create the dialog to show the track info
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio517825.this);
                builder.setTitle(R.string.track_info_dialog_title);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Audio517825.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio517825.this.showingTrackInfo = false;
                    }
                }).create();

        // Indeterminate progress shown while a lookup runs; it is removed in onTrackInfoLoaded.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(Audio517825.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel stops the lookup and removes the dialog; with no task running it does
                    // nothing.
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        trackInfoItem = null;
                        Audio517825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;

        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }



    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // The lookup starts each time the progress dialog is shown with a pending item, including
        // after recreation when trackInfoItem was restored.
        case DIALOG_GETTING_TRACK_INFO:
            if (trackInfoItem != null) {
                getTrackInfo(trackInfoItem);
            } else if (handler != null) {
                // No pending item, for example when the lookup ended before recreation, so the
                // dialog is removed, posted to run after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio517825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;

        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is true; each section shows its heading, line and
            // text only when its value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                String trackText;

                // Title
                TextView trackTitleLabel = trackInfoView.findViewById(R.id.title_text);
                if (trackTitleLabel != null) {
                    // A null or empty title shows the track_has_no_title text.
                    trackText = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackText = trackInfoTitle;
                    }
                    trackTitleLabel.setText(trackText);
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are always blank after showTrackInfo, so these rows stay
                // hidden unless another path sets the values.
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

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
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

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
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

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                // The status block from showTrackInfo appears only for streams whose info came
                // back non-empty.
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

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll position is restored only when the description is
                        // shown, and is posted so it runs after the dialog has laid out its views.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
            break;

        default:
            break;
        }
    }

    /**
     * Returns true if the given URL differs from the last one whose info could not be read.
     */
    private boolean differsFromLastHtml(String uri) {
        // A null URI gives false, so a live stream without a URI gets empty info instead of a
        // lookup. Example: lastBadHtml "s1" and URI "s2" give true.
        return uri != null && ! uri.equals(lastBadHtml);
    }

    // True if the cached file exists on storage
    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the file path comes from the service's
        // getCachePath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }


    /**
     * Synchronizes the cache status of the playlist's tracks with the audio cache
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Runs on a worker thread; with a bound audio service it also marks the row being played,
         * otherwise it only checks saved and downloaded records against the files on storage.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed, so onPostExecute knows to redraw
            // the list.
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Storage counts as available when mounted or mounted read-only; only existence of
                // files is checked.
                boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean autoCacheMode = StorageUtils.isAutoCacheEnabled();
                if (audioService != null) {
                    // Which track counts as current depends on whether the service plays this
                    // playlist; otherwise an empty item stands for no current track.
                    boolean isPlayingCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && ! isCancelled(); ++index) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isCurrent = false;
                            // URIs are normalised and compared ignoring case, so one track written
                            // in two forms still matches.
                            if (currentTrack != null && playlistItem.uri != null && currentTrack.uri != null) {
                                String playlistUrl = AudioItem.normalizeUri(playlistItem.uri);
                                String currentUrl = AudioItem.normalizeUri(currentTrack.uri);
                                isCurrent = playlistUrl.equalsIgnoreCase(currentUrl);
                            }

                            // Only URIs with a cache record are checked; a saved record whose file
                            // is missing is marked unsaved, and a DOWNLOADED record becomes saved
                            // if its file exists or NONE if not.
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileOk = isExternalStorageAvailable && cachedFileExists(cacheItem.fileName);

                                    if (! fileOk) {
                                        audioCacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileOk = isExternalStorageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (fileOk) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-caching on, QUEUED downloadable non-stream tracks are
                                // downloaded; a record left in PLAYING or STREAMING for a track
                                // not now playing is set to STOPPED.
                                if (autoCacheMode && status == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadSimple(playlistItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (! isPlayingCurrentPlaylist || ! isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Set playing state as per current playback
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                // The track now playing gets STREAMING or PLAYING from the
                                // service, or PAUSED; any other service state skips the update.
                                CacheItem.Status status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                audioCacheService.setStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved and downloaded records are checked
                    // against storage.
                    int count = playlist.size();

                    for (int index = 0; index < count && ! isCancelled(); ++index) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A saved record whose file exists needs no change; one whose file
                                // is gone is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean fileOk = isExternalStorageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (fileOk) {
                                        continue;
                                    }
                                    audioCacheService.setSaved(uri, false);
                                } else {
                                    // Only DOWNLOADED records are checked here; any other unsaved
                                    // record is skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileOk = isExternalStorageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (fileOk) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean because this task uses the raw AsyncTask types.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean updated = (Boolean) value;
            // The list is redrawn only when the task was not cancelled and a record changed, so
            // rows show the new cache status.
            if (! isCancelled() && updated && recyclerView != null) {
                // Update the adapter with the new cache status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
