/*
 * Holds one launch message read from a JSON object: the text, a link and a last-modified time.
 * fromJson clears all three first, so a reused instance never keeps values from an earlier object.
 * Each key is read in its own try block, so one malformed field leaves the others intact.
 * Timestamps are interpreted in New York local time.
 */
package app.alert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class AlertMessage {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    public String message = "";
    public String url = "";
    public Date lastModified = null;

    public void fromJson(JSONObject object) {
        message = "";
        url = "";
        lastModified = null;

        // Message
        try {
            if (!object.isNull("message"))
                message = object.getString("message");
        } catch (Exception e) {
            // Ignore
        }

        // URL
        try {
            if (!object.isNull("url"))
                url = object.getString("url");
        } catch (Exception e) {
            // Ignore
        }

        // Last Modified
        try {
            // A string that doesn't match the yyyy-MM-dd HH:mm:ss pattern throws ParseException,
            // which is swallowed, so lastModified stays null.
            if (!object.isNull("last_modified"))
                lastModified = dateFormat.parse(object.getString("last_modified"));
        } catch (Exception e) {
            // Ignore
        }
    }
}
