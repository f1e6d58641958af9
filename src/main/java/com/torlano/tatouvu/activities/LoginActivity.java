/*
 * Login screen that sends the identifier and password typed by the user to model.apiLogin. It
 * closes with RESULT_OK on success and RESULT_CANCELED on cancel. The OK button stays hidden and
 * unclickable until both fields hold text. Its clickable flag also acts as a lock while a request
 * is in flight, and validate can be reached either from the button or from Enter in the password
 * field. Extras include a password visibility toggle, an identifier pre-filled from the model, and
 * a dialog that asks for a login and calls apiResetPass.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public final class LoginActivity extends ParentActivity implements View.OnKeyListener, TextWatcher {

	private EditText edit_identifiant;
	private EditText edit_psw;
	private Button btn_ok;
    /**
     * Flipped on each tap of visible_button; true means the password field shows its text as
     * typed.
     */
    private boolean passworVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		actionbar_SetTitle(getString(R.string.connection));

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(v);
            }
        });
		// Stays hidden and unclickable until afterTextChanged sees both fields filled.
		btn_ok.setVisibility(View.INVISIBLE);
		btn_ok.setClickable(false);

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });

		edit_identifiant = (EditText) findViewById(R.id.edit_identifiant);
		edit_psw = (EditText) findViewById(R.id.edit_psw);
		// The key listener is only on the password field (for Enter); the text watcher covers both
		// fields.
		edit_psw.setOnKeyListener(this);
		edit_psw.addTextChangedListener(this);
		edit_identifiant.addTextChangedListener(this);

        final ImageView visible_button = (ImageView) findViewById(R.id.visible_button);
        visible_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				passworVisible = !passworVisible;
				if(passworVisible) {
					// Alpha 1.0 marks the password as shown and 0.5 as hidden.
					edit_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					visible_button.setAlpha(1.0f);
				}
				else {
					edit_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					visible_button.setAlpha(0.5f);
				}
			}
		});

        // Pré-remplir le champ login
		String carteUser = model.getLastCarteUser();
		// The watcher is already attached, so this setText runs afterTextChanged; the password is
		// still empty, so OK stays hidden and focus moves to the password.
		if (carteUser != null) {
			edit_identifiant.setText(carteUser);
			edit_psw.requestFocus();
		}

		TextView lost_button = (TextView) findViewById(R.id.lost_button);
		lost_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle(R.string.lost_dialog_title);
				alert.setMessage(R.string.lost_dialog_message);
				final EditText input = new EditText(LoginActivity.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setText(null);
				input.setSelectAllOnFocus(true);
				// Horizontal padding of 10dp, e.g. 20 px at density 2, keeping the vertical
				// padding as it is.
				input.setPadding((int) (10 * getScreenDensity()), input.getPaddingTop(), (int) (10 * getScreenDensity()), input.getPaddingBottom());
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
				alert.setView(input);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideKeyboard();
						String login = input.getText().toString().trim();
						// A blank or whitespace-only login sends nothing, though the positive
						// button still closes the dialog.
						if (login.length() > 0) {
							resetPass(login);
						}
					}
				});
				alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						hideKeyboard();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideKeyboard();
					}
				});
				final AlertDialog alert_dialog = alert.create();
                // Asks for the soft keyboard to be shown as soon as the dialog window opens.
                alert_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				alert_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
					}
				});
				// Hides the keyboard however the dialog closes, including dismiss() from the Done
				// key.
				alert_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						hideKeyboard();
					}
				});
				input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done with a non-empty login sends the reset and closes the dialog;
						// otherwise false is returned so the default handling applies.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							String login = input.getText().toString().trim();
							if (login.length() > 0) {
								resetPass(login);
								alert_dialog.dismiss();
								return true;
							}
						}
						return false;
					}
				});
				alert_dialog.show();
				input.requestFocus();
			}

			private void resetPass(String login) {
				model.apiResetPass(login, new Model.OK_Callback() {
					@Override
					public void onCompleted(boolean reached, boolean ok, String message, boolean notReconizeError) {
						// The reply may arrive after the screen is closing, so dialogs are shown
						// only while the activity is alive.
						if (!isFinishing() && !isDestroyedCompat()) {
							// Order of outcomes: success, then a reached server with its message
							// or an internal error, then a connection error.
							if (ok) {
								dialogAlert(R.string.lost_success_title, R.string.lost_success_message);
							} else if (reached) {
								if (message != null) {
									dialogAlert(getString(R.string.desole), message);
								} else {
									dialogAlert(R.string.desole, R.string.error_internal);
								}
							} else {
								dialogAlert(R.string.desole, R.string.error_connection);
							}
						}
					}
				});
			}
		});

		showKeyboard();
	}


	public void cancel(View v) {
		hideKeyboard();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	public void validate(View v) {
		// Clearing clickable before the request stops further taps or Enter presses from starting
		// a second login; the callback sets it back.
		if (btn_ok.isClickable()) {
			btn_ok.setClickable(false);
			hideKeyboard();

			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.connexion_in_progress));
			progress.setCancelable(false);
			progress.show();
			model.apiLogin(edit_identifiant.getText().toString(), edit_psw.getText().toString(), new Model.OK_Callback(){
				@Override
				public void onCompleted(boolean reached, boolean ok, String message, boolean notReconizeError) {
					// The progress dialog is dismissed before the liveness check so it is closed
					// even when the activity is finishing.
					dismissDialogSafely(progress);
					if (!isFinishing() && !isDestroyedCompat()) {
						btn_ok.setClickable(true);
						if (ok) {
							setResult(Activity.RESULT_OK);
							finish();
						} else if (message != null && message.length() > 0) {
							dialogAlert(getString(R.string.desole), message, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									edit_psw.setText("");
									edit_psw.requestFocus();
									showKeyboard();
								}
							});
						} else if (reached) {
							dialogAlert(R.string.desole, R.string.error_internal);
						} else {
							dialogAlert(R.string.desole, R.string.error_connection);
						}
					}
				}
			});
		}
	}	

	/**
	 * Every close path, cancel or successful login, gets the same exit animation.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter is acted on only at ACTION_UP; the down event returns false and is left to the
		// field.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				hideKeyboard();
				validate(null);
				return true;
			}
		}

		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields must be non-empty for OK to be shown and clickable; clearing either one
		// hides it again.
		if (edit_psw.getText().toString().length() > 0 && edit_identifiant.getText().toString().length() > 0) {
			btn_ok.setClickable(true);
			btn_ok.setVisibility(View.VISIBLE);
		} else {
			btn_ok.setClickable(false);
			btn_ok.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
