/*
 * Tests Audio20760_PlaylistManager, an IntentService whose LOAD, SAVE, EXPAND and CANCEL actions
 * and broadcasts are named from getPrefix(). Each run() executes one intent synchronously on a
 * fresh service, delivers its broadcasts and returns the last one. Tests then check that
 * broadcast's action and STATUS extra, the current playlist and the status read from shared
 * preferences. setUp records five broadcast actions on a fresh manager. It also clears the current
 * playlist, which is set through a static method, so one test's playlist cannot leak into another.
 */
package com.mivorio.dev230101.app214349;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BROADCAST = Audio20760_PlaylistManager.getPrefix() + "broadcast.";
    /**
     * Extra keys are spelled out in full, unlike broadcasts, which use getPrefix().
     */
    private static final String EXTRA = "com.mivorio.dev230101.app214349.PlaylistManager.extra.";
    private List<Intent> seen;
    private Application context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = (Application) Host.context();
        seen = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        Audio20760_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent request(String action) {
        return new Intent(Audio20760_PlaylistManager.getPrefix() + "action." + action);
    }

    /**
     * seen is cleared first, so the result belongs to this intent alone. setClass makes the intent
     * explicit. If nothing was broadcast, seen.get(-1) throws IndexOutOfBoundsException.
     */
    private Intent run(Intent intent) {
        seen.clear();
        intent.setClass(context, Audio20760_PlaylistManager.class);
        Robolectric.buildIntentService(Audio20760_PlaylistManager.class, intent).create().handleIntent().destroy();
        Host.idleMain();
        return seen.get(seen.size() - 1);
    }

    private static void assertBroadcast(String action, String status, Intent intent) {
        assertEquals(BROADCAST + action, intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * A one-track playlist with id "p1" and no image set, so a round trip must give image null.
     */
    private Playlist playlist() {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = "p1";
        file.name = "Mix";
        file.artist = "Artist";
        file.album = "Album";
        file.genre = "Jazz";
        file.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        return new Playlist(file, context);
    }

    @Test
    public void p1_p3_savedPlaylistLoadsBackAsTheCurrentOne() {
        Audio20760_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run(request("SAVE").putExtra(EXTRA + "FILENAME", "p1.json")).getAction());
        // Clearing the current playlist makes the following LOAD read back the saved file rather
        // than the object in memory.
        Audio20760_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audio20760_PlaylistManager.newLoadIntent(context, "p1.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio20760_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix Artist Album Jazz null", current.name + " " + current.artist + " " + current.album + " " + current.genre + " " + current.image);
        Playlist.Track track = current.tracks.get(0);
        assertEquals("a.mp3 A First audio", track.file + " " + track.title + " " + track.description + " " + track.type);
        assertEquals(1, current.tracks.size());
        // Loading must also hand the very same instance to AudioService.playlist.
        assertSame(current, AudioService.playlist);
        assertEquals(LoadStatus.FRESH, Audio20760_PlaylistManager.readStatus(context));
    }

    @Test
    public void p1_missingStaleUnreadableAndUnnamedFiles() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(Audio20760_PlaylistManager.newLoadIntent(context, "none.json")));

        new Playlist.PlaylistFile(playlist()).save(context, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE, so it must be reported
        // STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE",
                run(request("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A file whose JSON lacks a timestamp must fail as ERROR_LOADING under
            // PLAYLIST_NOT_LOADED.
            out.write("{\"id\": \"no timestamp\"}".getBytes());
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(Audio20760_PlaylistManager.newLoadIntent(context, "bad.json")));
        // An empty file name yields the generic ERROR broadcast instead, with the same
        // ERROR_LOADING status.
        assertBroadcast("ERROR", "ERROR_LOADING", run(Audio20760_PlaylistManager.newLoadIntent(context, "")));
    }

    private Intent expand() {
        // The four resource ids are framework string arrays. p2 reads the file and title arrays
        // back to compute expected tracks.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
    }

    @Test
    public void p2_expandsTheCurrentPlaylistAndSavesIt() {
        // With no current playlist, expansion fails with ERROR_EXPANDING.
        assertBroadcast("ERROR", "ERROR_EXPANDING", run(expand()));

        Audio20760_PlaylistManager.setCurrentPlaylist(playlist());
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        // EXPANDED must come before SAVED, and both must carry over from the one run.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", seen.get(0).getAction());
        assertEquals("p1", seen.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", seen.get(1).getAction());
        String[] files = context.getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist current = Audio20760_PlaylistManager.getCurrentPlaylist();
        // The list has exactly files.length entries, so expansion replaces the single original
        // track rather than appending. Entry 1 takes index 1 of each array, and the playlist's
        // artist survives.
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[1], current.tracks.get(1).file);
        assertEquals(context.getResources().getStringArray(android.R.array.phoneTypes)[1], current.tracks.get(1).title);
        assertEquals("Artist", current.artist);
    }

    @Test
    public void p3_saveNeedsAName() {
        Audio20760_PlaylistManager.setCurrentPlaylist(playlist());
        // An empty FILENAME must be refused as ERROR_SAVING even with a current playlist.
        assertBroadcast("ERROR", "ERROR_SAVING", run(request("SAVE").putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void p4_cancelledServiceReportsLoadAndExpansionCancelled() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(context, "c.json");
        // CANCEL goes through startCommand, and idleAll lets the worker handle it. Later requests
        // are fed to this same instance through onHandleIntent, so they see its cancelled state.
        Audio20760_PlaylistManager service = Robolectric.buildService(Audio20760_PlaylistManager.class, request("CANCEL"))
                .create().startCommand(0, 1).get();
        Host.idleAll();
        service.onHandleIntent(Audio20760_PlaylistManager.newLoadIntent(context, "c.json"));
        Host.idleMain();
        // seen is not cleared here, so index 0 is the load's broadcast; the CANCEL itself
        // broadcast none of the recorded actions.
        assertBroadcast("ERROR", "CANCELLED_LOADING", seen.get(0));
        assertNull(Audio20760_PlaylistManager.getCurrentPlaylist());

        Audio20760_PlaylistManager.setCurrentPlaylist(playlist());
        service.onHandleIntent(expand());
        Host.idleMain();
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", seen.get(1));
        // Exactly two broadcasts: one per cancelled request, none extra.
        assertEquals(2, seen.size());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio20760_PlaylistManager.readStatus(context));
    }

    @Test
    public void p5_queriesFollowTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        String[] expected = {"true false false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the query methods right after read the new value.
            // The message argument names the status that failed.
            context.getSharedPreferences(Audio20760_PlaylistManager.SHARED_PREF_NAME, 0).edit().putString("STATUS", statuses[i]).commit();
            // Expected mapping: LOADING is loading only, EXPANDING is all three, SAVING is saving
            // only, FRESH is none.
            assertEquals(statuses[i], expected[i], Audio20760_PlaylistManager.isLoading(context) + " "
                    + Audio20760_PlaylistManager.isExpanding(context) + " " + Audio20760_PlaylistManager.isSaving(context));
        }
    }
}
