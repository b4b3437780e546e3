/*
 * Shows a loading page with a spinning image, the title of a search task, the host activity's
 * latest alert, and links to the terms and a contact address, and decides when the page may give
 * way. It registers with MainActivity for resume and pause callbacks. A resume posts pollTask on a
 * main-looper handler, which reposts itself until isReadyToDismiss holds and then moves the host
 * to page 1 if this page is current. loadInProgress is set when the page asks the activity for an
 * alert refresh, and onPaused or onDestroyView clears it. The search id, title and alert timing
 * are saved in the state bundle and read back in onCreate and onActivityCreated.
 */
package app.pages.loading;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppState;
import app.alert.AlertLoader;
import app.alert.AlertMessage;
import app.fragments.BaseDialogFragment;
import app.search.filter.SearchTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalbetec.MainActivity;
import com.dalbetec.R;

import java.util.Date;
import java.util.Locale;

public class LoadingPageFragment extends BaseDialogFragment
    implements MainActivity.ResumeListener, MainActivity.PauseListener {

  /**
   * Posts to the main looper and is created in onCreate, so it is null before then; while it is
   * null, pollTask and onPaused work directly instead of posting.
   */
  public Handler loadHandler = null;
  /**
   * Task whose title is shown; it is set by setSearch or looked up from searchId in
   * onActivityCreated.
   */
  public SearchTask search = null;
  /**
   * Id of search, or -1 for none; onCreate reads it from saved state before the task itself can be
   * looked up.
   */
  public int searchId = -1;

  /**
   * True from the moment this page asks MainActivity for an alert refresh until onPaused or
   * onDestroyView; while it is true, isReadyToDismiss returns false.
   */
  public boolean loadInProgress = false;

  public boolean alertVisible = false;
  /**
   * SystemClock.elapsedRealtime value in milliseconds when the alert last went from hidden to
   * shown; the 10-second minimum display time counts from here.
   */
  public long alertShownAt = 0;

  /**
   * True between onActivityCreated and onDestroyView when the host is a MainActivity; markSelected
   * only requests a refresh while it is set.
   */
  public boolean attached = false;

  /**
   * Set in onCreate when a saved bundle exists, so the first markSelected keeps the restored alert
   * timing instead of restarting it.
   */
  public boolean restoringState = false;

  /**
   * Runs on loadHandler and reposts itself with no delay, so the dismissal check repeats on each
   * pass of the main looper.
   */
  public final Runnable pollTask = new Runnable() {

    @Override
    public void run() {
      // Polling stops for good while a search or search id is still set; only a fragment with
      // neither keeps rechecking dismissal.
      boolean needWork = (search != null || searchId != -1);
      if (needWork) {
        return;
      }

      // A null handler is treated as ready: with no way to repost, the poll either switches the
      // page now or stops.
      if (isReadyToDismiss() || loadHandler == null) {
        // Only the page currently shown moves the host to page 1; a page in the background keeps
        // polling while it has a handler.
        if (getDialogHost().isCurrentPage(LoadingPageFragment.this)) {
          getDialogHost().selectPage(1, true, true, null);
        } else if (loadHandler != null) {
          loadHandler.post(this);
        }
        return;
      }

      loadHandler.post(this);
    }
  };

  /** {@inheritDoc} */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {    
    // Holds this fragment's lock for the whole setup, so the inner synchronized block below
    // re-enters the same lock.
    synchronized (this) {
      super.onActivityCreated(savedInstanceState);

      FragmentActivity fa = getActivity();
      if (fa != null && (fa instanceof MainActivity)) {
        ((MainActivity) fa).addResumeListener(this);
        MainActivity activity = (MainActivity) fa;
        synchronized (activity) {
          // The contains check keeps a repeated onActivityCreated from adding this listener twice.
          if (!activity.pauseListeners.contains(this)) {
            activity.pauseListeners.add(this);
          }
        }
        attached = true;

        // Shows an alert the activity already holds, before any refresh arrives.
        updateAlert(false);

        if (((MainActivity) fa).isCurrentPage(this)) {
          boolean doSignal = false;
          synchronized (this) {
            // loadInProgress guards requestAlertRefresh so it fires at most once until onPaused or
            // onDestroyView clears the flag.
            if (!loadInProgress) {
              loadInProgress = true;
              doSignal = true;
            }
          }

          if (doSignal)
            ((MainActivity) fa).requestAlertRefresh();
        }
      }

      View root = getView();
      if (root != null) {
        TextView titleView =
            (TextView) root.findViewById(R.id.pages_loading_title);

        if (fa instanceof MainActivity) {
          // Replaces any search set earlier with the task MainActivity holds for searchId.
          search = ((MainActivity) fa).getTaskById(searchId);
        }

        if (search != null) {
          titleView.setText(search.getTitle());
        } else {
          String title = "";
          if (savedInstanceState != null) {
            // Saved title is absent when onSaveInstanceState saw an empty title; the view then
            // shows empty text.
            title = savedInstanceState.getString("save_page_title");
          }
          titleView.setText(title);
        }
      }
    }
  }

  public void setSearch(SearchTask search) {
    this.search = search;
    // Keeps searchId in step with search so the pair can be saved and restored; null clears both.
    this.searchId = (search != null ? search.taskId : -1);

    View root = getView();
    if (root != null) {
      TextView titleView = (TextView) root.findViewById(R.id.pages_loading_title);
      // Without a view, nothing is shown now; onActivityCreated sets the title once the view
      // exists.
      titleView.setText(this.search != null ? this.search.getTitle() : "");
    }
  }

  /**
   * Update the displayed alert.
   */
  public final synchronized void updateAlert(boolean dismissed) {
    View root = getView();
    View alertHeader, alertBody;
    FragmentActivity fa = getActivity();

    if (root == null) {
      return;
    }

    AlertMessage msg = null;
    if (fa != null && (fa instanceof MainActivity)) {
      msg = ((MainActivity) fa).getLastAlert();
    }

    alertHeader = root.findViewById(R.id.pages_loading_alert_header);
    alertBody   = root.findViewById(R.id.pages_loading_alert_body);

    // dismissed forces the alert hidden even when a message exists; hiding clears alertVisible, so
    // the next showing restarts the timer.
    if (msg == null || TextUtils.isEmpty(msg.message) || dismissed) {
      alertHeader.setVisibility(View.INVISIBLE);
      alertBody.setVisibility(View.INVISIBLE);
      alertVisible = false;
    } else {
      // alertShownAt is stamped only on the change from hidden to shown, so repeated updates with
      // the same message do not extend the 10-second wait.
      if (!alertVisible) {
        alertShownAt = SystemClock.elapsedRealtime();
      }
      alertHeader.setVisibility(View.VISIBLE);
      alertBody.setVisibility(View.VISIBLE);

      TextView messageView =
          ((TextView) root.findViewById(R.id.pages_loading_alert_message));
      messageView.setText(msg.message);

      alertVisible = true;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Removes every queued pollTask, so polling stops once the view is gone.
    if (loadHandler != null) {
      loadHandler.removeCallbacks(pollTask);
    }

    FragmentActivity fa = getActivity();
    synchronized (this) {
      loadInProgress = false;
    }

    if (fa != null && (fa instanceof MainActivity)) {
      ((MainActivity) fa).removeResumeListener(this);
      MainActivity activity = (MainActivity) fa;
      synchronized (activity) {
        if (activity.pauseListeners.contains(this)) {
          activity.pauseListeners.remove(this);
        }
      }
      attached = false;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    String title;
    View root = getView();

    // Try to obtain the page title from the displayed view, and if that isn't
    // available, try to obtain it from the search directly.
    if (root != null) {
      // The view's text is preferred because it also holds a title restored from saved state when
      // search is null.
      title = ((TextView) root.findViewById(R.id.pages_loading_title))
          .getText().toString();
    } else if (search != null) {
      title = search.getTitle();
    } else {
      title = "";
    }

    // An empty title is not saved, which is why a restore can find no title.
    if (!TextUtils.isEmpty(title)) {
      outState.putString("save_page_title", title);
    }

    if (search != null) {
      // searchId is the fallback when search is null, so an id restored but not yet resolved
      // survives another save.
      outState.putInt("save_search_id", search.taskId);
    } else {
      outState.putInt("save_search_id", searchId);
    }

    // Alert timing is saved so a restored page keeps the alert's original start time; markSelected
    // keeps it through restoringState.
    synchronized (this) {
      outState.putBoolean("save_alert_visible", alertVisible);
      outState.putLong("save_alert_view_started", alertShownAt);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void markSelected() {
    synchronized (this) {
      // A fresh selection clears alertVisible so that updateAlert below stamps alertShownAt with
      // the current time; after a restore, the saved stamp is kept.
      if (!restoringState) {
        alertVisible = false;
      }

      updateAlert(false);
    }

    // Only the first selection after a restore is treated as restoring.
    restoringState = false;

    // Before onActivityCreated has attached the page, no refresh is requested; onActivityCreated
    // makes that request itself.
    if (attached) {
      FragmentActivity fa = getActivity();
      if (fa != null && (fa instanceof MainActivity)) {
        boolean doSignal = false;
        synchronized (this) {
          if (!loadInProgress) {
            loadInProgress = true;
            doSignal = true;
          }
        }

        if (doSignal)
          ((MainActivity) fa).requestAlertRefresh();
      }
    }

    sendDialogMessage("Splash");
  }

  /** Return whether the loading page is ready to be replaced. */
  public synchronized boolean isReadyToDismiss() {
    // Example: an alert shown at 5000 ms with no load in progress is not ready at 14999 and is
    // ready from 15000; with no alert visible, only loadInProgress matters.
    return (!loadInProgress &&
            (!alertVisible ||
             (SystemClock.elapsedRealtime() >= alertShownAt + 10000)));
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create handler
    loadHandler = new Handler(getActivity().getMainLooper());

    synchronized (this) {
      if (savedInstanceState != null) {
        restoringState = true;
        // -1 is the default when the bundle has no id, and it means no search.
        searchId = savedInstanceState.getInt("save_search_id", -1);

        alertVisible =
            savedInstanceState.getBoolean("save_alert_visible", false);
        alertShownAt =
            savedInstanceState.getLong("save_alert_view_started", 0);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
    // Inflated without a parent, so layout parameters from the container are not applied to the
    // root.
    View view = inflater.inflate(R.layout.pages_loading, null);
    TextView termsAndConditions, contactUs;

    // Load rotation animation.
    Animation rotateAnim =
        AnimationUtils.loadAnimation(getActivity(), R.anim.loading);

    // Get the spinner and animate it
    ImageView spinner =
        (ImageView) view.findViewById(R.id.pages_loading_spinner);
    spinner.startAnimation(rotateAnim);

    View alertHeader, alertBody, alertTitle, alertOpen, alertClose;
    alertHeader = view.findViewById(R.id.pages_loading_alert_header);
    alertBody   = view.findViewById(R.id.pages_loading_alert_body);
    alertTitle  = view.findViewById(R.id.pages_loading_alert_title);
    alertOpen   = view.findViewById(R.id.pages_loading_alert_open);
    alertClose  = view.findViewById(R.id.pages_loading_alert_close);

    // The alert stays hidden until updateAlert finds a message.
    alertHeader.setVisibility(View.INVISIBLE);
    alertBody.setVisibility(View.INVISIBLE);

    View.OnClickListener openUrlHandler = new View.OnClickListener() {
      /** {@inheritDoc} */
      @Override
      public void onClick(View view) {
        // The alert is read at click time, so the link follows the latest alert and not the one
        // present when the view was built.
        FragmentActivity fa = getActivity();
        AlertMessage lastAlert = null;
        if (fa != null && (fa instanceof MainActivity)) {
          lastAlert = ((MainActivity) fa).getLastAlert();
        }

        if (lastAlert != null && !TextUtils.isEmpty(lastAlert.url)) {
          Intent openBrowser = new Intent(Intent.ACTION_VIEW);
          openBrowser.setData(Uri.parse(lastAlert.url));
          openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Start the browser through the fragment's host; clicking after detach throws instead
          // of failing quietly.
          startActivity(openBrowser);
        }
      }
    };

    alertTitle.setOnClickListener(openUrlHandler);
    alertOpen.setOnClickListener(openUrlHandler);
    alertBody.setOnClickListener(openUrlHandler);
    alertClose.setOnClickListener(new View.OnClickListener() {
      /** {@inheritDoc} */
      @Override
      public void onClick(View view) {
        // Mark the alert dismissed as of now
        FragmentActivity fa = getActivity();
        if (fa != null && (fa instanceof MainActivity)) {
          AppState appState = ((MainActivity) fa).taskFragment;
          if (appState != null) {
            AlertLoader loader = appState.alertLoader;
            if (loader != null) {
              // Locks the loader so the dismissal time and its stored copy change together; an
              // existing Date is reused by setting its time.
              synchronized (loader) {
                Date dismissedAt = loader.lastDismissed;
                if (dismissedAt == null) {
                  loader.lastDismissed = new Date(System.currentTimeMillis());
                } else {
                  dismissedAt.setTime(System.currentTimeMillis());
                }
                SharedPreferences.Editor editor =
                    loader.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS).edit();
                editor.putString("pref_last_alert_dismissed",
                    AlertLoader.dateFormat.format(loader.lastDismissed));
                // commit writes the preference synchronously on the click thread before the alert
                // is hidden.
                editor.commit();
              }
            }
          }
        }

        // Hiding with dismissed set clears alertVisible, so isReadyToDismiss no longer waits out
        // the 10 seconds.
        updateAlert(true);
      }
    });

    termsAndConditions =
        (TextView) view.findViewById(R.id.pages_loading_terms_and_conditions);
    contactUs = (TextView) view.findViewById(R.id.pages_loading_contact_us);
    // Links are built as HTML anchors, rendered with Html.fromHtml, and made tappable by
    // LinkMovementMethod.
    String linkTermsAndConditions = String.format(Locale.US, "<a href=\"%s\">%s</a>",
            getString(R.string.terms_and_conditions_link),
            getString(R.string.pages_common_terms_and_conditions));
    String linkContactUs = String.format(Locale.US, "<a href=\"mailto:%s\">%s</a>",
            getString(R.string.contact_us_link),
            getString(R.string.pages_common_contact_us));
    termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
    termsAndConditions.setText(Html.fromHtml(linkTermsAndConditions));
    contactUs.setMovementMethod(LinkMovementMethod.getInstance());
    contactUs.setText(Html.fromHtml(linkContactUs));

    return view;
  }

  /** {@inheritDoc} */
  @Override
  public void onPaused() {
    if (loadHandler != null) {
      // Posted so the flag change and the view update happen on the main looper; without a
      // handler, only the flag is cleared.
      loadHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized(LoadingPageFragment.this) {
            loadInProgress = false;
            updateAlert(false);
          }
        }
      });
    } else {
      synchronized(this) {
        loadInProgress = false;
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onResumed() {
    if (loadHandler != null) {
      // Posting instead of running directly defers the first dismissal check to the main looper.
      loadHandler.post(pollTask);
    } else {
      // Before onCreate has created the handler the poll runs once on the caller's thread.
      pollTask.run();
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean handleBack() {
    if (search != null) {
      // The search is queued again before going back, so leaving the loading screen does not drop
      // the pending task.
      search.enqueue();
    }
    
    // Returns the host's answer, so the host decides whether back was handled.
    return getDialogHost().goBack(true, true);
  }
}
