/*
 * Checks the main screen's controls end to end against the test display. Each tap or dialog must
 * send one exact command string, and the screen must then show what the display reports back. The
 * dialog tests also pin the order of validation, since only the first failing field's toast
 * appears and nothing is sent while any check fails. The helpers open a dialog by tapping its
 * button and press its accept button.
 */
package com.weltenex.mpswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The controls of the main screen, and the rules they rest on. */
public class MainScreenTest extends AppTestBase {

    /**
     * Returns the most recently shown dialog, which is the one the tap just opened.
     */
    private AlertDialog open(int button) {
        click(button);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void accept(AlertDialog dialog) {
        dialog.findViewById(R.id.btnAceptar).performClick();
    }

    @Test
    public void powerSwitchSendsE0AndE1AndTheControlsFollowIt() throws Exception {
        click(R.id.swEncender);
        awaitSent("E0");
        await(() -> text(R.id.swEncender).equals("Apagado"));
        // Samples from each group of settings; every one listed is disabled while the display is
        // off.
        for (int id : new int[]{R.id.btnConfigurarNTP, R.id.rbManual, R.id.rb12Horas, R.id.sbBrillo, R.id.btnTextoSuperior, R.id.rbAlternado, R.id.swMostrarFecha}) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(view(R.id.swEncender).isEnabled());
        click(R.id.swEncender);
        awaitSent("E1");
        await(() -> view(R.id.sbBrillo).isEnabled() && view(R.id.rbManual).isEnabled());
    }

    @Test
    public void wifiStationDialogSendsTheStaticSettings() throws Exception {
        // The dialog opens on the display's current mode, DHCP here.
        AlertDialog dialog = open(R.id.btnConfigurarWiFiSTA);
        assertTrue(((CompoundButton) dialog.findViewById(R.id.rbDHCP)).isChecked());
        dialog.findViewById(R.id.rbStatic).performClick();
        type(dialog, R.id.etSSID, "CasaRed");
        type(dialog, R.id.etPassword, "secreto1");
        type(dialog, R.id.etIP, "10.0.0.50");
        type(dialog, R.id.etSubnet, "255.255.255.0");
        type(dialog, R.id.etGateway, "10.0.0.1");
        accept(dialog);
        // Field order is SSID, password, 0 for static, IP, then gateway before subnet, which
        // differs from the order of the dialog's fields.
        awaitSent("WiFi_STA=CasaRed,secreto1,0,10.0.0.50,10.0.0.1,255.255.255.0");
        await(() -> text(R.id.tIP).equals("IP: 10.0.0.50"));
        assertEquals("SSID: CasaRed", text(R.id.tNombreWiFiSTA));
        assertEquals("Estado: Conectado", text(R.id.tEstadoWiFiSTA));
        assertEquals("Modo de configuración de IP: Estática", text(R.id.ModoIP));
        assertEquals("Gateway: 10.0.0.1", text(R.id.tGateway));
        assertFalse(dialog.isShowing());

        // Reopening shows the values the display reported back, not blank fields.
        dialog = open(R.id.btnConfigurarWiFiSTA);
        assertEquals("CasaRed", ((TextView) dialog.findViewById(R.id.etSSID)).getText().toString());
        assertTrue(((CompoundButton) dialog.findViewById(R.id.rbStatic)).isChecked());
        assertEquals("10.0.0.50", ((TextView) dialog.findViewById(R.id.etIP)).getText().toString());
    }

    @Test
    public void wifiStationAddressFieldsFollowTheModeAndEmptyFieldsGiveTheirToast() throws Exception {
        AlertDialog dialog = open(R.id.btnConfigurarWiFiSTA);
        assertFalse(dialog.findViewById(R.id.etIP).isEnabled());
        // Checks run in field order and stop at the first failure: empty SSID, then IP, subnet and
        // gateway once static is chosen. An empty password is accepted.
        accept(dialog);
        assertEquals("SSID inválido", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etSSID, "CasaRed");
        dialog.findViewById(R.id.rbStatic).performClick();
        assertTrue(dialog.findViewById(R.id.etIP).isEnabled());
        assertTrue(dialog.findViewById(R.id.etGateway).isEnabled());
        accept(dialog);
        assertEquals("IP inválida", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etIP, "10.0.0.50");
        accept(dialog);
        assertEquals("Subnet inválido", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etSubnet, "255.255.255.0");
        accept(dialog);
        assertEquals("Gateway inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.rbDHCP).performClick();
        assertFalse(dialog.findViewById(R.id.etSubnet).isEnabled());
        accept(dialog);
        // With DHCP the addresses are left out and the empty password stays as an empty field:
        // CasaRed, blank, then 1 for DHCP.
        awaitSent("WiFi_STA=CasaRed,,1");
        // Only the accepted attempt reached the display; every refused one sent nothing.
        assertEquals(1, display.received.size());
    }

    @Test
    public void accessPointDialogSendsWiFiAP() throws Exception {
        AlertDialog dialog = open(R.id.btnConfigurarWiFiAP);
        // Prefilled with the access point name the display reports.
        assertEquals("RelojLED-AP", ((TextView) dialog.findViewById(R.id.etSSID)).getText().toString());
        type(dialog, R.id.etSSID, "RelojSala1");
        type(dialog, R.id.etPassword, "clave1234");
        accept(dialog);
        awaitSent("WiFiAP=RelojSala1,clave1234");
        await(() -> text(R.id.tNombreWiFiAP).equals("SSID: RelojSala1"));
    }

    @Test
    public void dialogsRefuseEmptyOrShortFieldsWithTheirToast() throws Exception {
        // Order of checks: empty SSID, empty password, then the length of each, so a short SSID is
        // caught only after a password is typed.
        AlertDialog dialog = open(R.id.btnConfigurarWiFiAP);
        type(dialog, R.id.etSSID, "");
        accept(dialog);
        assertEquals("SSID inválido", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etSSID, "Corta");
        accept(dialog);
        assertEquals("Contraseña inválida", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etPassword, "clave1234");
        accept(dialog);
        // This dialog allows 8 to 30 characters, wider than the 8 to 18 of the control screen's
        // Wi-Fi dialog.
        assertEquals("El SSID debe contener de 8 a 30 caracteres", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etSSID, "RelojSala1");
        type(dialog, R.id.etPassword, "clave");
        accept(dialog);
        assertEquals("La contraseña debe contener de 8 a 30 caracteres", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btnCancelar).performClick();

        dialog = open(R.id.btnConfigurarNTP);
        type(dialog, R.id.etNTPServer, "");
        accept(dialog);
        assertEquals("Servidor ntp inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        Thread.sleep(100);
        // Neither Cancel nor the refused NTP dialog sent anything.
        assertTrue(display.received.isEmpty());
    }

    @Test
    public void ntpDialogSendsServerZoneAndSummerTime() throws Exception {
        AlertDialog dialog = open(R.id.btnConfigurarNTP);
        NumberPicker zone = (NumberPicker) dialog.findViewById(R.id.npZonaHoraria);
        // The displayed value at the picker's current index is the display's zone; the index is
        // not the zone itself.
        assertEquals("-6", zone.getDisplayedValues()[zone.getValue()]);
        assertEquals("pool.ntp.org", ((TextView) dialog.findViewById(R.id.etNTPServer)).getText().toString());
        type(dialog, R.id.etNTPServer, "hora.local");
        // Index 14 is sent and shown as zone 2, and the checked summer-time box is sent as 1.
        zone.setValue(14);
        ((CheckBox) dialog.findViewById(R.id.cbHorarioVerano)).setChecked(true);
        accept(dialog);
        awaitSent("NTP=hora.local,2,1");
        await(() -> text(R.id.tZonaHoraria).equals("Zona horaria: 2"));
        assertEquals("Horario de verano: Sí", text(R.id.tHorarioVerano));
        assertEquals("Servidor NTP: hora.local", text(R.id.tServidorNTP));
    }

    @Test
    public void aVersionOneDeviceRefusesStationAndNtpAndTheTimeSource() throws Exception {
        // restart rebuilds the connection and the activity against a fresh test display reporting
        // version 1.
        restart(1);
        click(R.id.btnConfigurarWiFiSTA);
        assertEquals("La versión de su MPS WI-FI no cuenta con esta función.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnConfigurarNTP);
        // The NTP button also only toasts: two toasts and no dialog.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(view(R.id.rbManual).isEnabled());
        assertFalse(view(R.id.rbNTP).isEnabled());
        assertTrue(view(R.id.btnConfigurarWiFiAP).isEnabled());
    }

    @Test
    public void timeSourceRadiosSendSyncModeAndManualModeEnablesClockSync() throws Exception {
        // The sync button is usable only in manual mode, which the display does not start in.
        assertFalse(view(R.id.btnSincronizarReloj).isEnabled());
        click(R.id.rbManual);
        awaitSent("SyncMode=1");
        await(() -> view(R.id.btnSincronizarReloj).isEnabled());
        assertEquals("Estado: Sin conexión", text(R.id.tEstadoNTP));
        click(R.id.rbNTP);
        awaitSent("SyncMode=0");
        await(() -> !view(R.id.btnSincronizarReloj).isEnabled());
    }

    @Test
    public void clockSyncSendsThePhoneTime() throws Exception {
        click(R.id.rbManual);
        await(() -> view(R.id.btnSincronizarReloj).isEnabled());
        SimpleDateFormat format = new SimpleDateFormat("HHmmssddMMyy");
        String before = "A" + format.format(new Date());
        click(R.id.btnSincronizarReloj);
        String after = "A" + format.format(new Date());
        // Two commands, because SyncMode=1 from the radio comes first.
        await(() -> display.received.size() == 2);
        String sent = display.received.get(1);
        assertTrue(sent, sent.equals(before) || sent.equals(after));
        // The display stores the time part without the A prefix.
        assertEquals(sent.substring(1), display.clock);
    }

    @Test
    public void hourFormatRadiosSendH1AndH0() throws Exception {
        click(R.id.rb12Horas);
        awaitSent("H1");
        await(() -> Conexion.getInstance().hour_format);
        click(R.id.rb24Horas);
        awaitSent("H0");
        await(() -> !Conexion.getInstance().hour_format);
        assertTrue(((CompoundButton) view(R.id.rb24Horas)).isChecked());
    }

    @Test
    public void barsShowTheirLevelWhileMovingAndSendOnRelease() throws Exception {
        SeekBar brillo = view(R.id.sbBrillo);
        // The level label shows progress plus one, so 3 reads as level 4, and nothing is sent
        // while sliding.
        brillo.setProgress(3);
        assertEquals("Nivel: 4", text(R.id.tNivelBrillo));
        assertTrue(display.received.isEmpty());
        shadowOf(brillo).getOnSeekBarChangeListener().onStopTrackingTouch(brillo);
        awaitSent("D3");

        SeekBar velocidad = view(R.id.sbVelocidad);
        velocidad.setProgress(5);
        assertEquals("Nivel: 6", text(R.id.tNivelVelocidad));
        shadowOf(velocidad).getOnSeekBarChangeListener().onStopTrackingTouch(velocidad);
        awaitSent("V5");
        await(() -> Conexion.getInstance().msg_velocity == 5);
        assertEquals(5, velocidad.getProgress());
        // The display's answer to V5 must not move the other bar back, so brightness keeps 3.
        assertEquals(3, brillo.getProgress());
    }

    @Test
    public void colourPickerOpensOnTheCurrentColourAndSendsTwelveBits() throws Exception {
        // The picker opens on the current top colour, red. FF8000 packs as 15, 7, 0, that is 0xF70
        // = 3952, with 240 and 0 unchanged for bottom and background.
        assertEquals(Color.rgb(255, 0, 0), pickColour(R.id.btnTextoSuperior, "FF8000"));
        awaitSent("C3952,240,0");
        await(() -> Conexion.getInstance().text_color_top == 3952);
    }

    @Test
    public void eachColourPickerPacksOnlyItsOwnField() throws Exception {
        // 808080 gives 7 in each channel, 0x777 = 1911; the top colour goes as 3840, which is
        // 0xF00 and unchanged.
        assertEquals(Color.rgb(0, 255, 0), pickColour(R.id.btnTextoInferior, "808080"));
        awaitSent("C3840,1911,0");
        await(() -> Conexion.getInstance().text_color_bottom == 1911);
        // The background opens on black, and 0000FF packs as 0x00F = 15; bottom keeps the 1911
        // just set.
        assertEquals(Color.BLACK, pickColour(R.id.btnBackColor, "0000FF"));
        awaitSent("C3840,1911,15");
    }

    @Test
    public void viewRadiosSendPAndAlternateSendsF1() throws Exception {
        click(R.id.rbVistaDosLineas);
        awaitSent("P1");
        await(() -> Conexion.getInstance().type_mode == 1);
        click(R.id.rbAlternado);
        awaitSent("F1");
        await(() -> Conexion.getInstance().alternate);
        assertTrue(((CompoundButton) view(R.id.rbAlternado)).isChecked());
        // Choosing another view sends only its P command, yet the display's answer clears
        // alternate, so there are three commands in all.
        click(R.id.rbVistaDosLineasMsg);
        awaitSent("P2");
        await(() -> !Conexion.getInstance().alternate);
        assertTrue(((CompoundButton) view(R.id.rbVistaDosLineasMsg)).isChecked());
        assertEquals(3, display.received.size());
    }

    @Test
    public void showSwitchesSendHourTempDateFlags() throws Exception {
        click(R.id.swMostrarTemp);
        awaitSent("B111");
        await(() -> text(R.id.swMostrarTemp).equals("Mostrar"));
        click(R.id.swMostrarFecha);
        // Flags are hour, temperature, date: temperature is now on and date is turned off.
        awaitSent("B110");
        await(() -> text(R.id.swMostrarFecha).equals("No mostrar"));
        assertEquals("Mostrar", text(R.id.swMostrarHora));
    }
}
