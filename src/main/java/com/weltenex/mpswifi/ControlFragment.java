/*
 * Shows and edits the settings of a remote display through the shared Conexion object. Each
 * control sends a short text command over con.ws: a letter followed by its value. setAll copies
 * the values held in Conexion back onto the controls, and enables them only while the socket is
 * open and the display is on. The handlers here only send; they never write Conexion's fields.
 * Updated values reach the controls when a connection listener callback posts runHandler to a
 * Handler, which runs setAll and ends the refresh spinner on the UI thread. onDestroyView removes
 * that listener and any pending post.
 */
package com.weltenex.mpswifi;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ControlFragment extends Fragment {
    Switch swMostrarHora, swMostrarFecha, swMostrarTemp;
    RelativeLayout rlHora, rlWifi;
    SeekBar sbBrillo, sbVelocidad;
    ImageButton btnTextoSuperior, btnTextoInferior, btnBackColor;
    RadioButton rb12Horas, rb24Horas, rbVistaUnaLinea, rbVistaDosLineas, rbVistaDosLineasMsg, rbAlternado;
    LinearLayout view;
    SwipeRefreshLayout refreshLayout;
    /**
     * Created on the UI thread in onCreateView. runHandler is the single Runnable it posts, so
     * onDestroyView can remove pending runs by that reference.
     */
    Handler handler;
    Runnable runHandler;
    /**
     * Shared connection from Conexion.getInstance(). Its ws socket carries every command sent
     * here, and its fields hold the display state that setAll reads.
     */
    Conexion con;
    TextView tPower;
    Switch swPower;


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        view = (LinearLayout) inflater.inflate(R.layout.control_layout, container ,false);
        con = Conexion.getInstance();

        //DEFINICIÓN DE COMPONENTES
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swPower = (Switch) view.findViewById(R.id.swEncender);
        tPower = (TextView) view.findViewById(R.id.tEstadoDisplay);
        rlHora = (RelativeLayout) view.findViewById(R.id.rlHora);
        sbBrillo = (SeekBar) view.findViewById(R.id.sbBrillo);
        btnTextoSuperior = (ImageButton) view.findViewById(R.id.btnTextoSuperior);
        btnTextoInferior = (ImageButton) view.findViewById(R.id.btnTextoInferior);
        btnBackColor = (ImageButton) view.findViewById(R.id.btnBackColor);
        sbVelocidad = (SeekBar) view.findViewById(R.id.sbVelocidad);
        rb12Horas = (RadioButton) view.findViewById(R.id.rb12Horas);
        rb24Horas = (RadioButton) view.findViewById(R.id.rb24Horas);
        rbVistaUnaLinea = (RadioButton) view.findViewById(R.id.rbVistaUnaLinea);
        rbVistaDosLineas = (RadioButton) view.findViewById(R.id.rbVistaDosLineas);
        rbVistaDosLineasMsg = (RadioButton) view.findViewById(R.id.rbVistaDosLineasMsg);
        rbAlternado = (RadioButton) view.findViewById(R.id.rbAlternado);
        swMostrarHora = (Switch) view.findViewById(R.id.swMostrarHora);
        swMostrarFecha = (Switch) view.findViewById(R.id.swMostrarFecha);
        swMostrarTemp = (Switch) view.findViewById(R.id.swMostrarTemp);
        rlWifi = (RelativeLayout) view.findViewById(R.id.rlWifi);

        //SE ESTABLECEN TODOS LOS PARAMETROS DEL DISPLAY
        setAll();


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the socket closed, no callback can arrive to end the spinner through
                // runHandler, so it is stopped here at once.
                if(!con.ws.isOpen()){
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // R asks for the current state. The spinner keeps turning until a listener
                // callback posts runHandler, which clears it.
                con.ws.sendText("R");
            }
        });

        swPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label changes right away from the switch. setAll later resets both the
                // switch and the label from con.power, so the shown state follows con.power once
                // the next update arrives.
                if(swPower.isChecked()){
                    tPower.setText("Display encendido");
                    con.ws.sendText("E1");
                }
                else{
                    tPower.setText("Display apagado");
                    con.ws.sendText("E0");
                }
            }
        });

        rlHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //SE MANDA EL PEDIDO PARA CAMBIAR LA HORA
                DateFormat date = new SimpleDateFormat("HHmmssddMMyy");
                // The text is twelve digits, two each for hour (0 to 23), minute, second, day,
                // month and two-digit year, taken from the phone's clock in its default time zone,
                // so the message is A plus twelve digits.
                String hora = date.format(Calendar.getInstance().getTime());
                con.ws.sendText("A"+hora);
            }
        });

        sbBrillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //SE MANDA EL PEDIDO DE BRILLO AL SERVER
                con.ws.sendText("D"+sbBrillo.getProgress());
            }
        });

        btnTextoSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                // The picker opens on the stored 12-bit color, widened to 24-bit by getColor.
                colorPicker.setColor(getColor(con.text_color_top));
                colorPicker.setShowAlphaSlider(false);
                ColorPickerDialog dialog = colorPicker.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        //Se obtiene el color de texto en RGB12 para su envío por websockets
                        String r = Integer.toString((int)(((color>>16)&0xff)/255f*15f)<<8);
                        String g = Integer.toString((int)(((color>>8)&0xff)/255f*15f)<<4);
                        String b = Integer.toString((int)((color&0xff)/255f*15f));
                        // Each 8-bit channel is scaled to 0..15, truncated and placed in its own
                        // nibble. Picking 0xFF8000 gives r = 15<<8 = 3840, g = (int)(128/255*15) =
                        // 7, then 7<<4 = 112, and b = 0. OR-ing them gives 3840|112|0 = 3952
                        // (0xF70), so the message starts with C3952.
                        String rgb12 = "C"+Integer.toString(Integer.parseInt(r)|Integer.parseInt(g)|Integer.parseInt(b));
                        //TODO usar StringBuilder
                        con.ws.sendText(rgb12+","+con.text_color_bottom+","+con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }
                });
                dialog.show(getFragmentManager(),"");
            }
        });


        btnTextoInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setColor(getColor(con.text_color_bottom));
                colorPicker.setShowAlphaSlider(false);
                ColorPickerDialog dialog = colorPicker.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        //Se obtiene el color de texto en RGB12 para su envío por websockets
                        String r = Integer.toString((int)(((color>>16)&0xff)/255f*15f)<<8);
                        String g = Integer.toString((int)(((color>>8)&0xff)/255f*15f)<<4);
                        String b = Integer.toString((int)((color&0xff)/255f*15f));
                        // Same conversion as the top picker, but without the C prefix, which is
                        // added in the send below.
                        String rgb12 = Integer.toString(Integer.parseInt(r)|Integer.parseInt(g)|Integer.parseInt(b));
                        // The new value takes the middle slot, between the stored top color and
                        // the stored back color.
                        con.ws.sendText("C"+con.text_color_top+","+rgb12+","+con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }
                });
                dialog.show(getFragmentManager(),"");
            }

        });

        btnBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder colorPicker = ColorPickerDialog.newBuilder();
                colorPicker.setColor(getColor(con.back_color));
                colorPicker.setShowAlphaSlider(false);
                ColorPickerDialog dialog = colorPicker.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        //Se obtiene el color de fondo en RGB12 para su envío por websockets
                        String r = Integer.toString((int)(((color>>16)&0xff)/255f*15f)<<8);
                        String g = Integer.toString((int)(((color>>8)&0xff)/255f*15f)<<4);
                        String b = Integer.toString((int)((color&0xff)/255f*15f));
                        String rgb12 = Integer.toString(Integer.parseInt(r)|Integer.parseInt(g)|Integer.parseInt(b));
                        // The new back color takes the third slot, after the two stored text
                        // colors.
                        con.ws.sendText("C"+con.text_color_top+","+con.text_color_bottom+","+rgb12);

                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }
                });
                dialog.show(getFragmentManager(),"");
            }
        });

        sbVelocidad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //SE MANDA EL PEDIDO DE VELOCIDAD AL SERVER
                con.ws.sendText("V"+sbVelocidad.getProgress());
            }
        });

        rb12Horas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Unlike the other radio buttons, this one uses a checked-change listener. Android
            // also invokes it when setAll changes the checked state in code, so an update that
            // flips con.hour_format sends H1 or H0 too. rb24Horas has no listener of its own.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                if(rb12Horas.isChecked()) con.ws.sendText("H1");
                else con.ws.sendText("H0");
            }
        });

        // P0, P1 and P2 match the type_mode values 0, 1 and 2 that setAll reads back. Click
        // listeners fire only on user taps, so setAll's checks in code send nothing.
        rbVistaUnaLinea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                if(rbVistaUnaLinea.isChecked())con.ws.sendText("P0");
            }
        });

        rbVistaDosLineas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                if(rbVistaDosLineas.isChecked()) con.ws.sendText("P1");

            }
        });

        rbVistaDosLineasMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                if(rbVistaDosLineasMsg.isChecked()) con.ws.sendText("P2");

            }
        });

        rbAlternado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                if(rbAlternado.isChecked()) con.ws.sendText("F1");
            }
        });

        swMostrarHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // B carries all three flags in the fixed order hour, temperature, date, so a tap
                // on any one switch resends the others' states too. For example, hour on,
                // temperature off and date on gives B101.
                String msg = "B";
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                msg+=swMostrarHora.isChecked()?"1":"0";
                msg+=swMostrarTemp.isChecked()?"1":"0";
                msg+=swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(msg);
            }
        });

        swMostrarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same B command as the hour switch, built in the same order.
                String msg = "B";
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                msg+=swMostrarHora.isChecked()?"1":"0";
                msg+=swMostrarTemp.isChecked()?"1":"0";
                msg+=swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(msg);
            }
        });

        swMostrarTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same B command again, so each switch sends the full set of three flags.
                String msg = "B";
                //SE MANDA EL PEDIDO CORRESPONDIENTE
                msg+=swMostrarHora.isChecked()?"1":"0";
                msg+=swMostrarTemp.isChecked()?"1":"0";
                msg+=swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(msg);
            }
        });

        rlWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buttons from the inflated layout are used instead of the builder's own buttons.
                // The dialog therefore stays open when a check fails and closes only through
                // dialog.dismiss.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Nuevo SSID y contraseña");
                View dialogLayout = LayoutInflater.from(view.getContext()).inflate(R.layout.wifi_ap_config, null);
                TextView tSSID = (TextView) dialogLayout.findViewById(R.id.etSSID);
                TextView tContrasena = (TextView) dialogLayout.findViewById(R.id.etPassword);
                Button btnAceptar = (Button) dialogLayout.findViewById(R.id.btnAceptar);
                Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
                // The SSID field starts with the name stored in Conexion. The password field keeps
                // whatever the layout gives it.
                tSSID.setText(con.wifi_name);
                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(dialogLayout);
                AlertDialog dialog = builder.create();


                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(tSSID.getText()==""){
                            Toast.makeText(view.getContext(),"SSID inválido",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(tContrasena.getText()==""){
                            Toast.makeText(view.getContext(),"SSID inválido",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Both the SSID and the password need 8 to 18 characters.
                        if(tSSID.getText().length()<8||tSSID.getText().length()>18){
                            Toast.makeText(view.getContext(),"El SSID debe contener de 8 a 18 caracteres",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(tContrasena.getText().length()<8||tContrasena.getText().length()>18){
                            Toast.makeText(view.getContext(),"La contraseña debe contener de 8 a 18 caracteres",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The message is W, the SSID, a comma, then the password, each 8 to 18
                        // characters after the checks above.
                        String command = "W";
                        command+=tSSID.getText()+",";
                        command+=tContrasena.getText();
                        con.ws.sendText(command);
                        // Reached only after every check has passed. Each failed check returns
                        // early with the dialog still showing.
                        dialog.dismiss();
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });




        // new Handler() binds to the Looper of the calling thread, which here is the UI thread
        // running onCreateView.
        handler = new Handler();
        runHandler = new Runnable() {
            @Override
            public void run() {
                // Ends a pull-to-refresh started by the R request, since any listener callback is
                // taken as its answer.
                if(refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                setAll();
            }
        };
        // All three events repaint through the same Runnable. setAll reads ws.isOpen and the
        // stored fields, so connect, data change and disconnect are all covered by it.
        con.setConnectionListener(new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                handler.post(runHandler);
            }

            @Override
            public void onChangeData(String notification) {
                handler.post(runHandler);
            }

            @Override
            public void onDisconnect() {
                handler.post(runHandler);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Conexion outlives this view, so it is told to stop calling setAll here.
        con.setConnectionListener(null);
        // Drops a runHandler that is still queued, so setAll does not run against the views of
        // this destroyed view.
        handler.removeCallbacks(runHandler);
    }


    /**
     * Each control is enabled only while the socket is open and the switch, just set from
     * con.power, is on. After that, every stored value is copied into its control.
     */
    public void setAll(){
        swPower.setEnabled(con.ws.isOpen());
        swPower.setChecked(con.power);
        rlHora.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        sbBrillo.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        btnTextoSuperior.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        btnTextoInferior.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        btnBackColor.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        sbVelocidad.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rb12Horas.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rb24Horas.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rbVistaUnaLinea.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rbVistaDosLineas.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rbVistaDosLineasMsg.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rbAlternado.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        swMostrarHora.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        swMostrarFecha.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        swMostrarTemp.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        rlWifi.setEnabled(con.ws.isOpen()&&swPower.isChecked());
        swPower.setChecked(con.power);
        if(swPower.isChecked()) tPower.setText("Display encendido");
        else tPower.setText("Display apagado");
        sbBrillo.setProgress(con.brillo);
        // Button backgrounds are tinted with the stored 12-bit colors, widened by getColor.
        btnTextoSuperior.getBackground().setTint(getColor(con.text_color_top));
        btnTextoInferior.getBackground().setTint(getColor(con.text_color_bottom));
        btnBackColor.getBackground().setTint(getColor(con.back_color));
        sbVelocidad.setProgress(con.msg_velocity);
        // Both radio buttons are set from con.hour_format. A change here reaches rb12Horas's
        // checked-change listener and sends H1 or H0.
        rb12Horas.setChecked(con.hour_format);
        rb24Horas.setChecked(!con.hour_format);
        // type_mode checks one of three radio buttons. A value outside 0..2 leaves all three
        // unchecked.
        rbVistaUnaLinea.setChecked(con.type_mode==0);
        rbVistaDosLineas.setChecked(con.type_mode==1);
        rbVistaDosLineasMsg.setChecked(con.type_mode==2);
        rbAlternado.setChecked(con.alternate);
        swMostrarHora.setChecked(con.enable_hour);
        swMostrarFecha.setChecked(con.enable_date);
        swMostrarTemp.setChecked(con.enable_temp);
    }

    //CONVIERTE EL COLOR DE RGB12 A COLOR VALIDO DE ANDROID
    int getColor(int color){
        // Each 4-bit channel is stretched to 0..255 and truncated. 0xF70 gives r = 15/15*255 =
        // 255, g = 7/15*255 = 119 and b = 0, so a picked 128 comes back as 119, since only sixteen
        // levels per channel survive the round trip.
        int r = (int) ((((color>>8)&0xf)/15f)*255f);
        int g = (int) ((((color>>4)&0xf)/15f)*255f);
        int b = (int) (((color&0xf)/15f)*255f);
        return Color.rgb(r,g,b);
    }

}
