package com.weltenex.mpswifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its user does: MainActivity under Robolectric, connected over a real websocket
 * to the display stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    DisplayStandIn display;
    MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        start(2);
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.pause().stop().destroy();
        display.stop();
    }

    /** Starts a display of this version and the app pointed at it; returns once its state shows. */
    void start(int version) throws Exception {
        Field instance = Conexion.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        display = new DisplayStandIn(version);
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", 0).edit()
                .putString("direccion", display.address()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drawing the first state may turn the power switch on, which sends E1 back: wait for its
        // answer too, so that it can't undo a test's first click.
        await(() -> text(R.id.tNombreWiFiAP).equals("SSID: RelojLED-AP") && display.sent == display.received.size() + 1);
        display.received.clear();
    }

    void restart(int version) throws Exception {
        tearDown();
        start(version);
    }

    /** Lets the device's answers reach the screen until the condition holds, for 15 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out; the device got " + display.received, System.currentTimeMillis() < end);
        }
    }

    /** Waits until the device got this command. */
    void awaitSent(String command) throws InterruptedException {
        await(() -> display.received.contains(command));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Pulls the screen down as a user does, which starts the spinner and calls its listener. */
    SwipeRefreshLayout pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = view(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return layout;
    }

    /** Opens the colour picker behind button, returns the colour it opened on and picks hex. */
    int pickColour(int button, String hex) {
        click(button);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        int opened = picker.getArguments().getInt("color");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        EditText hexField = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hexField.requestFocus();
        hexField.setText(hex);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }
}
