/*
 * Connects the shared display connection at startup and swaps a screen into one container each
 * time one of the three buttons is tapped.
 */
package com.weltenex.mpswifi;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Connects to the display named by the "direccion" preference and shows the main screen, with a
 * button for each of the three screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Falls back to the built-in address resource when no address has been saved.
        Conexion.getInstance().connect(getSharedPreferences("Preferencias", MODE_PRIVATE)
                .getString("direccion", getString(R.string.direccion_display)));

        findViewById(R.id.btnInicio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new MainFragment());
            }
        });
        findViewById(R.id.btnControl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new ControlFragment());
            }
        });
        findViewById(R.id.btnMensajes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two, the messages screen is obtained through getInstance rather
                // than built anew on each tap.
                show(MenssagesFragment.getInstance());
            }
        });
        // After re-creation the fragment manager restores the shown fragment itself, so showing
        // one here would replace it.
        if (savedInstanceState == null) {
            show(new MainFragment());
        }
    }

    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }
}
