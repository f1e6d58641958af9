/*
 * Shows a list of SpecDate entries in a ListView and keeps it current through the model. onCreate
 * takes whatever list getListTopResaFromCache returns, so a recreated view can draw it at once.
 * onCreateView then always calls apiListTopResa, and calls it again on each swipe-to-refresh. Each
 * successful reply replaces both the specDates field and the adapter's own copy, then refreshes
 * the subtitle and the empty message. The inner adapter draws each entry's Spectacle as a row with
 * a five-star rating, and a tap opens DetailSpectacleActivity for that entry.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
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
import com.torlano.tatouvu.model.SpecDate;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeTopResaFragment extends ParentFragment {

	private ListView listView;
	private ProgressBar progressBar;

	/**
	 * Null means no list is known yet; it shows the progress bar in onCreateView and counts as
	 * zero entries in updateInterface.
	 */
	private ArrayList<SpecDate> specDates = null;


	public ListeTopResaFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		specDates = model.getListTopResaFromCache();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_top_resa, container, false);
		actionbar_setTitle(v, getString(R.string.menu_item_top_resa));
		listView = (ListView) v.findViewById(R.id.list_spec);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		// The same adapter object is the click listener, so a tapped position is looked up in the
		// adapter's own copy of the list.
		ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), specDates);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

        final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
				model.apiListTopResa(new Model.ListSpecDate_Callback() {
					@Override
					public void onCompleted(boolean reached, ArrayList<SpecDate> specDates) {
						// Replies can arrive after the fragment has been detached, so views and
						// dialogs are touched only while isAdded() holds.
						if (isAdded()) {
							swipe_refresh.setRefreshing(false);
							// On a failed refresh the list already shown is kept and only an alert
							// is raised.
							if (reached && specDates != null) {
								ListeTopResaFragment.this.specDates = specDates;
								updateInterface();
								// update adapter
								((ListeSpecDateAdapter) listView.getAdapter()).updateList(specDates);
							} else {
								dialogAlert(R.string.desole, R.string.error_connection);
							}
						}
					}
				});
            }
        });
        // Measuring first lets getProgressCircleDiameter be read before layout. With a 120 px
        // circle at density 3, the circle starts at -120 px and stops at (150 - 120) / 2 = 15 px,
        // centred in a 50dp band.
        swipe_refresh.measure(0, 0);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter())/2.0));
        } else {
            // Fixed fallback when the diameter is still 0: at density 2 this gives -80 px to 10
            // px.
            swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));
        }

		// With no list yet, the spinner stays up until the first reply; with a list, the subtitle
		// and empty message are set straight away.
		if (specDates == null) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			updateInterface(v);
		}
		// This fetch runs each time the view is created, even when a list was already available.
		model.apiListTopResa(new Model.ListSpecDate_Callback() {
			@Override
			public void onCompleted(boolean reached, ArrayList<SpecDate> specDates) {
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					if (reached && specDates != null) {
						ListeTopResaFragment.this.specDates = specDates;
						updateInterface();
						// update adapter
						((ListeSpecDateAdapter) listView.getAdapter()).updateList(specDates);
					} else {
						// On failure no alert is shown, but the spinner is now gone, so
						// updateInterface can reveal the empty message if nothing is listed.
						updateInterface();
					}
				}
			}
		});

		return v;
	}

	/**
	 * getView() is null before onCreateView returns and after the view is destroyed, and then
	 * nothing is updated.
	 */
	private void updateInterface() {
		if (getView() != null) {
			updateInterface(getView());
		}
	}
	private void updateInterface(View view) {
		int nb_list = specDates != null ? specDates.size() : 0;

		TextView zero_spec = (TextView) view.findViewById(R.id.zero_spec);
		if (zero_spec != null) {
			// The empty message is hidden while the spinner is visible, so it never flashes during
			// the first load.
			zero_spec.setVisibility(nb_list > 0 || progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		// Subtitle examples: 0 gives an empty string, 1 gives "1 spectacle", 7 gives "7
		// spectacles".
		if (nb_list == 0) {
			actionbar_setSubtitle(view, "");
		} else if (nb_list == 1) {
			actionbar_setSubtitle(view, "1 spectacle");
		} else {
			actionbar_setSubtitle(view, nb_list + " spectacles");
		}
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
	 * listView is only set in onCreateView, so this must be called after the view exists.
	 */
	public void scrollToTop() {
		listView.smoothScrollToPosition(0);
	}

	/**
	 * Keeps a private copy of the list so that changes to the caller's list reach the rows only
	 * through updateList.
	 */
	private class ListeSpecDateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		/**
		 * Cached in each row's tag so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			TextView title;
			TextView description;
			ImageView picto;
			TextView periode;
			ImageView star1;
			ImageView star2;
			ImageView star3;
			ImageView star4;
			ImageView star5;
			TextView nb_notes;
		}

		private ArrayList<SpecDate> list;
		private LayoutInflater inflater;
		private Context context;
		private ImageLoader imageLoader;

		ListeSpecDateAdapter(Context mContext, ArrayList<SpecDate> specDates) {
			super();
			context = mContext;
			list = specDates != null ? new ArrayList<SpecDate>(specDates) : null;
			inflater = LayoutInflater.from(context);			
			imageLoader = new ImageLoader(context);
		}

		public int getCount() {
			return list != null ? list.size() : 0;
		}

		public SpecDate getItem(int position) {
			// Returns null when there is no list or the position is past its end; onItemClick
			// relies on that.
			return list != null && position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return list != null && position < list.size() ? list.get(position).getId() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A null convertView means a fresh row to inflate; otherwise the recycled row's holder
			// is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spectacles, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.picto = (ImageView) convertView.findViewById(R.id.picto);
				holder.periode = (TextView) convertView.findViewById(R.id.periode);
				holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
				holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
				holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
				holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
				holder.star5 = (ImageView) convertView.findViewById(R.id.star5);
				holder.nb_notes = (TextView) convertView.findViewById(R.id.nb_notes);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Unlike getItem, this indexes the list directly and relies on the ListView asking
			// only for positions below getCount().
			Spectacle spec = list.get(position).getSpectacle();
			holder.title.setText(spec.getTitre());
			holder.description.setText(spec.getGenre_etendu(context));

			if (spec.getImage() != null && spec.getImage().length()>0) {
				// Clears the picture a recycled row may still show from an earlier entry before
				// the loader is asked for the new one.
				holder.picto.setImageBitmap(null);
				imageLoader.DisplayImage(spec.getImage(), holder.picto, false);
			} else {
				holder.picto.setImageResource(R.drawable.non_dispo);
			}

			// Date de représentation
			holder.periode.setText(spec.getPeriode(model.getUser() != null));
			// Notes
			double note = spec.getNote();
			// Star k is full when note >= k, half when note >= k - 0.5, grey otherwise. For note
			// 3.7: stars 1 to 3 are full, star 4 is half (3.5 <= 3.7 < 4) and star 5 is grey.
			if (note < 0.5) {
				holder.star1.setImageResource(R.drawable.stargrey);
			} else if (note >= 0.5 && note < 1.0) {
				holder.star1.setImageResource(R.drawable.starhalf);
			} else {
				holder.star1.setImageResource(R.drawable.star);
			}
			if (note < 1.5) {
				holder.star2.setImageResource(R.drawable.stargrey);
			} else if (note >= 1.5 && note < 2.0) {
				holder.star2.setImageResource(R.drawable.starhalf);
			} else {
				holder.star2.setImageResource(R.drawable.star);
			}
			if (note < 2.5) {
				holder.star3.setImageResource(R.drawable.stargrey);
			} else if (note >= 2.5 && note < 3.0) {
				holder.star3.setImageResource(R.drawable.starhalf);
			} else {
				holder.star3.setImageResource(R.drawable.star);
			}
			if (note < 3.5) {
				holder.star4.setImageResource(R.drawable.stargrey);
			} else if (note >= 3.5 && note < 4.0) {
				holder.star4.setImageResource(R.drawable.starhalf);
			} else {
				holder.star4.setImageResource(R.drawable.star);
			}
			if (note < 4.5) {
				holder.star5.setImageResource(R.drawable.stargrey);
			} else if (note >= 4.5 && note < 5.0) {
				holder.star5.setImageResource(R.drawable.starhalf);
			} else {
				holder.star5.setImageResource(R.drawable.star);
			}
			// The vote count appears in parentheses only when positive; otherwise the text is
			// cleared so a recycled row keeps no old count.
			holder.nb_notes.setText(spec.getNb_votes() > 0 ? "(" + spec.getNb_votes() + ")" : "");

			return convertView;
		}

		/**
		 * Copies the new list and notifies the ListView so every visible row is rebuilt.
		 */
		private void updateList(ArrayList<SpecDate> specDates) {
			list = specDates != null ? new ArrayList<SpecDate>(specDates) : null;
			this.notifyDataSetChanged();
		}

		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// getActivity() and startActivity need the fragment to be attached.
			if (isAdded()) {
				SpecDate specDate = getItem(position);
				if (specDate != null) {
					Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);
					// The detail screen receives only the SpecDate id under the "detail_spectacle"
					// key.
					intent.putExtra("detail_spectacle", specDate.getId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			}
		}
	}
}
