package com.weltenex.mpswifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, outside the default test run (mvn test -Dtest=AppLauncher): starts the display
 * stand-in, points the "direccion" preference at it, starts MainActivity under Robolectric, lets
 * the display's state arrive and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        DisplayStandIn display = new DisplayStandIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", 0).edit()
                .putString("direccion", display.address()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && display.getConnections().isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pantalla principal, conectada a " + display.address() + ":");
        print(activity.findViewById(R.id.contenedor));
        display.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + state + ((TextView) view).getText() + (view.isEnabled() ? "" : "  (desactivado)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
