/*
 * Every test begins with the grants setUp gives, and withdraws some before opening a screen when
 * it walks a refusal. select opens a row's long-press menu through longPress, finds the entry by
 * its label via entries, and clicks it. The receiver turns SetRingtoneService's local broadcasts
 * into the results list. assertSet checks that the file sits in the public folder and that
 * RingtoneManager's default for the type points at it. setSound bypasses the screens and starts
 * the service directly. tearDown stops the server setUp started.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the long-press menu of both
 * screens, with the device's grants (write settings, storage) given through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Both the actions and the extras carry this prefix; the receiver strips it from the action to
     * get the short name.
     */
    private static final String SERVICE = "com.miritix.alainmoloto.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    /**
     * Checked for null in tearDown, because serveOn8000 may give none.
     */
    private MediaServer server;
    /** The service's broadcasts: "RINGTONE_SET null" or "ERROR <message>". */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Device.serveOn8000();
        device = new Device();
        // Storage reports as mounted and is writable, so by default no grant is missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Write settings is allowed by default; the two permission tests turn it off before
        // opening a screen.
        setCanWrite(true);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An IntentFilter only matches when every category of the intent is in the filter, so
        // broadcasts carrying the default category need this line to get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, a RINGTONE_SET broadcast with no message becomes "RINGTONE_SET
                // null", because concatenating a null extra gives the text null.
                results.add(intent.getAction().substring(SERVICE.length())
                        + " " + intent.getStringExtra(SERVICE + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (null != server) {
            server.stop();
        }
    }

    @Test
    public void audio539335SetsRingtoneAndNotificationSoundFromBundledTones() throws Exception {
        Activity activity = open(Audio539335.class);
        // Rows 0 and 1 of Audio539335 are Tone A and Tone B, hence tone_a.wav as ringtone and
        // tone_b.wav as notification sound.
        select(activity, 0, R.string.audio_context_menu_ringtone);
        select(activity, 1, R.string.audio_context_menu_notification_sound);
        device.settle();
        // One result per selection, in the order the selections were made, neither with a message.
        assertEquals(Arrays.asList("RINGTONE_SET null", "RINGTONE_SET null"), results);
        assertSetFromAsset(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav");
        assertSetFromAsset(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "tone_b.wav");
    }

    @Test
    public void audio539377SetsAlarmFromBundledTone() throws Exception {
        Activity activity = open(Audio539377.class);
        // Row 0 of Audio539377 is Tone C, so its asset is tone_c.wav.
        select(activity, 0, R.string.audio_context_menu_alarm_sound);
        device.settle();
        assertEquals(Arrays.asList("RINGTONE_SET null"), results);
        assertSetFromAsset(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_c.wav");
    }

    @Test
    public void liveStreamAndPhonelessDeviceAreRefused() throws Exception {
        Activity activity = open(Audio539335.class);
        // Row 2 is Tone Radio, the live stream; the toast's text is formatted with the ringtone
        // label.
        select(activity, 2, R.string.audio_context_menu_ringtone);
        device.settle();
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // A null default shows that nothing was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Without a phone the ringtone entry is not offered; the other sounds still are.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The menu is opened again after the phone type changed, so it is built for a device
        // without a phone.
        List<String> entries = entries(longPress(activity, 0));
        assertFalse(entries.contains(activity.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(entries.contains(activity.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void audio539377WithoutWriteSettingsAsksAndNoDropsTheRequest() throws Exception {
        // Switched off before the screen opens, so the screen sees no write access.
        setCanWrite(false);
        Activity activity = open(Audio539377.class);
        select(activity, 0, R.string.audio_context_menu_alarm_sound);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // button2 is the dialog's negative button.
        confirm.findViewById(android.R.id.button2).performClick();
        device.settle();
        // No settings screen was started and no alarm was set.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void audio539335WalksWriteSettingsAndStoragePermissionToSetTheAlarm() throws Exception {
        setCanWrite(false);
        // Both grants are withdrawn, so the walk passes through both requests.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity activity = open(Audio539335.class);
        // Row 1 is Tone B, which is why tone_b.wav is expected as the alarm at the end.
        select(activity, 1, R.string.audio_context_menu_alarm_sound);
        // button1 is the positive button, which leads to the system settings screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        device.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // The user allows it on the system screen and comes back; storage is asked next.
        setCanWrite(true);
        // Delivers the settings screen's result back to the activity; the storage request it
        // triggers supplies the request code read next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Granted before the callback runs, so a permission check made inside it succeeds.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The test delivers the user's answer itself, calling the callback with the recorded code.
        activity.onRequestPermissionsResult(code,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        device.settle();
        assertEquals(Arrays.asList("RINGTONE_SET null"), results);
        assertSetFromAsset(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_b.wav");
    }

    @Test
    public void remoteFileIsDownloadedAndMissingFilesGiveError() throws Exception {
        // A second server on a free port, so the downloads do not depend on the one at port 8000.
        MediaServer other = MediaServer.start(0, new File("stubs/media"));
        String url = "http://localhost:" + other.getPort() + "/";
        try {
            // Three notification requests: an existing remote file, a plain name that is no URL,
            // and a remote file that does not exist.
            setSound(new AudioItem(url + "tone_b.wav", "B", "", AudioItem.TrackType.AUDIO));
            setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO));
            setSound(new AudioItem(url + "missing.wav", "Missing", "", AudioItem.TrackType.AUDIO));
            device.settle();
        } finally {
            other.stop();
        }
        // One result per request; the first one, the only success, must come first.
        assertEquals(3, results.size());
        assertEquals("RINGTONE_SET null", results.get(0));
        for (String error : results.subList(1, 3)) {
            // Each error message must name the missing file.
            assertTrue(error, error.startsWith("ERROR ") && error.contains("missing.wav"));
        }
        // The failures leave no file and keep the sound set before them.
        File remote = assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "tone_b.wav");
        // The saved copy matches the served file byte for byte, so the download was complete.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone_b.wav").toPath()),
                Files.readAllBytes(remote.toPath()));
        // No partial file for the missing name is left beside it.
        assertFalse(new File(remote.getParentFile(), "missing.wav").exists());
    }

    private void setSound(AudioItem item) {
        // The folder "audio" is the asset folder that assertSetFromAsset reads from.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "audio")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
    }

    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED is the refused state and MODE_ALLOWED the granted one for this app's uid
        // and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that Settings.System.canWrite reflects the shadowed mode, so a test fails here
        // rather than later.
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private Activity open(Class<? extends Activity> screen) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        device.settle();
        return activity;
    }

    /** Long-presses the row and returns the context menu it opens. */
    private ListView longPress(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row must already be laid out; otherwise the view holder is null and this throws.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu is expected to be an android.app.AlertDialog; its list holds the
        // entries.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> entries(ListView menu) {
        List<String> entries = new ArrayList<>();
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item's text is the entry label that select compares with.
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    private void select(Activity activity, int row, int entry) {
        ListView menu = longPress(activity, row);
        // Gives -1 when the label is absent, which the next line rejects.
        int index = entries(menu).indexOf(activity.getString(entry));
        assertTrue(index >= 0);
        // A null view and id 0 are enough for the menu to act on the position.
        menu.performItemClick(null, index, 0);
    }

    private void assertSetFromAsset(int type, String folder, String name) throws IOException {
        File file = assertSet(type, folder, name);
        try (InputStream in = app.getAssets().open("audio/" + name)) {
            // The buffer is sized from available(); the next assertion checks that one read fills
            // it.
            byte[] asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
        }
    }

    private File assertSet(int type, String folder, String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertTrue(file.isFile());
        // The default must be exactly the file URI of the copied file.
        assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        return file;
    }
}
