/*
 * A page fragment that shows at most one dialog at a time, identified by an int id, and keeps it
 * across recreation. Callers only queue a request through showDialog or showDialogWithArgs.
 * showDialogTask is posted on resume and reposts itself on the main handler until paused. Once
 * markSelected and onActivityCreated have both run, it takes the request and builds the dialog
 * through the createDialog hook. The shown dialog's id, args and own state go into the instance
 * state and are queued again in onViewStateRestored.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseDialogFragment extends Fragment implements BackHandler, DialogInterface.OnDismissListener {

    /**
     * Queued request; -1 means none. showDialogTask clears it when it takes the request.
     */
    public int pendingDialogId = -1;
    public Bundle pendingDialogArgs = null;
    /**
     * The dialog now shown, described by dialogId and dialogState; all three are reset together
     * whenever it goes away.
     */
    public Dialog dialog = null;
    public Handler handler;
    public int dialogId = -1;
    public Bundle dialogState = null;
    public boolean paused = false;
    /**
     * Id of a dialog to dismiss on the next run of showDialogTask; it has effect only if it equals
     * dialogId.
     */
    public int dismissId = -1;
    /**
     * Set by markSelected; together with created it gates showing queued dialogs.
     */
    public boolean selected = false;
    public boolean created = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler; getActivity must be non-null at this point.
        handler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;
    }

    @Override
    public void onDestroyView() {
        // Set first so a queued run of showDialogTask returns instead of reposting.
        this.paused = true;
        // The base lifecycle requires the override to call super.
        super.onDestroyView();
        // Stops the repost loop; the dialog is dismissed along with the view.
        handler.removeCallbacks(showDialogTask);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            dialogId = -1;
            dialogState = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        // Restarts the showDialogTask loop, which reposts itself until paused is set again.
        handler.post(showDialogTask);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Queues again the dialog saved in onSaveInstanceState. Its bundle is the original args
        // plus the dialog's own state under fragment_current_dialog_state, which showDialogTask
        // passes to createDialog.
        if (savedInstanceState != null) {
            int dialogId = savedInstanceState.getInt("fragment_current_dialog_id", -1);
            if (dialogId > -1) {
                Bundle dialogState = savedInstanceState.getBundle("fragment_current_dialog_bundle");
                showDialogWithArgs(dialogId, dialogState);
            }
        }
    }

    /**
     * Unchecked cast: a host that is not a PagedActivity throws ClassCastException.
     */
    public PagedActivity getDialogHost() {
        return (PagedActivity) getActivity();
    }

    public void markSelected() {
        synchronized (this) {
            this.selected = true;
        }
    }

    public synchronized void showDialog(int dialogId) {
        showDialogWithArgs(dialogId, null);
    }

    /**
     * Only records the request. A second request before the task runs replaces the first, so only
     * the last one is shown.
     */
    public synchronized void showDialogWithArgs(int dialogId, Bundle args) {
        pendingDialogId = dialogId;
        pendingDialogArgs = args;
    }

    /**
     * Hook for subclasses. A null result, as in this default, makes showDialogTask drop the
     * request without showing anything.
     */
    public Dialog createDialog(int dialogId, Bundle args, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Forwards to the host's onFragmentMessage; does nothing when detached or hosted by another
     * activity type.
     */
    public void sendDialogMessage(String msg) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof PagedActivity) {
            ((PagedActivity) activity).onFragmentMessage(msg);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only a showing dialog is saved; a request still waiting in pendingDialogId is lost.
        if (dialog != null) {
            outState.putInt("fragment_current_dialog_id", dialogId);
            if (dialogState == null) {
                dialogState = new Bundle();
            }
            Bundle state = dialog.onSaveInstanceState();
            // dialogState is the same Bundle object that was passed as args, so the dialog's state
            // is written into that bundle too.
            dialogState.putBundle("fragment_current_dialog_state", state);
            outState.putBundle("fragment_current_dialog_bundle", dialogState);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Reacts only to the current dialog, so a late dismissal of a replaced dialog leaves the
        // new one's fields alone.
        if (dialogInterface == dialog) {
            dialog = null;
            dialogId = -1;
            dialogState = null;
        }
    }

    // Reposts itself until paused; shows a pending dialog once the fragment is both selected and created.
    public final Runnable showDialogTask = new Runnable() {
        @Override
        public void run() {
            int dismiss;
            synchronized (BaseDialogFragment.this) {
                // Read and cleared under the lock, so each dismiss request is handled once.
                dismiss = dismissId;
                dismissId = -1;
            }
            if (dismiss > -1) {
                if (dismiss == dialogId) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    dialogId = -1;
                    dialogState = null;
                }
            }

            // Paused ends the loop until onResume posts it again. Otherwise the task reposts
            // itself first, so it runs on every main-loop turn while the fragment is active.
            if (paused) {
                handler.removeCallbacks(this);
                return;
            } else {
                handler.post(this);
            }

            int id = -1;
            Bundle args = null;
            synchronized (BaseDialogFragment.this) {
                // A request made before the fragment is both selected and created stays queued for
                // a later run.
                if (selected && created) {
                    if (pendingDialogId > -1) {
                        id = pendingDialogId;
                        args = pendingDialogArgs;
                        pendingDialogId = -1;
                        pendingDialogArgs = null;
                    }
                }
            }

            if (id > -1) {
                // A new request replaces any dialog already shown.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    dialogId = -1;
                    dialogState = null;
                }

                Bundle state = null;
                if (args != null) {
                    // Args restored in onViewStateRestored carry the dialog's earlier state under
                    // this key.
                    state = args.getBundle("fragment_current_dialog_state");
                }
                dialog = createDialog(id, args, state);
                dialogId = id;
                // The args are kept as the dialog state so onSaveInstanceState can save and restore them.
                dialogState = args;
                if (dialog != null) {
                    dialog.setOnDismissListener(BaseDialogFragment.this);
                    dialog.show();
                } else {
                    // createDialog returned null, so the request is dropped and no dialog counts
                    // as shown.
                    dialog = null;
                    dialogId = -1;
                    dialogState = null;
                }
            }
        }
    };
}
