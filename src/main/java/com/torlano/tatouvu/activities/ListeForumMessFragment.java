/*
 * Shows the messages of the whole forum in a fragment, with the message count as the action-bar
 * subtitle. onCreateView inflates the forum_mess layout, fills the list from the model's cache
 * without a category, and wires pull-to-refresh and the add button. onStart and each refresh fetch
 * the full list from the model, and their callbacks replace the messages field, push a copy to the
 * inner adapter and update both the zero label and the subtitle. Callbacks are skipped once the
 * fragment is no longer added. The adapter binds rows much like the category activity, adding an
 * optional date line and hiding an empty reply count.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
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
import com.torlano.tatouvu.model.ForumMessage;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeForumMessFragment extends ParentFragment {

    // variables mécaniques
    private ArrayList<ForumMessage> messages;

    // toutes les vues utilisées
    private ListView list_view;
    private TextView zero_label;
    private ProgressBar progress_bar;
    /**
     * All views are assigned in onCreateView, so onStart, updateMyViews and scrollToTop all need
     * it to have run first.
     */
    private SwipeRefreshLayout swipe_refresh;


    // --------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // --------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_mess, container, false);

        // Only the title is set here; the subtitle waits for updateMyViews to supply a count.
        actionbar_setTitle(view, getString(R.string.forum_title));

        // Associer les vues
        list_view = view.findViewById(R.id.list_view);
        zero_label = view.findViewById(R.id.zero_label);
        progress_bar = view.findViewById(R.id.progress_bar);
        swipe_refresh = view.findViewById(R.id.swipe_refresh);

        // Listener pour le pulldownToRefresh
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asynchrone de tous les messages du forum
                model.apiForumListMess(new Model.ForumMessage_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<ForumMessage> data) {
                        // Once the fragment is detached, its activity and views are gone, so the
                        // reply is ignored.
                        if (isAdded()) {
                            swipe_refresh.setRefreshing(false);

                            // On failure the old rows stay and only an alert is shown.
                            if (success) {
                                // Actualiser les données qu'on traite
                                messages = data;

                                // Actualiser le adapter
                                ((ListeForumMessAdapter) list_view.getAdapter()).updateList(messages);

                                // Maj les vues de la liste : zero_label, subtitle
                                updateMyViews();
                            } else
                                dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                });
            }
        });

        // Régler la distance d'activation du refreshlayout
        swipe_refresh.measure(0, 0);
        // Same offset rule as the category activity: the spinner starts one diameter above the top
        // and stops at (50 × density − diameter) / 2, for example 10 px at density 2 with diameter
        // 80; with no measured diameter it uses -40 and 5 times the density.
        int progressHeight = swipe_refresh.getProgressCircleDiameter();
        if (progressHeight > 0)
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((getScreenDensity()*50 - swipe_refresh.getProgressCircleDiameter()) / 2.0) );
        else
            swipe_refresh.setProgressViewOffset(false, (int) (-40*getScreenDensity()), (int) (5*getScreenDensity()) );

        // Récuperation de mes données
        messages = model.getForumMessagesFromCache();
        // Cache read without a category id; the adapter copies it, so rows show before the network
        // reply arrives.
        ListeForumMessAdapter adapter = new ListeForumMessAdapter(getActivity(), messages);
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(adapter);

        // Bouton ops visible pour AddMessage
        ImageView img_ops = view.findViewById(R.id.img_ops);
        // The layout may lack img_ops, in which case no add action exists.
        if (img_ops != null) {
            img_ops.setVisibility(View.VISIBLE);
            img_ops.setImageResource(R.drawable.baseline_add_black_24dp);
            img_ops.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
            img_ops.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getActivity() is needed for both the intent and the transition, so taps
                    // while detached are ignored.
                    if (isAdded()) {
                        Intent intent = new Intent(getActivity(), EditForumActivity.class);
                        intent.putExtra("message_id", 0);
                        // The category sent to the editor here is the fixed value 16, not taken
                        // from any field.
                        intent.putExtra("catego_id", 16);
                        intent.putExtra("rep_id", 0);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                }
            });
        }

        return view;
    }

    // --------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();

        // Progress is shown only when there are no cached rows, so existing rows stay visible
        // during the request.
        if (messages == null || messages.size() == 0) {
            zero_label.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        }

        // On réactualise depuis le site web
        model.apiForumListMess(new Model.ForumMessage_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<ForumMessage> data) {
                if (isAdded()) {

                    // Hidden on every reply, even when it was never shown.
                    progress_bar.setVisibility(View.GONE);

                    if (success) {
                        // Actualiser les données qu'on traite
                        messages = data;

                        // Actualiser le adapter
                        ((ListeForumMessAdapter) list_view.getAdapter()).updateList(messages);

                        // Maj des  vues de la liste
                        updateMyViews();
                    } else if (messages == null || messages.size() == 0) {
                        // A failure with no data shows an alert but, unlike the activity, keeps
                        // the fragment open; with cached rows the failure passes silently.
                        dialogAlert(R.string.desole, R.string.error_connection);
                    }
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // --------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------
    private void updateMyViews() {
        // Nombre de messages
        int nb = 0;
        // A null list counts as zero messages.
        if (messages != null)
            nb = messages.size();

        // Affiche zero_label si nécessaire
        if (nb > 0)
            zero_label.setVisibility(View.GONE);
        else
            zero_label.setVisibility(View.VISIBLE);

        // Mettre à jours le subtitle
        String msg;
        // 0 gives an empty subtitle, 1 gives "1 message", and 12 gives "12 messages".
        if (nb != 0) {
            if (nb == 1)
                msg = "1 message";
            else
                msg = nb + " messages";
        } else
            msg = "";

        // The subtitle is refreshed after each successful load.
        actionbar_setSubtitle(msg);
    }


    // --------------------------------------------------------------------------------------
    // Remonte la liste en haut
    public void scrollToTop() {
        // Smoothly scrolls to the first row; list_view must already have been set by onCreateView.
        list_view.smoothScrollToPosition(0);
    }


    // ==============================================================================
    private class ListeForumMessAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        /**
         * Private copy of the rows; null is treated as empty by getCount, getItem and getItemId.
         */
        private ArrayList<ForumMessage> list;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        ListeForumMessAdapter(Context ctx, ArrayList<ForumMessage> allData) {
            // Context
            context = ctx;

            // LayoutInflater
            inflater = LayoutInflater.from(context);

            // ImageLoader
            imageLoader = new ImageLoader(context);

            // Copying shields the rows from later changes to the caller's list; what is shown only
            // changes through updateList.
            list = allData != null ? new ArrayList<>(allData) : null;
        }

        @Override
        public int getCount() {
            int nb = 0;

            if (list != null)
                nb = list.size();

            return nb;
        }

        @Override
        public ForumMessage getItem(int i) {
            ForumMessage post = null;

            // Out-of-range positions give null rather than throwing, which onItemClick relies on.
            if (list!=null && i < list.size())
                post = list.get(i);

            return post;
        }

        @Override
        public long getItemId(int i) {
            long itemID = 0;

            // Positions with no message report id 0.
            if (list!=null && i < list.size())
                itemID = (list.get(i)).getId();

            return itemID;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so child lookups happen only on
            // first inflation.
            if (v == null) {
                v = inflater.inflate(R.layout.item_forum_mess, null);

                // Initialisations du ViewHolder
                holder = new ViewHolder();
                holder.photo = v.findViewById(R.id.photo);
                holder.nom = v.findViewById(R.id.nom);
                holder.date = v.findViewById(R.id.date);
                holder.titre = v.findViewById(R.id.titre);
                holder.texte = v.findViewById(R.id.texte);
                holder.date_repr = v.findViewById(R.id.date_repr);
                holder.nb_rep = v.findViewById(R.id.nb_rep);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            // Stocker les infos chargées dans les views
            ForumMessage mess = list.get(i);

            // Départ de chargement asynchrone de la photo
            if (mess.getPhoto().length() > 0)
                imageLoader.DisplayImage(mess.getPhoto(), holder.photo, false);
            else
                holder.photo.setImageResource(0);

            holder.nom.setText(mess.getNom());
            holder.date.setText(mess.getFormattedDateHeure());
            holder.titre.setText(mess.getTitre());
            holder.texte.setText(mess.getTexte());

            // date représentation si disponible
            if (mess.getExpire().length() > 0) {
                // The date line appears only when getExpire is non-empty; otherwise it is hidden
                // and cleared, so a recycled row drops the previous message's date.
                holder.date_repr.setVisibility(View.VISIBLE);
                holder.date_repr.setText("Représentation du " + mess.getExpire());
            } else {
                holder.date_repr.setVisibility(View.GONE);
                holder.date_repr.setText("");
            }

            // Nombre réponses
            int nb = mess.getNb_rep();
            // Zero replies give empty text that is also hidden below; 1 gives the singular form
            // and, for example, 3 gives "3 réponses".
            if (nb == 0)
                holder.nb_rep.setText("");
            else if (nb == 1)
                holder.nb_rep.setText("1 réponse");
            else
                holder.nb_rep.setText(nb + " réponses");
            // Visibility is set on every bind so a recycled row that was hidden shows its count
            // again.
            holder.nb_rep.setVisibility(nb > 0 ? View.VISIBLE : View.GONE);

            return v;
        }

        // ------------------------------------------------------------------------------
        // Méthode pour relancer l'adapter en indiquant une nouvelle liste
        private void updateList(ArrayList<ForumMessage> newList) {
            // Copies the new list and redraws the rows; null empties the list.
            list = (newList != null ? new ArrayList<>(newList) : null);
            notifyDataSetChanged();
        }

        // ------------------------------------------------------------------------------
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // A stale position makes getItem return null, and the tap then does nothing.
            ForumMessage item = getItem(i);
            if (item != null) {
                Intent intent = new Intent(getActivity(), ListeForumRepActivity.class);
                intent.putExtra("mess_id", item.getId());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }


        // classe pour chaque ligne
        private class ViewHolder {
            /**
             * Child views of one row, looked up once per inflation, including the optional date
             * line.
             */
            ImageView photo;
            TextView nom;
            TextView date;
            TextView titre;
            TextView texte;
            TextView date_repr;
            TextView nb_rep;
        }
    }
}
