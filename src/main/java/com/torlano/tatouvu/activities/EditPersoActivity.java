/*
 * Lets the user edit a postal address (two address lines, postal code, city, country) and a phone
 * number. The fields are filled from saved state when it exists, otherwise from the launching
 * Intent's extras. On OK, the trimmed values are checked, wrapped in a DataPerso and sent to
 * model.apiUpdatePerso, with the button locked and a progress bar shown until the callback runs.
 * The activity closes on success and shows an error dialog otherwise.
 */
package com.torlano.tatouvu.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.DataPerso;
import com.torlano.tatouvu.model.Model;

public final class EditPersoActivity extends ParentActivity {

    /**
     * Each key works both as an Intent extra and as a saved-state key, so callers and
     * onSaveInstanceState must use the same names.
     */
    public static final String EXTRA_STRING_ADR1 = "perso_adr1";
    public static final String EXTRA_STRING_ADR2 = "perso_adr2";
    public static final String EXTRA_STRING_CP = "perso_cp";
    public static final String EXTRA_STRING_VILLE = "perso_ville";
    public static final String EXTRA_STRING_PAYS = "perso_pays";
    public static final String EXTRA_STRING_MOB = "perso_mob";

    private EditText text_adr1;
    private EditText text_adr2;
    private EditText text_cp;
    private EditText text_ville;
    private EditText text_pays;
    private EditText text_mob;
    private ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_perso);
        actionbar_SetTitle(getString(R.string.title_modif));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final Button btn_ok = (Button) findViewById(R.id.btn_ok);
        // The listener reads the text fields only when clicked, so it can be registered before
        // those fields are assigned further down in onCreate.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                // Trimming means input made only of spaces becomes empty and fails the checks
                // below. The trimmed form is also what gets sent.
                String adr1 = text_adr1.getText().toString().trim();
                String adr2 = text_adr2.getText().toString().trim();
                String cp = text_cp.getText().toString().trim();
                String ville = text_ville.getText().toString().trim();
                String pays = text_pays.getText().toString().trim();
                String mob = text_mob.getText().toString().trim();
                // adr1, cp, ville and mob are checked in that order and are required. adr2 and
                // pays are never checked and may be empty.
                if (adr1.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner l'adresse.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_adr1.requestFocus();
                                }
                            });
                    return;
                }

                if (cp.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner le code postal.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_cp.requestFocus();
                                }
                            });
                    return;
                }

                if (ville.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner la ville.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_ville.requestFocus();
                                }
                            });
                    return;
                }

                if (mob.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner le téléphone.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_mob.requestFocus();
                                }
                            });
                    return;
                }

                // The button is locked while the request is pending to avoid duplicate
                // submissions; the callback unlocks it.
                btn_ok.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // DataPerso receives two empty strings between pays and mob, so the argument order
                // must follow its constructor exactly.
                DataPerso _perso = new DataPerso(adr1, adr2, cp, ville, pays, "", "", mob);
                model.apiUpdatePerso(_perso, new Model.OK_Callback() {
                    @Override
                    public void onCompleted(boolean internalError, boolean okToken, String textError, boolean isAbort) {
                        // Skips any UI work when the response arrives after the screen has begun
                        // closing.
                        if (isFinishing() || isDestroyedCompat()) return;
                        btn_ok.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        if(okToken) {
                            finish();
                        }else{
                            // Server text is shown only for an internal error. Any other failure
                            // falls back to the connection message.
                            if(internalError) {
                                if(textError != null) {
                                    dialogAlert(getString(R.string.desole), textError);
                                }else{
                                    dialogAlert(R.string.desole, R.string.error_internal);
                                }
                            }else{
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                hideKeyboard();
                finish();
            }
        });
        // The views are looked up after the listeners are registered; that order is fine because
        // no click can arrive before onCreate returns.
        text_adr1 = (EditText) findViewById(R.id.text_adr1);
        text_adr2 = (EditText) findViewById(R.id.text_adr2);
        text_cp = (EditText) findViewById(R.id.text_cp);
        text_ville = (EditText) findViewById(R.id.text_ville);
        text_pays = (EditText) findViewById(R.id.text_pays);
        text_mob = (EditText) findViewById(R.id.text_mob);
        String adr1 = null;
        String adr2 = null;
        String cp = null;
        String ville = null;
        String pays = null;
        String mob = null;
        // Saved state is read first, so a recreated screen keeps the user's edits rather than the
        // values passed in by the caller.
        if (savedInstanceState != null) {
            adr1 = savedInstanceState.getString(EXTRA_STRING_ADR1, null);
            adr2 = savedInstanceState.getString(EXTRA_STRING_ADR2, null);
            cp = savedInstanceState.getString(EXTRA_STRING_CP, null);
            ville = savedInstanceState.getString(EXTRA_STRING_VILLE, null);
            pays = savedInstanceState.getString(EXTRA_STRING_PAYS, null);
            mob = savedInstanceState.getString(EXTRA_STRING_MOB, null);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                adr1 = extras.getString(EXTRA_STRING_ADR1, null);
                adr2 = extras.getString(EXTRA_STRING_ADR2, null);
                cp = extras.getString(EXTRA_STRING_CP, null);
                ville = extras.getString(EXTRA_STRING_VILLE, null);
                pays = extras.getString(EXTRA_STRING_PAYS, null);
                mob = extras.getString(EXTRA_STRING_MOB, null);
            }
        }
        text_adr1.setText(adr1);
        text_adr2.setText(adr2);
        text_cp.setText(cp);
        text_ville.setText(ville);
        text_pays.setText(pays);
        text_mob.setText(mob);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Saves the raw, untrimmed text. Trimming happens only when OK is pressed.
        outState.putString(EXTRA_STRING_ADR1, text_adr1.getText().toString());
        outState.putString(EXTRA_STRING_ADR2, text_adr2.getText().toString());
        outState.putString(EXTRA_STRING_CP, text_cp.getText().toString());
        outState.putString(EXTRA_STRING_VILLE, text_ville.getText().toString());
        outState.putString(EXTRA_STRING_PAYS, text_pays.getText().toString());
        outState.putString(EXTRA_STRING_MOB, text_mob.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Both success and cancel end here, so every exit plays the slide-down animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

}
