/*
 * Drives the home page: it inflates the search form, starts location searches through a
 * LocationSearch obtained from MainActivity, and shows filter, error, menu and loading dialogs by
 * numeric id. onActivityCreated registers it with MainActivity, whose resume callback onResumed
 * supplies the filter groups and the search manager; until that manager is set, searches and card
 * lock toggles are ignored. A device-location search first checks both location permissions, and
 * if either is missing it requests them under code 101 and defers the search to
 * onRequestPermissionsResult. requestingPermission keeps requests from overlapping and is kept
 * across recreation through the saved state. Search callbacks open the loading or error dialog,
 * and onSearchResult switches to page 4 and hands the results list to PagesResultsFragment.
 */
package pages.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.FilterDialog;
import app.dialog.LoadingDialog;
import app.dialog.MenuDialog;
import app.fragments.BaseDialogFragment;
import app.fragments.PagedActivity;
import app.pages.PagesResultsFragment;
import app.search.filter.LocationSearch;
import app.search.filter.SearchFilter;
import app.search.filter.SearchTask;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalbetec.MainActivity;

import java.util.List;
import java.util.Locale;

public class HomeFragment extends BaseDialogFragment implements SearchTask.Filter, MainActivity.ResumeListener {
    /**
     * Both fields start null and are filled only in onResumed, and only when the host is a
     * MainActivity.
     */
    public SearchFilter[] filters = null;
    public LocationSearch searchManager = null;

    /******************************
     * Create the dialog with the specified id: 0 filters, 1 error, 2 menu, 3 loading.
     *
     * @returns the dialog to show, or null for any other id.
     */
    @Override
    public Dialog createDialog(int id, Bundle args, Bundle savedState) {
        Dialog r = null;

        switch (id) {
            case 0: { // Filters
                FilterDialog filterDialog = new FilterDialog(getActivity());
                // Passes whatever onResumed last set, which is null if it has not run yet.
                filterDialog.filters = this.searchManager;
                filterDialog.filterGroups = this.filters;

                if (savedState != null) {
                    filterDialog.onRestoreInstanceState(savedState);
                }

                r = filterDialog;
                break;
            }
            case 1: { // Error
                // Falls back to an empty message when args are absent or lack error_string,
                // because getString then returns null and text keeps its initial value.
                String text = "";
                if (args != null) {
                    String s = args.getString("error_string");
                    if (s != null)
                        text = s;
                }

                r = new AlertDialog.Builder(getActivity())
                        .setTitle(com.dalbetec.R.string.search_error_title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            }
            case 2: { // Menu
                MenuDialog d = new MenuDialog(getActivity());
                d.host = getDialogHost();
                r = d;
                break;
            }
            case 3: { // Loading
                FragmentActivity activity = getActivity();

                LoadingDialog ld = new LoadingDialog(activity);
                // Only a MainActivity can look up the running search; in any other host the dialog
                // gets neither an activity nor a search.
                if (activity instanceof MainActivity) {
                    ld.activity = (MainActivity) activity;

                    if (args != null) {
                        // A missing key yields -1, the same value the search callbacks store when
                        // no search manager was set.
                        int taskId = args.getInt("loading_search_id", -1);
                        ld.setSearch(ld.activity.getTaskById(taskId));
                    } else {
                        ld.setSearch(null);
                    }
                } else {
                    ld.activity = null;
                    ld.setSearch(null);
                }

                if (savedState != null) {
                    ld.onRestoreInstanceState(savedState);
                }

                r = ld;
                break;
            }
        }

        return r;
    }

    /******************************
     * Called when this page is selected.
     */
    @Override
    public synchronized void markSelected() {
        super.markSelected();
        // Tells the dialog host the page name after the base class has marked the selection.
        sendDialogMessage("Home" );
    }

    /******************************
     * Called with the results of a search. Switches to the results page and hands the results
     * over to it.
     */
    @Override
    public boolean onSearchResult(final Object results) {
        Log.v("Fuel Finder", "MainFragment OnSearchResults");
        synchronized (this) {
            // Stores 3, the loading dialog's id in createDialog, in dismissId while holding the
            // fragment's lock.
            dismissId = 3;
        }

        // Page 4 is selected, and the results are delivered only if the callback gets a
        // PagesResultsFragment; a null or different fragment drops them.
        this.getDialogHost().selectPage(4, true, false, new PagedActivity.TargetCallback() {
            @Override
            public void onTargetReached(Fragment frag) {
                if (frag != null && frag instanceof PagesResultsFragment) {
                    List sites = null;
                    try {
                        // A results object that is not a List throws here and the exception is
                        // caught, so setSearchResults receives null.
                        sites = (List) results;
                    } catch (Exception e) { }

                    Log.v("Fuel Finder", "MainFragment OnSearchResults calling setSearchResults");
                    ((PagesResultsFragment) frag).setSearchResults(sites);
                }
            }
        });

        // Always reports the result as handled.
        return true;
    }

    /*******************************
     * Picks up the fuel types and the location search from the MainActivity.
     */
    @Override
    public void onResumed() {
        FragmentActivity activity = getActivity();
        // In any other host both fields keep their previous values.
        if (activity instanceof MainActivity) {
            MainActivity m = (MainActivity) activity;

            filters = m.getFilters();
            // Without a task fragment the manager is cleared, which stops performSearch and the
            // card lock listener from acting until a later resume supplies one.
            if (m.taskFragment != null) {
                searchManager = m.taskFragment.locationSearch;
            } else {
                searchManager = null;
            }
        }

        postToMainLooper(getView());
    }

    /*******************************
     * Registers this fragment with the MainActivity.
     */
    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Registration under key 0 is undone in onDestroyView, so the two must keep using the same
        // key.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).putListener(0, this);
            ((MainActivity) activity).addResumeListener(this);
        }
    }

    /***********
     * Set the OnTouchListener for a view (and ALL SubViews) to the one used for this fragment.
     * EditTexts are skipped, including their children.
     */
    public final void setTouchListenerRecursively(View v) {
        // Because text fields are skipped, touching one does not run the keyboard-hiding listener,
        // so typing can start there.
        if (!(v instanceof EditText)) {

            v.setOnTouchListener(hideKeyboardListener);

            if (v instanceof ViewGroup) {
                // The child count is read once, before the loop starts.
                for (int i = 0, count = ((ViewGroup) v).getChildCount(); i < count; i++) {
                    View subv = ((ViewGroup) v).getChildAt(i);
                    if (subv != null) {
                        setTouchListenerRecursively(subv);
                    }
                }
            }
        }
    }

    public View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard for whichever view has focus and moves focus to the
                // fragment's root view; if no view has focus, nothing happens.
                Activity a = getActivity();
                View view = a.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    if (getView() != null) {
                        getView().requestFocus();
                    }

                }
            // Returning false leaves the touch unconsumed, so click listeners on the same views
            // still fire.
            return false;
        }
    };

    /***********
     * Posts an empty task to the main looper once both the view and the search manager exist.
     */
    public final void postToMainLooper(View v) {
        // Nothing is posted unless both the view and the search manager exist; onResumed and
        // onCreateView both call this because either may run without the other being ready.
        if ((v != null) && (searchManager != null)) {
            Activity a = getActivity();
            new Handler(a.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /*******************************
     * Restores whether a permission request is in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the flag back means that after recreation performSearch does not repeat a
        // pending request, and the request's result is not ignored, because
        // onRequestPermissionsResult acts only while the flag is set.
        if (savedInstanceState != null) {
            requestingPermission = savedInstanceState.getBoolean("save_request_permission", false);
        }
    }

    /*************
     * Inflates the home page layout and wires up its controls.
     */
    public boolean requestingPermission = false;
    /**
     * Set by CardLockListener and passed as the card lock option to every searchManager.start
     * call; it starts false each time the fragment is created, because it is not saved.
     */
    public boolean cardLockEnabled = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View r = inflater.inflate(com.dalbetec.R.layout.pages_home_main, container, false);

        // Applied to the whole tree before the controls get their own listeners; because the touch
        // listener never consumes events, both kinds of listener keep working.
        setTouchListenerRecursively(r);

        EditText loc = (EditText) r.findViewById(com.dalbetec.R.id.pages_home_location);
        // The keyboard's action key becomes a search key, and only that action starts a search
        // from the typed text; returning false lets the editor's default handling go on.
        loc.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        loc.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(HomeFragment.this, true);
                }
                return false;
            }
        });

        // The locate button searches from the device location, while the go button below searches
        // from the typed text.
        r.findViewById(com.dalbetec.R.id.pages_home_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(HomeFragment.this, false);
            }
        });

        r.findViewById(com.dalbetec.R.id.pages_home_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(HomeFragment.this, true);
            }
        });

        // These dialog ids match createDialog: 0 opens the filters and 2 opens the menu.
        r.findViewById(com.dalbetec.R.id.pages_home_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        r.findViewById(com.dalbetec.R.id.pages_home_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(2);
            }
        });

        r.findViewById(com.dalbetec.R.id.pages_home_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 5 is selected with no callback, so nothing is delivered to it.
                getDialogHost().selectPage(5, true, false, null);
            }
        });

        CheckBox cardLock = (CheckBox) r.findViewById(com.dalbetec.R.id.filter_cardlock);

        // Toggles take effect only while searchManager is set.
        cardLock.setOnCheckedChangeListener(new CardLockListener(this));

        TextView terms = (TextView) r.findViewById(com.dalbetec.R.id.pages_home_terms_and_conditions);
        TextView contact = (TextView) r.findViewById(com.dalbetec.R.id.pages_home_contact_us);

        // Locale.US keeps the formatting independent of the device locale; the result is an anchor
        // whose target is the link string and whose text is the label, e.g. link x and label y
        // give <a href="x">y</a>.
        String term_string = String.format(Locale.US, "<a href=\"%s\">%s</a>", getString(com.dalbetec.R.string.terms_and_conditions_link),
                getString(com.dalbetec.R.string.pages_common_terms_and_conditions));
        // The mailto: prefix makes the anchor target an email address instead of a web page.
        String contact_string = String.format(Locale.US, "<a href=\"mailto:%s\">%s</a>", getString(com.dalbetec.R.string.contact_us_link),
                getString(com.dalbetec.R.string.pages_common_contact_us));

        // The movement method is what makes the anchors in the spanned text respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(Html.fromHtml(term_string));
        contact.setMovementMethod(LinkMovementMethod.getInstance());
        contact.setText(Html.fromHtml(contact_string));

        postToMainLooper(r);

        return r;
    }

    /*************
     * Unregisters this fragment from the MainActivity.
     */
    @Override
    public void onDestroyView() {
        // Removes key 0 and the resume listener before the base class tears down the view, undoing
        // the registration made in onActivityCreated.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).removeListener(0);
            ((MainActivity) activity).removeResumeListener(this);
        }

        super.onDestroyView();
    }

    /***********************
     * Saves whether a permission request is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key must match the one read in onCreate.
        outState.putBoolean("save_request_permission", requestingPermission);
    }

    /*************
     * Starts a search from the typed location, or from the device location after asking for
     * any missing location permission.
     */
    public static void performSearch(HomeFragment f, boolean useLocationField) {
        // With no search manager nothing happens: no text is stored, no permission is requested
        // and no search starts.
        if (f.searchManager != null) {
            boolean needsUserPermission = false;

            if (useLocationField) {
                // With no view the location text is the empty string; null is used only for
                // device-location searches.
                f.searchManager.setLocationText(f.getView() != null ?
                        ((EditText) (f.getView().findViewById(com.dalbetec.R.id.pages_home_location))).getText().toString() :
                        "");
            } else {
                // A device-location search clears the typed text and sets the use-last-location
                // option to false before checking permissions.
                f.searchManager.setLocationText(null);
                f.searchManager.setUseLastLocation(false);

                boolean needsCoarse = ContextCompat.checkSelfPermission( f.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED;
                boolean needsFine = ContextCompat.checkSelfPermission( f.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED;
                // If either permission is missing, the lock lets only one caller mark a request as
                // running, so a second tap while a request is pending sends no new request.
                if (needsCoarse || needsFine) {
                    synchronized (f) {
                        if (!f.requestingPermission) {
                            f.requestingPermission = true;
                            needsUserPermission = true;
                        }
                    }

                    if (needsUserPermission) {
                        // Only the missing permissions are requested; for example, if coarse is
                        // granted and fine is not, only fine is requested.
                        if (needsCoarse && needsFine) {
                            // Request code 101 must match the check in
                            // onRequestPermissionsResult, or the result is ignored.
                            f.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                        } else if (needsFine) {
                            f.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                        } else {
                            f.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                        }
                    }

                    // the search is started from the permission result instead
                    needsUserPermission = true;
                }
            }

            // needsUserPermission is still false here only for a typed-text search, or when both
            // permissions were already granted.
            if (!needsUserPermission) {
                // SearchStateCallback opens the loading dialog when the search starts and the
                // error dialog when it fails.
                f.searchManager.start(f.cardLockEnabled, new SearchStateCallback(f), 0);
            }
        }
    }

    /*************
     * Starts the pending location search once both location permissions are granted, or shows
     * an error otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Fuel Finder", "Got permission result");
        // Results with another request code, or results that arrive while no request is marked as
        // running, are ignored and leave the flag unchanged.
        if (requestCode == 101) {
            boolean gotCoarse = false, gotFine = false;

            if (requestingPermission) {
                // Matches each returned name with its grant result, skipping indexes beyond the
                // end of the grant array, and stops once both permissions are found granted.
                for (int i = 0; i < permissions.length; i++) {
                    if (TextUtils.equals(permissions[i], Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            gotCoarse = true;
                        }
                    } else if (TextUtils.equals(permissions[i], Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            gotFine = true;
                        }
                    }

                    if (gotCoarse && gotFine) {
                        break;
                    }
                }

                // A permission missing from this result, such as coarse when only fine was
                // requested because coarse was already granted, is checked directly instead.
                if (!gotCoarse) {
                    gotCoarse = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
                }

                if (!gotFine) {
                    gotFine = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
                }

                // Both permissions are required; if only one is granted, the error dialog is shown
                // instead.
                if (gotCoarse && gotFine) {
                    if (searchManager != null) {
                        // Repeats the setup performSearch did for a device-location search,
                        // because that search was put off until now.
                        searchManager.setLocationText(null);
                        searchManager.setUseLastLocation(false);
                        // This callback does the same as SearchStateCallback: loading dialog 3
                        // with the task id on start, and error dialog 1 with the message on error.
                        searchManager.start(cardLockEnabled, new SearchTask.Callback() {
                            @Override
                            public void onStart() {
                                Bundle args = new Bundle();
                                args.putInt("loading_search_id", searchManager != null ? searchManager.taskId : -1);
                                showDialogWithArgs(3, args);
                            }

                            @Override
                            public void onError(String errorString) {
                                Bundle args = new Bundle();
                                args.putString("error_string", errorString);
                                showDialogWithArgs(1, args);
                            }
                        }, 0);
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("error_string", getActivity().getString(com.dalbetec.R.string.search_error_location_permission));
                    showDialogWithArgs(1, args);
                }

                // The flag is cleared whatever the outcome, so the next locate tap can request
                // permissions again.
                synchronized (this) {
                    requestingPermission = false;
                }
            }
        }
    }
}
