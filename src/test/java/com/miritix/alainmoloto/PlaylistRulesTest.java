/*
 * Tests Playlist on its own, with no screen or service: a five-track playlist is built with chosen
 * shuffle and repeat modes and a current index, then advanced automatically or manually, or saved
 * to a file and read back. The save check compares every public instance field through reflection,
 * so a field added to Playlist or AudioItem is covered without changing the test.
 */
package com.miritix.alainmoloto;

import static com.miritix.alainmoloto.Playlist.RepeatMode.ALL_TRACKS;
import static com.miritix.alainmoloto.Playlist.RepeatMode.OFF;
import static com.miritix.alainmoloto.Playlist.RepeatMode.ONE_TRACK;
import static com.miritix.alainmoloto.Playlist.ShuffleMode.SEQUENTIAL;
import static com.miritix.alainmoloto.Playlist.ShuffleMode.SHUFFLE;
import static com.miritix.alainmoloto.Playlist.TrackAdvance.AUTOMATIC;
import static com.miritix.alainmoloto.Playlist.TrackAdvance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The playlist's rules the players and managers rest on: which track comes next, and what the
 * saved file keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Five local tracks, a to e, with no titles, descriptions or types; current sets where advance
     * starts.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"},
                null, null, null).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        // OFF: on to the end, where it stops.
        Playlist playlist = playlist(SEQUENTIAL, OFF, 3);
        // advance returns whether there is a next track; at index 4 with OFF it returns false and
        // the index stays 4.
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.advance(AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());

        // ONE_TRACK: a track that ended plays again; the user's "next" moves on.
        playlist = playlist(SEQUENTIAL, ONE_TRACK, 1);
        // AUTOMATIC is a track ending and MANUAL the user's next; ONE_TRACK repeats only on
        // AUTOMATIC.
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: from the last back to the first.
        playlist = playlist(SEQUENTIAL, ALL_TRACKS, 4);
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // SHUFFLE: from the current track every other one plays once; then OFF stops and
        // ALL_TRACKS starts the order again at the track that was current when shuffled.
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] {OFF, ALL_TRACKS}) {
            playlist = playlist(SHUFFLE, repeat, 2);
            playlist.shuffle();
            Set<Integer> played = new HashSet<>();
            // Four advances landing on four distinct indices in the set prove that no track came
            // twice.
            for (int i = 0; i < 4; i++) {
                assertTrue(playlist.advance(AUTOMATIC));
                played.add(playlist.getCurrentIndex());
            }
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 3, 4)), played);
            // The fifth advance goes on only under ALL_TRACKS.
            assertEquals(repeat == ALL_TRACKS, playlist.advance(AUTOMATIC));
            if (repeat == ALL_TRACKS) {
                assertEquals(2, playlist.getCurrentIndex());
            }
        }
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist original = playlist(SHUFFLE, ONE_TRACK, 1);
        // fill gives each String field its own name, e.g. title becomes "title"; the items get -0,
        // -1 and so on, so a swapped item would show.
        fill(original, "");
        // Two items get different track types so each type's round trip is checked.
        original.getItem(0).trackType = AudioItem.TrackType.STREAM;
        original.getItem(1).trackType = AudioItem.TrackType.PODCAST;
        for (int i = 0; i < original.size(); i++) {
            fill(original.getItem(i), "-" + i);
        }
        // Saved through one PlaylistFile and read through a fresh one, so nothing is shared in
        // memory.
        new Playlist.PlaylistFile(original).save(context, "round_trip.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round_trip.json");
        Playlist copy = file.parse(context);

        Map<String, Object> expected = fields(original);
        // A loaded playlist is not playing: the player state is not saved.
        expected.remove("playerState");
        Map<String, Object> actual = fields(copy);
        actual.remove("playerState");
        // Sorted maps make a mismatch show which field differs.
        assertEquals(expected, actual);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(original.size(), copy.size());
        for (int i = 0; i < original.size(); i++) {
            assertEquals(fields(original.getItem(i)), fields(copy.getItem(i)));
        }
    }

    // Sets every public String field to its own name.
    private static void fill(Object object, String suffix) throws IllegalAccessException {
        // getFields lists public fields, inherited ones too; static ones are skipped so constants
        // are left alone.
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.set(object, field.getName() + suffix);
            }
        }
    }

    private static Map<String, Object> fields(Object object) throws IllegalAccessException {
        // Every public instance field by name, sorted, so two objects compare field by field
        // through equals.
        Map<String, Object> fields = new TreeMap<>();
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.put(field.getName(), field.get(object));
            }
        }
        return fields;
    }
}
