/*
 * Lets the user write a new public forum message, reply to one, or modify or delete an existing
 * one, depending on which ids arrive in the saved state or the launching Intent. A non-zero messID
 * means edit mode: the button reads "MODIFIER" and a delete button is shown. A non-zero repID
 * means reply mode: the title, date field and date button are hidden. The expiry value in expire
 * is chosen in SelectItemActivity and returned through onActivityResult. The add button checks the
 * input and sends everything to model.apiForumAddMess, and the activity closes only when a
 * callback reports success.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public final class EditForumActivity extends ParentActivity {

    /**
     * These keys serve both as Intent extras and as saved-state keys, so onCreate reads both
     * sources with the same names.
     */
    public static final String EXTRA_INT_MESSAGE_ID = "message_id";
    public static final String EXTRA_INT_CATEGO_ID = "catego_id";
    public static final String EXTRA_INT_REP_ID = "rep_id";
    public static final String EXTRA_STRING_TITRE = "forum_titre";
    public static final String EXTRA_STRING_TEXTE = "forum_texte";
    public static final String EXTRA_STRING_EXPIRE = "forum_expire";

    /**
     * Zero means "not set": getInt falls back to 0 when a key is missing, and every branch below
     * tests against 0.
     */
    private int messID = 0;
    private int categoID = 0;
    private int repID = 0;

    private EditText titreText;
    private EditText messageText;
    private EditText dateText;

    /**
     * Matched in onActivityResult to recognise the reply from SelectItemActivity.
     */
    private static final int REQUEST_CODE_SELECT_ITEM = 995;

    /**
     * Stays null until extras, saved state or a selection set it. After any accepted selection it
     * is either the chosen value or an empty string. It is passed to the API as is, null included.
     */
    private String expire = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_forum);
        actionbar_ShowBackButton();
        String valTitre = null;
        String valTexte = null;
        expire = null;
        // Saved state is read first, so a recreated activity restores the user's edits instead of
        // the Intent's original values.
        if (savedInstanceState != null) {
            messID = savedInstanceState.getInt(EXTRA_INT_MESSAGE_ID, 0);
            categoID = savedInstanceState.getInt(EXTRA_INT_CATEGO_ID, 0);
            repID = savedInstanceState.getInt(EXTRA_INT_REP_ID, 0);
            valTitre = savedInstanceState.getString(EXTRA_STRING_TITRE, null);
            valTexte = savedInstanceState.getString(EXTRA_STRING_TEXTE, null);
            expire = savedInstanceState.getString(EXTRA_STRING_EXPIRE, null);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                messID = extras.getInt(EXTRA_INT_MESSAGE_ID, 0);
                categoID = extras.getInt(EXTRA_INT_CATEGO_ID, 0);
                repID = extras.getInt(EXTRA_INT_REP_ID, 0);
                valTitre = extras.getString(EXTRA_STRING_TITRE, null);
                valTexte = extras.getString(EXTRA_STRING_TEXTE, null);
                expire = extras.getString(EXTRA_STRING_EXPIRE, null);
            }
        }
        //mise à jour du titre
        if(messID != 0) {
            actionbar_SetTitle("Modification");
        }else {
            if(repID != 0) {
                actionbar_SetTitle("Réponse publique");
            }else{
                actionbar_SetTitle("Message public");
            }
        }

        TextView labelTitre = (TextView) findViewById(R.id.titre_label);
        TextView labelMessage = (TextView) findViewById(R.id.message_label);
        TextView labelDate = (TextView) findViewById(R.id.date_label);
        TextView subtitleDate = (TextView) findViewById(R.id.date_subtitle);

        //titre
        titreText = (EditText) findViewById(R.id.titre);
        // Filled before the reply check, which then overwrites the title with "Re" when repID is
        // non-zero.
        titreText.setText(valTitre);
        if(repID != 0){
            titreText.setEnabled(false);
            // The hidden field still holds "Re", and that text is what apiForumAddMess receives as
            // the title of a reply.
            titreText.setText("Re");
            labelTitre.setVisibility(View.GONE);
            titreText.setVisibility(View.GONE);
        }

        //message
        messageText = (EditText) findViewById(R.id.message);
        messageText.setText(valTexte);
        if(repID != 0){
            messageText.requestFocus();
        }

        //date
        dateText = (EditText) findViewById(R.id.date);
        dateText.setText(expire);
        if(repID != 0){
            labelDate.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            subtitleDate.setVisibility(View.GONE);
        }


        final TextView date_button = (TextView)findViewById(R.id.date_button);
        date_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                Intent intent = new Intent(EditForumActivity.this, SelectItemActivity.class);
                intent.putExtra("title", getString(R.string.edit_forum_date));
                intent.putExtra("key_1", "wPopForum");
                // value_1 is "=" when an expiry is already set and empty otherwise. For example,
                // expire "x" sends value_1 "=" and value_2 "x". onActivityResult reads the same
                // two keys back.
                intent.putExtra("value_1", (expire != null && expire.length() > 0) ? "=":""); // = dit signe seul
                intent.putExtra("key_2", "wDate");
                intent.putExtra("value_2", expire);
                startActivityForResult(intent, REQUEST_CODE_SELECT_ITEM);
                // Slide-in from the right, the reverse of the animation played in finish().
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        });
        if(repID != 0) {
            date_button.setVisibility(View.GONE);
        }
        final TextView add_button = (TextView)findViewById(R.id.add_button);
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                String _Titre = titreText.getText().toString();
                String _Message = messageText.getText().toString();
                // Vérification de saisie
                if(repID == 0) {
                    if (_Titre.length() == 0) {
                        dialogAlert("Incomplet", "Veuillez saisir un titre");
                        return;
                    }
                }
                if (_Message.length() == 0) {
                    dialogAlert("Incomplet", "Veuillez saisir votre message");
                    return;
                }
                hideKeyboard();
                // The same call handles create, modify and reply; the ids decide which. The value
                // passed to onCompleted is not used, and any completion closes the screen.
                model.apiForumAddMess(messID, categoID, repID, _Titre, _Message, expire, new Model.SendForum_Callback() {
                    @Override
                    public void onCompleted(int ret) {
                        // The response can arrive after the user has left. Returning early avoids
                        // showing dialogs on, or finishing, an activity that is already going
                        // away.
                        if (isFinishing() || isDestroyedCompat()) return;
                        finish();
                    }
                    @Override
                    public void onError(boolean internalError, String textError, boolean isAbort) {
                        if (isFinishing() || isDestroyedCompat()) return;
                        // Errors are reported in this order: non-empty server text first, then the
                        // internal-error message, then the connection message.
                        if (textError != null && textError.length() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditForumActivity.this);
                            builder.setTitle(R.string.desole);
                            builder.setMessage(textError);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        } else if (internalError) {
                            dialogAlert(R.string.desole, R.string.error_internal);
                        } else {
                            dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                });

            }
        });
        add_button.setText(messID != 0 ? "MODIFIER" : "AJOUTER");
        TextView delete_button = (TextView)findViewById(R.id.delete_button);
        // Deleting is offered only in edit mode, because it needs a real message id.
        if(messID != 0) {
            delete_button.setVisibility(View.VISIBLE);
            delete_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View _view) {
                    hideKeyboard();
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditForumActivity.this);
                    builder.setTitle("CONFIRMEZ");
                    builder.setMessage("Voulez-vous vraiment supprimer ce message ?");
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is sent only after the user confirms with the positive
                            // button; cancel just closes the dialog.
                            model.apiForumDeleteMess(messID, new Model.OK_Callback() {
                                @Override
                                public void onCompleted(boolean internalError, boolean okPost, String textError, boolean isAbort) {
                                    if (isFinishing() || isDestroyedCompat()) return;
                                    if (okPost) {
                                        // The broadcast goes out only when the deleted message is
                                        // not a reply. setPackage limits delivery to receivers
                                        // inside this app.
                                        if(repID == 0) {
                                            Intent intent = new Intent();
                                            intent.setAction("tatouvu_forum_sujet_deleted");
                                            intent.setPackage(getPackageName());
                                            sendBroadcast(intent);
                                        }
                                        finish();
                                    } else if (textError != null && textError.length() > 0) {
                                        dialogAlert(getString(R.string.desole), textError);
                                    } else if (internalError) {
                                        dialogAlert(R.string.desole, R.string.error_internal);
                                    } else {
                                        dialogAlert(R.string.desole, R.string.error_connection);
                                    }
                                }
                            });
                        }
                    });
                    builder.create().show();
                }
            });
        }else{
            delete_button.setVisibility(View.GONE);
        }
    }


    /**
     * Adds nothing to the parent lifecycle.
     */
    protected void onStart() {
        super.onStart();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the date-picker request code is handled; other codes fall through untouched.
        switch(requestCode) {
            case REQUEST_CODE_SELECT_ITEM:
                // retour d'activité sans value simple
                if (resultCode == RESULT_OK) {
                    String key_1 = data.getStringExtra("key_1");
                    String value_1 = data.getStringExtra("value_1");
                    String key_2 = data.getStringExtra("key_2");
                    String value_2 = data.getStringExtra("value_2");
                    // An accepted selection with value_1 "=" and a value stores that value. Any
                    // other accepted result clears the expiry to an empty string, not null.
                    if("=".equals(value_1) && value_2 != null) {
                        // Date
                        expire = value_2;
                        dateText.setText(expire);
                    }else{
                        expire = "";
                        dateText.setText(expire);
                    }
                }
                break;
        }
    }

    /**
     * Saves the live field contents, not the original extras, so onCreate restores what the user
     * typed. expire is saved from its field because it has no editable source.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_INT_MESSAGE_ID, messID);
        outState.putInt(EXTRA_INT_CATEGO_ID, categoID);
        outState.putInt(EXTRA_INT_REP_ID, repID);
        outState.putString(EXTRA_STRING_TITRE, titreText.getText().toString());
        outState.putString(EXTRA_STRING_TEXTE, messageText.getText().toString());
        outState.putString(EXTRA_STRING_EXPIRE, expire);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every exit path passes through here, so success, deletion and back navigation all play the
     * slide-out to the right.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    /**
     * Adds nothing to the parent lifecycle.
     */
    protected void onDestroy() {
        super.onDestroy();
    }

}
