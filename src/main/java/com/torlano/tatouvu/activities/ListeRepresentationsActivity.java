/*
 * Shows the performances of one show, loaded from the server, as a list whose rows give the date,
 * the pricing formula, the availability and a booking button. onCreate finds the show by an id
 * from the saved state or the launching intent and attaches an adapter with an empty list. Each
 * onStart asks the model for the performances, and the callback hands the result to the adapter
 * through updateList. Full performances also get a follow button, which adds or removes a
 * favourite through the model after a confirmation dialog.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.Spectacle;

import java.util.ArrayList;

public final class ListeRepresentationsActivity extends ParentActivity {

    /**
     * Key for the show id, read from the launching intent's extras and also written to and read
     * from the saved instance state.
     */
    public final static String EXTRA_INT_SPECTACLE = "detail_spectacle";

    /**
     * Null when no id was found or when the config has no show for it; onStart then loads nothing
     * and the list stays empty.
     */
    private Spectacle spectacle;
    /**
     * Last list received from the API; the adapter keeps its own copy, so changing this list does
     * not change the rows without a call to updateList.
     */
    private ArrayList<Representation> representations;
    private ListView listView;
    /**
     * Message shown by updateMyViews when a successful load returned no performance.
     */
    private TextView zero_resa;
    private ProgressBar progressBar;


    /**
     * The saved state is checked before the intent so a recreated activity keeps its show; an id
     * of 0 stands for "no show" and leaves spectacle null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int idSpec = 0;
        if (savedInstanceState != null) {
            idSpec = savedInstanceState.getInt(EXTRA_INT_SPECTACLE, 0);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                idSpec = extras.getInt(EXTRA_INT_SPECTACLE);
        }
        // The config lookup uses only the id, so the show data comes from the model rather than
        // from the intent.
        if (idSpec != 0)
            spectacle = model.getConfig().getSpectacle(idSpec);

        setContentView(R.layout.list_representations);
        
        actionbar_SetTitle(R.string.list_repr_title);
        actionbar_ShowBackButton();

        listView = findViewById(R.id.maList_resa);
        zero_resa = findViewById(R.id.zero_resa);
        progressBar = findViewById(R.id.progressBar);

        // On initialise tout de suite une liste vide, avant la réponse de l'api
        representations = new ArrayList<>();
        // The adapter is set before any network call so the ListView always has an adapter to cast
        // to in the onStart callback.
        ListeRepresentationsAdapter adapter = new ListeRepresentationsAdapter(this, representations);
        listView.setAdapter(adapter);
    }

    /**
     * Reloads on every start, including a return from the booking screen, so availability is
     * refreshed each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (spectacle != null) {
            // The spinner appears only when nothing has been loaded yet; on a later start the old
            // rows stay visible until the new list replaces them.
            if (representations == null || representations.size() == 0) {
                zero_resa.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            model.apiListeRepr(spectacle.getId(), new Model.Liste_Repr_Callback() {
                @Override
                public void onCompleted(boolean isRequestSucceed, ArrayList<Representation> listRepresentations) {
                    // The reply can arrive after the user has left the screen, so views are left
                    // untouched once the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyedCompat())
                        return;

                    progressBar.setVisibility(View.GONE);

                    // On success the field and the adapter both receive the new list, then the
                    // empty message is updated from it.
                    if (isRequestSucceed) {
                        representations = listRepresentations;
                        ((ListeRepresentationsAdapter)listView.getAdapter()).updateList(representations);
                        updateMyViews();
                    } else if (representations == null || representations.size() == 0) {
                        // Nous n'avions aucune donnée disponible -> Affichons un message à l'utilisateur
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
    }

    /**
     * Shows the empty message only when the list is null or has no element, for example after a
     * successful load that returned zero performances.
     */
    private void updateMyViews() {
        if (representations != null && representations.size() > 0) {
            zero_resa.setVisibility(View.GONE);
        } else {
            zero_resa.setVisibility(View.VISIBLE);
        }
    }

    // conserver l'identifiant du spectacle lors d'une rotation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Without a show nothing is stored, so the recreated activity reads 0 and stays without a
        // show.
        if (spectacle != null)
            savedInstanceState.putInt(EXTRA_INT_SPECTACLE, spectacle.getId());
        // Always call the Parent class so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds one row per performance and binds its labels and buttons to the performance state; it
     * works on a private copy of the list given to the constructor or to updateList.
     */
    private class ListeRepresentationsAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Representation> list;
        private LayoutInflater inflater;

        ListeRepresentationsAdapter(Context context, ArrayList<Representation> list) {
            super();
            this.context = context;
            // The list is copied so later changes to the caller's list cannot change the count
            // while the ListView draws.
            this.list = (list != null) ? new ArrayList<>(list) : null;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (list != null) ? list.size() : 0;
        }

        @Override
        public Representation getItem(int position) {
            // Returns null for a null list or a position at or past the end instead of throwing.
            return (list != null && position < list.size()) ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the performance id as the row id, or 0 for the same cases where getItem returns
            // null.
            return (list != null && position < list.size()) ? list.get(position).getId() : 0;
        }

        /**
         * Uses the view holder pattern: a new row is inflated and its child views cached in the
         * tag, and a recycled row reuses them. Every branch below sets each label, colour,
         * visibility and listener, so nothing is left over from the performance the row showed
         * before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_representation, null);
                // holder
                holder = new ViewHolder();
                holder.jour_repr = convertView.findViewById(R.id.jour_repr);
                holder.date_repr = convertView.findViewById(R.id.date_repr);
                holder.heure_repr = convertView.findViewById(R.id.heure_repr);
                holder.dispo_repr = convertView.findViewById(R.id.dispo_repr);
                holder.resa_button = convertView.findViewById(R.id.resa_button);
                holder.formule_repr = convertView.findViewById(R.id.formule_repr);
                holder.follow_button = convertView.findViewById(R.id.follow_button);

                convertView.setTag(holder);
            } else {
                // On récupère la vue
                holder = (ViewHolder) convertView.getTag();
            }

            final Representation repr = list.get(position);

            // The day is cut to its first two characters, so "Samedi" shows as "Sa"; a shorter
            // value is shown whole.
            if (repr.getJour().length() >= 2) {
                holder.jour_repr.setText(repr.getJour().substring(0, 2));
            } else {
                holder.jour_repr.setText(repr.getJour());
            }

            holder.date_repr.setText(repr.getDate());
            holder.heure_repr.setText(repr.getHeure());
            // formule_repr displays the origin formula struck through and grayed, if formula and forigin are not equal
            if (!"".equals(repr.getFormule()) && !"".equals(repr.getForigin()) && !repr.getFormule().equals(repr.getForigin())) {
                String strOrigin = repr.getForiginLongue();
                String strText = strOrigin + " " + repr.getFormuleLongue();
                SpannableString ss = new SpannableString(strText);
                ss.setSpan(new StrikethroughSpan(), 0, strOrigin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, strOrigin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.formule_repr.setText(ss);
            } else {
                holder.formule_repr.setText(repr.getFormuleLongue());
            }

            // A red cross is shown if any blocking flag is set or if the availability text is
            // exactly "Complet".
            if (repr.isComplet() || repr.isCloture() || repr.isAnnulee() || repr.isSans_condition() || "Complet".equals(repr.getTexte_dispo())) {
                holder.dispo_repr.setText("\u2718"); // x
                holder.dispo_repr.setTextColor(Color.RED);
            } else {
                // Otherwise a non-empty availability text is shown in orange, and an empty one
                // gives a green check mark.
                if (repr.getTexte_dispo().length() > 0) {
                    holder.dispo_repr.setText(repr.getTexte_dispo());
                    holder.dispo_repr.setTextColor(0xFFFF8000);
                } else {
                    // U+FE0E is the Unicode text presentation selector, which asks for the plain
                    // glyph rather than an emoji so the text colour applies.
                    holder.dispo_repr.setText("\u2714\uFE0E"); // Unicode character 0x2714 is for heavy check mark...
                    holder.dispo_repr.setTextColor(0xFF55AB55);
                }
            }

            // Only a full representation (not closed, cancelled, unavailable or coming soon) can be followed
            if (repr.isComplet() && !repr.isCloture() && !repr.isAnnulee() && !repr.isSans_condition() && !repr.isBientot()) {
                holder.follow_button.setVisibility(View.VISIBLE);
                // Final copy of the holder so the API callbacks below can change this row's button
                // after the request ends.
                final ViewHolder holder3 = holder;
                // The button is opaque and tinted when the performance is already a favourite, and
                // faded with no tint when it is not.
                if (model.isReprFavorite(repr)) {
                    holder.follow_button.setAlpha(1.0f);
                    holder.follow_button.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP); // Orangish filtering (followed)
                } else {
                    holder.follow_button.setAlpha(0.3f);
                    holder.follow_button.setColorFilter(null); // No filtering (i.e, inactive => not followed)
                }
                holder.follow_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The favourite state is read when the button is clicked, not when the row
                        // was bound, and it decides both the dialog message and which request is
                        // sent.
                        final boolean isFollowed = model.isReprFavorite(repr);

                        AlertDialog.Builder followPopup = new AlertDialog.Builder(ListeRepresentationsActivity.this);
                        followPopup.setTitle("CONFIRMEZ");
                        if (isFollowed)
                            followPopup.setMessage("Ne plus me prévenir ?");
                        else
                            followPopup.setMessage("Me prévenir en cas de disponibilité ?");
                        followPopup.setCancelable(true);
                        followPopup.setNegativeButton(R.string.cancel, null);
                        followPopup.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (isFollowed) {
                                    // Trigger API request
                                    final ProgressDialog myDialog = ProgressDialog.show(ListeRepresentationsActivity.this, null, getString(R.string.connexion_in_progress), true);
                                    // The progress dialog cannot be cancelled, so the user waits
                                    // for the reply before interacting again.
                                    myDialog.setCancelable(false);
                                    ListeRepresentationsActivity.this.model.apiDeleteReprFav(repr, new Model.OK_Callback() {
                                        @Override
                                        public void onCompleted(boolean requestOk, boolean isOK, String description, boolean retry) {
                                            // The progress dialog is dismissed before the
                                            // finishing check so it does not stay open when the
                                            // reply arrives late.
                                            dismissDialogSafely(myDialog);
                                            if (isFinishing() || isDestroyedCompat())
                                                return;
                                            // On success only the button look is changed. On
                                            // failure the server description is shown first;
                                            // without one, requestOk picks the internal-error
                                            // message over the connection-error message.
                                            if (isOK) {
                                                holder3.follow_button.setAlpha(0.3f);
                                                holder3.follow_button.setColorFilter(null);
                                            } else if (description != null && description.length() > 0)
                                                dialogAlert(getString(R.string.desole), description);
                                            else if (requestOk)
                                                dialogAlert(R.string.desole, R.string.error_internal);
                                            else
                                                dialogAlert(R.string.desole, R.string.error_connection);
                                        }
                                    });
                                } else {
                                    // Trigger API request
                                    final ProgressDialog myDialog = ProgressDialog.show(ListeRepresentationsActivity.this, null, getString(R.string.connexion_in_progress), true);
                                    myDialog.setCancelable(false);
                                    ListeRepresentationsActivity.this.model.apiAddReprFav(repr, new Model.OK_Callback() {
                                        @Override
                                        public void onCompleted(boolean requestOk, boolean isOK, String description, boolean retry) {
                                            // Same handling as the removal request, except that
                                            // success switches the button to its followed look.
                                            dismissDialogSafely(myDialog);
                                            if (isFinishing() || isDestroyedCompat())
                                                return;
                                            if (isOK) {
                                                holder3.follow_button.setAlpha(1.0f);
                                                holder3.follow_button.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
                                            } else if (description != null && description.length() > 0)
                                                dialogAlert(getString(R.string.desole), description);
                                            else if (requestOk)
                                                dialogAlert(R.string.desole, R.string.error_internal);
                                            else
                                                dialogAlert(R.string.desole, R.string.error_connection);
                                        }
                                    });
                                }
                            }
                        });
                        AlertDialog alertDialog = followPopup.create();
                        alertDialog.show();
                    }
                });
            } else {
                holder.follow_button.setVisibility(View.GONE);
            }

            // The button states are tested in a fixed order: cancelled, not available, closed,
            // coming soon, full, direct call, bookable, then not bookable. Only the first matching
            // state is shown, so a performance that is both cancelled and full shows the cancelled
            // label. Each disabled state also removes any listener left from a recycled row.
            if (repr.isAnnulee()) {
                holder.resa_button.setText(R.string.ANNULE);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (repr.isSans_condition()) {
                holder.resa_button.setText(R.string.NONDISPO);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (repr.isCloture()) {
                holder.resa_button.setText(R.string.CLOTURE);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (repr.isBientot()) {
                holder.resa_button.setText(R.string.BIENTOT);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (repr.isComplet()) {
                holder.resa_button.setText(R.string.COMPLET);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (spectacle != null && spectacle.isDirect() || repr.isAppel_direct()) {
                holder.resa_button.setText(R.string.APPELER);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);

                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            } else if (spectacle != null && !spectacle.isHide_resa()) {
                holder.resa_button.setText(R.string.RESERVER);
                holder.resa_button.setBackgroundResource(R.drawable.green_button_background_drawable);
                holder.resa_button.setTextColor(ContextCompat.getColorStateList(context, R.color.white_black_text_color));
                holder.resa_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListeRepresentationsActivity.this, EditReservationActivity.class);
                        intent.putExtra("repr_parcel", repr);
                        intent.putExtra("spec_id", spectacle.getId());
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                });
            } else {
                holder.resa_button.setText(R.string.RESERVER);
                holder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
                holder.resa_button.setTextColor(Color.WHITE);
                holder.resa_button.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * Copies the new list, or keeps null, then makes the ListView ask for its rows again;
         * getCount then returns 0 for null.
         */
        private void updateList(ArrayList<Representation> newList) {
            list = (newList != null) ? new ArrayList<>(newList) : null;
            notifyDataSetChanged();
        }

        /**
         * Caches the row's child views so getView does not look them up again for a recycled row.
         */
        private class ViewHolder {
            TextView jour_repr, date_repr, heure_repr, formule_repr, dispo_repr;
            TextView resa_button;
            ImageView follow_button;
        }
    }

    /**
     * Every close of this screen, including the back button and the error dialog, plays the
     * slide-out-right animation that mirrors the slide-in used to open the booking screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    /**
     * Only calls the parent; the activity has no teardown of its own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
