/*
 * Shows the shows whose dates fall in one of two segments, grouped by date in an expandable list,
 * with the segment picked from two header tabs. onCreate loads the cached list for the saved
 * segment, and onCreateView builds the list from it, then asks the model for fresh data. Each
 * fetch, whether from the first display, a tab switch or a swipe-to-refresh, ends in a callback
 * that replaces specDates, rebuilds dateWithSpecs through datesFromSpecDate, pushes a copy to the
 * adapter and re-expands every group. The callbacks share segmentValue with the tab listeners and
 * drop any answer that belongs to the segment no longer shown.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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

public final class ListeSpecPremiereFragment extends ParentFragment
{
    /**
     * Keys in the saved-state bundle: the selected segment, and the first visible flat list
     * position, which counts the header row and is restored in onCreateView.
     */
    public final static String EXTRA_INT_SEGMENT_VALUE = "segment_value";
    public final static String EXTRA_INT_FIRST_VISIBLE = "first_visible";

    // instances
    private ExpandableListView listView;
    /**
     * Header tabs; updateSegment keeps their look in step with segmentValue.
     */
    private TextView segment1;
    private TextView segment2;
    /**
     * Visible only while a fetch runs with nothing to show; updateInterface reads its visibility
     * to decide whether the empty message appears.
     */
    private ProgressBar progressBar;

    /**
     * Flat list from the model and its grouping by date; every place that replaces specDates
     * rebuilds dateWithSpecs right after, so the two always describe the same data.
     */
    private ArrayList<SpecDate> specDates;
    private ArrayList<DateWithSpec> dateWithSpecs;

    /**
     * Chooses which cache and which API call are used, and lets late callbacks see that the user
     * has switched tabs.
     */
    private int segmentValue; // 0 = premieres, 1 = dernieres

    public ListeSpecPremiereFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fresh start always opens on segment 0; only a restored state can pick segment 1.
        if (savedInstanceState != null)
            segmentValue = savedInstanceState.getInt(EXTRA_INT_SEGMENT_VALUE, 0);
        else
            segmentValue = 0;

        // Loading from the cache here, before any view exists, lets the first layout show data at
        // once; a null cache gives an empty group list.
        if (segmentValue == 0)
            specDates = model.getListSpecPremiereFromCache();
        else
            specDates = model.getListSpecDerniereFromCache();

        dateWithSpecs = datesFromSpecDate(specDates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list_spec_premiere, container, false);
        actionbar_setTitle(view, getString(R.string.menu_item_prem));

        // Hiding the group indicator removes the expand arrow; groups are kept open by expandGroup
        // and by onGroupClick.
        listView = (ExpandableListView) view.findViewById(R.id.list_spec);
        listView.setGroupIndicator(null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // header
        View header = getLayoutInflater().inflate(R.layout.header_spec_premiere, null);
        segment1 = (TextView) header.findViewById(R.id.segment1);
        segment2 = (TextView) header.findViewById(R.id.segment2);

        segment1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the tab that is already active does nothing, so no reload is started.
                if (segmentValue != 0)
                {
                    // segmentValue changes before the fetch so callbacks still running for the
                    // other segment fail their segment check and return.
                    segmentValue = 0;
                    updateSegment();

                    specDates = model.getListSpecPremiereFromCache();
                    dateWithSpecs = datesFromSpecDate(specDates);
                    ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);

                    // ouvrir tous les groupes
                    for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                        listView.expandGroup(i);

                    // The subtitle shows the cached count first; requestUpdate then shows the
                    // progress bar only if that cache was empty.
                    updateInterface();
                    requestUpdate();
                }
            }
        });

        segment2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (segmentValue != 1)
                {
                    segmentValue = 1;
                    updateSegment();

                    specDates = model.getListSpecDerniereFromCache();
                    dateWithSpecs = datesFromSpecDate(specDates);
                    ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);

                    // ouvrir tous les groupes
                    for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                        listView.expandGroup(i);

                    updateInterface();
                    requestUpdate();
                }
            }
        });
        // Paints the tabs for the segment restored in onCreate.
        updateSegment();

        // ajouter votre header à votre liste
        listView.addHeaderView(header, null, false);

        // on crée notre adapter à la list view
        ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), dateWithSpecs);
        listView.setAdapter(adapter);
        // The adapter also handles clicks: it keeps expanded groups from collapsing and opens a
        // show's detail screen.
        listView.setOnGroupClickListener(adapter);
        listView.setOnChildClickListener(adapter);

        // ouvrir tous les groupes
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
            listView.expandGroup(i);

        // Restores the flat position saved by onSaveInstanceState; it applies only after the
        // adapter and expansions are in place.
        if (savedInstanceState != null) // restore scroll
            listView.setSelection(savedInstanceState.getInt(EXTRA_INT_FIRST_VISIBLE, 0));

        // swipe to refresh
        final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The request is chosen by the segment shown at the time of the swipe.
                if (segmentValue == 0) // premieres
                {
                    model.apiListSpecPremiere(new Model.ListSpecDate_Callback()
                    {
                        @Override
                        public void onCompleted(boolean noerrors, ArrayList<SpecDate> list)
                        {
                            // The fragment may have left its activity before the answer arrives;
                            // its views and dialogs must not be touched then.
                            if (isAdded() == false)
                                return;

                            // The spinner stops before the segment check, so it never stays
                            // spinning after a tab switch.
                            swipe_refresh.setRefreshing(false);

                            // An answer for a segment no longer shown is discarded so it cannot
                            // overwrite the other segment's list.
                            if (segmentValue != 0)
                                return;

                            // On failure the current list stays and an alert is shown; only a
                            // successful answer replaces the data.
                            if (noerrors == false || list == null)
                                dialogAlert(R.string.desole, R.string.error_connection);
                            else
                            {
                                specDates = list;
                                dateWithSpecs = datesFromSpecDate(specDates);

                                updateInterface();

                                ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);

                                // ouvrir tous les groupes
                                for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                                    listView.expandGroup(i);
                            }
                        }
                    });
                }
                else // dernieres
                {
                    model.apiListSpecDerniere(new Model.ListSpecDate_Callback()
                    {
                        @Override
                        public void onCompleted(boolean noerrors, ArrayList<SpecDate> list)
                        {
                            if (isAdded() == false)
                                return;

                            swipe_refresh.setRefreshing(false);

                            // Same stale-answer check as above, for segment 1.
                            if (segmentValue != 1)
                                return;

                            if (noerrors == false || list == null)
                                dialogAlert(R.string.desole, R.string.error_connection);
                            else
                            {
                                specDates = list;
                                dateWithSpecs = datesFromSpecDate(specDates);

                                updateInterface();

                                ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);

                                // ouvrir tous les groupes
                                for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                                    listView.expandGroup(i);
                            }
                        }
                    });
                }
            }
        });
        // Measuring first lets getProgressCircleDiameter return a size. With it, the circle starts
        // hidden one diameter above the top and ends centred in a 50 dp band: at density 2 with an
        // 80 px circle the end is (100 − 80) / 2 = 10 px. Without it, fixed values are used: −40
        // dp to 5 dp, so −80 px to 10 px at density 2.
        swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (swipe_refresh.getProgressCircleDiameter() > 0)
        {
            swipe_refresh.setProgressViewOffset(false,
                    -swipe_refresh.getProgressCircleDiameter(),
                    (int) ((50.0 * (double) getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        }
        else
        {
            swipe_refresh.setProgressViewOffset(false,
                    (int) (-40.0 * (double) getScreenDensity()),
                    (int) (5.0 * (double) getScreenDensity()));
        }

        // update
        if (specDates != null && specDates.size() > 0)
            updateInterface(view);
        // A fetch always runs, even when the cache had data, so the cached list is replaced by
        // fresh data.
        requestUpdate();

        return view;
    }

    private void requestUpdate()
    {
        // The progress bar appears only when there is nothing to show, so a refresh over cached
        // data stays silent.
        if (specDates == null || specDates.size() == 0)
            showProgressBar();

        if (segmentValue == 0) // premieres
        {
            model.apiListSpecPremiere(new Model.ListSpecDate_Callback()
            {
                @Override
                public void onCompleted(boolean noerrors, ArrayList<SpecDate> list)
                {
                    if (isAdded() == false)
                        return;

                    // Returning here leaves the progress bar to the request started for the
                    // segment now shown.
                    if (segmentValue != 0)
                        return;

                    progressBar.setVisibility(View.GONE);

                    // On failure the old list is kept without an alert, unlike swipe-to-refresh;
                    // updateInterface still runs so the empty message can appear now that the bar
                    // is hidden.
                    if (noerrors == false || list == null)
                        updateInterface();
                    else
                    {
                        specDates = list;
                        dateWithSpecs = datesFromSpecDate(specDates);

                        // Reads the new specDates, so the subtitle count and empty message match
                        // the list handed to the adapter next.
                        updateInterface();

                        // ouvrir tous les groupes
                        ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);
                        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                            listView.expandGroup(i);
                    }
                }
            });
        }
        else // dernieres
        {
            model.apiListSpecDerniere(new Model.ListSpecDate_Callback()
            {
                @Override
                public void onCompleted(boolean noerrors, ArrayList<SpecDate> list)
                {
                    if (isAdded() == false)
                        return;

                    if (segmentValue != 1)
                        return;

                    progressBar.setVisibility(View.GONE);

                    // Segment 1 version of the failure branch above: no alert, only the empty
                    // message and subtitle are refreshed.
                    if (noerrors == false || list == null)
                        updateInterface();
                    else
                    {
                        specDates = list;
                        dateWithSpecs = datesFromSpecDate(specDates);

                        updateInterface();

                        // ouvrir tous les groupes
                        ((ListeSpecDateAdapter) listView.getExpandableListAdapter()).updateList(dateWithSpecs);
                        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
                            listView.expandGroup(i);
                    }
                }
            });
        }
    }

    /**
     * Hides the empty message while loading, so "nothing found" and the spinner never show
     * together.
     */
    private void showProgressBar()
    {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        if (getView() != null)
        {
            TextView zero_spec = (TextView) getView().findViewById(R.id.zero_spec);
            if (zero_spec != null)
                zero_spec.setVisibility(View.GONE);
        }
    }

    /**
     * The active tab gets the filled background and white text, and the other tab the plain
     * background and the read color.
     */
    private void updateSegment()
    {
        if (segmentValue == 0)
        {
            segment1.setBackgroundResource(R.drawable.segment_left_active);
            segment1.setTextColor(Color.WHITE);

            segment2.setBackgroundResource(R.drawable.segment_right);
            segment2.setTextColor(ContextCompat.getColor(getContext(), R.color.read));
        }
        else
        {
            segment1.setBackgroundResource(R.drawable.segment_left);
            segment1.setTextColor(ContextCompat.getColor(getContext(), R.color.read));

            segment2.setBackgroundResource(R.drawable.segment_right_active);
            segment2.setTextColor(Color.WHITE);
        }
    }

    private void updateInterface()
    {
        if (getView() != null)
            updateInterface(getView());
    }

    private void updateInterface(View view)
    {
        // The empty message shows only when the count is 0 and no load is in progress. The
        // subtitle gives the count, for example 1 gives "1 spectacle", 3 gives "3 spectacles" and
        // 0 gives an empty subtitle.
        int count = specDates != null ? specDates.size() : 0;

        TextView zero_spec = (TextView) view.findViewById(R.id.zero_spec);
        if (zero_spec != null)
            zero_spec.setVisibility(count > 0 || progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        if (count == 0)
            actionbar_setSubtitle(view, "");
        else
        {
            if (count == 1)
                actionbar_setSubtitle(view, "1 spectacle");
            else
                actionbar_setSubtitle(view, count + " spectacles");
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
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(EXTRA_INT_SEGMENT_VALUE, segmentValue);
        // getFirstVisiblePosition is a flat position that counts the header row, matching the
        // setSelection call on restore.
        savedInstanceState.putInt(EXTRA_INT_FIRST_VISIBLE, listView.getFirstVisiblePosition());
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

    /**
     * Position 0 is the header row, so this scrolls to the very top, tabs included.
     */
    public void scrollToTop()
    {
        listView.smoothScrollToPosition(0);
    }

    /**
     * Groups shows by equal date strings, keeping dates in order of first appearance and shows in
     * input order within each date. For example, entries (A,s1), (B,s2), (A,s3) give groups
     * A:[s1,s3] and B:[s2]. A null input gives an empty list, never null. Each entry scans the
     * groups built so far, so the cost grows with entries times distinct dates.
     */
    private ArrayList<DateWithSpec> datesFromSpecDate(ArrayList<SpecDate> specDates)
    {
        ArrayList<DateWithSpec> dateWithSpecs = new ArrayList<DateWithSpec>();
        if (specDates == null)
            return dateWithSpecs;

        for (SpecDate specDate : specDates)
        {
            DateWithSpec spec = null;
            for (DateWithSpec datespec : dateWithSpecs)
            {
                if (specDate.getDate().equals(datespec.date))
                {
                    spec = datespec;
                    break;
                }
            }

            if (spec == null)
            {
                spec = new DateWithSpec(specDate.getDate());
                dateWithSpecs.add(spec);
            }

            spec.spectacles.add(specDate.getSpectacle());
        }

        return dateWithSpecs;
    }

    /**
     * One expandable group: a date string and the shows that have it.
     */
    private class DateWithSpec
    {
        String date;
        ArrayList<Spectacle> spectacles;

        public DateWithSpec(String date)
        {
            this.date = date;
            spectacles = new ArrayList<Spectacle>();
        }
    }

    /**
     * Definition de l'adapter
     */
    private class ListeSpecDateAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
    {
        /**
         * Holds its own copy of the group list, replaced only through updateList, so the
         * fragment's later changes to dateWithSpecs do not reach the list view until pushed.
         */
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<DateWithSpec> list;
        private ImageLoader imageLoader;

        /*
         * CONSTRUCTEUR
         */
        //-------------
        public ListeSpecDateAdapter(Context context, ArrayList<DateWithSpec> list)
        {
            this.context = context;
            // A shallow copy: the outer list is new, but the DateWithSpec objects are shared with
            // the fragment.
            if (list != null)
                this.list = new ArrayList<DateWithSpec>(list);
            else
                this.list = null;

            this.inflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getGroupCount()
        {
            return this.list != null ? this.list.size() : 0 ;
        }

        @Override
        public DateWithSpec getGroup(int groupPosition)
        {
            // Positions past the end return null rather than throwing; getGroupView then returns
            // no view.
            if (this.list == null || groupPosition >= this.list.size())
                return null;
            return this.list.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            if (this.list == null || groupPosition >= this.list.size())
                return 0;

            DateWithSpec dateWithSpec = this.list.get(groupPosition);
            return dateWithSpec.spectacles != null ? dateWithSpec.spectacles.size() : 0 ;
        }

        @Override
        public Spectacle getChild(int groupPosition, int childPosition)
        {
            if (this.list == null || groupPosition >= this.list.size())
                return null;

            DateWithSpec dateWithSpec = this.list.get(groupPosition);
            if (dateWithSpec.spectacles == null ||
                    childPosition >= dateWithSpec.spectacles.size())
                return null;
            return dateWithSpec.spectacles.get(childPosition);
        }

        /**
         * Group and child ids are their positions, so a child id is unique only within its group.
         */
        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        //----------
        class GroupViewHolder
        {
            TextView titre;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            GroupViewHolder holder;

            // A null group, meaning a position out of range, yields no view.
            DateWithSpec dateWithSpec = getGroup(groupPosition);
            if (dateWithSpec == null)
                return null;

            // Rows are recycled: a new row is inflated and its holder stored in the tag only when
            // no convertView is supplied.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_spec_date_group, null);

                holder = new GroupViewHolder();
                holder.titre = (TextView) convertView.findViewById(R.id.titre);
                convertView.setTag(holder);
            }
            else
                holder = (GroupViewHolder) convertView.getTag();

            // The raw date string is turned into a long readable date by the model.
            holder.titre.setText(model.longDateStringFromDate(dateWithSpec.date));

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        //----------
        class ChildViewHolder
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

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            ChildViewHolder holder;

            // Out-of-range positions give a null show, and then no row view.
            Spectacle spectacle = getChild(groupPosition, childPosition);
            if (spectacle == null)
                return null;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_spectacles, null);

                holder = new ChildViewHolder();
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
            }
            else
                holder = (ChildViewHolder) convertView.getTag();


            holder.title.setText(spectacle.getTitre());
            holder.description.setText(spectacle.getGenre_etendu(context));

            // image
            if (spectacle.getImage() != null && spectacle.getImage().length() > 0)
            {
                holder.picto.setImageBitmap(null);
                imageLoader.DisplayImage(spectacle.getImage(), holder.picto, false);
            }
            else
                holder.picto.setImageResource(R.drawable.non_dispo);

            // The period text depends on whether the model currently holds a user.
            holder.periode.setText(spectacle.getPeriode(model.getUser() != null ? true : false));

            // étoiles
            double note = spectacle.getNote();

            if (note < 0.5)
                holder.star1.setImageResource(R.drawable.stargrey);
            else if (note >= 0.5 && note < 1.0)
                holder.star1.setImageResource(R.drawable.starhalf);
            else
                holder.star1.setImageResource(R.drawable.star);

            if (note < 1.5)
                holder.star2.setImageResource(R.drawable.stargrey);
            else if (note >= 1.5 && note < 2.0)
                holder.star2.setImageResource(R.drawable.starhalf);
            else
                holder.star2.setImageResource(R.drawable.star);

            if (note < 2.5)
                holder.star3.setImageResource(R.drawable.stargrey);
            else if (note >= 2.5 && note < 3.0)
                holder.star3.setImageResource(R.drawable.starhalf);
            else
                holder.star3.setImageResource(R.drawable.star);

            if (note < 3.5)
                holder.star4.setImageResource(R.drawable.stargrey);
            else if (note >= 3.5 && note < 4.0)
                holder.star4.setImageResource(R.drawable.starhalf);
            else
                holder.star4.setImageResource(R.drawable.star);

            if (note < 4.5)
                holder.star5.setImageResource(R.drawable.stargrey);
            else if (note >= 4.5 && note < 5.0)
                holder.star5.setImageResource(R.drawable.starhalf);
            else
                holder.star5.setImageResource(R.drawable.star);

            // nb votes
            holder.nb_notes.setText((spectacle.getNb_votes() > 0 ? "(" + spectacle.getNb_votes() + ")" : ""));

            return convertView;
        }

        /**
         * Mise à jour de l'adapter
         */
        //----------------
        private void updateList(ArrayList<DateWithSpec> list)
        {
            // Replaces the copy and redraws; the caller must call expandGroup again afterwards,
            // because the new groups are not expanded by this call.
            if (list != null)
                this.list = new ArrayList<DateWithSpec>(list);
            else
                this.list = null;

            notifyDataSetChanged();
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
            // Consumes clicks on expanded groups so they cannot collapse; a collapsed group
            // returns false and the list expands it.
            return parent.isGroupExpanded(groupPosition);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            // Without an attached activity, getActivity() would be unavailable for the intent and
            // transition below.
            if (isAdded() == false)
                return false;

            Spectacle spectacle = getChild(groupPosition, childPosition);
            if (spectacle != null)
            {
                Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);
                // The detail screen receives only the show id, under the "detail_spectacle" key.
                intent.putExtra("detail_spectacle", spectacle.getId() );
                startActivity(intent);
                // Must follow startActivity to apply the slide-in-from-right transition to this
                // launch.
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }

            // Returns false in every case, even after opening the detail screen.
            return false;
        }
    }
}
