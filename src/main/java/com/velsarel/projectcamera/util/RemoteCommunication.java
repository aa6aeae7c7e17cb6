/*
 * Sends a licence activation request over HTTP on a new background thread and reports the outcome
 * to a listener on the main thread. The server address comes from the PreferencesHelper instance,
 * so createInstance must have run first. Any exception, including the missing-address case, ends
 * as onActivationFailure with the exception's message unless a 200 was already received.
 */
package com.velsarel.projectcamera.util;

import android.os.Handler;
import android.os.Looper;

import com.velsarel.projectcamera.helper.LicenceActivationListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the licence server, at the address of the licence_server setting.
 */
public class RemoteCommunication {

    /**
     * Posts the key and the device id to /activate off the UI thread. The server answers 200 to
     * activate, and anything else with the reason, which reaches the listener on the UI thread.
     */
    public static void activateLicence(final LicenceActivationListener listener, final String key, final String androidID, final boolean background) {
        // Bound to the main looper, so the post below runs on the UI thread whichever thread
        // called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean activated = false;
                String answer;
                try {
                    String server = PreferencesHelper.getInstance().getLicenceServer();
                    if (server.isEmpty()) {
                        throw new IllegalStateException("No licence server is set");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "/activate").openConnection();
                    connection.setConnectTimeout(10000);
                    // Enabling output makes HttpURLConnection send a POST carrying the form body
                    // below.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        // URL-encoding keeps & and = inside a value from splitting the form; e.g.
                        // key a&b is sent as a%26b.
                        out.write(("key=" + URLEncoder.encode(key, "UTF-8") + "&device=" + URLEncoder.encode(androidID, "UTF-8")).getBytes("UTF-8"));
                    }
                    // Reading the response code sends the request; success is fixed here, before
                    // the body is read, so a later read error still reports success.
                    activated = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    // getErrorStream may return null, which the loop guard treats as an empty
                    // body.
                    InputStream in = activated ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    answer = body.toString("UTF-8");
                } catch (Exception e) {
                    answer = e.getMessage();
                }
                // Copied into finals because the anonymous Runnable can only capture effectively
                // final locals.
                final boolean success = activated;
                final String message = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onActivationSuccess(key, background);
                        } else {
                            listener.onActivationFailure(message);
                        }
                    }
                });
            }
        }).start();
    }
}
