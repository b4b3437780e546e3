/*
 * Links search progress to HomeFragment's dialogs: starting a search opens the loading dialog with
 * the running task's id, and an error opens the error dialog with its message.
 */
package pages.home;

import android.os.Bundle;

import app.search.filter.SearchTask;

public class SearchStateCallback implements SearchTask.Callback {
    public final HomeFragment fragment;

    public SearchStateCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
        Bundle args = new Bundle();
        // -1 is stored when no search manager is set, the same default createDialog reads back.
        args.putInt("loading_search_id", fragment.searchManager != null ? fragment.searchManager.taskId : -1);
        fragment.showDialogWithArgs(3, args);
    }

    @Override
    public void onError(String errorString) {
        Bundle args = new Bundle();
        args.putString("error_string", errorString);
        fragment.showDialogWithArgs(1, args);
    }
}
