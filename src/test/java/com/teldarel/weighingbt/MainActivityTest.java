/*
 * Drives MainActivity under Robolectric through a user's steps: launch, the Bluetooth-enable
 * request, the connection switch, the paired-device pick, readings fed through ScaleHost, speech,
 * logging and sharing. Each test gets a fresh activity from launch(). Each ends with stopReader(),
 * which switches off and waits up to five seconds for the reader thread. Readings travel from
 * ScaleHost.feed through the activity's reader thread to the main looper, so the helpers idle the
 * looper before they read views, the Snackbar or the menu. Assertions check both the screen and
 * package-visible fields such as stability, currentstablevalue and weightDbHelper.
 */
package com.teldarel.weighingbt;

import static com.teldarel.weighingbt.ScaleHost.feed;
import static com.teldarel.weighingbt.ScaleHost.idle;
import static com.teldarel.weighingbt.ScaleHost.pairScale;
import static com.teldarel.weighingbt.ScaleHost.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One frame as the scale sends it: a signed reading joined to its unit and ended by CR LF. The
     * screen shows it as "+0012.50 kg", with a space put before the unit.
     */
    private static final String FRAME = "+0012.50kg\r\n";
    /**
     * Weight background expected while readings change, as after the first frame or after a new
     * value.
     */
    private static final int GREEN = Color.rgb(76, 217, 100);
    /**
     * Weight background expected once the same reading has repeated long enough to count as
     * stable.
     */
    private static final int BLUE = Color.rgb(90, 200, 250);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so with Bluetooth off the activity has already
        // asked to enable it; the resume test reads that request at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopReader() throws Exception {
        // Switching off closes the stream, which ends the reader thread.
        connectionSwitch().setChecked(false);
        // The thread is null when a test never connected. The join waits at most five seconds, so
        // a stuck reader cannot hang the suite.
        if (activity.bluetoothIPThread != null) {
            activity.bluetoothIPThread.join(5000);
        }
    }

    private Switch connectionSwitch() {
        return activity.findViewById(R.id.connectionState);
    }

    private TextView weight() {
        return activity.findViewById(R.id.weightText);
    }

    private String logWindow() {
        return ((TextView) activity.findViewById(R.id.logText)).getText().toString();
    }

    private String snackbar() {
        // Runs the posted Snackbar and its animations first; without this its text view would not
        // be found yet.
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null means no Snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int menuItemId) {
        // Runs the item's action as a toolbar tap would; callers idle first so the menu is in
        // place.
        menu().performIdentifierAction(menuItemId, 0);
    }

    /**
     * Pairs, switches on and picks "Scale", and returns once the connecting thread's result has
     * reached the main thread, so callers can feed frames at once.
     */
    private BluetoothDevice connect() throws InterruptedException {
        BluetoothDevice scale = pairScale(controller);
        connectionSwitch().performClick();
        pick("Scale");
        return scale;
    }

    /**
     * Each feed waits for the reader to handle its frame, so times counts handled frames, not just
     * bytes written.
     */
    private void feedTimes(BluetoothDevice scale, String frame, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            feed(activity, scale, frame);
        }
    }

    private int background() {
        // Assumes the weight view's background is a plain colour, as it is once a reading has been
        // shown.
        return ((ColorDrawable) weight().getBackground()).getColor();
    }

    @Test
    public void launchShowsTheScreenWithAnEmptyLogAndTheMenu() {
        assertEquals("Weighing BT", activity.getSupportActionBar().getTitle());
        assertEquals("Connect", connectionSwitch().getText().toString());
        assertFalse(connectionSwitch().isChecked());
        assertEquals("", weight().getText().toString());
        assertEquals("Log", ((TextView) activity.findViewById(R.id.logButton)).getText().toString());
        assertEquals("", logWindow());
        assertNotNull(activity.findViewById(R.id.adView));
        // The menu is read only after the main looper has run its queued work.
        idle();
        // The three items are clear, share and the checkable speech toggle.
        assertEquals(3, menu().size());
        assertNotNull(menu().findItem(R.id.clearLogMenuItem));
        assertNotNull(menu().findItem(R.id.shareLogMenuItem));
        assertTrue(menu().findItem(R.id.speechSelect).isCheckable());
    }

    @Test
    public void resumeWithBluetoothOffAsksToEnableItAndTheAnswerSetsItsUse() {
        // Launching with Bluetooth off leaves a pending enable request; an OK answer marks the
        // adapter usable.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.blueToothAdapterStatus);

        // Each resume asks again while Bluetooth stays off, and a cancelled answer sets the flag
        // back to false.
        controller.pause().resume();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.blueToothAdapterStatus);
    }

    @Test
    public void switchOnListsPairedDevicesAndPickingOneConnectsOffTheMainThread() throws Exception {
        BluetoothDevice scale = pairScale(controller);
        connectionSwitch().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Paired Devices", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Each row is the device name, a space and its address, which ScaleHost.tap matches by
        // prefix.
        assertEquals("Scale 00:11:22:33:44:55", dialog.getListView().getItemAtPosition(0));

        // The scale answers late: the tap returns before the link is up, else a helper frees it.
        ShadowBluetoothSocket link = shadowOf(ScaleHost.socket(scale));
        // connect() on this socket now waits until unblockConnect is called.
        link.blockConnect();
        AtomicBoolean released = new AtomicBoolean();
        // Backstop: frees the link after three seconds if the test has not. If connecting ran on
        // the main thread, the check below then fails instead of the test hanging.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (released.compareAndSet(false, true)) {
                link.unblockConnect();
            }
        }).start();
        Set<Thread> connecting = ScaleHost.tap("Scale");
        // This succeeds only if tap came back within three seconds, before the link was up, which
        // shows that connecting left the main thread.
        assertTrue(released.compareAndSet(false, true));
        link.unblockConnect();
        // Waits for the connecting thread, then idles so its posted result updates the switch and
        // the Snackbar.
        ScaleHost.awaitThreads(connecting);
        assertEquals("Connected to Scale", snackbar());
        assertTrue(connectionSwitch().isChecked());
        assertTrue(activity.bluetoothIPThread.isAlive());
    }

    @Test
    public void switchEndsOffWhenItCannotConnectOrIsSwitchedOff() throws Exception {
        // Robolectric starts with Bluetooth off, so the first tap only shows a hint and the switch
        // falls back to off.
        connectionSwitch().performClick();
        assertEquals("Please Enable Bluetooth", snackbar());
        assertFalse(connectionSwitch().isChecked());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The resume lets the activity see the enabled adapter. With no bonded device, the next
        // tap asks for pairing.
        controller.pause().resume();
        connectionSwitch().performClick();
        assertEquals("Please pair Weighing Scale", snackbar());
        assertFalse(connectionSwitch().isChecked());

        BluetoothDevice scale = pairScale(controller);
        // The device's socket is closed first, so the attempt after the pick fails.
        ScaleHost.socket(scale).close();
        connectionSwitch().performClick();
        pick("Scale");
        assertEquals("Unable to Connect to Scale : Try Again", snackbar());
        assertFalse(connectionSwitch().isChecked());
    }

    @Test
    public void switchOffClosesTheConnectionAndStopsTheReader() throws Exception {
        BluetoothDevice scale = connect();
        // setChecked(false) runs the switch's listener just as a user's toggle would.
        connectionSwitch().setChecked(false);
        assertEquals("Bluetooth Connection Terminated", snackbar());
        assertFalse(connectionSwitch().isChecked());
        assertFalse(ScaleHost.socket(scale).isConnected());
        // The reader ends once its stream is closed; join gives it up to five seconds.
        activity.bluetoothIPThread.join(5000);
        assertFalse(activity.bluetoothIPThread.isAlive());
    }

    @Test
    public void readingsShowWithTheUnitGreenThenBlueOnceStable() throws Exception {
        BluetoothDevice scale = connect();
        // The first frame is a new value: it is shown with a space before the unit and marked as
        // changing.
        feed(activity, scale, FRAME);
        assertEquals("+0012.50 kg", weight().getText().toString());
        assertEquals(GREEN, background());

        // Eleven more identical frames, twelve in all, bring the stable blue.
        feedTimes(scale, FRAME, 11);
        assertEquals(BLUE, background());

        // A different value resets stability, so the view turns green again.
        feed(activity, scale, "+0013.00kg\r\n");
        assertEquals("+0013.00 kg", weight().getText().toString());
        assertEquals(GREEN, background());
    }

    @Test
    public void readerSkipsNoiseAndKeepsSignPointAndDigitsButValuesDigitsAlone() throws Exception {
        BluetoothDevice scale = connect();
        // Text before the sign is skipped. The shown value keeps the sign, zeros and point, while
        // the stored value comes from the digits alone, so -0001.50 becomes 150.
        feed(activity, scale, "ST,GS,-0001.50kg\r\n");
        assertEquals("-0001.50 kg", weight().getText().toString());
        assertEquals(150, activity.currentstablevalue);

        // Five frames arrive at once and the scale's link then drops: the reader reports it and stops.
        Thread link = new Thread(() -> {
            try {
                shadowOf(ScaleHost.socket(scale)).getInputStreamFeeder().write((FRAME + FRAME + FRAME + FRAME + FRAME).getBytes("US-ASCII"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        link.start();
        link.join();
        // With the burst read and no further input, the reader is expected to end by itself and
        // post the no-input Snackbar.
        activity.bluetoothIPThread.join(10000);
        assertFalse(activity.bluetoothIPThread.isAlive());
        assertEquals("Connection Issue with :Scale  No Input Detected", snackbar());
    }

    @Test
    public void speechChoiceIsKeptAndAStableReadingIsSpokenOnce() throws Exception {
        idle();
        // Turning speech on checks the item and stores the choice under "speech" in MySharedPref.
        select(R.id.speechSelect);
        assertTrue(menu().findItem(R.id.speechSelect).isChecked());
        assertTrue(activity.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getBoolean("speech", false));

        BluetoothDevice scale = connect();
        // Fourteen identical frames run well past stability, yet the reading is spoken only once.
        feedTimes(scale, FRAME, 14);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(1, tts.getSpokenTextList().size());
        assertEquals("+0012.50 kg", tts.getLastSpokenText());

        // A second activity reads the stored choice back into its own menu.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.speechSelect).isChecked());
        // select still acts on the first activity's menu. Unchecking there stores false, which is
        // read back with a default of true, so a missing key would fail.
        select(R.id.speechSelect);
        assertFalse(activity.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getBoolean("speech", true));
    }

    @Test
    public void logButtonStoresOnlyAStableReading() throws Exception {
        BluetoothDevice scale = connect();
        // Two frames are not yet stable, so the log button stores and shows nothing.
        feedTimes(scale, FRAME, 2);
        activity.findViewById(R.id.logButton).performClick();
        assertEquals("", logWindow());

        // With eleven frames in all the reading is stable, and one tap writes one row and one
        // window line.
        feedTimes(scale, FRAME, 9);
        activity.findViewById(R.id.logButton).performClick();
        ArrayList<WeightCaptureInstance> log = activity.weightDbHelper.getAllWeightCaptureInstanceFromLog();
        assertEquals(1, log.size());
        assertEquals("+0012.50 kg", log.get(0).getWeight());
        // The line is date, time and weight separated by spaces and ended by a newline; the regex
        // keeps the check free of the current clock.
        assertTrue(logWindow(), logWindow().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d \\+0012\\.50 kg\n"));
    }

    @Test
    public void shareSendsEveryLoggedLineAndClearEmptiesTheLog() {
        // Rows go straight into the database helper and the window is left untouched, so sharing
        // reads from the database.
        activity.weightDbHelper.addWeightCaptureInstanceToLog(new WeightCaptureInstance("01/02/2026", "09:00", "+0012.50 kg"));
        activity.weightDbHelper.addWeightCaptureInstanceToLog(new WeightCaptureInstance("01/02/2026", "09:05", "+0013.00 kg"));
        idle();
        select(R.id.shareLogMenuItem);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Now", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Log File of Weight Values", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is every row's display line in insertion order, each ending in a
        // newline.
        assertEquals("01/02/2026 09:00 +0012.50 kg\n01/02/2026 09:05 +0013.00 kg\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // The window gets a line too, so the test shows that clearing empties both the database
        // and the window.
        activity.addToLogWindow("01/02/2026 09:00 +0012.50 kg\n");
        select(R.id.clearLogMenuItem);
        assertEquals(0, activity.weightDbHelper.getAllWeightCaptureInstanceFromLog().size());
        assertEquals("", logWindow());
    }
}
