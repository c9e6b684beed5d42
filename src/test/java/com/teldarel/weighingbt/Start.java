/*
 * Runs MainActivity under Robolectric as a command-line walk-through and prints what the screen
 * holds at each step. main hands the class to JUnitCore so the Robolectric runner builds the
 * Android environment, prints any failure traces and exits with 0 on success or 1 otherwise. start
 * drives the activity through the ScaleHost helpers in the order a user would take. printScreen
 * renders the view tree through the recursive print.
 */
package com.teldarel.weighingbt;

import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): Android's part, played by Robolectric. Boots MainActivity through its real
 * lifecycle and prints the screen; given -Dscale=READING, pairs a stand-in scale "Scale" over
 * Robolectric's Bluetooth shadows, switches the connection on (first with Bluetooth off), picks
 * "Scale" in the list, feeds READING as the scale's frames and switches off, printing the screen
 * after each step. Not a test: the tests do not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        printScreen(activity);
        // The property is empty by default, and then only the launch screen is printed.
        String reading = System.getProperty("scale", "");
        if (reading.isEmpty()) {
            return;
        }
        Switch connection = activity.findViewById(R.id.connectionState);
        System.out.println("> switch on, with Bluetooth off");
        // Bluetooth is still off here, so this shows the enable hint and leaves the switch off.
        connection.performClick();
        ScaleHost.idle();
        printScreen(activity);
        BluetoothDevice scale = ScaleHost.pairScale(controller);
        System.out.println("> Bluetooth on, \"Scale\" paired; switch on");
        connection.performClick();
        // Lists every row of the dialog the switch opened, each a name and then an address.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Paired Devices: " + list.getItemAtPosition(i));
        }
        System.out.println("> pick Scale");
        // Returns once the connecting thread's result has reached the screen.
        ScaleHost.pick("Scale");
        printScreen(activity);
        System.out.println("> the scale sends " + reading + " twelve times");
        // Twelve identical frames are what the tests need for the stable blue background.
        for (int i = 0; i < 12; i++) {
            // CR LF is added here, so READING is given without it.
            ScaleHost.feed(activity, scale, reading + "\r\n");
        }
        printScreen(activity);
        System.out.println("> switch off");
        // Closes the connection and ends the reader thread; the idle that follows shows the
        // Snackbar.
        connection.setChecked(false);
        ScaleHost.idle();
        printScreen(activity);
    }

    private static void printScreen(MainActivity activity) {
        System.out.println("--- screen ---");
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView());
        System.out.println("--------------");
    }

    private static void print(View view) {
        // Hidden views are skipped together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print with an empty name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Switch is tested before TextView because a Switch is also a TextView. Toolbar children
        // are left out because the title is printed on its own.
        if (view instanceof Switch) {
            System.out.println(name + ": [" + (((Switch) view).isChecked() ? "on" : "off") + "] " + ((Switch) view).getText());
        } else if (view instanceof TextView && !(view.getParent() instanceof androidx.appcompat.widget.Toolbar)) {
            // The mask drops the alpha byte, so an opaque 0xFF112233 prints as #112233.
            String color = view.getBackground() instanceof ColorDrawable
                    ? String.format(" (background #%06X)", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF) : "";
            System.out.println(name + ": \"" + ((TextView) view).getText() + "\"" + color);
        } else if (view instanceof AdView) {
            // The ad view is a leaf with no text, so only its laid-out size is shown.
            System.out.println(name + ": ad banner's place, " + view.getWidth() + "x" + view.getHeight() + " px");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
