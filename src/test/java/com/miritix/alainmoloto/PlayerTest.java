/*
 * Shared base of the player screen tests: it starts the media server once per class, gives each
 * test a new Device, launches the named screen as the launcher does, and closes it after the test.
 * Subclasses call open, or restart, before they touch activity or player, then drive the screen
 * through helpers for clicks, menus and touches. Each helper advances the device afterwards so
 * that work the action posted runs before anything is asserted.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * What the player tests share: the media server on localhost:8000 for the shipped playlists, the
 * device, and a screen launched as the launcher does, driven through its own views and menus.
 */
abstract class PlayerTest {

    // Held for the whole class, so port 8000 changes hands as seldom as can be.
    private static MediaServer server;
    /**
     * Whether startDevice may still try to start the server; stopServer sets it back for the next
     * class.
     */
    private static boolean waits = true;

    /**
     * Simple class name of the screen, resolved within this test's package.
     */
    final String screen;
    Device device;
    ActivityController<? extends Activity> controller;
    Activity activity;
    AudioService player;

    PlayerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void startDevice() throws Exception {
        if (null == server && waits) {
            server = Device.serveOn8000();
            // Another process's server is waited for once only.
            waits = null != server;
        }
        // A new Device for each test, so no device state carries over between tests.
        device = new Device();
    }

    // A screen left running would still hear the next test's broadcasts (LocalBroadcastManager is
    // one per process).
    @After
    public void closeScreen() {
        if (null != controller) {
            controller.pause().stop().destroy();
        }
    }

    @AfterClass
    public static void stopServer() {
        if (null != server) {
            server.stop();
            server = null;
        }
        // Set back so the next class tries the server again.
        waits = true;
    }

    /** Launches the screen and lets its playlist manager load and expand the playlist. */
    void open() throws Exception {
        // The class name is the package plus screen, e.g. com.miritix.alainmoloto.Audio539377.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage()
                        .getName() + "." + screen);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // Robolectric's setup takes the activity through create, start and resume, as a launch
        // does.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        player = device.service(AudioService.class.getName());
        device.settle();
        // A null playlist after settling means loading never finished; the message names the usual
        // cause.
        assertNotNull("no playlist: is the media server on localhost:8000?", player.getPlaylist());
    }

    /** Leaves the screen and starts it again in a new process: a new service, no memory. */
    void restart() throws Exception {
        // The old screen is closed and settled on the old Device before a new Device stands for
        // the new process.
        controller.pause().stop().destroy();
        device.settle();
        device = new Device();
        open();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row of the list at position, scrolled into view. */
    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Idles the main looper so the scroll's layout runs before the view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    void click(View view) throws Exception {
        view.performClick();
        // 100 of device time after each click lets work the click posted run before the test
        // asserts.
        device.advance(100);
    }

    void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        device.advance(100);
    }

    /** Whether the options menu, as it is opened now, shows the item checked. */
    boolean checked(int id) throws Exception {
        // The menu is rebuilt first, so its checked items show the current mode rather than the
        // one from when it was last built.
        activity.invalidateOptionsMenu();
        device.advance(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    /** Touches the seek bar at a fraction of its track, as a finger does. */
    void touch(SeekBar bar, float fraction) throws Exception {
        // x is the point at this fraction of the track between the paddings: with 10 padding on
        // each side and width 120, 0.6 gives 10 + 100 × 0.6 = 70.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down, then up, at the same point and time, at half the bar's height.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        device.advance(0);
    }
}
