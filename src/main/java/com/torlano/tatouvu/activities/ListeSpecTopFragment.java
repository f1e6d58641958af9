/*
 * Shows the list of top spectacles: it starts from the model's cached list, then asks the API for
 * a fresh one, and lets the user pull to refresh. The field specDates and the adapter's own copy
 * of the list are both replaced when a request succeeds. After that, updateInterface recomputes
 * the empty-state text and the subtitle count. Tapping a row opens DetailSpectacleActivity with
 * that row's id. Both API callbacks check isAdded, because they can arrive after the fragment has
 * been detached.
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

public final class ListeSpecTopFragment extends ParentFragment
{
	/**
	 * Null means nothing has been loaded yet, neither from cache nor from the API. The progress
	 * bar and the count shown in the subtitle depend on this distinction.
	 */
	private ArrayList<SpecDate> specDates;

	private ListView listView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read in onCreate so that onCreateView can fill the list at once from cache; the value
		// may be null.
		specDates = model.getListSpecTopFromCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.list_spec_top, container, false);

		actionbar_setTitle(view, getString(R.string.menu_item_top));

		// list spectacles
		listView = (ListView) view.findViewById(R.id.list_spec);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// The adapter keeps its own copy of the list, so a later change to specDates reaches the
		// screen only through updateList.
		final ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), specDates);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The pull-to-refresh request runs independently of the initial request made
				// below.
				model.apiListSpecTop(new Model.ListSpecDate_Callback()
				{
					@Override
					public void onCompleted(final boolean success, final ArrayList<SpecDate> list)
					{
						// Skipping the work when detached avoids touching views, strings or
						// dialogs of a fragment that is gone.
						if (isAdded())
						{
							swipe_refresh.setRefreshing(false);

							// On failure the previous list stays on screen and an alert is shown.
							// The initial load below shows no alert in the same case.
							if (success && list != null)
							{
								specDates = list;

								updateInterface();

								((ListeSpecDateAdapter) listView.getAdapter()).updateList(list);
							}
							else dialogAlert(R.string.desole, R.string.error_connection);
						}
					}
				});
			}
		});
		// Measuring first lets getProgressCircleDiameter return a real size before layout; if it
		// is still 0, the fallback offsets are used, given in dp. With density 2 and a diameter of
		// 80 px, the circle starts at -80 px and ends at (100 - 80) / 2 = 10 px, centred within a
		// 50 dp band.
		swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		if (swipe_refresh.getProgressCircleDiameter() > 0)
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
		else swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));

		// on affiche la progression si rien en cache
		if (specDates == null)
		{
			// updateInterface is not called here, so the empty-state text keeps its layout default
			// while loading.
			progressBar.setVisibility(View.VISIBLE);
		}
		else updateInterface(view);

		// on requete pour mettre à jour la liste
		model.apiListSpecTop(new Model.ListSpecDate_Callback()
		{
			@Override
			public void onCompleted(final boolean success, final ArrayList<SpecDate> list)
			{
				// si le fragment n'est plus attaché, on ne fait rien
				if (isAdded())
				{
					// The progress bar is hidden before updateInterface runs, so the empty-state
					// text can appear if the result is empty.
					progressBar.setVisibility(View.GONE);

					// On failure the interface is still refreshed, so the empty message shows once
					// the progress bar is gone.
					if (success && list != null)
					{
						specDates = list;

						// update interface
						updateInterface();

						((ListeSpecDateAdapter) listView.getAdapter()).updateList(list);
					}
					else updateInterface();
				}
			}
		});

		return view;
	}

	private void updateInterface()
	{
		// getView is null before the view exists or after it is destroyed; the call is then
		// skipped.
		if (getView() != null) updateInterface(getView());
	}

	private void updateInterface(final View view)
	{
		// récupérer le nombre de spectacles
		final int nb_spec = specDates != null ? specDates.size() : 0;

		final TextView zero_spec = (TextView) view.findViewById(R.id.zero_spec);
		// The empty text is shown only when there are no items and no load is in progress. For
		// example, 0 items with the progress bar GONE gives VISIBLE.
		if (zero_spec != null) zero_spec.setVisibility((nb_spec > 0 || progressBar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);

		// An empty subtitle is set for no items, the singular form for exactly one, and the plural
		// form otherwise.
		if (nb_spec == 0)
		{
			actionbar_setSubtitle(view, "");
		}
		else if (nb_spec == 1) actionbar_setSubtitle(view, "1 spectacle");
		else actionbar_setSubtitle(view, nb_spec + " spectacles");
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
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void scrollToTop()
	{
		// listView is set in onCreateView, so this should be called only once the view has been
		// created.
		listView.smoothScrollToPosition(0);
	}

	// adapter de liste de spectacles
	private class ListeSpecDateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		private Context context;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		private ArrayList<SpecDate> list;

		ListeSpecDateAdapter(final Context context, final ArrayList<SpecDate> list)
		{
			this.context = context;
			// A copy is made so later changes to the caller's list do not alter the rows shown.
			this.list = list != null ? new ArrayList<>(list) : null;
			inflater = LayoutInflater.from(context); // will be used in getView method to inflate the layout.
			imageLoader = new ImageLoader(context);
		}

		@Override
		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public SpecDate getItem(final int position)
		{
			// A position beyond the list yields null, which onItemClick uses to ignore the tap.
			return list != null && position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(final int position)
		{
			return list != null && position < list.size() ? list.get(position).getId() : 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			ViewHolder holder = null;

			// si la cellule est vide, on la créée
			if (convertView == null)
			{
				// The row is inflated without a parent, so it gets no layout params from the
				// ListView.
				convertView = inflater.inflate(R.layout.item_spectacles, null);

				// on récupère les vues de la cellule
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

				// Storing the holder on the row lets recycled rows skip the findViewById lookups.
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The list is used directly here; this relies on getCount limiting positions to the
			// list size.
			final SpecDate specDate = list.get(position);

			final Spectacle spec = specDate.getSpectacle();
			holder.title.setText(spec.getTitre());
			holder.description.setText(spec.getGenre_etendu(context));

			// image
			if (spec.getImage() != null && spec.getImage().length() > 0)
			{
				// Clearing the image first keeps a recycled row from showing the previous
				// spectacle's picture while the new one loads.
				holder.picto.setImageBitmap(null);
				imageLoader.DisplayImage(spec.getImage(), holder.picto, false);
			}
			else holder.picto.setImageResource(R.drawable.non_dispo);

			// période
			holder.periode.setText(spec.getPeriode(model.getUser() != null));

			// notes
			double note = spec.getNote();
			// Star k is grey below k-0.5, half from k-0.5 up to k, and full from k. For a note of
			// 3.7, stars 1 to 3 are full, star 4 is half and star 5 is grey.
			if (note < 0.5) holder.star1.setImageResource(R.drawable.stargrey);
			else if (note >= 0.5 && note < 1) holder.star1.setImageResource(R.drawable.starhalf);
			else holder.star1.setImageResource(R.drawable.star);
			if (note < 1.5) holder.star2.setImageResource(R.drawable.stargrey);
			else if (note >= 1.5 && note < 2) holder.star2.setImageResource(R.drawable.starhalf);
			else holder.star2.setImageResource(R.drawable.star);
			if (note < 2.5) holder.star3.setImageResource(R.drawable.stargrey);
			else if (note >= 2.5 && note < 3) holder.star3.setImageResource(R.drawable.starhalf);
			else holder.star3.setImageResource(R.drawable.star);
			if (note < 3.5) holder.star4.setImageResource(R.drawable.stargrey);
			else if (note >= 3.5 && note < 4) holder.star4.setImageResource(R.drawable.starhalf);
			else holder.star4.setImageResource(R.drawable.star);
			if (note < 4.5) holder.star5.setImageResource(R.drawable.stargrey);
			else if (note >= 4.5 && note < 5) holder.star5.setImageResource(R.drawable.starhalf);
			else holder.star5.setImageResource(R.drawable.star);

			// nb votes
			holder.nb_notes.setText(spec.getNb_votes() > 0 ? "(" + spec.getNb_votes() + ")" : "");

			return convertView;
		}

		private class ViewHolder
		{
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

		// mettre à jour la liste
		private void updateList(final ArrayList<SpecDate> list)
		{
			// The list is copied and the ListView is told to redraw its rows.
			this.list = list != null ? new ArrayList<>(list) : null;
			notifyDataSetChanged();
		}

		// click sur une cellule de liste
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			if (isAdded())
			{
				// getItem returns null for a stale position, in which case nothing is opened.
				final SpecDate specDate = getItem(position);
				if (specDate != null)
				{
					// intent
					final Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);

					// intent_detail_spectacle
					intent.putExtra("detail_spectacle", specDate.getId());

					// The transition override must follow startActivity to apply to this launch.
					startActivity(intent);

					// animation activité
					getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			}
		}
	}
}
