package com.weltenex.mpswifi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start, outside the default test run (mvn test -Dtest=AppLauncher): AppTestBase starts
 * the display stand-in, points the "direccion" preference at it, starts MainActivity under
 * Robolectric and lets the display's state arrive; this prints what the main screen shows.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() {
        System.out.println("Pantalla principal, conectada a " + display.address() + ":");
        print(activity.findViewById(R.id.contenedor));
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
