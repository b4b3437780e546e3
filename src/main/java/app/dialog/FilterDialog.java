/*
 * Shows search filter groups in an expandable list and edits a pending copy of their state. On
 * create, each group's options take their checked values from FilterSupport. Taps change only
 * those copies. Apply writes every option back through setFilterEnabled and calls the listener,
 * Cancel discards the copies, and Reset sets them to their defaults. Exclusive groups are drawn as
 * radio rows with one option checked; other groups use checkboxes and a tri-state header. Pending
 * state is saved to the Bundle by group and option index, so filterGroups must have the same order
 * when the dialog is recreated. filters, filterGroups and listener are read in onCreate and must
 * be set before the dialog is shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.search.filter.FilterSupport;
import app.search.filter.SearchFilter;
import app.search.filter.SearchFilterOption;

import com.dalbetec.MainActivity;
import com.dalbetec.R;
import com.dalbetec.view.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.Locale;

public class FilterDialog extends AlertDialog {
    /**
     * Pairs a filter option with its pending checked state, which reaches FilterSupport only when
     * Apply is pressed.
     */
    public class FilterOption {
        public final SearchFilterOption option;

        public boolean checked = false;

        public FilterOption(SearchFilterOption option) {
            this.option = option;
        }
    }

    /**
     * In the constructor, a null group yields an empty option list.
     */
    public class FilterGroup {
        public final SearchFilter group;
        public ArrayList<FilterOption> options = new ArrayList<>();

        public FilterGroup(SearchFilter group, FilterSupport filters) {
            this.group = group;
            if (group != null) {
                // Options
                int count = group.getOptionCount();
                SearchFilterOption temp;
                FilterOption option;
                boolean hasSelected = false;
                for (int i = 0; i < count; i++) {
                    temp = this.group.getOption(i);
                    option = new FilterOption(temp);
                    if (filters != null) {
                        option.checked = filters.isFilterEnabled(temp);
                        if (option.checked) {
                            // Only the first enabled option of an exclusive group stays checked.
                            // For example, if options 1 and 3 are enabled, option 1 is checked and
                            // option 3 is unchecked because hasSelected is already true.
                            if (this.group.exclusive && hasSelected) {
                                option.checked = false;
                            }
                            hasSelected = true;
                        }
                    }
                    options.add(option);
                }

                // If nothing in an exclusive group was enabled, or filters is null, the first
                // option marked isDefault is checked. When no option is a default, the group
                // starts with none checked.
                if (this.group.exclusive && !hasSelected) {
                    for (int i = 0; i < count; i++) {
                        option = options.get(i);
                        if (option.option != null && option.option.isDefault) {
                            option.checked = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public class FilterAdapter extends AnimatedExpandableListView.GroupedListAdapter {

        public ArrayList<FilterGroup> groups = new ArrayList<>();

        /**
         * Overrides the values from the constructor with the saved ones. A key missing from the
         * Bundle reads as false, so any option without a saved entry ends up unchecked.
         */
        public void restoreState(Bundle savedInstanceState) {
            if (savedInstanceState == null)
                return;

            FilterGroup group;
            ArrayList<FilterOption> options;
            FilterOption option;
            for (int i = 0; i < groups.size(); i++) {
                group = groups.get(i);
                options = group.options;
                for (int j = 0; j < options.size(); j++) {
                    option = options.get(j);
                    if (option != null) {
                        // The key is built from the group and option indexes, matching what
                        // onSaveInstanceState writes; for example, the third option of the second
                        // group is "filter_info_1_2".
                        option.checked = savedInstanceState.getBoolean(
                                String.format(Locale.US, "filter_info_%d_%d", i, j), false);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Out-of-range positions return null instead of throwing.
            if (groupPosition < groups.size()) {
                ArrayList<FilterOption> options = groups.get(groupPosition).options;
                if (childPosition < options.size()) {
                    return options.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are just positions; together with hasStableIds this is only consistent
            // while the option lists stay fixed.
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final FilterGroup group = groups.get(groupPosition);
            boolean isRadio = group.group != null ? group.group.exclusive : false;

            // A recycled view is reused only if its root id matches the layout for this group's
            // key. A group with no key match, or a null group, always inflates a new view, because
            // different keys use different row layouts.
            boolean validView = false;
            if (convertView != null) {
                validView = true;
                if (group.group != null) {
                    if (TextUtils.equals(group.group.key, "card")) {
                        validView = convertView.getId() == R.id.dialogs_filter_child_card_layout;
                    } else if (TextUtils.equals(group.group.key, "cardfilter")) {
                        validView = convertView.getId() == R.id.dialogs_filter_child_cardfilter_layout;
                    } else if (TextUtils.equals(group.group.key, "fuel")) {
                        validView = convertView.getId() == R.id.dialogs_filter_child_fuel_layout;
                    } else if (TextUtils.equals(group.group.key, "services")) {
                        validView = convertView.getId() == R.id.dialogs_filter_child_services_layout;
                    } else {
                        validView = false;
                    }
                } else {
                    validView = false;
                }
            }
            if (!validView) {
                LayoutInflater inflater = (LayoutInflater) FilterDialog.this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                int layout = -1;
                if (group.group != null) {
                    if (TextUtils.equals(group.group.key, "card")) {
                        layout = R.layout.dialogs_filter_child_card;
                    } else if (TextUtils.equals(group.group.key, "cardfilter")) {
                        layout = R.layout.dialogs_filter_child_cardfilter;
                    } else if (TextUtils.equals(group.group.key, "fuel")) {
                        layout = R.layout.dialogs_filter_child_fuel;
                    } else if (TextUtils.equals(group.group.key, "services")) {
                        layout = R.layout.dialogs_filter_child_services;
                    }
                }
                // Inflating without a parent means the layout's root layout params are not
                // applied.
                convertView = inflater.inflate(layout, null);
            }

            final FilterOption option = (FilterOption) getChild(groupPosition, childPosition);
            final TextView title = (TextView) convertView.findViewById(R.id.dialogs_filter_child_title);
            ImageView icon = (ImageView) convertView.findViewById(R.id.dialogs_filter_child_icon);

            if (option.option != null) {
                title.setText(option.option.displayName);
                // An iconResId of -1 means the option has no icon, so the image view is hidden
                // rather than left showing an icon from a recycled row.
                if (option.option.iconResId != -1) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(option.option.iconResId);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else {
                title.setText("");
                icon.setVisibility(View.GONE);
            }

            if (isRadio) {
                final RadioButton radio = (RadioButton) convertView.findViewById(R.id.dialogs_filter_child_radio);
                // The button is neither clickable nor focusable, so taps reach the row's listener
                // and the button only mirrors option.checked.
                radio.setClickable(false);
                radio.setFocusable(false);
                radio.setChecked(option.checked);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = group.options.size();
                        FilterOption temp;
                        boolean changed = false;

                        // The row tap checks this option and unchecks every sibling. Tapping a row
                        // that is already checked changes nothing. For example, with A checked,
                        // tapping B sets B true and A false, then refreshes the list.
                        if (!radio.isChecked()) {
                            option.checked = true;
                            changed = true;
                        }

                        for (int i = 0; i < count; i++) {
                            if (i != childPosition) {
                                temp = (FilterOption) getChild(groupPosition, i);
                                if (temp.checked) {
                                    temp.checked = false;
                                    changed = true;
                                }
                            }
                        }

                        if (changed)
                            notifyDataSetChanged();
                    }
                });
            } else {
                final CheckBox check = (CheckBox) convertView.findViewById(R.id.dialogs_filter_child_check);
                check.setClickable(false);
                check.setFocusable(false);
                check.setChecked(option.checked);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state is derived from the displayed checkbox, which was bound to
                        // option.checked at the last refresh.
                        option.checked = !check.isChecked();
                        notifyDataSetChanged();
                    }
                });
            }

            View divider = convertView.findViewById(R.id.dialogs_filter_child_divider);
            // The divider is hidden under the last child of a group.
            if (isLastChild) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            if (groupPosition < groups.size()) {
                return groups.get(groupPosition).options.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Chooses among four header layouts: exclusive groups use the nocheck variants, which have
         * no group check. Each kind has a collapsed and an expanded form, so a recycled view is
         * replaced whenever its root id doesn't match the current expansion state.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            final FilterGroup group = groups.get(groupPosition);
            boolean isRadio = group.group != null ? group.group.exclusive : false;

            if (isRadio) {
                if (convertView == null ||
                        (isExpanded && convertView.getId() != R.id.dialogs_filter_group_nocheck_expanded_layout) ||
                        (!isExpanded && convertView.getId() != R.id.dialogs_filter_group_nocheck_layout)) {
                    // Inflate the layout
                    LayoutInflater inflater = (LayoutInflater) FilterDialog.this.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    int layout = isExpanded ?
                            R.layout.dialogs_filter_group_nocheck_expanded :
                            R.layout.dialogs_filter_group_nocheck;
                    convertView = inflater.inflate(layout, parent, false);
                }
            } else {
                if (convertView == null ||
                        (isExpanded && convertView.getId() != R.id.dialogs_filter_group_expanded_layout) ||
                        (!isExpanded && convertView.getId() != R.id.dialogs_filter_group_layout)) {
                    // Inflate the layout
                    LayoutInflater inflater = (LayoutInflater) FilterDialog.this.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    int layout = isExpanded ? R.layout.dialogs_filter_group_expanded : R.layout.dialogs_filter_group;
                    convertView = inflater.inflate(layout, parent, false);
                }
            }

            // Toggle group expansion
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpandableListView list = listView;
                    if (list != null) {
                        if (list.isGroupExpanded(groupPosition)) {
                            listView.collapseGroupWithAnimation(groupPosition);
                        } else {
                            listView.expandGroupWithAnimation(groupPosition);
                        }
                    }
                }
            });

            TextView title = (TextView) convertView.findViewById(R.id.dialogs_filter_group_title);
            if (group.group != null) {
                title.setText(group.group.nameResId);
            } else {
                title.setText("");
            }

            if (!isRadio) {
                // Handle group selection state
                ImageView check = (ImageView) convertView.findViewById(R.id.dialogs_filter_group_check);

                // Computes a tri-state header. The loop stops as soon as one checked and one
                // unchecked option have both been seen, for example [on, off] gives the partial
                // icon. An empty group keeps allChecked true and shows the "on" icon.
                boolean anyChecked = false;
                boolean allChecked = true;
                FilterDialog.FilterOption option;
                for (int i = 0; i < group.options.size(); i++) {
                    option = group.options.get(i);
                    if (option.checked) anyChecked = true;
                    else allChecked = false;

                    if (anyChecked && !allChecked) break;
                }

                int resId = allChecked ? R.drawable.filter_check_on :
                        anyChecked ? R.drawable.filter_check_partial :
                                R.drawable.filter_check_off;

                check.setImageResource(resId);

                final boolean allOn = allChecked;
                final boolean anyOn = anyChecked;
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the header check clears the whole group if any option is
                        // checked, whether all or only some. If none are checked, it checks them
                        // all.
                        if (allOn || anyOn) {
                            for (FilterOption option : group.options)
                                option.checked = false;
                        } else {
                            for (FilterOption option : group.options)
                                option.checked = true;
                        }

                        notifyDataSetChanged();
                    }
                });
            }

            // Handle divider
            if (!isExpanded) {
                View divider = convertView.findViewById(R.id.dialogs_filter_group_divider);
                if (groupPosition == getGroupCount() - 1) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable; taps are handled by the row click listeners set in
            // getRealChildView.
            return false;
        }
    }

    public interface OnApplyListener {
        /**
         * Runs after the pending state has been written to filters and before the dialog is
         * dismissed.
         */
        public void onApply();
    }

    /**
     * Null when the dialog was created with a context that isn't a MainActivity.
     */
    public final MainActivity activity;
    public FilterAdapter filterAdapter = null;

    public FilterSupport filters = null;
    public SearchFilter[] filterGroups = null;
    public OnApplyListener listener = null;

    /**
     * Stores each option's pending state under "filter_info_<group>_<option>", the same keys
     * restoreState reads, so unapplied edits survive recreation.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        if (filterAdapter != null) {
            FilterGroup group;
            ArrayList<FilterOption> options;
            FilterOption option;
            for (int i = 0; i < filterAdapter.groups.size(); i++) {
                group = filterAdapter.groups.get(i);
                options = group.options;
                for (int j = 0; j < options.size(); j++) {
                    option = options.get(j);
                    if (option != null) {
                        bundle.putBoolean(
                                String.format(Locale.US, "filter_info_%d_%d", i, j), option.checked);
                    }
                }
            }
        }

        return bundle;
    }

    public FilterDialog(Context context) {
        super(context);

        if (context != null && context instanceof MainActivity) {
            activity = (MainActivity) context;
        } else {
            activity = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialogs_filter);

        // A new adapter is built on every create: first from filters, then overlaid with any saved
        // state.
        filterAdapter = new FilterAdapter();

        // Every group is shown, the "card" group included, so indices used in saved state follow
        // filterGroups.
        if (filterGroups != null) {
            for (int i = 0; i < filterGroups.length; i++) {
                filterAdapter.groups.add(new FilterGroup(filterGroups[i], filters));
                filterAdapter.notifyDataSetChanged();
            }
        }
        // This must run after the groups are added, because the saved keys index into them.
        filterAdapter.restoreState(savedInstanceState);

        ExpandableListView list = (ExpandableListView) findViewById(R.id.dialogs_filter_list);
        list.setAdapter(filterAdapter);

        findViewById(R.id.dialogs_filter_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without touching filters, so every pending edit is dropped.
                dismiss();
            }
        });

        findViewById(R.id.dialogs_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Write the selected options back to the filters
                if (filters != null) {
                    // Every option is written, including unchecked ones, so after Apply the
                    // enabled set in filters matches the dialog exactly.
                    for (FilterGroup group : filterAdapter.groups) {
                        for (FilterOption option : group.options) {
                            filters.setFilterEnabled(option.option, option.checked);
                        }
                    }
                }
                if (listener != null)
                    listener.onApply();
                dismiss();
            }
        });

        findViewById(R.id.dialogs_filter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterGroup group;
                ArrayList<FilterOption> options;
                FilterOption option;
                for (int i = 0; i < filterAdapter.groups.size(); i++) {
                    group = filterAdapter.groups.get(i);
                    options = group.options;
                    for (int j = 0; j < options.size(); j++) {
                        option = options.get(j);
                        if (option != null) {
                            if (option.option != null) {
                                // Reset changes only the pending state; nothing reaches filters
                                // until Apply. Options with no SearchFilterOption are unchecked.
                                option.checked = option.option.isDefault;
                            } else {
                                option.checked = false;
                            }
                        }
                    }
                }

                filterAdapter.notifyDataSetChanged();
            }
        });

        if (activity != null) {
            // Reports the name of the current screen to the activity.
            activity.onFragmentMessage("Search Filters");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The adapter exists only after onCreate has run, so this is skipped before that point,
        // where onCreate's own restoreState call applies the saved state.
        if (filterAdapter != null)
            filterAdapter.restoreState(savedInstanceState);
    }
}
