/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. It records
 * progress as a LoadStatus in both a field and shared preferences, and reports each outcome with a
 * local broadcast. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a time.
 * onStartCommand catches CANCEL before queueing, sets the volatile cancelled flag and cancels
 * whatever loader or expander is in flight. The static currentPlaylist carries results between
 * requests: LOAD sets it, EXPAND reads it and replaces it with the expanded playlist, and SAVE
 * writes it out. Static helpers read the stored status so other components can query progress
 * without reaching the service instance.
 */
package com.mivorio.dev230101.app214349;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20760_PlaylistManager extends IntentService {

    /**
     * Namespaces the action strings and broadcast names; the extras use EXTRA_BASE, which has its
     * own prefix without the Audio20760 segment.
     */
    private static final String PREFIX          = "com.mivorio.dev230101.app214349.Audio20760.PlaylistManager.";

    private static final String ACTION_LOAD     = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";

    private static final String EXTRA_BASE              = "com.mivorio.dev230101.app214349.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME          = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_STATUS            = EXTRA_BASE + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID       = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE  = PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED   = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED   = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED    = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR    = BROADCAST_BASE + "ERROR";

    /**
     * Assigned in onCreate and used for every result broadcast, so broadcasts reach only receivers
     * registered with this process's LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; no shown code sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the current load or save so that CANCEL and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the in-flight expander so CANCEL and onDestroy can call cancel() on it while expand()
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
     * and broadcastError and the not-loaded broadcast send its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    public Audio20760_PlaylistManager() {
        super("Audio20760_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, otherwise the enum constant whose name
     * setStatus last stored.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus rc = LoadStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(pref != null && pref.contains(PREF_STATUS)) {
            rc = LoadStatus.valueOf(pref.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return(rc);
    }

    /**
     * True only for LOADING or EXPANDING, read from preferences rather than the instance field.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        if(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            return(true);
        } else{
            return(false);
        }
    }

    /**
     * Counts EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        if(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            return(true);
        } else{
            return(false);
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        if(readStatus(context) == LoadStatus.EXPANDING) {
            return (true);
        } else {
            return(false);
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; the loader is only marked cancelled when the
        // status is not SAVING and the loader is READING or WRITING.
        if(status != LoadStatus.SAVING) {
            if (loader != null && (loader.mode == Playlist.PlaylistFile.FileMode.READING || loader.mode == Playlist.PlaylistFile.FileMode.WRITING)) {
                loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
            }
        }
        // The expander is cancelled only while it is STARTED or EXPANDING, so a finished expander
        // is left untouched.
        if(expander != null && (expander.mode == Playlist.PlaylistExpander.ExpanderMode.STARTED || expander.mode == Playlist.PlaylistExpander.ExpanderMode.EXPANDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent rc = new Intent(ACTION_LOAD, null, context, Audio20760_PlaylistManager.class);
        rc.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check in loadPlaylist, so the file is accepted
        // however old; without this extra onHandleIntent would apply a one-day limit.
        rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(rc);
    }

    /**
     * Returns a playlist only on a fresh, uncancelled read and returns null otherwise; the stored
     * status records which case occurred. For example, with a limit of 86,400,000 ms and a file
     * timestamp 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rc = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // the load may have been cancelled while the file was being read
                if (loader.isCancelled() || loader.mode == Playlist.PlaylistFile.FileMode.ABORTED) {
                    // nothing to return
                } else{
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // when a limit is set.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist file exists but is too old
                        setStatus(LoadStatus.STALE);
                    } else{
                        // either file is not too old or no maximum age was given
                        rc = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent runs
                        // its cancellation check and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(rc);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return(rc);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast; an IOException takes the same path. Success stores SAVED and broadcasts the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        }
        if(error) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // commit() writes synchronously, so the stored status is updated when setStatus returns
        // and readStatus from any thread sees it.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static final String SHARED_PREF_NAME = "com.mivorio.dev230101.app214349.Audio20760.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor prefEdit = pref.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());
                prefEdit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included so receivers can tell which failure occurred;
        // filename and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Here we kick off the relevant action(s) depending on the intent type
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The check runs after the load returns, so a CANCEL that arrives mid-read reports
                // CANCELLED_LOADING even if a playlist was built. An expander left cancelled by an
                // earlier EXPAND on this instance also triggers this branch.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {		// success is only broadcast after the cancellation check
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on an uncancelled success.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }   else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, as well as when the loader
                    // ends as ABORTED; the status extra distinguishes them.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                // EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist;
                // with none, the request ends as ERROR_EXPANDING.
                Playlist unExpandedPlaylist = currentPlaylist;
                if(unExpandedPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if(unExpandedPlaylist != null) {playlistId = unExpandedPlaylist.id;}
                // Each id defaults to 0 when its extra is absent; the ids name the string-array
                // resources that are read and passed to the expander.
                final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int typesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                // Only an empty filename clears the flag; a null filename keeps it, and
                // savePlaylist then reports ERROR_SAVING.
                if("".equals(filename) ) {saveAfterExpand = false;}
                if(cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unExpandedPlaylist.id);
                    return;
                }  else if(unExpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand() runs, so a CANCEL arriving meanwhile
                        // can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            // Playlist-level metadata is copied from the unexpanded playlist onto
                            // the expander.
                            expander.artist = unExpandedPlaylist.artist;
                            expander.album = unExpandedPlaylist.album;
                            expander.genre = unExpandedPlaylist.genre;
                            expander.image = unExpandedPlaylist.image;
                            playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
                        }
                   }
                }
                if(expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {							// success is only broadcast after the cancellation check
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, while currentPlaylist is then
                    // set to the expanded one.
                    AudioService.onPlaylistExpanded(unExpandedPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpand) {			// done after the expanded playlist has been broadcast
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
                        // status no longer reads EXPANDED after this call.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Covers both missing resources and an expansion that produced no playlist.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with a null currentPlaylist the request ends as
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // the cancelled flag is not checked when saving
                savePlaylist(currentPlaylist, filename);

            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy, which is why CANCEL is acted on here
     * rather than waiting in the queue. super is still called, so the CANCEL intent is also queued
     * and reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept CANCEL here, before the intent is queued for onHandleIntent
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stop any load or expansion that is still running
                if(loader != null) {
                    loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which applies its own cancellation rules to
                // the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
