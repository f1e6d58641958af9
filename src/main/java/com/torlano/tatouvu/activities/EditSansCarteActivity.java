/*
 * Form to add or modify a guest entry (name, first name, phone, email) identified by scID, where 0
 * means a new entry. Initial values come from the saved state on recreation, otherwise from the
 * launching intent's extras. onSaveInstanceState writes the same keys back, so typed text
 * survives. The add button checks that each field is non-blank before calling apiAddSansCarte. The
 * delete button appears only for an existing, unlocked entry and asks for confirmation before
 * apiDeleteSansCarte. Both actions close the screen on success and show an alert otherwise.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public final class EditSansCarteActivity extends ParentActivity
{
  /**
   * These keys serve both the intent extras and the saved state, so a caller passes the same
   * values this screen restores after recreation.
   */
  public static final String EXTRA_INT_SC_ID = "sc_id";
  public static final String EXTRA_STRING_SC_NOM = "sc_nom";
  public static final String EXTRA_STRING_SC_PRENOM = "sc_prenom";
  public static final String EXTRA_STRING_SC_TEL = "sc_tel";
  public static final String EXTRA_STRING_SC_EMAIL = "sc_email";
  public static final String EXTRA_BOOLEAN_SC_LOCKED = "sc_locked";

  /**
   * 0 means create; any other value is the id of the entry being modified, and it chooses the
   * title, the button label and whether delete is offered.
   */
  private int scID = 0;
  private EditText sc_nom;
  private EditText sc_prenom;
  private EditText sc_tel;
  private EditText sc_email;
  /**
   * When true, the entry can still be edited but not deleted.
   */
  private boolean locked = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_sans_carte);

    actionbar_ShowBackButton();

    String s_nom = null;
    String s_prenom = null;
    String s_tel = null;
    String s_email = null;

    // Saved state takes priority over the intent because it holds the user's edits; missing keys
    // fall back to 0, null and false.
    if (savedInstanceState != null) {
      scID = savedInstanceState.getInt(EXTRA_INT_SC_ID, 0);
      s_nom = savedInstanceState.getString(EXTRA_STRING_SC_NOM, null);
      s_prenom = savedInstanceState.getString(EXTRA_STRING_SC_PRENOM, null);
      s_tel = savedInstanceState.getString(EXTRA_STRING_SC_TEL, null);
      s_email = savedInstanceState.getString(EXTRA_STRING_SC_EMAIL, null);
      locked = savedInstanceState.getBoolean(EXTRA_BOOLEAN_SC_LOCKED, false);
    }
    else {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        scID = extras.getInt(EXTRA_INT_SC_ID, 0);
        s_nom = extras.getString(EXTRA_STRING_SC_NOM, null);
        s_prenom = extras.getString(EXTRA_STRING_SC_PRENOM, null);
        s_tel = extras.getString(EXTRA_STRING_SC_TEL, null);
        s_email = extras.getString(EXTRA_STRING_SC_EMAIL, null);
        locked = extras.getBoolean(EXTRA_BOOLEAN_SC_LOCKED, false);
      }
    }

    if (scID != 0) {
      actionbar_SetTitle(R.string.title_mod_sc);
    }
    else {
      actionbar_SetTitle(R.string.title_add_sc);
    }

    sc_nom = findViewById(R.id.sc_nom);
    // A null value gives an empty field.
    sc_nom.setText(s_nom);

    sc_prenom = findViewById(R.id.sc_prenom);
    sc_prenom.setText(s_prenom);

    sc_tel = findViewById(R.id.sc_tel);
    sc_tel.setText(s_tel);

    sc_email = findViewById(R.id.sc_email);
    sc_email.setText(s_email);


    TextView add_button = findViewById(R.id.add_button);
    add_button.setText((scID != 0)?"MODIFIER":"AJOUTER");

    add_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Values are trimmed, so a field holding only spaces counts as empty and surrounding
        // whitespace is never sent.
        String nom = sc_nom.getText().toString().trim();
        String prenom = sc_prenom.getText().toString().trim();
        String tel = sc_tel.getText().toString().trim();
        String email = sc_email.getText().toString().trim();

        // Fields are checked in screen order and only the first empty one is reported, with focus
        // moved to it once the alert closes. For example, with the name filled and both phone and
        // email empty, only the phone alert appears.
        if (nom.length() == 0) {
          dialogAlert("Incomplet", "Veuillez renseigner le nom.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sc_nom.requestFocus();
            }
          });
        }
        else if (prenom.length() == 0) {
          dialogAlert("Incomplet", "Veuillez renseigner le prénom.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sc_prenom.requestFocus();
            }
          });
        }
        else if (tel.length() == 0) {
          dialogAlert("Incomplet", "Veuillez renseigner le téléphone.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sc_tel.requestFocus();
            }
          });
        }
        else if (email.length() == 0) {
          dialogAlert("Incomplet", "Veuillez renseigner l'adresse email.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sc_email.requestFocus();
            }
          });
        }
        else {
          // The same call creates the entry when scID is 0 and modifies it otherwise; the returned
          // id is not used because the screen closes.
          model.apiAddSansCarte(scID, nom, prenom, tel, email, new Model.SansCarte_Callback() {
            @Override
            public void onCompleted(int id) {
              finish();
            }
            @Override
            public void onError(boolean internal_error, String message, boolean extra) {
              if (isFinishing() || isDestroyedCompat()) { return; }

              // An internal error shows its message, or the generic internal error when there is
              // none; other failures are reported as connection errors.
              if (internal_error) {
                if (message != null) {
                  dialogAlert(getString(R.string.desole), message);
                }
                else {
                  dialogAlert(R.string.desole, R.string.error_internal);
                }
              }
              else {
                dialogAlert(R.string.desole, R.string.error_connection);
              }
            }
          });
        }
      }
    });

    TextView delete_button = findViewById(R.id.delete_button);
    // Delete is offered only for an existing entry that is not locked; otherwise the button is
    // removed from the layout.
    if (scID != 0 && !locked) {
      delete_button.setVisibility(View.VISIBLE);
      delete_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Deletion needs explicit confirmation; the cancel button has a null listener, so it
          // only dismisses the dialog.
          AlertDialog.Builder builder = new AlertDialog.Builder(EditSansCarteActivity.this);
          builder.setTitle("CONFIRMEZ");
          builder.setMessage("Voulez-vous vraiment supprimer cet invité ?");
          builder.setCancelable(true);
          // Cancel
          builder.setNegativeButton(R.string.cancel, null);

          // Delete
          builder.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              model.apiDeleteSansCarte(scID, new Model.OK_Callback() {
                @Override
                public void onCompleted(boolean internal_error, boolean ok, String message, boolean extra) {
                  if (isFinishing() || isDestroyedCompat()) { return; }

                  if (ok) {
                    finish();
                  }
                  else if (message != null && message.length() > 0) {
                    dialogAlert(getString(R.string.desole), message);
                  }
                  else {
                    if (internal_error) {
                      dialogAlert(R.string.desole, R.string.error_internal);
                    }
                    else {
                      dialogAlert(R.string.desole, R.string.error_connection);
                    }
                  }
                }
              });
            }
          });

          AlertDialog dialog = builder.create();
          dialog.show();
        }
      });
    }
    else {
      delete_button.setVisibility(View.GONE);
    }

  }

  @Override
  protected void onStart() { super.onStart(); }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Saves the current field text rather than the values first received, so onCreate restores
    // edits in progress.
    outState.putInt(EXTRA_INT_SC_ID, scID);
    outState.putString(EXTRA_STRING_SC_NOM, sc_nom.getText().toString());
    outState.putString(EXTRA_STRING_SC_PRENOM, sc_prenom.getText().toString());
    outState.putString(EXTRA_STRING_SC_TEL, sc_tel.getText().toString());
    outState.putString(EXTRA_STRING_SC_EMAIL, sc_email.getText().toString());
    outState.putBoolean(EXTRA_BOOLEAN_SC_LOCKED, locked);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void finish() {
    super.finish();
    // Runs after super.finish(), so every exit, whether after saving, deleting or going back, uses
    // the same slide-out transition.
    overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
