/*
 * Holds a playlist's metadata and tracks, and converts them to and from JSON. PlaylistStore owns a
 * JSONObject: PlaylistStore(Playlist) builds it, load fills it from an app file, save stamps the
 * time and writes it, and the Playlist(PlaylistStore, Context) constructor reads its fields back.
 * PlaylistBuilder collects tracks from parallel arrays, and build copies them into a new Playlist
 * unless cancel was called first. Both helpers expose volatile state so another thread can watch
 * their progress and cancel them.
 */
package com.vallanor.bestnasheed2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public final List<Track> tracks;

    /**
     * The list is used as given rather than copied; the field is final, but the list can still
     * change.
     */
    private Playlist(String id, String title, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist from a loaded store.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.data must have been set, either by load or by PlaylistStore(Playlist), or this
        // throws NullPointerException. Missing keys read as "".
        this(store.data.optString("id"), store.data.optString("title"), new ArrayList<Track>());
        author = store.data.optString("author");
        description = store.data.optString("description");
        imageUrl = store.data.optString("imageUrl");
        link = store.data.optString("link");
        JSONArray array = store.data.optJSONArray("tracks");
        // A store without a "tracks" array gives a playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.optJSONObject(i);
            tracks.add(new Track(t.optString("file"), t.optString("title"), t.optString("description"), t.optString("trackType")));
        }
    }

    /**
     * Reads and writes a playlist as an app file, with the time it was saved.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        public long timestamp;
        private JSONObject data;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            try {
                JSONArray array = new JSONArray();
                for (Track t : playlist.tracks) {
                    array.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("trackType", t.trackType));
                }
                // With org.json, putting a null value removes the key. So a null author is left
                // out here, and optString later reads it back as "".
                data = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("tracks", array);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancellation is checked before and after the file read; returning early leaves state
            // as it was.
            if (isCancelled()) return;
            state = StoreState.LOADING;
            // For a missing file, openFileInput throws FileNotFoundException, which leaves state
            // at LOADING.
            byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                in.readFully(bytes);
            }
            if (isCancelled()) return;
            try {
                data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Valid JSON without a numeric "timestamp" still ends as FAILED, and by then data
                // has already been replaced with it.
                timestamp = data.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // data must be set before saving, or the put below throws NullPointerException.
            if (isCancelled()) return;
            state = StoreState.SAVING;
            // The timestamp is stored in data, so it is written with the file. If the write fails,
            // state stays SAVING and timestamp keeps the new time.
            timestamp = System.currentTimeMillis();
            try {
                data.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = StoreState.DONE;
        }
    }

    /**
     * Builds a playlist from track arrays; build gives null once cancelled.
     */
    public static class PlaylistBuilder {
        public enum BuildState { PENDING, RUNNING, DONE }

        public volatile BuildState state = BuildState.PENDING;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        /**
         * Set by cancel, possibly from another thread, and read by build.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the count. A shorter titles, descriptions or trackTypes array throws
            // ArrayIndexOutOfBoundsException; extra entries in the longer arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            state = BuildState.RUNNING;
            Playlist p = null;
            // Cancellation is checked only once, so a cancel after this point still yields a
            // playlist. state ends DONE either way.
            if (!cancelled) {
                // The tracks are copied, so later addTracks calls do not change a playlist that
                // has already been built.
                p = new Playlist(id, title, new ArrayList<>(tracks));
                p.author = author;
                p.description = description;
                p.imageUrl = imageUrl;
                p.link = link;
            }
            state = BuildState.DONE;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
