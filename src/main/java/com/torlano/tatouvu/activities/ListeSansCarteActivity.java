/*
 * Lists SansCarte entries in a pull-to-refresh list, with one button to add an entry and row taps
 * to edit one, both in EditSansCarteActivity. The list is fetched through model.apiListSansCarte
 * on every onStart, with a progress bar, and again on a pull, with the spinner. A successful
 * result replaces both the sansCartes field and the adapter's copy, and updateMyViews then sets
 * the empty label and subtitle. A failure keeps whatever was already shown, except on a first load
 * with nothing cached, where the error dialog closes the activity.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.SansCarte;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeSansCarteActivity extends ParentActivity {

	private TextView zero_pers;
	private ListView listView;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipe_refresh;
	/**
	 * Stays null until the first successful fetch; null means "never loaded" to the failure branch
	 * in onStart.
	 */
	private ArrayList<SansCarte> sansCartes = null;
	private boolean editMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_sans_carte);

		actionbar_SetTitle(R.string.list_item_sans_carte);
		actionbar_ShowBackButton();
		
		// Views
		zero_pers = findViewById(R.id.zero_pers);
		listView = findViewById(R.id.list_pers);
		progressBar = findViewById(R.id.progressBar);

		// Swipe refresh
		swipe_refresh = findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
	    public void onRefresh() {
				
				// MAJ
				model.apiListSansCarte(new Model.ListSansCarte_Callback() {
					
					public void onCompleted(boolean success, ArrayList<SansCarte> liste) {
						
						// The callback may run after the activity has closed, when its views and
						// dialogs can no longer be used.
						if (isFinishing() || isDestroyedCompat()) return;
						
						swipe_refresh.setRefreshing(false);
						
						// A null list counts as a failure, and the rows already shown stay as they
						// are.
						if (success && liste != null) {
							
							sansCartes = liste;
							((ListSansCarteAdapter) listView.getAdapter()).updateList(sansCartes);
							updateMyViews();
							
						} else {
							
							dialogAlert(R.string.desole, R.string.error_connection);
						}
					}
				});

			}
		});
		
		// The same offsets as the reservation list: the circle starts hidden above the top and
		// stops centred in a 50dp band.
		swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		if (swipe_refresh.getProgressCircleDiameter() > 0) {
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
		} else {
			swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));
		}
		
		// Ma liste
		ListSansCarteAdapter list_adapter = new ListSansCarteAdapter(this, sansCartes);
		listView.setAdapter(list_adapter);
		listView.setOnItemClickListener(list_adapter);
		
		// Ajouter
		ImageView imgOps = findViewById(R.id.img_ops);
		// The add button may be absent from the layout.
		if (imgOps != null) {
			imgOps.setVisibility(View.VISIBLE);
			imgOps.setImageResource(R.drawable.baseline_add_black_24dp);
			imgOps.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
			imgOps.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(ListeSansCarteActivity.this, EditSansCarteActivity.class);
					// Id 0 with no other extras, unlike a row tap, which sends a real id and every
					// field.
					intent.putExtra("sc_id", 0);
					ListeSansCarteActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			});
		}
	}

	/**
	 * Runs each time the activity becomes visible, so edits made in the editor appear on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// MAJ
		progressBar.setVisibility(View.VISIBLE);
		model.apiListSansCarte(new Model.ListSansCarte_Callback() {
			
			public void onCompleted(boolean success, ArrayList<SansCarte> liste) {
				
				if (isFinishing() || isDestroyedCompat()) return;
				
				progressBar.setVisibility(View.GONE);
				
				if (success && liste != null) {
					
					sansCartes = liste;
					((ListSansCarteAdapter) listView.getAdapter()).updateList(sansCartes);
					updateMyViews();
					
				} else {
					
					// On failure, an already-loaded list stays silently. Only when nothing was
					// ever loaded does the dialog appear, and dismissing it finishes the activity.
					updateMyViews();
					if (sansCartes == null) {
						
						dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Subtitle uses the zero_pers string for 0, "1 personne" for 1 and "N personnes" above that.
	 */
	private void updateMyViews() {
		
		int cpt = (sansCartes != null) ? sansCartes.size() : 0;
		
		if (cpt > 0) {
			zero_pers.setVisibility(View.GONE);
		} else {
			zero_pers.setVisibility(View.VISIBLE);
		}
		
		if (cpt == 0) {
			actionbar_SetSubtitle(R.string.zero_pers);
		} else if (cpt == 1) {
			actionbar_SetSubtitle("1 personne");
		} else {
			actionbar_SetSubtitle(cpt + " personnes");
		}
	}

	/**
	 * Overridden so the back animation, entering from the left, plays for every exit, including
	 * the one from the error dialog.
	 */
	@Override
	public void finish() {
		super.finish();
		
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	// ListView Adapter
	private class ListSansCarteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private Context context;
		private ArrayList<SansCarte> list;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		
		ListSansCarteAdapter(Context context, ArrayList<SansCarte> liste) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			// A copy, replaced as a whole by updateList; a null list gives zero rows.
			this.list = (liste != null) ? new ArrayList<>(liste) : null;
			this.imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getCount() {
			return (list != null) ? list.size() : 0;
		}

		@Override
		public SansCarte getItem(int position) {
			return (list != null && position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions give id 0 and a null item, and a null item makes a tap do
			// nothing.
			return (list != null && position < list.size()) ? list.get(position).getId() : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Cellule
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_sans_carte, null);

				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.title);
				holder.subtitle = convertView.findViewById(R.id.subtitle);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Maj
			SansCarte sansCarte = list.get(position);
			// Shows the name and first name on the title line, and the phone and email on the
			// second line.
			holder.title.setText(sansCarte.getNom() + " " + sansCarte.getPrenom());
			holder.subtitle.setText(sansCarte.getTelephone() + " " + sansCarte.getEmail());

			return convertView;
		}
		
		private class ViewHolder {
			TextView title;
			TextView subtitle;
		}

		private void updateList(ArrayList<SansCarte> liste) {
			list = (liste != null) ? new ArrayList<>(liste) : null;
			notifyDataSetChanged();
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			
			SansCarte sansCarte = getItem(i);
			if (sansCarte != null) {
				
				Intent intent = new Intent(ListeSansCarteActivity.this, EditSansCarteActivity.class);
				// Sends every field so the editor can fill its inputs without another fetch, along
				// with the locked flag.
				intent.putExtra("sc_id", sansCarte.getId());
				intent.putExtra("sc_nom", sansCarte.getNom());
				intent.putExtra("sc_prenom", sansCarte.getPrenom());
				intent.putExtra("sc_tel", sansCarte.getTelephone());
				intent.putExtra("sc_email", sansCarte.getEmail());
				intent.putExtra("sc_locked", sansCarte.isLocked());
				ListeSansCarteActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
		}
		
	}
	//ListView Adapter

}
