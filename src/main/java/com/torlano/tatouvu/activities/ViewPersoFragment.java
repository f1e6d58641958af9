/*
 * Shows the signed-in user's personal details (photo, address, email, password status) and opens
 * the matching edit screen from each of four buttons. Data comes from model.apiGetPerso on every
 * onStart and on each swipe-to-refresh; a successful result replaces dataPerso and is drawn by
 * updateInterface, which is the only place the subtitles and button states are set. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroyView, listens for a photo
 * change, drops the cached photo file and rebroadcasts a user-updated action. Edit buttons do
 * nothing until a first load has succeeded.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.DataPerso;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.ImageLoader;

/**
 * Keeps the last successfully loaded DataPerso; a failed reload leaves the previous one shown
 * rather than clearing it.
 */
public final class ViewPersoFragment extends ParentFragment {

    /**
     * Null until the first successful load; while null, the edit buttons are disabled and their
     * click handlers also do nothing.
     */
    private DataPerso dataPerso = null;
    /**
     * Created on the first photo display and reused for later refreshes.
     */
    private ImageLoader imageLoader = null;

    ImageView photo_view;

    TextView photo_button;
    TextView adr_button;
    TextView adr_subtitle;
    TextView email_button;
    TextView email_subtitle;
    TextView pass_button;
    TextView pass_subtitle;

    private ProgressBar progressBar;
    /**
     * Non-null only while registered; onDestroyView unregisters it and sets it back to null, so
     * the next onCreateView registers a new one.
     */
    private BroadcastReceiver photoUpdatedReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.view_perso_fragment, container, false);

        // Actionbar title
        actionbar_setTitle(rootView, getString(R.string.menu_item_perso));

        photo_button = rootView.findViewById(R.id.photo_button);
        photo_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click can arrive after the fragment is detached, when getActivity() would
                    // be null; isAdded() skips it then.
                    if (ViewPersoFragment.this.isAdded()) {

                        // Display Activity
                        if (dataPerso != null) {
                            Intent intent = new Intent(ViewPersoFragment.this.getActivity(), EditPhotoActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }
                    }
                }
            });

        adr_button = rootView.findViewById(R.id.adr_button);
        adr_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ViewPersoFragment.this.isAdded()) {

                        // Display Activity
                        if (dataPerso != null) {
                            Intent intent = new Intent(ViewPersoFragment.this.getActivity(), EditPersoActivity.class);
                            // The current address and mobile values go in as extras so the edit
                            // screen can start from what is on display.
                            intent.putExtra("perso_adr1", dataPerso.getAdr1());
                            intent.putExtra("perso_adr2", dataPerso.getAdr2());
                            intent.putExtra("perso_cp", dataPerso.getCp());
                            intent.putExtra("perso_ville", dataPerso.getVille());
                            intent.putExtra("perso_pays", dataPerso.getPays());
                            intent.putExtra("perso_mob", dataPerso.getMob());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }
                    }
                }
            });

        email_button = rootView.findViewById(R.id.email_button);
        email_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ViewPersoFragment.this.isAdded()) {

                        // Display Activity
                        if (dataPerso != null) {
                            Intent intent = new Intent(ViewPersoFragment.this.getActivity(), EditEmailActivity.class);
                            // Only the current email is passed; a pending unvalidated email is
                            // not.
                            intent.putExtra("perso_email", dataPerso.getEmail());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }
                    }
                }
            });

        pass_button = rootView.findViewById(R.id.pass_button);
        pass_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ViewPersoFragment.this.isAdded()) {

                        // Display Activity
                        if (dataPerso != null) {
                            // No extras are needed here; the screen only sets a new password.
                            Intent intent = new Intent(ViewPersoFragment.this.getActivity(), EditPassActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }

                    }
                }
            });

        // Setup refresh listener which triggers new data loading
        final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Same request as onStart, but on failure the alert is always shown here, even
                    // when older data are still on screen, and dataPerso keeps its old value.
                    model.apiGetPerso(new Model.GetPerso_Callback() {
                            public void onCompleted(boolean success, DataPerso new_dataPerso) {
                                if (ViewPersoFragment.this.isAdded()) {
                                    // The spinner is stopped before the result is checked, so it
                                    // ends on failure too.
                                    swipe_refresh.setRefreshing(false);
                                    if (success && new_dataPerso != null) {
                                        dataPerso = new_dataPerso;

                                        // Update interface
                                        updateInterface();

                                    } else {
                                        // Api Error
                                        dialogAlert(R.string.desole, R.string.error_connection);
                                    }
                                }
                            }
                        });
                }
            });

        // Mesure
        swipe_refresh.measure(0, 0);

        // Adjust progress bar
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            // The circle starts fully hidden above the top (minus its diameter) and stops centred
            // in a 50 dp band; for example a diameter of 80 px at density 2 gives start -80 and
            // end (100 - 80) / 2 = 10 px.
            int topOffset = - swipe_refresh.getProgressCircleDiameter();
            swipe_refresh.setProgressViewOffset(false, topOffset, (int)(((50.0 * (double)getScreenDensity()) - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // Used when no diameter is reported: fixed offsets of -40 dp and 5 dp, e.g. -80 px and
            // 10 px at density 2.
            swipe_refresh.setProgressViewOffset(false, (int)(-40.0 * (double)getScreenDensity()), (int)(5.0 * (double)getScreenDensity()));
        }

        // Widget
        progressBar = rootView.findViewById(R.id.progressBar);
        photo_view = rootView.findViewById(R.id.photo_view);
        adr_subtitle = rootView.findViewById(R.id.adr_subtitle);
        email_subtitle = rootView.findViewById(R.id.email_subtitle);
        pass_subtitle = rootView.findViewById(R.id.pass_subtitle);

        // Receiver
        if (photoUpdatedReceiver == null) {
            // Created only when none exists, so a second onCreateView call without onDestroyView
            // cannot register a duplicate.
            photoUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ViewPersoFragment.this.isAdded()) {

                        if (dataPerso != null) {
                            // Delete cache
                            String photo = dataPerso.getPhoto();
                            // Only a non-empty photo path can have a cached file; clearing it
                            // makes the next display fetch the new image instead of the stale
                            // copy.
                            if (photo != null && photo.length() > 0) {
                                ImageLoader.FileCache fileCache = new ImageLoader.FileCache(getActivity());
                                fileCache.clear(photo);

                                // The follow-up broadcast is limited to this app's package so that
                                // only its own receivers get the user-updated action.
                                Intent icintent = new Intent();
                                icintent.setAction("tatouvu_user_updated");
                                icintent.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(icintent);
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("tatouvu_photo_updated");
            // RECEIVER_NOT_EXPORTED means broadcasts from other apps cannot trigger the cache
            // clearing.
            ContextCompat.registerReceiver(getActivity(), photoUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Return
        return rootView;
    }

    /**
     * Fills every subtitle from dataPerso, or blanks them when it is null, then enables the four
     * buttons only when data exist.
     */
    private void updateInterface() {
        if (dataPerso != null) {
            // Photo
            String path = dataPerso.getPhoto();
            if (path != null && path.length() > 0) {
                // The old bitmap is cleared first so a previous photo does not stay visible while
                // the loader works.
                photo_view.setImageBitmap(null);
                if (imageLoader == null) imageLoader = new ImageLoader(getContext());
                imageLoader.DisplayImage(path, photo_view, false);
            }

            // Adresse
            StringBuilder adr_text_builder = new StringBuilder();
            // The address is built line by line, each non-empty part followed by a newline; e.g.
            // adr1 "1 rue A", cp "75001", ville "Paris", pays "France", mob "0600" gives "1 rue
            // A\n75001 Paris\nFrance\n\nTéléphone : 0600".
            String adr1 = dataPerso.getAdr1();
            if (adr1.length() > 0) {
                adr_text_builder.append(adr1);
                adr_text_builder.append("\n");
            }
            String adr2 = dataPerso.getAdr2();
            if (adr2.length() > 0) {
                adr_text_builder.append(adr2);
                adr_text_builder.append("\n");
            }
            // CP / Ville
            String cp = dataPerso.getCp();
            String ville = dataPerso.getVille();
            // Postcode and city share one line joined by a space; either one alone is written as
            // is, and with both empty nothing is added.
            if (cp.length() > 0 && ville.length() > 0) {
                adr_text_builder.append(cp);
                adr_text_builder.append(" ");
                adr_text_builder.append(ville);
            } else if (cp.length() == 0 && ville.length() > 0) {
                adr_text_builder.append(ville);
            } else if (cp.length() > 0 && ville.length() == 0) {
                adr_text_builder.append(cp);
            }
            // Pays
            String pays = dataPerso.getPays();
            if (pays.length() > 0) {
                // The newline goes before the country because the postcode/city line ends without
                // one; when that line is empty after an address line, this leaves a blank line.
                adr_text_builder.append("\n");
                adr_text_builder.append(pays);
            }
            // Mobile
            String mob = dataPerso.getMob();
            if (mob.length() > 0) {
                adr_text_builder.append("\n\nTéléphone : ");
                adr_text_builder.append(mob);
            }

            adr_subtitle.setText(adr_text_builder.toString());

            // Email
            String email = dataPerso.getEmail();
            String email_temp = dataPerso.getEmail_temp();
            // A pending email_temp is shown with a waiting-for-validation suffix, on its own line
            // under the current email when both exist.
            if (email.length() > 0 && email_temp.length() > 0) {
                email_subtitle.setText(email+"\n"+email_temp+" (en attente de validation)");
            } else if (email_temp.length() > 0) {
                email_subtitle.setText(email_temp+" (en attente de validation)");
            } else {
                email_subtitle.setText(email);
            }

            // Password
            if (dataPerso.isPass_perso()) {
                // Shows only whether a personal password is set, never the password.
                pass_subtitle.setText("Personnalisé");
            } else {
                pass_subtitle.setText("Non personnalisé");
            }

        } else {
            photo_view.setImageBitmap(null);
            adr_subtitle.setText("");
            email_subtitle.setText("");
            pass_subtitle.setText("");
        }

        // Together with the null checks in the click handlers, this keeps the edit screens
        // unreachable until data are loaded.
        photo_button.setEnabled(dataPerso != null);
        adr_button.setEnabled(dataPerso != null);
        email_button.setEnabled(dataPerso != null);
        pass_button.setEnabled(dataPerso != null);
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, so returning from an edit screen reloads
        // the data.
        super.onStart();

        // Get PersoData
        progressBar.setVisibility(View.VISIBLE);

        // ApiGet
        model.apiGetPerso(new Model.GetPerso_Callback() {
                public void onCompleted(boolean success, DataPerso new_dataPerso) {
                    if (ViewPersoFragment.this.isAdded()) {
                        progressBar.setVisibility(View.GONE);

                        if (success && new_dataPerso != null) {
                            dataPerso = new_dataPerso;

                            // Update interface
                            updateInterface();

                        } else {
                            // Update interface
                            updateInterface();

                            // A failed reload redraws with the earlier data; the alert appears
                            // only when nothing has ever loaded.
                            if (dataPerso == null) {
                                // Api Error
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                }
            });

    }

    public void scrollToTop() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (photoUpdatedReceiver != null) {
            // Unregistered from the same activity it was registered on in onCreateView; nulling
            // the field lets a new view register again.
            getActivity().unregisterReceiver(photoUpdatedReceiver);
            photoUpdatedReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
