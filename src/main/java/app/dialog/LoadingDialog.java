/*
 * Shows a spinning loading indicator tied to a search task. The task is remembered by its id so
 * that, after the dialog is recreated, it can be looked up again through MainActivity. Cancelling
 * the dialog enqueues the task and then runs any cancel listener the caller set.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.search.filter.SearchTask;

import com.dalbetec.MainActivity;
import com.dalbetec.R;

public class LoadingDialog extends AlertDialog {

    public MainActivity activity = null;
    public SearchTask search = null;
    public int searchId = -1;

    public void setSearch(SearchTask search) {
        this.search = search;
        // -1 stands for "no task", both here and when the id is read from a saved Bundle.
        searchId = search != null ? search.taskId : -1;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        // The live task's id is preferred; otherwise the remembered id is saved, so an id restored
        // earlier carries over even when the task wasn't found.
        bundle.putInt("save_search_id", search != null ? search.taskId : searchId);

        return bundle;
    }

    public LoadingDialog(Context context) {
        super(context, R.style.DalbeTecLoadingDialog);
        // Installing the wrapper even with no caller listener ensures that cancelling always
        // enqueues the task.
        setOnCancelListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogs_loading);

        ImageView spinner = (ImageView) findViewById(R.id.dialogs_loading_spinner);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);

        spinner.startAnimation(anim);
        if (activity != null) {
            // The task is looked up by the id from setSearch or the saved state; activity must be
            // set before the dialog is created, or the lookup and the screen report are both
            // skipped.
            search = activity.getTaskById(searchId);
            activity.onFragmentMessage("Search Loading");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            searchId = savedInstanceState.getInt("save_search_id", -1);
        }
    }

    @Override
    public void setOnCancelListener(final OnCancelListener cancelListener) {
        // The caller's listener is wrapped, so the task is always enqueued first and the caller's
        // own handling runs after it.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (search != null) {
                    search.enqueue();
                }

                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
    }
}
