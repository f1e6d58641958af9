/*
 * Builds the "my lists" screen: a three-group expandable list with fixed entries, where each child
 * row opens its own list activity. The inner adapter holds the whole table of groups and children,
 * and the click listener must follow the same positions. The first three rows show the sizes of
 * the favourite lists read from the inherited model. onStart asks the adapter to refresh so those
 * counts are read again each time the screen becomes visible. Groups start expanded and cannot be
 * collapsed.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.tatouvu.R;

public final class MesListesFragment extends ParentFragment {
	
	/**
	 * Assigned in onCreateView; onStart and scrollToTop rely on that having run first.
	 */
	private ExpandableListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.meslistes_fragment, container, false);
		actionbar_setTitle(view, getString(R.string.meslistes_title));

		listView = view.findViewById(R.id.list_view);
    	// Null removes the default expand/collapse arrow drawn beside each group.
    	listView.setGroupIndicator(null);
		listView.setAdapter(new MesListesAdapter(getActivity()));
        // Expands each group once after the adapter is set; the adapter reports 3 groups.
        for(int i=0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
			listView.expandGroup(i);
		}

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the click, so tapping an expanded group does nothing and
				// groups stay open; a collapsed group returns false and the list expands it by
				// default.
				return parent.isGroupExpanded(groupPosition);
			}
		});
    	listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    			// The fragment may be detached when the click arrives; without an activity no
    			// intent can be built.
    			if(getActivity() == null) return false;
    			// Positions follow the adapter's getChild table: group 0 children 0 to 2 open the
    			// spec, thea and pers favourites, group 1 child 0 opens the blocked list, group 2
    			// child 0 opens the sans-carte list; any other position does nothing.
    			if(groupPosition==0) {
    				if(childPosition==0) {
	   					Intent i = new Intent(getActivity(), ListeSpecFavoritesActivity.class);
	            		startActivity(i);
	            		// The transition is set right after startActivity so the new screen slides
	            		// in from the right.
	            		getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	   				}
	   				else if(childPosition==1) {
	   					Intent i = new Intent(getActivity(), ListeTheaFavoritesActivity.class);
	            		startActivity(i);
	            		getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	   				}
	   				else if(childPosition==2) {
	   					Intent i = new Intent(getActivity(), ListePersFavoritesActivity.class);
	            		startActivity(i);
	            		getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	   				}
    			}
    			else if(groupPosition==1) {
    				if(childPosition==0) {
	   					Intent i = new Intent(getActivity(), ListeBlockedActivity.class);
	            		startActivity(i);
	            		getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	   				}
    			}
    			else if(groupPosition==2) {
    				if(childPosition==0) {
	   					Intent i = new Intent(getActivity(), ListeSansCarteActivity.class);
	            		startActivity(i);
	            		getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
	   				}
    			}
    			// False leaves the click unconsumed, so the list still runs its default
    			// child-click handling.
    			return false;
			}
		});
		
		return view;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        ((MesListesAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
	 * Needs onCreateView to have run, otherwise listView is still null.
	 */
	public void scrollToTop() {
		listView.smoothScrollToPosition(0);
	}
	
	/**
	 * Non-static inner class, so getChildView can read the enclosing fragment's model.
	 */
	private class MesListesAdapter extends BaseExpandableListAdapter {
	    
		private Context context = null;
		private LayoutInflater inflater = null;
		
		public MesListesAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			if(groupPosition==0) return "";
			else if(groupPosition==1) return "";
			else if(groupPosition==2) return "";
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which stay valid because the structure never changes;
			// hasStableIds relies on this.
			return groupPosition;
		}
		
		@Override
		public int getGroupCount() {
			// Must match the groups handled in getChildrenCount, getChild and the child click
			// listener.
			return 3;
		}
		
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_meslistes_group, null);
				holder = new GroupViewHolder();
				holder.ligne = convertView.findViewById(R.id.ligne);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			// The ligne view is hidden on group 0 and shown on groups 1 and 2; a recycled view is
			// reset either way.
			holder.ligne.setVisibility((groupPosition==0) ? View.GONE : View.VISIBLE);
			return convertView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the localized label, or null for any position outside the table.
			if(groupPosition==0) {
				if(childPosition==0) {
					return context.getString(R.string.list_item_spec_fav);
				}
				else if(childPosition==1) {
					return context.getString(R.string.list_item_thea_fav);
				}
				else if(childPosition==2) {
					return context.getString(R.string.list_item_pers_fav);
				}
			}
			else if(groupPosition==1) {
				if(childPosition==0) {
					return context.getString(R.string.list_item_blocked);
				}
			}
			else if(groupPosition==2) {
				if(childPosition==0) {
					return context.getString(R.string.list_item_sans_carte);
				}
			}
			return null;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Only unique within its group; group 1 child 0 and group 2 child 0 both get id 0.
			return childPosition;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts 3, 1, 1 must agree with the labels in getChild; an unknown group has no
			// children.
			if(groupPosition==0) return 3;
			else if(groupPosition==1) return 1;
			else if(groupPosition==2) return 1;
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// The label also tells whether the position exists; a null label returns no view.
			String txt = (String) getChild(groupPosition, childPosition);
			if(txt==null) return null;
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_meslistes_child, null);
				holder = new ChildViewHolder();
				holder.icon = convertView.findViewById(R.id.icon);
				holder.titre = convertView.findViewById(R.id.titre);
				holder.nb = convertView.findViewById(R.id.nb);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			holder.titre.setText(txt);
			if(groupPosition==0) {
				if(childPosition==0) {
					// Shows the list size, or 0 when the model has no list; with 5 favourites the
					// text becomes "5".
					holder.nb.setText("" + ((model.getSpecFavorites()!=null) ? model.getSpecFavorites().size() : 0));
				}
				else if(childPosition==1) {
					holder.nb.setText("" + ((model.getTheaFavorites()!=null) ? model.getTheaFavorites().size() : 0));
				}
				else if(childPosition==2) {
					holder.nb.setText("" + ((model.getPersFavorites()!=null) ? model.getPersFavorites().size() : 0));
				}
				else {
					// Every other branch clears nb because a recycled row may still show the count
					// of another child.
					holder.nb.setText("");
				}
			}
			else if(groupPosition==1) {
				if(childPosition==0) {
					holder.nb.setText("");
				}
				else {
					holder.nb.setText("");
				}
			}
			else if(groupPosition==2) {
				if(childPosition==0) {
					holder.nb.setText("");
				}
				else {
					holder.nb.setText("");
				}
			}
			else {
				holder.nb.setText("");
			}
			// Tints each icon gray, whatever its drawable.
			holder.icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			return convertView;
		}
		
		class GroupViewHolder {
			View ligne;
		}
		
		class ChildViewHolder {
			ImageView icon;
			TextView titre;
			TextView nb;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the child click listener to fire.
			return true;
		}
	}

}
