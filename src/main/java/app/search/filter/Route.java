/*
 * Holds a route parsed from JSON as a tree: the route has start, end and legs, each leg has
 * endpoints, distance, duration and steps, and each step has directions, distance, duration and
 * Site objects. Parsing and toJson use the same keys at every level, so toJson output has the
 * shape the parser reads. Parsing is lenient: missing or null strings become "", a missing array
 * leaves its list empty, and an exception stops filling that level but keeps what was already
 * added.
 */
package app.search.filter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple class for holding route data
 */
public class Route
{
    /**
     * Non-static inner class, so each Step belongs to a Route instance; Leg builds them while that
     * Route is parsing.
     */
    public class Step
    {
        public String directions = "";
        public String distance = "";
        public String duration = "";
        public ArrayList<Site> sites = new ArrayList<Site>();

        /**
         * A null json keeps the defaults; a sites element that is not an object throws into the
         * outer catch, keeping the sites added before it.
         */
        public Step(JSONObject json) {
            if (json == null) return;
            this.directions = "";
            this.distance = "";
            this.duration = "";
            this.sites.clear();
            try {
                this.directions = getStringOr(json, "directions", "");
                this.distance = getStringOr(json, "distance", "");
                this.duration = getStringOr(json, "duration", "");
                JSONArray _sites = null;
                try {
                    _sites = json.getJSONArray("sites");
                } catch (Exception e) { }
                if (_sites != null) {
                    for (int i = 0;i < _sites.length(); ++i) {
                        this.sites.add(new Site(_sites.getJSONObject(i)));
                    }
                }
            } catch (Exception e) { }
        }

        /**
         * Null string fields are written as "" and null sites are skipped; a JSONException returns
         * null rather than a partial object.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("directions", (this.directions != null ? this.directions : ""));
                json.put("distance", (this.distance != null ? this.distance : ""));
                json.put("duration", (this.duration != null ? this.duration : ""));
                JSONArray sites = new JSONArray();
                for (Site site : this.sites) {
                    if (site == null) continue;
                    sites.put(site.toJson());
                }
                json.put("sites", sites);
                return json;
            } catch (Exception e) { }

            return null;
        }
    }

    public class Leg
    {
        public String start = "";
        public String end = "";
        public String distance = "";
        public String duration = "";
        public ArrayList<Step> steps = new ArrayList<Step>();

        /**
         * Same scheme as Step: a bad steps element ends parsing there but keeps the string fields
         * and the steps already read.
         */
        public Leg(JSONObject json) {
            if (json == null) return;
            this.start = "";
            this.end = "";
            this.distance = "";
            this.duration = "";
            this.steps.clear();
            try {
                this.start = getStringOr(json, "start", "");
                this.end = getStringOr(json, "end", "");
                this.distance = getStringOr(json, "distance", "");
                this.duration = getStringOr(json, "duration", "");
                JSONArray _steps = null;
                try {
                    _steps = json.getJSONArray("steps");
                } catch (Exception e) { }
                if (_steps != null) {
                    for (int i = 0;i < _steps.length(); ++i) {
                        this.steps.add(new Step(_steps.getJSONObject(i)));
                    }
                }
            } catch (Exception e) { }
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("start", (this.start != null ? this.start : ""));
                json.put("end", (this.end != null ? this.end : ""));
                json.put("distance", (this.distance != null ? this.distance : ""));
                json.put("duration", (this.duration != null ? this.duration : ""));
                JSONArray steps = new JSONArray();
                for (Step step : this.steps) {
                    if (step == null) continue;
                    steps.put(step.toJson());
                }
                json.put("steps", steps);
                return json;
            } catch (Exception e) { }

            return null;
        }
    }

    public String start = "";
    public String end = "";
    public ArrayList<Leg> legs = new ArrayList<Leg>();

    public Route() { }

    /**
     * Unparseable text leaves start and end "" and legs empty instead of throwing.
     */
    public Route(String json) {
        try {
            parse(new JSONObject(json));
        } catch (Exception e) { }
    }

    public Route(JSONObject json) {
        parse(json);
    }

    /**
     * Clears the current contents first, so parsing into an existing Route replaces rather than
     * merges; a null json leaves everything as it was.
     */
    public void parse(JSONObject json) {
        if (json == null) return;
        this.start = "";
        this.end = "";
        this.legs.clear();
        try {
            this.start = getStringOr(json, "start", "");
            this.end = getStringOr(json, "end", "");
            JSONArray _legs = null;
            try {
                _legs = json.getJSONArray("legs");
            } catch (Exception e) { }
            if (_legs != null) {
                for (int i = 0;i < _legs.length(); ++i) {
                    this.legs.add(new Leg(_legs.getJSONObject(i)));
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Returns "" rather than null when serialization fails.
     */
    public String toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("start", (this.start != null ? this.start : ""));
            json.put("end", (this.end != null ? this.end : ""));
            JSONArray legs = new JSONArray();
            for (Leg leg : this.legs) {
                if (leg == null) continue;
                legs.put(leg.toJson());
            }
            json.put("legs", legs);
        } catch (Exception e) {
            json = null;
        }

        return (json != null ? json.toString() : "");
    }

    public static String getStringOr(JSONObject json, String field, String def) {
        try {
            // isNull is true for both an absent key and an explicit JSON null, so either case
            // returns def.
            if (!json.isNull(field)) return json.getString(field);
        } catch (Exception e) { }

        return def;
    }
}
