/*
 * Holds one search filter's key, name resource id, exclusivity flag and option slots.
 * `loadOptions` fills the slots from Android resources whose names are built from the key and each
 * option id. The static `dateFormat` parses server last-modified times for `SearchFilterLoader`.
 */
package app.search.filter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SearchFilter {
    /**
     * The formatter is shared and static; its strings are read as wall-clock time in the
     * `America/New_York` zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    public final String key;
    public final int nameResId;
    public final boolean exclusive;

    /**
     * Null means no options. Individual slots may also be null where an option failed to load.
     */
    public SearchFilterOption[] options = null;

    public SearchFilter(String key, int nameResId, boolean exclusive) {
        this.key = key;
        this.nameResId = nameResId;
        this.exclusive = exclusive;
    }

    /**
     * A size of zero or less sets `options` to null rather than an empty array, so
     * `getOptionCount` returns 0 in both cases.
     */
    public final void allocateOptions(int size) {
        if(size > 0) {
            options = new SearchFilterOption[size];
        }
        else {
            options = null;
        }
    }

    /**
     * Writes are ignored when no array is allocated or `idx` is out of range. Passing null clears
     * a slot.
     */
    public final void setOption(SearchFilterOption option, int idx) {
        if(options == null) {
            return;
        }

        if((idx >= 0) && (idx < options.length)) {
            options[idx] = option;
        }
    }

    /**
     * Returns null for an out-of-range index or an empty slot. Bounds come from `getOptionCount`,
     * so a null array is handled.
     */
    public SearchFilterOption getOption(int idx) {
        if((idx >= 0) && (idx < getOptionCount())) {
            return options[idx];
        }

        return null;
    }

    public int getOptionCount() {
        return (options == null) ? 0 : options.length;
    }

    /**
     * Resource names follow a fixed pattern. For key `k` and option `o`, the option list is array
     * `search_filter_k_options`, and the option itself uses string `search_filter_k_o_name`,
     * drawable `search_filter_k_o_icon` and bool `search_filter_k_o_isdefault`.
     */
    public void loadOptions(Context context) {
        Resources res;
        String pkg;
        String[] filterOptionKeys = null;

        res = context.getResources();
        pkg = context.getPackageName();

        //  Get the list of filter options
        try {
            // A missing array makes `getIdentifier` return 0, so `getStringArray` throws.
            // `filterOptionKeys` stays null and the `else` branch empties the options.
            filterOptionKeys = res.getStringArray(res.getIdentifier(
                    String.format(Locale.US, "search_filter_%s_options", key), "array", pkg));
        }
        catch(Exception e) {}               //  likely ResourceNotFound, similar problems

        if(filterOptionKeys != null) {
            //  Allocate the options
            allocateOptions(filterOptionKeys.length);

            //  Load each option
            for(int i=0; i<filterOptionKeys.length; i++) {
                String opt = filterOptionKeys[i];

                SearchFilterOption option = null;

                // If the name is missing or empty, `option` stays null and that slot is left
                // empty.
                String optionName = "";
                int optionIconId = 0;
                boolean optionIsDefault = false;

                //  Load the display name
                try {
                    optionName = res.getString(res.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_name",
                                    key, opt), "string", pkg));
                }
                catch (Exception e) {}               //  likely ResourceNotFound, similar problems

                //  If the display name loaded, consider the option valid
                if(!TextUtils.isEmpty(optionName)) {
                    //  Load the icon
                    try {
                        optionIconId = res.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_icon",
                                        key, opt), "drawable", pkg);
                    }
                    catch(Exception e) {}               //  likely ResourceNotFound, similar problems

                    // `getIdentifier` returns 0 for a missing drawable; 0 is mapped to -1, the
                    // no-icon marker of `SearchFilterOption`.
                    if(optionIconId == 0) {
                        optionIconId = -1;
                    }

                    //  Load the default flag
                    try {
                        // A missing bool throws and is caught, so `optionIsDefault` stays false.
                        optionIsDefault = res.getBoolean(res.getIdentifier(String.format(Locale.US, "search_filter_%s_%s_isdefault",
                                        key, opt), "bool", pkg));
                    }
                    catch(Exception e) {}               //  likely ResourceNotFound, similar problems

                    option = new SearchFilterOption(opt, optionName, optionIconId, optionIsDefault, this);
                }

                setOption(option, i);
            }
        }
        else {
            allocateOptions(0);
        }
    }
}
