/*
 * Shows a pull-to-refresh list of reviews and opens the linked show's detail screen when a row is
 * tapped; each row shows the show title, theatre, author, date, text, a five-star rating and a
 * smiley. The public amba_only flag picks one of two variants throughout: the action bar title,
 * the cached list read in onCreateView, and the API call made in onStart and on each swipe.
 * onCreateView fills the adapter from the model's cache. onStart and each swipe then ask the model
 * for fresh data and, on success, replace the critiques field and pass the same list to the
 * adapter. updateInterface keeps the empty label and the action bar subtitle count in step with
 * that field.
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
import com.torlano.tatouvu.model.CritiquePersSpec;
import com.torlano.tatouvu.model.Model;

import java.util.ArrayList;

/**
 * Liste des critiques
 */
public final class ListeCritiquesFragment extends ParentFragment {

    /**
     * Read in onCreateView, onStart and every swipe refresh, so it must be set before the view is
     * created; changing it afterwards affects only later requests, not the title or the cached
     * list already shown.
     */
    public boolean amba_only = false;

    // data
    private ArrayList<CritiquePersSpec> critiques = null;

    // ui
    private ListView listView = null;
    /**
     * Empty-list label; its visibility is set by updateInterface and by the extra check at the end
     * of onCreateView.
     */
    private TextView zero_crit = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout swipe_refresh = null;

    //
    // LIFE CYCLE
    //

    public ListeCritiquesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.list_critiques, container, false);

        // titre actionbar
        if (amba_only) {
            actionbar_setTitle (view, getString(R.string.menu_item_crit_amba));
        } else {
            actionbar_setTitle (view, getString(R.string.menu_item_crit_adh));
        }

        // views
        listView = (ListView) view.findViewById (R.id.list_resa);
        zero_crit = (TextView) view.findViewById (R.id.zero_crit);
        progressBar = (ProgressBar) view.findViewById (R.id.progressBar);

        // swipe to refresh
        swipe_refresh = (SwipeRefreshLayout) view.findViewById (R.id.swipe_refresh);
        // The swipe handler asks the model for the same list as onStart, but here a failure shows
        // an alert dialog while the current rows stay on screen.
        swipe_refresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Model.ListCritPersSpec_Callback callback = new Model.ListCritPersSpec_Callback() {
                    public void onCompleted (boolean success, ArrayList<CritiquePersSpec> critiques_){
                        // The answer can arrive after the fragment has been detached, so all view
                        // and dialog work is skipped unless isAdded() is true.
                        if (isAdded()){
                            // The spinner is stopped before the success check, so it stops after a
                            // failure as well.
                            swipe_refresh.setRefreshing (false);
                            // A null list counts as a failure even when success is true, so this
                            // path never replaces the shown list with null.
                            if (success && critiques_!=null){
                                critiques = critiques_;
                                updateInterface();
                                ((ListCritiqueAdapterForPersSpec) listView.getAdapter()).updateList (critiques);
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                };
                if (amba_only){
                    model.apiListCritAmba (callback);
                } else {
                    model.apiListCritAdh (callback);
                }
            }
        });

        // réglage offset du spinner
        swipe_refresh.measure (0, 0);
        // The spinner starts one circle diameter above the top edge and comes to rest centred in a
        // 50 dp band; at density 2 with an 80 px circle the end offset is (2*50 - 80)/2 = 10 px.
        if (swipe_refresh.getProgressCircleDiameter() > 0){
            swipe_refresh.setProgressViewOffset (false, -swipe_refresh.getProgressCircleDiameter(), (int) ((getScreenDensity() * 50.0 - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // Fallback used when measuring gave no diameter: fixed offsets of -40 dp and 5 dp, for
            // example -80 px and 10 px at density 2.
            swipe_refresh.setProgressViewOffset (false, (int)(getScreenDensity()*-40.0), (int)(getScreenDensity()*5.0));
        }

        // liste
        if (amba_only) {
            // The cached list may be null or empty; the adapter and updateInterface both count
            // null as zero items.
            critiques = model.getCritiquesAmbaFromCache();
        } else {
            critiques = model.getCritiquesAdhFromCache();
        }
        // The adapter keeps this same list reference and also acts as the row click listener.
        ListCritiqueAdapterForPersSpec adapter = new ListCritiqueAdapterForPersSpec (getActivity(), critiques);
        listView.setAdapter (adapter);
        listView.setOnItemClickListener (adapter);

        // interface
        updateInterface (view);
        // updateInterface has just shown the empty label for a null or empty cache; hiding it
        // again keeps it off screen until the request started in onStart answers.
        if (critiques==null || critiques.size()==0){
            zero_crit.setVisibility (View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown on every start, even when cached rows are already displayed; the
        // callback hides it.
        progressBar.setVisibility (View.VISIBLE);

        // requete liste critiques (callback)
        Model.ListCritPersSpec_Callback callback = new Model.ListCritPersSpec_Callback() {
            @Override
            public void onCompleted (boolean success, ArrayList<CritiquePersSpec> critiques_){
                if (isAdded()){
                    progressBar.setVisibility (View.GONE);
                    if (success && critiques_!=null) {
                        critiques = critiques_;
                        updateInterface();
                        ((ListCritiqueAdapterForPersSpec) listView.getAdapter()).updateList (critiques);
                    } else {
                        // On failure the current list is kept, and the empty label reappears only
                        // if there is nothing to show; unlike the swipe path, no dialog appears.
                        updateInterface();
                    }
                }
            }
        };

        // model
        if (amba_only){
            // The request is repeated on every onStart, so each return to the fragment fetches the
            // list again.
            model.apiListCritAmba (callback);
        } else {
            model.apiListCritAdh (callback);
        }
    }

    private void updateInterface (){
        // getView() is null before onCreateView returns and after the view is destroyed; in those
        // cases this form does nothing.
        if (getView()!=null){
            updateInterface(getView());
        }
    }

    private void updateInterface (View view){

        // affiche label si liste vide
        int nb_critiques = (critiques!=null) ? critiques.size() : 0;
        // The label is shown only for zero items, and a null list counts as zero.
        if (nb_critiques > 0) {
            zero_crit.setVisibility (View.GONE);
        } else {
            zero_crit.setVisibility (View.VISIBLE);
        }

        // nb commentaires
        TextView subtitle = (TextView) view.findViewById (R.id.subtitle_actionbar);
        // A missing subtitle view is skipped. The text is "" for 0, "1 commentaire" for 1 and, for
        // example, "3 commentaires" for 3.
        if (subtitle != null) {
            if (nb_critiques == 0) {
                subtitle.setText ("");
            } else if (nb_critiques == 1) {
                subtitle.setText ("1 commentaire");
            } else {
                subtitle.setText (nb_critiques + " commentaires");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //
    // SCROLL
    //

    public void scrollToTop(){
        listView.smoothScrollToPosition (0);
    }

    //
    // LIST ADAPTER
    //

    private class ListCritiqueAdapterForPersSpec extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * This adapter also handles row taps. It holds the list reference it is given rather than
         * a copy, and a new list shows only after updateList.
         */
        private final LayoutInflater inflater;
        private ArrayList<CritiquePersSpec> list = null;
        ListCritiqueAdapterForPersSpec (Context context, ArrayList<CritiquePersSpec> list){
            inflater = LayoutInflater.from (context);
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list.
            return (list!=null) ? list.size() : 0;
        }
        @Override
        public CritiquePersSpec getItem (int position) {
            // Positions at or past the end give null instead of throwing, and onItemClick checks
            // for that null.
            return (list!=null && position<list.size()) ? list.get (position) : null;
        }
        @Override
        public long getItemId(int position) {
            // Row ids come from each review's getId(), with 0 for an out-of-range position.
            return (list!=null && position<list.size()) ? list.get (position).getId() : 0;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // On créé l'item view
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; its child views are
                // looked up once and kept in a ViewHolder through the tag.
                convertView = inflater.inflate (R.layout.item_critique_pers_spec, null);
                holder = new ViewHolder();

                holder.titre = (TextView) convertView.findViewById (R.id.titre);
                holder.theatre = (TextView) convertView.findViewById (R.id.theatre);
                holder.nom = (TextView) convertView.findViewById (R.id.nom);
                holder.date = (TextView) convertView.findViewById (R.id.date);
                holder.description = (TextView) convertView.findViewById (R.id.description);
                holder.smiley = (ImageView) convertView.findViewById (R.id.smiley);
                holder.star1 = (ImageView) convertView.findViewById (R.id.star1);
                holder.star2 = (ImageView) convertView.findViewById (R.id.star2);
                holder.star3 = (ImageView) convertView.findViewById (R.id.star3);
                holder.star4 = (ImageView) convertView.findViewById (R.id.star4);
                holder.star5 = (ImageView) convertView.findViewById (R.id.star5);

                convertView.setTag (holder);
            } else {
                // Recycled rows reuse the cached holder, so every field below is set again to
                // overwrite values left by the previous item.
                holder = (ViewHolder) convertView.getTag();
            }

            // On personnalise l'item view (selon item)
            final CritiquePersSpec critique = list.get (position);
            holder.titre.setText (critique.getTitre_spec());
            holder.theatre.setText (critique.getNom_thea());
            holder.nom.setText (critique.getNom());
            holder.date.setText (critique.getFormattedDateHeure());
            holder.description.setText (critique.getTexte());

            int star = critique.getStar();

            // The five stars follow the rating: 3 gives three filled and two grey stars, 0 or less
            // leaves all five grey, and anything above 5 fills all five.
            if (star>=1) {
                holder.star1.setImageResource (R.drawable.star);
            } else {
                holder.star1.setImageResource (R.drawable.stargrey);
            }

            if (star>=2) {
                holder.star2.setImageResource (R.drawable.star);
            } else {
                holder.star2.setImageResource (R.drawable.stargrey);
            }

            if (star>=3) {
                holder.star3.setImageResource (R.drawable.star);
            } else {
                holder.star3.setImageResource (R.drawable.stargrey);
            }

            if (star>=4) {
                holder.star4.setImageResource (R.drawable.star);
            } else {
                holder.star4.setImageResource (R.drawable.stargrey);
            }

            if (star>=5) {
                holder.star5.setImageResource (R.drawable.star);
            } else {
                holder.star5.setImageResource (R.drawable.stargrey);
            }

            // Smiley codes 1 to 15 each map to their own image; any other value, 0 included, falls
            // back to smiley_00.
            switch (critique.getSmiley()){
                case 1: holder.smiley.setImageResource (R.drawable.smiley_01); break;
                case 2: holder.smiley.setImageResource (R.drawable.smiley_02); break;
                case 3: holder.smiley.setImageResource (R.drawable.smiley_03); break;
                case 4: holder.smiley.setImageResource (R.drawable.smiley_04); break;
                case 5: holder.smiley.setImageResource (R.drawable.smiley_05); break;
                case 6: holder.smiley.setImageResource (R.drawable.smiley_06); break;
                case 7: holder.smiley.setImageResource (R.drawable.smiley_07); break;
                case 8: holder.smiley.setImageResource (R.drawable.smiley_08); break;
                case 9: holder.smiley.setImageResource (R.drawable.smiley_09); break;
                case 10: holder.smiley.setImageResource (R.drawable.smiley_10); break;
                case 11: holder.smiley.setImageResource (R.drawable.smiley_11); break;
                case 12: holder.smiley.setImageResource (R.drawable.smiley_12); break;
                case 13: holder.smiley.setImageResource (R.drawable.smiley_13); break;
                case 14: holder.smiley.setImageResource (R.drawable.smiley_14); break;
                case 15: holder.smiley.setImageResource (R.drawable.smiley_15); break;
                default: holder.smiley.setImageResource (R.drawable.smiley_00); break;
            }

            return convertView;
        }

        // mise à jour de la liste d'item
        private void updateList (ArrayList<CritiquePersSpec> list){
            // Takes the given list as is, even null, and redraws the rows.
            this.list = list;
            notifyDataSetChanged();
        }

        // view holder
        private class ViewHolder {
            /**
             * Child views of one row, found once at inflation so that recycled rows skip repeated
             * lookups.
             */
            TextView titre;
            TextView theatre;
            TextView nom;
            TextView date;
            TextView description;
            ImageView smiley;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
        }

        // on affiche le détail du spectacle associé à la critique
        @Override
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            // Subtracting the header count turns the ListView position into an adapter position;
            // an out-of-range position yields null and the tap is ignored.
            CritiquePersSpec item = getItem (position - listView.getHeaderViewsCount());
            if (item!=null){
                Intent intent = new Intent (getActivity(), DetailSpectacleActivity.class);
                // The show linked to the review is passed to DetailSpectacleActivity under the
                // "detail_spectacle" key.
                intent.putExtra ("detail_spectacle", item.getSpectacle());
                startActivity (intent);
                getActivity().overridePendingTransition (R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }
    }
}
