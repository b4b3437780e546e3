package app.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import app.search.filter.Site;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Stores entries containing images, with event listeners.
 */
public class ImageLoader {
    /**
     * UTC with a fixed pattern, so dates saved by toJson read back the same regardless of the
     * device time zone. SimpleDateFormat is not thread-safe and this instance is shared by all
     * entries, so each use holds its monitor.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * RFC 1123 form, used by the HTTP Last-Modified header. Locale.US keeps the day and month
     * names in English.
     */
    public static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss zzz", Locale.US);

    public class ImageEntry {
        public String id = "";
        public String url = "";
        public boolean hasImage = false;
        public Date date = null;
        public Bitmap bitmap = null;

        public ImageEntry(Site site) {
            if (site != null) {
                id = site.uid;
                url = site.staticMapUrl;
            }
        }

        public void readJson(String json, boolean ignoreUrl) {
            try {
                JSONObject obj = new JSONObject(json);

                id = "";
                try { id = obj.getString("id"); } catch (Exception e) { }

                // With ignoreUrl true, a URL already set on the entry (from the Site) survives, so
                // the stored URL only fills in an empty one. With ignoreUrl false the stored URL
                // always replaces it.
                if (TextUtils.isEmpty(url) || !ignoreUrl) {
                    url = "";
                    try { url = obj.getString("url"); } catch (Exception e) { }
                }

                hasImage = false;
                try { hasImage = obj.getBoolean("hasimage"); } catch (Exception e) { }

                date = null;
                if (obj.has("date")) {
                    // A malformed date throws here and is swallowed by the outer catch, leaving
                    // date null. Since date is the last field read, the earlier fields keep their
                    // parsed values.
                    synchronized (DATE_FORMAT) { date = DATE_FORMAT.parse(obj.getString("date")); }
                }
            } catch (Exception e) { }
        }

        public String toJson() {
            String res = "";

            try {
                JSONObject obj = new JSONObject();
                obj.put("id", (id != null ? id : ""));
                obj.put("url", (url != null ? url : ""));
                obj.put("hasimage", hasImage);
                if (date != null) {
                    synchronized (DATE_FORMAT) { obj.put("date", DATE_FORMAT.format(date)); }
                }

                res = obj.toString();
            } catch (Exception e) { }

            return res;
        }

        /**
         * Copies references, so both entries share the same Bitmap and Date objects afterwards.
         */
        public void copyFrom(ImageEntry entry) {
            id = entry.id;
            url = entry.url;
            hasImage = entry.hasImage;
            date = entry.date;
            bitmap = entry.bitmap;
        }
    }

    public class LastModifiedHandler extends BasicResponseHandler {
        public Date lastModified = null;

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            Header[] headers = response.getAllHeaders();
            lastModified = null;

            for (int i = 0; i < headers.length; ++i) {
                Header head = headers[i];

                if (TextUtils.equals(head.getName(), "Last-Modified")) {
                    String val = head.getValue();

                    try {
                        lastModified = HEADER_DATE_FORMAT.parse(val);
                        // Only the first Last-Modified header that parses is kept. An unparsable
                        // one leaves the search going.
                        break;
                    } catch (Exception e) { lastModified = null; }
                }
            }

            // The base handler returns the body as a string, or throws for a status of 300 or
            // above. Since the header has already been recorded, that exception still leaves
            // lastModified set on the handler.
            return super.handleResponse(response);
        }
    }

    public interface UpdateListener {
        void onUpdate();
    }

    public final Context context;
    public final ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
    public final ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
    public final Object lock = new Object();

    public ImageLoader(Context context) {
        this.context = context;
    }

    public synchronized void addListener(UpdateListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public synchronized void removeListener(UpdateListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public final boolean isStale(ImageEntry entry) {
        if (!TextUtils.isEmpty(entry.url)) {
            // A missing image or a missing download date counts as stale without any network
            // request.
            if (!entry.hasImage || (entry.date == null)) {
                // If the image doesn't exist, we need to redownload.
                return true;
            }

            Log.d("StationLocator", "Checking map image [" + entry.url + "] for updates");

            Date lastModified = null;

            URI uri = null;
            try {
                uri = new URI(entry.url);
            } catch (URISyntaxException e) { uri = null; }

            if (uri != null) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpHead httphead = new HttpHead(uri);

                // The handler records the "Last-Modified" header of the response.
                LastModifiedHandler handler = new LastModifiedHandler();

                try {
                    httpclient.execute(httphead, handler);
                    lastModified = handler.lastModified;
                } catch (Exception e) { e.printStackTrace(); }

                // When the HEAD request fails, or returns no parseable Last-Modified header, the
                // entry is treated as fresh, and the cached image stays in use.
                if (lastModified != null) {
                    // If the lastModified date is after the old date, we need to download a new map.
                    if (entry.date.before(lastModified)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void download(ImageEntry entry) {
        if (!TextUtils.isEmpty(entry.url)) {
            Log.d("StationLocator", "Attempting to download map image [" + entry.url + "]");

            HttpURLConnection conn = null;
            InputStream istr = null;

            URI uri = null;
            try {
                uri = new URI(entry.url);
            } catch (URISyntaxException e) { uri = null; }

            if (uri != null) {
                // If at any point we encounter a problem downloading the image, we want to unset the
                // "hasImage" flag so that when we save the image to disk later, it does not flag as
                // being successful.
                // Only if we successfully decode the stream will we set the hasImage flag to "true".
                entry.hasImage = false;

                try {
                    // First, grab the remote image from the web server.
                    conn = (HttpURLConnection)(uri.toURL().openConnection());
                    conn.connect();
                    istr = conn.getInputStream();
                    // Next, decode the image and generate an object to store the image.
                    entry.bitmap = BitmapFactory.decodeStream(istr);
                    if (entry.bitmap != null) {
                        entry.hasImage = true;
                        // The date records the local download time in milliseconds, not the
                        // server's Last-Modified. isStale compares it against the header on later
                        // checks.
                        entry.date = new Date(System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleanup
                    try { if (istr != null) { istr.close(); } } catch (Exception e) { }
                    if (conn != null) { conn.disconnect(); }
                }
            }
        }
    }

    public final boolean loadFromDisk(ImageEntry entry, boolean ignoreUrl) {
        if (!TextUtils.isEmpty(entry.id)) {
            FileInputStream istrConfig = null;
            InputStreamReader isr = null;

            try {
                // First we need to open the configuration file so we know what image to attempt to load.
                istrConfig = context.openFileInput(String.format(Locale.US, "search_result_image_%s_config", entry.id));
                isr = new InputStreamReader(istrConfig, "utf-8");
                // Next, read the entire file into a string buffer.
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[512];
                int count = 0;

                do {
                    count = isr.read(buf);
                    if (count != -1) {
                        sb.append(buf, 0, count);
                    }
                } while (count != -1);

                // Close as soon as the reading is done.
                isr.close();
                isr = null;
                // Now parse the JSON in the string buffer, keeping a URL the entry already has.
                entry.readJson(sb.toString(), true);

                // At this point, if we only care about the parameters, we can cleanup and return.
                if (ignoreUrl) {
                    return true;
                }

                // At this point, if needed, we open the image file and read the data in to create a bitmap.
                istrConfig = null;
                // Cleared first so that a failure to open or decode the image file leaves bitmap
                // null, which the check below then relies on.
                entry.bitmap = null;

                try {
                    istrConfig = context.openFileInput(String.format(Locale.US, "search_result_image_%s", entry.id));
                    entry.bitmap = BitmapFactory.decodeStream(istrConfig);
                } catch (Exception e) { entry.bitmap = null; }
                finally {
                    try { if (istrConfig != null) { istrConfig.close(); } } catch (Exception e) { }
                }

                if (entry.bitmap == null) {
                    // If this attempts failed, we need to treat this as if there is no image available.
                    entry.date = null;
                    entry.hasImage = false;
                }

                return true;
            } catch (Exception e) { } finally {
                // Closing the reader also closes the stream under it, so only one of the two is
                // closed. Once isr has been nulled after a full read, istrConfig then refers to
                // the image stream or is null.
                if (isr != null) { try { isr.close(); } catch (Exception e) { } } else
                if (istrConfig != null) { try { istrConfig.close(); } catch (Exception e) { } }
            }

            // Reading failed, so the image counts as unavailable.
            if (!ignoreUrl && entry.bitmap == null) {
                entry.date = null;
                entry.hasImage = false;
            }
        }

        return false;
    }

    public final void saveToDisk(ImageEntry entry) {
        if (!TextUtils.isEmpty(entry.id)) {
            FileOutputStream ostrConfig = null;
            OutputStreamWriter osw = null;

            try {
                ostrConfig = context.openFileOutput(String.format(Locale.US, "search_result_image_%s_config", entry.id), Context.MODE_PRIVATE);
                osw = new OutputStreamWriter(ostrConfig);
                osw.write(entry.toJson());
                osw.close();
                osw = null;
                ostrConfig = null;

                // If we do not have a bitmap, there is nothing more to do from here.
                if (entry.bitmap == null) {
                    return;
                }

                // Otherwise, we need to write out the actual image.
                ostrConfig = context.openFileOutput(String.format(Locale.US, "search_result_image_%s", entry.id), Context.MODE_PRIVATE);
                // PNG is lossless and ignores the quality value of 100.
                entry.bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostrConfig);
                ostrConfig.close();
                ostrConfig = null;
            } catch (Exception e) { } finally {
                // The same one-or-the-other rule as in loadFromDisk: the writer owns the config
                // stream, and once it is nulled ostrConfig holds only the image stream, if that
                // was opened.
                if (osw != null) { try { osw.close(); } catch (Exception e) { } } else
                if (ostrConfig != null) { try { ostrConfig.close(); } catch (Exception e) { } }
            }
        }
    }

    public Bitmap load(Site site) {
        ImageEntry entry = new ImageEntry(site);

        // Search to see if the image we are looking for is currently in memory.
        synchronized (this) {
            for (ImageEntry e : entries) {
                if (e != null && TextUtils.equals(entry.id, e.id)) {
                    entry.copyFrom(e);
                    break;
                }
            }
        }

        // If there is nothing in memory, see if it exists on disk.
        if (entry.bitmap == null) {
            // If we found something on disk, we need to add the entry to the entries list (critically).
            if (loadFromDisk(entry, false)) {
                synchronized (this) {
                    // Keeps the in-memory cache at no more than four entries: before each add, the
                    // oldest (index 0) are dropped until three remain, so with four cached the
                    // first is removed and the new one becomes the fourth.
                    while (entries.size() > 3) {
                        entries.remove(0);
                    }

                    entries.add(entry);
                }
            } else {
                // Otherwise, we need to make sure the map is flagged as not loaded.
                entry.bitmap = null;
            }
        }

        return entry.bitmap;
    }

    public void refresh(List<Site> sites) {
        if (sites != null) {
            boolean fireUpdates = false;

            // The lock object serializes whole refresh passes, including network and disk work.
            // The monitor of this is held only briefly around the list accesses, so load() and the
            // listener calls are not blocked during downloads.
            synchronized (lock) {
                for (Site site : sites) {
                    if (site != null) {
                        ImageEntry entry = new ImageEntry(site);
                        boolean mustDownload = true;

                        // Only the config file is read here (ignoreUrl true), so no bitmap is
                        // decoded. The Site's URL is kept for the staleness check and the
                        // download.
                        if (loadFromDisk(entry, true)) {
                            if (!isStale(entry)) {
                                mustDownload = false;
                            }
                        }

                        if (mustDownload) {
                            fireUpdates = true;
                            download(entry);
                            saveToDisk(entry);
                        }

                        // Again, as before, we need to put this image entry in to the entries list if it isn't
                        // there or if the new entry replaces data held in the old one.
                        if (mustDownload) {
                            synchronized (this) {
                                for (ImageEntry e : entries) {
                                    if (e != null && TextUtils.equals(entry.id, e.id)) {
                                        e.copyFrom(entry);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (fireUpdates) {
                // Listeners are copied under the monitor and called outside it, so a callback may
                // add or remove listeners without a concurrent modification error or holding the
                // lock.
                ArrayList<UpdateListener> lists = new ArrayList<UpdateListener>();

                synchronized (this) {
                    for (UpdateListener e : listeners) {
                        lists.add(e);
                    }
                }

                for (UpdateListener e : lists) {
                    if (e != null) {
                        e.onUpdate();
                    }
                }
            }
        }
    }
}
