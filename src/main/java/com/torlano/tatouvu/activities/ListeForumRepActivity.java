/*
 * Shows one forum topic and its replies, and lets the user open the reply editor, a private
 * conversation or an author's profile. Cached replies fill the list first. The server is then
 * queried in onStart and on each pull-to-refresh. Each successful response replaces both the topic
 * and the reply list before pushing them to the adapter. The adapter reads the activity's topic
 * field directly, so it places the topic as row 0 once known, followed by the replies. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, closes the screen when the
 * topic is deleted elsewhere.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.ForumMessage;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeForumRepActivity extends ParentActivity {

    /**
     * Key for the topic id, read from the launching intent's extras and reused as the key in the
     * saved instance state.
     */
    public static final String EXTRA_INT_MESS_ID = "mess_id";

    /**
     * Id of the topic whose replies are listed. It stays 0 when neither the saved state nor the
     * intent carries it, and is passed to every server query and to the reply editor.
     */
    private int messID;
    /**
     * Topic message shown as row 0. It is null until a successful server response, so the cached
     * list is first shown without it. The adapter reads this field directly to size and index its
     * rows.
     */
    private ForumMessage sujet;
    /**
     * Replies only, not the topic. It starts from the cache and is replaced wholesale by each
     * successful response; its size drives the subtitle count.
     */
    private ArrayList<ForumMessage> messages;
    /**
     * Created once in onCreate and released in onDestroy, so the registration lasts exactly as
     * long as the activity.
     */
    private BroadcastReceiver sujetDeletedReceiver;

    private SwipeRefreshLayout swipe_refresh;
    private ListView list_view;
    private TextView zero_label;
    private ProgressBar progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get bundle data (id du message)
        if (savedInstanceState != null) {
            // On recreation the id comes from saved state rather than from the intent.
            messID = savedInstanceState.getInt(EXTRA_INT_MESS_ID, 0);
        } else {
            Bundle extras = getIntent().getExtras();
            // Without extras the id keeps its default of 0.
            if (extras != null) messID = extras.getInt(EXTRA_INT_MESS_ID);
        }

        setContentView(R.layout.forum_rep);

        actionbar_SetTitle(R.string.forum_rep_title);
        actionbar_ShowBackButton();

        list_view = findViewById(R.id.list_view);
        zero_label = findViewById(R.id.zero_label);
        progress_bar = findViewById(R.id.progress_bar);

        // pull to refresh
        swipe_refresh = findViewById(R.id.swipe_refresh);
        // Manual refresh. Unlike the query in onStart, a failure here always shows an alert but
        // keeps the activity open, since the rows already shown stay valid.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // query server
                model.apiForumListRep(messID, new Model.ForumReponse_Callback() {

                    @Override
                    public void onCompleted(boolean ok, ForumMessage sujet, ArrayList<ForumMessage> reponses) {
                        // test if activity is still there
                        if (isFinishing() || isDestroyedCompat()) return;

                        // The callback may arrive after the activity is closing, hence the early
                        // return; the spinner is then stopped for both outcomes before branching.
                        swipe_refresh.setRefreshing(false);

                        if (ok) {
                            // The topic is assigned before updateList because the adapter's
                            // getCount and getItem read it when notifyDataSetChanged redraws the
                            // list.
                            ListeForumRepActivity.this.sujet = sujet;
                            ListeForumRepActivity.this.messages = reponses;
                            ListeForumRepAdapter adapter = (ListeForumRepAdapter) list_view.getAdapter();
                            adapter.updateList(messages);

                            // update my views
                            updateMyViews();
                        } else {
                            // afficher message d'erreur
                            dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                });
            }
        });
        // offset progressbar
        swipe_refresh.measure(0, 0);
        // measure(0, 0) above lets the circle diameter be read before layout. The circle starts
        // fully hidden above the top and stops centred in a 50 dp band. Example: density 2.0 and
        // diameter 80 give start -80 and end (100 - 80) / 2 = 10 px.
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * this.getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // Fallback when the diameter is still 0: with density 2.0 the circle starts at -80 px
            // and stops at 10 px.
            swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * this.getScreenDensity()), (int) (5.0 * this.getScreenDensity()));
        }

        // load data from cache
        messages = model.getForumRepFromCache(messID);
        // Cached replies appear at once, before the server answers. Since the topic is still null
        // here, row 0 is the first reply.
        ListeForumRepAdapter adapter = new ListeForumRepAdapter(ListeForumRepActivity.this, messages);
        list_view.setAdapter(adapter);
        // The same adapter also handles taps, choosing between editing a message and opening a
        // profile.
        list_view.setOnItemClickListener(adapter);

        // button +
        ImageView img_ops = findViewById(R.id.img_ops);
        // The button may be absent from the layout, in which case this setup is skipped.
        if (img_ops != null) {
            img_ops.setVisibility(View.VISIBLE);
            img_ops.setImageResource(R.drawable.baseline_add_black_24dp);
            img_ops.setColorFilter(0xffab2900, PorterDuff.Mode.SRC_ATOP);
            img_ops.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListeForumRepActivity.this, EditForumActivity.class);
                    // message_id 0 with rep_id set to the topic id asks the editor for a new reply
                    // to this topic. These are the same extras as the public reply button on row
                    // 0.
                    intent.putExtra("message_id", 0);
                    intent.putExtra("catego_id", 0);
                    intent.putExtra("rep_id", messID);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            });
        }

        // listen to sujetDeleted broadcast
        if (sujetDeletedReceiver == null) {
            // When another screen sends this action, this list closes, since its topic no longer
            // exists.
            sujetDeletedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // test if activity is still there
                    if (isFinishing() || isDestroyedCompat()) return;

                    // finish activity
                    finish();
                }
            };

            IntentFilter filter = new IntentFilter("tatouvu_forum_sujet_deleted");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only the app's own
            // broadcasts reach this receiver.
            ContextCompat.registerReceiver(this, sujetDeletedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onStart() {
        // Runs at every return to the foreground, so coming back from the editor reloads the topic
        // and replies.
        super.onStart();

        // gui
        if (messages == null || messages.size() == 0) {
            // The progress bar appears only when the cache gave nothing to show; otherwise cached
            // rows stay visible during the query.
            zero_label.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        }

        // query server
        model.apiForumListRep(messID, new Model.ForumReponse_Callback() {

            @Override
            public void onCompleted(boolean ok, ForumMessage sujet, ArrayList<ForumMessage> reponses) {
                // test if activity is still there
                if (isFinishing() || isDestroyedCompat()) return;

                progress_bar.setVisibility(View.GONE);

                if (ok) {
                    ListeForumRepActivity.this.sujet = sujet;
                    ListeForumRepActivity.this.messages = reponses;
                    ListeForumRepAdapter adapter = (ListeForumRepAdapter) list_view.getAdapter();
                    adapter.updateList(messages);

                    // update my views
                    updateMyViews();
                } else if (messages == null || messages.size() == 0) {
                    // A failed load with nothing to display would leave an empty screen, so
                    // dismissing the alert closes the activity. When cached rows exist, the
                    // failure passes silently.
                    dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Counts replies only; the topic row is not included. Example: 0 gives "Aucune réponse", 1
     * gives "1 réponse" and 3 gives "3 réponses".
     */
    private void updateMyViews() {
        int ntot = (messages != null ? messages.size() : 0);
        zero_label.setVisibility(View.GONE);
        // change title
        String subtitle;
        if (ntot == 0) subtitle = "Aucune réponse";
        else if (ntot == 1) subtitle = "1 réponse";
        else subtitle = ntot + " réponses";
        actionbar_SetSubtitle(subtitle);
    }

    @Override
    public void finish() {
        // Every close path, including back, the delete broadcast and a failed load, plays the
        // reverse of the slide used when opening screens.
        super.finish();

        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    protected void onDestroy() {
        if (sujetDeletedReceiver != null) {
            // Unregistering before super.onDestroy and then clearing the field keeps a later pass
            // from unregistering twice.
            unregisterReceiver(sujetDeletedReceiver);
            sujetDeletedReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; the topic and replies are fetched again after recreation.
        outState.putInt(EXTRA_INT_MESS_ID, messID);

        super.onSaveInstanceState(outState);
    }

    // listener adapter des messages
    private class ListeForumRepAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Adapter that lays out the topic as row 0 when it is set, followed by the replies in list
         * order.
         */
        private LayoutInflater inflater;
        private Context context;
        private ImageLoader imageLoader;
        private ArrayList<ForumMessage> list;

        ListeForumRepAdapter(Context con, ArrayList<ForumMessage> aList) {
            context = con;
            inflater = LayoutInflater.from(context);
            // The constructor copies the given list, so later changes to the caller's list do not
            // alter the rows.
            imageLoader = new ImageLoader(context);

            // construiction de la liste (liste de tous les messages)
            list = (aList != null ? new ArrayList<>(aList) : null);
        }

        @Override
        public int getCount() {
            // Example: a loaded topic and 3 replies give 4 rows; before the first response, the
            // same cache gives 3.
            return (sujet != null ? 1 : 0) + (list != null ? list.size() : 0);
        }

        @Override
        public ForumMessage getItem(int position) {
            if (sujet != null && position == 0) {
                return sujet;
            } else {
                // When the topic occupies row 0, the reply index is the position minus 1. With a
                // topic, position 2 maps to list index 1; without one, it maps to index 2.
                // Positions past the end return null.
                return (list != null && position - (sujet != null ? 1 : 0) < list.size() ? list.get(position - (sujet != null ? 1 : 0)) : null);
            }
        }

        @Override
        public long getItemId(int position) {
            if (sujet != null && position == 0) {
                return sujet.getId();
            } else {
                // Uses the same offset as getItem and returns id 0 when no reply matches.
                return (list != null && position - (sujet != null ? 1 : 0) < list.size() ? list.get(position - (sujet != null ? 1 : 0)).getId() : 0);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            // construction
            if (view == null) {
                // get views
                view = inflater.inflate(R.layout.item_forum_rep, null);
                // The holder caches view lookups on the row's tag, so findViewById runs once per
                // inflated row and recycled rows reuse it.
                viewHolder = new ViewHolder();
                viewHolder.photo = view.findViewById(R.id.photo);
                viewHolder.nom = view.findViewById(R.id.nom);
                viewHolder.date = view.findViewById(R.id.date);
                viewHolder.titre = view.findViewById(R.id.titre);
                viewHolder.texte = view.findViewById(R.id.texte);
                viewHolder.date_repr = view.findViewById(R.id.date_repr);
                viewHolder.flech = view.findViewById(R.id.flech);
                viewHolder.rep_layout = view.findViewById(R.id.rep_layout);
                viewHolder.rep_public = view.findViewById(R.id.rep_public);
                viewHolder.rep_private = view.findViewById(R.id.rep_private);
                view.setTag(viewHolder);
            } else {
                // get views
                viewHolder = (ViewHolder) view.getTag();
            }

            // update views

            ForumMessage message = getItem(position);

            // Row 0 is drawn as the topic, when there is one. It is the only row with the reply
            // buttons, a title and a performance date.
            if (sujet != null && position == 0) {
                // grey start background (999999 = alert user)
                if (message.getPers() != 999999)
                    ViewCompat.setBackground(view, getResources().getDrawable(R.drawable.background_grey_selectable));
                else
                    view.setBackgroundColor(0xffeeeeee);

                // Recycled rows keep their previous state, so each branch resets visibility,
                // listeners and background for the row's role.
                viewHolder.rep_layout.setVisibility(View.VISIBLE);
                viewHolder.rep_public.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListeForumRepActivity.this, EditForumActivity.class);
                        intent.putExtra("message_id", 0);
                        intent.putExtra("catego_id", 0);
                        intent.putExtra("rep_id", messID);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                });
                // The private reply is enabled only when the topic author is neither the signed-in
                // user nor the special id 999999.
                if (message.getPers() != model.getUser().getId() && message.getPers() != 999999) {
                    viewHolder.rep_private.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // open message activity
                            Intent intent = new Intent(ListeForumRepActivity.this, ListeMessagesActivity.class);
                            intent.putExtra("contactID", message.getPers());
                            intent.putExtra("contactName", message.getNom());
                            intent.putExtra("fromProfile", false);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                        }
                    });
                } else {
                    viewHolder.rep_private.setOnClickListener(null);
                    viewHolder.rep_private.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
                    viewHolder.rep_private.setEnabled(false);
                }
            } else {
                // white background for the responses
                if (message.getPers() != 999999)
                    ViewCompat.setBackground(view, getResources().getDrawable(R.drawable.background_white_selectable));
                else
                    view.setBackgroundColor(0xffffffff);

                // Reply rows hide the reply buttons and drop any listeners a recycled topic row
                // may carry.
                viewHolder.rep_layout.setVisibility(View.GONE);
                viewHolder.rep_public.setOnClickListener(null);
                viewHolder.rep_private.setOnClickListener(null);
            }

            // When there is no photo path, resource 0 clears the image left by a recycled row.
            if (message.getPhoto().length() > 0) {
                imageLoader.DisplayImage(message.getPhoto(), viewHolder.photo, false);
            } else {
                viewHolder.photo.setImageResource(0);
            }
            viewHolder.nom.setText(message.getNom());
            viewHolder.date.setText(message.getFormattedDateHeure());
            // Only the topic shows a title; clearing the text keeps recycled reply rows blank.
            if (sujet != null && position == 0) {
                viewHolder.titre.setVisibility(View.VISIBLE);
                viewHolder.titre.setText(message.getTitre());
            } else {
                viewHolder.titre.setVisibility(View.GONE);
                viewHolder.titre.setText(null);
            }
            viewHolder.texte.setText(message.getTexte());
            // The performance date line appears only for the topic, and only when its expire value
            // is non-empty.
            if (sujet != null && position == 0 && message.getExpire().length() > 0) {
                viewHolder.date_repr.setText("Représentation du " + message.getExpire());
                viewHolder.date_repr.setVisibility(View.VISIBLE);
            } else {
                viewHolder.date_repr.setText(null);
                viewHolder.date_repr.setVisibility(View.GONE);
            }
            // INVISIBLE rather than GONE keeps the arrow's space, so rows by author 999999 keep
            // the same layout.
            viewHolder.flech.setVisibility(message.getPers() == 999999 ? View.INVISIBLE : View.VISIBLE);

            return view;
        }

        // mettre à jour la liste
        private void updateList(ArrayList<ForumMessage> aList) {
            // update list
            list = (aList != null ? new ArrayList<>(aList) : null);
            // Copies the list like the constructor, then redraws every visible row with the new
            // data.
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // get item at position
            ForumMessage item = getItem(position);
            // A null item means a position past the data, so the tap is ignored.
            if (item == null) return;

            // ouverture de la réponse
            if (sujet != null && position == 0 && model.getUser() != null && item.getPers() == model.getUser().getId()) {
                // open editforum activity for the topic
                Intent intent = new Intent(ListeForumRepActivity.this, EditForumActivity.class);
                // Own topic: the message id with rep_id 0 opens the editor on the topic itself,
                // prefilled with its title, text and expire value.
                intent.putExtra("message_id", item.getId());
                intent.putExtra("catego_id", 0);
                intent.putExtra("rep_id", 0);
                intent.putExtra("forum_titre", item.getTitre());
                intent.putExtra("forum_texte", item.getTexte());
                intent.putExtra("forum_expire", item.getExpire());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            } else if (model.getUser() != null && item.getPers() == model.getUser().getId()) {
                // open editforum activity in response mode
                Intent intent = new Intent(ListeForumRepActivity.this, EditForumActivity.class);
                // Own reply: rep_id set to the topic id makes the editor treat the message as a
                // reply to this topic.
                intent.putExtra("message_id", item.getId());
                intent.putExtra("catego_id", 0);
                intent.putExtra("rep_id", messID);
                intent.putExtra("forum_titre", item.getTitre());
                intent.putExtra("forum_texte", item.getTexte());
                intent.putExtra("forum_expire", item.getExpire());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            } else if (item.getPers() != 999999) {
                // open friend profile
                Intent intent = new Intent(ListeForumRepActivity.this, ProfileActivity.class);
                // Messages by other authors open that author's profile; rows by 999999 match no
                // branch, so the tap does nothing.
                intent.putExtra("profileID", item.getPers());
                intent.putExtra("profileName", item.getNom());
                intent.putExtra("fromSpectacle", 0);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }

        /**
         * Holds the row's views after the first lookup.
         */
        private class ViewHolder {
            ImageView photo;
            TextView nom;
            TextView date;
            TextView titre;
            TextView texte;
            TextView date_repr;
            TextView flech;
            View rep_layout;
            TextView rep_public;
            TextView rep_private;
        }
    }
}
