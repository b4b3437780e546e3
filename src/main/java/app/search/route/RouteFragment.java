/*
 * Wires the route page to the activity and the shared route search. onActivityCreated registers
 * the fragment with MainActivity as listener 2 and as a resume listener; onDestroyView removes
 * both. onResumed fetches the filters and the task fragment's RouteSearch and, unless saved state
 * was restored, fills the adapter from that search's locations. Text typed into a row reaches the
 * adapter's list when the field loses focus or the search key is pressed. runSearch copies the
 * list into the search and starts it with a RouteResultCallback, and onSearchResult opens page 7
 * with the result.
 */
package app.search.route;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fragments.BaseDialogFragment;
import app.fragments.PagedActivity;
import app.dialog.FilterDialog;
import app.dialog.MenuDialog;
import app.pages.RouteResultsFragment;
import app.pages.loading.LoadingPageFragment;
import app.search.filter.Route;
import app.search.filter.RouteSearch;
import app.search.filter.SearchFilter;
import app.search.filter.SearchTask;

import com.dalbetec.MainActivity;
import com.dalbetec.R;

import java.util.ArrayList;

/**
 * Route planner page: keeps the list of entered locations in an adapter and pushes them into the
 * shared route search when a search is started. It also receives that search's result through
 * onSearchResult().
 */
public class RouteFragment extends BaseDialogFragment implements SearchTask.Filter, MainActivity.ResumeListener
{
    /**
     * Set once saved state is applied, so onResumed does not replace the restored locations with
     * those of the search; it is never reset.
     */
    public boolean restored = false;
    /**
     * Both stay null until onResumed runs inside a MainActivity.
     */
    public SearchFilter[] filters = null;
    public RouteSearch routeSearch = null;
    public final RouteAdapter routeAdapter = new RouteAdapter();

    public static void runSearch(RouteFragment fragment)
    {
        // Nothing happens while routeSearch is null, i.e. before onResumed found a task fragment.
        if (fragment.routeSearch != null)
        {
            ArrayList<String> locations = fragment.routeAdapter.getLocations();
            // The old entries are cleared first, so a shorter list leaves no stale locations from
            // an earlier search.
            fragment.routeSearch.locations.clear();
            for (int i = 0; i < locations.size(); ++i)
                fragment.routeSearch.setLocation(i, locations.get(i));

            fragment.routeSearch.start(false, new RouteResultCallback(fragment), 2);
        }
    }

    @Override
    public Dialog createDialog(int id, Bundle args, Bundle savedState)
    {
        Dialog dialog = null;
        // Id 0 is the filter dialog, 1 the error dialog fed by RouteResultCallback.onError, 2 the
        // menu; any other id yields null.
        switch (id)
        {
            case 0:
                FilterDialog filterDialog = new FilterDialog(getActivity());
                // The filter dialog edits the live search state directly, so it must be created
                // after onResume has set routeSearch.
                filterDialog.filters = routeSearch;
                filterDialog.filterGroups = filters;
                // Saved dialog state is restored only after its filters are assigned.
                if (savedState != null)
                    filterDialog.onRestoreInstanceState(savedState);

                dialog = filterDialog;
                break;

            case 1:
                // The message stays empty when there are no args or no "error_string" entry.
                String message = "";
                if (args != null)
                {
                    String temp = args.getString("error_string");
                    if (temp != null)
                        message = temp;
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.search_error_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;

            case 2:
                dialog = new MenuDialog(getActivity());
                ((MenuDialog)dialog).host = getDialogHost();
                break;
        }
        return dialog;
    }

    @Override
    public void onViewStateRestored(Bundle savedState)
    {
        super.onViewStateRestored(savedState);
        if (savedState != null)
        {
            restored = true;
            // If the bundle has no entry, setAdapterState does nothing and the list keeps its
            // current contents.
            routeAdapter.setAdapterState(savedState.getBundle("save_route_adapter"));
        }
    }

    @Override
    public void onResumed()
    {
        // This assumes the fragment is attached here. A non-MainActivity host leaves filters and
        // routeSearch null, and the later post then does nothing.
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity)
        {
            filters = ((MainActivity)activity).getFilters();
            // routeSearch becomes null when the activity has no task fragment.
            routeSearch = ((MainActivity)activity).taskFragment != null? ((MainActivity)activity).taskFragment.routeSearch : null;
        }

        if (!restored)
        {
            // The fill is posted to the main thread's queue, so it runs after onResumed returns
            // and reads routeSearch only at that moment.
            new Handler(activity.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    routeAdapter.setAdapterElements(routeSearch);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only text already copied into the list is saved; text typed into a field that still has
        // focus is not in it yet.
        outState.putBundle("save_route_adapter", routeAdapter.getAdapterState());
    }

    @Override
    public void markSelected()
    {
        super.markSelected();
        sendDialogMessage("Route Search");
    }

    @Override
    public synchronized void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);
        FragmentActivity activity = getActivity();
        // The instanceof check already excludes a null activity.
        if (activity != null && activity instanceof MainActivity)
        {
            ((MainActivity)activity).putListener(2, this);
            ((MainActivity)activity).addResumeListener(this);
        }
    }

    // Hides the soft keyboard when touching anywhere outside an input field
    public View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            FragmentActivity activity = getActivity();
            View focused = activity.getCurrentFocus();
            if (focused != null)
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Clearing the focus index keeps getView from focusing the field again, and moving
                // focus to the root makes the field lose focus so its listener saves the text.
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                routeAdapter.setFocusIndex(-1);
                View root = getView();
                if (root != null)
                    root.requestFocus();
            }
            // Returning false leaves the touch to the view's normal handling.
            return false;
        }
    };

    public final void attachTouchListener(View view)
    {
        // EditText views and their children get no listener, so tapping an input field keeps the
        // keyboard open.
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener(touchListener);
            if (view instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup)view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; ++i)
                {
                    View child = group.getChildAt(i);
                    if (child != null)
                        attachTouchListener(child);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        View pages = inflater.inflate(R.layout.pages_route, null);
        attachTouchListener(pages);
        final ListView list = pages.findViewById(R.id.pages_route_locations);
        list.setAdapter(routeAdapter);
        pages.findViewById(R.id.pages_route_add_destination).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A blank row is added only below maxLocations; the list scrolls to the last row
                // either way.
                if (routeAdapter.addAdapterElement(""))
                    routeAdapter.notifyDataSetChanged();

                list.setSelection(routeAdapter.getCount() - 1);
            }
        });
        pages.findViewById(R.id.pages_route_route).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                runSearch(RouteFragment.this);
            }
        });
        pages.findViewById(R.id.pages_route_filter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDialog(0);
            }
        });
        pages.findViewById(R.id.pages_route_logo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDialog(2);
            }
        });
        pages.findViewById(R.id.pages_route_favorites).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialogHost().selectPage(5, true, false, null);
            }
        });

        return pages;
    }

    @Override
    public void onDestroyView()
    {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity)
        {
            ((MainActivity)activity).removeListener(2);
            ((MainActivity)activity).removeResumeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public boolean handleBack()
    {
        return getDialogHost().goBack(true, true);
    }

    @Override
    public boolean onSearchResult(Object object)
    {
        Fragment loading = getDialogHost().getFragment(0);
        // While the loading page is current and not ready to dismiss, false is returned and no
        // page change happens.
        if (loading != null && loading instanceof LoadingPageFragment && getDialogHost().isCurrentPage(loading))
        {
            if (!((LoadingPageFragment)loading).isReadyToDismiss())
                return false;
        }

        getDialogHost().selectPage(7, true, false, new PagedActivity.TargetCallback()
        {
            @Override
            public void onTargetReached(Fragment fragment)
            {
                if (fragment != null && fragment instanceof RouteResultsFragment)
                {
                    // Any result that is not a Route is passed on as null.
                    Route result = object != null && object instanceof Route? (Route)object : null;
                    ((RouteResultsFragment)fragment).collapseOnUpdate = true;
                    ((RouteResultsFragment)fragment).adapter.loadResults(result);
                }
            }
        });
        return true;
    }

    /**
     * Backs the list rows with location strings, keeping between two and maxLocations entries once
     * filled; each row is labelled from the location id array.
     */
    public class RouteAdapter extends BaseAdapter
    {
        public ArrayList<String> locations = new ArrayList<>(2);
        /**
         * -1 means not computed yet; maxLocations caches the value on first use.
         */
        public int maxCount = -1;
        /**
         * Index of the row whose field gets focus when it is redrawn, or -1 for none.
         */
        public int focusedIndex = -1;

        public RouteAdapter()
        {
        }

        public void setFocusIndex(int focusedIndex)
        {
            this.focusedIndex = focusedIndex;
        }

        public ArrayList<String> getLocations()
        {
            // Returns the live list, not a copy, so runSearch sees the latest edits.
            return locations;
        }

        public Bundle getAdapterState()
        {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("save_route_locations", locations);
            return bundle;
        }

        public void setAdapterState(Bundle bundle)
        {
            if (bundle != null)
            {
                // Saved entries pass through addAdapterElement, so the limit still holds and
                // copying stops at the first refused entry; then blanks pad the list to two, e.g.
                // one saved entry plus "".
                ArrayList<String> locations = bundle.getStringArrayList("save_route_locations");
                this.locations.clear();
                if (locations != null)
                {
                    for (String location : locations)
                    {
                        if (!addAdapterElement(location))
                            break;
                    }
                }
                while (this.locations.size() < 2)
                    addAdapterElement("");
            }
        }

        public void setAdapterElements(RouteSearch state)
        {
            if (state != null)
            {
                locations.clear();
                int max = state.locations.size();
                // The loop body is empty: the condition adds each location and stops at the limit.
                for (int i = 0; i < max && addAdapterElement(state.getLocation(i)); ++i);
                while (locations.size() < 2)
                    addAdapterElement("");

                notifyDataSetChanged();
            }
        }

        public boolean addAdapterElement(String element)
        {
            // maxLocations uses getActivity, so this needs the fragment attached.
            if (getCount() < maxLocations())
            {
                locations.add(element);
                return true;
            }
            return false;
        }

        public void removeAdapterElement(int index)
        {
            // Out-of-range indexes are ignored, and a row is removed only while more than two
            // remain.
            if (index >= 0 && index < locations.size() && locations.size() > 2)
            {
                locations.remove(index);
                notifyDataSetChanged();
            }
        }

        // Limited by the number of location labels, but never fewer than two
        public final int maxLocations()
        {
            if (maxCount == -1)
                maxCount = Math.max(2, getActivity().getResources().getStringArray(R.array.pages_route_location_ids).length);

            return maxCount;
        }

        @Override
        public int getCount()
        {
            return locations.size();
        }

        @Override
        public Object getItem(int index)
        {
            return locations.get(index);
        }

        @Override
        public long getItemId(int index)
        {
            // The position doubles as the id.
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent)
        {
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.pages_route_location, null);
                // Views are inflated only when none is recycled, but the listeners below are set
                // on every call so their captured index matches the current row.
                attachTouchListener(view);
            }

            String[] locationIds = getActivity().getResources().getStringArray(R.array.pages_route_location_ids);
            ((TextView)view.findViewById(R.id.pages_route_location_id)).setText(locationIds[index]);

            final EditText input = view.findViewById(R.id.pages_route_location_location);
            input.setText(locations.get(index));
            input.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        // Remembers the row so a redraw puts focus back into it.
                        setFocusIndex(index);
                    }
                    else
                    {
                        // Text is saved into the list when focus leaves the field, and before a
                        // search from the keyboard, which leaves the focus where it is.
                        locations.set(index, input.getText().toString());
                    }
                }
            });
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        locations.set(index, input.getText().toString());
                        runSearch(RouteFragment.this);
                    }

                    // Returning false does not consume the action, so the default handling still
                    // runs.
                    return false;
                }
            });

            if (index == focusedIndex)
                input.requestFocus();

            View remove = view.findViewById(R.id.pages_route_location_remove);
            // The remove button is hidden at two or fewer rows, matching the floor in
            // removeAdapterElement.
            if (getCount() <= 2)
            {
                remove.setVisibility(View.GONE);
            }
            else
            {
                remove.setVisibility(View.VISIBLE);
                remove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeAdapterElement(index);
                    }
                });
            }

            return view;
        }
    }
}
