/*
 * Shows the user's reservations in a pull-to-refresh list and opens a detail screen when a row is
 * tapped. The adapter holds its own copy of the model's reservations. The pull gesture and onStart
 * only ask the model to fetch. The rows, the empty label and the subtitle change only when a
 * "tatouvu_reservations_updated" broadcast reaches the receiver registered on the activity. That
 * receiver is registered in onCreateView and unregistered in onDestroyView, so there is one per
 * view lifetime.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Reservation;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public final class ListeReservationsFragment extends ParentFragment {

	/**
	 * Set in onCreateView, so the view-based methods below, scrollToTop included, need the view to
	 * exist first.
	 */
	private SwipeRefreshLayout swipe_refresh;
	private ListView listView;
	private TextView zero_resa;
	private BroadcastReceiver receiverReservation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.list_reservations, container, false);
		
		actionbar_setTitle(view, getString(R.string.list_resa_title));
		
		listView = view.findViewById(R.id.list_resa);
		zero_resa = view.findViewById(R.id.zero_resa);
		
		swipe_refresh = view.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			// The callback only stops the spinner and reports failures; the list itself is
			// refreshed by the broadcast receiver below.
			@Override
	    public void onRefresh() {
				
				// MAJ
				model.apiListeResa(new Model.API_Callback() {
					public void onCompleted(boolean success, boolean ok) {
						// The request can finish after the fragment is detached, when its views
						// and dialogs can no longer be used.
						if (!isAdded()) return;
						swipe_refresh.setRefreshing(false);
						if (!success) {
							dialogAlert(R.string.desole, R.string.error_connection);
						} else if (!ok) {
							dialogAlert(R.string.desole, R.string.error_internal);
						}
					}
				});

			}
		});
		
		// Measuring first gives the progress circle its diameter. The start offset hides the
		// circle above the top, and the end offset centres it in a 50dp band. At density 2 with an
		// 80px circle, the end offset is (100 - 80) / 2 = 10px.
		swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		if (swipe_refresh.getProgressCircleDiameter() > 0) {
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
		} else {
			// Used when the diameter is still unknown: at density 2 the circle moves from -80px to
			// 10px.
			swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));
		}
		
		// Ma liste
		ListeReservationsAdapter list_adapter = new ListeReservationsAdapter(this.getActivity(), model.getReservations());
		listView.setAdapter(list_adapter);
		listView.setOnItemClickListener(list_adapter);
		
		// The view is passed in because getView() still returns null until onCreateView returns.
		updateMyViews(view);
		
		// Receiver
		if (receiverReservation == null) {
			// onDestroyView resets the field to null, so each new view registers exactly one
			// receiver. RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside the app.
			receiverReservation = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					((ListeReservationsAdapter) listView.getAdapter()).updateList(model.getReservations());
					updateMyViews();
					swipe_refresh.setRefreshing(false);
				}
			};
			IntentFilter filter = new IntentFilter("tatouvu_reservations_updated");
			ContextCompat.registerReceiver(getActivity(), receiverReservation, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		return view;
	}

	/**
	 * Fetches only when a user is set and nothing is cached, so coming back to a filled list does
	 * not refetch. The call has no callback, so no spinner or error dialog appears here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Update
		if (model.getUser() != null && 
				(model.getReservations() == null || model.getReservations().size() == 0)) {
			model.apiListeResa();
		}
	}

	private void updateMyViews() {
		updateMyViews(getView());
	}

	/**
	 * A null list counts as zero. The subtitle view may be missing from the layout, hence the null
	 * check. Counts give "" for 0, "1 réservation" for 1 and "N réservations" above that.
	 */
	private void updateMyViews(View view) {
		
		int cpt = 0;
		if (model.getReservations() != null) {
			cpt = model.getReservations().size();
		}
		
		if (cpt > 0) {
			zero_resa.setVisibility(View.GONE);
		} else {
			zero_resa.setVisibility(View.VISIBLE);
		}
		
		// Actionbar
		TextView subtitle_actionbar = view.findViewById(R.id.subtitle_actionbar);
		if (subtitle_actionbar != null) {
			if (cpt == 0) {
				subtitle_actionbar.setText("");
			} else if (cpt == 1) {
				subtitle_actionbar.setText("1 réservation");
			} else {
				subtitle_actionbar.setText(cpt + " réservations");
			}
		}
	}

	@Override
	public void onDestroyView() {
		
		// Receiver
		if (receiverReservation != null && getActivity() != null) {
			getActivity().unregisterReceiver(receiverReservation);
			receiverReservation = null;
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
	
	// ListView Adapter
	private class ListeReservationsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private Context context;
		/**
		 * A private copy: later changes to the model's list do not reach the rows until updateList
		 * is called.
		 */
		private ArrayList<Reservation> list;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		
		/**
		 * Copies the list. A null list stays null and the adapter shows zero rows.
		 */
		ListeReservationsAdapter(Context context, ArrayList<Reservation> _list) {
			this.context = context;
			if (_list != null) {
				this.list = new ArrayList<>(_list);
			} else {
				this.list = null;
			}
			this.inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getCount() {
			return (list != null) ? list.size() : 0;
		}

		@Override
		public Reservation getItem(int position) {
			// Positions past the end return null, which onItemClick treats as "no reservation".
			return (list != null && position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (list != null && position < list.size()) ? list.get(position).getId() : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Cellule
			if (convertView == null) {
				// A recycled row keeps its ViewHolder in the tag, so the lookups run only once per
				// inflated row.
				convertView = inflater.inflate(R.layout.item_reservation, null);
				holder = new ViewHolder();
				holder.imgResa = convertView.findViewById(R.id.imgResa);
				holder.timeResa = convertView.findViewById(R.id.timeResa);
				holder.titleResa = convertView.findViewById(R.id.titleResa);
				holder.enderTitleResa = convertView.findViewById(R.id.enderTitleResa);
				holder.placesResa = convertView.findViewById(R.id.placesResa);
				holder.annulResa = convertView.findViewById(R.id.annulResa);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Maj
			Reservation resa = list.get(position);
			
			// Time
			String date_heure = resa.getJour()+" "+resa.getDate()+" "+context.getString(R.string.at)+" "+resa.getHeure();
			holder.timeResa.setText(date_heure);
			
			Spectacle spectacle = resa.getSpectacle();
			holder.titleResa.setText(spectacle.getTitre());
			holder.enderTitleResa.setText(resa.getTheatre().getNom());
			
			// Clears the bitmap left by a recycled row before handing the image value to the
			// loader. An empty or null value shows the placeholder instead.
			if (spectacle.getImage() != null && spectacle.getImage().length() > 0) {
				holder.imgResa.setImageBitmap(null);
				imageLoader.DisplayImage(spectacle.getImage(), holder.imgResa, false);
			} else {
				holder.imgResa.setImageResource(R.drawable.non_dispo);
			}
			
			int invit = resa.getInv();
			int nbplace1 = resa.getTp1();
			int nbplace2 = resa.getTp2();
			int nbplace3 = resa.getTp3();
			int nbplace4 = resa.getTp4();
			// The total includes invitations, but the price below only sums the four paid counts
			// times their rates.
			int nb_places = invit + nbplace1 + nbplace2 + nbplace3 + nbplace4;
			
			float tarif1 = resa.getTarif1();
			float tarif2 = resa.getTarif2();
			float tarif3 = resa.getTarif3();
			float tarif4 = resa.getTarif4();
			
			// With no paid places, only invitations are shown; for example, inv 2 gives "2
			// invitations". Otherwise inv 1 and tp1 2 at rate 10.5 gives "3 places pour 21.00 €",
			// with the decimal separator taken from the device locale.
			if (nbplace1 == 0 && nbplace2 == 0 && nbplace3 == 0 && nbplace4 == 0) {
				if (invit == 1) {
					holder.placesResa.setText("1 invitation");
				} else {
					holder.placesResa.setText(invit + " invitations");
				}
			} else {
				if (nb_places == 1) {
					holder.placesResa.setText("1 place pour " + String.format(Locale.getDefault(), "%.2f", (nbplace1 * tarif1) + (nbplace2 * tarif2) + (nbplace3 * tarif3) + (nbplace4 * tarif4)) + " €");
				} else {
					holder.placesResa.setText(nb_places + " places pour " + String.format(Locale.getDefault(), "%.2f", (nbplace1 * tarif1) + (nbplace2 * tarif2) + (nbplace3 * tarif3) + (nbplace4 * tarif4)) + " €");
				}
				
				// Appended to the text already set, so it follows the price.
				if (resa.isSc()) {
					holder.placesResa.setText(holder.placesResa.getText() + " (sans carte)");
				}
				
			}
			
			// The visibility is set both ways because recycled rows may still show the label from
			// an earlier reservation.
			if (resa.isAnnulee()) {
				holder.annulResa.setVisibility(View.VISIBLE);
			} else {
				holder.annulResa.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		private void updateList(ArrayList<Reservation> _list) {
			if (_list != null) {
				this.list = new ArrayList<>(_list);
			} else {
				this.list = null;
			}
			notifyDataSetChanged();
		}
		
		private class ViewHolder {
			ImageView imgResa;
			TextView timeResa;
			TextView titleResa;
			TextView enderTitleResa;
			TextView placesResa;
			TextView annulResa;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			
			// A late tap after detachment would otherwise fail on getActivity().
			if (!ListeReservationsFragment.this.isAdded()) return;
			
			Reservation resa = getItem(i);
			if (resa != null) {
				
				// Only the reservation id travels, under "detail_resa".
				Intent intent = new Intent(getActivity(), DetailReservationActivity.class);
				intent.putExtra("detail_resa", resa.getId());
				ListeReservationsFragment.this.startActivity(intent);
				ListeReservationsFragment.this.getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
		}
		
	}//List Adapter

}
