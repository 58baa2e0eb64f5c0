/*
 * Drives the control screen against the test display. Each test taps a control and waits for the
 * command the display receives, and where the screen follows the display it also waits for the
 * answer to come back. The start override opens the control screen after the initial state
 * arrives, so both setUp and restart land there.
 */
package com.weltenex.mpswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The control screen: its state, commands and Wi-Fi dialog. */
public class ControlScreenTest extends AppTestBase {

    @Override
    void start(int version) throws Exception {
        super.start(version);
        click(R.id.btnControl);
    }

    @Test
    public void controlScreenShowsTheStateAndSwitchesPowerByTap() throws Exception {
        assertEquals("Display encendido", text(R.id.tEstadoDisplay));
        assertEquals(7, ((SeekBar) view(R.id.sbBrillo)).getProgress());
        assertTrue(((CompoundButton) view(R.id.rb24Horas)).isChecked());
        assertTrue(((CompoundButton) view(R.id.rbVistaUnaLinea)).isChecked());
        assertFalse(((CompoundButton) view(R.id.swMostrarTemp)).isChecked());
        assertTrue(view(R.id.rlHora).isEnabled());

        // The label changes at once on the tap, while the controls are disabled only after the
        // display answers, hence the await.
        click(R.id.swEncender);
        assertEquals("Display apagado", text(R.id.tEstadoDisplay));
        awaitSent("E0");
        await(() -> !view(R.id.rlHora).isEnabled() && !view(R.id.sbBrillo).isEnabled());
        // The power switch stays usable while off, otherwise the display could not be switched
        // back on.
        assertTrue(view(R.id.swEncender).isEnabled());
        click(R.id.swEncender);
        awaitSent("E1");
        await(() -> view(R.id.rlWifi).isEnabled());

        pullToRefresh();
        awaitSent("R");
        // The refresh sends R, and the spinner is already stopped once the command is out.
        assertFalse(((SwipeRefreshLayout) view(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void controlScreenSendsTheDisplaySettings() throws Exception {
        SeekBar brillo = view(R.id.sbBrillo);
        brillo.setProgress(2);
        // setProgress alone sends nothing; the command goes out when the touch is released.
        shadowOf(brillo).getOnSeekBarChangeListener().onStopTrackingTouch(brillo);
        awaitSent("D2");
        SeekBar velocidad = view(R.id.sbVelocidad);
        velocidad.setProgress(8);
        shadowOf(velocidad).getOnSeekBarChangeListener().onStopTrackingTouch(velocidad);
        awaitSent("V8");
        pickColour(R.id.btnTextoSuperior, "FF8040");
        // The expected numbers match each 8-bit channel divided by 17 and truncated, then packed
        // as red, green, blue into 12 bits: FF8040 gives 15, 7, 3, that is 0xF73 = 3955. The 240
        // and 0 are the unchanged bottom and background colours.
        awaitSent("C3955,240,0");
        click(R.id.rb12Horas);
        awaitSent("H1");
        click(R.id.rbVistaDosLineas);
        awaitSent("P1");
        click(R.id.rbAlternado);
        awaitSent("F1");
        click(R.id.swMostrarTemp);
        // The three digits are the hour, temperature and date flags, and only temperature changed,
        // from 0 to 1.
        awaitSent("B111");
        await(() -> Conexion.getInstance().enable_temp);
        // Comparing the whole list also proves that redrawing after each answer sent no extra
        // command.
        assertEquals(Arrays.asList("D2", "V8", "C3955,240,0", "H1", "P1", "F1", "B111"), display.received);
        assertTrue(((CompoundButton) view(R.id.rbAlternado)).isChecked());
        assertEquals(8, velocidad.getProgress());
    }

    @Test
    public void clockRowSendsThePhoneTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("HHmmssddMMyy");
        // Stamps taken on both sides of the tap let the test pass when the second ticks over
        // during it.
        String before = "A" + format.format(new Date());
        click(R.id.rlHora);
        String after = "A" + format.format(new Date());
        await(() -> !display.clock.isEmpty());
        String sent = display.received.get(0);
        assertTrue(sent, sent.equals(before) || sent.equals(after));
    }

    @Test
    public void wifiRowSendsTheAccessPointNameAndPassword() throws Exception {
        click(R.id.rlWifi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RelojLED-AP", ((TextView) dialog.findViewById(R.id.etSSID)).getText().toString());
        type(dialog, R.id.etSSID, "RelojSala1");
        type(dialog, R.id.etPassword, "clave1234");
        dialog.findViewById(R.id.btnAceptar).performClick();
        awaitSent("WRelojSala1,clave1234");
        await(() -> Conexion.getInstance().wifi_name.equals("RelojSala1"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wifiRowRefusesShortNameOrPassword() throws Exception {
        click(R.id.rlWifi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.etSSID, "Corta");
        type(dialog, R.id.etPassword, "clave1234");
        dialog.findViewById(R.id.btnAceptar).performClick();
        // "Corta" has 5 characters, below the 8 this dialog requires.
        assertEquals("El SSID debe contener de 8 a 18 caracteres", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etSSID, "RelojSala1");
        type(dialog, R.id.etPassword, "clave");
        dialog.findViewById(R.id.btnAceptar).performClick();
        assertEquals("La contraseña debe contener de 8 a 18 caracteres", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The pause gives any stray command time to reach the display before the check that none
        // did.
        Thread.sleep(100);
        assertTrue(display.received.isEmpty());
    }
}
