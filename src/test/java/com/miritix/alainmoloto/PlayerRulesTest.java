/*
 * Checks two player rules on the Audio539377 screen: where the end of a track leads under each
 * repeat mode, set through the repeat indicator and the rows, and how TimeFormatter turns
 * milliseconds into text.
 */
package com.miritix.alainmoloto;

import static com.miritix.alainmoloto.AudioService.PlayerState.Playing;
import static com.miritix.alainmoloto.AudioService.PlayerState.Stopped;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the player's jobs rest on: what plays when a track ends, and how times read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerTest {

    public PlayerRulesTest() {
        // Every test here runs on the Audio539377 screen only.
        super("Audio539377");
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() throws Exception {
        open();
        int last = player.getPlaylist().size() - 1;
        // Off: the next track follows; the last one ends the playing.
        click(row(0));
        // Waiting 500, one tone's length, lets row 0 end; with repeat off the playlist moves to
        // index 1 and goes on playing.
        device.advance(500);
        assertEquals(Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(row(last));
        device.advance(500);
        assertEquals(Stopped, player.getState());
        assertEquals("No track selected", text(R.id.track_title));

        // One: the track plays again.
        click(R.id.indicator_repeat);
        // One click moves repeat from off to one track, so when row 1 ends the index must still be
        // 1.
        click(row(1));
        device.advance(500);
        assertEquals(Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(rowTitle(1), text(R.id.track_title));

        // All: the first track follows the last.
        click(R.id.indicator_repeat);
        // A second click gives all tracks, so when the last row ends the index wraps to 0.
        click(row(last));
        device.advance(500);
        assertEquals(Playing, player.getState());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals(rowTitle(0), text(R.id.track_title));
    }

    @Test
    public void timesReadAsMinutesAndSecondsThenHours() {
        // Negative input reads as 0:00, and 59999 truncates to 0:59 rather than rounding; hours
        // appear only from 3600000, with minutes then padded to two digits (36123000 is 10 h 2 min
        // 3 s).
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
