/*
 * Builds a search form as an expandable list of criteria, keeps every criterion's current value as
 * a string in one map under fixed keys, and sends that map to the model's search call. onCreate
 * fills the map, either from saved state or with empty strings, and picks the group layout
 * depending on whether a user is connected. onCreateView wires the list to the inner adapter,
 * which draws each key's label and value and routes a tap either to an in-place text dialog or to
 * SelectItemActivity. onActivityResult writes back the key/value pairs that screen returns, and
 * onSaveInstanceState stores the same 24 keys that onCreate restores. The search button requires
 * at least one non-empty criterion other than "0", and a non-empty result opens
 * ListeSpecRechercheActivity with the found ids.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Spectacle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment owns the criterion map and the list widgets, and its inner adapter reads and writes
 * that map directly. Rows and criteria are tied only by the string keys, so a new criterion needs
 * the same key in onCreate (both branches), onSaveInstanceState, the group layout, getChildView
 * and onChildClick.
 */
public final class RechercheFragment extends ParentFragment {

    /**
     * One request code serves every SelectItemActivity launch, because the result itself carries
     * the key names to update; onActivityResult ignores results carrying any other code.
     */
    private static final int REQUEST_CODE_SELECT_ITEM = 995;
    /**
     * Bundle key for the list's first visible position, written in onSaveInstanceState and applied
     * with setSelection in onCreateView.
     */
    private static final String EXTRA_INT_FIRST_VISIBLE = "first_visible";

    /**
     * Assigned in onCreateView, so scrollToTop and onActivityResult need the view to exist.
     */
    private ExpandableListView listView;
    /**
     * Groups of criterion keys, one inner list per displayed group; the inner order is the row
     * order and each string decides how getChildView draws the row and what onChildClick opens.
     */
    private ArrayList<ArrayList<String>> tableArray;
    private ProgressBar progressBar;
    private TextView searchButton;

    /**
     * Criterion key to current value, with the empty string meaning unset. Keys without a row of
     * their own (wGenre2, wGenre3, wPopDate, wPopHeure, wAutour) still live here, are saved and
     * restored, and go to the search call with the rest.
     */
    private HashMap<String, String> searchMap;
    /**
     * Per criterion key, a list of option maps that each hold a "value" and a "label" and may hold
     * a "short"; getShortLabelForKey turns a stored value into display text through it.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> referenceMap;

    /**
     * Seeds every key before any view exists, so later code can call length() on the results of
     * searchMap.get for wPopDate, wPopHeure, wCP and wAutour without a null check, then fixes the
     * row layout for the life of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchMap = new HashMap<>();

        // Bundle.getString with a default returns that default both when the key is missing and
        // when null was stored, so every restored key holds a non-null string.
        if (savedInstanceState != null) {
            searchMap.put("wTitre", savedInstanceState.getString("wTitre", ""));
            searchMap.put("wGenre", savedInstanceState.getString("wGenre", ""));
            searchMap.put("wGenre2", savedInstanceState.getString("wGenre2", ""));
            searchMap.put("wGenre3", savedInstanceState.getString("wGenre3", ""));
            searchMap.put("wAge", savedInstanceState.getString("wAge", ""));
            searchMap.put("wDistri", savedInstanceState.getString("wDistri", ""));
            searchMap.put("wPopDate", savedInstanceState.getString("wPopDate", ""));
            searchMap.put("wDate", savedInstanceState.getString("wDate", ""));
            searchMap.put("wPopHeure", savedInstanceState.getString("wPopHeure", ""));
            searchMap.put("wHeure", savedInstanceState.getString("wHeure", ""));
            searchMap.put("wDuree", savedInstanceState.getString("wDuree", ""));
            searchMap.put("wCP", savedInstanceState.getString("wCP", ""));
            searchMap.put("wAutour", savedInstanceState.getString("wAutour", ""));
            searchMap.put("wNbPlace", savedInstanceState.getString("wNbPlace", ""));
            searchMap.put("wFormule", savedInstanceState.getString("wFormule", ""));
            searchMap.put("wPrix", savedInstanceState.getString("wPrix", ""));
            searchMap.put("wTPSans", savedInstanceState.getString("wTPSans", ""));
            searchMap.put("wAppelDirect", savedInstanceState.getString("wAppelDirect", ""));
            searchMap.put("wType1", savedInstanceState.getString("wType1", ""));
            searchMap.put("wType2", savedInstanceState.getString("wType2", ""));
            searchMap.put("wType3", savedInstanceState.getString("wType3", ""));
            searchMap.put("wType4", savedInstanceState.getString("wType4", ""));
            searchMap.put("wNote", savedInstanceState.getString("wNote", ""));
            searchMap.put("wHandi", savedInstanceState.getString("wHandi", ""));

        } else {
            searchMap.put("wTitre", "");
            searchMap.put("wGenre", "");
            searchMap.put("wGenre2", "");
            searchMap.put("wGenre3", "");
            searchMap.put("wAge", "");
            searchMap.put("wDistri", "");
            searchMap.put("wPopDate", "");
            searchMap.put("wDate", "");
            searchMap.put("wPopHeure", "");
            searchMap.put("wHeure", "");
            searchMap.put("wDuree", "");
            searchMap.put("wCP", "");
            searchMap.put("wAutour", "");
            searchMap.put("wNbPlace", "");
            searchMap.put("wFormule", "");
            searchMap.put("wPrix", "");
            searchMap.put("wTPSans", "");
            searchMap.put("wAppelDirect", "");
            searchMap.put("wType1", "");
            searchMap.put("wType2", "");
            searchMap.put("wType3", "");
            searchMap.put("wType4", "");
            searchMap.put("wNote", "");
            searchMap.put("wHandi", "");
        }

        // Creates hierarchical arraylists for listAdapter
        tableArray = new ArrayList<>();

        // The layout depends on the user at creation time only. Connected gives five groups of 4,
        // 4, 5, 5 and 1 rows (19 rows); otherwise five groups of 4, 2, 1, 1 and 1 rows (9 rows).
        // Keys without a row in the chosen layout keep whatever value the map holds and are still
        // sent.
        if (model.getUser() != null) {

            // User connected
            ArrayList<String> group = new ArrayList<>();
            group.add("wTitre");
            group.add("wGenre");
            group.add("wAge");
            group.add("wDistri");
            tableArray.add(group);

            ArrayList<String> group2 = new ArrayList<>();
            group2.add("wDate");
            group2.add("wHeure");
            group2.add("wDuree");
            group2.add("wCP");
            tableArray.add(group2);

            ArrayList<String> group3 = new ArrayList<>();
            group3.add("wNbPlace");
            group3.add("wFormule");
            group3.add("wPrix");
            group3.add("wTPSans");
            group3.add("wAppelDirect");
            tableArray.add(group3);

            ArrayList<String> group4 = new ArrayList<>();
            group4.add("wType1");
            group4.add("wType2");
            group4.add("wType3");
            group4.add("wType4");
            group4.add("wNote");
            tableArray.add(group4);

            ArrayList<String> group5 = new ArrayList<>();
            group5.add("wHandi");
            tableArray.add(group5);

        } else {

            // User not connected
            ArrayList<String> group = new ArrayList<>();
            group.add("wTitre");
            group.add("wGenre");
            group.add("wAge");
            group.add("wDistri");
            tableArray.add(group);

            ArrayList<String> group2 = new ArrayList<>();
            group2.add("wDuree");
            group2.add("wCP");
            tableArray.add(group2);

            ArrayList<String> group3 = new ArrayList<>();
            group3.add("wPrix");
            tableArray.add(group3);

            ArrayList<String> group4 = new ArrayList<>();
            group4.add("wNote");
            tableArray.add(group4);

            ArrayList<String> group5 = new ArrayList<>();
            group5.add("wHandi");
            tableArray.add(group5);
        }

        // Read once here; getShortLabelForKey uses it for every later row draw, so changes made to
        // the model's map after creation only show if it hands back the same map object.
        referenceMap = model.getSearchReferenceMap();

    }

    /**
     * Inflates the form, hooks up the search button, attaches the adapter as data source and as
     * group and child click listener, opens every group, and restores the scroll position when
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.recherche_fragment, container, false);

        actionbar_setTitle(view, getString(R.string.menu_item_recherche));
        actionbar_setSubtitle(view, "Renseignez vos critères");

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        // Removing the indicator drops the expand arrow on headers; with onGroupClick below,
        // groups that start expanded cannot be collapsed by a tap.
        listView.setGroupIndicator(null);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        searchButton = (TextView) view.findViewById(R.id.search_button);
        // Validation, the network call and navigation to results all happen here; the map is read
        // at click time, so every edit made before the tap is included.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Vérifier au moins 1 critère
                boolean noCritere = true;
                // A value counts as a criterion when it is non-null, non-empty and not exactly
                // "0". For example, a map where only wNote is "0" triggers the alert, while wAge
                // "7" or wAutour "1" alone is enough to search.
                for (String key : searchMap.keySet()) {
                    String value = searchMap.get(key);
                    if (value != null && value.length() > 0 && !value.contentEquals("0")) {
                        noCritere = false;
                        break;
                    }
                }
                if (noCritere) {
                    dialogAlert(null, "Veuillez renseigner au moins 1 critère de recherche...");
                    return;
                }

                // Hiding the button while the request runs leaves no way to start a second search;
                // the callback restores it whatever the outcome.
                searchButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // Au moins 1 critère
                model.apiRechercheSpec(searchMap, new Model.ListSpec_Callback() {
                    @Override
                    public void onCompleted(boolean statusOK, ArrayList<Spectacle> list, String errorMessage, boolean retry) {

                        // The reply can arrive after the fragment is detached, when getContext and
                        // getActivity would be null and dialogs could not be shown, so the result
                        // is dropped then.
                        if (!isAdded()) return;

                        searchButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // Results are used only when the server answered OK with a list.
                        // Otherwise a non-empty server message is preferred over the generic
                        // connection error.
                        if (statusOK && list != null) {

                            // Au moins 1 spectacle trouvé ?
                            if (list.size() > 0) {

                                // The count picks the wording: 1 gives "1 spectacle trouvé", 5
                                // gives "5 spectacles trouvés".
                                final Toast toast = Toast.makeText(getContext(),
                                        (list.size() > 1 ? list.size() + " spectacles trouvés" : "1 spectacle trouvé"),
                                        Toast.LENGTH_SHORT);
                                toast.show();

                                // Récupération des ID
                                ArrayList<Integer> ids = new ArrayList<>();
                                for (Spectacle spectacle : list) {
                                    ids.add(spectacle.getId());
                                }

                                // Ouvrir la liste filtrée
                                Intent i = new Intent(getActivity(), ListeSpecRechercheActivity.class);
                                i.putExtra("spec_ids", ids);
                                startActivity(i);
                                // Called right after startActivity so the custom slide animations
                                // replace the default transition for this launch.
                                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);

                            } else {
                                // An OK reply with an empty list is not an error, so it gets its
                                // own title and text instead of the sorry dialog.
                                dialogAlert(R.string.recherche_no_spec_title, R.string.recherche_no_spec_texte);
                            }

                        } else {
                            if (errorMessage != null && errorMessage.length() > 0) {
                                dialogAlert(getString(R.string.desole), errorMessage);
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });

        // The adapter copies the outer list but shares the inner group lists, and reads searchMap
        // on every draw, so notifyDataSetChanged is enough to show new values.
        RechercheAdapter adapter = new RechercheAdapter(getActivity(), tableArray);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(adapter);
        listView.setOnChildClickListener(adapter);

        // Every group starts expanded; together with onGroupClick this keeps all rows visible.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        // The saved position is applied only after the adapter is set and groups are expanded, so
        // the index refers to the full expanded row list.
        if (savedInstanceState != null) {
            listView.setSelection(savedInstanceState.getInt(EXTRA_INT_FIRST_VISIBLE, 0));
        }

       return view;
    }

    /**
     * Handles what SelectItemActivity sends back. It returns the same extra names it was launched
     * with: key_1/value_1 and, for date, hour and postcode, key_2/value_2. Each pair is written
     * only when both its key and value are present, so a result can update one or two keys; for
     * example, a date selection can set both wPopDate and wDate. The key comes from the result
     * itself, so whatever key it names is written.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_ITEM) {
            if (resultCode == Activity.RESULT_OK) {
                String key1 = data.getStringExtra("key_1");
                String value1 = data.getStringExtra("value_1");
                if (key1 != null && value1 != null) {
                    searchMap.put(key1, value1);
                }
                String key2 = data.getStringExtra("key_2");
                String value2 = data.getStringExtra("value_2");
                if (key2 != null && value2 != null) {
                    searchMap.put(key2, value2);
                }
                ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }
        }
    }

    /**
     * Writes the scroll position and all 24 criterion values; the key set must match the one
     * onCreate reads, or a value is lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_INT_FIRST_VISIBLE, listView.getFirstVisiblePosition());

        outState.putString("wTitre", searchMap.get("wTitre"));
        outState.putString("wGenre", searchMap.get("wGenre"));
        outState.putString("wGenre2", searchMap.get("wGenre2"));
        outState.putString("wGenre3", searchMap.get("wGenre3"));
        outState.putString("wAge", searchMap.get("wAge"));
        outState.putString("wDistri", searchMap.get("wDistri"));
        outState.putString("wPopDate", searchMap.get("wPopDate"));
        outState.putString("wDate", searchMap.get("wDate"));
        outState.putString("wPopHeure", searchMap.get("wPopHeure"));
        outState.putString("wHeure", searchMap.get("wHeure"));
        outState.putString("wDuree", searchMap.get("wDuree"));
        outState.putString("wCP", searchMap.get("wCP"));
        outState.putString("wAutour", searchMap.get("wAutour"));
        outState.putString("wNbPlace", searchMap.get("wNbPlace"));
        outState.putString("wFormule", searchMap.get("wFormule"));
        outState.putString("wPrix", searchMap.get("wPrix"));
        outState.putString("wTPSans", searchMap.get("wTPSans"));
        outState.putString("wAppelDirect", searchMap.get("wAppelDirect"));
        outState.putString("wType1", searchMap.get("wType1"));
        outState.putString("wType2", searchMap.get("wType2"));
        outState.putString("wType3", searchMap.get("wType3"));
        outState.putString("wType4", searchMap.get("wType4"));
        outState.putString("wNote", searchMap.get("wNote"));
        outState.putString("wHandi", searchMap.get("wHandi"));

        super.onSaveInstanceState(outState);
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
     * Animates the list back to its first row; listView is set in onCreateView, so this needs the
     * view to have been created.
     */
    public void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }

    /**
     * Finds the option whose "value" equals the key's current value in the key's reference list
     * and returns its "short" text, falling back to "label". It returns null when the key has no
     * reference list or when no option matches, which includes an empty value unless an option's
     * value is "". For example, if wNote holds "3" and its list has an entry with value "3" and no
     * "short", that entry's label is returned.
     */
    private String getShortLabelForKey(String key) {
        String value = searchMap.get(key);
        ArrayList<HashMap<String,String>> referenceArray = referenceMap.get(key);
        if (referenceArray == null) {
            return null;
        }
        for (HashMap<String,String> stringStringHashMap : referenceArray) {
            if (stringStringHashMap.get("value").equals(value)) {
                String shortLabel = stringStringHashMap.get("short");
                if (shortLabel == null) {
                    shortLabel = stringStringHashMap.get("label");
                }
                return shortLabel;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private class RechercheAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ArrayList<String>> list;

        public RechercheAdapter(Context context, ArrayList<ArrayList<String>> list) {
            super();
            this.context = context;
            // Shallow copy of the outer list: later changes to the fragment's outer list do not
            // reach the adapter unless updateList is called, while the inner lists stay shared.
            this.list = (list != null) ? new ArrayList<>(list) : null;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            // The bounds checks here and below return 0 or null for out-of-range positions, and
            // the view methods then return null for a null element.
            return (list != null) ? list.size() : 0;
        }

        @Override
        public ArrayList<String> getGroup(int groupPosition) {
            if (list != null && groupPosition < list.size()) {
                return list.get(groupPosition);
            }
            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (list != null && groupPosition < list.size()) {
                return list.get(groupPosition).size();
            }
            return 0;
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            if (list != null && groupPosition < list.size()) {
                ArrayList<String> array = list.get(groupPosition);
                if (array != null && childPosition < array.size()) {
                    return array.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Standard view-holder reuse: a header view is inflated once, its title view cached in the
         * tag, and recycled views get their holder back from the tag.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ArrayList<String> groupElement = getGroup(groupPosition);
            if (groupElement == null) {
                return null;
            }

            GroupViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_recherche_group, null);
                holder = new GroupViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            return convertView;
        }

        /**
         * Maps the row's key to a title resource and a subtitle. Free-text keys (wTitre, wAge,
         * wDistri) show the raw stored value and hide the arrow, since they are edited in a
         * dialog; the others show a label from getShortLabelForKey and show the arrow, since a tap
         * opens a selection screen.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            String childElement = getChild(groupPosition, childPosition);
            if (childElement == null) {
                return null;
            }

            ChildViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_recherche_child, null);
                holder = new ChildViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.arrow = (TextView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // Each branch sets the title, the subtitle and the arrow visibility, so a recycled row
            // keeps nothing from the key it showed before.
            if ("wTitre".equals(childElement)) {
                holder.title.setText(R.string.recherche_titre);
                holder.subtitle.setText(searchMap.get(childElement));
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            else if ("wGenre".equals(childElement)) {
                holder.title.setText(R.string.recherche_genre);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wAge".equals(childElement)) {
                holder.title.setText(R.string.recherche_age);
                holder.subtitle.setText(searchMap.get(childElement));
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            else if ("wDistri".equals(childElement)) {
                holder.title.setText(R.string.recherche_distri);
                holder.subtitle.setText(searchMap.get(childElement));
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            else if ("wDate".equals(childElement)) {
                holder.title.setText(R.string.recherche_date);
                // The date row combines two keys: when both wPopDate and wDate are non-empty it
                // shows the short label for wPopDate, a space, then the raw wDate; otherwise it
                // shows wDate alone, which may be empty.
                if (searchMap.get("wPopDate").length() > 0 && searchMap.get("wDate").length() > 0) {
                    holder.subtitle.setText(getShortLabelForKey("wPopDate") + " " + searchMap.get("wDate"));
                } else {
                    holder.subtitle.setText(searchMap.get("wDate"));
                }
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wHeure".equals(childElement)) {
                holder.title.setText(R.string.recherche_heure);
                // Same pattern as the date row, with wPopHeure's short label in front of the raw
                // wHeure.
                if (searchMap.get("wPopHeure").length() > 0 && searchMap.get("wHeure").length() > 0) {
                    holder.subtitle.setText(getShortLabelForKey("wPopHeure") + " " + searchMap.get("wHeure"));
                } else {
                    holder.subtitle.setText(searchMap.get("wHeure"));
                }
                holder.arrow.setVisibility(View.VISIBLE);

            }
            else if ("wDuree".equals(childElement)) {
                holder.title.setText(R.string.recherche_duree);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wCP".equals(childElement)) {
                holder.title.setText(R.string.recherche_cp);
                // When a postcode is chosen and wAutour is exactly "1", " +" is appended to the
                // postcode's label; any other wAutour value shows the label alone.
                if (searchMap.get(childElement).length() > 0 && searchMap.get("wAutour").equals("1")) {
                    holder.subtitle.setText(getShortLabelForKey(childElement) + " +");
                } else {
                    holder.subtitle.setText(getShortLabelForKey(childElement));
                }
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wNbPlace".equals(childElement)) {
                holder.title.setText(R.string.recherche_nbplace);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wFormule".equals(childElement)) {
                holder.title.setText(R.string.recherche_formule);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wPrix".equals(childElement)) {
                // The price title depends on whether a user is connected, and the wPrix branch of
                // onChildClick uses the same choice for the selection screen title.
                holder.title.setText(model.getUser() != null ? R.string.recherche_prix_tp : R.string.recherche_prix_public);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wTPSans".equals(childElement)) {
                holder.title.setText(R.string.recherche_sanscarte);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wAppelDirect".equals(childElement)) {
                holder.title.setText(R.string.recherche_direct);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wType1".equals(childElement)) {
                holder.title.setText(R.string.recherche_type1);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wType2".equals(childElement)) {
                holder.title.setText(R.string.recherche_type2);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wType3".equals(childElement)) {
                holder.title.setText(R.string.recherche_type3);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wType4".equals(childElement)) {
                holder.title.setText(R.string.recherche_type4);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wNote".equals(childElement)) {
                holder.title.setText(R.string.recherche_note);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else if ("wHandi".equals(childElement)) {
                holder.title.setText(R.string.recherche_handi);
                holder.subtitle.setText(getShortLabelForKey(childElement));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else {
                holder.title.setText("");
                holder.subtitle.setText("");
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Replaces the adapter's groups with a copy of the given list and redraws; a null list
         * leaves the adapter with no groups.
         */
        private void updateList(ArrayList<ArrayList<String>> list) {
            this.list = (list != null) ? new ArrayList<>(list) : null;
            notifyDataSetChanged();
        }

        /**
         * Returning true consumes the click, so a tap on an expanded header does nothing; a
         * collapsed header returns false and the list expands it.
         */
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return parent.isGroupExpanded(groupPosition);
        }

        /**
         * Dispatches on the tapped row's key. wTitre, wAge and wDistri open a dialog that writes
         * the map directly; every other known key starts SelectItemActivity with a title and the
         * current value or values, and the map is updated later in onActivityResult. It returns
         * false in every case, leaving the click unconsumed.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // A detached fragment has no activity to build dialogs or intents from.
            if (!isAdded()) return false;
            String childElement = getChild(groupPosition, childPosition);
            if (childElement == null) return false;

            // Free-text title criterion: a dialog with a one-line EditText prefilled with the
            // current value, fully selected so typing replaces it.
            if ("wTitre".equals(childElement)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Title");
                builder.setMessage("3 caractères minimum...");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(searchMap.get("wTitre"));
                input.setSelectAllOnFocus(true);
                // Adds 10 density-scaled units of padding on both sides and keeps the default top
                // and bottom; a density of 2.0 gives 20 pixels each side.
                input.setPadding((int) (10.f * getScreenDensity()), input.getPaddingTop(), (int) (10.f * getScreenDensity()), input.getPaddingBottom());
                // The keyboard's action key becomes Done, which the editor listener below treats
                // like the OK button.
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text is trimmed before the length check; fewer than 3 characters
                        // clears the criterion. For example "  ab " becomes "ab", 2 characters, so
                        // wTitre becomes "".
                        String value = input.getText().toString().trim();
                        if (value.length() >= 3) {
                            searchMap.put("wTitre", value);
                        } else {
                            searchMap.put("wTitre", "");
                        }
                        ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                        hideKeyboard();
                    }
                });
                builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() fires the cancel listener and then dismisses, so both of those
                        // paths also reach hideKeyboard.
                        dialogInterface.cancel();
                        hideKeyboard();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                final AlertDialog alert = builder.create();
                // The soft keyboard opens together with the dialog, so the field can be typed into
                // at once.
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                    }
                });
                // Dismissal is the one step that every way of closing the dialog goes through,
                // including alert.dismiss from the Done key, so the keyboard is always hidden.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                // The Done key skips the dialog buttons, so it repeats the OK button's rule and
                // closes the dialog itself; returning true stops further handling of the action,
                // and other actions return false.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String value = input.getText().toString().trim();
                            if (value.length() >= 3) {
                                searchMap.put("wTitre", value);
                            } else {
                                searchMap.put("wTitre", "");
                            }
                            ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                            alert.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                alert.show();
            }
            else if ("wGenre".equals(childElement)) {
                // Single-key selection: the genre screen gets the current wGenre and returns its
                // choice as key_1/value_1.
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_genre));
                i.putExtra("key_1", "wGenre");
                i.putExtra("value_1", searchMap.get("wGenre"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wAge".equals(childElement)) {
                // Age criterion: same dialog shape as the title one, but with numeric input and
                // its own rule for the value.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Age");
                builder.setMessage("Valable uniquement pour les spectacles pour enfants.");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(searchMap.get("wAge"));
                input.setSelectAllOnFocus(true);
                input.setPadding((int) (10.f * getScreenDensity()), input.getPaddingTop(), (int) (10.f * getScreenDensity()), input.getPaddingBottom());
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Examples: "12" stores wAge "12" and, if wGenre is still "", sets it to
                        // "ENFANT"; with a genre already chosen the genre is kept. "abc", "0" or
                        // "-3" all end as 0 and clear wAge, without changing wGenre.
                        int value = 0;
                        try {
                            value = Integer.parseInt(input.getText().toString().trim());
                        }
                        catch (NumberFormatException e) {}
                        if (value < 0) value = 0;
                        if (value > 0) {
                            searchMap.put("wAge", "" + value);
                        } else {
                            searchMap.put("wAge", "");
                        }
                        if (value > 0 && "".equals(searchMap.get("wGenre"))) {
                            searchMap.put("wGenre", "ENFANT");
                        }
                        ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                        hideKeyboard();
                    }
                });
                builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        hideKeyboard();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                    }
                });
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Same rule as the OK button: anything unparsable or non-positive
                            // clears wAge, and a positive age with no genre chosen sets wGenre
                            // to "ENFANT".
                            int value = 0;
                            try {
                                value = Integer.parseInt(input.getText().toString().trim());
                            }
                            catch (NumberFormatException e) {}
                            if (value < 0) value = 0;
                            if (value > 0) {
                                searchMap.put("wAge", "" + value);
                            } else {
                                searchMap.put("wAge", "");
                            }
                            if (value > 0 && "".equals(searchMap.get("wGenre"))) {
                                searchMap.put("wGenre", "ENFANT");
                            }
                            ((RechercheAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
                            alert.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                alert.show();
            }
            else if ("wDistri".equals(childElement)) {
                // Distribution criterion: same rules as the title dialog, with a minimum of 3
                // trimmed characters or the value is cleared.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Distribution / Résumé");
                builder.setMessage("3 caractères minimum...");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(searchMap.get("wDistri"));
                input.setSelectAllOnFocus(true);
                input.setPadding((int) (10.f * getScreenDensity()), input.getPaddingTop(), (int) (10.f * getScreenDensity()), input.getPaddingBottom());
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String value = input.getText().toString().trim();
                        if (value.length() >= 3) {
                            searchMap.put("wDistri", value);
                        } else {
                            searchMap.put("wDistri", "");
                        }
                        ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                        hideKeyboard();
                    }
                });
                builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        hideKeyboard();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                    }
                });
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String value = input.getText().toString().trim();
                            if (value.length() >= 3) {
                                searchMap.put("wDistri", value);
                            } else {
                                searchMap.put("wDistri", "");
                            }
                            ((RechercheAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                            alert.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                alert.show();
            }
            else if ("wDate".equals(childElement)) {
                // Two-key selection: the screen gets both wPopDate and wDate so it can show and
                // return both, and the row draws them combined.
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_date));
                i.putExtra("key_1", "wPopDate");
                i.putExtra("value_1", searchMap.get("wPopDate"));
                i.putExtra("key_2", "wDate");
                i.putExtra("value_2", searchMap.get("wDate"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wHeure".equals(childElement)) {
                // Same two-key exchange as the date row, for wPopHeure and wHeure.
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_heure));
                i.putExtra("key_1", "wPopHeure");
                i.putExtra("value_1", searchMap.get("wPopHeure"));
                i.putExtra("key_2", "wHeure");
                i.putExtra("value_2", searchMap.get("wHeure"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wDuree".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_duree));
                i.putExtra("key_1", "wDuree");
                i.putExtra("value_1", searchMap.get("wDuree"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wCP".equals(childElement)) {
                // The postcode travels with wAutour, whose value "1" makes the row show " +" after
                // the postcode.
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_cp));
                i.putExtra("key_1", "wCP");
                i.putExtra("value_1", searchMap.get("wCP"));
                i.putExtra("key_2", "wAutour");
                i.putExtra("value_2", searchMap.get("wAutour"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wNbPlace".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_nbplace));
                i.putExtra("key_1", "wNbPlace");
                i.putExtra("value_1", searchMap.get("wNbPlace"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wFormule".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_formule));
                i.putExtra("key_1", "wFormule");
                i.putExtra("value_1", searchMap.get("wFormule"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wPrix".equals(childElement)) {
                // The screen title follows the same connected-user choice as the row title, so the
                // label shown on the row and on the selection screen match.
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(model.getUser() != null ? R.string.recherche_prix_tp : R.string.recherche_prix_public));
                i.putExtra("key_1", "wPrix");
                i.putExtra("value_1", searchMap.get("wPrix"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wTPSans".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_sanscarte));
                i.putExtra("key_1", "wTPSans");
                i.putExtra("value_1", searchMap.get("wTPSans"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wAppelDirect".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_direct));
                i.putExtra("key_1", "wAppelDirect");
                i.putExtra("value_1", searchMap.get("wAppelDirect"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wType1".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_type1));
                i.putExtra("key_1", "wType1");
                i.putExtra("value_1", searchMap.get("wType1"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wType2".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_type2));
                i.putExtra("key_1", "wType2");
                i.putExtra("value_1", searchMap.get("wType2"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wType3".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_type3));
                i.putExtra("key_1", "wType3");
                i.putExtra("value_1", searchMap.get("wType3"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wType4".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_type4));
                i.putExtra("key_1", "wType4");
                i.putExtra("value_1", searchMap.get("wType4"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wNote".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_note));
                i.putExtra("key_1", "wNote");
                i.putExtra("value_1", searchMap.get("wNote"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
            else if ("wHandi".equals(childElement)) {
                Intent i = new Intent(getActivity(), SelectItemActivity.class);
                i.putExtra("title", getString(R.string.recherche_handi));
                i.putExtra("key_1", "wHandi");
                i.putExtra("value_1", searchMap.get("wHandi"));
                startActivityForResult(i, REQUEST_CODE_SELECT_ITEM);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }

            // Returning false leaves the click unconsumed for every key.
            return false;
        }

        /**
         * Caches the header's title view in the view tag, so recycled headers skip findViewById.
         */
        class GroupViewHolder {
            TextView title;
        }

        /**
         * Caches the three text views of a criterion row; arrow visibility marks rows that open a
         * selection screen.
         */
        class ChildViewHolder {
            TextView title;
            TextView subtitle;
            TextView arrow;
        }

    }
}
