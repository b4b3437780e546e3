/*
 * Lets a FragmentPagerAdapter show a fixed set of fragments in an order that can change at
 * runtime. Each item index from the pager is converted to a fragment position before it reaches
 * the base class, so a fragment keeps the same FragmentManager tag wherever it is shown. movePage
 * swaps the items of two entries. endUpdate then notifies the pager, which asks getItemPosition
 * where each known fragment now lives. saveState and restoreState carry the item mapping across
 * recreation.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Maps pager items to fragments through entries: an entry's list index is the fragment position,
 * originalIndex is the pager item it occupies. Changes must sit between beginUpdate and
 * endUpdate.
 */
public abstract class ReorderablePagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled in the constructor with the identity mapping (entry i on item i); the methods here
     * later change only originalIndex and fragment.
     */
    public ArrayList<PageEntry> entries = new ArrayList<>();
    /**
     * While true, the pager may not instantiate or destroy items. changed records whether any
     * movePage actually moved something.
     */
    public boolean updating = false;
    public boolean changed = false;

    public ReorderablePagerAdapter(FragmentManager fm) {
        super(fm);
        // getCount runs inside the constructor, so a subclass's count must not depend on its own
        // fields, which are not initialized yet.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            PageEntry entry = new PageEntry();
            entry.originalIndex = i;
            entries.add(entry);
        }
    }

    @Override
    public synchronized void destroyItem(ViewGroup container, int position, Object object) {
        // The pager's item index becomes the fragment position, so the base class detaches the
        // right fragment.
        position = getPagePosition(position);
        if (updating) {
            throw new RuntimeException("Must call endUpdate() before the ReorderableFragmentPagerAdapter can be used!");
        }
        super.destroyItem(container, position, object);
        // getFragment returns null for this position until the page is instantiated again.
        entries.get(position).fragment = null;
    }

    @Override
    public synchronized int getItemPosition(Object object) {
        if (object == null) {
            return POSITION_NONE;
        }
        for (int i = 0; i < entries.size(); i++) {
            PageEntry entry = entries.get(i);
            if (entry.fragment == object) {
                // Reports the pager item the fragment now occupies, so the pager repositions it;
                // POSITION_NONE means it is no longer present.
                return entry.originalIndex;
            }
        }
        // A fragment held by no entry, including a destroyed one, is reported as removed.
        return POSITION_NONE;
    }

    @Override
    public synchronized Object instantiateItem(ViewGroup container, int position) {
        position = getPagePosition(position);
        if (updating) {
            throw new RuntimeException("Must call endUpdate() before the ReorderableFragmentPagerAdapter can be used!");
        }
        Object object = super.instantiateItem(container, position);
        // Stored so getFragment and getItemPosition can find it by position or by identity.
        entries.get(position).fragment = (Fragment) object;
        return object;
    }

    @Override
    public synchronized Parcelable saveState() {
        // Example: after movePage(0, 3) in a pager of 5, the saved array is [3,1,2,0,4].
        int[] mappings = new int[entries.size()];
        for (int i = 0; i < mappings.length; i++) {
            mappings[i] = entries.get(i).originalIndex;
        }
        Bundle state = new Bundle();
        state.putIntArray("reorderableadapter_remappings", mappings);
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            int[] mappings = ((Bundle) state).getIntArray("reorderableadapter_remappings");
            if (mappings != null) {
                // Only the first entries.size() values are applied. A longer saved array is cut
                // off, and a shorter one leaves the remaining entries unchanged.
                for (int i = 0; i < mappings.length; i++) {
                    if (i > entries.size() - 1) {
                        break;
                    }
                    int mapping = mappings[i];
                    entries.get(i).originalIndex = mapping;
                }
            }
        }
    }

    /**
     * Calls do not nest: a second beginUpdate keeps the current changed flag, and the first
     * endUpdate ends the update.
     */
    public synchronized void beginUpdate() {
        if (!updating) {
            updating = true;
            changed = false;
        }
    }

    // Ends the update and notifies observers only if the order changed.
    public void endUpdate() {
        boolean changed = false;
        synchronized (this) {
            if (updating) {
                updating = false;
                changed = this.changed;
            }
        }
        // Notifies outside the lock; the pager then calls getItemPosition for each fragment to
        // find its new item.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Takes a fragment position; returns null when it is out of range or the fragment is not
     * instantiated.
     */
    public synchronized Fragment getFragment(int position) {
        if (position >= 0 && position < entries.size()) {
            return entries.get(position).fragment;
        }
        return null;
    }

    /**
     * Reverse lookup from item to fragment position by linear scan. An item that no entry holds
     * yields 0, not -1.
     */
    public synchronized int getPagePosition(int position) {
        int result = 0;
        for (int i = 0; i < entries.size(); i++) {
            PageEntry entry = entries.get(i);
            if (entry.originalIndex == position) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Moves the fragment at position to item pendingPosition and throws unless called between
     * beginUpdate and endUpdate. An out-of-range position, or a move onto its own item, is ignored
     * and leaves changed unset.
     */
    public synchronized void movePage(int position, int pendingPosition) {
        if (!updating) {
            throw new RuntimeException("Cannot update ReorderableFragmentPagerAdapter unless beginUpdate() is called");
        }
        if (position < 0 || position >= entries.size()) {
            return;
        }
        int original = entries.get(position).originalIndex;
        if (original == pendingPosition) {
            return;
        }
        // Swap with the entry that currently holds the requested index.
        int pending = -1;
        for (int i = 0; i < entries.size(); i++) {
            int index = entries.get(i).originalIndex;
            if (index == pendingPosition) {
                pending = i;
                break;
            }
        }
        entries.get(position).originalIndex = pendingPosition;
        // If no entry held the target item, only this entry changes, and its old item is left
        // without an entry.
        if (pending > -1) {
            entries.get(pending).originalIndex = original;
        }
        changed = true;
    }

    public class PageEntry {
        public Fragment fragment = null;
        public int originalIndex;
    }

}
