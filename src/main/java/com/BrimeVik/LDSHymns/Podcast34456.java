/*
 * Shows a podcast's episodes in a RecyclerView and connects them to a playback service
 * (AudioService) and a download cache service (AudioCacheService). onCreate builds the Playlist
 * from resource arrays or asks Podcast34456_PlaylistManager to load or expand it. onStart binds
 * both services and registers four local broadcast receivers. The service connections hand the
 * playlist to the player and start a CacheSyncTask, which matches each episode's cache entry to
 * its file and to the player's state on a background thread. Context menu, options menu and button
 * clicks send intents to the services, and ringtone requests first pass the write-settings and
 * storage permission steps. onStop reverses onStart: it saves state, cancels the sync, unbinds and
 * unregisters, so later callbacks find the playlist, audioService, cacheService and syncTask
 * fields already changed.
 */
package com.BrimeVik.LDSHymns;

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
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast34456 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.EpisodeClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs built in onCreateDialog. GETTINGTRACKINFO shows a spinner while
     * metadata loads, and showTrackInfo then removes it and opens TRACKINFO with the loaded text.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTINGTRACKINFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from 1 to 3, which are used as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups; the first three also serve as permission request codes
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    /**
     * For every entry, onContextItemSelected picks the action from the group id, and the item id
     * holds the list position the entry was created for.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_MORE_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE. getSoundTypeName accepts only these three
     * values and throws for any other.
     */
    private static final int SOUNDTYPE_RINGTONE = 1;
    private static final int SOUNDTYPE_NOTIFICATION_SOUND = 2;
    private static final int SOUNDTYPE_ALARM_SOUND = 4;

    /**
     * Written to audioService.playerType and put into play intents each time this screen gives its
     * playlist to the player.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * The playlist file name goes with every load, save and expand request to the playlist
     * manager. The cache service first switches to the shared DEFAULT file and then merges this
     * screen's ACTIVITY file into it. A LOADED broadcast naming either file starts a new cache
     * sync.
     */
    private static final String ACTIVITY_PLAYLIST_FILENAME = "Podcast34456_playlist.json";
    private static final String ACTIVITY_CACHESTATE_FILENAME = "Podcast34456_cache.dat";
    private static final String DEFAULT_CACHESTATE_FILENAME = "audio_cache.dat";
    /**
     * Path given to every PlaylistExpander this screen builds, both in expandPlaylist and in the
     * resource build in onCreate.
     */
    private static final String ACTIVITY_PLAYLIST_KEY = "Podcast34456/podcast_playlist_845425_483435_34456";

    /**
     * Static, so every instance of this screen uses the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();


    /**
     * Static switch read only when the context menu is built. When it is false, the Download
     * entries are left out, but Stream, Cancel and the playback entries still appear.
     */
    private static boolean downloadEnabled = true;


    /**
     * Gives "podcast_event": the literal "Podcast" in lower case with "_event" appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings cache entries into line with files on storage and with the
     * player. doInBackground returns a Boolean that says whether any entry was rewritten, and
     * onPostExecute redraws the list only in that case. It reads the activity's playlist and
     * audioService fields from a worker thread, so callers cancel an old instance before they
     * start a new one.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            // Set to true only where an entry's inUse flag or state is written. Unchanged passes
            // therefore cause no redraw.
            boolean hasChanged = false;
            // Read once: onStop clears the field while a pass may still be running.
            AudioCacheService cacheService = Podcast34456.this.cacheService;

            // With no playlist or no bound cache service there is nothing to compare, and the pass
            // returns false.
            if ((playlist != null) && (cacheService != null))
            {
                // When storage is unavailable, file_check is false and every cached file counts as
                // missing. In-use entries then lose inUse and DOWNLOADED entries fall back to
                // NONE. autodownload comes from the same check, so QUEUED items start downloading
                // only when storage is present.
                boolean file_check = StorageUtils.isStorageAvailable();
                boolean autodownload = StorageUtils.isStorageAvailable();

                if (audioService != null)
                {
                    CacheItem cache_item;
                    // The service's current item counts only when the service holds this same
                    // list. Otherwise AudioItem.empty() is compared, and is_current_playlist stays
                    // false, so no row here keeps a playing state.
                    boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current_item = (is_current_playlist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    int num_items = playlist.size();

                    for (int i = 0; i < num_items; ++i)
                    {
                        // Checked before each item so that cancel(true), from a newer sync or from
                        // onStop, ends the pass between items and not after the whole list.
                        if (isCancelled()) break;

                        AudioItem audio_item = playlist.getItem(i);

                        if (audio_item != null)
                        {
                            String item_url = audio_item.url;
                            boolean is_current_item = audio_item.isSameTrack(current_item);

                            // Only URLs the cache already tracks are checked against storage. The
                            // playback-state block further down runs for the current item whether
                            // or not the cache tracks it.
                            if (cacheService.containsItem(item_url))
                            {
                                cache_item = cacheService.getCacheItem(item_url);

                                // An entry marked in use whose file has disappeared loses the
                                // flag. If the file still exists, the entry is left as it is.
                                if (cache_item.inUse)
                                {
                                    boolean is_downloaded = (file_check && cachedFileExists(cache_item.fileName));

                                    if (!is_downloaded)
                                    {
                                        cacheService.setInUse(item_url, false);
                                        hasChanged = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED entry not yet in use is confirmed against
                                    // storage. If the file exists, it is marked in use. If not, it
                                    // goes back to NONE. For example, a file deleted outside the
                                    // app turns its row back into a downloadable item on the next
                                    // pass.
                                    if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean is_downloaded = (file_check && cachedFileExists(cache_item.fileName));

                                        if (is_downloaded)
                                        {
                                            cacheService.setInUse(item_url, true);
                                        }
                                        else
                                        {
                                            cacheService.setState(item_url, CacheItem.CacheState.NONE);
                                        }

                                        hasChanged = true;
                                    }
                                }

                                // Queued items are started here, one download call each. Items
                                // that are not downloadable or are live streams stay queued.
                                CacheItem.CacheState cache_state = cache_item.state;

                                if (autodownload && (cache_state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audio_item.isDownloadable() && !audio_item.type.isLiveStream())
                                    {
                                        cacheService.download(audio_item.url, false);
                                    }
                                }
                                else if ((cache_state == CacheItem.CacheState.PLAYING)
                                        || (cache_state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!is_current_playlist || !is_current_item)
                                    {
                                        cacheService.setState(item_url, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The current item's row takes the player's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the entry as it is.
                            if (is_current_playlist && is_current_item)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setState(item_url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setState(item_url, CacheItem.CacheState.PLAYING);
                                    }

                                    hasChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setState(item_url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        } //item != null

                    } //next i
                } //audioService != null
                else //audioService is null
                {
                    // Without a player, only the storage checks run. Playing and streaming states
                    // cannot be compared, so they are left as they are.
                    CacheItem cache_item;
                    int num_items = playlist.size();

                    for (int i = 0; i < num_items; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem audio_item = playlist.getItem(i);

                        if (audio_item != null)
                        {
                            String item_url = audio_item.url;

                            if (cacheService.containsItem(item_url))
                            {
                                cache_item = cacheService.getCacheItem(item_url);

                                if (cache_item.inUse)
                                {
                                    boolean is_downloaded = (file_check && cachedFileExists(cache_item.fileName));

                                    if (!is_downloaded)
                                    {
                                        cacheService.setInUse(item_url, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean is_downloaded = (file_check && cachedFileExists(cache_item.fileName));

                                    if (is_downloaded)
                                    {
                                        cacheService.setInUse(item_url, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(item_url, CacheItem.CacheState.NONE);
                                    }

                                    hasChanged = true;
                                }
                            }
                        } //item != null

                    } //next i
                } //audioService is null
            } //playlist != null
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return hasChanged;
        } //doInBackground()

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the pass. It skips the redraw if the task was cancelled in
         * the meantime, because a newer pass will report its own result.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
        Boolean hasChanged = (Boolean) result;

            if (!isCancelled() && (hasChanged))
            {
                if (recyclerView != null)
                {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        // The whole list is redrawn because a single pass can change any number of
                        // rows.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } //onPostExecute()

    } //class CacheSyncTask


    /**
     * Binding to the player. On connect it reconciles which Playlist object both sides use,
     * restarts the cache sync and plays any track that was requested on launch.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service)
                {
                    ServiceBinder binder = (ServiceBinder) service;
                    // The service comes from the binder's serviceRef. If that gives null, the
                    // block below is skipped, but the connection is still marked as made.
                    audioService = (AudioService) binder.serviceRef.get();
                    audioConnected = true;

                    if ((playlist != null) && (audioService != null))
                    {
                        Playlist service_playlist = audioService.getPlaylist();

                        // An empty player gets this screen's list. If the player already holds the
                        // same list, this screen takes the player's instance, so that the current
                        // index and playback state shown in the rows are the player's own. If the
                        // player holds a different list, nothing is handed over.
                        if ((service_playlist == null) || (service_playlist.size() == 0))
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(true);
                        }
                        else if (playlist.isSamePlaylist(service_playlist))
                        {
                            playlist = service_playlist;
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(true);

                            // recyclerView is set in onCreate, which runs before onStart binds, so
                            // only the adapter can be missing here.
                            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(service_playlist);
                            }
                        }

                        // A fresh sync runs on every connect. It replaces any earlier pass, so the
                        // field holds the only one, which onStop cancels.
                        if (syncTask != null) syncTask.cancel(true);
                        syncTask = new CacheSyncTask();

                        if (syncTask != null)
                        {
                            syncTask.execute();
                        }

                        // A track index from the launching intent is played once and then reset to
                        // -1, so a later reconnect does not start it again. autoPlayPending
                        // instead plays track 0.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Rebuilds the options menu so that onPrepareOptionsMenu can show or hide
                    // goto_current_track now that the player is known.
                    supportInvalidateOptionsMenu();
                } //onServiceConnected()

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    // Only the flag is cleared. audioService is kept, and playTrack binds again
                    // because audioConnected is false.
                    audioConnected = false;
                } //onServiceDisconnected()

            }; //ServiceConnection audioConnection


    /**
     * Binding to the download cache. On connect it loads this screen's cache states, gives the
     * service to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service)
                {
                    ServiceBinder binder = (ServiceBinder) service;
                    cacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheConnected = true;

                    // Order matters: the shared state file is selected first, and this screen's
                    // own file is merged into it after. onStart repeats the same pair when the
                    // service is already connected.
                    cacheService.changeFile(DEFAULT_CACHESTATE_FILENAME);
                    cacheService.loadAndMerge(ACTIVITY_CACHESTATE_FILENAME);

                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        audioService.setAutoStart(true);
                    }

                    // The adapter exists only once setupList has run. If it runs later, setupList
                    // passes cacheService itself.
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setCacheService(cacheService);
                    }

                    // Any running pass is cancelled so that only one sync writes states, and the
                    // new pass sees the states just loaded.
                    if (syncTask != null) syncTask.cancel(true);
                    syncTask = new CacheSyncTask();

                    if (syncTask != null)
                    {
                        syncTask.execute();
                    }
                } //onServiceConnected()

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    cacheConnected = false;
                    // The adapter loses the service as well, so rows stop asking a disconnected
                    // cache for states.
                    itemCallback = null;

                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setCacheService(null);
                    }
                } //onServiceDisconnected()

            }; //ServiceConnection cacheConnection


    // toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // Each run flips blinkOn, so repeated runs alternate the time text between visible and
        // invisible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    // updates the seek bar and the time text once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until both the player and a seek bar exist.
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();

                // A position of -1 means the player has none. The bar is given -1 and the time
                // text shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // The runnable reposts itself one second later only while playing. Pausing or
                // stopping ends the loop, and something else has to post it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Podcast34456.this.progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Handles the cache service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it runs only while the screen is visible.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A download status change can touch any row, so the whole list is redrawn.
            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(fromUri);
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion is announced only when the deleted URL belongs to this playlist.
                // indexOf gives -1 for URLs from other lists.
                String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOf(fromUri);

                        if (index != -1)
                        {
                            Toast.makeText(Podcast34456.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only loads of the two state files this screen uses cause a resync and a redraw.
                // Loads started by other screens are ignored.
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");

                if ((filename != null)
                        && (filename.equals(DEFAULT_CACHESTATE_FILENAME)
                        || (filename.equals(ACTIVITY_CACHESTATE_FILENAME))))
                {
                    if (syncTask != null) syncTask.cancel(true);
                    syncTask = new CacheSyncTask();

                    if (syncTask != null)
                    {
                        syncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors are shown as a long toast, and only when the message is non-empty.
                String error_message = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");

                if ((error_message != null) && (error_message.length() > 0))
                {
                    Toast.makeText(Podcast34456.this, error_message, Toast.LENGTH_LONG).show();
                }
            }
        } //onReceive()

    } //class AudioCacheServiceReceiver


    /**
     * Handles the player's local broadcasts. Everything is ignored while the player holds a
     * different list, so another screen's playback does not move this seek bar or change the title
     * text.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action))
            {
                String state_name = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
                int player_type = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The reported position updates the bar and the time text. The text view is
                    // looked up on first use.
                    int progress = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        String time_text = TimeFormatter.format(progress);
                        currentTimeView.setText(time_text);
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action))
            {
                String error_message = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");

                // The error goes into the title view through setStatusText, which also keeps it so
                // that onSaveInstanceState can restore it.
                if (error_message != null)
                {
                    setStatusText(error_message);
                }
            }
        } //onReceive()

    } //AudioServiceReceiver


    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.BrimeVik.LDSHymns.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    } //class SetRingtoneReceiver


    /**
     * Handles the playlist manager's results for load, expand and error. The requests are sent by
     * loadPlaylistWithMaxAge and expandPlaylist.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the player's
                // list with the list shown until now. It is also true when the player has no list
                // at all.
                boolean is_current_playlist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // A loaded list always starts with repeat OFF. Shuffle comes from getShuffleMode,
                // which still reads the old playlist field at this point.
                final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();

                Playlist loaded_playlist = Podcast34456_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null)
                {
                    playlist = loaded_playlist;
                    playlist.repeatMode = REPEAT_MODE;
                    playlist.shuffleMode = SHUFFLE_MODE;

                    // The player's position and state are merged in before setupList, so the
                    // rebuilt rows already show the playing track.
                    mergeServicePlaylist(playlist);

                    setupList();
                    // The freshly loaded list is written back to the same file through the
                    // manager.
                    savePlaylist();

                    if (is_current_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list came back, so the list is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean is_current_playlist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();

                Playlist expanded_playlist = Podcast34456_PlaylistManager.getCurrentPlaylist();

                if (expanded_playlist != null)
                {
                    playlist = expanded_playlist;
                    playlist.repeatMode = REPEAT_MODE;
                    playlist.shuffleMode = SHUFFLE_MODE;

                    // After an expand no save is started here, because the expand request already
                    // asked for SAVE_AFTER_EXPANDING.
                    mergeServicePlaylist(playlist);

                    setupList();

                    if (is_current_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh spinner stops whether or not the manager returned a list.
                hideRefreshProgress();
            }
            else if ("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_name = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");

                if (status_name != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Of the error cases, only ERROR_EXPANDING changes
                    // the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        } //onReceive()

    } //class PlaylistManagerReceiver

    /**
     * Builds a PendingIntent that starts AudioService with PLAY for one track of this playlist. It
     * carries the track index, player type, playlist id, the manager's action prefix, an optional
     * title, and a second PendingIntent that starts the manager's load of this screen's playlist
     * file. GROUP_DOWNLOAD_PLAY gives it to the cache service to fire after a download.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist,
                                         int track_index, String title, int request_code)
    {
        Intent service_intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null,
                context, AudioService.class);
        service_intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", track_index);
        service_intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", PLAYER_TYPE);

        if (playlist != null)
        {
            service_intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_ID", playlist.id);
        }

        service_intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34456_PlaylistManager.getActionPrefix());

        if ((title != null) && (!title.isEmpty()))
        {
            service_intent.putExtra("com.BrimeVik.LDSHymns.extra.TITLE", title);
        }

        Intent playlist_load_intent =
                Podcast34456_PlaylistManager.createLoadIntent(context, ACTIVITY_PLAYLIST_FILENAME);

        // The inner intent gets its own request code from UniqueIdGenerator, so it is not merged
        // with the outer one or with earlier play intents.
        PendingIntent playlist_load_pending_intent =
                PendingIntent.getService(context, UniqueIdGenerator.next(), playlist_load_intent, 0);
        service_intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_LOAD_INTENT", playlist_load_pending_intent);

        PendingIntent intent =
                PendingIntent.getService(context, request_code, service_intent, 0);

        return (intent);
    } //buildPlayIntent()

    /**
     * Builds the share text for one item: the title, then artist, album and date in parentheses
     * when present, then a space and the URL, all wrapped in R.string.listening_to. For example,
     * title "Intro" with artist "Choir" and album "Vol 1" but an unparseable year gives "Intro
     * (Choir, Vol 1)" followed by the URL. With no title, only the URL is used.
     */
    private String describeTrack(AudioItem audio_item)
    {
        String text = "";

        if (audio_item != null)
        {
            String title = audio_item.title;

            if ((title == null) || (title.length() <= 0))
            {
                String url = audio_item.url;

                if ((url != null) && (url.length() > 0))
                {
                    text = audio_item.url;
                }
            }
            else
            {
                String artist = audio_item.artist;
                String album = audio_item.album;
                String year = audio_item.year;
                boolean has_artist = ((artist != null) && (artist.length() > 0));
                boolean has_album = ((album != null) && (album.length() > 0));
                // The year counts only if DateParser turns it into a Date. Each branch below
                // parses it again to format it as an abbreviated date.
                boolean has_year = (DateParser.parse(year) != null);

                if ((has_artist) || (has_album) || (has_year))
                {
                    title += " (";

                    if (has_artist)
                    {
                        title += artist;

                        if (has_album)
                        {
                            title += ", " + album;
                        }

                        if (has_year)
                        {
                            Date date = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (has_album)
                        {
                            title += album;

                            if (has_year)
                            {
                                Date date = DateParser.parse(year);
                                title += ", "
                                        + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (has_year)
                            {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    title += ")";
                }

                text = ((title.length() > 0) ? title + " " : title) + audio_item.url;
            }
        }

        text = getString(R.string.listening_to, text);

        return (text);
    } //describeTrack()

    /**
     * Applies a ring, notification or alarm tone once WRITE_EXTERNAL_STORAGE is granted. The
     * pending type and index are stored first, because the rationale dialog and
     * onRequestPermissionsResult finish the job later and read them from those fields. The request
     * code is the group id (1 to 3), which is the value onRequestPermissionsResult switches on.
     */
    private void ensureStoragePermission(int ringtone_type, int track_index)
    {
        pendingPermissionType = ringtone_type;
        pendingItemIndex = track_index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            switch (ringtone_type)
            {
                case GROUP_SET_RINGTONE:
                    setAsRingtone(track_index, SOUNDTYPE_RINGTONE);
                    break;

                case GROUP_SET_NOTIFICATION:
                    setAsRingtone(track_index, SOUNDTYPE_NOTIFICATION_SOUND);
                    break;

                case GROUP_SET_ALARM:
                    setAsRingtone(track_index, SOUNDTYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }

            // Cleared after an immediate success, so a later permission result cannot apply the
            // same request again.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
        else
        {
            // The rationale dialog is shown only when the system says one should be. Otherwise the
            // permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message,
                    //onClickListener
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field when OK is pressed. That field still
                                        // holds the group id stored above unless another request
                                        // has changed it.
                                        ActivityCompat.requestPermissions(Podcast34456.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                    //onCancelListener
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtone_type);
            }
        }
    } //ensureStoragePermission()

    @Override
    protected boolean getHandleCustomWindowColor() { return (false); }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() { return (false); }

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() { return (true); }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than max_age
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long max_age)
    {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.action.LOAD", null, this,
                Podcast34456_PlaylistManager.class);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", ACTIVITY_PLAYLIST_FILENAME);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    } //loadPlaylistWithMaxAge()

    /**
     * The save intent carries only the file name. The list itself is handed over through the
     * manager's static setCurrentPlaylist, which must be called before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.action.SAVE", null, this,
                Podcast34456_PlaylistManager.class);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", ACTIVITY_PLAYLIST_FILENAME);

        Podcast34456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set by cacheConnection and cleared in onStop. cacheBinding marks a bind in progress so that
     * onStart does not bind twice before the connection arrives.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private boolean cacheBinding;
    /**
     * Kept after a disconnect and cleared only in onDestroy. Code that needs a live player also
     * checks audioConnected, or compares playlists.
     */
    private AudioService audioService;
    private boolean audioConnected = false;
    private boolean audioBinding = false;
    /**
     * Each receiver is non-null only while it is registered. onStart registers it when it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by loads, expands and the player connection. CacheSyncTask reads it from its worker
     * thread.
     */
    private Playlist playlist;
    private TextView titleView;
    private int toolbarSwatch;
    private SeekBar seekBar;
    private AudioCacheControl itemCallback;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * -1 means the app index has not been looked up yet. onCreate fills it.
     */
    int appIndex = -1;
    /**
     * Hold the ringtone group and track index while a permission step is open. -1 in either one
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Created once and reused, so each repeat-mode message replaces the previous text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * the refresh item exists and whether onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the player is connected. It is cleared as soon as
     * setupList or the audio connection has acted on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int noSeekPosition = -536870913;
    private int noDuration = -536870913;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1; // invalid value
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int autoPlayTrack = -1; //no specific track to play
    /**
     * The refresh menu item whose action view shows the spinner. It is null while the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    private CacheSyncTask syncTask;
    private TextView currentTimeView;
    /**
     * True when a spinner was asked for before the menu item existed. onCreateOptionsMenu shows it
     * once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is saved and restored with the instance
     * state.
     */
    private boolean refreshNeeded;

    /**
     * Text and scroll position of the track-info dialog. They are saved and restored, so
     * onPrepareDialog can fill the dialog again after the screen is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the item whose info is being fetched, and it is saved as a Parcelable across
     * recreation. infoTask is the running fetch, cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    AudioItem pendingItem;
    MetadataLoader infoTask;

    /**
     * URL whose status page last failed with no page or not a status page. It is volatile, so a
     * value written by the fetch listener is seen by later reads on other threads.
     */
    volatile String lastFailedUrl;

    @Override
    protected String getActivityTitleForAnalytics() { return (getString(R.string.Podcast34456_activity_title)); }

    @Override
    protected String getActivityTypeForAnalytics() { return ("Podcast"); }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and then
     * save it. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34456_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = ACTIVITY_PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.BrimeVik.LDSHymns.Podcast34456_Episode";
    // The local list shadows the field. It only carries the expander's settings to the manager,
    // and the field changes when the broadcast arrives.
    Playlist playlist = expander.build();
        Podcast34456_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast34456_track_files);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast34456_track_titles);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34456_track_descriptions);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast34456_track_types);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", ACTIVITY_PLAYLIST_FILENAME);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    } //expandPlaylist()

    /**
     * Creates or updates the adapter for the current playlist, scrolls back to the row
     * savePosition stored, then handles auto-play. Auto-play starts only when the player is
     * stopped, or paused on another list, so a list that is playing is never cut off. For example,
     * AutoPlayTrack=3 with the player paused on another screen's list plays track 3. With the
     * player already playing, nothing starts, but autoPlayTrack is still reset to -1.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this,
                    this, playlist, cacheService, R.layout.podcast_list_row_podcast34456);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                {
                    adapter.setCacheService(cacheService);
                }
            } //adapter != null
        } //(recyclerView.getAdapter() != null)

        SharedPreferences state_prefs = getPreferences(MODE_PRIVATE);

        if (state_prefs != null)
        {
            // "listIndex" is written by savePosition. Without it the list starts at row 0.
            int index = state_prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !is_current_playlist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing was requested, so the method returns without touching the player.
                    return;
                }

                boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !is_current_playlist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    } //setupList()

    /**
     * Gives the current playlist's shuffle mode, otherwise the player's, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final Playlist.ShuffleMode DEFAULT_INIT_SHUFFLEMODE = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffle_mode = null;

        if (shuffle_mode == null)
        {
            if (playlist != null)
            {
                return (playlist.shuffleMode);
            }

            if (audioService != null)
            {
                return (audioService.getShuffleMode());
            }

            shuffle_mode = DEFAULT_INIT_SHUFFLEMODE;
        }

        return (shuffle_mode);
    } //getShuffleMode()

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state and
     * current index in this screen's preferences. findFirstCompletelyVisibleItemPosition gives -1
     * when no row is fully visible, and that is stored as 0.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index =  layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before the pause or
                    // refresh that called this method goes on.
                    editor.commit();
                } //editor != null
            } //prefs != null
        } //layoutManager != null
    } //savePosition()

    /**
     * Looks up the time view on first use and ignores the call if the layout has no such view.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    } //setTimeText()

    private static String formatTime(int position)
    {
        return (TimeFormatter.format(position));
    } //formatTime()

    /**
     * False for a missing service or an empty name. Otherwise it checks whether the file exists at
     * the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String filename)
    {
        return ((cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists());
    } //cachedFileExists()

    // hands the given playlist to the audio service, keeping the service's current track if it plays the same list
    private void mergeServicePlaylist(Playlist new_playlist)
    {
        // Without a player or a list there is nothing to merge.
        if ((audioService != null) && (new_playlist != null))
        {
            Playlist audio_playlist = audioService.getPlaylist();

            if (audio_playlist != null)
            {
                // The player's list is compared with the playlist field, which the callers have
                // just set to new_playlist. If it is the same object, only the state is copied
                // below.
                if (!audio_playlist.isSame(playlist))
                {
                    // The player holds an unrelated list, so the method returns and the player
                    // keeps its own list and position.
                    if (!audio_playlist.isSamePlaylist(new_playlist))
                    {
                        return;
                    }

                    // The player's own index is kept when it still points at the player's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by URL. For example, a player list at index -1 whose
                    // current item sits at row 5 of the new list gives index 5.
                    int audio_position = audio_playlist.getCurrentIndex();

                    if ((audio_position == -1)
                            || (!AudioItem.isSameTrack(audio_playlist.getItem(audio_position), audioService.getCurrentItem())))
                    {
                        AudioItem current_item = audioService.getCurrentItem();

                        if (current_item != null)
                        {
                            audio_position = new_playlist.indexOf(current_item);

                            if (audio_position == -1)
                            {
                                audio_position = new_playlist.indexOf(current_item.url);
                            }
                        }
                        else
                        {
                            audio_position = -1;
                        }
                    }

                    // Only an index inside the new list is applied. -1 from a failed search leaves
                    // its current index alone.
                    if (new_playlist.isValidIndex(audio_position))
                    {
                        new_playlist.setCurrentIndex(audio_position);
                    }
                }

                // The new list takes the player's playback state, so the context menu built from
                // playlist.playbackState matches the player.
                new_playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(new_playlist);
            audioService.playerType = PLAYER_TYPE;
        }
    } //mergeServicePlaylist()

    /**
     * True whenever the player holds the same list as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    } //isCurrentPlaylistPlaying()

    /**
     * From API 23 (M) on, changing system sounds needs the user to allow write settings. Earlier
     * versions always return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }
    } //canWriteSettings()

    /**
     * If the menu item exists, its action view becomes the progress layout and no later start is
     * remembered. If not, refreshSpinning records the request so that onCreateOptionsMenu can show
     * it.
     */
    private void showRefreshProgress()
    {
        boolean start = true;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            start = false;
        }

        refreshSpinning = start;
    } //showRefreshProgress()

    /**
     * Clears the action view and the remembered request, so a menu rebuilt later shows no spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    } //hideRefreshProgress()

    /**
     * Applies the repeat mode to the player and the playlist and stores its name under REPEAT_MODE
     * in a shared preferences file. A non-empty message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat_mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat_mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.BrimeVik.LDSHymns.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    } //setRepeatMode()

    /**
     * Opens the track-info dialog for an item. infoTask and pendingItem are cleared first, so a
     * later cancel or instance save no longer refers to the finished fetch. The dialog work is
     * posted to the handler created with the activity, so it runs on that thread whichever thread
     * the fetch callback used.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    // The local value shadows the field. It is copied into the field once it is
                    // built.
                    String trackInfoShoutcast = "";

                    // Without stream metadata, the dialog shows only the item title and leaves out
                    // the stream block.
                    if ((metadata == null) || (metadata == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String nl = System.getProperty("line.separator");

                        // The stream's name goes two line breaks below the title when the metadata
                        // has one.
                        if (metadata.getName().length() > 0)
                        {
                            trackInfoTitle = item.title
                                    + nl + nl + metadata.getName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream block is five lines: online or offline (status 0 means
                        // offline), current and unique listeners, peak, maximum and bitrate,
                        // joined by the system line separator.
                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    Podcast34456.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are set to empty so that onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewFailedUrl(item.url);
                } //run();
            });
        } //handler
    } //showTrackInfo()

    /**
     * Builds the OK and Cancel dialog. Both buttons go to the same click listener, which tells
     * them apart by `which`. Dismissing with back goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    } //showPermissionRationale()

    /**
     * True when the URL is non-null and differs from lastFailedUrl. A live stream only has its
     * metadata fetched in that case.
     */
    private boolean isNewFailedUrl(String url)
    {
        boolean is_new = ((url != null) && (!url.equals(lastFailedUrl)));

        return (is_new);
    } //isNewFailedUrl()

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS, which
     * then runs the storage step.
     */
    private void requestWriteSettingsPermission(final int ringtone_type, final int track_index)
    {
        pendingPermissionType = ringtone_type;
        pendingItemIndex = track_index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
            //onClickListener
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BrimeVik.LDSHymns"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so a later activity result
                                // does not apply it.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
            //onCancelListener
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    } //requestWriteSettingsPermission()

    /**
     * Keeps the text in statusText for onSaveInstanceState and shows it in the title view, which
     * is looked up again when it is null.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    } //setStatusText()

	/**
	 * Makes the given index current, gives the playlist to the player and sends its play action.
	 * The saved listening progress for that URL goes along as SEEK_TO when it is 0 or more, so
	 * rewinding to 0 means the track starts at the beginning. If the player is not connected, the
	 * same intent is used to bind to it.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
            playlist.setCurrentIndex(index);
		}

	// The item comes from the adapter and not from the playlist. When there is no adapter or no
	// item at that index, nothing is sent, even though the index was already set above.
	EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
	AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", index);

			if (cacheService != null)
		    {
				int progress = cacheService.getProgress(item.url);

		        if (progress >= 0)
				{
					intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", progress);
				}
		    }

			startService(intent);

			// Cleared so that the next setStatusText looks up the title view again.
			titleView = null;

			if (!audioConnected)
			{
		        audioBinding = true;
		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	} //playTrack()

	/**
	 * Sends one track to SetRingtoneService as ring, notification or alarm tone after a set of
	 * checks. External storage must be mounted, the index valid and the item not a live stream.
	 * For the ringtone type the device must also have a phone: PHONE_TYPE_NONE, as on a Wi-Fi
	 * tablet, shows a toast, while notification and alarm sounds still go ahead. A missing
	 * TelephonyManager counts as having a phone.
	 */
	private void setAsRingtone(int index, int soundType)
	{
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    {
	    	Playlist all_tracks = playlist;

	        if (all_tracks != null)
            {
            	AudioItem item = null;

                if (all_tracks.isValidIndex(index))
                {
                    item = all_tracks.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean has_phone = ((telephony == null)
                            || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

                    if ((!has_phone) && (soundType == SOUNDTYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes with the item, because asset tracks are stored
                    // under it.
                    intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER", all_tracks.folder);
                    intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
	        else
	        {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
	        }
	    }
	    else
	    {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    }
	}

	    /**
	     * Maps a sound type to its display label for the toasts. Any value other than the three
	     * SOUNDTYPE constants throws IllegalArgumentException.
	     */
	    private String getSoundTypeName(int soundType)
	    {
		int resourceId;

	        switch (soundType)
			{
		    	case SOUNDTYPE_RINGTONE:
					resourceId = R.string.ringtone;
	        		break;

	    		case SOUNDTYPE_NOTIFICATION_SOUND:
					resourceId = R.string.notification_sound;
	    			break;

	    		case SOUNDTYPE_ALARM_SOUND:
					resourceId = R.string.alarm_sound;
	    			break;

	    		default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}

			return (getString(resourceId));
	}

	/**
	 * Opens the episode screen for a row. The list goes through the manager's static
	 * setCurrentPlaylist and the index through TRACK_INDEX. CLEAR_TOP reuses an episode screen
	 * already on the back stack. The launch goes through AdLoader.showInterstitial with an
	 * IntentLauncher for the intent.
	 */
	@Override
	public final void onEpisodeClick(int position)
	{
		if (position < 0) return;

		Intent intent = new Intent(this, Podcast34456_Episode.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("TRACK_INDEX", position);
		Podcast34456_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds a row's context menu. The row position is the item id of every entry. With a cache
	 * service, items that can be downloaded and are not cached get the download entries. All other
	 * items get Play, Pause and Stop, built from the playlist's stored playback state. Share is
	 * added last when enabled.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, final int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
        {
			AudioItem item = playlist.getItem(position);

			if (item != null)
            {
				menu.setHeaderTitle(item.title);
			}
		    else
			{
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
			boolean is_current_playlist;

				// The download branch is only for downloadable items that are not cached yet.
				// Everything else gets the play, pause and stop set below.
				if (item != null
						&& item.isDownloadable() && !cacheService.isCached(item.url))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheState download_state = cacheService.getState(item.url);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. "Download and play" also requires that it is not streaming.
						// For example, a streaming item gets only "Download".
						boolean can_download = ((download_state != CacheItem.CacheState.QUEUED)
								&& (download_state != CacheItem.CacheState.DOWNLOADING)
								&& (download_state != CacheItem.CacheState.DOWNLOADED)
								&& (download_state != CacheItem.CacheState.PLAYING));

						if (can_download)
						{
							boolean can_play = (cacheService.getState(item.url) != CacheItem.CacheState.STREAMING);

							if (can_play)
							{
								menu.add(GROUP_DOWNLOAD_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(GROUP_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the download is running.
					boolean can_cancel = (cacheService.getState(item.url) == CacheItem.CacheState.DOWNLOADING);

					if (can_cancel)
					{
						menu.add(GROUP_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState stream_state = cacheService.getState(item.url);
					// Stream is hidden while the item streams, downloads, is downloaded or plays.
					boolean can_stream = ((stream_state != CacheItem.CacheState.STREAMING)
							&& (stream_state != CacheItem.CacheState.DOWNLOADING)
							&& (stream_state != CacheItem.CacheState.DOWNLOADED)
							&& (stream_state != CacheItem.CacheState.PLAYING));

					if (can_stream)
					{
						menu.add(GROUP_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}

					is_current_playlist = ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()));
					// A row is current only when the player holds this list and the list's current
					// index is this row. That also means audioService is non-null in the checks
					// below.
					boolean is_current_item = is_current_playlist && playlist.isCurrentIndex(position);

					if (is_current_item && audioService.isPlaying())
					{
						menu.add(GROUP_PAUSE, position, 0,
								R.string.audio_context_menu_pause);
					}

					if (is_current_item && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_STOP, position, 0,
								R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// A row that is not current offers Rewind when its saved progress is past
						// 0, so the next play starts from the beginning.
						int progress = cacheService.getProgress(item.url);

						if (progress > 0)
						{
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} //(is_downloadable)
			    else
				{
					is_current_playlist = ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean is_current_item = is_current_playlist && playlist.isCurrentIndex(position);
					// This branch reads the state stored in the playlist, which
					// mergeServicePlaylist copies from the player, and not the player itself.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered on every row except the current one while it is Playing.
					if (!is_current_item || (state != AudioService.PlaybackState.Playing))
					{
						menu.add(GROUP_PLAY, position, 0,
								R.string.audio_context_menu_play);
					}

					if (is_current_item)
					{
						// Pause is offered while the current track is Playing or Preparing.
						if ((state == AudioService.PlaybackState.Playing)
								|| (state == AudioService.PlaybackState.Preparing))
						{
							menu.add(GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int progress = cacheService.getProgress(item.url);

						if (progress > 0)
						{
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Only cached items get the delete entry.
					if ((item != null) && cacheService.isCached(item.url))
					{
						menu.add(GROUP_REMOVE_FROM_CACHE, position, 0,
								R.string.audio_context_menu_delete);
					}
				} //(!is_downloadable)
			} //cacheService != null

			if (shareEnabled)
			{
	            menu.add(GROUP_SHARE, position, 0,
	                    R.string.audio_context_menu_share);
			}
	    } //(position >= 0)
	} //onCreateEpisodeContextMenu()

	/**
	 * Runs the chosen context menu action on the row whose position is the item id. An id of -1
	 * goes to the base class. Cases that break fall through to return true, and only the default
	 * case returns the base class's answer.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

	    if (index == -1) return (super.onContextItemSelected(item));

	    switch (item.getGroupId())
	    {
	        case GROUP_SET_RINGTONE:
	        	if (ringtoneEnabled)
	        	{
	        		// From API 23 on, write settings must be allowed before the storage permission
	        		// is asked for. onActivityResult goes on with ensureStoragePermission once the
	        		// user comes back.
	        		if (canWriteSettings())
	        		{
	        			ensureStoragePermission(GROUP_SET_RINGTONE, index);
	        		}
	        		else
	        		{
	        			requestWriteSettingsPermission(GROUP_SET_RINGTONE, index);
	        		}
	        	}

	        	break;

	        case GROUP_SET_NOTIFICATION:
	        	if (notificationEnabled)
	        	{
	        		if (canWriteSettings())
	        		{
	        			ensureStoragePermission(GROUP_SET_NOTIFICATION, index);
	        		}
	        		else
	        		{
	        			requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, index);
	        		}
	        	}

	        	break;

	        case GROUP_SET_ALARM:
	        	if (alarmEnabled)
	        	{
	        		if (canWriteSettings())
	        		{
	        			ensureStoragePermission(GROUP_SET_ALARM, index);
	        		}
	        		else
	        		{
	        			requestWriteSettingsPermission(GROUP_SET_ALARM, index);
	        		}
	        	}

	        	break;

	        case GROUP_STREAM:
	        case GROUP_PLAY:
	        	playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

	        // Starts a download that plays when done. The play intent gets a fresh request code,
	        // so it does not replace the PendingIntent of an earlier download. When the cache
	        // service is not bound, the same request is sent as a DOWNLOAD intent with AUTOPLAY
	        // extras.
	        case GROUP_DOWNLOAD_PLAY:
	        	if (playlist != null)
	            {
	            	AudioItem audio_item = playlist.getItem(index);

	                if ((audio_item != null) && audio_item.isDownloadable()
							&& !audio_item.type.isLiveStream())
	                {
						int requestCode = UniqueIdGenerator.next();
						PendingIntent intent = buildPlayIntent(this, playlist, index,
								audio_item.title, requestCode);

						if (intent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audio_item.url, false, true, intent);
							}
							else {
								Intent startIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								startIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audio_item.url);
								startIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
								startIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", intent);

								startService(startIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Returns right away after the toast. No analytics names are fetched
							// for this case.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
							return (true);
						}
	                }
	            }

	            break;

	        // Plain download without autoplay. Like Download and play, it uses the bound service
	        // when there is one and otherwise a DOWNLOAD start intent.
	        case GROUP_DOWNLOAD:
	        	if (playlist != null)
	            {
	            	AudioItem audio_item = playlist.getItem(index);

	                if ((audio_item != null) && audio_item.isDownloadable()
							&& !audio_item.type.isLiveStream())
	                {
						if (cacheService != null) {
							cacheService.download(audio_item.url, false);
						}
						else {
							Intent startIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							startIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audio_item.url);
							startIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);

							startService(startIntent);
						}
	                }
	            }
	            break;

	        case GROUP_CANCEL_DOWNLOAD:
	        	if ((playlist != null) && (cacheService != null))
	            {
	            	AudioItem audio_item = playlist.getItem(index);

	                if (audio_item != null)
					{
						cacheService.cancelDownload(audio_item.url);
	                }
	            }

	            break;

	        case GROUP_PAUSE:
				// Pause and Stop are sent only when this row is the player's current track of this
				// list. Otherwise the case breaks and the method still returns true.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
				        && playlist.isCurrentIndex(index))
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(true);

					Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());

					startService(intent);

					return (true);
				}

	            break;

	        case GROUP_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
					    && playlist.isCurrentIndex(index))
	            {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(true);

					Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());

					startService(intent);

					return (true);
				}

	            break;

	        case GROUP_SHARE:
	        	if (shareEnabled)
	            {
					// Shares the row's describeTrack text as text/plain. When the text is empty,
					// the app name wrapped in listening_to is used instead.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audio_item = playlist.getItem(index);

						if (audio_item != null)
						{
							String text = describeTrack(audio_item);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
										ActivityHelper.getAppName(this, appIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return (true);
					}
	            }

	            break;

	        // Rewind on the current track seeks the player to 0 and also sets the stored progress
	        // to 0. On any other row it only sets the stored progress to 0, so playTrack later
	        // sends SEEK_TO 0. The list is redrawn only when something changed and there is an
	        // adapter.
	        case GROUP_REWIND:
	        	if ((audioService != null) && (playlist != null))
	        	{
	        		boolean is_current_playlist = ((playlist != null)
	    				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	                boolean is_current_item = is_current_playlist && playlist.isCurrentIndex(index);
	                boolean has_new_position = false;

	        		if (is_current_item)
	        		{
	        			audioService.playerType = PLAYER_TYPE;
	        			audioService.setAutoStart(true);
	        			audioService.seekTo(0);

			        	if (cacheService != null)
				        {
			        		cacheService.setProgress(playlist.getUrl(index), 0);
				        }

			        	has_new_position = true;
	        		}
	        		else if (cacheService != null)
			        {
			        	cacheService.setProgress(playlist.getUrl(index), 0);
		        	    has_new_position = true;
			        }

	        		if (has_new_position)
	        		{
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();

		        		if (adapter != null)
	        			{
	        				adapter.notifyDataSetChanged();
	        				return (true);
	        			}
	        		}
	        	}

	        	break;

	        // Removes the downloaded file, directly or through a DELETE start intent when unbound.
	        // The DELETED broadcast that follows shows the toast.
	        case GROUP_REMOVE_FROM_CACHE:
	        	if (playlist != null)
	            {
	            	AudioItem audio_item = playlist.getItem(index);

	                if (audio_item != null)
	                {
						if (cacheService != null) {
							cacheService.deleteFile(audio_item.url);
						}
						else
						{
							Intent startIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							startIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audio_item.url);

							startService(startIntent);
						}
	                    return (true);
	                }
	            }

	            break;

		    // Stores the item and opens the progress dialog. onPrepareDialog starts the matching
		    // metadata fetch for pendingItem.
		    case GROUP_MORE_INFO:
				if ((playlist != null)) {
					AudioItem audio_item = playlist.getItem(index);

					if (audio_item != null) {
						audio_item.type.isLiveStream();
						pendingItem = audio_item;
						showDialog(DIALOG_GETTINGTRACKINFO);
					}
				}
		     	break;

		    default:
                return (super.onContextItemSelected(item));
	    }

		return (true);

	} //onContextItemSelected()

	/**
	 * Sets up the list, restores saved fields, reads a requested track from the launch intent,
	 * then gets the playlist. An expandable list is requested from the manager and arrives later
	 * through PlaylistManagerReceiver. A fixed list is built here from resources. If the manager
	 * is already busy, no new request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast34456_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the section index as unset, so it is looked up only once.
		if (appIndex == -1)
		{
			appIndex = ActivityHelper.getAppIndex(this);
		}

	boolean restoring_track_info;

		if (savedInstanceState != null)
		{
			// An open track-info dialog, or a metadata fetch still pending, both count as
			// restoring track info. That changes the max age used for the load below.
			restoring_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring_track_info;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoring_track_info = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoring_track_info = false;
		}

	Intent intent = getIntent();

		// A recreated screen does not start the requested track again.
		if (intent != null && savedInstanceState == null)
		{
			// AutoPlayTrack defaults to -1, meaning no track is requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast34456_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34456_track_types,
					R.array.Podcast34456_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Normally a saved list younger than 86400000 ms (24 hours) is used. When track
				// info is being restored, the max age is 0.
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoring_track_info ? 86400000L : 0L);
			}
			else
			{
			// The list is built synchronously from the four track resource arrays with repeat OFF,
			// and the rows are created at once.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = ACTIVITY_PLAYLIST_KEY;
			Playlist.PlaylistExpander loader = expander.withResources(this, R.array.Podcast34456_track_files,
						R.array.Podcast34456_track_titles,
						R.array.Podcast34456_track_descriptions,
						R.array.Podcast34456_track_types);
				loader.loadMode = Playlist.LoadMode.MANUAL;
				loader.shuffleMode = getShuffleMode();
				loader.repeatMode = Playlist.RepeatMode.OFF;
				loader.ownerClassName = "com.BrimeVik.LDSHymns.Podcast34456_Episode";
				playlist = loader.build();
				setupList();
			}
		}
		else
		{
			// On a fresh start the flags are computed from resources. After recreation the saved
			// flags are kept. The spinner comes back only when the manager is still expanding.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34456_track_types,
						R.array.Podcast34456_track_files);
			}

			if (Podcast34456_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	} //onCreate()

	/**
	 * Pins Share to the action bar with its icon, or removes it. Keeps Refresh only when
	 * refreshNeeded and shows a spinner that was asked for earlier. The last step goes to the base
	 * class's three-argument onCreateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);

	    if (shareVisible)
		{
		    MenuItem share_menuitem = menu.findItem(R.id.share);

		    if (share_menuitem != null)
		    {
		        share_menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		        if (share_menuitem != null)
		    	{
		            share_menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_menuitem.setIcon(R.drawable.ic_share_black_24dp);
		    	}
		    }
		}
	    else
	    {
	        menu.removeItem(R.id.share);
	    }

	    if (refreshNeeded)
		{
		    refreshItem = menu.findItem(R.id.refresh);

		    if (refreshSpinning)
		    {
		        showRefreshProgress();
		    }
		}
	    else
	    {
	    	refreshItem = null;
	        menu.removeItem(R.id.refresh);
	    }

	    return (super.onCreateOptionsMenu(inflater, menu, true));
	} //onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	} //onDelayedAdLoad()

	/**
	 * goto_current_track is visible only when the player holds this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
		boolean enable = false;

			if ((playlist != null) && (audioService != null))
			{
			boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
			int track_index = playlist.getCurrentIndex();

				if (is_current_playlist && (track_index != -1))
				{
					enable = true;
				}
			}

			item.setVisible(enable);
		}

		return (super.onPrepareOptionsMenu(menu));
	} //onPrepareOptionsMenu()

	/**
	 * Handles the options menu. Cases that set handled to false, including both shuffle entries
	 * and repeat entries with no playlist, go on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	boolean handled = true;

	switch (item.getItemId())
	{
	// Opens the episode screen at the player's current track of this list, or shows
	// no_current_track when there is none.
	case R.id.goto_current_track:
	{
		boolean found = false;

		if ((playlist != null) && (audioService != null))
		{
		boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
		int track_index = playlist.getCurrentIndex();

			if (is_current_playlist && (track_index != -1))
			{
			Intent intent = new Intent(this, Podcast34456_Episode.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("TRACK_INDEX", track_index);
				Podcast34456_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
				found = true;
			}
		}

		if (!found)
		{
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
	}

		break;

	case R.id.shuffle_mode_off:
	{
		final Playlist.ShuffleMode DEFAULT_INIT_SHUFFLEMODE = Playlist.ShuffleMode.SEQUENTIAL;
		handled = false;
	}
	    break;

	case R.id.shuffle_mode_on:
	{
		final Playlist.ShuffleMode SHUFFLE_MODE = Playlist.ShuffleMode.SHUFFLE;
		handled = false;
	}
		break;

	case R.id.repeat_mode_off:
		if (playlist != null)
		{
		final Playlist.RepeatMode NEW_MODE = Playlist.RepeatMode.OFF;
			setRepeatMode(NEW_MODE, null);
		}
		else
		{
			handled = false;
		}

		break;

	case R.id.repeat_mode_all:
		if (playlist != null)
		{
		final Playlist.RepeatMode NEW_MODE = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode(NEW_MODE, null);
		}
		else
		{
			handled = false;
		}

		break;

	case R.id.repeat_mode_single:
		if (playlist != null)
		{
		final Playlist.RepeatMode NEW_MODE = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(NEW_MODE, null);
		}
		else
		{
			handled = false;
		}

		break;

	case R.id.preferences:
	{
		Intent intent = new Intent(this, PodcastPreferences.class);
		startActivity(intent);
	}

		break;

	// Share text: the player's now-playing text, unless it is empty or equals no_track, followed
	// by the current item's URL. Without a track in the player, the playlist's current item is
	// described. As a last resort, the app name is wrapped in listening_to. The player's text is
	// used even when it is playing another list.
	case R.id.share:
	{
        String text = "";

		if ((audioService != null) && audioService.hasTrack())
		{
			String track_title = audioService.getNowPlayingText();

			if ((track_title != null) && (track_title.length() > 0)
					&& (!track_title.equals(getString(R.string.no_track))))
			{
				text = getString(R.string.listening_to, track_title);
			}

			AudioItem current_item = audioService.getCurrentItem();

			if (current_item != null)
			{
				if (text.length() > 0)
				{
					text += " ";
				}

				text += current_item.url;
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			text = describeTrack(playlist.getCurrentItem());
		}

		if (text.length() == 0)
		{
			text = getString(R.string.listening_to,
					ActivityHelper.getAppName(this, appIndex));
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

		break;

	// The scroll position is saved first, so setupList can return to it after the expanded list
	// arrives.
	case R.id.refresh:
        savePosition();
		expandPlaylist();
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		break;

	case R.id.stop:
		if (audioService != null)
		{
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
		}

		break;

	default:
		handled = false;
		break;
	}

	    if (!handled)
	    {
			handled = super.onOptionsItemSelected(item);
	    }

	return (handled);
	} //onOptionsItemSelected()

	/**
	 * Handles the player buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Prev and Next go to the player when it holds this list, and otherwise only move
	 * this list's index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View view)
	{
	if (view != null)
	{
	int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				int track_index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", track_index);
		        intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", PLAYER_TYPE);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
	    else if (id == R.id.pause)
	    {
	        if (audioService != null)
	        {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	    }
	    else if (id == R.id.stop)
		{
	        if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
			}
		}
	    else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(intent);
			}
			else
			{
	            if (playlist != null)
	            {
	                playlist.previous();

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else
	            {
	                Toast.makeText(this, R.string.error_no_playlist,
	                        Toast.LENGTH_LONG).show();
	            }
			}
		}
	    else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
										this, audioService.getClass());
	            startService(intent);
			}
			else
			{
	            if (playlist != null)
	            {
	                playlist.next(Playlist.AdvanceReason.MANUAL);

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else
	            {
	                Toast.makeText(this, R.string.error_no_playlist,
	                        Toast.LENGTH_LONG).show();
	            }
			}
		}
	    else if (id == R.id.indicator_shuffle)
		{
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				final Playlist.ShuffleMode NEW_SHUFFLE_MODE = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				final Playlist.ShuffleMode NEW_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
	    else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
					final Playlist.RepeatMode REPEAT_ONE_MODE = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(REPEAT_ONE_MODE, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					final Playlist.RepeatMode REPEAT_ALL_MODE = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(REPEAT_ALL_MODE, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					final Playlist.RepeatMode REPEAT_NONE_MODE = Playlist.RepeatMode.OFF;
					setRepeatMode(REPEAT_NONE_MODE, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
	} //onClick()

	/**
	 * Binds the player and the cache, then registers the four receivers with the
	 * LocalBroadcastManager. The cache service is started before it is bound, so it keeps running
	 * after onStop unbinds. If the cache is already connected, its state files are selected and
	 * merged again instead.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked, so a bind still in progress is not repeated.
		if (!audioConnected && !audioBinding)
	    {
	        audioBinding = true;

	        Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null,
	                this, AudioService.class);
	        intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", PLAYER_TYPE);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected && !cacheBinding)
		{
		    cacheBinding = true;

			Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
	    else if (cacheConnected && (cacheService != null))
	    {
	        cacheService.changeFile(DEFAULT_CACHESTATE_FILENAME);
	        cacheService.loadAndMerge(ACTIVITY_CACHESTATE_FILENAME);
	    }

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field to null, so every onStart registers it exactly once.
		if (cacheReceiver == null)
		{
	    IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED");
	    filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE");
	    filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED");
	        filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED");
	        filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    cacheReceiver = new AudioCacheServiceReceiver();

		    if (cacheReceiver != null)
		    {
		        broadcastManager.registerReceiver(cacheReceiver, filter);
		    }
		} //cacheReceiver == null

		if (audioReceiver == null)
		{
	    IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");
	    filter.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
	    filter.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
	    filter.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    audioReceiver = new AudioServiceReceiver();

	        if (audioReceiver != null)
	        {
	            broadcastManager.registerReceiver(audioReceiver, filter);
	        }
		} //audioReceiver == null

		if (ringtoneReceiver == null)
		{
	    IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.BrimeVik.LDSHymns.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    ringtoneReceiver = new SetRingtoneReceiver();

	        if (ringtoneReceiver != null)
	        {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		} //ringtoneReceiver == null

		if (playlistReceiver == null)
		{
	    IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            filter.addAction("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            filter.addAction("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    playlistReceiver = new PlaylistManagerReceiver();

	        if (playlistReceiver != null)
	        {
	            broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		} //playlistReceiver == null
	} //onStart()

	/**
	 * Builds the two managed dialogs. The track-info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach its fields. OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog stops a running fetch and removes the
	 * dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
        case DIALOG_TRACKINFO:
            {
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create());
            }


		case DIALOG_GETTINGTRACKINFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Podcast34456.this.removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });

				return (dialog);
			}

			default:
				return (super.onCreateDialog(id));
		}
	} //onCreateDialog()

	/**
	 * Runs each time a managed dialog is shown. For track info it fills the rows from the
	 * trackInfo fields and hides every row whose text is empty. For the progress dialog it starts
	 * the fetch that matches pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	int dialog_id = id;

		super.onPrepareDialog(dialog_id, dialog);

        if (dialog_id == DIALOG_TRACKINFO)
        {
        	// After recreation the dialog may be prepared before trackInfoView exists or with
        	// showingTrackInfo false, and then it is left unfilled.
        	if (showingTrackInfo && (trackInfoView != null))
        	{
        		TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);

        		if (title_text != null)
        		{
        			String track_info_title =
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
        			title_text.setText(track_info_title);
        		}

        		View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
	            View artist_line = trackInfoView.findViewById(R.id.artist_line);
	            TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);

	            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	            {
					if (artist_heading != null)
					{
						artist_heading.setVisibility(TextView.VISIBLE);
					}

					if (artist_line != null)
					{
						artist_line.setVisibility(TextView.VISIBLE);
					}

					if (artist_text != null)
					{
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(TextView.VISIBLE);
					}
	            }
	            else
	            {
					if (artist_heading != null)
					{
						artist_heading.setVisibility(TextView.GONE);
					}

					if (artist_line != null)
					{
						artist_line.setVisibility(TextView.GONE);
					}

					if (artist_text != null)
					{
						artist_text.setVisibility(TextView.GONE);
					}
	            }

	            View album_heading = trackInfoView.findViewById(R.id.album_heading);
	            View album_line = trackInfoView.findViewById(R.id.album_line);
	            TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);

	            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
	            {
                    if (album_heading != null)
	                {
                        album_heading.setVisibility(TextView.VISIBLE);
	                }

                    if (album_line != null)
	                {
                        album_line.setVisibility(TextView.VISIBLE);
	                }

	                if (album_text != null)
	                {
	                    album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(TextView.VISIBLE);
	                }
	            }
	            else
	            {
	                if (album_heading != null)
	                {
	                    album_heading.setVisibility(TextView.GONE);
	                }

	                if (album_line != null)
	                {
	                    album_line.setVisibility(TextView.GONE);
	                }

	                if (album_text != null)
	                {
	                    album_text.setVisibility(TextView.GONE);
	                }
	            }

	            View year_heading = trackInfoView.findViewById(R.id.year_heading);
	            View year_line = trackInfoView.findViewById(R.id.year_line);
	            TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);

	            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
	            {
                    if (year_heading != null)
	                {
                        year_heading.setVisibility(TextView.VISIBLE);
	                }

                    if (year_line != null)
	                {
                        year_line.setVisibility(TextView.VISIBLE);
	                }

	                if (year_text != null)
	                {
	                    year_text.setText(trackInfoYear);
                        year_text.setVisibility(TextView.VISIBLE);
	                }
	            }
	            else
	            {
	                if (year_heading != null)
	                {
	                    year_heading.setVisibility(TextView.GONE);
	                }

	                if (year_line != null)
	                {
	                    year_line.setVisibility(TextView.GONE);
	                }

	                if (year_text != null)
	                {
	                    year_text.setVisibility(TextView.GONE);
	                }
	            }

	            View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

	            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
	            {
	                if (shoutcast_heading != null)
	                {
	                    shoutcast_heading.setVisibility(TextView.VISIBLE);
	                }

	                if (shoutcast_line != null)
	                {
	                    shoutcast_line.setVisibility(TextView.VISIBLE);
	                }

	                if (shoutcast_text != null)
	                {
	                    shoutcast_text.setText(trackInfoShoutcast);
	                    shoutcast_text.setVisibility(TextView.VISIBLE);
	                }
	            }
	            else
	            {
	                if (shoutcast_heading != null)
	                {
	                    shoutcast_heading.setVisibility(TextView.GONE);
	                }

	                if (shoutcast_line != null)
	                {
	                    shoutcast_line.setVisibility(TextView.GONE);
	                }

	                if (shoutcast_text != null)
	                {
	                    shoutcast_text.setVisibility(TextView.GONE);
	                }
	            }

	            View description_heading = trackInfoView.findViewById(R.id.description_heading);
	            View description_line = trackInfoView.findViewById(R.id.description_line);
	            TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);

	            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	            {
                    if (description_heading != null)
	                {
                        description_heading.setVisibility(TextView.VISIBLE);
	                }

                    if (description_line != null)
	                {
                        description_line.setVisibility(TextView.VISIBLE);
	                }

	                if (description_text != null)
	                {
	                    description_text.setText(trackInfoDescription);
                        description_text.setVisibility(TextView.VISIBLE);

	                // The scroll is posted so that it runs after the description text has been
	                // laid out, which restores the saved trackInfoScrollY.
	                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

		                if (scrollView != null)
		                {
		                    scrollView.post(new Runnable()
		                    {
		                        @Override
		                        public final void run()
		                        {
		                            scrollView.scrollTo(0, trackInfoScrollY);
		                        }
		                    });
		                }
	                }
	            }
	            else
	            {
	                if (description_heading != null)
	                {
	                    description_heading.setVisibility(TextView.GONE);
	                }

	                if (description_line != null)
	                {
	                    description_line.setVisibility(TextView.GONE);
	                }

	                if (description_text != null)
                    {
                        description_text.setVisibility(TextView.GONE);
                    }
	            }
	        }
        } //DIALOG_TRACKINFO
		else if (dialog_id == DIALOG_GETTINGTRACKINFO)
		{
			// No pending item, for example after recreation once the fetch had finished, so the
			// progress dialog is removed on the handler's next turn.
			if (pendingItem != null)
			{
				final AudioItem audio_item = pendingItem;

			    // A live stream is only asked for metadata when its URL differs from lastFailedUrl.
			    // Otherwise the dialog opens with empty metadata.
			    if (audio_item.type.isLiveStream())
				{
			        if (isNewFailedUrl(audio_item.url))
					{
				        pendingItem = audio_item;

				        // Live streams get their status page fetched. On success showTrackInfo
				        // opens the dialog. The two listed errors record the URL in lastFailedUrl,
				        // so the next request for it skips the fetch and shows empty metadata.
				        MetadataFetchTask fetch_task = new MetadataFetchTask(new MetadataFetchTask.FetchListener()
				        {
				            @Override
				            public void onMetadataLoaded(StreamMetadata metadata)
				            {
				                showTrackInfo(audio_item, metadata);
				            }

				            // A missing status page, or one that is not a status page, is not
				            // asked for again.
				            @Override
				            public void onError(String url, int error)
				            {
				                if ((error == MetadataFetchTask.ERROR_NO_PAGE) || (error == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE))
				                {
				                    lastFailedUrl = url;
				                }
				            }

				        });
				        infoTask = fetch_task;

				        fetch_task.execute(new String[]{audio_item.url});
					}
				    else
				    {
				        showTrackInfo(audio_item, StreamMetadata.empty());
				    }
				}
			    else
			    {
				    pendingItem = audio_item;

				    // Non-stream items show the dialog when info has loaded. The TrackInfo itself
				    // is not passed on: showTrackInfo gets null metadata and fills the dialog from
				    // the item.
				    InfoCallback listener = new InfoCallback()
	                {
	                    @Override
	                    public void onInfoLoaded(TrackInfo info)
						{
	                        showTrackInfo(audio_item, null);
	                    }
	                };

				    // Bundled tracks are read through an AssetFileDescriptor. If opening it throws
				    // IOException, the fetch state is cleared and a toast says no metadata is
				    // available.
				    if (audio_item.isAsset())
					{
						AssetInfoTask asset_task = new AssetInfoTask(listener);
						infoTask = asset_task;

						try
	                    {
		                    String url = audio_item.url;
						    String folder = playlist.folder;

						    // asset files of a playlist live in its folder
						    if (folder != null && !"".equals(folder))
						    {
						        url = folder + "/" + url;
						    }

	                        asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
	                    }
						catch (IOException error)
						{
	                        error.printStackTrace();
	                        infoTask = null;
	                        pendingItem = null;

	                        if (handler != null)
	                        {
		                        handler.post(new Runnable()
		                        {
		                            @Override
		                            public final void run()
		                            {
		                                removeDialog(DIALOG_GETTINGTRACKINFO);
		                                Toast.makeText(Podcast34456.this, getString(R.string.no_audio_metadata_available, audio_item.title),
		                                        Toast.LENGTH_LONG).show();
		                            }
		                        });
	                        }
	                    }
					}
				    else
				    {
	                    // Other items are looked up by URL through CachedInfoTask.
	                    CachedInfoTask cached_task = new CachedInfoTask(listener);
	                    infoTask = cached_task;

	                    cached_task.execute(new String[]{audio_item.url});
				    }
				}
			}
			else
			{
				if (handler != null)
				{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								Podcast34456.this.removeDialog(DIALOG_GETTINGTRACKINFO);
							}
						});
				}
			}
	}
	} //onPrepareDialog()

    /**
     * A background colour of -1 is ignored and the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int background_color, int text_color)
	{
	    if (background_color != -1)
	    {
	        toolbarSwatch = background_color;
	    }
	} //onToolbarSwatchReady()

	/**
	 * Saves the dialog and refresh state that onCreate reads back under the same keys. The scroll
	 * position is read from the live view only while the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

	    if (pendingItem != null)
	    {
		    savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	} //onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	} //onRestoreInstanceState()

	@Override
	protected void onUserLeaveHint()
	{
	} //onUserLeaveHint()

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	} //onBackPressed()

	/**
	 * When coming back to an expandable list, the manager's stored status decides the next step.
	 * EXPANDED starts a new expand. SAVED reloads the file if it is younger than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

		PlaylistStatus status = Podcast34456_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	} //onRestart()

	@Override
	protected void onResume()
	{
		super.onResume();
	} //onResume()

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	} //onRetainCustomNonConfigurationInstance()

	/**
	 * The list position is saved on every pause, so setupList can restore it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingInstance = false;
	} //onPause()

	/**
	 * Handles only the return from the write-settings screen. The pending pair is copied first
	 * because ensureStoragePermission overwrites the fields. If writing is still not allowed, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	int pending_ringtone_type = pendingPermissionType;
	int pending_track_index = pendingItemIndex;

	    if (requestCode == REQUEST_WRITE_SETTINGS)
	    {
	        if (canWriteSettings())
	        {
	            if ((pending_ringtone_type != -1) && (pending_track_index != -1))
	            {
	                ensureStoragePermission(pending_ringtone_type, pending_track_index);
	            }
	        }
	        else
	        {
	            pendingPermissionType = -1;
	            pendingItemIndex = -1;
	        }
	    }

		super.onActivityResult(requestCode, resultCode, data);
	} //onActivityResult()

	/**
	 * Applies the stored ringtone request when the storage permission was granted. The request
	 * code is the group id passed to requestPermissions. The pending pair is cleared after every
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	int pending_track_index = pendingItemIndex;

		switch (requestCode)
		{
			case GROUP_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted
					setAsRingtone(pending_track_index, SOUNDTYPE_RINGTONE);
				}
			}

			break;


		case GROUP_SET_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
					// permission was granted
		            setAsRingtone(pending_track_index, SOUNDTYPE_NOTIFICATION_SOUND);
		        }
			}

		    break;


		case GROUP_SET_ALARM:
		{
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		    {
				// permission was granted
		        setAsRingtone(pending_track_index, SOUNDTYPE_ALARM_SOUND);
		    }
		}

		    break;


		default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
		} //switch

		pendingPermissionType = -1;
		pendingItemIndex = -1;
	} //onRequestPermissionsResult()

	/**
	 * Cancels any metadata fetch and drops the player reference before the base class destroys the
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
	        infoTask.cancel(true);
	        infoTask = null;
		}

	    pendingItem = null;
	    audioService = null;
		super.onDestroy();
	}

	/**
	 * Tears down in order. The playlist is saved unless the manager is already saving it. The sync
	 * is cancelled. The player is unbound. The adapter loses the cache. The cache state is saved
	 * while cacheService is still set. Then the cache is unbound and cleared, the receivers are
	 * unregistered and the view references are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable && !Podcast34456_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelled before cacheService is set to null below; a pass that is still running keeps
        // the service it read when it began.
        if (syncTask != null)
        {
           syncTask.cancel(true);
           syncTask = null;
        }

		// Also unbinds when only a bind was started, since bindService was already called in that
		// case.
		if (audioConnected || audioBinding)
	    {
	        unbindService(audioConnection);
	        audioConnected = false;
	        audioBinding = false;
	    }

		EpisodeAdapter adapter;

		if ((adapter = (EpisodeAdapter) recyclerView.getAdapter()) != null)
	    {
	        adapter.setCacheService(null);
	    }

        // Must run before cacheService is set to null below, or the save would get no service.
        AudioCacheService.saveCache(this, cacheService);

		if (cacheConnected || cacheBinding)
		{
	        unbindService(cacheConnection);
	        cacheConnected = false;
		    cacheBinding = false;
		    cacheService = null;
		}

		if (cacheReceiver != null)
		{
	        broadcastManager.unregisterReceiver(cacheReceiver);
		        cacheReceiver = null;
		}

	    if (audioReceiver != null)
	    {
	        broadcastManager.unregisterReceiver(audioReceiver);
		        audioReceiver = null;
		}

	    if (ringtoneReceiver != null)
	    {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
		        ringtoneReceiver = null;
		}

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

	    // Cleared so that setStatusText looks the title view up again next time. The progress loop
	    // stops posting once seekBar is null.
	    titleView = null;
	    seekBar = null;

        hideRefreshProgress();
	} //onStop()

	/**
	 * Supplies the audio_main layout as this screen's content.
	 */
	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	} //setContentView()

} //class Podcast34456
