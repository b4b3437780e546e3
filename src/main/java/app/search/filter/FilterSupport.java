/*
 * Keeps an on/off flag for each search filter option, seeds every flag from private shared
 * preferences when built, and writes a flag back when it changes. The constructor walks the given
 * filters, loads each option's saved flag and remembers the filter keyed "card". isValid then
 * requires at least one enabled option of that filter, and getError reports the missing card only
 * after isValid has set cardMissing. joinSelected turns the enabled options of one filter key into
 * a request parameter string. The copy constructor carries over the flags and the task state of
 * another instance.
 */
package app.search.filter;

import android.content.Context;
import android.text.TextUtils;

import com.dalbetec.R;

import java.util.HashMap;
import java.util.Map;

public abstract class FilterSupport extends SearchTask
{
    /**
     * Filter whose key is "card", or null when no given filter has that key; if several match, the
     * last one in the array wins.
     */
    public final SearchFilter cardFilter;
    /**
     * Starts true and only isValid recomputes it, so getError reports a missing card until isValid
     * has run.
     */
    public boolean cardMissing = true;
    /**
     * Only options put here by a constructor can be toggled; setFilterEnabled ignores any other
     * option.
     */
    public final HashMap<SearchFilterOption, Boolean> filterStates = new HashMap<SearchFilterOption, Boolean>();

    public FilterSupport(Context context, int taskId, RequestDispatcher scheduler, SearchFilter[] filters)
    {
        super(taskId, scheduler);

        SearchFilter tempCard = null;
        if (filters != null)
        {
            int length = filters.length;
            for (int i = 0; i < length; ++i)
            {
                SearchFilter filter = filters[i];
                if (filter != null)
                {
                    int optionCount = filter.getOptionCount();
                    String filterKey = filter.key;
                    if (TextUtils.equals(filterKey, "card"))
                        tempCard = filter;

                    for (int j = 0; j < optionCount; ++j)
                    {
                        SearchFilterOption option = filter.getOption(j);
                        String id = option.id;
                        // The preference key is "filterKey" plus the option id, so options with
                        // the same id in different filters read and write one stored flag; an
                        // absent entry counts as off.
                        filterStates.put(option, context.getSharedPreferences("filtersharedprefs", Context.MODE_PRIVATE).getBoolean("filterKey" + id, false));
                    }
                }
            }
        }
        cardFilter = tempCard;
    }

    public FilterSupport(FilterSupport cloned)
    {
        super(cloned.taskId, cloned.scheduler);
        filterStates.clear();
        // Entries are copied one by one so this instance gets its own map, while the option
        // objects themselves are shared with the source.
        for (Map.Entry<SearchFilterOption, Boolean> entry : cloned.filterStates.entrySet())
            filterStates.put(entry.getKey(), entry.getValue());

        cardFilter = cloned.cardFilter;
        cardMissing = cloned.cardMissing;
        // Task state is copied too, so the copy continues in the same running and pending state as
        // the source.
        resultCode = cloned.resultCode;
        callback = cloned.callback;
        running = cloned.running;
        pending = cloned.pending;
        retain = cloned.retain;
    }

    public abstract Context getHostContext();

    public boolean isFilterEnabled(SearchFilterOption option)
    {
        // The key check matters because get on a missing key returns null, and unboxing that null
        // would throw.
        if (filterStates.containsKey(option))
            return filterStates.get(option);

        return false;
    }

    public void setFilterEnabled(SearchFilterOption option, boolean enabled)
    {
        if (filterStates.containsKey(option))
        {
            //Only call getSharedPreferences() if we need to
            if (filterStates.get(option) != enabled)
            {
                String id = option.id;
                // apply() queues the write in the background; the in-memory map below is updated
                // either way.
                this.getHostContext().getSharedPreferences("filtersharedprefs", Context.MODE_PRIVATE).edit().putBoolean("filterKey" + id, enabled).apply();
                retain = true;
            }
            filterStates.put(option, enabled);
        }
    }

    @Override
    public boolean isValid()
    {
        boolean value = false;
        if (cardFilter != null)
        {
            int optionCount = cardFilter.getOptionCount();
            for (int i = 0; i < optionCount; ++i)
            {
                SearchFilterOption option = cardFilter.getOption(i);
                // Each pass overwrites value and the loop stops at the first enabled option, so
                // the result is whether any option is enabled; no card filter, or no options,
                // gives false.
                value = option != null && isFilterEnabled(option);
                if (value)
                    break;
            }
        }
        // Side effect: this is the only place cardMissing is updated.
        cardMissing = !value;

        return !cardMissing;
    }

    @Override
    public String getError()
    {
        if (cardMissing)
        {
            Context context = getHostContext();
            if (context != null)
                return context.getString(R.string.search_error_select_card);
        }
        // An empty string means no error, which is also returned when the card is missing but
        // there is no host context.
        return "";
    }

    // Exclusive filters yield a single id (or the default one), others a comma separated list
    public String joinSelected(String key)
    {
        String param = "";
        boolean exclusive = false;
        String defaultID = "";
        // HashMap order is unspecified, so the order of ids in the list, and which id wins for an
        // exclusive filter with several enabled options, follows hash order.
        for (Map.Entry<SearchFilterOption, Boolean> entry : filterStates.entrySet())
        {
            SearchFilterOption option = entry.getKey();
            SearchFilter filter = option.filter;
            if (filter != null && TextUtils.equals(key, filter.key))
            {
                // For an exclusive filter with nothing enabled the default id is returned, or ""
                // if no option is marked default.
                exclusive = filter.exclusive;
                if (option.isDefault)
                    defaultID = option.id;

                if (entry.getValue())
                {
                    if (!filter.exclusive)
                        param = param + option.id + ",";
                    else
                        param = option.id;
                }
            }
        }

        boolean isEmpty = TextUtils.isEmpty(param);
        if (exclusive)
        {
            if (isEmpty)
                param = defaultID;
        }
        else if (!isEmpty)
        {
            // Drops the trailing comma, e.g. enabled ids "a" and "b" build "a,b," and return
            // "a,b".
            param = param.substring(0, param.length() - 1);
        }
        return param;
    }
}
