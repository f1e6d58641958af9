/*
 * Lets the user change their email address. The field is prefilled from saved state or the intent
 * extra. OK rejects a blank entry, otherwise sends the address to the model asynchronously, and
 * the screen closes on success or shows an error dialog. While the request runs, the OK button is
 * disabled and a progress bar is shown.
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

public final class EditEmailActivity extends ParentActivity
{
	/**
	 * Key for both the incoming extra and the saved field text.
	 */
	public static final String EXTRA_STRING_EMAIL = "perso_email";

	private EditText text_email;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_email);

		actionbar_SetTitle(getString(R.string.title_modif));
		progressBar = findViewById(R.id.progressBar);

		// Button OK
		final Button btn_ok = findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String email = text_email.getText().toString().trim();

				// A blank or whitespace-only entry is rejected locally, and focus returns to the
				// field once the alert is dismissed.
				if (email.length() == 0)
					dialogAlert("Obligatoire", "Veuillez renseigner l'adresse email.", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							text_email.requestFocus();
						}
					});
				else
				{
					// désactive les boutons
					btn_ok.setEnabled(false);
					// OK stays disabled and the spinner visible until the callback, so a second
					// request cannot start while one is pending.
					progressBar.setVisibility(View.VISIBLE);

					// Inscription / Modification adresse email
					model.apiUpdateEmail(email, new Model.OK_Callback()
					{
						// The callback may arrive after the activity ended, hence the check before
						// touching views. A true result closes the screen. Otherwise hasError with
						// a message shows that message, hasError without one shows a generic
						// error, and no error flag means a connection failure; the disconnect flag
						// is not used.
						@Override
						public void onCompleted(boolean hasError, boolean result, String apiError, boolean userHasBeenDisconnected)
						{
							// Vérifie si l'Activity est toujours active
							if (!isFinishing() && !isDestroyedCompat())
							{
								// réactive les boutons
								btn_ok.setEnabled(true);
								progressBar.setVisibility(View.GONE);

								// si email modifié, alors ferme la vue
								if (result)
									finish();
								else
								{
									// affiche Alert
									if (hasError)
									{
										if (apiError != null)
											dialogAlert(getString(R.string.desole), apiError);
										else
											dialogAlert(R.string.desole, R.string.error_internal);
									}
									else
										dialogAlert(R.string.desole, R.string.error_connection);
								}
							}
						}
					});
				}
			}
		});

		// Button CANCEL
		Button btn_cancel = findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				hideKeyboard();
				finish();
			}
		});

		// Assigned after the listeners are created, which works because they only read it when
		// clicked.
		text_email = findViewById(R.id.text_email);

		String current = null;
		// Saved text wins over the extra, so edits survive recreation; a null value leaves the
		// field empty.
		if (savedInstanceState != null)
		{
			current = savedInstanceState.getString(EXTRA_STRING_EMAIL, null);
		}
		else
		{
			Bundle extra = getIntent().getExtras();
			if (extra != null)
			{
				current = extra.getString(EXTRA_STRING_EMAIL, null);
			}
		}
		text_email.setText(current);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves what the user typed, not the address originally passed in.
		outState.putString(EXTRA_STRING_EMAIL,text_email.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
