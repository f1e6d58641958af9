/*
 * Shows the user's favourite theatres in a pull-to-refresh list, with a "none" message and an
 * action-bar count kept in step with the data. The list is fetched from the model each time the
 * activity starts, fetched again on a pull gesture, and reloaded from the model's cached
 * favourites when the "tatouvu_thea_favorites_updated" broadcast arrives. Each path stores the
 * result in favorites, gives the inner adapter a copy, then calls updateMyViews, so the field, the
 * rows and the count agree. Tapping a row opens DetailTheatreActivity.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.TheaFavorite;
import com.torlano.tatouvu.model.Theatre;

import java.util.ArrayList;

public final class ListeTheaFavoritesActivity extends ParentActivity {

	private ListView listView;
	private TextView zero_thea;
	private SwipeRefreshLayout swipe_refresh;
	
	/**
	 * Stays null until the first successful fetch or broadcast; onStart uses null to tell a failed
	 * first load, which closes the screen, from a failed later fetch.
	 */
	private ArrayList<TheaFavorite> favorites = null;
	
	private BroadcastReceiver receiverListFav;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_thea_favorites);
		actionbar_SetTitle(R.string.list_item_thea_fav);
		actionbar_ShowBackButton();
		
		zero_thea = (TextView)findViewById(R.id.zero_thea);
		
		listView = (ListView)findViewById(R.id.list_thea);
		swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull fetches again from the server; on failure the previous list stays on
				// screen and only an alert is shown.
				model.apiListeTheaFav(new Model.TheaFavorite_Callback() {
					@Override
					public void onCompleted(boolean succes, ArrayList<TheaFavorite> list) {
						// Callbacks can arrive after the activity has started closing, so they
						// return before touching views or opening dialogs.
						if(isFinishing() || isDestroyedCompat()) return;
						swipe_refresh.setRefreshing(false);
						if(succes && list!=null) {
							favorites = list;
							((ListTheaFavoritesAdapter)listView.getAdapter()).updateList(list);
							updateMyViews();
						} else {
							dialogAlert(R.string.desole, R.string.error_connection);
						}
					}
				});
			}
		});
		// The view is measured before the circle diameter is read. With a positive diameter, the
		// spinner starts one diameter above the top and comes to rest centred in a 50 dp band. At
		// density 2 with an 80 px circle, the end offset is (100 - 80) / 2 = 10 px. Otherwise,
		// fixed offsets of -40 dp and 5 dp are used.
		swipe_refresh.measure(0,0);
		if(swipe_refresh.getProgressCircleDiameter()>0) 
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int)((50.0*getScreenDensity()-swipe_refresh.getProgressCircleDiameter()) / 2.0));
		else swipe_refresh.setProgressViewOffset(false, (int)(-40.0*getScreenDensity()), (int)(5.0*getScreenDensity())); 
		
		// favorites is still null here, so the adapter starts empty and updateMyViews shows the
		// zero message until data arrives.
		ListTheaFavoritesAdapter adapter = new ListTheaFavoritesAdapter(this, favorites);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		
		updateMyViews();
		
		// Registered once per activity instance and removed in onDestroy; the receiver reads the
		// model's cached favourites and makes no server call.
		if(receiverListFav==null) {
			receiverListFav = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(isFinishing() || isDestroyedCompat()) return;
					favorites = model.getTheaFavorites();
					((ListTheaFavoritesAdapter)listView.getAdapter()).updateList(favorites);
					updateMyViews();
					// Also stops a spinner left running if the broadcast lands during a pull.
					swipe_refresh.setRefreshing(false);
				}
			};
			IntentFilter filter = new IntentFilter("tatouvu_thea_favorites_updated");
			// Not exported, so only broadcasts from this app are delivered.
			ContextCompat.registerReceiver(this, receiverListFav, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Hides the empty message before the request; updateMyViews decides again when the
		// callback runs.
		zero_thea.setVisibility(View.GONE);
		
		// chargement de la liste des théâtres favoris
		model.apiListeTheaFav(new Model.TheaFavorite_Callback() {
			@Override
			public void onCompleted(boolean succes, ArrayList<TheaFavorite> list) {
				if(isFinishing() || isDestroyedCompat()) return;
				if(succes && list!=null) {
					favorites = list;
					((ListTheaFavoritesAdapter)listView.getAdapter()).updateList(list);
					updateMyViews();
				} else {
					updateMyViews();
					// A failure with no list ever loaded leaves nothing to show, so dismissing the
					// alert closes the activity; with an earlier list, the failure is silent and
					// that list stays.
					if(favorites==null) {
						dialogAlert(R.string.desole, R.string.error_connection, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}
		            	);
					}
				}
			}
		});
	}
	
	/**
	 * Counts from favorites, not from the adapter, with null counting as zero. For example, 2
	 * favourites give "2 théâtres" and a hidden empty message. The subtitle view is looked up on
	 * each call and skipped when the layout lacks it.
	 */
	private void updateMyViews() {
		int nb_fav = 0;
		if(favorites!=null) nb_fav = favorites.size();
		
		// message aucun favoris
		if(nb_fav>0) {
			zero_thea.setVisibility(View.GONE);
		} else {
			zero_thea.setVisibility(View.VISIBLE);
		}
		
		// subtitle of actionbar
		TextView tv_subtitle = (TextView)findViewById(R.id.subtitle_actionbar);
		if(tv_subtitle!=null) {
			if(nb_fav==0) tv_subtitle.setText("Aucun théâtre");
			else if(nb_fav==1) tv_subtitle.setText("1 théâtre");
			else tv_subtitle.setText(nb_fav+" théâtres");
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy; setting the field to null stops a later call from
		// unregistering it twice.
		if(receiverListFav!=null) {
			unregisterReceiver(receiverListFav);
			receiverListFav = null;
		}
		super.onDestroy();
	}

	
	/**
	 * Holds its own copy of the list, so changes to the list passed in reach the rows only through
	 * updateList.
	 */
	private class ListTheaFavoritesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<TheaFavorite> list;
	
		ListTheaFavoritesAdapter(Context context, ArrayList<TheaFavorite> list) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			if(list!=null) this.list = new ArrayList<TheaFavorite>(list);
			else this.list = null;
		}
		
		@Override
		public int getCount() {
			if(list != null) return list.size();
			return 0;
		}
		
		@Override
		public TheaFavorite getItem(int position) {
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
			
			// The favourite's embedded theatre is replaced by the config theatre with the same id
			// when one exists, so the name and show count come from config data.
			Theatre theatre = list.get(position).getTheatre();
			
			Theatre thea_model = model.getConfig().getTheatre(theatre.getId());
			if(thea_model!=null) theatre = thea_model;
			
			holder.title.setText(theatre.getNom());
			
			// nombre de spectales dans ce theatre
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
		 * Copies the new list; notifyDataSetChanged makes the ListView call getCount and getView
		 * again.
		 */
		private void updateList(ArrayList<TheaFavorite> list) {
			if(list!=null) this.list = new ArrayList<TheaFavorite>(list);
			else this.list = null;
			this.notifyDataSetChanged();
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TheaFavorite thea = getItem(position);
			if(thea != null) {
				Intent intent = new Intent(ListeTheaFavoritesActivity.this, DetailTheatreActivity.class);
				intent.putExtra("detail_theatre", thea.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}

			
		}
	}

}
