/*
 * Shows a password-change form with current, new and confirmation fields. It checks them in order
 * and stops at the first problem, showing a dialog that moves focus back to the faulty field when
 * dismissed. When every check passes, the OK button is locked and a progress bar is shown until
 * model.apiUpdatePass calls back. The activity then either closes or reports the error. Nothing is
 * saved beyond what the parent class keeps.
 */
package com.torlano.tatouvu.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public final class EditPassActivity extends ParentActivity {

    private EditText text_pass_old;
    private EditText text_pass_new;
    private EditText text_pass_confirm;
    private ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pass);
        actionbar_SetTitle(getString(R.string.title_modif));
        text_pass_old = (EditText) findViewById(R.id.text_pass_old);
        text_pass_new = (EditText) findViewById(R.id.text_pass_new);
        text_pass_confirm = (EditText) findViewById(R.id.text_pass_confirm);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                String val_pass_old = text_pass_old.getText().toString();
                String val_pass_new = text_pass_new.getText().toString();
                String val_pass_confirm = text_pass_confirm.getText().toString();
                // Only the first failing check is reported. For example, an empty current password
                // hides every later problem until it is filled in.
                if (val_pass_old.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner le mot de passe actuel.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_pass_old.requestFocus();
                                }
                            });
                    return;
                }
                if (val_pass_new.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez renseigner le nouveau mot de passe.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_pass_new.requestFocus();
                                }
                            });
                    return;
                }
                if (val_pass_confirm.length() == 0) {
                    dialogAlert("Obligatoire",
                            "Veuillez confirmer le nouveau mot de passe.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_pass_confirm.requestFocus();
                                }
                            });
                    return;
                }
                // contentEquals compares exactly, so "abc" and "abC" count as different and the
                // confirmation is rejected.
                if (!val_pass_new.contentEquals(val_pass_confirm)) {
                    dialogAlert("Erreur",
                            "La confirmation n'est pas correcte.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    text_pass_confirm.requestFocus();
                                }
                            });
                    return;
                }
                // Locking the button while the request is pending prevents duplicate submissions;
                // the callback unlocks it.
                btn_ok.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                model.apiUpdatePass(val_pass_old, val_pass_new, new Model.OK_Callback() {
                    @Override
                    public void onCompleted(boolean internalError, boolean okToken, String textError, boolean isAbort) {
                        // Skips any UI work when the response arrives after the screen has begun
                        // closing.
                        if (isFinishing() || isDestroyedCompat()) return;
                        // The button and progress bar are restored before branching, so a failed
                        // attempt can be retried right away.
                        btn_ok.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        if(okToken) {
                            finish();
                        }else{
                            // Server text is shown only for an internal error. Any other failure
                            // shows the generic connection message, whatever textError holds.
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
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                hideKeyboard();
                finish();
            }
        });
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Adds nothing to the default saved state.
     */
    protected void onSaveInstanceState(Bundle outState) {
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
