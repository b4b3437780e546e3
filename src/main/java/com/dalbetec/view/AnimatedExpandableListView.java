/*
 * Expandable list that forwards its adapter's child calls to getRealChildView and
 * getRealChildrenCount, and gives the adapter a link back to the list in setAdapter. On each
 * finger-down it checks whether the touch falls inside the visible area of any registered map
 * view. If it does, the list stops intercepting for the rest of that gesture, so the map gets the
 * drag rather than the list's scroll.
 */
package com.dalbetec.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dalbetec.map.MapFrameLayout;

import java.util.ArrayList;

/**
 * Expandable list whose adapters draw their children through getRealChildView. A touch that starts
 * on the map of one of its map layouts is left to that map instead of scrolling the list.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Subclasses supply the real child views and counts; the platform-facing overrides are final,
     * so every call passes through them.
     */
    public abstract static class GroupedListAdapter extends BaseExpandableListAdapter {
        public AnimatedExpandableListView listView = null;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /** Child types are 0 and 1, decided by the group. */
        public int getChildType(int groupPosition) {
            // Used for every child of the group; overrides must stay below getChildTypeCount,
            // since the platform recycles child views by type.
            return 0;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            return getChildType(groupPosition);
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }
    }

    /**
     * An empty list means no touch is ever kept from the list.
     */
    public final ArrayList<MapFrameLayout> mapLayouts = new ArrayList<>();
    public boolean mapTouch = false;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof GroupedListAdapter) {
            ((GroupedListAdapter) adapter).listView = this;
        }
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        return expandGroup(groupPosition, true);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        return collapseGroup(groupPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reset on every down, so the decision lasts for one gesture, until the next
            // finger-down.
            mapTouch = false;
            Rect rect = new Rect();
            for (MapFrameLayout layout : mapLayouts) {
                View map = layout.mapView;
                if (map != null && map.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    mapTouch = true;
                }
            }
        }
        // While mapTouch is set, super is not even called, so the list never takes over the
        // gesture and the child keeps receiving its events.
        return !mapTouch && super.onInterceptTouchEvent(event);
    }
}
