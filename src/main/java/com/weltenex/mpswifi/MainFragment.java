/*
 * Builds a control screen for a remote display device and keeps it in step with the state held by
 * a Conexion object. onCreateView binds the widgets, fills them once through setAll before any
 * listener is attached, then wires each control to send a short text command through con.ws.
 * Connection callbacks only post runHandler to a Handler, which runs setAll again on the thread
 * that ran onCreateView and shows any pending notification. setAll reads con's fields and either
 * fills the controls and enables them by power state, or, when the socket is closed, shows dashes
 * and disables them. onDestroyView detaches the callbacks and any queued run.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The widget fields are assigned in onCreateView; setAll writes to all of them, so it must not run
 * before that binding is done.
 */
public class MainFragment extends Fragment {
    TextView tEstadoWifiSTA, tNombreWiFiSTA, tModoConfiguracionSTA, tIPSTA, tSubnetSTA, tGatewaySTA;
    Button btnConfigurarWiFiSTA, btnConfigurarWiFiAP, btnConfigurarNTP, btnSincronizarHoraManual;
    SwipeRefreshLayout refreshLayout;
    TextView tEstadoNTP, tNombreWiFiAP, tServidorNTP, tZonaHoraria, tHorarioVerano;
    TextView tNivelBrillo, tNivelVelocidad;
    ImageButton btnTextoSuperior, btnTextoInferior, btnBackColor;
    RadioButton rbNTP, rbManual, rb12Horas, rb24Horas;
    RadioButton rbVistaUnaLinea, rbVistaDosLineas, rbVistaDosLineasMsg, rbAlternado;
    SeekBar sbBrillo, sbVelocidad;
    /**
     * Source of the device values that setAll displays and of ws, the channel every command below
     * is sent through; obtained once in onCreateView.
     */
    Conexion con;
    //Este switch controla si la máquina se enciende o apaga
    Switch swPower, swMostrarHora, swMostrarFecha, swMostrarTemp;
    /**
     * Message from the latest onChangeData callback, waiting for runHandler to toast it; the empty
     * string means nothing is pending.
     */
    String notification = "";
    /**
     * Refresh task posted by every connection callback: it stops the pull-to-refresh spinner,
     * redraws through setAll and shows a pending notification.
     */
    Runnable runHandler;
    /**
     * Created with no Looper argument inside onCreateView, so posted runs execute on that same
     * thread, where the views may be touched.
     */
    Handler handler;
    /**
     * Root layout of the fragment; the dialogs take their context from it as
     * MainFragment.this.view because their own local variable named view shadows this field.
     */
    LinearLayout view;


    /**
     * Binds widgets, fills them and attaches listeners, in that order. Listeners added with
     * setOnCheckedChangeListener also react to setChecked calls made later by setAll, while those
     * added with setOnClickListener react only to taps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.main_layout, container, false);
        con = Conexion.getInstance();
        swPower = (Switch) view.findViewById(R.id.swEncender);
        tEstadoWifiSTA = (TextView) view.findViewById(R.id.tEstadoWiFiSTA);
        tNombreWiFiSTA = (TextView) view.findViewById(R.id.tNombreWiFiSTA);
        tModoConfiguracionSTA = (TextView) view.findViewById(R.id.ModoIP);
        tIPSTA = (TextView) view.findViewById(R.id.tIP);
        tGatewaySTA = (TextView) view.findViewById(R.id.tGateway);
        tSubnetSTA = (TextView) view.findViewById(R.id.tSubnet);
        btnConfigurarWiFiSTA = (Button) view.findViewById(R.id.btnConfigurarWiFiSTA);
        tNombreWiFiAP = (TextView) view.findViewById(R.id.tNombreWiFiAP);
        btnConfigurarWiFiAP = (Button) view.findViewById(R.id.btnConfigurarWiFiAP);
        rbNTP = (RadioButton) view.findViewById(R.id.rbNTP);
        rbManual = (RadioButton) view.findViewById(R.id.rbManual);
        tServidorNTP = (TextView) view.findViewById(R.id.tServidorNTP);
        tEstadoNTP = (TextView) view.findViewById(R.id.tEstadoNTP);
        tZonaHoraria = (TextView) view.findViewById(R.id.tZonaHoraria);
        tHorarioVerano = (TextView) view.findViewById(R.id.tHorarioVerano);
        btnConfigurarNTP = (Button) view.findViewById(R.id.btnConfigurarNTP);
        btnSincronizarHoraManual = (Button) view.findViewById(R.id.btnSincronizarReloj);
        rb12Horas = (RadioButton) view.findViewById(R.id.rb12Horas);
        rb24Horas = (RadioButton) view.findViewById(R.id.rb24Horas);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        tNivelBrillo = (TextView) view.findViewById(R.id.tNivelBrillo);
        sbBrillo = (SeekBar) view.findViewById(R.id.sbBrillo);
        btnTextoSuperior = (ImageButton) view.findViewById(R.id.btnTextoSuperior);
        btnTextoInferior = (ImageButton) view.findViewById(R.id.btnTextoInferior);
        btnBackColor = (ImageButton) view.findViewById(R.id.btnBackColor);
        sbVelocidad = (SeekBar) view.findViewById(R.id.sbVelocidad);
        rbVistaUnaLinea = (RadioButton) view.findViewById(R.id.rbVistaUnaLinea);
        rbVistaDosLineas = (RadioButton) view.findViewById(R.id.rbVistaDosLineas);
        rbVistaDosLineasMsg = (RadioButton) view.findViewById(R.id.rbVistaDosLineasMsg);
        rbAlternado = (RadioButton) view.findViewById(R.id.rbAlternado);
        swMostrarHora = (Switch) view.findViewById(R.id.swMostrarHora);
        swMostrarFecha = (Switch) view.findViewById(R.id.swMostrarFecha);
        swMostrarTemp = (Switch) view.findViewById(R.id.swMostrarTemp);
        tNivelVelocidad = (TextView) view.findViewById(R.id.tNivelVelocidad);

        // This first fill runs before any listener exists, so its setChecked and setProgress calls
        // send nothing to the device.
        setAll();

        handler = new Handler();
        runHandler = new Runnable() {
            @Override
            public void run() {
                // A swipe refresh sends R and leaves the spinner turning; the next callback lands
                // here and stops it.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                setAll();
                // A notification is shown once and then cleared, so the runs posted by onConnect
                // and onDisconnect show nothing; an empty string shows nothing.
                if (!notification.equals("")) {
                    Toast.makeText(getContext(), notification, Toast.LENGTH_SHORT).show();
                    notification = "";
                }

            }
        };

        // Fires on user toggles and also when setAll calls setChecked with a value different from
        // the current one, so a redraw that flips con.power sends the matching E1 or E0 as well.
        swPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (swPower.isChecked()) {
                    con.ws.sendText("E1");
                } else {
                    con.ws.sendText("E0");
                }
            }
        });

        sbBrillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is zero-based while the label counts from one, so progress 0 shows
                // Nivel: 1. setAll's setProgress also lands here, keeping the label current
                // without sending anything.
                tNivelBrillo.setText("Nivel: " + (sbBrillo.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The level goes out once when the finger lifts, not on every step, as D plus the
            // zero-based progress: releasing at Nivel: 5 sends D4.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                con.ws.sendText("D" + sbBrillo.getProgress());
            }
        });

        // Only rbManual has a listener: checked sends SyncMode=1 and unchecked sends SyncMode=0.
        // setAll's setChecked(true) on rbManual also reaches it when it was unchecked.
        rbManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (rbManual.isChecked()) {
                    con.ws.sendText("SyncMode=1");
                } else {
                    con.ws.sendText("SyncMode=0");
                }
            }
        });

        // Sends A followed by twelve digits of the phone's local time: two each for hour in
        // 24-hour form, minute, second, day, month and two-digit year, in that order.
        btnSincronizarHoraManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat format;
                Calendar calendar;
                format = new SimpleDateFormat("HHmmssddMMyy");
                calendar = Calendar.getInstance();
                Date currentLocalTime = calendar.getTime();
                String hourAndDate = format.format(currentLocalTime);
                con.ws.sendText("A" + hourAndDate);
            }
        });

        // Checked sends H1 and unchecked H0; setAll's setChecked(true) on rb12Horas also reaches
        // this when it was unchecked.
        rb12Horas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (rb12Horas.isChecked()) {
                    con.ws.sendText("H1");
                } else {
                    con.ws.sendText("H0");
                }
            }
        });

        // With the socket closed no callback can come to stop the spinner, so it is stopped here;
        // otherwise R is sent and runHandler stops the spinner when a callback arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!con.ws.isOpen()){
                    refreshLayout.setRefreshing(false);
                    return;
                }
                con.ws.sendText("R");
            }
        });

        // Each callback only posts runHandler instead of touching views, so every redraw goes
        // through the same task on the handler's thread.
        con.setConnectionListener(new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                handler.post(runHandler);
            }

            @Override
            public void onChangeData(String message) {
                // Kept for runHandler to toast; if two messages arrive before it runs, the later
                // overwrites the earlier, the first run shows it and the second shows nothing.
                notification = message;
                handler.post(runHandler);

            }

            @Override
            public void onDisconnect() {
                handler.post(runHandler);
            }
        });

        btnConfigurarWiFiSTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Version 1 devices get a toast and no dialog; the NTP button applies the same
                // check.
                if (con.version == 1) {
                    Toast.makeText(getContext(), "La versión de su MPS WI-FI no cuenta con esta función.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("WiFi Station");
                View view = LayoutInflater.from(MainFragment.this.view.getContext()).inflate(R.layout.wifi_sta_config, null);
                final TextView tSSID = (TextView) view.findViewById(R.id.etSSID);
                final TextView tContrasena = (TextView) view.findViewById(R.id.etPassword);
                final RadioButton rbStatic = (RadioButton) view.findViewById(R.id.rbStatic);
                final RadioButton rbDHCP = (RadioButton) view.findViewById(R.id.rbDHCP);
                final TextView tIP = (TextView) view.findViewById(R.id.etIP);
                final TextView tSubnet = (TextView) view.findViewById(R.id.etSubnet);
                final TextView tGateway = (TextView) view.findViewById(R.id.etGateway);
                final Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
                final Button btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(view);
                // Created before the button listeners so they can capture dialog and dismiss it.
                final AlertDialog dialog = builder.create();

                // These listeners are attached before the initial setChecked below so the IP,
                // subnet and gateway fields start enabled in static mode and disabled in DHCP.
                rbStatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (rbStatic.isChecked()) {
                            tIP.setEnabled(true);
                            tGateway.setEnabled(true);
                            tSubnet.setEnabled(true);
                        }
                    }
                });
                rbDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (rbDHCP.isChecked()) {
                            tIP.setEnabled(false);
                            tGateway.setEnabled(false);
                            tSubnet.setEnabled(false);
                        }
                    }
                });
                tSSID.setText(con.SSID_STA);
                // ipMode false means static and true means DHCP, the same mapping setAll uses for
                // its label.
                if (!con.ipMode) {
                    rbStatic.setChecked(true);
                } else {
                    rbDHCP.setChecked(true);
                }
                // The static fields are filled even in DHCP mode, so choosing static shows the
                // values con currently holds.
                tIP.setText(con.IP);
                tSubnet.setText(con.Subnet);
                tGateway.setText(con.Gateway);
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the SSID is always required; IP, subnet and gateway must be
                        // non-empty only in static mode, and the password may be empty. Each check
                        // stops at the first failure with a toast and leaves the dialog open.
                        if (tSSID.getText().length() == 0) {
                            Toast.makeText(view.getContext(), "SSID inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (tIP.getText().length() == 0 && rbStatic.isChecked()) {
                            Toast.makeText(view.getContext(), "IP inválida", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (tSubnet.getText().length() == 0 && rbStatic.isChecked()) {
                            Toast.makeText(view.getContext(), "Subnet inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (tGateway.getText().length() == 0 && rbStatic.isChecked()) {
                            Toast.makeText(view.getContext(), "Gateway inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Builds WiFi_STA=ssid,password,mode with mode 0 for static and 1 for
                        // DHCP. Static mode appends ip, gateway and subnet in that order, giving
                        // WiFi_STA=net,pw,0,ip,gw,mask, while DHCP ends at WiFi_STA=net,pw,1.
                        String msg;
                        msg = "WiFi_STA=";
                        msg += tSSID.getText() + ",";
                        msg += tContrasena.getText() + ",";
                        msg += (rbStatic.isChecked() ? "0" : "1");
                        if (rbStatic.isChecked()) {
                            msg += "," + tIP.getText() + ",";
                            msg += tGateway.getText() + ",";
                            msg += tSubnet.getText();
                        }
                        con.ws.sendText(msg);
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
        /**Este onclick abre una vista con los campos a configurar.
         *  Al llenar los campos y presionar aceptar se manda el comando
         *  para configurar el wifi de la máquina.
         *  nombre
         *  password
         *  manual o automatico IP
         *  ip del STA
         *  subnet del STA
         *  puerta de enlace STA
         */

        /**Se debe enviar por el websocket la orden para configurar el modo de IP
         con formato WiFi_STA=ssid,contra,manual/automatico,ip,puertagateway,subnet*/

        btnConfigurarWiFiAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the station and NTP dialogs, this one has no version check.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("WiFi Acces Point");
                View view = LayoutInflater.from(MainFragment.this.view.getContext()).inflate(R.layout.wifi_ap_config, null);
                final TextView tSSID = (TextView) view.findViewById(R.id.etSSID);
                final TextView tContrasena = (TextView) view.findViewById(R.id.etPassword);
                final Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
                final Button btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
                // Only the SSID is pre-filled, from con.wifi_name; the password field starts as
                // the layout defines it.
                tSSID.setText(con.wifi_name);
                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(view);
                final AlertDialog dialog = builder.create();
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tSSID.getText().length() == 0) {
                            Toast.makeText(view.getContext(), "SSID inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (tContrasena.getText().length() == 0) {
                            Toast.makeText(view.getContext(), "Contraseña inválida", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Both SSID and password need 8 to 30 characters, as the messages say;
                        // the empty checks above only change which message appears.
                        if (tSSID.getText().length() < 8 || tSSID.getText().length() > 30) {
                            Toast.makeText(view.getContext(), "El SSID debe contener de 8 a 30 caracteres", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (tContrasena.getText().length() < 8 || tContrasena.getText().length() > 30) {
                            Toast.makeText(view.getContext(), "La contraseña debe contener de 8 a 30 caracteres", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Sends WiFiAP=ssid,password once both lengths passed the 8 to 30 check.
                        String msg;
                        msg = "WiFiAP=";
                        msg += tSSID.getText() + ",";
                        msg += tContrasena.getText();
                        con.ws.sendText(msg);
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
        /**Este onclick abre una vista con los campos a configurar.
         *  Al llenar los campos y presionar aceptar se manda el comando
         *  para configurar el wifi access point de la máquina.
         *  nombre
         *  password
         */

        /**Se debe enviar por el websocket la orden para configurar wifi
         access point con formato WiFiAP=nombre,contra*/

        btnConfigurarNTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (con.version == 1) {
                    Toast.makeText(getContext(), "La versión de su MPS WI-FI no cuenta con esta función.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Configurar NTP");
                View view = LayoutInflater.from(MainFragment.this.view.getContext()).inflate(R.layout.ntp_config, null);
                final TextView tNtpServer = (TextView) view.findViewById(R.id.etNTPServer);
                final NumberPicker npZonaHoraria = (NumberPicker) view.findViewById(R.id.npZonaHoraria);
                final CheckBox cbHorarioVerano = (CheckBox) view.findViewById(R.id.cbHorarioVerano);
                final Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
                final Button btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
                // Twenty-five labels for offsets -12 to 12: index 0 holds -12, index 12 holds 0
                // and index 24 holds 12. The picker's value is an index into this array, not the
                // offset itself.
                String[] zonasHorarias = new String[25];
                int zh = 0;
                for (int i = -12; i <= 12; i++, zh++) {
                    zonasHorarias[zh] = Integer.toString(i);
                }
                tNtpServer.setText(con.NTPServer);
                npZonaHoraria.setMinValue(0);
                npZonaHoraria.setDisplayedValues(zonasHorarias);
                npZonaHoraria.setMaxValue(zonasHorarias.length - 1);
                // The box is only ever checked here, never unchecked, so it relies on starting
                // unchecked from the freshly inflated layout.
                if (con.horarioVerano) {
                    cbHorarioVerano.setChecked(true);
                }
                // Index equals offset plus 12, so a stored zonaHoraria of -5 selects index 7,
                // which displays -5.
                npZonaHoraria.setValue(con.zonaHoraria + 12);
                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(view);
                final AlertDialog dialog = builder.create();
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the server is validated; the offset always comes from the picker's
                        // fixed list.
                        if (tNtpServer.getText().length() == 0) {
                            Toast.makeText(view.getContext(), "Servidor ntp inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String msg;
                        msg = "NTP=";
                        msg += tNtpServer.getText() + ",";
                        // Reading the displayed label turns the index back into the offset, so
                        // index 7 sends -5. The full message is NTP=server,offset,flag with flag 1
                        // when daylight saving is checked, for example NTP=server,-5,1.
                        msg += npZonaHoraria.getDisplayedValues()[npZonaHoraria.getValue()] + ",";
                        msg += (cbHorarioVerano.isChecked() ?
                                "1" : "0");
                        con.ws.sendText(msg);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //Permite cambios de color para los textos
        btnTextoSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                // The picker opens on the stored 12-bit colour widened to 24 bits by getColor.
                builder.setColor(getColor(con.text_color_top));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog = builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Narrows each 8-bit channel to 4 bits by scaling to 0-15 and truncating,
                        // then packs them as red<<8 | green<<4 | blue; picking 0xFF8040 gives 15,
                        // 7 and 3, packed to 3955. The message is C followed by top, bottom and
                        // back colours as decimals; only the top one comes from the picker, the
                        // other two are con's stored values.
                        con.ws.sendText("C" + (((int) (((color >> 16) & 255) / 255f * 15f)) << 8 | ((int) (((color >> 8) & 255) / 255f * 15f)) << 4 | (int) ((color & 255) / 255f * 15f)) + "," + con.text_color_bottom + "," + con.back_color);
                    }

                    // Closing the picker without choosing sends nothing; only onColorSelected
                    // sends a command.
                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(), "");
            }
        });
        btnTextoInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                builder.setColor(getColor(con.text_color_bottom));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog = builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Same packing as the top colour; here the picked value fills the middle
                        // field and the top and back colours are resent from con.
                        con.ws.sendText("C" + con.text_color_top + "," + (((int) (((color >> 16) & 255) / 255f * 15f)) << 8 | ((int) (((color >> 8) & 255) / 255f * 15f)) << 4 | (int) ((color & 255) / 255f * 15f)) + "," + con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(), "");
            }
        });
        btnBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                builder.setColor(getColor(con.back_color));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog = builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Same packing; the picked value goes last, as the background, after the
                        // stored top and bottom colours.
                        con.ws.sendText("C" + con.text_color_top + "," + con.text_color_bottom + "," + (((int) (((color >> 16) & 255) / 255f * 15f)) << 8 | ((int) (((color >> 8) & 255) / 255f * 15f)) << 4 | (int) ((color & 255) / 255f * 15f)));
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(), "");
            }
        });
        // Mirrors the brightness bar: the label shows progress plus one, and V plus the zero-based
        // progress is sent only on release, so Nivel: 3 sends V2.
        sbVelocidad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tNivelVelocidad.setText("Nivel: " + (sbVelocidad.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                con.ws.sendText("V" + sbVelocidad.getProgress());
            }
        });

        // Click listeners fire only on taps, so setAll's setChecked calls on the view radios send
        // nothing. P0, P1 and P2 go out for the three view radios, matching type_mode values 0, 1
        // and 2 in setAll.
        rbVistaUnaLinea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbVistaUnaLinea.isChecked())
                    con.ws.sendText("P0");
            }
        });

        rbVistaDosLineas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbVistaDosLineas.isChecked())
                    con.ws.sendText("P1");
            }
        });

        rbVistaDosLineasMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbVistaDosLineasMsg.isChecked())
                    con.ws.sendText("P2");
            }
        });

        // Sends F1 when a tap leaves it checked; setAll later reflects the device's state through
        // con.alternate.
        rbAlternado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbAlternado.isChecked())
                    con.ws.sendText("F1");
            }
        });

        // Each display switch sends the state of all three as B followed by hour, temperature and
        // date flags, in that order, which differs from the order the switches are declared; hour
        // on, date off and temperature on gives B110.
        swMostrarHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "B";
                msg += (swMostrarHora.isChecked() ? "1" : "0");
                msg += (swMostrarTemp.isChecked() ? "1" : "0");
                msg += (swMostrarFecha.isChecked() ? "1" : "0");
                con.ws.sendText(msg);
            }
        });

        // Same three-flag message as the hour switch, so the order stays hour, temperature, date.
        swMostrarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "B";
                msg += (swMostrarHora.isChecked() ? "1" : "0");
                msg += (swMostrarTemp.isChecked() ? "1" : "0");
                msg += (swMostrarFecha.isChecked() ? "1" : "0");
                con.ws.sendText(msg);
            }
        });

        // Same three-flag message again; the tapped switch's new state is read back through
        // isChecked like the other two.
        swMostrarTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "B";
                msg += (swMostrarHora.isChecked() ? "1" : "0");
                msg += (swMostrarTemp.isChecked() ? "1" : "0");
                msg += (swMostrarFecha.isChecked() ? "1" : "0");
                con.ws.sendText(msg);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Conexion outlives this view: stop its callbacks reaching a screen that is gone.
        con.setConnectionListener(null);
        // Drops a run still queued so setAll cannot write to views after they are destroyed.
        handler.removeCallbacks(runHandler);
    }

    /**
     * Redraws every widget from con. The open branch copies device values and enables the other
     * controls only when con.power is set, so a powered-off device leaves just the power switch
     * usable. The closed branch shows dashes and disables everything, leaving checked states,
     * progress and tints as last drawn.
     */
    public void setAll() {
        if (con.ws.isOpen()) {
            swPower.setEnabled(true);
            // When the value changes this reaches swPower's checked-change listener, which sends
            // E1 or E0.
            swPower.setChecked(con.power);
            if (con.power)
                swPower.setText("Encendido");
            else
                swPower.setText("Apagado");
            tEstadoWifiSTA.setText("Estado: " + (con.wifi_is_conected ? "Conectado" : "Desconectado"));
            tNombreWiFiSTA.setText("SSID: " + con.SSID_STA);
            tModoConfiguracionSTA.setText("Modo de configuración de IP: " + (!con.ipMode ? "Estática" : "DHCP"));
            tIPSTA.setText("IP: " + con.IP);
            tSubnetSTA.setText("Subnet: " + con.Subnet);
            tGatewaySTA.setText("Gateway: " + con.Gateway);
            btnConfigurarWiFiSTA.setEnabled(con.power);
            tNombreWiFiAP.setText("SSID: " + con.wifi_name);
            btnConfigurarWiFiAP.setEnabled(con.power);
            // The sync mode radios also need version 2, on top of power.
            rbManual.setEnabled(con.power && con.version == 2);
            rbNTP.setEnabled(con.power && con.version == 2);
            // sync_mode true means manual time and checks rbManual; false checks rbNTP.
            if (con.sync_mode) {
                rbManual.setChecked(true);
            } else {
                rbNTP.setChecked(true);
            }
            tServidorNTP.setText("Servidor NTP: " + con.NTPServer);
            // The NTP status is decided in order: no station connection gives Sin conexión, manual
            // mode gives Desactivado, otherwise ntp_activated chooses between synchronised and
            // sync error.
            if (!con.wifi_is_conected) {
                tEstadoNTP.setText("Estado: " + "Sin conexión");
            } else {
                if (con.sync_mode) {
                    tEstadoNTP.setText("Estado: " + "Desactivado");
                } else {
                    if (con.ntp_activated) {
                        tEstadoNTP.setText("Estado: " + "Activado y sincronizado");
                    } else {
                        tEstadoNTP.setText("Estado: " + "Activado, error al sincronizar");
                    }
                }
            }
            tZonaHoraria.setText("Zona horaria: " + Integer.toString(con.zonaHoraria));
            tHorarioVerano.setText("Horario de verano: " + (con.horarioVerano ? "Sí" : "No"));
            btnConfigurarNTP.setEnabled(con.power);
            // The manual sync button is usable only when both sync_mode and power are set.
            btnSincronizarHoraManual.setEnabled(con.sync_mode && con.power);
            rb12Horas.setEnabled(con.power);
            rb24Horas.setEnabled(con.power);
            if (con.hour_format) {
                rb12Horas.setChecked(true);
            } else {
                rb24Horas.setChecked(true);
            }
            tNivelBrillo.setText("Nivel: " + (con.brillo + 1));
            // setProgress updates the label through onProgressChanged but does not fire
            // onStopTrackingTouch, so no D command goes out.
            sbBrillo.setProgress(con.brillo);
            sbBrillo.setEnabled(con.power);
            btnTextoSuperior.setEnabled(con.power);
            btnTextoInferior.setEnabled(con.power);
            btnBackColor.setEnabled(con.power);
            sbVelocidad.setEnabled(con.power);
            rbVistaUnaLinea.setEnabled(con.power);
            rbVistaDosLineas.setEnabled(con.power);
            rbVistaDosLineasMsg.setEnabled(con.power);
            rbAlternado.setEnabled(con.power);
            swMostrarHora.setEnabled(con.power);
            swMostrarFecha.setEnabled(con.power);
            swMostrarTemp.setEnabled(con.power);
            // Each colour button's background is tinted with its stored 12-bit colour widened by
            // getColor.
            btnTextoSuperior.getBackground().setTint(getColor(con.text_color_top));
            btnTextoInferior.getBackground().setTint(getColor(con.text_color_bottom));
            btnBackColor.getBackground().setTint(getColor(con.back_color));
            tNivelVelocidad.setText("Nivel: " + (con.msg_velocity + 1));
            sbVelocidad.setProgress(con.msg_velocity);
            // While alternation is on, the view radios keep their last state; otherwise type_mode
            // 0, 1 or 2 checks the matching one and unchecks the others.
            rbAlternado.setChecked(con.alternate);
            if (!rbAlternado.isChecked()) {
                rbVistaUnaLinea.setChecked(con.type_mode == 0);
                rbVistaDosLineas.setChecked(con.type_mode == 1);
                rbVistaDosLineasMsg.setChecked(con.type_mode == 2);
            }
            swMostrarHora.setChecked(con.enable_hour);
            swMostrarFecha.setChecked(con.enable_date);
            swMostrarTemp.setChecked(con.enable_temp);
            // Labels are set from the checked state just applied, so they match what each switch
            // shows.
            swMostrarHora.setText(swMostrarHora.isChecked() ? "Mostrar" : "No mostrar");
            swMostrarFecha.setText(swMostrarFecha.isChecked() ? "Mostrar" : "No mostrar");
            swMostrarTemp.setText(swMostrarTemp.isChecked() ? "Mostrar" : "No mostrar");
        } else {
            // swPower is only disabled, never unchecked here, so going offline triggers no E
            // command.
            swPower.setEnabled(false);
            tEstadoWifiSTA.setText("Estado: -");
            tNombreWiFiSTA.setText("SSID: -");
            tModoConfiguracionSTA.setText("Modo de configuración de IP: -");
            tIPSTA.setText("IP: -");
            tSubnetSTA.setText("Subnet: -");
            tGatewaySTA.setText("Gateway: -");
            btnConfigurarWiFiSTA.setEnabled(false);
            tNombreWiFiAP.setText("SSID: -");
            btnConfigurarWiFiAP.setEnabled(false);
            rbNTP.setEnabled(false);
            rbManual.setEnabled(false);
            tServidorNTP.setText("Servidor NTP: -");
            tEstadoNTP.setText("Estado: -");
            tZonaHoraria.setText("Zona horaria: -");
            tHorarioVerano.setText("Horario de verano: -");
            btnConfigurarNTP.setEnabled(false);
            btnSincronizarHoraManual.setEnabled(false);
            rb12Horas.setEnabled(false);
            rb24Horas.setEnabled(false);
            tNivelBrillo.setText("Nivel: -");
            sbBrillo.setEnabled(false);
            tNivelVelocidad.setText("Nivel: -");
            btnTextoSuperior.setEnabled(false);
            btnTextoInferior.setEnabled(false);
            btnBackColor.setEnabled(false);
            sbVelocidad.setEnabled(false);
            rbVistaUnaLinea.setEnabled(false);
            rbVistaDosLineas.setEnabled(false);
            rbVistaDosLineasMsg.setEnabled(false);
            rbAlternado.setEnabled(false);
            swMostrarHora.setEnabled(false);
            swMostrarFecha.setEnabled(false);
            swMostrarTemp.setEnabled(false);
        }
    }

    /**
     * Widens a packed 12-bit colour, with red in bits 8-11, green in 4-7 and blue in 0-3, to an
     * opaque Android colour by scaling each 0-15 nibble to 0-255 with truncation; higher bits are
     * masked off. 3955 gives 15, 7 and 3, so 255, 119 and 51, which means picking 0xFF8040 comes
     * back as 0xFF7733 because 4-bit steps lose precision.
     */
    int getColor(int color) {
        return Color.rgb(
                (int) (((color >> 8) & 0x0F) / 15f * 255f),
                (int) (((color >> 4) & 0x0F) / 15f * 255f),
                (int) ((color & 0x0F) / 15f * 255f));
    }
}
