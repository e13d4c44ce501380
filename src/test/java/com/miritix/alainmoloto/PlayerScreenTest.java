/*
 * Runs each player job against two screens, Audio539335 and Audio539377, opened fresh before every
 * test through PlayerTest.open. Each case drives the screen only through its views, rows and
 * menus, then checks the service's state, the controls shown and, for the modes, the values stored
 * in that screen's preferences file. The parameters pair each screen with its toolbar title and
 * the name of its preferences file, since that name is not the screen's class name.
 */
package com.miritix.alainmoloto;

import static com.miritix.alainmoloto.AudioService.PlayerState.Paused;
import static com.miritix.alainmoloto.AudioService.PlayerState.Playing;
import static com.miritix.alainmoloto.AudioService.PlayerState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the player, from each screen as the app starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest extends PlayerTest {

    /**
     * The {0} pattern labels each run with the screen's class name; each row holds the screen, its
     * toolbar title and its preferences file name, in the constructor's order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio539335", "Music", "com.example.audioplayer.AudioActivity"},
                {"Audio539377", "More music", "com.miritix.alainmoloto.AudioActivity"}});
    }

    /**
     * The toolbar title this run's screen must show.
     */
    private final String title;
    /**
     * The SharedPreferences file where this screen stores its shuffle and repeat modes.
     */
    private final String prefsName;

    public PlayerScreenTest(String screen, String title, String prefsName) {
        super(screen);
        this.title = title;
        this.prefsName = prefsName;
    }

    @Before
    public void launch() throws Exception {
        open();
    }

    /**
     * Opened with mode 0; null means the key was never written.
     */
    private String stored(String key) {
        return activity.getSharedPreferences(prefsName, 0).getString(key, null);
    }

    // The row of the podcast's first episode, a remote file.
    private int episode() {
        // Found by URI rather than by a fixed row number, because the row depends on where
        // expansion put the feed's episodes.
        return player.getPlaylist().indexOf(Device.SERVER + "tone_b.wav");
    }

    @Test
    public void opensWithItsTracksAndControls() throws Exception {
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Playlist playlist = player.getPlaylist();
        // The playlist id is the launching screen's class name, which ties the playlist to that
        // screen.
        assertEquals(activity.getClass().getName(), playlist.id);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        assertEquals(playlist.getItem(0).title, rowTitle(0));
        assertEquals("No track selected", text(R.id.track_title));
        // Before any track is chosen, play is shown and pause hidden; the two buttons swap as the
        // state changes.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(Stopped, player.getState());
    }

    @Test
    public void playsATappedRow() throws Exception {
        String track = rowTitle(1);
        click(row(1));
        assertEquals(Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(track, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The tones last half a second.
        assertEquals(500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(TimeFormatter.format(500), text(R.id.time_total));
        // Only the playing row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pausesAndResumes() throws Exception {
        // Play with nothing selected starts the first row, as the title check shows.
        click(R.id.play);
        assertEquals(Playing, player.getState());
        assertEquals(rowTitle(0), text(R.id.track_title));
        click(R.id.pause);
        assertEquals(Paused, player.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The position is read after pausing and must not move over 500, so the player itself is
        // held and not just the button swapped.
        int pausedAt = player.getCurrentPosition();
        device.advance(500);
        assertEquals(pausedAt, player.getCurrentPosition());
        // After 500 the paused time is in the hidden phase of its blink.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Leaving the screen stops the blink; coming back while paused starts it again.
        controller.pause().stop();
        // Across two ticks of 500 off screen the time stays shown both times, so the blink is not
        // running.
        for (int tick = 0; tick < 2; tick++) {
            assertTrue(shown(R.id.time_current));
            device.advance(500);
        }
        controller.start().resume();
        // The blink's phase after coming back is not fixed, so one hidden reading in two ticks is
        // enough.
        boolean hidden = false;
        for (int tick = 0; tick < 2; tick++) {
            device.advance(500);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);

        click(R.id.play);
        assertEquals(Playing, player.getState());
        // Playing resumes past the point where it paused, not from zero.
        assertTrue(player.getCurrentPosition() > pausedAt);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopsFromTheMenu() throws Exception {
        click(row(0));
        // Stop must reset the title, the time text and the seek bar, not just the state.
        menu(R.id.stop);
        assertEquals(Stopped, player.getState());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void goesToTheNextAndPreviousTrack() throws Exception {
        click(row(0));
        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(Playing, player.getState());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // Prev from index 1 goes back to 0 and keeps playing.
        click(R.id.prev);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals(Playing, player.getState());
        assertEquals(rowTitle(0), text(R.id.track_title));
    }

    @Test
    public void seeksWithTheSeekBar() throws Exception {
        click(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // 0.6 of the bar lands near 300 of 500; the bounds 200 to 400 accept whatever value nearby
        // the bar's own mapping gives.
        touch(bar, 0.6f);
        int position = bar.getProgress();
        assertTrue("at " + position, position > 200 && position < 400);
        // The seek must reach both the player and the time label, not just the bar.
        assertEquals(position, player.getCurrentPosition());
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void shufflesAndRemembersIt() throws Exception {
        ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The filter before the click is the off look, so any different filter after it shows
        // shuffle on.
        ColorFilter off = indicator.getColorFilter();
        click(indicator);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, indicator.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        // The mode is stored under its enum name.
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));

        // restart gives a new service with no memory, so the mode can come back only from the
        // preferences file.
        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Turned off from the menu this time, which must update both the checked item and the
        // stored value.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    @Test
    public void repeatsAndRemembersIt() throws Exception {
        ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Each click moves repeat one step along off, one track, all tracks.
        click(indicator);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The indicator's drawable shows the one-track mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(indicator.getDrawable()).getCreatedFromResId());
        click(indicator);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));

        // As with shuffle, only the stored value can bring all tracks back.
        restart();
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_off));
        assertEquals("OFF", stored("REPEAT_MODE"));
    }

    @Test
    public void sharesWhatIsPlayingAndALongPressedTrack() throws Exception {
        // The episode is a remote file, so its share text puts the URI after the title.
        int episode = episode();
        click(row(episode));
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 1: Tone B " + Device.SERVER + "tone_b.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The long-press menu of the first row, its share entry.
        row(0).performLongClick();
        device.advance(100);
        // The long press opens an AlertDialog; its share entry is picked by group id 4, not by its
        // position in the list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (4 == ((MenuItem) entries.getItem(i)).getGroupId()) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        device.advance(100);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A local track's share text has no URI after the title.
        assertEquals("Listening to " + rowTitle(0), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheErrorOfATrackThatCannotBePlayed() throws Exception {
        // The first episode cannot be fetched; the second breaks off after a tenth of a second.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Device.SERVER + "tone_b.wav"),
                new IOException("Connection refused"));
        // MediaInfo(500, 10) is a 500-long track with a preparation delay of 10; the error at
        // offset 100 comes after playback has begun.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(500, 10);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.SERVER + "tone_c.wav"), broken);

        int episode = episode();
        // A failed fetch and a failure during play must end alike: stopped, the error in the
        // title, play shown. The wait of 200 is past the error at 100.
        for (int row : new int[]{episode, episode + 1}) {
            String track = rowTitle(row);
            click(row(row));
            device.advance(200);
            assertEquals(Stopped, player.getState());
            assertEquals("Unable to play " + track, text(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
    }
}
