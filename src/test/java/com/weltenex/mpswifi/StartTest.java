/*
 * Robolectric tests of the app's main screen against the websocket display: the displayed values
 * after connecting, navigation between the three screens, pull-to-refresh with and without a
 * connection, and how notifications become toasts. Each test acts through the inherited click,
 * view, text and pullToRefresh helpers. It waits with await or awaitSent for the asynchronous
 * websocket round trip before asserting.
 */
package com.weltenex.mpswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, connection, refresh and the device's notifications. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheDeviceStateAndReachesEveryScreen() {
        // The display starts with power true, brillo 7, msg_velocity 3, ipMode true and
        // hour_format false, so the expected texts follow from that state: brillo 7 shows as
        // "Nivel: 8" and msg_velocity 3 as "Nivel: 4", one more each.
        assertTrue(((CompoundButton) view(R.id.swEncender)).isChecked());
        assertEquals("Encendido", text(R.id.swEncender));
        assertEquals("Modo de configuración de IP: DHCP", text(R.id.ModoIP));
        assertEquals("Servidor NTP: pool.ntp.org", text(R.id.tServidorNTP));
        assertEquals("Estado: Sin conexión", text(R.id.tEstadoNTP));
        assertEquals("Zona horaria: -6", text(R.id.tZonaHoraria));
        assertEquals("Nivel: 8", text(R.id.tNivelBrillo));
        assertEquals("Nivel: 4", text(R.id.tNivelVelocidad));
        assertTrue(((CompoundButton) view(R.id.rb24Horas)).isChecked());
        assertEquals("No mostrar", text(R.id.swMostrarTemp));

        click(R.id.btnControl);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof ControlFragment);
        assertEquals("Display encendido", text(R.id.tEstadoDisplay));
        click(R.id.btnMensajes);
        // assertSame, not instanceof, because the messages screen is expected to be the single
        // instance getInstance returns.
        assertSame(MenssagesFragment.getInstance(), activity.getSupportFragmentManager().findFragmentById(R.id.contenedor));
        click(R.id.btnInicio);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof MainFragment);
        assertEquals("SSID: RelojLED-AP", text(R.id.tNombreWiFiAP));
    }

    @Test
    public void withoutTheDeviceEveryValueIsADashAndTheControlsAreOff() throws Exception {
        // Stopping the server drops the connection, and the dashes in the IP line mark the moment
        // the app has noticed it.
        display.stop();
        await(() -> text(R.id.tIP).equals("IP: -"));
        assertEquals("SSID: -", text(R.id.tNombreWiFiAP));
        assertEquals("Servidor NTP: -", text(R.id.tServidorNTP));
        assertEquals("Nivel: -", text(R.id.tNivelBrillo));
        for (int id : new int[]{R.id.swEncender, R.id.btnConfigurarWiFiSTA, R.id.rbManual, R.id.sbBrillo, R.id.btnBackColor, R.id.swMostrarHora}) {
            assertFalse(view(id).isEnabled());
        }
    }

    @Test
    public void pullToRefreshSendsRAndTheAnswerStopsTheSpinner() throws Exception {
        SwipeRefreshLayout layout = pullToRefresh();
        assertTrue(layout.isRefreshing());
        awaitSent("R");
        await(() -> !layout.isRefreshing());
    }

    @Test
    public void pullToRefreshWithTheSocketClosedStopsAtOnceAndSendsNothing() throws Exception {
        display.stop();
        await(() -> text(R.id.tIP).equals("IP: -"));
        // With no connection the spinner must already be off when pullToRefresh returns, and the
        // display's received list must stay empty.
        assertFalse(pullToRefresh().isRefreshing());
        assertTrue(display.received.isEmpty());
    }

    @Test
    public void aNotificationFromTheDeviceShowsAsAToastAndAPlainAnswerShowsNone() throws Exception {
        // The sync button is enabled only in manual mode. Clicking it sends an A command, whose
        // answer carries a notification beginning "Hora ajustada a ".
        click(R.id.rbManual);
        await(() -> view(R.id.btnSincronizarReloj).isEnabled());
        click(R.id.btnSincronizarReloj);
        await(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hora ajustada a "));

        // The answer to R carries no notification, so the toast count must stay at one.
        pullToRefresh();
        awaitSent("R");
        assertEquals(1, ShadowToast.shownToastCount());

        // On the messages screen the main screen is gone and shows nothing the device sends.
        click(R.id.btnMensajes);
        display.broadcast("{\"notification\":\"Aviso\"}");
        // The sleep lets the broadcast reach the app's socket thread before idle runs the
        // main-looper tasks it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
