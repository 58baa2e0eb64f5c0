/*
 * Lists saved messages in a RecyclerView and lets the user add new ones through a dialog, keeping
 * them in the Preferencias SharedPreferences. Titles and bodies are stored as two separate
 * strings, each entry followed by the character with code 15, and entries are paired by position
 * across the two. onCreateView parses these strings into a Messages array for MessagesAdapter.
 * Accepting the dialog appends one entry to the adapter's array, rewrites both strings in full and
 * swaps the new array into the adapter. getInstance hands out a single cached fragment.
 */
package com.weltenex.mpswifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MenssagesFragment extends Fragment {
    Messages[] msg;
    Context context;
    SharedPreferences preferences;

    private static MenssagesFragment instance;
    /**
     * Creates the fragment on the first call and returns that same object on every later call. It
     * is synchronized so two threads cannot each create one.
     */
    static synchronized MenssagesFragment getInstance(){
        if(instance==null){
            instance = new MenssagesFragment();
        }
        return  instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout msgView = (RelativeLayout) inflater.inflate(R.layout.message_layout, container ,false);
        FloatingActionButton btnNuevoMensaje = (FloatingActionButton) msgView.findViewById(R.id.btnNuevoMensaje);
        preferences = getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // The application context is kept for the dialog callback, which reads the preferences
        // again through it.
        context = this.getContext().getApplicationContext();
        preferences.edit();


        String titulos = preferences.getString("TitleMessages","");
        String cuerpos = preferences.getString("BodyMessages","");
        // The limit -1 keeps empty entries, so an empty title or body still counts, and the final
        // separator adds one last empty piece that is not an entry.
        String[] auxTitulos = titulos.split(String.valueOf((char)15), -1);
        String[] auxCuerpos = cuerpos.split(String.valueOf((char)15), -1);
        

        // One slot per stored body. Two stored bodies split into three pieces, the last one empty,
        // which gives an array of two.
        msg = new Messages[auxCuerpos.length-1];

        // Titles and bodies are read by the same index x from both split arrays.
        if(!titulos.equals("")){
            for(int x = 0; x<auxTitulos.length-1;x++){
             msg[x] = new Messages(auxTitulos[x],auxCuerpos[x]);
            }
        }
        else{
            msg = new Messages[0];
        }

        final RecyclerView lista = (RecyclerView) msgView.findViewById(R.id.messages_view);
        final MessagesAdapter messagesAdapter = new MessagesAdapter(msg);
        lista.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        lista.setLayoutManager(layoutManager);
        lista.setAdapter(messagesAdapter);


        //ALERTA PARA AGREGAR UN NUEVO MENSAJE
        AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Nuevo Mensaje");
        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_nuevo_mensaje, null);
        final EditText tTitulo = (EditText) dialogLayout.findViewById(R.id.etTituloMensaje);
        final EditText tCuerpo = (EditText) dialogLayout.findViewById(R.id.etContenidoMensaje);
        alertDialog.setView(dialogLayout);


        alertDialog.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Copies from the adapter's array, which holds the current list, into an array one
                // slot longer. The new entry fills the last slot.
                msg = new Messages[messagesAdapter.msg.length+1];

                int k =0;
                for(;k<messagesAdapter.msg.length;k++){
                    msg[k] = messagesAdapter.msg[k];
                }
                msg[k] = new Messages(tTitulo.getText().toString(),tCuerpo.getText().toString());


                //TODO verificar error

                preferences = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                StringBuilder titulos = new StringBuilder();
                StringBuilder cuerpos = new StringBuilder();


                if(msg.length>0) {
                    for (int j = 0; j < msg.length; j++) {
                        titulos.append(msg[j].messageTitle);
                        // Every entry is followed by code 15, including the last. That produces
                        // the trailing empty piece the loader drops by subtracting one.
                        titulos.append((char) 15);
                        cuerpos.append(msg[j].messageBody);
                        cuerpos.append((char) 15);
                    }
                }

                editor.putString("TitleMessages",titulos.toString());
                editor.putString("BodyMessages",cuerpos.toString());
                // commit writes to storage before returning, so the new list is saved before the
                // adapter is updated.
                editor.commit();

                // The adapter's own field is replaced, so the next Aceptar builds on this array.
                messagesAdapter.msg = msg;
                messagesAdapter.notifyDataSetChanged();
            }
        });

        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Built once per view and reused. The button handler clears both fields before each show.
        final AlertDialog dialog = alertDialog.create();

        btnNuevoMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //CADA QUE SE LLAMA LAS VARIABLES DE CUERPO Y SE LIMPIAN
                tTitulo.setText("");
                tCuerpo.setText("");
                tTitulo.requestFocus();
                //SE ABRE LA ALERTA PARA CREAR UN NUEVO MENSAJE
                dialog.show();

            }
        });

        return msgView;

    }
}
