/*
 * Shows a route search result as an expandable list: a header row, then one row per leg, step and
 * site in route order, then a closing title row. A result comes in through onSearchResult. That
 * method waits while the loading page is current and not ready to dismiss. Otherwise it switches
 * to page 7 and gives the Route to that page's adapter, with a flag set so every group collapses
 * on the next data change. The adapter saves its Route as JSON across recreation and redraws when
 * favorites change. The filter dialog reruns the search, shows the loading page and reports errors
 * in an alert. The listeners registered in onActivityCreated are removed again in onDestroyView.
 */
package app.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.AppState;

import app.dialog.FilterDialog;
import app.dialog.MenuDialog;
import app.favorites.FavoritesManager;
import app.fragments.BaseDialogFragment;
import app.fragments.PagedActivity;
import app.pages.loading.LoadingPageFragment;
import app.search.filter.Route;
import app.search.filter.RouteSearch;
import app.search.filter.SearchFilter;
import app.search.filter.SearchTask;
import app.search.filter.Site;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalbetec.MainActivity;
import com.dalbetec.R;
import com.dalbetec.view.AnimatedExpandableListView;

import java.util.ArrayList;

public class RouteResultsFragment extends BaseDialogFragment implements SearchTask.Filter, MainActivity.ResumeListener {

	public RouteResultsFragment() {
		super();
	}
    /**
     * Created with the fragment, not with the view, so the loaded items survive onDestroyView and
     * onCreateView. onSaveInstanceState writes them out through toBundle.
     */
    public final RouteAdapter adapter = new RouteAdapter();
    /**
     * One-shot flag read by collapseObserver. The observer clears it on the first onChanged after
     * it is set, so only that one data change collapses the groups and scrolls to the top.
     */
    public boolean collapseOnUpdate = false;
    /**
     * Kept in a field so onDestroyView can unregister the same instance that onCreateView
     * registered.
     */
    public DataSetObserver collapseObserver = null;
    
    
    /**
     * Bound to the main looper in onCreate. onFavoritesChanged posts through it and drops changes
     * while it is still null.
     */
    public Handler mainHandler = null;    
    @Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	final Activity a = getActivity();
		if(a instanceof MainActivity) {
			((MainActivity)a).putListener(3, this);
			((MainActivity)a).addResumeListener(this);
			// The adapter listens to the favorites manager for favorite changes. The matching
			// removal happens in onDestroyView.
			favorites = ((MainActivity)a).getFavorites();
			if(favorites!=null) {
				favorites.addListener(adapter);
			}
		}		

        View view = getView();
		if(view != null) {
			AdView mAdView = (AdView)view.findViewById(R.id.pages_results_route_adview);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}		
	}	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity a = getActivity();		
    	// getActivity must be non-null here. Posts through this handler run on the UI thread
    	// whatever thread calls post.
    	mainHandler = new Handler(a.getMainLooper());
		if(savedInstanceState != null) {
			// Restores the route that onSaveInstanceState saved, so the results survive recreation.
			adapter.loadResults(savedInstanceState.getBundle(EXTRA_SEARCH_RESULTS));
		}
	}	
   	@Override
	public void onResumed() {
   		Activity a = getActivity(); 
        if(a == null || !(a instanceof MainActivity))
        	return;
        MainActivity m = (MainActivity)a;
        filters = m.getFilters();
        AppState ac = m.taskFragment;
        routeSearch = ac==null ? null : ac.routeSearch;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// toBundle returns null when no route is loaded. onCreate then passes that null to
		// loadResults(Bundle), which ignores it.
		outState.putBundle(EXTRA_SEARCH_RESULTS, adapter.toBundle());
	}
	@Override
	public void markSelected() {
		super.markSelected();
		sendDialogMessage("Route Search Results");
	}
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so the layout root's own layout params are not
        // resolved against the container.
        View v = inflater.inflate(R.layout.pages_results_route, null);
        
        final ExpandableListView listView = (ExpandableListView)v.findViewById(R.id.pages_results_list);
        // When the flag is set, the flag is cleared first and then every group is collapsed. The
        // count includes header group 0, so a route with 5 entries collapses groups 0 through 5.
        final DataSetObserver dso = collapseObserver = new DataSetObserver() {
        	@Override
            public void onChanged() {
        		if(collapseOnUpdate) {
        			collapseOnUpdate = false;
        			int n = adapter.getGroupCount();
        			for(int i=0; i<n; ++i) {
        				listView.collapseGroup(i);
        			}
        			listView.setSelection(0);
        		}
        	}
        };
        // Each onCreateView registers a new observer bound to the new list view on the shared
        // adapter. onDestroyView removes it, so no observer is left holding an old list.
        adapter.registerDataSetObserver(dso);
        listView.setAdapter(adapter);
        
        ((v.findViewById(R.id.pages_results_filter))).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dialog id 1 is built by createDialog as the FilterDialog.
				showDialog(1);
			}
		});
        v.findViewById(R.id.pages_results_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dialog id 0 is built by createDialog as the MenuDialog.
				showDialog(0);
			}
		});
        ((v.findViewById(R.id.pages_results_favorites))).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getDialogHost().selectPage(5, true, false, null);
			}
		});

	    return v;
	}	
	@Override
	public void onDestroyView() {
   		Activity a = getActivity(); 
		if(a != null && a instanceof MainActivity) {
			((MainActivity)a).removeListener(3);
			((MainActivity)a).removeResumeListener(this);
		}
		super.onDestroyView();
		if(favorites!=null) {
			favorites.removeListener(adapter);
		}
		// The adapter outlives this view, so the observer holding its list goes with the view.
		adapter.unregisterDataSetObserver(collapseObserver);
	}
	@Override
	public Dialog createDialog(int id, Bundle args, Bundle savedState) {
		switch(id) {
		case 0:
			MenuDialog md = new MenuDialog(getActivity());
			PagedActivity h = getDialogHost();
			md.host = h;
			return md;
		case 1:
			FilterDialog fd = new FilterDialog(getActivity());
			// Both values come from onResumed and stay null if it has not yet run with a
			// MainActivity.
			fd.filterGroups = filters;
			fd.filters = routeSearch;
			fd.listener = new FilterDialog.OnApplyListener() {
				@Override
				public void onApply() {
					SearchTask f = routeSearch;
					// Reruns only when a search task exists and has retain set. Otherwise applying
					// the filters starts nothing.
					if(f != null && f.retain) {
						f.start(false, new SearchTask.Callback() {
							@Override
							public void onStart() {
								// show the loading page
								getDialogHost().selectPage(0, true, false, new PagedActivity.TargetCallback() {
									@Override
									public void onTargetReached(Fragment fragment) {
										if(fragment!=null && fragment instanceof LoadingPageFragment) {
											((LoadingPageFragment)fragment).setSearch(routeSearch);
										}			    
									}				    	
								});
							}
	
							@Override
							public void onError(String error) {
								// The message goes in the args bundle under "error_string", which
								// case 2 reads back.
								Bundle b = new Bundle();
								b.putString("error_string", error);
								showDialogWithArgs(2, b);
							}					    	
						}, 3);
					}
				}				
			};
			// Saved state is restored after the listener and fields are set, so the restored
			// dialog has them.
			if(savedState != null)
				fd.onRestoreInstanceState(savedState);
			return fd;
		case 2:
			// Null args or a missing string give an empty message, not a null one.
			String message = args!=null ? args.getString("error_string") : null;
			if(message==null)
				message = "";
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.search_error_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return null;
		
	}
    public RouteSearch routeSearch = null;
    public SearchFilter[] filters = null;
    public FavoritesManager favorites = null;
	@Override
	public boolean onSearchResult(Object item) {
        PagedActivity h = getDialogHost();
        Fragment loadingFragment = h.getFragment(0);
        if(loadingFragment != null && loadingFragment instanceof LoadingPageFragment) {
        	if(h.isCurrentPage(loadingFragment) && !((LoadingPageFragment)loadingFragment).isReadyToDismiss()) {
        		return false;
        	}
        }
        h.selectPage(7, true, false, new PagedActivity.TargetCallback() {
    		@Override
			public void onTargetReached(Fragment fragment) {
	        	if(fragment!=null && fragment instanceof RouteResultsFragment) {
	            	// A non-Route item gives null, which loadResults ignores. The old list stays,
	            	// and the collapse flag waits for the next data change.
	            	Route r = item!=null && item instanceof Route ? ((Route)item) : null;
	        		RouteResultsFragment rf = (RouteResultsFragment)fragment;
	        		rf.collapseOnUpdate = true;
	        		rf.adapter.loadResults(r);
	        	}
			}        	
        });
		return true;
	}
	@Override
	public boolean handleBack() {
		return getDialogHost().goBack(true, true);
	}
	
	/**
	 * Each constructor sets one of leg, title, step or site. getGroupType checks leg, then step,
	 * then site, so an entry holding only a title, or holding nothing, is type 4. order is set
	 * only for steps and counts from 0 across the whole route.
	 */
	public class RouteEntry {
		public Route.Leg leg = null;
		public Route.Step step = null;
		public Site site = null;
		public String title = null;
		public int order = -1;
		public RouteEntry(Route.Leg leg) {this.leg = leg; }
		public RouteEntry(String title) { this.title = title; }
		public RouteEntry(Route.Step step, int order) { this.step = step; this.order = order; }
		public RouteEntry(Site site) { this.site = site; }
	}
	/**
	 * Group 0 is the header row, and group i shows items[i - 1]. Every site group has one detail
	 * child, and every other group has none.
	 */
	public class RouteAdapter extends AnimatedExpandableListView.GroupedListAdapter
	implements FavoritesManager.FavoritesListener {
		/**
		 * loadResults replaces the contents while holding the adapter's lock. The synchronized
		 * getters read it under the same lock.
		 */
		public final ArrayList<RouteEntry> items = new ArrayList<RouteEntry>();
		public RouteAdapter() {
		}
	    /**
	     * The Route last loaded, which toBundle serializes. It is written in the same locked block
	     * that swaps items.
	     */
	    public Route searchResult = null;
		/**
		 * A missing entry or site yields a blank Site rather than null, so getRealChildView can read
		 * its fields without a null check.
		 */
		@Override public synchronized Object getChild(int groupPosition, int childPosition) {
			// group 0 is the list header, entries start at position 1
			if(groupPosition == 0)
				return null;
			RouteEntry e = items.get(groupPosition - 1);
			Site s = (e!=null && e.site!=null) ? e.site : new Site();
	        return s;
		}
		/**
		 * Child ids are just positions, which matches hasStableIds returning false.
		 */
		@Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
		/**
		 * Only site groups (type 3) use the detail child layout. Every other group reports child
		 * type 0, and getRealChildView returns an empty View for child type 0.
		 */
		@Override public int getRealChildrenCount(int groupPosition) {
			// One detail row for a site group, none for the others.
			return getGroupType(groupPosition)==3?1:0;
		}
		/**
		 * Child type 1 means the site detail layout. Type 0 means no real child.
		 */
		@Override public int getChildType(int groupPosition) {
			int type = getGroupType(groupPosition);
			return type==3?1:0;
		}
		@Override public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			int type = getChildType(groupPosition);
			if(type==0) {
				// A plain empty view for non-site groups. getRealChildrenCount reports no children
				// for them, so this only covers calls made anyway.
				return new View(getActivity());
			}
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.pages_results_route_child_site, null);
            }
            
            

            // For a site group this is the entry's own Site, and getChild never returns null for
            // group positions above 0.
            final Site child = (Site) getChild(groupPosition, childPosition);

        	final View so_text_container = view.findViewById(R.id.pages_results_route_child_site_special_offer);
        	final View so_text_divider = view.findViewById(R.id.pages_results_route_child_site_special_offer_divider);
            // The offer and its divider show only when showSiteOffer is true and the text is
            // non-empty. Otherwise both are set to GONE.
            if(!child.showSiteOffer || TextUtils.isEmpty(child.siteOffer)) {
            	so_text_container.setVisibility(View.GONE);
            	so_text_divider.setVisibility(View.GONE);
            } else {
            	TextView so_text = (TextView)view.findViewById(R.id.pages_results_route_child_site_special_offer_text);
            	so_text_container.setVisibility(View.VISIBLE);
            	so_text_divider.setVisibility(View.VISIBLE);
            	so_text.setText(child.siteOffer);
            }

            
        	((TextView)view.findViewById(R.id.pages_results_route_child_site_services)).setText(child.services);
        	((TextView)view.findViewById(R.id.pages_results_route_child_site_fuels)).setText(child.fuels);
        	((TextView)view.findViewById(R.id.pages_results_route_child_site_truckaccess)).setText(child.truckAccess);
        	((TextView)view.findViewById(R.id.pages_results_route_child_site_nearhwy)).setText(child.interstate);
        	TextView cards = (TextView)view.findViewById(R.id.pages_results_route_child_site_cards);
        	// Joins the cards with ", " and then cuts the trailing separator. For example,
        	// ["A","B"] becomes "A, B, " and then "A, B". A null or empty list leaves "".
        	String sCards = "";
        	if(child.cardsAccepted != null) {
        		for(String card : child.cardsAccepted) {
        			sCards = sCards + card + ", ";
        		}
        		if(sCards.length() > 2)
        			sCards = sCards.substring(0, sCards.length()-2);
        	}
        	cards.setText(sCards);

        	final View phone = view.findViewById(R.id.pages_results_route_child_site_phone);
        	TextView phone_text = (TextView)view.findViewById(R.id.pages_results_route_child_site_phone_number);
        	// The phone row is hidden when the display phone is empty. A tap opens the dialer with
        	// the trimmed number as a tel: URI. Any exception, such as no activity handling
        	// ACTION_DIAL, is swallowed, so the tap then does nothing.
        	final String sphone = child.getDisplayPhone();
        	if(!TextUtils.isEmpty(sphone)) {
        		phone.setVisibility(View.VISIBLE);
        		phone_text.setText(sphone);
        		phone.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"+sphone.trim()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(intent);
						} catch(Exception ex) {}
					}
				});
        	} else {
        		phone.setVisibility(View.GONE);
        	}
        	
        	final View favorites_button = view.findViewById(R.id.pages_results_route_child_site_favorites);
        	// without a favorites manager the button stays hidden
        	boolean isInFavorites = favorites==null || favorites.contains(child);
        	if(isInFavorites) {
        		favorites_button.setVisibility(View.GONE);
        	} else {
        		favorites_button.setVisibility(View.VISIBLE);
        		// After adding, notifyDataSetChanged redraws at once, so this row loses its
        		// button. The manager's listener also schedules a redraw through
        		// onFavoritesChanged.
        		favorites_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(favorites!=null) {
							favorites.addOrUpdate(child);
							notifyDataSetChanged();
							Toast toast = Toast.makeText(getActivity(), R.string.dialogs_add_favorite_message, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, 200);
							toast.show();
						}
					}
				});
        	}
        	
            return view;
		}
		/**
		 * Flattens the route depth-first and skips null legs, steps and sites. One counter numbers
		 * steps across all legs. For example, one leg with two steps of one site each gives leg,
		 * step 0, site, step 1, site, end: 6 items and 7 groups. The list is built outside the
		 * lock and swapped in inside it, so the getters never see it half filled. A null route
		 * leaves everything unchanged.
		 */
		public void loadResults(Route r) {
			if(r == null)
				return;

			ArrayList<RouteEntry> items = new ArrayList<RouteEntry>();
			
			int order = 0;
			for(Route.Leg l : r.legs) {
				if(l == null)
					continue;
				items.add(new RouteEntry(l));
				for(Route.Step s : l.steps) {
					if(s == null)
						continue;
					items.add(new RouteEntry(s, order++));
					for(final Site child : s.sites) {
						if(child == null)
							continue;
						items.add(new RouteEntry(child));
					}
				}
			}
			// The end entry is a title row, which is drawn with the leg layout.
			RouteEntry end = new RouteEntry(r.end);
			items.add(end);
    		synchronized (this) {
    			searchResult = r;
    			this.items.clear();
				for(RouteEntry entry : items) {
					this.items.add(entry);
				}
    		}
    		notifyDataSetChanged();			
		}
		@Override public synchronized int getGroupCount() { 
			// One more than the entry count, for the header row at group 0.
			int n = items.size();
			return n + 1;
		}
		@Override public synchronized Object getGroup(int groupPosition) { 
			if(groupPosition == 0)
				return null;
			RouteEntry e = items.get(groupPosition - 1);
	        return e;
		}

		@Override public long getGroupId(int groupPosition) { return groupPosition; }
		/**
		 * 0 is the header, 1 a leg, 2 a step, 3 a site, and 4 any other entry, such as the end
		 * title row. The type count of 5 covers these.
		 */
		@Override public int getGroupType(int groupPosition) { 
			if(groupPosition == 0)
				return 0;
			RouteEntry e = (RouteEntry)getGroup(groupPosition);
			if(e != null) {
				if(e.leg != null)
					return 1;
				if(e.step != null)
					return 2;
				if(e.site != null)
					return 3;
			}
			return 4;
		}		
		@Override public int getGroupTypeCount() { return 5; }		
		
		
		@Override public View getGroupView(final int groupPosition, final boolean isExpanded,
	            View convertView, ViewGroup parent) {
			int type = getGroupType(groupPosition);
			View view = convertView;
	        // A recycled view is reused only when its id matches this row's layout, because views
	        // of other group types can be passed in.
	        if (type == 0) {
	            if (view == null || view.getId() != R.id.pages_results_route_group_header) {
	                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                view = inflater.inflate(R.layout.pages_results_route_group_header, null);
	            }
	            return view;
	        }
	        RouteEntry group = (RouteEntry)getGroup(groupPosition);
	        // Leg rows and title rows share one layout. A leg shows leg.start, a title row shows
	        // its title, and a null entry or null title shows empty text.
	        if (type==1 || type==4) {
            	if(view == null || view.getId() != R.id.pages_results_route_group_leg) {
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.pages_results_route_group_leg, null);
            	}
            	TextView text = ((TextView)view.findViewById(R.id.pages_results_route_group_leg_title));
	        	String title = "";
            	if(group == null || group.leg == null) {
	            	if(group == null) {
	            		text.setText("");
	            		return view;
	            	}
            		title = group.title;
	            	if(title == null) {
	            		text.setText("");
	            		return view;
	            	}
            	} else {
                	title = group.leg.start;            		
            	}
            	text.setText(title);
	            return view;
	        } 
	        if(type == 2) {
            	if(view == null || view.getId() != R.id.pages_results_route_group_step) {
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.pages_results_route_group_step, null);
            	}
	        	
	        	TextView order = (TextView)view.findViewById(R.id.pages_results_route_group_step_order);
	        	TextView content = (TextView)view.findViewById(R.id.pages_results_route_group_step_content);
	        	TextView distance = (TextView)view.findViewById(R.id.pages_results_route_group_step_distance);
        		if(group != null && group.step != null) {
        			// order counts from 0, so the first step is shown as 1.
        			order.setText(getActivity().getString(R.string.pages_results_route_child_step_order, Integer.valueOf(group.order + 1)));
        			// Step directions are HTML, so Html.fromHtml turns them into styled text
        			// before display.
        			CharSequence cseq = Html.fromHtml(group.step.directions);
        			content.setText(cseq);
        			distance.setText(group.step.distance);
        		} else {
        			order.setText("");
        			content.setText("");
        			distance.setText("");
        		}
	        	
	        	return view;
	        }
        	// Site rows have separate collapsed and expanded layouts. A recycled view is kept only
        	// if its id matches the layout for the current expanded state.
        	if(view == null || (isExpanded && view.getId() != R.id.pages_results_route_group_site_expanded) || (!isExpanded && view.getId() != R.id.pages_results_route_group_site)) {
	            LayoutInflater inflater = null;
	            int viewId = 0;
	        	if(isExpanded) {
	                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                viewId = R.layout.pages_results_route_group_site_expanded;
	        	} else {
	                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                viewId = R.layout.pages_results_route_group_site;
	        	}	        	
	            view = inflater.inflate(viewId, null);
        	}
        	Site s = group!=null && group.site!=null ? group.site : new Site();
        	final TextView name = (TextView)view.findViewById(R.id.pages_results_route_group_site_name);
        	// Uses companyName when siteName is empty. The HTML is parsed and then reduced to a
        	// plain string, so markup does not appear but styling is dropped.
        	name.setText(Html.fromHtml(TextUtils.isEmpty(s.siteName) ? s.companyName : s.siteName).toString());
        	((TextView)view.findViewById(R.id.pages_results_route_group_site_address)).setText(s.formatAddress(true));        		        
    		View details = view.findViewById(R.id.pages_results_route_group_site_details);
    		// Tapping details toggles this group with animation. While listView is null, the tap
    		// does nothing.
    		details.setOnClickListener(new View.OnClickListener() {
    			@Override public void onClick(View view) {
    				if(listView!=null) {
	    				if(listView.isGroupExpanded(groupPosition)) {
	    					listView.collapseGroupWithAnimation(groupPosition);
	    				} else {
	    					listView.expandGroupWithAnimation(groupPosition);
	    				}
    				}
				}
				
	    	});    		
            
        	return view;	        
	    }
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) { return false; }
		@Override
		public boolean hasStableIds() { return false; }
		@Override
		public void onFavoritesChanged() {
			// The favorites callback may arrive on any thread, so the refresh is posted to the
			// main-looper handler. Before onCreate has created that handler, the change is dropped.
			if(mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}					
				});
			}	
		}		
		/**
		 * Serializes the loaded Route to JSON under one key, reading searchResult under the
		 * adapter's lock. It returns null when nothing has been loaded.
		 */
		private Bundle toBundle() {
			synchronized(this) {
				Route r = searchResult;
				if(r != null) {
					Bundle b = new Bundle();
					b.putString("searchresultsadapter_search_result", r.toJson());
					return b;
				}
			}
			return null;
		}
		/**
		 * The reverse of toBundle: it rebuilds a Route from the stored JSON and loads it. A null
		 * bundle is ignored.
		 */
		private void loadResults(Bundle b) {
			if(b != null) {
				loadResults(new Route(b.getString("searchresultsadapter_search_result")));
			}
		}
	}
	/**
	 * Key of the adapter's bundle inside the fragment's saved instance state.
	 */
	private static final String EXTRA_SEARCH_RESULTS = "routeresultsfragment_search_results";
}
