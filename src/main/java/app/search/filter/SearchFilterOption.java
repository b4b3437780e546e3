/*
 * Immutable description of one option of a `SearchFilter`: its id, display name, icon resource and
 * default flag. It is built either from resource values or from a JSON object with `id` and
 * `display`.
 */
package app.search.filter;

import org.json.JSONObject;

public class SearchFilterOption {
    public final SearchFilter filter;

    public final String id;
    public final String displayName;
    public final int iconResId;     //  -1 == no icon
    public final boolean isDefault;

    /**
     * Values are stored as given; the resource loader supplies -1 when no icon exists.
     */
    public SearchFilterOption(String resourceId, String displayName, int iconResId, boolean isDefault, SearchFilter filter) {
        this.filter = filter;

        //  Set the id, display name, icon resource reference and "default" flag
        this.id = resourceId;
        this.displayName = displayName;
        this.iconResId = iconResId;
        this.isDefault = isDefault;

        return;
    }

    /**
     * A missing, null or non-string `id` or `display` leaves an empty string. The icon is always
     * -1 and `isDefault` is always false, since the JSON carries neither.
     */
    public SearchFilterOption(JSONObject data, SearchFilter filter) {
        this.filter = filter;

        //  Load the option info
        String optionId = "";
        String optionDisplayName = "";
        int optionIconResId = -1;
        boolean optionIsDefault = false;

        //  Hydrate the data
        try {
            if(!data.isNull("id")) {
                optionId = data.getString("id");
            }
        }
        catch(Exception e) {}

        try {
            if(!data.isNull("display")) {
                optionDisplayName = data.getString("display");
            }
        }
        catch(Exception e) {}

        //  Set the option info
        this.id = optionId;
        this.displayName = optionDisplayName;
        this.iconResId = optionIconResId;
        this.isDefault = optionIsDefault;

        return;
    }
}
