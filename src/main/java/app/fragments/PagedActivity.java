/*
 * Base activity for a ViewPager whose pages can be reordered at runtime through
 * ReorderablePagerAdapter. A page position (the fragment) can therefore differ from the pager item
 * it sits in. selectPage and goBack go through moveAndSelectPage, which works on the main handler:
 * it can move the target page beside the current one, scrolls to it, and pushes the page left onto
 * a history stack. The target and its callback wait until onPageSelected reports that page, or
 * fire at once if the pager is already there. pollTask runs while resumed and marks the fragment
 * of the last selected page as selected, so BaseDialogFragment can show its queued dialogs.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;

import app.pages.loading.LoadingPageFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalbetec.R;

import java.util.ArrayList;

public abstract class PagedActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    public ViewPager pager;
    public ReorderablePagerAdapter pagerAdapter;
    /**
     * Page position whose fragment still has to be marked selected; -1 when none.
     */
    public int pendingPosition = -1;
    /**
     * Last position passed to moveAndSelectPage; cleared once that request has run.
     */
    public int requestedPosition = -1;
    /**
     * Page position that onPageSelected waits for; targetCallback runs when it arrives.
     */
    public int targetPosition = -1;
    public TargetCallback targetCallback = null;
    public Handler handler = null;
    public boolean paused = false;
    /**
     * Page positions to return to; the last element is the top. Saved and restored across
     * recreation.
     */
    public ArrayList<Integer> history = new ArrayList<>();
    // Polls until the fragment of the pending page exists, then marks it selected.
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                return;
            }
            // Reposts itself on every run until paused. pendingPosition is kept until the adapter
            // holds a fragment for it, since the pager may not have instantiated that page yet.
            handler.post(this);

            Fragment fragment = null;
            synchronized (PagedActivity.this) {
                if (pendingPosition > -1 && pagerAdapter != null) {
                    fragment = pagerAdapter.getFragment(pendingPosition);
                    if (fragment != null) {
                        pendingPosition = -1;
                    }
                }
            }

            if (fragment != null) {
                if (fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) fragment).markSelected();
                }
            }
        }
    };

    /**
     * Pops the top of history and goes there with history=true, so the page left is not pushed
     * again. Returns false when history is empty.
     */
    public boolean goBack(boolean move, boolean swipe) {
        int position = -1;
        boolean success = false;
        synchronized (this) {
            if (history.size() > 0) {
                position = history.get(history.size() - 1);
                history.remove(history.size() - 1);
            }
        }
        if (position > -1) {
            moveAndSelectPage(position, move, swipe, null, true);
            success = true;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        if (pager != null) {
            // The pager's current item is converted to a page position before the adapter is asked
            // for its fragment.
            Fragment fragment = getFragment(pagerAdapter != null && pager != null ? pagerAdapter.getPagePosition(pager.getCurrentItem()) : -1);
            if (fragment != null && fragment instanceof BackHandler) {
                if (((BackHandler) fragment).handleBack()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    public abstract void onFragmentMessage(String msg);

    /**
     * Normal navigation: the page being left may be pushed onto history.
     */
    public void selectPage(int position, boolean move, boolean swipe, TargetCallback callback) {
        moveAndSelectPage(position, move, swipe, callback, false);
    }

    public final void moveAndSelectPage(final int position, final boolean move, final boolean swipe, final TargetCallback callback, final boolean history) {
        // Does nothing until onCreate has created the handler.
        if (handler == null) {
            return;
        }

        requestedPosition = position;
        // Runs later on the main thread, so the pager and adapter are read as they are then, not
        // at call time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentPageIndex = pager.getCurrentItem();
                int currentFragmentIndex = pagerAdapter.getPagePosition(currentPageIndex);
                if (move) {
                    // Place the target page right next to the current one before scrolling to it.
                    if (swipe) {
                        // Example with 5 items in identity order, on item 0, swiping to page 3:
                        // page 0 moves to item 1 (page 1 takes item 0), then page 3 takes item 0
                        // (page 1 goes to item 3). Scrolling to item 0 then slides one step left.
                        // From item 2, page 3 just swaps into item 1.
                        pagerAdapter.beginUpdate();
                        if (currentPageIndex <= 0) {
                            pagerAdapter.movePage(currentFragmentIndex, 1);
                            pagerAdapter.movePage(position, 0);
                        } else {
                            pagerAdapter.movePage(position, currentPageIndex - 1);
                        }
                    } else {
                        pagerAdapter.beginUpdate();
                        // Mirror case: the target goes right after the current item. On the last
                        // item, the current page first moves one item left to make room.
                        if (currentPageIndex >= (pagerAdapter.getCount() - 1)) {
                            pagerAdapter.movePage(currentFragmentIndex, pagerAdapter.getCount() - 2);
                            pagerAdapter.movePage(position, pagerAdapter.getCount() - 1);
                        } else {
                            pagerAdapter.movePage(position, currentPageIndex + 1);
                        }
                    }
                    // Notifies the pager only if some movePage call actually changed the order.
                    pagerAdapter.endUpdate();
                }
                boolean next = false;
                synchronized (PagedActivity.this) {
                    // Already on the target, so there is nothing to wait for and nothing is
                    // pushed.
                    if (currentFragmentIndex == position) {
                        next = true;
                        targetPosition = -1;
                        targetCallback = null;
                    } else {
                        targetPosition = position;
                        targetCallback = callback;
                        // Only BaseDialogFragment pages other than the loading page are
                        // remembered. Calls from goBack (history true) push nothing.
                        if (!history) {
                            Fragment currentFragment = getFragment(currentFragmentIndex);
                            if (currentFragment != null && currentFragment instanceof BaseDialogFragment && !(currentFragment instanceof LoadingPageFragment)) {
                                PagedActivity.this.history.add(currentFragmentIndex);
                            }
                        }
                    }
                    // Drops the target if it is on top of history. This happens only when nothing
                    // was pushed above it, e.g. when leaving the loading page for the page stored
                    // last.
                    if (PagedActivity.this.history.size() > 0 && PagedActivity.this.history.get(PagedActivity.this.history.size() - 1) == position) {
                        PagedActivity.this.history.remove(PagedActivity.this.history.size() - 1);
                    }
                }
                int index = 0;
                synchronized (pagerAdapter) {
                    // Turns the page position into the pager item it now occupies; an out-of-range
                    // position falls back to item 0.
                    if (position >= 0 && position < pagerAdapter.entries.size()) {
                        index = pagerAdapter.entries.get(position).originalIndex;
                    }
                }
                // Smooth scrolling is used only when the page was moved next to the current one.
                pager.setCurrentItem(index, move);
                // Cleared only if no later request has replaced it in the meantime.
                if (requestedPosition == position) {
                    requestedPosition = -1;
                }
                // If already on the target, onPageSelected will not fire, so the callback runs here at once.
                if (next && callback != null) {
                    callback.onTargetReached(getFragment(currentFragmentIndex));
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // The pager reports an item; it is converted to a page position before it is compared with
        // targetPosition.
        int pagePosition = pagerAdapter.getPagePosition(position);
        TargetCallback callback = null;
        synchronized (this) {
            if (targetPosition == pagePosition) {
                callback = targetCallback;
                targetPosition = -1;
                targetCallback = null;
            }
        }
        if (callback != null) {
            callback.onTargetReached(getFragment(pagePosition));
        }
        // Hands this page to pollTask, which marks its fragment selected.
        updatePendingIndex(position);
    }

    public abstract int getLayoutId();

    public abstract int getPageCount();

    public abstract Fragment createFragment(int position);

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(getMainLooper());

        setContentView(getLayoutId());
        pager = findViewById(R.id.view_pager);
        // Count and fragment creation go to the subclass. getPageCount must already work here,
        // because the adapter constructor calls getCount.
        pagerAdapter = new ReorderablePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return getPageCount();
            }

            @Override
            public Fragment getItem(int position) {
                return createFragment(position);
            }
        };

        if (savedInstanceState != null) {
            // History saved in onSaveInstanceState is restored before the adapter is attached.
            int[] array = savedInstanceState.getIntArray("fragmentactivity_history");
            if (array != null) {
                history.clear();
                for (int i = 0; i < array.length; i++) {
                    history.add(array[i]);
                }
            }
        }

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Set before super so a queued pollTask run returns without reposting.
        paused = true;
        super.onDestroy();
        handler.removeCallbacks(pollTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (this) {
            paused = true;
            handler.removeCallbacks(pollTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            paused = false;
            handler.post(pollTask);
            // Queues the page now showing again, so pollTask marks its fragment after a resume.
            updatePendingIndex(pager.getCurrentItem());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The history stack is flattened into an int array that onCreate reads back.
        int[] array = new int[history.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = history.get(i);
        }
        outState.putIntArray("fragmentactivity_history", array);
    }

    /**
     * Takes a page position, not a pager item. Returns null if the adapter is missing or the
     * fragment is not instantiated.
     */
    public Fragment getFragment(int position) {
        if (pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.getFragment(position);
    }

    public boolean isCurrentPage(Fragment fragment) {
        // getItemPosition returns POSITION_NONE for unknown fragments, so those never count as
        // current.
        return pager.getCurrentItem() == pagerAdapter.getItemPosition(fragment);
    }

    /**
     * Takes a pager item and stores the page position it currently shows.
     */
    public final synchronized void updatePendingIndex(int position) {
        if (pagerAdapter != null) {
            pendingPosition = pagerAdapter.getPagePosition(position);
        }
    }

    /**
     * Receives the target page's fragment, which may be null if the adapter has not instantiated
     * it.
     */
    public interface TargetCallback {
        void onTargetReached(Fragment fragment);
    }

}
