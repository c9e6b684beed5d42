package com.teldarel.weighingbt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The host's part for the start and the tests: a scale "Scale" paired over Robolectric's Bluetooth
 * shadows, the user's pick in the "Paired Devices" list, and the scale's frames.
 */
final class ScaleHost {

    private ScaleHost() {
    }

    /** Turns Bluetooth on, pairs the scale and resumes the activity, as a user back from Settings. */
    static BluetoothDevice pairScale(ActivityController<MainActivity> controller) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("Scale");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
        controller.pause().resume();
        return scale;
    }

    /**
     * Taps the first item of the "Paired Devices" list that starts with the device's name, and
     * waits until the connecting thread has handed its result to the main thread.
     */
    static void pick(String name) throws InterruptedException {
        awaitThreads(tap(name));
    }

    /** Taps the device's item; returns the threads that the tap started and that still run. */
    static Set<Thread> tap(String name) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(name + " ")) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        return started;
    }

    /** Waits for these threads to end, then runs what they posted to the main thread. */
    static void awaitThreads(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            thread.join(5000);
        }
        idle();
    }

    static BluetoothSocket socket(BluetoothDevice scale) throws IOException {
        return scale.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Sends one frame and waits until the reader has dealt with it: it either raises the stability
     * count, or posts to the screen (a new value, which resets the count first, or a stable one).
     */
    static void feed(MainActivity activity, BluetoothDevice scale, String frame) throws Exception {
        int stability = activity.stability;
        shadowOf(socket(scale)).getInputStreamFeeder().write(frame.getBytes("US-ASCII"));
        long end = System.currentTimeMillis() + 5000;
        while ((activity.stability == stability || activity.stability == 0)
                && shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        idle();
    }

    /** Runs what is due on the main thread, the Snackbar's animations included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
