/*
 * Lists every theatre from the model's config under a search bar that filters by name as the user
 * types, and opens DetailTheatreActivity for a tapped row. A blank header row reserves space at
 * the top, so the ListView wraps the adapter and every position and count it reports includes that
 * header. A scroll listener slides the search bar away when the list scrolls down and back when it
 * scrolls up, as long as the field is unfocused. Typing, clearing and the "tatouvu_config_updated"
 * broadcast each reload the adapter from getTheatresByName, then refresh the empty message and the
 * action-bar count.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Theatre;

import java.util.ArrayList;

public final class ListeTheatresFragment extends ParentFragment {

	private ListView listView;
	private TextView zero_thea;

	private EditText search;
	private Button cancell;
	private LinearLayout lay_sersh;

	private ListTheatresAdapter adapter;

	private BroadcastReceiver configUpdatedReceiver;

	/**
	 * Tracks whether lay_sersh is currently shown; the scroll listener flips it and onCreateView
	 * reapplies it.
	 */
	private boolean isSearchVisible;
	private int height_layout_editText;
	/**
	 * Mirrors the search field's focus; while true, the scroll listener neither moves the bar nor
	 * records positions.
	 */
	private boolean hasfocusEditText;
	/**
	 * First visible row seen at the previous handled scroll event, compared with the new one to
	 * get the scroll direction.
	 */
	private int last_item_position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, not onCreateView, so the state survives a recreated view. onCreateView
		// reapplies a hidden bar.
		isSearchVisible = true;
		height_layout_editText = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_theatre, container, false);
		actionbar_setTitle(view, getString(R.string.menu_item_thea));
		
		listView = (ListView)view.findViewById(R.id.list);
		lay_sersh = (LinearLayout) view.findViewById(R.id.lay_sersh);
		search = (EditText) view.findViewById(R.id.sersh);
		cancell = (Button) view.findViewById(R.id.cancell);
		zero_thea = (TextView)view.findViewById(R.id.zero_thea);
		
		// Computed once per fragment, because only onCreate resets the field: 55 dp at density 3
		// gives 165 px.
		if(height_layout_editText==0) height_layout_editText = (int)(55*getScreenDensity());
		
		LinearLayout layout_editText = new LinearLayout(getActivity());
		layout_editText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height_layout_editText));
		// The spacer is not selectable, so taps on it produce no item click.
		listView.addHeaderView(layout_editText, null, false);
		
		adapter = new ListTheatresAdapter(getActivity(), model.getConfig().getTheatres());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				if(!hasfocusEditText) { // hasn't edittext focus
			        // Only the change in firstVisibleItem matters: moving from row 4 to row 5
			        // hides the bar, and moving back to 4 shows it. Neither happens while the
			        // cancel button is visible.
			        if(isSearchVisible && cancell.getVisibility()==View.GONE && (firstVisibleItem - last_item_position > 0)) {
		             	Animation anime=AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide_up);
		             	lay_sersh.setAnimation(anime);
			        	lay_sersh.setVisibility(View.GONE);
		             	isSearchVisible = false;
			        }
	
			        else if (!isSearchVisible && (firstVisibleItem - last_item_position < 0) && cancell.getVisibility()==View.GONE) {
			        	lay_sersh.setVisibility(View.VISIBLE);
		             	Animation anime =AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide_down);
		             	lay_sersh.setAnimation(anime);
			        	isSearchVisible = true;			          
			        	search.clearFocus();
			        }
					last_item_position = firstVisibleItem;
				}
			}
		});
		
		updateInterface(view);
		
		cancell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancell();
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit filters again from the config, so the rows always match the current
				// text; updateInterface then recounts.
				if (adapter != null) {
					adapter.updateList(model.getConfig().getTheatresByName(s.toString()));
					updateInterface();
				}
			}
		});
	
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) cancell.setVisibility(View.VISIBLE);
				else cancell.setVisibility(View.GONE);
				
				hasfocusEditText = hasFocus; 
			}
		});
		
		search.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Returning true swallows Enter and the search action; results already update on
		        // every edit.
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		            return true;
		        }
		        return false;
		    }
		});

		
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	return true;
		        }
		        return false;
		    }
		});
		
		if(!isSearchVisible) lay_sersh.setVisibility(View.GONE);
		
		// A new view starts with the field unfocused, so the flag is reset to let the scroll
		// listener act.
		hasfocusEditText = false;
		
		// Ce receiver est appele lors de la MAJ de la config - elle met a jour la liste de theatres
		if(configUpdatedReceiver==null) {
			// Registered in onCreateView and removed in onDestroyView, so it exists only while a
			// view does. It filters with the current search text, so a config update keeps the
			// active filter.
			configUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(isAdded()) {
						// isAdded guards the getActivity call, and the adapter update is posted to
						// the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (adapter != null) {
									adapter.updateList(model.getConfig().getTheatresByName(search.getText().toString()));
									updateInterface();
								}
							}
						});
					}
				}
			};
			IntentFilter filter = new IntentFilter("tatouvu_config_updated");
			ContextCompat.registerReceiver(getActivity(), configUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		return view;
	}
	
	@Override
	public void onStart() {		
		super.onStart();
	}
	
	@Override
	public void onStop() {		
		super.onStop();
	}
	
    /**
     * Clearing the text fires the text watcher, which filters again. Clearing focus fires the
     * focus listener, which hides the cancel button and resets hasfocusEditText. The keyboard is
     * hidden only while the fragment is attached.
     */
    private void cancell() {
    	search.setText("");
    	search.clearFocus();
    	if(isAdded()) {
            hideKeyboard();
    	}
    }
	
	@Override
	public void onDestroyView() {
		if(configUpdatedReceiver!=null) {
			getActivity().unregisterReceiver(configUpdatedReceiver);
			configUpdatedReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void scrollToTop() {
		listView.smoothScrollToPosition(0);
	}
	
	private void updateInterface() {
		// getView is null before onCreateView returns or after the view is destroyed, and then
		// nothing is updated.
		View v_count = getView();
		if(v_count!=null) updateInterface(v_count);
	}
	private void updateInterface(View view) {
		// listView.getAdapter returns the header-wrapped adapter, whose count includes the spacer:
		// 3 theatres plus 1 header gives 4 - 1 = 3.
		int nb_thea = listView.getAdapter().getCount() - listView.getHeaderViewsCount();
		
		if(nb_thea>0) zero_thea.setVisibility(View.GONE);
		else zero_thea.setVisibility(View.VISIBLE);
		
		// subtitle of actionbar
		TextView tv_count_search = (TextView) view.findViewById(R.id.subtitle_actionbar);
		if (tv_count_search != null) {
			// With no matches, the subtitle is left empty and the zero_thea message shows instead.
			if (nb_thea == 0) tv_count_search.setText("");
			else if (nb_thea == 1) tv_count_search.setText("1 théâtre");
			else tv_count_search.setText(nb_thea + " théâtres");
		}
	}
	

	/**
	 * Keeps a private copy of the theatre list; the positions it receives in getView already
	 * exclude the header row.
	 */
	private class ListTheatresAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Theatre> list;

		ListTheatresAdapter(Context context, ArrayList<Theatre> list) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			if(list!=null) this.list = new ArrayList<Theatre>(list);
			else this.list = null;
		}
		
		@Override
		public int getCount() {
			if(list != null) return list.size();
			return 0;
		}
		
		@Override
		public Theatre getItem(int position) {
			if(list!=null && position<list.size()) {
				return list.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			if(list!=null && position<list.size()) {
				return list.get(position).getId();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_theatres, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.nb_spec = (TextView) convertView.findViewById(R.id.nb_spec);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Theatre theatre = list.get(position);
			holder.title.setText(theatre.getNom());
			
			// nombre de spectacles dans ce theatre
			int nb_spec = theatre.getSpectacles().size();
			if (nb_spec == 0) {
				holder.nb_spec.setText("Aucun spectacle");
			} else if (nb_spec == 1) {
				holder.nb_spec.setText("1 spectacle");
			} else {
				holder.nb_spec.setText(nb_spec+" spectacles");
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView title;
			TextView nb_spec;
		}
		
		/**
		 * Copies the new list and notifies the ListView so it rebuilds its rows.
		 */
		private void updateList(ArrayList<Theatre> list) {
			if(list!=null) this.list = new ArrayList<Theatre>(list);
			else this.list = null;
			this.notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(isAdded()) {
				// Reads through parent's adapter, the header-wrapped one, which maps the ListView
				// position past the header; this adapter's own getItem at the same position would
				// return the next row down.
				Theatre theatre = (Theatre)parent.getAdapter().getItem(position);
				
				if(theatre != null) {
					Intent intent = new Intent(getActivity(), DetailTheatreActivity.class);
					intent.putExtra("detail_theatre", theatre.getId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			}
		}
	}
	
}
