/*
 * Shows the user's blocked contacts in a refreshable list and lets them unblock a contact after a
 * confirmation. The list is fetched through the model each time the activity starts and on
 * swipe-to-refresh, stored in blockedUsers, and copied into the inner adapter through updateList.
 * The adapter reads the activity's editMode flag to draw rows either as links to a profile or with
 * a delete icon. After each load or unblock, updateMyViews recomputes the subtitle, the
 * empty-state text and the edit toggle button from the current list size.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.torlano.tatouvu.model.PrivateContact;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeBlockedActivity extends ParentActivity {
    /**
     * Stays null until a load succeeds, which lets onStart tell "never loaded" apart from "loaded
     * but empty". The adapter keeps its own copy, so changes here only reach the screen through
     * updateList.
     */
    private ArrayList<PrivateContact> blockedUsers = null;
    // Vue
    private TextView zero_pers;
    private ListView listView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipe_refresh;

    // Mode édition de la liste
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_blocked);

        actionbar_SetTitle(R.string.list_item_blocked);
        actionbar_ShowBackButton();

        // Vues
        zero_pers = findViewById(R.id.zero_pers);
        listView = findViewById(R.id.list_pers);
        progressBar = findViewById(R.id.progressBar);

        // RefreshLayout
        swipe_refresh = findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A failed refresh always shows an alert, even when an older list is still on
                // screen. This differs from the load in onStart.
                model.apiListeBlocked(new Model.ListBlocked_Callback() {
                    @Override
                    public void onCompleted(
                            boolean success,
                            ArrayList<PrivateContact> contacts) {
                        // The callback can arrive after the user has left the screen, so views are
                        // touched only while the activity is neither finishing nor reported
                        // destroyed.
                        if (!isFinishing() && !isDestroyedCompat()) {
                            swipe_refresh.setRefreshing(false);
                            if (success && contacts != null) {
                                blockedUsers = contacts;
                                ((ListBlockedAdapter)listView.getAdapter()).updateList(blockedUsers);
                                updateMyViews();
                            } else {
                                dialogAlert(
                                        R.string.desole,
                                        R.string.error_connection
                                );
                            }
                        }
                    }
                });
            }
        });
        // Config refreshlayout
        swipe_refresh.measure(0, 0);
        // Places the spinner just above the top edge when hidden and centres it in a 50dp band
        // when pulled. With a 120px circle at density 3.0, it starts at -120 and ends at (150 -
        // 120) / 2 = 15.
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(
                    false,
                    -swipe_refresh.getProgressCircleDiameter(),
                    (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter())/2.0));
        } else {
            // Used when measure gave no diameter. At density 2.0 this gives a start of -80px and
            // an end of 10px.
            swipe_refresh.setProgressViewOffset(
                    false,
                    (int)(-40.0 * getScreenDensity()),
                    (int)(5.0 * getScreenDensity()));
        }

        // blockedUsers is still null here, so the adapter starts with no list and getCount returns
        // 0 until the first load finishes.
        ListBlockedAdapter adapter = new ListBlockedAdapter(this, blockedUsers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from ProfileActivity, so the list is reloaded
        // each time. The spinner covers the wait and the empty text is hidden until the result is
        // known.
        progressBar.setVisibility(View.VISIBLE);
        zero_pers.setVisibility(View.GONE);
        model.apiListeBlocked(new Model.ListBlocked_Callback() {
            @Override
            public void onCompleted(
                    boolean success,
                    ArrayList<PrivateContact> contacts) {
                if (!isFinishing() && !isDestroyedCompat()) {
                    progressBar.setVisibility(View.GONE);
                    if (success && contacts != null) {
                        blockedUsers = contacts;
                        ((ListBlockedAdapter) listView.getAdapter()).updateList(blockedUsers);
                        updateMyViews();
                    } else {
                        // On failure the previous list, if any, stays shown. The error alert
                        // appears only when nothing has ever been loaded.
                        updateMyViews();
                        if (blockedUsers == null) {
                            dialogAlert(
                                    R.string.desole,
                                    R.string.error_connection
                            );
                        }
                    }
                }
            }
        });
    }

    /**
     * Derives every count-dependent view from blockedUsers, treating null as zero. It must run
     * after each change to the list so the subtitle, the empty text and the edit button stay
     * consistent.
     */
    private void updateMyViews() {
        int nb_blocked = 0;
        if (blockedUsers != null) {
            nb_blocked = blockedUsers.size();
        }
        zero_pers.setVisibility(nb_blocked > 0 ?  View.GONE : View.VISIBLE);
        if (nb_blocked == 0) {
            actionbar_SetSubtitle(R.string.zero_pers);
        } else if (nb_blocked == 1) {
            // Example: 3 contacts gives "3 personnes", 1 gives the singular text, and 0 uses the
            // zero_pers string resource.
            actionbar_SetSubtitle("1 personne");
        } else {
            actionbar_SetSubtitle(nb_blocked + " personnes");
        }
        // On met a jour le bouton sur la droite
        final TextView right_button = findViewById(R.id.right_button);
        // The button is looked up on every call and may be absent from the layout. In that case
        // the edit toggle is simply not offered.
        if (right_button != null) {
            if (nb_blocked > 0) {
                right_button.setVisibility(View.VISIBLE);
                right_button.setText(editMode ? "OK" : "Modifier");
                // The listener is replaced on each call. It flips editMode and asks the adapter to
                // redraw every row in the other mode.
                right_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMode = !editMode;
                        right_button.setText(editMode ? "OK" : "Modifier");
                        ((ListBlockedAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            } else {
                // When the list becomes empty, for example after the last unblock, edit mode is
                // switched off. A later non-empty list therefore opens in normal mode.
                right_button.setVisibility(View.GONE);
                right_button.setOnClickListener(null);
                editMode = false;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish so this screen's exit uses these animations instead of the
        // default transition.
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Adapter list blocked
    private class ListBlockedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Private copy of the contacts, possibly null. It is replaced only by the constructor and
         * by updateList.
         */
        private ArrayList<PrivateContact> list;
        private LayoutInflater inflater;
        private Context context;

        // Images
        private ImageLoader imageLoader;

        ListBlockedAdapter(Context context, ArrayList<PrivateContact> data) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // The data is copied so that edits to the caller's list cannot change what the
            // ListView sees without a notifyDataSetChanged.
            list = (data != null ? new ArrayList<>(data) : null);
            imageLoader = new ImageLoader(context);
        }
        @Override
        public int getCount() {
            return (list != null ? list.size() : 0);
        }
        @Override
        public PrivateContact getItem(int position) {
            // Returns null for a position past the end or when no list is set. onItemClick relies
            // on this null check.
            if (list != null && position < list.size()) {
                return list.get(position);
            } else {
                return null;
            }
        }
        @Override
        public long getItemId(int position) {
            // Uses the contact's id as the row id, or 0 when the position has no contact.
            return (list != null && position < list.size() ? list.get(position).getId() : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row caches its child views in a ViewHolder tag, and a
            // reused row reads them back instead of calling findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_blocked, null);
                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.profile_photo);
                holder.title = convertView.findViewById(R.id.title);
                holder.fleche = convertView.findViewById(R.id.flech);
                holder.delete = convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // list is not null here because getCount returns 0 for a null list, so no row is
            // requested.
            final PrivateContact profile = list.get(position);
            holder.title.setText(profile.getNom());
            // Image
            if (profile.getPhoto().length() > 0) {
                imageLoader.DisplayImage(profile.getPhoto(), holder.photo, false);
            } else {
                holder.photo.setImageResource(R.drawable.male_user_icon);
            }
            // Gestion des 2 modes d'affichage
            if (editMode) {
                holder.fleche.setVisibility(View.GONE);
                convertView.setBackgroundColor(Color.WHITE);

                holder.delete.setVisibility(View.VISIBLE);
                // The listener captures this row's profile, so the dialog always acts on the
                // contact currently shown in the recycled view.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ListeBlockedActivity.this);
                        alert.setTitle("CONFIRMEZ");
                        alert.setMessage("Débloquer cet utilisateur ?");
                        alert.setCancelable(true);
                        alert.setNegativeButton(R.string.cancel, null);
                        alert.setPositiveButton("Débloquer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A non-cancellable progress dialog blocks further taps until the
                                // unblock request answers.
                                final ProgressDialog dialog2 = ProgressDialog.show(
                                        ListeBlockedActivity.this,
                                        null,
                                        getString(R.string.connexion_in_progress),
                                        true);
                                dialog2.setCancelable(false);
                                model.apiUnblockContact(profile.getId(), new Model.OK_Callback() {
                                    @Override
                                    public void onCompleted(
                                            boolean fatal_error,
                                            boolean success,
                                            String error_message,
                                            boolean retry) {
                                        // The dialog is dismissed before the finishing check so it
                                        // is closed even when the screen is going away.
                                        dismissDialogSafely(dialog2);
                                        if (!isFinishing() && !isDestroyedCompat()) {
                                            if (success) {
                                                // The contact is removed from the activity's list
                                                // and that list is copied back into the adapter,
                                                // followed by updateMyViews, so both copies and the
                                                // header agree without a reload.
                                                if (blockedUsers != null) {
                                                    blockedUsers.remove(profile);
                                                    updateList(blockedUsers);
                                                }
                                                updateMyViews();
                                            } else if (error_message != null && error_message.length() > 0) {
                                                dialogAlert(
                                                        getString(R.string.desole),
                                                        error_message);
                                            } else if (fatal_error) {
                                                dialogAlert(
                                                        R.string.desole,
                                                        R.string.error_internal);
                                            } else {
                                                dialogAlert(
                                                        R.string.desole,
                                                        R.string.error_connection);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        alert.create().show();
                    }
                });
            } else {
                holder.fleche.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.backroundlist);


                holder.delete.setVisibility(View.GONE);
                // The listener is cleared so a recycled row in normal mode cannot trigger an
                // unblock.
                holder.delete.setOnClickListener(null);
            }
            return convertView;
        }
        private void updateList(ArrayList<PrivateContact> new_list) {
            // A null list empties the view. Otherwise a copy is kept, as in the constructor.
            list = (new_list != null ? new ArrayList<>(new_list) : null);
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode, row taps do nothing, so only the delete icon acts. In normal mode, a
            // tap opens the contact's profile.
            if (!editMode) {
                PrivateContact profile = getItem(position);
                if (profile != null) {
                    Intent intent = new Intent(ListeBlockedActivity.this, ProfileActivity.class);
                    // ProfileActivity receives the contact's id and name under the keys
                    // "profileID" and "profileName".
                    intent.putExtra("profileID", profile.getId());
                    intent.putExtra("profileName", profile.getNom());
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            }
        }

        /**
         * Holds one row's child views. It is stored as the row's tag so recycled rows skip the
         * view lookups.
         */
        private class ViewHolder {
            TextView title;
            TextView fleche;
            ImageView photo;
            ImageView delete;
        }
    }
}
