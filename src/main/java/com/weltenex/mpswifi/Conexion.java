/*
 * Keeps one websocket to the display and mirrors the display's last reported settings in
 * package-visible fields that the screens read. connect replaces any earlier socket and starts a
 * new one in the background. Each text frame is then parsed and merged into the fields, where keys
 * the frame lacks keep their previous values, and the single registered listener is told after the
 * merge. getInstance hands every caller the same object, so the fields and the listener are shared
 * by all screens.
 */
package com.weltenex.mpswifi;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The one websocket to the display and the last state it sent. The display sends one JSON object
 * per text frame; each key present is copied into the field of the same name, and the listener
 * is told on connect, on every frame and on disconnect, from the socket's own thread.
 */
public class Conexion {
    /**
     * Null until the first connect; each connect replaces it, so it refers to the latest socket.
     */
    WebSocket ws;
    boolean power, wifi_is_conected, ipMode, sync_mode, ntp_activated, horarioVerano, hour_format;
    boolean alternate, enable_hour, enable_date, enable_temp;
    /**
     * These start as empty strings, and the merge below falls back to the current value, so a
     * frame that omits a key leaves the earlier text in place.
     */
    String SSID_STA = "", IP = "", Subnet = "", Gateway = "", wifi_name = "", NTPServer = "";
    /**
     * Zero until a frame carries the key; the merge changes a value only when a frame carries its
     * key.
     */
    int version, zonaHoraria, brillo, text_color_top, text_color_bottom, back_color, msg_velocity, type_mode;
    /**
     * Read on the socket's thread each time an event arrives, so a listener set later takes over
     * from the next event.
     */
    private ConnectionListener listener;

    private static Conexion instance;

    /**
     * Synchronized so that two threads asking at once still get a single instance, which is
     * created on the first call.
     */
    static synchronized Conexion getInstance() {
        if (instance == null) {
            instance = new Conexion();
        }
        return instance;
    }

    interface ConnectionListener {
        void onConnect();

        void onChangeData(String notification);

        void onDisconnect();
    }

    /**
     * Only one listener is kept: the screen on view sets itself here.
     */
    void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the socket to address (such as ws://host:port/) in the background, closing any earlier
     * one.
     */
    void connect(String address) {
        // The earlier socket's adapter reads the same listener field, so the current listener can
        // hear that socket's disconnect too.
        if (ws != null) {
            ws.disconnect();
        }
        try {
            ws = new WebSocketFactory().createSocket(address);
        } catch (IOException e) {
            // An unusable address becomes an unchecked exception carrying the address, so callers
            // such as onCreate need no try block.
            throw new IllegalArgumentException(address, e);
        }
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                if (listener != null) listener.onConnect();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws JSONException {
                // Text that is not a JSON object throws here, before any field changes, so a bad
                // frame leaves the mirrored state as it was.
                JSONObject data = new JSONObject(text);
                // Each key falls back to the field's own value: a frame such as {"brillo":3}
                // changes only brillo and leaves power and the rest as they were.
                power = data.optBoolean("power", power);
                wifi_is_conected = data.optBoolean("wifi_is_conected", wifi_is_conected);
                SSID_STA = data.optString("SSID_STA", SSID_STA);
                ipMode = data.optBoolean("ipMode", ipMode);
                IP = data.optString("IP", IP);
                Subnet = data.optString("Subnet", Subnet);
                Gateway = data.optString("Gateway", Gateway);
                wifi_name = data.optString("wifi_name", wifi_name);
                version = data.optInt("version", version);
                sync_mode = data.optBoolean("sync_mode", sync_mode);
                NTPServer = data.optString("NTPServer", NTPServer);
                ntp_activated = data.optBoolean("ntp_activated", ntp_activated);
                zonaHoraria = data.optInt("zonaHoraria", zonaHoraria);
                horarioVerano = data.optBoolean("horarioVerano", horarioVerano);
                hour_format = data.optBoolean("hour_format", hour_format);
                brillo = data.optInt("brillo", brillo);
                text_color_top = data.optInt("text_color_top", text_color_top);
                text_color_bottom = data.optInt("text_color_bottom", text_color_bottom);
                back_color = data.optInt("back_color", back_color);
                msg_velocity = data.optInt("msg_velocity", msg_velocity);
                alternate = data.optBoolean("alternate", alternate);
                type_mode = data.optInt("type_mode", type_mode);
                enable_hour = data.optBoolean("enable_hour", enable_hour);
                enable_date = data.optBoolean("enable_date", enable_date);
                enable_temp = data.optBoolean("enable_temp", enable_temp);
                // The notification is not stored. It reaches the listener for this frame only, as
                // an empty string when the frame has none, and only after every field is merged,
                // so the listener reads the new state.
                if (listener != null) listener.onChangeData(data.optString("notification", ""));
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                if (listener != null) listener.onDisconnect();
            }
        });
        // Returns at once; onConnected and the frames arrive later on the socket's own thread, not
        // the caller's.
        ws.connectAsynchronously();
    }
}
