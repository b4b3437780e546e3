/*
 * Holds one site's listing data as public mutable fields and converts it to and from JSON. The
 * JSONObject constructor reads the top-level keys, then the nested siteDetails object and its
 * hostDetails object, doing every lookup through getStringOrDefault and falling back to empty
 * strings, zero and false. fromJsonArray applies that constructor to each element of an array.
 * toJson writes the same keys and nesting back out, with numbers as text, and copyFrom and the
 * copy constructor duplicate a site field by field. formatAddress and getDisplayPhone build
 * display text from the parsed fields.
 */
package app.search.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
	/**
	 * Every String field starts as an empty string, so a site built with the no-argument
	 * constructor, or from partial JSON, has no null text unless code assigns null later.
	 */
	public String uid = "", brand = "", state = "", city = "", address = "", zip = "";
    public String country = "";
	/**
	 * Coordinates stay 0 when the key is missing or its text does not parse as a double.
	 */
	public double lat = 0, lng = 0;

	public String siteType = "", siteDescription = "", staticMapUrl = "";
	/**
	 * Read from JSON as text and parsed with Float.parseFloat; a missing or unparsable value
	 * leaves 0.
	 */
	public float distance = 0;
	/**
	 * Final, so the list instance is never replaced; the JSON constructor and copyFrom clear it
	 * and refill it instead.
	 */
	public final List<String> cardsAccepted = new ArrayList<String>();

	public String siteName = "", phone = "", truckAccess = "", interstate = "", sitePhone = "",
		   fuels = "", services = "", siteOffer = "";
	/**
	 * True only when siteDetails.showSiteOffer is "y" in either letter case.
	 */
	public boolean showSiteOffer = false;

	/**
	 * Read from siteDetails.hostDetails, not from the top level.
	 */
	public String companyName = "";

	public Site() { }

	public Site(JSONObject json) {
		this.cardsAccepted.clear();
		// A null argument returns here and leaves every field at its initializer default.
		if (json == null)
			return;
		// Because of the outer catch, any throw stops parsing at that point: fields already
		// assigned keep their parsed values and later fields keep their defaults.
		try {
			this.uid = getStringOrDefault(json, "uid", "");
			this.brand = getStringOrDefault(json, "brand", "");
			this.state = getStringOrDefault(json, "state", "");
			this.city = getStringOrDefault(json, "city", "");
			this.address = getStringOrDefault(json, "address", "");
			this.zip = getStringOrDefault(json, "zip", "");
			this.country = getStringOrDefault(json, "country", "");
			double lat = 0, lng = 0;
			try {
				// getStringOrDefault coerces a numeric JSON value to text, so both "45.5" and 45.5
				// parse to 45.5; text such as "abc" throws NumberFormatException and the local
				// stays 0.
				lat = Double.parseDouble(getStringOrDefault(json, "lat", Double.toString(0.0)));
			} catch (Exception ex) {}
			this.lat = lat;
			try {
				lng = Double.parseDouble(getStringOrDefault(json, "lng", Double.toString(0.0)));
			} catch (Exception ex) {}
			this.lng = lng;
			this.siteType = getStringOrDefault(json, "sitetype", "");
			this.siteDescription = getStringOrDefault(json, "siteDescription", "");
			this.staticMapUrl = getStringOrDefault(json, "staticmapurl", "");
			// A static map URL that contains googleapis gets a key query parameter appended; any
			// other URL is kept unchanged.
			if (this.staticMapUrl.contains("googleapis"))
				this.staticMapUrl += "&key=YOUR_API_KEY";
			float distance = 0;
			try {
				distance = Float.parseFloat(getStringOrDefault(json, "distance", Float.toString(0)));
			} catch (Exception ex) {}
			this.distance = distance;
			// A missing or non-array cardsAccepted value is swallowed, which leaves cards null and
			// the list empty; an element that getString cannot read is skipped without dropping
			// the rest.
			JSONArray cards = null;
			try {
				cards = json.getJSONArray("cardsAccepted");
			} catch (Exception ex) {}
			if (cards != null) {
				for (int i = 0; i < cards.length(); i++) {
					try {
						this.cardsAccepted.add(cards.getString(i));
					} catch (Exception ex) {}
				}
			}
			this.siteName = getStringOrDefault(json, "siteName", "");

			// getJSONObject throws when siteDetails is absent or is not an object. The outer catch
			// absorbs that, so all detail fields and companyName keep their defaults while the
			// top-level fields above are kept.
			JSONObject details = json.getJSONObject("siteDetails");
			this.phone = getStringOrDefault(details, "phone", "");
			this.truckAccess = getStringOrDefault(details, "truckAccess", "");
			this.interstate = getStringOrDefault(details, "interstate", "");
			this.sitePhone = getStringOrDefault(details, "sitePhone", "");
			this.fuels = getStringOrDefault(details, "fuels", "");
			this.services = getStringOrDefault(details, "services", "");
			this.siteOffer = getStringOrDefault(details, "siteOffer", "");
			String showSiteOffer = getStringOrDefault(details, "showSiteOffer", "N");
			// The default "N" lowercases to "n", so a missing flag yields false; "Y" or "y" yields
			// true, and any other text yields false.
			this.showSiteOffer = TextUtils.equals("y", showSiteOffer == null ? "" : showSiteOffer.toLowerCase(Locale.US));
            // A missing hostDetails object throws here, after every other detail field is set, so
            // only companyName stays empty.
            this.companyName = getStringOrDefault(details.getJSONObject("hostDetails"), "companyName", "");
		} catch (Exception ex) { }
	}

	/**
	 * Returns def when the key is absent or mapped to JSON null. It also returns def when json
	 * itself is null or getString throws, since every exception is caught; otherwise the value
	 * comes back as text.
	 */
	public static String getStringOrDefault(JSONObject json, String key, String def) {
		try {
			if (!json.isNull(key))
				return json.getString(key);
		} catch (Exception ex) {}
		return def;
	}

	/**
	 * Builds one Site per array element and skips elements that are not JSON objects; the Site
	 * constructor catches its own errors, so only getJSONObject failures drop an element. A null
	 * array makes json.length() throw, and the method then returns null rather than an empty list.
	 */
	public static List<Site> fromJsonArray(JSONArray json) {
		try {
			List<Site> sites = new ArrayList<Site>();
			for (int i = 0; i < json.length(); i++) {
				try {
					sites.add(new Site(json.getJSONObject(i)));
				} catch (Exception ex) {}
			}
			return sites;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Copies every field. The strings are shared references, but the cards list is copied element
	 * by element, so the two sites never share one list. A null argument throws
	 * NullPointerException.
	 */
	public void copyFrom(Site other) {
		this.uid = other.uid;
		this.brand = other.brand;
		this.state = other.state;
		this.city = other.city;
		this.address = other.address;
		this.zip = other.zip;
        this.country = other.country;
		this.lat = other.lat;
		this.lng = other.lng;

		this.siteType = other.siteType;
		this.siteDescription = other.siteDescription;
		this.staticMapUrl = other.staticMapUrl;
		this.distance = other.distance;
		this.cardsAccepted.clear();
		for (String str : other.cardsAccepted)
			this.cardsAccepted.add(str);
		this.siteName = other.siteName;
		this.phone = other.phone;
		this.truckAccess = other.truckAccess;
		this.interstate = other.interstate;
		this.sitePhone = other.sitePhone;
		this.fuels = other.fuels;
		this.services = other.services;
		this.siteOffer = other.siteOffer;
		this.showSiteOffer = other.showSiteOffer;
		this.companyName = other.companyName;
	}

	/**
	 * Field initializers run before this body, so cardsAccepted already exists when copyFrom
	 * clears and refills it.
	 */
	public Site(Site other) {
		copyFrom(other);
	}

    /**
     * Null fields print as empty text while their separators remain. For example, address "A",
     * city "B", state "C", zip "D" and country "E" give "A B, C D E" on one line, or "A", "B, C D"
     * and "E" on three lines.
     */
    public String formatAddress(boolean multiline) {
        if (multiline)
            return String.format(Locale.US, "%s\n%s, %s %s\n%s",
                    this.address == null ? "" : this.address,
                    this.city == null ? "" : this.city,
                    this.state == null ? "" : this.state,
                    this.zip == null ? "" : this.zip,
                    this.country == null ? "" : this.country);
        else
            return String.format(Locale.US, "%s %s, %s %s %s",
                    this.address == null ? "" : this.address,
                    this.city == null ? "" : this.city,
                    this.state == null ? "" : this.state,
                    this.zip == null ? "" : this.zip,
                    this.country == null ? "" : this.country);
    }

	public String getDisplayPhone() {
		// Prefers sitePhone, then phone. A value that is empty, null, exactly "(N) -" or exactly
		// "N" counts as no number, and if both fail the result is an empty string.
		if (!TextUtils.isEmpty(this.sitePhone) &&
				!TextUtils.equals(this.sitePhone, "(N) -") && !TextUtils.equals(this.sitePhone, "N"))
			return this.sitePhone;
		else if (!TextUtils.isEmpty(this.phone) &&
				!TextUtils.equals(this.phone, "(N) -") && !TextUtils.equals(this.phone, "N"))
			return this.phone;
		else
			return "";
	}

	/**
	 * Writes the keys and nesting that the JSONObject constructor reads: null strings become empty
	 * text, lat, lng and distance become their toString text, and showSiteOffer becomes "y" or
	 * "n". Any JSON error returns null instead of a partial object.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("uid", this.uid == null ? "" : this.uid);
			json.put("brand", this.brand == null ? "" : this.brand);
			json.put("state", this.state == null ? "" : this.state);
			json.put("city", this.city == null ? "" : this.city);
			json.put("address", this.address == null ? "" : this.address);
			json.put("zip", this.zip == null ? "" : this.zip);
            json.put("country", this.country == null ? "" : this.country);
			json.put("lat", Double.toString(this.lat));
			json.put("lng", Double.toString(this.lng));

			json.put("sitetype", this.siteType == null ? "" : this.siteType);
			json.put("siteDescription", this.siteDescription == null ? "" : this.siteDescription);
			json.put("staticmapurl", this.staticMapUrl == null ? "" : this.staticMapUrl);
			json.put("distance", Float.toString(this.distance));
			JSONArray arr = new JSONArray();
			for (String item : this.cardsAccepted)
				arr.put(item == null ? "" : item);
			json.put("cardsAccepted", arr);
			json.put("siteName", this.siteName == null ? "" : this.siteName);

			JSONObject details = new JSONObject();
			details.put("phone", this.phone == null ? "" : this.phone);
			details.put("truckAccess", this.truckAccess == null ? "" : this.truckAccess);
			details.put("interstate", this.interstate == null ? "" : this.interstate);
			details.put("sitePhone", this.sitePhone == null ? "" : this.sitePhone);
			details.put("fuels", this.fuels == null ? "" : this.fuels);
			details.put("services", this.services == null ? "" : this.services);
			details.put("siteOffer", this.siteOffer == null ? "" : this.siteOffer);
			details.put("showSiteOffer", this.showSiteOffer ? "y" : "n");
			JSONObject hostDetails = new JSONObject();
			hostDetails.put("companyName", this.companyName == null ? "" : this.companyName);
			details.put("hostDetails", hostDetails);
			json.put("siteDetails", details);
			return json;
		} catch (Exception ex) {
			return null;
		}
	}
}
