/*
 * Shows spectacles grouped under date headers in an always-expanded ExpandableListView. onCreate
 * reads the cached SpecDate list and groups it with datesFromSpecDate. onCreateView builds the
 * adapter over that grouping, restores the saved scroll position and starts an API load;
 * swipe-to-refresh runs the same load again. Each successful callback replaces specDates and
 * dateWithSpecs, refreshes the subtitle, pushes a copy into the adapter and re-expands every
 * group. Tapping a row opens DetailSpectacleActivity with that spectacle's id.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.SpecDate;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeSpecUniqueFragment extends ParentFragment {
	
	/**
	 * Bundle key for the flat first-visible list position, which counts header rows as well as
	 * spectacle rows.
	 */
	public static final String EXTRA_INT_FIRST_VISIBLE = "first_visible";
	
	private ExpandableListView listView;
	private ProgressBar progressBar;
	/**
	 * Holds the raw list from the cache or the last successful API response. Null means nothing
	 * has loaded yet, which decides whether the progress bar or the empty text shows.
	 */
	private ArrayList<SpecDate> specDates;
	/**
	 * Grouped form of specDates, rebuilt each time specDates is replaced. The adapter works on its
	 * own copy of this list, so changing this field alone does not change the display.
	 */
	private ArrayList<DateWithSpec> dateWithSpecs;
	
	/**
	 * One header group: a date string and the spectacles for that date, in the order they arrived.
	 */
	private class DateWithSpec
	{
		String date;
		ArrayList<Spectacle> spectacles;
		
		public DateWithSpec(String date)
		{
			this.date = date;
			this.spectacles = new ArrayList<Spectacle>();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        specDates = model.getListSpecUniqueFromCache();
		// The cache may return null; datesFromSpecDate then yields an empty list, so the adapter
		// starts with zero groups.
		dateWithSpecs = datesFromSpecDate(specDates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(
            R.layout.list_spec_unique, container, false);
		
		actionbar_setTitle(rootView, getString(R.string.menu_item_unique));
			
		listView = (ExpandableListView)rootView.findViewById(R.id.list_spec);
		// No expand arrow is drawn because groups are expanded in code and onGroupClick keeps them
		// from collapsing.
		listView.setGroupIndicator(null);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

		// The adapter also serves as the group and child click listener, so row taps resolve
		// through its getChild.
		ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), dateWithSpecs);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(adapter);
		listView.setOnChildClickListener(adapter);
		
		// ExpandableListView starts with every group collapsed, so this loop has to run after
		// setAdapter.
		for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		
		// Restores the position saved in onSaveInstanceState. It runs after the groups are
		// expanded, so the flat index lands on the same row.
		if (savedInstanceState != null) {
			listView.setSelection(savedInstanceState.getInt(EXTRA_INT_FIRST_VISIBLE, 0));
		}
		
		final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				model.apiListSpecUnique(new Model.ListSpecDate_Callback() {
					@Override
					public void onCompleted(boolean success, final ArrayList<SpecDate> specDates) {
						// The response can arrive after the fragment is detached, so views and
						// dialogs are only touched while it is attached.
						if (isAdded()) {
							swipe_refresh.setRefreshing(false);
							if (success && specDates != null) {
								ListeSpecUniqueFragment.this.specDates = specDates;
								// After the fields are swapped, the adapter receives a fresh copy.
								// notifyDataSetChanged does not expand new groups, hence the loop
								// that follows.
								ListeSpecUniqueFragment.this.dateWithSpecs = datesFromSpecDate(ListeSpecUniqueFragment.this.specDates);
								updateInterface();
								((ListeSpecDateAdapter)listView.getExpandableListAdapter()).updateList(dateWithSpecs);
								for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
									listView.expandGroup(i);
							} else {
								// On a failed refresh the current list stays on screen and only an
								// alert is shown.
								dialogAlert(R.string.desole, R.string.error_connection);
							}
						}
					}
				});
			}
		});
		
		// Gérer correctement le positionnement de la vue progress
		swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The start offset of minus the circle diameter hides the spinner above the top edge. The
		// end offset centres it in a 50 dp band: at density 2 with an 80 px circle, (100 - 80) / 2
		// = 10 px.
		int sizePullToRefresh;
		if (swipe_refresh.getProgressCircleDiameter() > 0) {
			sizePullToRefresh = -swipe_refresh.getProgressCircleDiameter();
			swipe_refresh.setProgressViewOffset(false,
					sizePullToRefresh,
					(int)((50 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2));
		} else {
			// When no diameter is known, fixed sizes are used instead: at density 2 the start is
			// -80 px and the end is 10 px.
			sizePullToRefresh = (int)(-40 * getScreenDensity());
			swipe_refresh.setProgressViewOffset(false, sizePullToRefresh, (int)(5 * getScreenDensity()));
		}	
		
		// Si liste locale vide, afficher la progression
		if (specDates == null) {
			// With no cached data, only the spinner shows. The empty text and subtitle wait for
			// the API callback.
			progressBar.setVisibility(View.VISIBLE);
		} else {
            updateInterface(rootView);
        }
		
		// charger à partir de l'API
		model.apiListSpecUnique(new Model.ListSpecDate_Callback() {
			@Override
			public void onCompleted(boolean success, final ArrayList<SpecDate> specDates) {
				// The progress bar is hidden on every outcome. On failure, updateInterface then
				// shows the empty text if nothing was ever loaded.
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					
					if (success && specDates != null) {
						ListeSpecUniqueFragment.this.specDates = specDates;
						ListeSpecUniqueFragment.this.dateWithSpecs = datesFromSpecDate(ListeSpecUniqueFragment.this.specDates);
						updateInterface();
						((ListeSpecDateAdapter)listView.getExpandableListAdapter()).updateList(dateWithSpecs);
						for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
							listView.expandGroup(i);
					} else {
						updateInterface();
					}
				}
			}
		});
		
        return rootView;
    }
	
	private void updateInterface()
	{
        // getView is null before onCreateView returns or after the view is destroyed. The update
        // is skipped in those cases.
        if (getView() != null) {
            updateInterface(getView());
        }
	}

    private void updateInterface(View rootView)
    {
        // Counts SpecDate entries, so the number matches spectacle rows rather than date groups.
        int count = specDates != null ? specDates.size() : 0;

        TextView textZeroSpec = (TextView)rootView.findViewById(R.id.zero_spec);
        if (textZeroSpec != null) {
            // The empty text is hidden while loading or when entries exist. For example, count 0
            // with the progress bar gone makes it visible.
            textZeroSpec.setVisibility(count > 0 || progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        // The subtitle is empty for 0, singular for 1, and reads "3 spectacles" for 3.
        if (count == 0) {
            actionbar_setSubtitle(rootView, "");
        } else if (count == 1) {
            actionbar_setSubtitle(rootView, "1 spectacle");
        } else {
            actionbar_setSubtitle(rootView, count + " spectacles");
        }
    }
	
	@Override
	public void onPause()
	{		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{		
		super.onResume();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		
		// Saves the flat position that onCreateView passes back to setSelection.
		outState.putInt(EXTRA_INT_FIRST_VISIBLE, listView.getFirstVisiblePosition());
    }	
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Scrolls smoothly back to the first row, which is the first date header.
	 */
	public void scrollToTop()
	{
		listView.smoothScrollToPosition(0);
	}
	
	/**
	 * Groups entries by date with a linear search over the groups built so far. Groups keep the
	 * order in which each date first appears, and spectacles keep input order. For example,
	 * entries (A,s1),(B,s2),(A,s3) give A[s1,s3] and B[s2]. Null input gives an empty list.
	 * getDate must not return null, since equals is called on it.
	 */
	private ArrayList<DateWithSpec> datesFromSpecDate(ArrayList<SpecDate> specDates)
	{
		ArrayList<DateWithSpec> list = new ArrayList<DateWithSpec>();
		
		if (specDates != null) {
			for (SpecDate specDate : specDates) {
				DateWithSpec dws = null;
				
				for (DateWithSpec sp : list) {
					if (specDate.getDate().equals(sp.date)) {
						dws = sp;
						break;
					}
				}
				
				if (dws == null) {
					dws = new DateWithSpec(specDate.getDate());
					list.add(dws);
				}
				
				dws.spectacles.add(specDate.getSpectacle());
			}
		}
	
		return list;
	}
	
	/**
	 * Renders date headers as groups and spectacles as children over a private copy of the grouped
	 * list.
	 */
	private class ListeSpecDateAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
		
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<DateWithSpec> list;
		private ImageLoader imageLoader;

		public ListeSpecDateAdapter(Context context, ArrayList<DateWithSpec> data) {
			this.context = context;
			// The list is copied shallowly: later changes to the caller's list do not reach the
			// adapter, but the DateWithSpec objects are shared.
			list = data != null ? new ArrayList<DateWithSpec>(data) : null;
			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getGroupCount()
		{
			return list != null ? list.size() : 0;
		}
		
		@Override
		public DateWithSpec getGroup(int groupPosition)
		{
			// Out-of-range positions return null instead of throwing; getGroupView then returns no
			// view.
			if (list == null || groupPosition >= list.size())
				return null;
			return list.get(groupPosition);
		}
		
		@Override
		public int getChildrenCount(int groupPosition)
		{
			if (list == null || groupPosition >= list.size())
				return 0;
			DateWithSpec group = list.get(groupPosition);
			return group.spectacles != null ? group.spectacles.size() : 0;
		}
		
		@Override
		public Spectacle getChild(int groupPosition, int childPosition)
		{
			if (list == null || groupPosition >= list.size())
				return null;
			DateWithSpec group = list.get(groupPosition);
			if (group.spectacles == null || childPosition >= group.spectacles.size())
				return null;
			return group.spectacles.get(childPosition);
		}
		
		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			DateWithSpec date = getGroup(groupPosition);
			if (date == null) {
				return null;
			}
			
			GroupViewHolder holder;
			
			// The view holder pattern inflates the layout once and caches the lookups in the tag,
			// so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spec_date_group, null);
				holder = new GroupViewHolder();
				holder.titre = (TextView)convertView.findViewById(R.id.titre);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			// The stored date string is turned into a long display form by the model.
			holder.titre.setText(model.longDateStringFromDate(date.date));
			
			return convertView;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			Spectacle spectacle = getChild(groupPosition, childPosition);
			if (spectacle == null) {
				return null;
			}
			
			ChildViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spectacles, null);
				holder = new ChildViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.picto = (ImageView)convertView.findViewById(R.id.picto);
				holder.periode = (TextView)convertView.findViewById(R.id.periode);
				holder.star1 = (ImageView)convertView.findViewById(R.id.star1);
				holder.star2 = (ImageView)convertView.findViewById(R.id.star2);
				holder.star3 = (ImageView)convertView.findViewById(R.id.star3);
				holder.star4 = (ImageView)convertView.findViewById(R.id.star4);
				holder.star5 = (ImageView)convertView.findViewById(R.id.star5);
				holder.nb_notes = (TextView)convertView.findViewById(R.id.nb_notes);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			holder.title.setText(spectacle.getTitre());
			holder.description.setText(spectacle.getGenre_etendu(context));
			
			String image_url = spectacle.getImage();
			// The old bitmap is cleared first so a recycled row does not keep showing the previous
			// spectacle's image while ImageLoader fetches the new one.
			if (image_url != null && image_url.length() > 0) {
				holder.picto.setImageBitmap(null);
				imageLoader.DisplayImage(spectacle.getImage(), holder.picto, false);
			} else {
				holder.picto.setImageResource(R.drawable.non_dispo);
			}
			
			// The period text differs depending on whether model.getUser() returns a user.
			holder.periode.setText(spectacle.getPeriode(model.getUser() != null));
			
			// Star k is grey below k - 0.5, half from k - 0.5 up to k, and full from k. For
			// example, a note of 3.7 gives three full stars, a half fourth star and a grey fifth.
			double note = spectacle.getNote();
			
			if(note<0.5)
				holder.star1.setImageResource(R.drawable.stargrey);
			else if(note>=0.5 && note<1.0)
				holder.star1.setImageResource(R.drawable.starhalf);
			else
				holder.star1.setImageResource(R.drawable.star);
			
			if(note<1.5)
				holder.star2.setImageResource(R.drawable.stargrey);
			else if (note>=1.5 && note<2.0)
				holder.star2.setImageResource(R.drawable.starhalf);
			else
				holder.star2.setImageResource(R.drawable.star);
			
			if(note<2.5)
				holder.star3.setImageResource(R.drawable.stargrey);
			else if(note>=2.5 && note<3.0)
				holder.star3.setImageResource(R.drawable.starhalf);
			else
				holder.star3.setImageResource(R.drawable.star);
			
			if(note<3.5)
				holder.star4.setImageResource(R.drawable.stargrey);
			else if(note>=3.5 && note<4.0)
				holder.star4.setImageResource(R.drawable.starhalf);
			else
				holder.star4.setImageResource(R.drawable.star);
			
			if(note<4.5)
				holder.star5.setImageResource(R.drawable.stargrey);
			else if(note>=4.5 && note<5.0)
				holder.star5.setImageResource(R.drawable.starhalf);
			else
				holder.star5.setImageResource(R.drawable.star);
			
			// The vote count appears in parentheses only when it is positive. Otherwise the text
			// is cleared so a recycled row loses its old count.
			holder.nb_notes.setText(spectacle.getNb_votes()>0 ? "("+spectacle.getNb_votes()+")" : ""); 
			
			return convertView;
		}
		
	 	class ChildViewHolder {
		    TextView title;
		    TextView description;
		    TextView periode;
		    ImageView picto;
		    ImageView star1;
		    ImageView star2;
		    ImageView star3;
		    ImageView star4;
		    ImageView star5;
		    TextView nb_notes;
	 	}
	 	
	 	class GroupViewHolder {
	 		TextView titre;
	 	}
		
		/**
		 * The new list is copied and the list is told to redraw. Callers re-expand the groups
		 * afterwards, because new groups start collapsed.
		 */
		private void updateList(ArrayList<DateWithSpec> list)
		{
			this.list = list != null ? new ArrayList<DateWithSpec>(list) : null;
			this.notifyDataSetChanged();
		}
		
	    @Override
	    public boolean onGroupClick(ExpandableListView parent, View v,
	            int groupPosition, long id) {
	        // Returning true consumes taps on an expanded group, so it never collapses. A
	        // collapsed group falls through to the default handling and expands.
	        return parent.isGroupExpanded(groupPosition);
	    }
		
	    @Override
	    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	            int childPosition, long id) {
	        
	    	// Starting an activity and reading getActivity need the fragment to be attached.
	    	if (!isAdded()) {
	    		return false;
	    	}
	    	
	    	Spectacle spectacle = getChild(groupPosition, childPosition);
	    	if (spectacle != null) {
				Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);
				// The detail screen receives only the spectacle id, under the "detail_spectacle"
				// key.
				intent.putExtra("detail_spectacle", spectacle.getId());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	    	}
	        
	    	// False leaves the tap unconsumed, so the list's default click handling still runs.
	    	return false;
	    }
	}
}
