/*
 * Fetches a launch message over HTTPS on a background thread and makes it available to the rest of
 * the app. The constructor starts AlertFetchThread, which sleeps on its lock until another thread
 * sets refreshRequested or stopRequested and notifies it. A refresh downloads JSON, parses the
 * "data" object into an AlertMessage, and swaps it into alert while holding the AlertLoader
 * monitor. It then reads the callback from the listener, which is treated as an AppState, and
 * calls it. The request flags, loading and the listener handoff are guarded by lock; alert is
 * guarded by the outer instance's monitor.
 */
package app.alert;

import android.content.Context;
import android.util.Log;

import app.AppState;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AlertLoader {

    /**
     * The fixed pattern and US locale keep digits and separators the same on every device; the
     * static block below pins the zone to UTC.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A non-static inner class, so the worker can reach the enclosing loader's alert and listener
     * fields.
     */
    public class AlertFetchThread extends Thread {
        /**
         * Guards the three flags below. A caller requests work by setting a flag while holding
         * lock and then calling lock.notify(). The loop only checks the flags before waiting, so
         * notify is what wakes an idle thread.
         */
        public final Object lock = new Object();
        public boolean stopRequested = false;
        public boolean refreshRequested = false;
        /**
         * True from the moment a refresh is picked up until the listener has been read after the
         * fetch, so code holding lock can tell that a download is in flight.
         */
        public boolean loading = false;

        public AlertFetchThread() {
            // Naming the thread after the class makes it easy to identify in thread dumps and
            // logs.
            setName(AlertFetchThread.class.getName());
            setPriority(Thread.NORM_PRIORITY);
        }

        @Override
        public void run() {
            boolean stop;
            boolean refresh;
            boolean success;
            URI uri;
            HttpGet get;
            HttpClient client;
            String str;
            JSONObject obj;
            JSONObject data;
            AlertListener listener;
            AlertMessage launch_msg;

            while (true) {
                synchronized (lock) {
                    // The thread waits only when nothing is pending, so a request made while the
                    // previous download was running is served straight away. An interrupt simply
                    // falls through; with no flags set, the loop comes round and waits again.
                    if (!refreshRequested && !stopRequested) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                            // Ignore
                        }
                    }

                    // The flags are copied and cleared in one locked step. A request that arrives
                    // during the download sets a flag again and triggers one more pass; several
                    // such requests merge into a single extra fetch.
                    stop = stopRequested;
                    refresh = refreshRequested;
                    if (refresh) loading = true;

                    stopRequested = false;
                    refreshRequested = false;
                }

                // When stop and refresh are both pending, stop wins and the thread exits without
                // fetching.
                if (stop)
                    break;

                if (refresh) {

                    // Load message
                    launch_msg = new AlertMessage();
                    // This flag alone decides whether alert is replaced with the new message or
                    // cleared, so every failure path below leaves it false.
                    success = false;
                    uri = null;
                    try {
                        // The multi-argument URI constructor quotes any illegal characters. If it
                        // throws, uri stays null, no request is made, and the alert is cleared.
                        uri = new URI("https", null, "fuelstation.example", -1,
                                "/api/YOUR_API_KEY/get-launch-message/", null, null);
                    } catch (URISyntaxException e) {
                        // Ignore
                    }

                    obj = null;
                    if (uri != null) {
                        Log.d("StationApp", "Downloading alerts from host [" + uri.getHost() + "]");
                        // A new client is created for each fetch, so no connection state carries
                        // over between refreshes.
                        client = new DefaultHttpClient();
                        get = new HttpGet(uri);
                        // BasicResponseHandler returns the body as a String for 2xx responses and
                        // throws for status 300 or higher, which lands in the outer catch.
                        BasicResponseHandler response = new BasicResponseHandler();
                        try {
                            str = client.execute(get, response);
                            try {
                                // A body that isn't valid JSON is swallowed by the inner catch,
                                // and success stays false.
                                obj = new JSONObject(str);
                                success = false;
                                try {
                                    // For example, {"success":1,"data":{...}} passes.
                                    // {"success":0}, a missing field or a non-numeric value leaves
                                    // success false.
                                    success = obj.getInt("success") == 1;
                                } catch (Exception ex) {
                                    // Ignore
                                }
                                if (success) {
                                    success = false;
                                    data = null;
                                    try {
                                        // "data" must be a JSON object; an absent key or another
                                        // type leaves data null and the fetch counts as failed.
                                        data = obj.getJSONObject("data");
                                    } catch (Exception ex) {
                                        // Ignore
                                    }

                                    if (data != null) {
                                        success = true;
                                        // fromJson resets every field before reading, so keys
                                        // missing from data end up as empty strings or null rather
                                        // than stale values.
                                        launch_msg.fromJson(data);
                                    }
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                        } catch (Exception e) {
                            // Network and HTTP-status failures are logged with a stack trace,
                            // unlike the silent parse failures above.
                            success = false;
                            e.printStackTrace();
                        }
                    }

                    // Update state
                    synchronized (AlertLoader.this) {
                        // A failed fetch clears any earlier alert instead of keeping it, so
                        // readers that synchronize on the AlertLoader see either the latest good
                        // message or null.
                        if (success) {
                            alert = launch_msg;
                        } else {
                            alert = null;
                        }
                    }

                    // Notify listener(s)
                    listener = null;
                    synchronized (lock) {
                        // The listener is read and loading is cleared under lock, so loading only
                        // turns false once the new alert is already in place.
                        listener = AlertLoader.this.listener;
                        loading = false;
                    }

                    if (listener != null) {
                        // Callers must pass an AppState as the AlertListener; any other
                        // implementation throws ClassCastException here on the worker thread.
                        AppState state = (AppState) listener;
                        AppState.AlertsCallback callback;
                        // The callback is read under AppState's monitor but invoked outside every
                        // lock and on this worker thread, so a callback that touches views has to
                        // post to the UI thread itself.
                        synchronized (state) {
                            callback = state.alertsCallback;
                        }
                        if (callback != null) {
                            callback.onAlertsUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * Has no methods; the worker only uses it by casting it to AppState.
     */
    public interface AlertListener {

    }

    public final Context context;
    public final AlertListener listener;
    public final AlertFetchThread fetchThread = new AlertFetchThread();
    /**
     * Null until the first successful fetch, and reset to null by any failed one.
     */
    public AlertMessage alert = null;
    public Date lastDismissed = null;

    public AlertLoader(Context context, AlertListener listener) {
        this.context = context;
        this.listener = listener;

        // Starting the thread does not fetch anything; it waits until a refresh is requested
        // through its lock.
        fetchThread.start();
    }
}
