/*
 * Shows a list of show dates for one of three selections, picked through a three-segment header
 * above the list. The selected segment lives in segmentValue, which is saved across recreation and
 * mapped by selectionNameFromSegment to the name passed to the model. Each time a segment is
 * chosen, cached dates are shown first and then a network request through
 * model.apiListSpecSelection replaces them when it succeeds. The fragment's specDates field feeds
 * the subtitle and the empty-state text, while the inner adapter keeps its own copy of the list
 * for the rows. Pull-to-refresh repeats the request, and tapping a row opens
 * DetailSpectacleActivity with that date's id.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.SpecDate;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeSpecSelectionFragment extends ParentFragment
{
    // Extras
    public static final String EXTRA_INT_SEGMENT_VALUE = "segment_value";

    // Interface elements
    private ListView listView;
    /**
     * Set in onCreateView; updateInterface reads its visibility, so it must exist before
     * updateInterface runs.
     */
    private ProgressBar progressBar;
    private TextView segment1, segment2, segment3;

	// Datas
	private ArrayList<SpecDate> specDates;
    /**
     * Index of the active segment: 0, 1 or 2, written only by the segment click handlers and by
     * onCreate from the saved state.
     */
    private int segmentValue;

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
  public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restores the segment written by onSaveInstanceState, so a recreated fragment reopens
            // on the same selection and reads the matching cache.
            segmentValue = savedInstanceState.getInt(EXTRA_INT_SEGMENT_VALUE, 0);
        }
        else
        {
            segmentValue = 0;
        }
        // Loading the cache here lets onCreateView build the adapter with data already present,
        // before any network answer arrives.
        specDates = model.getListSpecSelectionFromCache(selectionNameFromSegment());
	}
	
	/**
	 * Set the layout
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.list_spec_selection, container, false);
		// Titre de l'actionbar
		actionbar_setTitle(view, getString(R.string.menu_item_selection));
		listView  = (ListView) view.findViewById(R.id.list_spec);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Liens du header
        View headerView = getLayoutInflater().inflate(R.layout.header_spec_selection, null);
		segment1 = (TextView) headerView.findViewById(R.id.segment1);
		segment2 = (TextView) headerView.findViewById(R.id.segment2);
        segment3 = (TextView) headerView.findViewById(R.id.segment3);
        // All three click handlers follow one order: set the segment, restyle the header, swap in
        // that selection's cached list, refresh the subtitle, then ask the network. Clicking the
        // segment that is already active does nothing, so no duplicate request is sent.
        segment1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                if (segmentValue != 0)
                {
                    segmentValue = 0;
                    updateSegment();
                    specDates = model.getListSpecSelectionFromCache(selectionNameFromSegment());
                    ((ListeSpecDateAdapter)((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(specDates);
                    updateInterface();
                    requestUpdate();
				}
			}
		});
        segment2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (segmentValue != 1)
                {
                    segmentValue = 1;
                    updateSegment();
                    specDates = model.getListSpecSelectionFromCache(selectionNameFromSegment());
                    ((ListeSpecDateAdapter)((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(specDates);
                    updateInterface();
                    requestUpdate();
				}
 			}
		});
        segment3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (segmentValue != 2)
                {
                    segmentValue = 2;
                    updateSegment();
                    specDates = model.getListSpecSelectionFromCache(selectionNameFromSegment());
                    ((ListeSpecDateAdapter)((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(specDates);
                    updateInterface();
                    requestUpdate();
				}
 			}
		});
        updateSegment();
        // The header goes in before setAdapter, and ListView then wraps the adapter in a
        // HeaderViewListAdapter; that is why every later update unwraps it with getWrappedAdapter.
        // Passing false makes the header row unselectable, so item clicks only come from data
        // rows.
        listView.addHeaderView(headerView, null, false);
		// On ajoute l'adapter
		final ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), specDates);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Unlike requestUpdate, this always hides the refresh spinner and shows an alert
                // on failure; on success it replaces both the field and the adapter's copy.
                model.apiListSpecSelection(selectionNameFromSegment(), new Model.ListSpecDate_Callback()
                {
                    @Override
                    public void onCompleted(boolean success, ArrayList<SpecDate> specDates)
                    {
                        if (isAdded())
                        {
                            swipeRefreshLayout.setRefreshing(false);
                            if (success
                                && specDates != null)
                            {
                                ListeSpecSelectionFragment.this.specDates = specDates;
                                updateInterface();
                                ((ListeSpecDateAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateList(specDates);
                            }
                            else
                            {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });
        // Measuring with unspecified sizes gives the layout a progress circle diameter before any
        // layout pass, so the offsets below can be computed now.
        swipeRefreshLayout.measure(0, 0);
        if (swipeRefreshLayout.getProgressCircleDiameter() > 0)
        {
            // Starts the circle one diameter above the top, hidden, and stops it centered in a
            // 50dp band. Example: density 2 and diameter 80px give an end offset of (100 - 80) / 2
            // = 10px.
            swipeRefreshLayout.setProgressViewOffset(false,
                -swipeRefreshLayout.getProgressCircleDiameter(),
                (int)((50 * getScreenDensity() - swipeRefreshLayout.getProgressCircleDiameter()) / 2));
        }
        else
        {
            // Fallback when no diameter is known: start 40dp above the top and stop 5dp below it.
            swipeRefreshLayout.setProgressViewOffset(false,
                (int)(-40 * getScreenDensity()),
                (int)(5 * getScreenDensity()));
        }
        // With cached rows the subtitle can be shown at once; with none, requestUpdate below shows
        // the progress bar instead.
        if (specDates != null
            && specDates.size() > 0)
        {
            updateInterface(view);
        }
        requestUpdate();
		return view;
	}
    
    /**
	 * Request data update
	 */
    private void requestUpdate()
    {
        // The spinner only covers an empty list; cached rows stay visible while the request runs.
        if (specDates == null || specDates.size() == 0) showProgressBar();
        // Captures the segment asked for, so an answer for an older segment is dropped. Example:
        // tapping segment 1 then segment 2 before the first reply arrives makes that reply fail
        // the check below, because segmentValue is then 2.
        final int requestedSegment = segmentValue;
        model.apiListSpecSelection(selectionNameFromSegment(), new Model.ListSpecDate_Callback()
        {
            @Override
            public void onCompleted(boolean success, ArrayList<SpecDate> specDates)
            {
                // isAdded guards against a reply arriving after the fragment left its activity,
                // when views and resources can no longer be used.
                if (isAdded() && requestedSegment == segmentValue)
                {
                    progressBar.setVisibility(View.GONE);
                    if (success && specDates != null)
                    {
                        ListeSpecSelectionFragment.this.specDates = specDates;
                        updateInterface();
                        ((ListeSpecDateAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateList(specDates);
                    }
                    else
                    {
                        // On failure the cached list is kept; updateInterface runs again because
                        // the progress bar is now gone, which may reveal the empty-state text.
                        updateInterface();
                    }
                }
            }
        });
    }
    
    /**
	 * Show activity progress bar
	 */
    private void showProgressBar()
    {
        // Hiding the empty-state text while loading keeps it from showing alongside the spinner.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		if (getView() != null)
        {
            TextView textView = ((TextView)getView().findViewById(R.id.zero_spec));
            if (textView != null) textView.setVisibility(View.GONE);
		}
    }
    
    @SuppressWarnings("deprecation")
	private void setBackgroundResource(View v, int resource)
    {
        // The saved padding is re-applied after the background change on these older versions; on
        // Lollipop and later the call is made alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Ne pas enlever le padding quand on fait un setBackgroundResource
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom = v.getPaddingBottom();
            v.setBackgroundResource(resource);
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        else
        {
        	v.setBackgroundResource(resource);
        }
    }
    
    /**
     * Exactly one segment gets its active drawable and white text; the other two get the inactive
     * drawable and the R.color.read text color. Any value other than 0 or 1 styles segment 3 as
     * active.
     */
    private void updateSegment()
    {
        if (segmentValue == 0)
        {
            segment1.setBackgroundResource(R.drawable.segment_left_active);
            segment1.setTextColor(0xFFFFFFFF);
            // Only the center segment goes through the padding-keeping helper; the left and right
            // segments call the view method directly.
            setBackgroundResource(segment2, R.drawable.segment_center);
            segment2.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
            segment3.setBackgroundResource(R.drawable.segment_right);
            segment3.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
        }
        else if (segmentValue == 1)
        {
            segment1.setBackgroundResource(R.drawable.segment_left);
            segment1.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
            setBackgroundResource(segment2, R.drawable.segment_center_active);
            segment2.setTextColor(0xFFFFFFFF);
            segment3.setBackgroundResource(R.drawable.segment_right);
            segment3.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
        }
        else
        {
            segment1.setBackgroundResource(R.drawable.segment_left);
            segment1.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
            setBackgroundResource(segment2, R.drawable.segment_center);
            segment2.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
            segment3.setBackgroundResource(R.drawable.segment_right_active);
            segment3.setTextColor(0xFFFFFFFF);
        }
    }
    
    /**
     * Maps the segment index to the selection name used for both the cache lookup and the API
     * call; any other value returns an empty string.
     */
    private String selectionNameFromSegment()
    {
        if (segmentValue == 0)
        {
            return "DECOUVRIR";
        }
        else if (segmentValue == 1)
        {
            return "ENCOURAGER";
        }
        else if (segmentValue == 2)
        {
            return "NEPASLOUPER";
        }
        return "";
    }
    
    /**
     * Does nothing when the view is gone, which can happen when a callback arrives after
     * onDestroyView.
     */
    private void updateInterface()
    {
        if (getView() != null)
        {
            updateInterface(getView());
        }
    }
    
    private void updateInterface(View view)
	{
        // A null list counts as zero rows.
        int count = specDates != null ? specDates.size() : 0;
        TextView textView = ((TextView)view.findViewById(R.id.zero_spec));
        // The empty-state text shows only when there are no rows and no load is in progress.
        if (textView != null) textView.setVisibility(
            count > 0 || progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		// Example subtitles: 0 rows gives an empty subtitle, 1 gives "1 spectacle", 12 gives "12
		// spectacles".
		if (count == 0)
		{
			actionbar_setSubtitle(view, "");
		}
		else if (count == 1)
		{
			actionbar_setSubtitle(view, "1 spectacle");
		}
		else
		{
			actionbar_setSubtitle(view, count+" spectacles");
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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt(EXTRA_INT_SEGMENT_VALUE, segmentValue);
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
		// Position 0 is the header row, so this scrolls to the very top, segments included.
		listView.smoothScrollToPosition(0);
	}
	
	/**
	 * Serves as both the data adapter and the row click listener, and reads the enclosing
	 * fragment's listView, model and activity.
	 */
	private class ListeSpecDateAdapter
    extends BaseAdapter
    implements AdapterView.OnItemClickListener
	{
		/**
		 * A copy of the list handed in, so later reassignments of the fragment's specDates field
		 * do not change the rows until updateList is called.
		 */
		private ArrayList<SpecDate> list;
		private LayoutInflater inflater = null;
		private ImageLoader imageLoader;
		private Context context;

        /**
		 * Constructeur de l'adapteur : on garde en mémoire la liste et le imageLoader
		 * @param context
		 * @param list
		 */
		ListeSpecDateAdapter(Context context, ArrayList<SpecDate> list)
		{
			this.context = context;
            // new ArrayList copies the element references into a separate list; a null input stays
            // null and getCount then reports zero rows.
            this.list = list != null ? new ArrayList<SpecDate>(list) : null;
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);
		}
        
        /*
		Tag personnalise pour gagner du temps lors du findViewById
		 */
		private class ViewHolder
        {
			TextView title, description, periode, nb_notes;
			ImageView picto, star1, star2, star3, star4, star5;
		}

		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		public SpecDate getItem(int position)
		{
			// Returns null for positions past the end, which onItemClick relies on to ignore bad
			// positions.
			return list != null && position<list.size() ? list.get(position) : null;
		}

		public long getItemId(int position)
		{
			// Falls back to id 0 when there is no list or the position is out of range.
			return list != null && position<list.size() ? list.get(position).getId() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			ViewHolder holder;

			// A new row view is inflated only when there is none to recycle; its ViewHolder caches
			// the child views on the tag so recycled rows skip the findViewById calls.
			if (vi == null)
			{
				vi = inflater.inflate(R.layout.item_spectacles, null);
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.title);
				holder.description = (TextView) vi.findViewById(R.id.description);
				holder.picto = (ImageView) vi.findViewById(R.id.picto);
				holder.periode = (TextView) vi.findViewById(R.id.periode);
                holder.star1 = (ImageView) vi.findViewById(R.id.star1);
                holder.star2 = (ImageView) vi.findViewById(R.id.star2);
                holder.star3 = (ImageView) vi.findViewById(R.id.star3);
                holder.star4 = (ImageView) vi.findViewById(R.id.star4);
                holder.star5 = (ImageView) vi.findViewById(R.id.star5);
                holder.nb_notes = (TextView) vi.findViewById(R.id.nb_notes);
				vi.setTag(holder);
			}
			else holder = (ViewHolder) vi.getTag();

            // Version liste de spectacles
            Spectacle spectacle = list.get(position).getSpectacle();
			holder.title.setText(spectacle.getTitre());
			holder.description.setText(spectacle.getGenre_etendu(context));
            if (spectacle.getImage() != null
                && spectacle.getImage().length() > 0)
            {
                // Clearing the picture first keeps a recycled row from showing the previous row's
                // image until DisplayImage sets the new one.
                holder.picto.setImageBitmap(null);
                imageLoader.DisplayImage(spectacle.getImage(), holder.picto, false);
            }
            else holder.picto.setImageResource(R.drawable.non_dispo);
			// The period text depends on whether model.getUser() returns a user.
			holder.periode.setText(spectacle.getPeriode(model.getUser() != null));
            // Star k is grey below k - 0.5, half from k - 0.5 up to k, and full at k or above.
            // Example: a note of 3.7 gives three full stars, a half fourth star (3.5 ≤ 3.7 < 4.0)
            // and a grey fifth star (below 4.5).
            double note = spectacle.getNote();
            if (note < 0.5) holder.star1.setImageResource(R.drawable.stargrey);
            else if (note >= 0.5 && note < 1.0) holder.star1.setImageResource(R.drawable.starhalf);
            else holder.star1.setImageResource(R.drawable.star);
            if (note < 1.5) holder.star2.setImageResource(R.drawable.stargrey);
            else if (note >= 1.5 && note < 2.0) holder.star2.setImageResource(R.drawable.starhalf);
            else holder.star2.setImageResource(R.drawable.star);
            if (note < 2.5) holder.star3.setImageResource(R.drawable.stargrey);
            else if (note >= 2.5 && note < 3.0) holder.star3.setImageResource(R.drawable.starhalf);
            else holder.star3.setImageResource(R.drawable.star);
            if (note < 3.5) holder.star4.setImageResource(R.drawable.stargrey);
            else if (note >= 3.5 && note < 4.0) holder.star4.setImageResource(R.drawable.starhalf);
            else holder.star4.setImageResource(R.drawable.star);
            if (note < 4.5) holder.star5.setImageResource(R.drawable.stargrey);
            else if (note >= 4.5 && note < 5.0) holder.star5.setImageResource(R.drawable.starhalf);
            else holder.star5.setImageResource(R.drawable.star);
            // The vote count is shown in parentheses only when positive: 14 votes gives "(14)",
            // zero gives an empty text.
            holder.nb_notes.setText(spectacle.getNb_votes() > 0 ? "("+spectacle.getNb_votes()+")" : "");
			return vi;
		}
        
        /**
		 * Mise à jour de la liste de l'adapter
		 * @param d
		 */
		private void updateList(ArrayList<SpecDate> d)
		{
			// Copies the new list, as the constructor does, then notifyDataSetChanged makes the
			// ListView redraw its rows.
			this.list = d != null ? new ArrayList<SpecDate>(d) : null;
			this.notifyDataSetChanged();
		}
        
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (isAdded())
            {
                // ListView positions count the header row, so the header count is subtracted to
                // get the data index. Example: with one header, clicked position 1 maps to item 0.
                SpecDate specDate = getItem(position-listView.getHeaderViewsCount());
                if (specDate != null)
                {
                    // Lancement d'une nouvelle activité qui affiche le détail du spectacle sélectionné
                    Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);
                    // Only the date's id is passed; the detail activity reads it under the key
                    // "detail_spectacle".
                    intent.putExtra("detail_spectacle", specDate.getId());
                    startActivity(intent);
                    // Must follow startActivity to apply these enter and exit animations to that
                    // transition.
                    getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            }
        }
	}
}
