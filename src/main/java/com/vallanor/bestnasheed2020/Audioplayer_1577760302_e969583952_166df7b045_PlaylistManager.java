/*
 * Runs playlist jobs on the IntentService worker thread: loading a stored playlist file, expanding
 * the current playlist with tracks read from string-array resources, and saving a playlist to a
 * file. Each job moves a LoadStatus that is kept both in a field and in private SharedPreferences,
 * so other components can poll it through the static getStatus helpers without binding to the
 * service. Results go out as local broadcasts that carry the file name, playlist id or status
 * name. A loaded or expanded playlist becomes the shared static current playlist, which a later
 * expand or save works on. Cancel requests are caught in onStartCommand on the main thread so that
 * they can reach a job that is already running.
 */
package com.vallanor.bestnasheed2020;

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

public class Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager extends IntentService {
    /**
     * Actions are matched by exact string in onHandleIntent; of these, only the LOAD intent is
     * built in this class, by createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are shared by incoming intents and outgoing broadcasts; EXTRA_FILENAME, for
     * example, is read from LOAD, EXPAND and SAVE and written into the loaded, not-loaded, saved
     * and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.vallanor.bestnasheed2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.vallanor.bestnasheed2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.vallanor.bestnasheed2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vallanor.bestnasheed2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vallanor.bestnasheed2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vallanor.bestnasheed2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.vallanor.bestnasheed2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.vallanor.bestnasheed2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.vallanor.bestnasheed2020.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_LOADED = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager";
    private static final String PREFS_LAST_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Holds the store of the latest load or save; savePlaylist replaces it, so after a save it no
     * longer refers to an earlier load.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel request and never cleared in this class, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; broadcastLoaded and broadcastExpanded set it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager() {
        super("Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or store still running is marked cancelled when the service is torn down, except
        // while the status is SAVING, so a save being written is left to finish.
        if (this.status != LoadStatus.SAVING && this.playlistLoader != null &&
                ((this.playlistLoader.state == Playlist.PlaylistStore.StoreState.LOADING) ||
                        (this.playlistLoader.state == Playlist.PlaylistStore.StoreState.SAVING))) {
            this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.playlistExpander != null && ((this.playlistExpander.state == Playlist.PlaylistBuilder.BuildState.PENDING) ||
                (this.playlistExpander.state == Playlist.PlaylistBuilder.BuildState.RUNNING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a job already running on
        // the worker thread sees the flags at its next check; the cancel intent itself is still
        // queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (this.playlistExpander != null) this.playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null) return;

        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. A value of 0 or less turns the age check off (see
            // loadPlaylist).
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
            setStatus(LoadStatus.LOADING);

            // A missing or empty name fails before any store is created; when the name was null,
            // the error broadcast carries no file name extra.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, maxAge);
            // Checked after the load returns, so a cancel that arrives mid-load discards any
            // playlist already read and reports CANCELLED_LOADING instead.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // A null result covers stale, missing, failed and unreadable files; the status name
            // put into the broadcast tells them apart.
            if (p != null) {
                broadcastLoaded(p, filename);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            String filename, id = null;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            boolean save;
            Playlist p = null, originalPlaylist;
            setStatus(LoadStatus.EXPANDING);

            // Expansion works on the current playlist, so a load or setCurrentPlaylist must come
            // first; without one it fails at once, and the error carries no id.
            originalPlaylist = getCurrentPlaylist();
            if (originalPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            id = originalPlaylist.id;
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs EXTRA_SAVE set to true and a file name that is not empty; a null name
            // passes this check, and savePlaylist then reports ERROR_SAVING.
            save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

            if (this.cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
                return;
            } else {
                final Resources r = getResources();
                if (r != null) {
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // The builder keeps the original id and title, and author, description, image
                    // and link are copied onto it, so the expanded playlist differs from the
                    // original only by the tracks added from the four arrays.
                    this.playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                    files = r.getStringArray(filesResId);
                    titles = r.getStringArray(titlesResId);
                    descriptions = r.getStringArray(descriptionsResId);
                    trackTypes = r.getStringArray(trackTypesResId);

                    this.playlistExpander.author = originalPlaylist.author;
                    this.playlistExpander.description = originalPlaylist.description;
                    this.playlistExpander.imageUrl = originalPlaylist.imageUrl;
                    this.playlistExpander.link = originalPlaylist.link;
                    p = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel during the build wins over any result; a null result without a cancel,
            // which includes the case where no Resources were available, is reported as
            // ERROR_EXPANDING.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
                return;
            } else if (p == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, id);
                return;
            }

            setStatus(LoadStatus.EXPANDED);
            // AudioService gets the expanded playlist, as listeners do.
            AudioService.onPlaylistExpanded(p);
            // broadcastExpanded also makes p the current playlist, and the save runs only after
            // listeners have been told, so the expanded broadcast comes before the saved or error
            // broadcast.
            broadcastExpanded(p);
            if (save) savePlaylist(p, filename);
        } else if (ACTION_SAVE.equals(action)) {
            Playlist p;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            setStatus(LoadStatus.SAVING);
            // Saves whatever playlist is current when this intent is handled; with none,
            // savePlaylist reports ERROR_SAVING.
            p = getCurrentPlaylist();
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistLoader = new Playlist.PlaylistStore();
        Playlist p = null;
        try {
            // The time is taken before loading, so the age is measured from when the load began,
            // not from when it ended.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled or failed load returns null without changing the status, and the
            // caller's cancel check then decides what is reported.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.PlaylistStore.StoreState.FAILED) return null;
            long age = now - this.playlistLoader.timestamp;
            // Example: with maxAge 86,400,000 ms, a stored timestamp 25 hours old gives an age of
            // 90,000,000, above maxAge, so the status becomes STALE and null is returned. A
            // timestamp in the future, which gives a negative age, also counts as stale, while a
            // maxAge of 0 or less accepts any age.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(LoadStatus.STALE);
            } else {
                // Only a fresh playlist is built and passed to AudioService; it becomes the
                // current playlist later, in broadcastLoaded.
                p = new Playlist(this.playlistLoader, this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status so that receivers of the not-loaded broadcast can
            // tell it apart from a read error.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // A new store wraps p; because the status is already SAVING, onDestroy leaves this store
        // alone.
        this.playlistLoader = new Playlist.PlaylistStore(p);
        try {
            this.playlistLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every change is written through to preferences so the static query helpers see it from any
     * component.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        putStatus(PREFS_LAST_STATUS, newStatus);
    }
    private void putStatus(String key, LoadStatus newStatus) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = null;
        if (p == null || (e = p.edit()) == null) return;
        e.putString(key, newStatus.name());
        // commit writes synchronously, so once setStatus returns, a getStatus call that reads the
        // same preferences sees the new value.
        e.commit();
    }
    /**
     * Returns UNKNOWN until some job has stored a status; after that it returns the last stored
     * one, which may belong to a job that ended long ago.
     */
    static LoadStatus getStatus(ContextWrapper c) {
        final LoadStatus defaultStatus = LoadStatus.UNKNOWN;
        LoadStatus status = defaultStatus;
        SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(PREFS_LAST_STATUS)) {
            status = LoadStatus.valueOf(p.getString(PREFS_LAST_STATUS, defaultStatus.name()));
        }
        return status;
    }
    /**
     * These helpers read the stored status, so they answer even when no job is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == LoadStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        LoadStatus ls = getStatus(c);
        return ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        LoadStatus ls = getStatus(c);
        return ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING;
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1577760302_e969583952_166df7b045_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so this load accepts a stored file of any age.
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return i;
    }

    private void broadcastLoaded(Playlist p, String filename) {
        Intent i = null;
        if (p != null) {
            i = new Intent();
            i.setAction(BROADCAST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist from the broadcast
            // sees this playlist.
            setCurrentPlaylist(p);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }
        if (i != null) this.broadcastManager.sendBroadcast(i);
    }
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        i.putExtra(EXTRA_STATUS, this.status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }
    private void broadcastExpanded(Playlist p) {
        Intent i = null;
        if (p != null) {
            i = new Intent();
            i.setAction(BROADCAST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }
        if (i != null) this.broadcastManager.sendBroadcast(i);
    }
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }
    /**
     * Carries the status name so receivers can tell which job failed and why; the file name and id
     * are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string in this class, but not the EXTRA_
     * keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.vallanor.bestnasheed2020.Audioplayer_1577760302_e969583952_166df7b045.PlaylistManager" + ".";
    }

}
