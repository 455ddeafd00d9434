/*
 * Builds a playlist two ways. PlaylistFile reads or writes the JSON file, and PlaylistExpander
 * makes tracks from parallel arrays. Each has a volatile mode that another thread may set to
 * cancel. It is checked between units of work, so a cancelled run keeps whatever it had built. A
 * Playlist is made from either source and copies its track list, so later changes to the source's
 * list never reach it.
 */
package com.mivorio.dev230101.app214349;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file is one JSON object in the app's private files:
 * {"timestamp": milliseconds when saved, "id", "name", "artist", "album", "genre", "image",
 * "tracks": [{"file", "title", "description", "type"}, ...]}; a field that is null is left out.
 */
public class Playlist {
    final String id;
    final String name;
    final String artist;
    final String album;
    final String genre;
    final String image;
    final List<Track> tracks;

    /**
     * Takes the file's fields as they stand, so a cancelled or unfinished load gives a partial
     * playlist.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.artist, file.album, file.genre, file.image, file.tracks);
    }

    private Playlist(String id, String name, String artist, String album, String genre, String image, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.image = image;
        // The copy keeps the expander's or file's own list independent of this playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads and writes a playlist file. mode may be set to CANCELLED from another thread, and a
     * read then stops where it is.
     */
    static final class PlaylistFile {
        /**
         * IDLE before any call, READING or WRITING while working, DONE on success and ABORTED on
         * failure. CANCELLED is only set from outside.
         */
        enum FileMode { IDLE, READING, WRITING, DONE, CANCELLED, ABORTED }

        /**
         * Volatile, so a cancel set on another thread is seen by the loops in load.
         */
        volatile FileMode mode = FileMode.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        String id;
        String name;
        String artist;
        String album;
        String genre;
        String image;
        final List<Track> tracks = new ArrayList<>();

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            artist = playlist.artist;
            album = playlist.album;
            genre = playlist.genre;
            image = playlist.image;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return mode == FileMode.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for an unreadable one.
         * Returns early, with mode CANCELLED, when cancelled while reading.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel before the call reads nothing and leaves every field unset.
            if (isCancelled()) {
                return;
            }
            mode = FileMode.READING;
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Reads the whole file into memory in pieces of up to 4096 chars and checks for
                // cancel between pieces. It returns with mode still CANCELLED.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                // Missing "timestamp" or "tracks" throws JSONException, which becomes IOException
                // below. Missing optional fields read as null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                artist = json.optString("artist", null);
                album = json.optString("album", null);
                genre = json.optString("genre", null);
                image = json.optString("image", null);
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended, so a second load on the same object adds to the ones
                // already there. A cancel mid-array keeps the tracks added so far.
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                mode = FileMode.DONE;
            } catch (JSONException e) {
                mode = FileMode.ABORTED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                mode = FileMode.ABORTED;
                throw e;
            }
        }

        /** Stamps the file with the current time and writes it. */
        void save(Context context, String filename) throws IOException {
            // Only a JSONException sets ABORTED here. An IOException from the file propagates and
            // leaves mode WRITING.
            mode = FileMode.WRITING;
            // The stamp is set before writing, so the object holds the new time even when the
            // write then fails.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json's put removes the key when the value is null. That is how null fields
                // stay out of the file, and load reads them back as null.
                out.write(new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                        .put("artist", artist).put("album", album).put("genre", genre).put("image", image)
                        .put("tracks", array).toString());
                mode = FileMode.DONE;
            } catch (JSONException e) {
                mode = FileMode.ABORTED;
                throw new IOException("Unable to write playlist file " + filename, e);
            }
        }
    }

    /** Builds a playlist's tracks from four parallel arrays; cancel() stops it between tracks. */
    static final class PlaylistExpander {
        /**
         * CANCELLED is set only by cancel and, once set, expand never overwrites it.
         */
        enum ExpanderMode { STARTED, EXPANDING, EXPANDED, CANCELLED }

        volatile ExpanderMode mode = ExpanderMode.STARTED;
        private final String id;
        private final String name;
        String artist;
        String album;
        String genre;
        String image;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            mode = ExpanderMode.CANCELLED;
        }

        boolean isCancelled() {
            return mode == ExpanderMode.CANCELLED;
        }

        /** One track per file; a title, description or type missing from its array is null. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expand is kept. Otherwise mode goes from EXPANDING to EXPANDED.
            if (!isCancelled()) {
                mode = ExpanderMode.EXPANDING;
            }
            // Checks cancel before each track. For example, 3 files and 2 titles give a third
            // track with a null title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            if (!isCancelled()) {
                mode = ExpanderMode.EXPANDED;
            }
            return this;
        }

        /**
         * Can be called in any mode and copies the tracks present at that moment.
         */
        Playlist toPlaylist() {
            return new Playlist(id, name, artist, album, genre, image, tracks);
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }
    }
}
