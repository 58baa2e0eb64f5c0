package com.weltenex.mpswifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The messages screen: its saved list and new messages. */
public class MessagesTest extends AppTestBase {

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("Preferencias", 0);
    }

    /** Title and body shown at each position of the list. */
    private String shown() {
        RecyclerView list = view(R.id.messages_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tTituloMensaje)).getText()).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.tCuerpoMensaje)).getText()).append(";");
        }
        return shown.toString();
    }

    @Test
    public void theListShowsTheSavedMessages() {
        preferences().edit().putString("TitleMessages", "Hola\u000fAviso\u000f")
                .putString("BodyMessages", "Buenos días\u000fCerrado hoy\u000f").commit();
        click(R.id.btnMensajes);
        assertEquals("Hola: Buenos días;Aviso: Cerrado hoy;", shown());
    }

    @Test
    public void aNewMessageIsSavedAndListedAtOnceEvenWithAnEmptyBodyAndCancelSavesNothing() {
        click(R.id.btnMensajes);
        click(R.id.btnNuevoMensaje);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.etTituloMensaje, "Oferta");
        type(dialog, R.id.etContenidoMensaje, "Dos por uno");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oferta: Dos por uno;", shown());
        assertEquals("Oferta\u000f", preferences().getString("TitleMessages", ""));
        assertEquals("Dos por uno\u000f", preferences().getString("BodyMessages", ""));

        click(R.id.btnNuevoMensaje);
        assertEquals("", ((TextView) dialog.findViewById(R.id.etTituloMensaje)).getText().toString());
        type(dialog, R.id.etTituloMensaje, "Borrador");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.btnControl);
        click(R.id.btnMensajes);
        assertEquals("Oferta: Dos por uno;", shown());
        assertEquals("Oferta\u000f", preferences().getString("TitleMessages", ""));

        click(R.id.btnNuevoMensaje);
        type(dialog, R.id.etTituloMensaje, "Nota");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.btnControl);
        click(R.id.btnMensajes);
        assertEquals("Oferta: Dos por uno;Nota: ;", shown());
    }
}
