/*
 * Shows the user's notifications in a list loaded through model.apiListeNotif. The list can be
 * reloaded by swiping, by a delete-all action in the overflow menu, or by an edit mode that puts a
 * delete cross on each row. The activity keeps its own `notifications` list, while the inner
 * adapter holds a separate copy that only changes through updateList. Each API change therefore
 * sets the field, then calls updateList, then updateMyViews to refresh the empty-list text and the
 * subtitle count. Every API callback first checks isFinishing and isDestroyedCompat, so late
 * results never touch views or show dialogs.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Notification;

import java.util.ArrayList;

/**
 * The toolbar back and more buttons, the `model` field and dialogAlert all come from
 * ParentActivity. The more() override is the click handler for the more button.
 */
public final class ListeNotificationsActivity extends ParentActivity {
    private ListView listView;
    private ProgressBar progressBar;
    private TextView zero_notif;
    /**
     * Set by the "modify" menu item and cleared by the OK button. The adapter reads it in getView
     * and onItemClick, so each change is followed by notifyDataSetChanged to rebind the visible
     * rows.
     */
    private boolean editMode = false;

    /**
     * Stays null until the first successful load and becomes null again after delete-all. Both the
     * adapter and updateMyViews treat null as an empty list.
     */
    ArrayList<Notification> notifications = null;
    private SwipeRefreshLayout swipe_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // la vue
        setContentView(R.layout.list_notifications);

        // afficher la toolbar avec titre et bouton retour
        actionbar_SetTitle(R.string.list_notif_title);
        actionbar_ShowBackButton();
        actionbar_showMoreButton();

        // texte si liste vide
        zero_notif = findViewById(R.id.zero_notif);

        // la liste
        listView = findViewById(R.id.list_notif);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // swipe to refresh
        swipe_refresh = findViewById(R.id.swipe_refresh);
        // A swipe reloads the whole list from the API. Unlike onStart, updateMyViews runs here
        // only on success, so a failed refresh leaves the subtitle and empty text as they were.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                model.apiListeNotif(new Model.ListeNotif_Callback() {
                    @Override
                    public void onCompleted(boolean internal_error, boolean success, ArrayList<Notification> notif) {
                        // The call is asynchronous and may finish after the activity is closing.
                        // Returning early avoids touching views or opening a dialog on a dead
                        // window.
                        if (isFinishing() || isDestroyedCompat()) {
                            return;
                        }
                        // The spinner is stopped before the result is checked, so it stops on both
                        // success and failure.
                        swipe_refresh.setRefreshing(false);
                        if (success && notif != null) {
                            // mettre à jour la liste
                            notifications = notif;
                            ((ListeNotificationsAdapter) listView.getAdapter()).updateList(notifications);
                            updateMyViews();
                        } else {
                            // erreur de chargement
                            if (internal_error) {
                                dialogAlert(R.string.desole, R.string.error_internal);
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });

        // réglages pour qu'il s'affiche bien
        swipe_refresh.measure(0, 0);
        // The layout is measured first so the progress circle diameter can be read. When the
        // diameter is known, the circle starts just hidden above the top and ends centred in a
        // 50dp band. For example, at density 2 with an 80px circle, it goes from -80 to (100-80)/2
        // = 10px.
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // This is the fallback when no diameter is reported, using fixed offsets of -40dp and
            // 5dp. At density 3 that gives -120px to 15px.
            swipe_refresh.setProgressViewOffset(false, (int) (-40.0 * getScreenDensity()), (int) (5.0 * getScreenDensity()));
        }

        // adaptateur pour la liste
        ListeNotificationsAdapter adapter = new ListeNotificationsAdapter(this, notifications);

        // l'associer à la liste
        listView.setAdapter(adapter);

        // écouter les appuis sur les éléments de la liste
        listView.setOnItemClickListener(adapter);

    }

    /**
     * The list is reloaded each time the activity becomes visible, for example when returning from
     * a detail screen. The adapter starts empty because `notifications` is still null in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // chargement
        progressBar.setVisibility(View.VISIBLE);

        // récupérer la liste via l'api
        model.apiListeNotif(new Model.ListeNotif_Callback() {
            @Override
            public void onCompleted(boolean internal_error, boolean success, ArrayList<Notification> notif) {
                if (isFinishing() || isDestroyedCompat()) {
                    return;
                }
                // The progress bar is hidden on every outcome. On failure, `notifications` keeps
                // its previous value and the adapter keeps showing it.
                progressBar.setVisibility(View.GONE);
                if (success && notif != null) {
                    // mettre à jour la liste
                    notifications = notif;
                    ((ListeNotificationsAdapter) listView.getAdapter()).updateList(notifications);
                } else {
                    // erreur de chargement
                    if (internal_error) {
                        dialogAlert(R.string.desole, R.string.error_internal);
                    } else {
                        dialogAlert(R.string.desole, R.string.error_connection);
                    }
                }
                // This runs on both success and failure, so the empty text and subtitle always
                // match `notifications` after a load.
                updateMyViews();
            }
        });


    }

    // si la liste est vide
    private void updateMyViews() {
        // A null list counts as zero. For example, 3 notifications hide the empty text and set the
        // subtitle to "3 notifications", while 0 shows the empty text and "Aucune notification".
        int nb_notif = 0;
        if (notifications != null) {
            nb_notif = notifications.size();
        }
        if (nb_notif > 0) {
            zero_notif.setVisibility(View.GONE);
        } else {
            zero_notif.setVisibility(View.VISIBLE);
        }

        // et le sous titre avec le nombre de notifs
        TextView subtitle_actionbar = findViewById(R.id.subtitle_actionbar);
        // The subtitle view is looked up on each call, and the null check skips the update when
        // the layout has no such view.
        if(subtitle_actionbar != null) {
            if(nb_notif == 0) {
                subtitle_actionbar.setText("Aucune notification");
            } else if(nb_notif == 1) {
                subtitle_actionbar.setText("1 notification");
            } else {
                subtitle_actionbar.setText(nb_notif + " notifications");
            }
        }
    }

    /**
     * Builds the overflow popup anchored on the toolbar more button. Its two handled items are
     * edit mode and delete-all.
     */
    @Override
    public void more(View view) {
        PopupMenu popup_menu = new PopupMenu(this, getMoreButtonView());
        popup_menu.inflate(R.menu.more_notification);
        // setting onMenuItemClickListener to handle the menu item click events
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Entering edit mode swaps the more button for an OK text button, which undoes
                // these steps when pressed.
                if (id == R.id.more_modify) {
                    actionbar_hideMoreButton();
                    // afficher le bouton OK
                    final TextView right_button = (TextView) findViewById(R.id.right_button);
                    right_button.setVisibility(View.VISIBLE);
                    right_button.setText("OK");
                    right_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            right_button.setVisibility(View.GONE);
                            // Clearing editMode alone would leave the rows showing delete crosses.
                            // The notifyDataSetChanged that follows rebinds them without crosses.
                            editMode = false;
                            ((ListeNotificationsAdapter) listView.getAdapter()).notifyDataSetChanged();
                            actionbar_showMoreButton();
                        }
                    });
                    // activer le mode edit
                    editMode = true;
                    ((ListeNotificationsAdapter) listView.getAdapter()).notifyDataSetChanged();


                } else if (id == R.id.more_delete_all) {
                    // confirmer l'action
                    new AlertDialog.Builder(ListeNotificationsActivity.this)
                            .setTitle("CONFIRMEZ")
                            .setMessage("Voulez-vous vraiment supprimer toutes les notifications ?")
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                                // The progress dialog cannot be cancelled, so the user cannot act
                                // on the list while the delete-all call is running.
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog progressDialog = ProgressDialog.show(ListeNotificationsActivity.this, null, getString(R.string.connexion_in_progress), true);
                                    progressDialog.setCancelable(false);
                                    model.apiDeleteAllNotif(new Model.API_Callback() {
                                        @Override
                                        public void onCompleted(boolean internal_error, boolean success) {
                                            // The dialog is dismissed before the finishing check,
                                            // so it is closed on every outcome.
                                            dismissDialogSafely(progressDialog);
                                            if (isFinishing() || isDestroyedCompat()) {
                                                return;
                                            }
                                            // On success the list is set to null rather than
                                            // emptied. The adapter and updateMyViews then show
                                            // zero rows, the empty text and "Aucune notification".
                                            if (success) {
                                                // mettre à jour la liste
                                                notifications = null;
                                                ((ListeNotificationsAdapter) listView.getAdapter()).updateList(notifications);
                                                updateMyViews();

                                            } else {
                                                // erreur de chargement
                                                if (internal_error) {
                                                    dialogAlert(R.string.desole, R.string.error_internal);
                                                } else {
                                                    dialogAlert(R.string.desole, R.string.error_connection);
                                                }
                                            }
                                        }
                                    });

                                }

                            })
                            .show();
                }
                // Returning true marks the click as handled, for the two known items and for any
                // other item.
                return true;
            }
        });

        popup_menu.show();

    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-back animation, the reverse of the enter_right and out_left pair used
        // when a detail screen is opened.
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // adaptateur pour la liste des notifications
    private class ListeNotificationsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Used only to build the inflater.
         */
        private Context context;
        /**
         * This is the adapter's own copy and may be null. Reassigning or editing the activity's
         * `notifications` does not change it; only updateList does.
         */
        private ArrayList<Notification> list;
        private LayoutInflater inflater; // pour générer les vues


        /**
         * A null source is kept as null and any other list is copied, so the adapter never shares
         * the caller's list.
         */
        ListeNotificationsAdapter(Context context, ArrayList<Notification> list) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            if (list == null) {
                this.list = null;
            } else {
                // de nouvelles références, donc si 'notifications' se met à jour alors 'list' ne se met pas à jour
                // ce qui permet de mettre à jour la liste que par ma méthode 'updateList'
                this.list = new ArrayList<Notification>(list);
            }
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so getView is never asked for a row when `list` is
            // null.
            return list != null ? list.size() : 0;
        }

        @Override
        public Notification getItem(int position) {
            // Positions past the end return null instead of throwing, and onItemClick relies on
            // that null.
            return list != null && position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the notification's own id, or 0 when there is no row at that position.
            return list != null && position < list.size() ? list.get(position).getId() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // la vue d'un seul item
            ViewHolder holder;
            // Recycled row views already carry a ViewHolder in their tag, so only new rows are
            // inflated and searched for child views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_notification, null);

                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.date = convertView.findViewById(R.id.date);
                holder.text = convertView.findViewById(R.id.text);
                holder.fleche = convertView.findViewById(R.id.flech);
                holder.delete = convertView.findViewById(R.id.delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Safe to index directly, because getCount limits positions to the current size of
            // `list`.
            final Notification notif = list.get(position);

            holder.title.setText(notif.getTitre());
            holder.date.setText(notif.formattedDateHeure());
            holder.text.setText(notif.getTexte());

            // A notification whose reservation, spectacle and theatre ids are all 0 has nothing to
            // open, and in edit mode no row opens anything, so the arrow is hidden and the
            // background set plain.
            if (editMode || (notif.getReservation_id() == 0 && notif.getSpectacle_id() == 0 && notif.getTheatre_id() == 0)) {
                // non cliquable
                holder.fleche.setVisibility(View.INVISIBLE);
                // Both branches set visibility and background every time, because a recycled row
                // may still carry the other state.
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                holder.fleche.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.backroundlist);
            }

            if (editMode) {
                // afficher la croix pour supprimer
                holder.delete.setVisibility(View.VISIBLE);
                // The listener captures this row's notification, so each cross deletes the item it
                // was bound with.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ProgressDialog progressDialog = ProgressDialog.show(ListeNotificationsActivity.this, null, getString(R.string.connexion_in_progress), true);
                        progressDialog.setCancelable(false);
                        model.apiDeleteNotif(notif, new Model.API_Callback() {
                            @Override
                            public void onCompleted(boolean internal_error, boolean success) {
                                dismissDialogSafely(progressDialog);
                                if (isFinishing() || isDestroyedCompat()) {
                                    return;
                                }

                                if (success) {
                                    // supprimer la notification qui vient d'être supprimée
                                    if (notifications != null) {
                                        // The item is removed from the activity's list, not the
                                        // adapter's copy. The updateList call after this copies
                                        // the shortened list into the adapter.
                                        notifications.remove(notif);
                                    }

                                    // actualiser la liste
                                    updateList(notifications);
                                    // Refreshes the empty text and the subtitle count after a
                                    // single deletion.
                                    updateMyViews();
                                } else {
                                    // erreur de chargement
                                    if (internal_error) {
                                        dialogAlert(R.string.desole, R.string.error_internal);
                                    } else {
                                        dialogAlert(R.string.desole, R.string.error_connection);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // Clearing the listener outside edit mode stops a recycled row from deleting the
                // notification it was last bound to.
                holder.delete.setVisibility(View.GONE);
                holder.delete.setOnClickListener(null);
            }


            return convertView;
        }


        /**
         * Same copy rule as the constructor. The notifyDataSetChanged at the end makes the
         * ListView call getCount and getView again.
         */
        private void updateList(ArrayList<Notification> list) {
            if (list == null) {
                this.list = null;
            } else {
                this.list = new ArrayList<Notification>(list);
            }
            // demander le rendu de la liste mise à jour
            notifyDataSetChanged();
        }

        /**
         * Targets are checked in order: reservation, then spectacle, then theatre. For example, a
         * notification with reservation id 12 and spectacle id 5 only tries reservation 12. If
         * model.getReservation(12) is null, an alert is shown and the spectacle is not opened.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // ouvrir une activité selon la sorte de notification

            if (editMode) {
                // In edit mode, taps on a row do nothing; only the delete cross responds.
                return;
            }

            Notification notif = getItem(position);
            // getItem returns null for a position past the end of the list, which skips everything
            // here.
            if (notif != null) {
                if (notif.getReservation_id() != 0) {
                    // lancer l'activité qui montre la réservation
                    if (model.getReservation(notif.getReservation_id()) != null) {
                        // The detail screen is opened only when the model already holds this
                        // reservation; otherwise the resa_non_dispo alert is shown.
                        Intent i = new Intent(ListeNotificationsActivity.this, DetailReservationActivity.class);
                        i.putExtra("detail_resa", notif.getReservation_id()); // passer l'id de la réservation en extra
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);

                    } else {
                        // réservation non disponible
                        dialogAlert(R.string.desole, R.string.resa_non_dispo);
                    }

                } else if (notif.getSpectacle_id() != 0) {
                    // lancer l'activité détail d'un spectacle
                    Intent i = new Intent(ListeNotificationsActivity.this, DetailSpectacleActivity.class);
                    i.putExtra("detail_spectacle", notif.getSpectacle_id()); // passer l'id du spectacle en extra
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);

                } else if (notif.getTheatre_id() != 0) {
                    // lancer l'activité détail d'un théatre
                    Intent i = new Intent(ListeNotificationsActivity.this, DetailTheatreActivity.class);
                    i.putExtra("detail_theatre", notif.getTheatre_id()); // passer l'id du théatre en extra
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);

                } else if (notif.getRepresentation_id() != 0) {
                    // rien à ouvrir pour une représentation
                }
            }
        }

        // optimisation de la vitesse d'ajout des éléments
        private class ViewHolder {
            /**
             * These fields cache the child views found once per inflated row and reused by getView
             * on every rebind.
             */
            TextView title;
            TextView date;
            TextView text;
            TextView fleche;
            ImageView delete;
        }


    }


}
