/*
 * Shows a two-section picker: one fixed row for the model's current user and a list of SansCarte
 * people loaded through the model's API, and returns the chosen person to the caller. onStart
 * loads the list each time the activity starts and a swipe refresh loads it again. Both callbacks
 * do nothing once the activity is finishing or destroyed; on success they replace the sansCartes
 * field, push a copy into the adapter, re-expand the sections and update the empty-list message.
 * Choosing the user row returns RESULT_CANCELED with no data, choosing a complete person returns
 * their id and name, and a header button opens ListeSansCarteActivity.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.SansCarte;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class SelectSansCarteActivity extends ParentActivity {
    // ---------------------------------------------------------------------------------------------
    // Constants & Fields
    // ---------------------------------------------------------------------------------------------
    private ProgressBar progressBar;

    private SwipeRefreshLayout swipe_refresh;
    /**
     * Empty-list message, shown by updateMyViews when there are no people.
     */
    private TextView zero_pers;
    /**
     * Stays null until the first successful load; onStart uses that null to tell a first-load
     * failure from a failed reload.
     */
    private ArrayList<SansCarte> sansCartes = null;
    private ExpandableListView listView;

    /**
     * Result extra names: the person's id (int) and "first last" name.
     */
    public static final String  RESULT_INT_SC_ID = "sc_id";
    public static final String  RESULT_STRING_SC_NAME = "sc_name";

    // --------------------------------------------------------------------------------------------=
    // Override
    // --------------------------------------------------------------------------------------------=
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_sans_carte);

        // Actionbar -------------------------------------------------------------------------------
        actionbar_SetTitle(R.string.select_sans_carte_title);
        actionbar_SetSubtitle(R.string.select_sans_carte_subtitle);
        actionbar_ShowCloseButton();
        // ------------------------------------------------------------------------------------------

        // Get Views -------------------------------------------------------------------------------
        zero_pers   = (TextView)            findViewById(R.id.zero_pers);
        listView    = (ExpandableListView)  findViewById(R.id.list_pers);
        progressBar = (ProgressBar)         findViewById(R.id.progressBar);

        // Swipe refresh ---------------------------------------------------------------------------
        swipe_refresh = (SwipeRefreshLayout)         findViewById(R.id.swipe_refresh);
        // Pull-to-refresh repeats the load done in onStart, with its own failure handling.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                model.apiListSansCarte(new Model.ListSansCarte_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<SansCarte> data) {
                        // The request can complete after the activity has gone, so the UI is
                        // touched only while it is still alive.
                        if(!SelectSansCarteActivity.this.isFinishing() && !SelectSansCarteActivity.this.isDestroyedCompat()) {
                            // The spinner is stopped whether or not the load succeeded.
                            swipe_refresh.setRefreshing(false);
                            if (success && data != null) {
                                sansCartes = data;
                                // ListSansCarte
                                ((SelectSansCarteActivity.ListSansCarteAdapter) listView.getExpandableListAdapter()).updateList(sansCartes);
                                for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
                                    listView.expandGroup(i);
                                }
                                updateMyViews();
                            } else {
                                // On failure a refresh only shows an alert and keeps the rows
                                // already on screen.
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });
        // With a reported spinner diameter d, the spinner starts hidden at -d and ends centred in
        // a 50 dp band, e.g. d = 100 px at density 2.5 ends at (125 - 100) / 2 = 12 px (12.5
        // truncated). With no diameter, fixed offsets of -40 dp and 5 dp are used.
        swipe_refresh.measure(0, 0);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));
        }
        // ---------------------------------------------------------------------------------------

        // ListView which contains sections ---------------------------------------------------------
        SelectSansCarteActivity.ListSansCarteAdapter listAdapter = new SelectSansCarteActivity.ListSansCarteAdapter(this, sansCartes);
        listView.setGroupIndicator(null);
        listView.setAdapter(listAdapter);
        listView.setOnGroupClickListener(listAdapter);
        listView.setOnChildClickListener(listAdapter);
        // Both sections start expanded; onGroupClick then keeps them open.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // ------------------------------------------------------------------------------------------


        // Actionbar
        TextView actionbarRightButtonTextView = (TextView) findViewById(R.id.right_button);
        if (actionbarRightButtonTextView != null) {
            actionbarRightButtonTextView.setVisibility(View.VISIBLE);
            actionbarRightButtonTextView.setText("Modifier");
            actionbarRightButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SelectSansCarteActivity.this, ListeSansCarteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------=
    @Override
    protected void onStart() {
        super.onStart();

        // The progress bar stays visible until the callback runs.
        progressBar.setVisibility(View.VISIBLE);
        model.apiListSansCarte(new Model.ListSansCarte_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<SansCarte> data) {
                // Same liveness guard as the refresh callback.
                if(!SelectSansCarteActivity.this.isFinishing() && !SelectSansCarteActivity.this.isDestroyedCompat()) {
                    progressBar.setVisibility(View.GONE);
                    if (success && data != null) {
                        sansCartes = data;
                        // ListSansCarte
                        ((ListSansCarteAdapter) listView.getExpandableListAdapter()).updateList(sansCartes);
                        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
                            listView.expandGroup(i);
                        }
                        updateMyViews();
                    } else {
                        // On failure the empty-list message is updated. The screen closes through
                        // the alert only if nothing was ever loaded; a failed reload keeps the
                        // earlier list without an alert.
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
            }
        });
    }



    private void updateMyViews() {

        // Empty-list message
        int count = sansCartes != null ? sansCartes.size() : 0;
        // With count 0, including a null list, the message shows; with at least one person it is
        // hidden.
        zero_pers.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

    }


    // --------------------------------------------------------------------------------------------=
    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the close uses a slide-down exit.
        overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // ---------------------------------------------------------------------------------------------
    // PRIVATE Classes
    // ---------------------------------------------------------------------------------------------
    private class ListSansCarteAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<SansCarte> list;
        private ImageLoader imageLoader;


        // ----------------------------------------------------------------------------------------
        ListSansCarteAdapter(Context context, ArrayList<SansCarte> sansCartes) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // A copy, so later changes to the activity's list do not alter the rows; null means no
            // people.
            this.list = (sansCartes != null) ? new ArrayList<>(sansCartes) : null;
            this.imageLoader = new ImageLoader(context);
        }

        // ---------------------------------------------------------------------------------------------
        // Headers
        // ---------------------------------------------------------------------------------------------
        @Override
        public int getGroupCount() {
            // Both sections always exist: the user section and the people section, even when
            // empty.
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {                              //just return new Long(groupPosition) but faster
            return groupPosition;
        }

        @Override
        public String getGroup(int groupPosition) {                              //return String used for title = header
            if (groupPosition == 0) {                                                 // groupPosition începe de la 0
                return SelectSansCarteActivity.this.getString(R.string.select_sans_carte_adh);
            } else if (groupPosition == 1) {
                return SelectSansCarteActivity.this.getString(R.string.select_sans_carte_sc);

            } else {
                return null;
            }
        }

        // ---------------------------------------------------------------------------------------------
        // Rows
        // ---------------------------------------------------------------------------------------------
        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                // The user section always has exactly one row.
                return 1;
            } else if (groupPosition == 1) {
                return list != null ? list.size() : 0;
            } else {
                return 0;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return 0;
            } else if (groupPosition == 1) {
                // Row ids are the people's own ids; the user row and out-of-range positions give
                // 0.
                return list == null || childPosition >= list.size() ? 0 : list.get(childPosition).getId();
            } else {
                return 0;
            }
        }

        @Override
        public SansCarte getChild(int groupPosition, int childPosition) {                											//return SansCarte = one row
            if (groupPosition == 0) {
                // The user row has no SansCarte object; getChildView reads it from the model.
                return null;
            } else if (groupPosition == 1) {
                return list == null || childPosition >= list.size() ? null : list.get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row is clickable; completeness is checked in onChildClick instead.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean group_Expanded, View old_groupView, ViewGroup viewGroup) {

            // Header
            String headerTitle = getGroup(groupPosition);
            // Only positions beyond 1 have no title, and getGroupCount never yields them.
            if(headerTitle == null) {
                return null;
            }

            View new_groupView;
            GroupViewHolder cellViewHolder;

            // groupRow ---------------------------------------------------------------------------------
            if(old_groupView == null) {
                // New header inflated with no parent; its holder is kept in the tag for reuse.
                new_groupView 		  = inflater.inflate(R.layout.item_select_sc_group, null);
                cellViewHolder 		  = new GroupViewHolder();
                cellViewHolder.title  = (TextView) new_groupView.findViewById(R.id.title);
                new_groupView.setTag(cellViewHolder);
            } else {
                new_groupView     = old_groupView;
                cellViewHolder 	  = (GroupViewHolder) new_groupView.getTag();
            }
            // text to use for group header
            cellViewHolder.title.setText(headerTitle);
            return new_groupView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View old_childView, ViewGroup viewGroup) {
            View new_childView;
            ChildViewHolder cellViewHolder;

            // rowViews ---------------------------------------------------------------------------------
            if(old_childView == null) {
                // Same inflate-once, reuse-through-tag scheme for rows.
                new_childView 		        = inflater.inflate(R.layout.item_select_sc_child, null);
                cellViewHolder 		        = new ChildViewHolder();
                cellViewHolder.title        = (TextView) new_childView.findViewById(R.id.title);
                cellViewHolder.subtitle     = (TextView) new_childView.findViewById(R.id.subtitle);
                new_childView.setTag(cellViewHolder);
            } else {
                new_childView        =  old_childView;
                cellViewHolder 		 = (ChildViewHolder) new_childView.getTag();
            }
            // Remplir Ligne ---------------------------------------------------------------------------
            if(groupPosition == 0) {
                // The single row of section 0 shows the model's user with the fixed subtitle
                // "Moi".
                cellViewHolder.title.setText(model.getUser().getNom() + " " + model.getUser().getPrenom());
                cellViewHolder.subtitle.setText("Moi");
            } else if(groupPosition == 1) {
                SansCarte sansCarte = list.get(childPosition);
                if(sansCarte != null) {
                    // String concatenation prints "null" for any missing field instead of failing.
                    cellViewHolder.title.setText(sansCarte.getNom() + " " + sansCarte.getPrenom());
                    cellViewHolder.subtitle.setText(sansCarte.getTelephone() + " " + sansCarte.getEmail());
                }
            }

            return new_childView;

        }




        /**
         * Called by both load callbacks; stores a fresh copy and redraws both sections.
         */
        private void updateList(ArrayList<SansCarte> sansCartes) {
            list = (sansCartes != null) ? new ArrayList<>(sansCartes) : null;
            notifyDataSetChanged();
        }

        // ---------------------------------------------------------------------------------------------
        // --Listener----------------------------------------
        // ---------------------------------------------------------------------------------------------
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes clicks on an expanded group, so sections cannot be
            // collapsed.
            return  parent.isGroupExpanded(groupPosition);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Moi
            if(groupPosition == 0) {
                // Choosing oneself returns RESULT_CANCELED with no data, the same result a plain
                // back press gives.
                SelectSansCarteActivity.this.setResult(Activity.RESULT_CANCELED, null);
                SelectSansCarteActivity.this.finish();
                // Sans Carte
            } else if(groupPosition == 1) {
                // Only a person can be returned; a null entry is ignored and the picker stays
                // open.
                SansCarte sansCarte = list.get(childPosition);
                if (sansCarte != null) {    // si sc est null, impossible de savoir quelle id
                    // Il faut nom prénom téléphone email
                    if(sansCarte.getNom().length() != 0 && sansCarte.getPrenom().length() != 0 && sansCarte.getTelephone().length() != 0 && sansCarte.getEmail().length() != 0){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(RESULT_INT_SC_ID, sansCarte.getId());
                        returnIntent.putExtra(RESULT_STRING_SC_NAME, sansCarte.getPrenom() + " " + sansCarte.getNom());
                        // The result code is the person's id itself, e.g. id 42 gives code 42, and
                        // the intent carries the id and the "first last" name.
                        SelectSansCarteActivity.this.setResult(sansCarte.getId(), returnIntent);
                        SelectSansCarteActivity.this.finish();
                    } else {
                        dialogAlert("Incomplet","Veuillez d'abord compléter les informations de cette personne avant de pouvoir la sélectionner comme bénéficiaire des places...");
                    }
                }
            }
            // The click is reported as not consumed; result and finish are already handled above.
            return false;
        }


        // ---------------------------------------------------------------------------------------------
        // PRIVATE Classes
        // ---------------------------------------------------------------------------------------------
        private class GroupViewHolder {
            TextView title;
        }

        private class ChildViewHolder {
            /**
             * Cached row views for name and contact line, reused through the view tag.
             */
            TextView title;
            TextView subtitle;

        }
    }
}
