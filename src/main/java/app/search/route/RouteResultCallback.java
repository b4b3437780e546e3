/*
 * Reports route search progress to a RouteFragment: on start it opens page 0 and hands the
 * fragment's routeSearch to the loading page found there, and on error it shows the fragment's
 * error dialog with the message stored under "error_string".
 */
package app.search.route;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fragments.PagedActivity;
import app.pages.loading.LoadingPageFragment;
import app.search.filter.SearchTask;

public class RouteResultCallback implements SearchTask.Callback
{
    /**
     * The result of a search started by runSearch reaches this fragment through this callback.
     */
    public final RouteFragment fragment;

    public RouteResultCallback(RouteFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onStart()
    {
        fragment.getDialogHost().selectPage(0, true, false, new PagedActivity.TargetCallback()
        {
            @Override
            public void onTargetReached(Fragment fragment)
            {
                if (fragment != null && fragment instanceof LoadingPageFragment)
                    ((LoadingPageFragment)fragment).setSearch(RouteResultCallback.this.fragment.routeSearch);
            }
        });
    }

    @Override
    public void onError(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("error_string", message);
        fragment.showDialogWithArgs(1, bundle);
    }
}
