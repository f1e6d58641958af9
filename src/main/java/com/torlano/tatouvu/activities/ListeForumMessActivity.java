/*
 * Shows the forum messages of one category in a list, taking the category id and name from the
 * launching intent or from saved state. onCreate fills the list at once from the model's cache.
 * onStart and each pull-to-refresh then ask the model for fresh messages, and their callbacks
 * replace the messages field and hand a copy to the inner adapter. The adapter binds each message
 * to a row and opens the replies screen when a row is tapped, while the add button opens the
 * editor with this category's id. Network replies that arrive once the activity is finishing or
 * destroyed are ignored.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.DialogInterface;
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

public final class ListeForumMessActivity extends ParentActivity {

    // Constantes pour l'extra
    public static final String EXTRA_INT_CATEGO_ID = "catego_id";
    /**
     * Both keys are read from the launching intent and reused as keys in the saved state bundle,
     * so onCreate finds the same values again after a restart.
     */
    public static final String EXTRA_STRING_CATEGO_NAME = "catego_name";

    // toutes les vues utilisées
    private ListView list_view;
    private TextView zero_label;
    private ProgressBar progress_bar;
    private SwipeRefreshLayout swipe_refresh;

    // les infos envoyées par Extras
    private int categoID;
    private String categoName;

    /**
     * Last list got from the cache or the server; null and empty are treated alike and decide
     * whether the progress bar, zero label or closing alert is shown.
     */
    private ArrayList<ForumMessage> messages;

    // --------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Charger les infos de l'Intent qui a lancé cette activité
        if (savedInstanceState != null) {
            // Récupérer éventuellement le saved instance state
            categoID = savedInstanceState.getInt(EXTRA_INT_CATEGO_ID, 0);
            // Saved state takes precedence over the intent; a missing id gives 0 and a missing
            // name gives null.
            categoName = savedInstanceState.getString(EXTRA_STRING_CATEGO_NAME, null);
        } else {
            // Infos de l'intent (extras)
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Without any extras, the id keeps its default 0 and the name stays null.
                categoID = extras.getInt(EXTRA_INT_CATEGO_ID);
                categoName = extras.getString(EXTRA_STRING_CATEGO_NAME, null);
            }
        }

        // Initialise la view
        setContentView(R.layout.forum_mess);

        actionbar_SetTitle(R.string.forum_mess_title);
        actionbar_ShowBackButton();

        // Le subtitle sera le nom de la catégorie
        TextView subtitle = findViewById(R.id.subtitle_actionbar);
        subtitle.setText(categoName);

        // Récupérer les vues du layout
        list_view = findViewById(R.id.list_view);
        zero_label = findViewById(R.id.zero_label);
        progress_bar = findViewById(R.id.progress_bar);
        swipe_refresh = findViewById(R.id.swipe_refresh);

        // Listener pour le pulldownToRefresh
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asynchrone des messages pour la category
                model.apiForumListMess(categoID, new Model.ForumMessage_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<ForumMessage> data) {
                        // The reply may come back after the user left the screen; touching its
                        // views then would act on a dead activity, so the reply is dropped.
                        if (isFinishing() || isDestroyedCompat())
                            return;

                        // The spinner is stopped whatever the outcome, otherwise it would keep
                        // turning after a failure.
                        swipe_refresh.setRefreshing(false);

                        // On success the adapter receives a copy of the new list through
                        // updateList and zero_label follows the new size; on failure the old rows
                        // stay and only an alert is shown.
                        if (success) {
                            // Actualiser les données qu'on traite
                            messages = data;

                            // Actualiser le adapter
                            ((ListeForumMessAdapter) list_view.getAdapter()).updateList(messages);

                            // Maj les vues de la liste : zero_label
                            updateMyViews();
                        } else
                            dialogAlert(R.string.desole, R.string.error_connection);
                    }
                });
            }
        });


        // Régler la distance d'activation du refreshlayout
        swipe_refresh.measure(0, 0);
        // With a measured circle, the spinner starts one diameter above the top and stops at (50 ×
        // density − diameter) / 2: density 2 and diameter 80 give start -80 and end (100 − 80) / 2
        // = 10 px. If measure reports 0, fixed values scaled by density are used instead, -80 and
        // 10 px at density 2.
        int progressHeight = swipe_refresh.getProgressCircleDiameter();
        if (progressHeight > 0)
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((getScreenDensity()*50 - swipe_refresh.getProgressCircleDiameter()) / 2.0) );
        else
            swipe_refresh.setProgressViewOffset(false, (int) (-40*getScreenDensity()), (int) (5*getScreenDensity()) );

        // Récuperation de mes données
        messages = model.getForumMessagesFromCache(categoID);
        // Stored messages appear before any network reply; a null cache simply gives an empty
        // list, because the adapter counts null as zero rows.
        ListeForumMessAdapter adapter = new ListeForumMessAdapter(this, messages);
        list_view.setAdapter(adapter);
        // The same adapter object also handles row taps.
        list_view.setOnItemClickListener(adapter);

        // Bouton ops visible pour AddMessage
        ImageView img_ops = findViewById(R.id.img_ops);
        // The layout may lack img_ops; the null check then leaves the screen without an add
        // action.
        if (img_ops != null) {
            img_ops.setVisibility(View.VISIBLE);
            img_ops.setImageResource(R.drawable.baseline_add_black_24dp);
            img_ops.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
            img_ops.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ListeForumMessActivity.this, EditForumActivity.class);
                    // The editor receives message and reply ids of 0 along with this category's
                    // id, under literal key strings rather than the class constants.
                    intent.putExtra("message_id", 0);
                    intent.putExtra("catego_id", categoID);
                    intent.putExtra("rep_id", 0);
                    startActivity(intent);
                    // Slides in from the right, matched by the reverse slide played in finish().
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        // onStart runs each time the activity becomes visible again, so coming back from the
        // replies or editor screens reloads the list.
        super.onStart();

        // Only when nothing is cached is the progress bar shown and zero_label hidden, so cached
        // rows stay visible while the request runs.
        if (messages == null || messages.size() == 0) {
            zero_label.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        }

        // On réactualise depuis le site web
        model.apiForumListMess(categoID, new Model.ForumMessage_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<ForumMessage> data) {
                if (isFinishing() || isDestroyedCompat())
                    return;

                // The bar is hidden on every reply, even when it was never shown.
                progress_bar.setVisibility(View.GONE);

                if (success) {
                    // Actualiser les données qu'on traite
                    messages = data;

                    // Actualiser le adapter
                    ((ListeForumMessAdapter) list_view.getAdapter()).updateList(messages);

                    // Maj des vues de la liste
                    updateMyViews();
                } else if (messages == null || messages.size() == 0) {
                    // A failure with no data at all leaves nothing to show, so the alert's button
                    // closes the activity; with cached rows the failure passes silently.
                    dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Si un problème, on ferme l'activité
                            finish();
                        }
                    });
                }
            }
        });
    }


    // --------------------------------------------------------------------------------------
    private void updateMyViews() {
        // Affiche zero_label si nécessaire
        if (messages != null && messages.size() > 0)
            zero_label.setVisibility(View.GONE);
        else
            zero_label.setVisibility(View.VISIBLE);
    }

    // --------------------------------------------------------------------------------------
    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish(), so every finish() call, including the one from the failure
        // alert, plays the reverse slide.
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }


    // --------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------
    // Sauvegarder des données vitales
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the extras' key names so the restore branch in onCreate reads them back; the
        // message list itself is not saved and is read from the cache again.
        outState.putInt(EXTRA_INT_CATEGO_ID, categoID);
        outState.putString(EXTRA_STRING_CATEGO_NAME, categoName);

        super.onSaveInstanceState(outState);
    }


    // ==============================================================================
    private class ListeForumMessAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        /**
         * Private copy of the rows; null is treated as empty by getCount, getItem and getItemId.
         */
        private ArrayList<ForumMessage> list;
        private LayoutInflater inflater;
        /**
         * One loader per adapter, used to fetch row photos asynchronously.
         */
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

            // Out-of-range positions give null instead of throwing, which onItemClick relies on.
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
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (v == null) {
                v = inflater.inflate(R.layout.item_forum_mess, null);

                // Initialisations du ViewHolder
                holder = new ViewHolder();
                holder.photo = v.findViewById(R.id.photo);
                holder.nom = v.findViewById(R.id.nom);
                holder.date = v.findViewById(R.id.date);
                holder.titre = v.findViewById(R.id.titre);
                holder.texte = v.findViewById(R.id.texte);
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

            // Every field is overwritten on each bind because a recycled row still holds the
            // previous message; for the same reason the photo is cleared with resource 0 when the
            // message has none.
            holder.nom.setText(mess.getNom());
            holder.date.setText(mess.getFormattedDateHeure());
            holder.titre.setText(mess.getTitre());
            holder.texte.setText(mess.getTexte());

            // Nombre réponses
            int nb = mess.getNb_rep();
            // 0 gives "Aucune réponse", 1 the singular form, and any other count, such as 5, gives
            // "5 réponses".
            if (nb == 0)
                holder.nb_rep.setText("Aucune réponse");
            else if (nb == 1)
                holder.nb_rep.setText("1 réponse");
            else
                holder.nb_rep.setText(nb + " réponses");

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
                Intent intent = new Intent(ListeForumMessActivity.this, ListeForumRepActivity.class);
                // The replies screen receives only the message id, under a literal key.
                intent.putExtra("mess_id", item.getId());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }


        // classe pour chaque ligne
        private class ViewHolder {
            /**
             * Child views of one row, looked up once per inflation.
             */
            ImageView photo;
            TextView nom;
            TextView date;
            TextView titre;
            TextView texte;
            TextView nb_rep;
        }
    }
}
