/*
 * Lists saved favorite sites in an expandable list, with one group per site and a single detail
 * child, and removes a site after the user confirms in a dialog. The adapter is created with the
 * fragment. Once the activity is a MainActivity, the adapter listens to both the favorites manager
 * and the image cache, and each callback posts notifyDataSetChanged to a main-thread handler made
 * in onCreate. Reads of the item list and the removal take the manager's lock. Listeners and the
 * title observer are attached in onActivityCreated and onCreateView and detached in onDestroyView,
 * so those calls must stay paired.
 */
package app.favorites2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.AppState;
import app.dialog.MenuDialog;
import app.favorites.FavoritesManager;
import app.fragments.BaseDialogFragment;
import app.imagecache.ImageLoader;
import app.search.filter.Site;

import com.dalbetec.MainActivity;
import com.dalbetec.R;
import com.dalbetec.view.AnimatedExpandableListView;

import java.util.Locale;

public class FavoritesFragment extends BaseDialogFragment {

    /**
     * A single adapter lasts for the fragment's lifetime while views come and go around it, which
     * is why per-view observers must be unregistered.
     */
    public final FavoritesAdapter adapter = new FavoritesAdapter();
    /**
     * Stays null until onCreate. Callbacks check for null and drop refreshes that arrive before
     * then.
     */
    public Handler mainHandler = null;
    /**
     * Captured from the activity in onActivityCreated and kept, so that onDestroyView removes
     * listeners from the same objects.
     */
    public FavoritesManager favorites = null;
    public ImageLoader imageCache = null;
    /**
     * Kept only so that onDestroyView can unregister the observer that onCreateView added.
     */
    public DataSetObserver titleObserver = null;

    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Only a MainActivity supplies favorites and the image loader. With any other activity,
        // both fields stay unset and the list shows its placeholder row.
        if (activity != null && activity instanceof MainActivity) {
            favorites = ((MainActivity) activity).getFavorites();
            AppState taskFragment = ((MainActivity) activity).taskFragment;
            // taskFragment can be null. In that case there is no image cache, and rows show the
            // stock image.
            imageCache = taskFragment != null ? taskFragment.imageLoader : null;

            if (favorites != null) {
                favorites.addListener(adapter);
            }

            if (imageCache != null) {
                imageCache.addListener(adapter);
            }

            // Refreshes once, so the list reflects data that already existed before the listeners
            // were added.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void markSelected() {
        super.markSelected();

        sendDialogMessage("Favorites");
    }

    @Override
    public boolean handleBack() {
        return getDialogHost().goBack(true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds the handler to the main looper, so posted refreshes run on the UI thread whichever
        // thread the callback comes from.
        mainHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root_view = inflater.inflate(R.layout.pages_favorites, null);

        final TextView title = (TextView) root_view.findViewById(R.id.pages_favorites_title);
        final ExpandableListView mListView = (ExpandableListView) root_view
                .findViewById(R.id.pages_favorites_list);

        // Switches the title background depending on whether any favorites exist
        DataSetObserver observer = titleObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getFavoriteCount() == 0) {
                    title.setBackgroundResource(R.drawable.gradiant_bottom);
                }
                else {
                    title.setBackgroundResource(R.drawable.gradiant_bottom_arrow);
                }
            }
        };
        // Called once by hand to set the starting background, because the observer only fires on
        // later changes.
        observer.onChanged();
        adapter.registerDataSetObserver(observer);

        mListView.setAdapter(adapter);

        root_view.findViewById(R.id.pages_favorites_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        return root_view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches from the same objects captured in onActivityCreated so they stop calling back
        // into this fragment.
        if (favorites != null) {
            favorites.removeListener(adapter);
        }

        if (imageCache != null) {
            imageCache.removeListener(adapter);
        }
        // The adapter outlives this view, so the title observer goes with the view.
        adapter.unregisterDataSetObserver(titleObserver);
    }

    @Override
    public Dialog createDialog(int id, Bundle args, Bundle state) {

        switch (id) {
            case 0: {
                MenuDialog dialog = new MenuDialog(getActivity());
                dialog.host = getDialogHost();
                return dialog;
            }
            case 1: {
                // -1 means no index: with no args or no key, the switch breaks and null is
                // returned, so no dialog appears.
                int index = -1;
                if (args != null) {
                    index = args.getInt("favorite_index", -1);
                }

                if (index != -1) {
                    final int position = index;

                    return new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialogs_remove_favorite_message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the field into a local, so the null check and the use
                                    // see the same manager.
                                    FavoritesManager manager = favorites;
                                    if (manager != null) {
                                        synchronized (manager) {
                                            // Checks the bounds again under the lock, because the
                                            // list can shrink between opening the dialog and
                                            // pressing OK. For example, with 3 items and position
                                            // 3, nothing is removed.
                                            if (position >= 0 && position < manager.items.size()) {
                                                manager.items.remove(position);
                                                // Saves right after removing, still inside the lock,
                                                // so the save sees the updated list.
                                                manager.save();
                                            }
                                        }
                                    }
                                }
                            })
                            .create();
                }

                break;
            }
        }

        return null;
    }

    /**
     * Backs the list with the manager's items. When there are none, it reports a single group of a
     * different type that draws a placeholder row with no children.
     */
    public class FavoritesAdapter extends AnimatedExpandableListView.GroupedListAdapter
            implements FavoritesManager.FavoritesListener, ImageLoader.UpdateListener {

        /**
         * Reads the size under the manager's lock, the same lock the removal takes, and returns 0
         * when no manager is set.
         */
        public int getFavoriteCount() {
            FavoritesManager manager = favorites;
            if (manager != null) {
                int size;
                synchronized (manager) {
                    size = manager.items.size();
                }
                return size;
            }
            return 0;
        }

        @Override
        public int getGroupCount() {
            // For example, 0 favorites gives 1 group (the placeholder) and 4 favorites give 4
            // groups.
            int count = getFavoriteCount();
            if (count > 0) {
                return count;
            }
            else {
                return 1;
            }
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // One detail row per favorite.
            return getFavoriteCount() > 0 ? 1 : 0;
        }

        @Override
        public int getChildType(int groupPosition) {
            // Type 1 when favorites exist and type 0 when the list is empty, following the same
            // count check as the group type.
            return getFavoriteCount() > 0 ? 1 : 0;
        }

        @Override
        public int getGroupTypeCount() {
            // Two group types: 0 for a site row and 1 for the empty placeholder, matching
            // getGroupType.
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return getFavoriteCount() > 0 ? 0 : 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, so they shift when an earlier favorite is removed, and
            // hasStableIds reports false to match.
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null for the placeholder group, so it must never be cast to a site there.
            return getFavoriteCount() > 0 && favorites != null
                    ? favorites.getItem(groupPosition)
                    : null;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (getFavoriteCount() == 0) {
                // A recycled view is reused only if its id shows it came from the layout needed
                // now; otherwise a fresh one is inflated.
                if (convertView == null || convertView.getId() != R.id.pages_favorites_group_empty) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.pages_favorites_group_empty, null);
                }

                return convertView;
            }

            // Expanded and collapsed site rows use different layouts, so each branch checks for
            // its own root id.
            if (isExpanded) {
                if (convertView == null
                        || convertView.getId() != R.id.pages_favorites_group_expanded) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.pages_favorites_group_expanded, null);
                }
            }
            else {
                if (convertView == null || convertView.getId() != R.id.pages_favorites_group) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.pages_favorites_group, null);
                }
            }

            // Reached only when favorites exist, so the group object is the site this row
            // displays.
            final Site site = (Site) getGroup(groupPosition);

            // Map image
            ImageView mMapImage = (ImageView) convertView
                    .findViewById(R.id.pages_favorites_group_map);
            // Falls back to a stock image until the cache holds a bitmap for this site;
            // onUpdate triggers a redraw once it does.
            Bitmap bitmap = imageCache != null ? imageCache.load(site) : null;
            if (bitmap == null) {
                mMapImage.setImageResource(R.drawable.no_image);
            }
            else {
                mMapImage.setImageBitmap(bitmap);
            }
            // Builds a map link from the site's address and hands it to an ACTION_VIEW activity.
            // The new-task flag is added, and any exception from the launch is caught and ignored.
            mMapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse(String
                                        .format(Locale.US,
                                                "http://maps.google.com/maps?sddr=%s&daddr=%s",
                                                site.formatAddress(false), site.formatAddress(false))));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                    catch (Exception e) {
                    }
                }
            });

            // Falls back to the company name when the site name is null or empty. fromHtml turns
            // any markup or entities in the name into plain text.
            String name = !TextUtils.isEmpty(site.siteName) ? site.siteName : site.companyName;
            TextView mSiteName = (TextView) convertView
                    .findViewById(R.id.pages_favorites_group_name);
            mSiteName.setText(Html.fromHtml(name).toString());

            TextView mSiteAddress = (TextView) convertView
                    .findViewById(R.id.pages_favorites_group_address);
            mSiteAddress.setText(site.formatAddress(true));
            ImageView ivCardLock = (ImageView) convertView.findViewById(R.id.iv_cardlock);
            // The lock icon shows only when the services text contains the exact phrase "Cardless
            // Payment".
            if (site.services.contains("Cardless Payment")) {
                ivCardLock.setVisibility(View.VISIBLE);
            }
            else
                ivCardLock.setVisibility(View.GONE);

            convertView.findViewById(R.id.pages_favorites_group_remove).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            // Passes this row's position to dialog id 1, whose OK handler removes
                            // that index after a bounds check.
                            args.putInt("favorite_index", groupPosition);
                            showDialogWithArgs(1, args);
                        }
                    });

            convertView.findViewById(R.id.pages_favorites_group_details).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The expand or collapse toggle is skipped when no list view is
                            // attached.
                            AnimatedExpandableListView lv = listView;
                            if (lv != null) {
                                if (lv.isGroupExpanded(groupPosition)) {
                                    lv.collapseGroupWithAnimation(groupPosition);
                                }
                                else {
                                    lv.expandGroupWithAnimation(groupPosition);
                                }
                            }
                        }
                    });

            // Only collapsed rows carry a divider, and it is hidden on the last group. With 3
            // groups, rows 0 and 1 show it and row 2 hides it.
            if (!isExpanded) {
                View divider = convertView.findViewById(R.id.pages_favorites_group_divider);
                if (groupPosition != getGroupCount() - 1) {
                    divider.setVisibility(View.VISIBLE);
                }
                else {
                    divider.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Each group's single child shows the same site as its group.
            return getFavoriteCount() > 0 && favorites != null
                    ? favorites.getItem(groupPosition)
                    : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Always 0 in practice, because each group has at most one child.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
            // Returns an empty view if the list has emptied by the time this runs, so a null site
            // is never read below.
            if (getFavoriteCount() == 0) {
                return new View(FavoritesFragment.this.getActivity());
            }

            // There is only one child layout, so any recycled view can be reused without an id
            // check.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pages_favorites_child, null);
            }

            final Site site = (Site) getChild(groupPosition, childPosition);

            // Services
            TextView mChildServices = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_services);
            mChildServices.setText(site.services);

            // Fuels
            TextView mChildFuels = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_fuels);
            mChildFuels.setText(site.fuels);

            // Truck access
            TextView mChildTruckParking = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_truckaccess);
            mChildTruckParking.setText(site.truckAccess);

            // Near Highway
            TextView mChildNearHwy = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_nearhwy);
            mChildNearHwy.setText(site.interstate);

            // Cards Accepted
            TextView mChildCardsAccepted = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_cards);
            // Joins the cards with ", " and then trims the trailing separator: ["A", "B"] builds
            // "A, B, " and becomes "A, B". A null or empty list leaves the text empty.
            String cards = "";
            if (site.cardsAccepted != null) {
                for (String card : site.cardsAccepted) {
                    cards += card + ", ";
                }

                if (cards.length() > 2) {
                    cards = cards.substring(0, cards.length() - 2);
                }
            }
            mChildCardsAccepted.setText(cards);

            // Phone
            View mChildPhone = convertView.findViewById(R.id.pages_favorites_child_phone);
            TextView mChildPhoneNumber = (TextView) convertView
                    .findViewById(R.id.pages_favorites_child_phone_number);
            final String phone = site.getDisplayPhone();
            // The phone row is hidden when there is no number, and its click listener is set only
            // when the row is shown.
            if (!TextUtils.isEmpty(phone)) {
                mChildPhone.setVisibility(View.VISIBLE);
                mChildPhoneNumber.setText(phone);
                mChildPhone.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // Opens the dialer with the trimmed number instead of placing the
                            // call. Launch failures are caught and ignored.
                            intent.setData(Uri.parse("tel:" + phone.trim()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
            else {
                mChildPhone.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are never selectable; the only interaction is through the phone row's own
            // listener.
            return false;
        }

        @Override
        public void onFavoritesChanged() {
            // Refreshes on the main thread; changes arriving before onCreate has created the
            // handler are dropped.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Called by the image cache, so rows that first showed the stock image redraw with the
         * newly cached bitmap.
         */
        @Override
        public void onUpdate() {
            // Refreshes on the main thread; changes arriving before onCreate has created the
            // handler are dropped.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
