/*
 * Shows the forum's categories as a pull-to-refresh list, and a tap on a category opens its
 * message list. Rows with getNiveau2() equal to 0 are non-clickable group headings; all other rows
 * are categories with a message count. onCreateView fills the adapter from the model's cached
 * categories. onStart and each swipe then call apiForumListCatego and, on success, store the
 * result in the categories field and give the adapter a copy. updateMyViews shows the empty label
 * only when that field holds no categories.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.ForumCategory;
import com.torlano.tatouvu.model.Model;

import java.util.ArrayList;

/**
 * Forum : catégories
 */
public final class ListeForumCategoFragment extends ParentFragment {

    // data
    private ArrayList<ForumCategory> categories = null;

    // ui
    private ListView list_view = null;
    /**
     * Empty-list label, shown or hidden through updateMyViews and onStart.
     */
    private TextView zero_label = null;
    private ProgressBar progress_bar = null;
    private SwipeRefreshLayout swipe_refresh = null;

    //
    // LIFE CYCLE
    //

    public ListeForumCategoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.forum_catego, container, false);

        // titre actionbar
        actionbar_setTitle (view, getString(R.string.forum_catego_title));
        actionbar_setSubtitle (view, "Liste des catégories");

        // views
        list_view = (ListView) view.findViewById (R.id.list_view);
        zero_label = (TextView) view.findViewById (R.id.zero_label);
        progress_bar = (ProgressBar) view.findViewById (R.id.progress_bar);

        // swipe to refresh
        swipe_refresh = (SwipeRefreshLayout) view.findViewById (R.id.swipe_refresh);
        // The swipe handler repeats the onStart request, but a failure here always shows an alert,
        // whereas onStart shows one only when nothing is cached.
        swipe_refresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                model.apiForumListCatego (new Model.ForumCategory_Callback() {
                    public void onCompleted(boolean success, ArrayList<ForumCategory> categ) {
                        // The answer may come after the fragment is detached; in that case no view
                        // or dialog is touched.
                        if (isAdded()){
                            swipe_refresh.setRefreshing (false);
                            if (success) {
                                // On success the result is stored even if null, and both the
                                // adapter and updateMyViews treat null as an empty list.
                                categories = categ;
                                ((ListeForumCategoAdapter) list_view.getAdapter()).updateList (categories);
                                updateMyViews();
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });

        // réglage offset du spinner
        swipe_refresh.measure (0, 0);
        // The spinner starts one circle diameter above the top and rests centred in a 50 dp band,
        // for example (3*50 - 120)/2 = 15 px at density 3 with a 120 px circle.
        if (swipe_refresh.getProgressCircleDiameter() > 0){
            swipe_refresh.setProgressViewOffset (false, -swipe_refresh.getProgressCircleDiameter(), (int) ((getScreenDensity() * 50.0 - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // Without a measured diameter, fixed offsets of -40 dp and 5 dp are used instead.
            swipe_refresh.setProgressViewOffset (false, (int)(getScreenDensity()*-40.0), (int)(getScreenDensity()*5.0));
        }

        // liste
        categories = model.getForumCategoFromCache();
        // The adapter copies the cached list into its own ArrayList, so later additions or
        // removals on the passed list do not reach the rows until updateList is called.
        ListeForumCategoAdapter adapter = new ListeForumCategoAdapter (getActivity(), categories);
        list_view.setAdapter (adapter);
        list_view.setOnItemClickListener (adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // en cache, pas de bulle de progression
        if (categories==null || categories.size()==0){
            // With a non-empty cache the cached rows stay visible and no spinner appears; only an
            // empty cache hides the label and shows the spinner while waiting.
            zero_label.setVisibility (View.GONE);
            progress_bar.setVisibility (View.VISIBLE);
        }

        // API
        model.apiForumListCatego (new Model.ForumCategory_Callback() {
            public void onCompleted (boolean success, ArrayList<ForumCategory> categ) {
                if (isAdded()){
                    // Hidden on every answer, whether or not it was shown.
                    progress_bar.setVisibility (View.GONE);
                    if (success) {
                        categories = categ;
                        ((ListeForumCategoAdapter) list_view.getAdapter()).updateList (categories);
                        updateMyViews();
                    } else {
                        // If cached rows are on screen, a failed request is silent and they stay;
                        // with nothing to show, the empty label and an alert appear.
                        if (categories==null || categories.size()==0) {
                            updateMyViews();
                            dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                }
            }
        });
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
    // VIEWS
    //

    private void updateMyViews (){
        // A null list and an empty list both count as no categories.
        if (categories!=null && categories.size()>0) {
            zero_label.setVisibility (View.GONE);
        } else {
            zero_label.setVisibility (View.VISIBLE);
        }
    }

    //
    // SCROLL
    //

    public void scrollToTop(){
        list_view.smoothScrollToPosition (0);
    }

    //
    // LIST ADAPTER
    //

    private class ListeForumCategoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        final private LayoutInflater inflater;
        private ArrayList<ForumCategory> list = null;
        ListeForumCategoAdapter (Context context, ArrayList<ForumCategory> list) {
            this.context = context;
            // A null list stays null and reads as zero rows; otherwise the copy is shallow, so the
            // category objects themselves are shared.
            this.list = (list!=null) ? new ArrayList<> (list) : null;
            inflater = LayoutInflater.from (context);
        }

        @Override
        public int getCount() {
            return (list!=null) ? list.size() : 0;
        }

        @Override
        public ForumCategory getItem (int position) {
            // Out-of-range positions give null, and both isEnabled and onItemClick check for it.
            return (list!=null && position<list.size()) ? list.get (position) : null;
        }

        @Override
        public long getItemId (int position) {
            return (list!=null && position<list.size()) ? list.get (position).getId() : 0;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // On créé l'item view
            if (convertView == null) {
                // Each row layout holds both a heading part (group1) and a category part (group2);
                // one is shown and the other hidden depending on the item.
                convertView = inflater.inflate (R.layout.item_forum_catego, null);
                holder = new ViewHolder();

                holder.group1 = (LinearLayout) convertView.findViewById (R.id.group1);
                holder.group2 = (LinearLayout) convertView.findViewById (R.id.group2);

                holder.group_titre = (TextView) convertView.findViewById (R.id.group_titre);

                holder.titre = (TextView) convertView.findViewById (R.id.titre);
                holder.sous_titre = (TextView) convertView.findViewById (R.id.sous_titre);
                holder.nb_mess = (TextView) convertView.findViewById (R.id.nb_mess);
                holder.flech = (TextView) convertView.findViewById (R.id.flech);

                convertView.setTag (holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // On personnalise l'item view (selon item)
            final ForumCategory item = list.get (position);

            // group title
            if (item.getNiveau2()==0){
                // Heading row: a niveau2 of 0 shows only group1 with the title.
                holder.group1.setVisibility (View.VISIBLE);
                holder.group2.setVisibility (View.GONE);
                holder.group_titre.setText (item.getTitre());

            // autres items
            } else {
                // Both visibilities are set on every call because a recycled view may come from a
                // heading row.
                holder.group1.setVisibility (View.GONE);
                holder.group2.setVisibility (View.VISIBLE);

                holder.titre.setText (item.getTitre());
                holder.sous_titre.setText (item.getSous_titre());

                int nb_mess = item.getNb_mess();
                // The count reads "Aucun message" for 0, "1 message" for 1 and, for example, "4
                // messages" for 4.
                if (nb_mess==0){
                    holder.nb_mess.setText ("Aucun message");
                } else if (nb_mess==1){
                    holder.nb_mess.setText ("1 message");
                } else {
                    holder.nb_mess.setText (nb_mess+" messages");
                }

                // The subtitle collapses when its text is empty; getSous_titre() must not return
                // null here.
                holder.sous_titre.setVisibility ((item.getSous_titre().length()>0) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }

        // mise à jour de la liste d'item
        private void updateList (ArrayList<ForumCategory> list_){
            // Stores a copy, keeping null as null, then redraws.
            list = (list_!=null) ? new ArrayList<> (list_) : null;
            notifyDataSetChanged();
        }

        // textview "group"
        @Override
        public boolean areAllItemsEnabled (){
            // Returning false makes the ListView ask isEnabled row by row, so heading rows are
            // neither clickable nor highlighted.
            return false;
        }
        @Override
        public boolean isEnabled (int position){
            ForumCategory item = getItem (position);
            // Headings and out-of-range positions are disabled.
            return (item!=null && item.getNiveau2()!=0);
        }

        // view holder
        private class ViewHolder {
            /**
             * group1 is the heading layout and group2 the category layout of a row.
             */
            LinearLayout group1;
            LinearLayout group2;
            TextView group_titre;
            TextView titre;
            TextView sous_titre;
            TextView nb_mess;
            TextView flech;
        }

        // sur click d'un item la liste des messages de la catégorie apparait
        @Override
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            // Skipped once detached, since the hosting activity is needed to start the next
            // screen.
            if (isAdded()){
                ForumCategory item = getItem (position);
                // Repeats the isEnabled check, so a heading can never open a message list.
                if (item!=null && item.getNiveau2()!=0){
                    Intent intent = new Intent (getActivity(), ListeForumMessActivity.class);
                    // The category id and title go to ListeForumMessActivity as "catego_id" and
                    // "catego_name".
                    intent.putExtra ("catego_id", item.getId());
                    intent.putExtra ("catego_name", item.getTitre());
                    startActivity (intent);
                    getActivity().overridePendingTransition (R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            }
        }
    }
}
