/*
 * Lets the user look up a contact by name and card number. validate() runs from the search button
 * or from Enter in the code field. It stops at the first empty field with an alert and moves focus
 * there; otherwise it calls apiSearchContact. On success it broadcasts should_update_contacts
 * within this package and closes. On error it shows the server's message if there is one, else an
 * internal or connection error.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PersFavorite;

public final class SearchContactActivity extends ParentActivity{

	private EditText nameText;
	private EditText codeText;





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contact);

		actionbar_ShowCloseButton();
		actionbar_SetTitle("Contact");

		nameText=(EditText) findViewById(R.id.edit_name);
		codeText=(EditText) findViewById(R.id.edit_code);

		nameText.requestFocus();

		codeText.setOnKeyListener(new View.OnKeyListener() {

			// This listens for the user to press the enter button on
			// a physical or software keyboard.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acting only on key-up means one press validates once; the key-down event is
				// passed on.
				if(event.getAction() == KeyEvent.ACTION_UP){
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
						validate();
						return true;
					}
				}
				return false;
			}
		});

		TextView btn_search=(TextView)findViewById(R.id.search_button);
		btn_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				validate();
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	//========================================================================================================
	//
	//         PRIVATE 
	//
	//========================================================================================================


	private void validate(){

		String name=nameText.getText().toString();
		String code=codeText.getText().toString();

		// Example: a filled name with an empty code gives the card-number alert and moves focus to
		// the code field.
		if(name.length()==0){
			dialogAlert("Incomplet","Veuillez saisir le nom...");
			nameText.requestFocus();
		}else if(code.length()==0){
			dialogAlert("Incomplet","Veuillez saisir le num\u00e9ro de carte...");
			codeText.requestFocus();
		}else{
			hideKeyboard();
			model.apiSearchContact(name, code, new Model.SearchContact_Callback() {
				@Override
				public void onCompleted(PersFavorite response) {
					// Vérifier si l'activité est encore active
					if (isFinishing() || isDestroyedCompat()) {
						return;
					}
					// Prévenir la liste des contacts et sortir
					Intent intent = new Intent();
					intent.setAction("should_update_contacts");
					// setPackage restricts the broadcast to receivers inside this app.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					finish();
				}
				@Override
				public void onError(boolean internal, String errorMessage, boolean retry) {
					// Vérifier si l'activité est encore active
					if (isFinishing() || isDestroyedCompat()) {
						return;
					}
					// A non-empty server message takes priority; otherwise the internal flag
					// chooses between the internal and connection messages.
					if(errorMessage!=null&&errorMessage.length()>0){
						new AlertDialog.Builder(SearchContactActivity.this)
						.setTitle(R.string.desole)
						.setMessage(errorMessage)
						.setPositiveButton(R.string.ok, null)
						.show();
					}else if(internal){
						SearchContactActivity.this.dialogAlert(R.string.desole,R.string.error_internal);
					}else{
						SearchContactActivity.this.dialogAlert(R.string.desole,R.string.error_connection);
					}
				}
			});
		}


	}



	@Override
	public void finish() {
		super.finish();
		// Slides the screen out downward when it closes.
		overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
