package com.weltenex.mpswifi;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the LED clock-and-message display, a device that can't be had here: a websocket
 * server on a loopback port that keeps the display's state under the protocol's keys, applies
 * each text command the app sends and answers with its whole state, as the display does. It
 * drives no LEDs and reaches no network: it only records what it is told.
 */
public class DisplayStandIn extends WebSocketServer {
    /** Every command received, in order. */
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** How many states it has sent. */
    volatile int sent;
    /** The time last set by an "A" command, as HHmmssddMMyy. */
    volatile String clock = "";
    private final JSONObject state = new JSONObject();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Starts on a free loopback port, as a version 2 display. */
    public DisplayStandIn() throws Exception {
        this(2);
    }

    /** Starts on a free loopback port, as a display of the given firmware version. */
    public DisplayStandIn(int version) throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        state.put("power", true).put("wifi_is_conected", false).put("SSID_STA", "").put("ipMode", true)
                .put("IP", "").put("Subnet", "").put("Gateway", "").put("wifi_name", "RelojLED-AP")
                .put("version", version).put("sync_mode", false).put("NTPServer", "pool.ntp.org")
                .put("ntp_activated", false).put("zonaHoraria", -6).put("horarioVerano", false)
                .put("hour_format", false).put("brillo", 7).put("text_color_top", 0xF00)
                .put("text_color_bottom", 0x0F0).put("back_color", 0x000).put("msg_velocity", 3)
                .put("alternate", false).put("type_mode", 0).put("enable_hour", true)
                .put("enable_date", true).put("enable_temp", false);
        setReuseAddr(true);
        start();
        started.await();
    }

    /** The websocket address the app's "direccion" preference takes. */
    public String address() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(state.toString());
        sent++;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String command) {
        received.add(command);
        try {
            String notification = apply(command);
            JSONObject answer = new JSONObject(state.toString());
            if (notification != null) {
                answer.put("notification", notification);
            }
            conn.send(answer.toString());
        } catch (JSONException | RuntimeException e) {
            // A command the display doesn't understand changes nothing; it still answers.
            conn.send(state.toString());
        }
        sent++;
    }

    /** Applies one command to the state; returns the notification it gives, or null. */
    private String apply(String c) throws JSONException {
        if (c.startsWith("WiFi_STA=")) {
            String[] f = c.substring(9).split(",", -1);
            state.put("SSID_STA", f[0]).put("ipMode", f[2].equals("1")).put("wifi_is_conected", true);
            if (f[2].equals("0")) {
                state.put("IP", f[3]).put("Gateway", f[4]).put("Subnet", f[5]);
            }
        } else if (c.startsWith("WiFiAP=")) {
            state.put("wifi_name", c.substring(7).split(",", -1)[0]);
        } else if (c.startsWith("SyncMode=")) {
            state.put("sync_mode", c.substring(9).equals("1"));
        } else if (c.startsWith("NTP=")) {
            String[] f = c.substring(4).split(",", -1);
            state.put("NTPServer", f[0]).put("zonaHoraria", Integer.parseInt(f[1]))
                    .put("horarioVerano", f[2].equals("1"));
        } else if (c.equals("R")) {
            return null;
        } else {
            String v = c.substring(1);
            switch (c.charAt(0)) {
                case 'E': state.put("power", v.equals("1")); break;
                case 'D': state.put("brillo", Integer.parseInt(v)); break;
                case 'V': state.put("msg_velocity", Integer.parseInt(v)); break;
                case 'H': state.put("hour_format", v.equals("1")); break;
                case 'P': state.put("type_mode", Integer.parseInt(v)).put("alternate", false); break;
                case 'F': state.put("alternate", v.equals("1")); break;
                case 'W': state.put("wifi_name", v.split(",", -1)[0]); break;
                case 'C':
                    String[] colors = v.split(",");
                    state.put("text_color_top", Integer.parseInt(colors[0]))
                            .put("text_color_bottom", Integer.parseInt(colors[1]))
                            .put("back_color", Integer.parseInt(colors[2]));
                    break;
                case 'B':
                    state.put("enable_hour", v.charAt(0) == '1').put("enable_temp", v.charAt(1) == '1')
                            .put("enable_date", v.charAt(2) == '1');
                    break;
                case 'A':
                    clock = v;
                    return "Hora ajustada a " + v.substring(0, 2) + ":" + v.substring(2, 4) + ":" + v.substring(4, 6)
                            + " " + v.substring(6, 8) + "/" + v.substring(8, 10) + "/" + v.substring(10, 12);
                default:
                    throw new IllegalArgumentException(c);
            }
        }
        return null;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        started.countDown();
    }
}
