/*
 * Lets the user write, edit or delete a critique of one show: a text, a smiley index (0–15), a
 * star rating (1–5) and up to four category picks, each chosen from a string-array dialog.
 * onCreate reads the ids and titles from saved state or intent extras, wires every click handler
 * and hides the input sections. If specID is non-zero, it then asks model.apiCheckCritique for an
 * existing critique and for which category rows apply. That callback fills the selected_* fields,
 * reveals the sections and redraws the form. The selected_* fields are the shared state: handlers
 * and dialogs write them, the update* methods draw them, and the add button sends them to
 * model.apiAddCritique.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Critique;
import com.torlano.tatouvu.model.Model;

/**
 * model, hideKeyboard, showKeyboard, dialogAlert, isDestroyedCompat, getScreenDensity and the
 * actionbar_ helpers are not declared here, so they come from ParentActivity's hierarchy.
 */
public final class EditCritiqueActivity extends ParentActivity {
	/**
	 * The same keys serve the launching intent and the saved-instance bundle, so values written in
	 * onSaveInstanceState are read back by onCreate under identical names. Callers must store ints
	 * under the INT keys and strings under the STRING keys; a missing key reads as 0 or null.
	 */
	public static final String EXTRA_STRING_TITRE_SPEC = "titreSpec";
	public static final String EXTRA_STRING_NOM_THEA = "nomThea";
	public static final String EXTRA_INT_CRITIQUE = "critID";
	public static final String EXTRA_INT_THEATRE = "theaID";
	public static final String EXTRA_INT_SPECTACLE = "specID";
	
	private String titreSpec;
	private String nomThea;
	/**
	 * Id of the critique to edit, or 0 when none was passed; 0 lets the add and delete requests
	 * fall back to the id of the critique found by apiCheckCritique.
	 */
	private int critID;
	private int theaID;
	/**
	 * When 0, apiCheckCritique is never called and the input sections stay hidden.
	 */
	private int specID;
	/**
	 * Null until apiCheckCritique reports an existing critique, and still null if it finds none.
	 * When set, it shows the delete button, labels the add button MODIFIER and picks the "modifié"
	 * success message.
	 */
	private Critique critique;
	
	/**
	 * Index of the highlighted smiley, matching smileyNN_button; it starts at 0, so smiley00 is
	 * highlighted until something else is chosen or loaded.
	 */
	private int selected_smiley;
	/**
	 * Star rating from 1 to 5; 0 means not yet rated, and the add button refuses to send while it
	 * is 0.
	 */
	private int selected_star;
	/**
	 * Indexes into type1_array to type4_array; the default 0 selects and displays the first entry
	 * of each array.
	 */
	private int selected_type1;
	private int selected_type2;
	private int selected_type3;
	private int selected_type4;

	/**
	 * Flags delivered by apiCheckCritique that decide which category rows are visible; they do not
	 * affect what is sent.
	 */
	private boolean type1;
	private boolean type2;
	private boolean type3;
	private boolean type4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_critique);
		
		/////////////////////////////////////////////////////////////////
		// Configure l'ActionBar
		/////////////////////////////////////////////////////////////////
		actionbar_SetTitle(R.string.title_edit_crit);
		actionbar_ShowBackButton();

		/////////////////////////////////////////////////////////////////
		// Récupere les paramètres
		/////////////////////////////////////////////////////////////////
		
		if(savedInstanceState != null) {
			// Saved state wins over the intent, so a recreated activity keeps the same ids and
			// titles. Only these five values are saved; critique and the selected_* fields start
			// again from their defaults and are reloaded by apiCheckCritique.
			critID = savedInstanceState.getInt(EXTRA_INT_CRITIQUE, 0);
			specID = savedInstanceState.getInt(EXTRA_INT_SPECTACLE, 0);
			theaID = savedInstanceState.getInt(EXTRA_INT_THEATRE, 0);
			titreSpec = savedInstanceState.getString(EXTRA_STRING_TITRE_SPEC, null);
			nomThea = savedInstanceState.getString(EXTRA_STRING_NOM_THEA, null);
		} else {
			// Without extras, every id stays 0 and both titles stay null, so no critique is
			// loaded.
			Bundle extras = getIntent().getExtras();
		    
		    if (extras != null) {    	
		    	critID = extras.getInt(EXTRA_INT_CRITIQUE, 0);
		    	specID = extras.getInt(EXTRA_INT_SPECTACLE, 0);
		    	theaID = extras.getInt(EXTRA_INT_THEATRE, 0);
		    	titreSpec = extras.getString(EXTRA_STRING_TITRE_SPEC, null);
		    	nomThea = extras.getString(EXTRA_STRING_NOM_THEA, null);
		    }
		}

		
		TextView textView;
		textView = (TextView) findViewById(R.id.spec_title);
		// A null title leaves the TextView empty.
		textView.setText(titreSpec);
		textView = (TextView) findViewById(R.id.thea_name);
		textView.setText(nomThea);
		
		ImageView imageView = null;
		
		// Each of the sixteen smiley handlers first closes the soft keyboard opened for the
		// comment text. It then stores its own index and calls updateSmiley, which moves the
		// highlight. For example, tapping smiley05 sets selected_smiley to 5 and highlights only
		// that button.
		imageView = (ImageView) findViewById(R.id.smiley00_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 0;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley01_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 1;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley02_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 2;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley03_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 3;
				updateSmiley(selected_smiley);
	           }
		});
		
		imageView = (ImageView) findViewById(R.id.smiley04_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 4;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley05_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 5;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley06_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 6;
				updateSmiley(selected_smiley);
	           }
		});
		
		imageView = (ImageView) findViewById(R.id.smiley07_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 7;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley08_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 8;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley09_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 9;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley10_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 10;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley11_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 11;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley12_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 12;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley13_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 13;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley14_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 14;
				updateSmiley(selected_smiley);
	           }
		});

		imageView = (ImageView) findViewById(R.id.smiley15_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_smiley = 15;
				updateSmiley(selected_smiley);
	           }
		});
		
		// Tapping star n sets the rating to n, and updateStar fills stars 1 to n. For example,
		// star3 fills stars 1–3 and greys out 4–5. No handler sets the rating back to 0.
		imageView = (ImageView) findViewById(R.id.star1_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_star = 1;
				updateStar(selected_star);
	            }
		});
		
		imageView = (ImageView) findViewById(R.id.star2_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_star = 2;
				updateStar(selected_star);
	            }
		});
		
		imageView = (ImageView) findViewById(R.id.star3_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_star = 3;
				updateStar(selected_star);
	            }
		});
		
		imageView = (ImageView) findViewById(R.id.star4_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_star = 4;
				updateStar(selected_star);
	            }
		});
		
		imageView = (ImageView) findViewById(R.id.star5_button);
		imageView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		selected_star = 5;
				updateStar(selected_star);
	            }
		});
		
		// Opens a list dialog built from type1_array. Choosing item i stores i in selected_type1
		// and shows that entry's text in type1_value. Dismissing the dialog leaves the previous
		// choice unchanged.
		textView = (TextView) findViewById(R.id.type1_button);
		textView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		
	       		// Show alert d'affichage
	       		AlertDialog.Builder builder = new AlertDialog.Builder(EditCritiqueActivity.this);
	       	           
	       		builder.setTitle(R.string.type1_title).setItems(R.array.type1_array, new DialogInterface.OnClickListener() {
	                   
	       				public void onClick(DialogInterface dialog, int buttonIndex) {
	       					Resources res = getResources();
	       					// The array is read again inside the callback, so the stored index and
	       					// the displayed label come from the same resource that filled the
	       					// list. The length test keeps an index past the end from being stored.
	       					String[] listItemsValue = res.getStringArray(R.array.type1_array);
	       					if (buttonIndex < listItemsValue.length) {
	       						selected_type1 = buttonIndex;
	       						TextView textView = (TextView) findViewById(R.id.type1_value);
	       						textView.setText(listItemsValue[buttonIndex]);
	       					}                   
	       				}
	       			});

	       	 	// Back or an outside tap closes the dialog without a choice; the negative button's
	       	 	// empty listener also only closes it.
	       	 	builder.setCancelable(true);
	       	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int which) {
	       		}
	       	    });
	       	 	AlertDialog alertDialog = builder.create();
	       	 	alertDialog.show();
	       	 }
	    });
		
		// Same picker as type1, applied to type2_array, selected_type2 and type2_value.
		textView = (TextView) findViewById(R.id.type2_button);
		textView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		
	       		// Show alert d'affichage
	       		AlertDialog.Builder builder = new AlertDialog.Builder(EditCritiqueActivity.this);
	       	           
	       		builder.setTitle(R.string.type2_title).setItems(R.array.type2_array, new DialogInterface.OnClickListener() {
	                   
	       				public void onClick(DialogInterface dialog, int buttonIndex) {
	       					Resources res = getResources();
	       					String[] listItemsValue = res.getStringArray(R.array.type2_array);
	       					if (buttonIndex < listItemsValue.length) {
	       						selected_type2 = buttonIndex;
	       						TextView textView = (TextView) findViewById(R.id.type2_value);
	       						textView.setText(listItemsValue[buttonIndex]);
	       					}                   
	       				}
	       			});

	       	 	builder.setCancelable(true);
	       	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int which) {
	       		}
	       	    });
	       	 	AlertDialog alertDialog = builder.create();
	       	 	alertDialog.show();
	       	 }
	    });

		
		// Same picker as type1, applied to type3_array, selected_type3 and type3_value.
		textView = (TextView) findViewById(R.id.type3_button);
		textView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		
	       		// Show alert d'affichage
	       		AlertDialog.Builder builder = new AlertDialog.Builder(EditCritiqueActivity.this);
	       	           
	       		builder.setTitle(R.string.type3_title).setItems(R.array.type3_array, new DialogInterface.OnClickListener() {
	                   
	       				public void onClick(DialogInterface dialog, int buttonIndex) {
	       					Resources res = getResources();
	       					String[] listItemsValue = res.getStringArray(R.array.type3_array);
	       					if (buttonIndex < listItemsValue.length) {
	       						selected_type3 = buttonIndex;
	       						TextView textView = (TextView) findViewById(R.id.type3_value);
	       						textView.setText(listItemsValue[buttonIndex]);
	       					}                   
	       				}
	       			});

	       	 	builder.setCancelable(true);
	       	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int which) {
	       		}
	       	    });
	       	 	AlertDialog alertDialog = builder.create();
	       	 	alertDialog.show();
	       	 }
	    });

		
		// Same picker as type1, applied to type4_array, selected_type4 and type4_value.
		textView = (TextView) findViewById(R.id.type4_button);
		textView.setOnClickListener(new View.OnClickListener() {
	       	 @Override
	            public void onClick(View v) {
	       		hideKeyboard();
	       		
	       		// Show alert d'affichage
	       		AlertDialog.Builder builder = new AlertDialog.Builder(EditCritiqueActivity.this);
	       	           
	       		builder.setTitle(R.string.type4_title).setItems(R.array.type4_array, new DialogInterface.OnClickListener() {
	                   
	       				public void onClick(DialogInterface dialog, int buttonIndex) {
	       					Resources res = getResources();
	       					String[] listItemsValue = res.getStringArray(R.array.type4_array);
	       					if (buttonIndex < listItemsValue.length) {
	       						selected_type4 = buttonIndex;
	       						TextView textView = (TextView) findViewById(R.id.type4_value);
	       						textView.setText(listItemsValue[buttonIndex]);
	       					}                   
	       				}
	       			});

	       	 	builder.setCancelable(true);
	       	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int which) {
	       		}
	       	    });
	       	 	AlertDialog alertDialog = builder.create();
	       	 	alertDialog.show();
	       	 }
	    });

		// ******************************************************
		// DELETE *********************************************
		TextView deleteButton = (TextView) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
		 		@Override
		    	public void onClick(View v) {
					// Until apiCheckCritique has reported an existing critique, the delete button
					// does nothing, even though it starts out as an ordinary visible view in the
					// hidden buttons section.
					if (critique == null) {
						return;
					}
					
					hideKeyboard();
						
			   		// Show alert d'affichage
			   		AlertDialog.Builder builder = new AlertDialog.Builder(EditCritiqueActivity.this);
			   		// A confirmation dialog stands between the tap and the request; its cancel
			   		// button has no listener and only closes the dialog.
			   		builder.setTitle("CONFIRMEZ");
			   		builder.setMessage("Voulez-vous vraiment supprimer ce commentaire ?");

			   	 	builder.setCancelable(true);
			   	    builder.setNegativeButton(R.string.cancel, null);

					builder.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() 
					{
	           			// On confirmation, the delete request targets critID when it was passed
	           			// in, otherwise the id of the critique found by the check. On success the
	           			// form is hidden and error_view shows the deletion message instead.
	           			public void onClick(DialogInterface dialog, int which) {
	           				// LA CRITIQUE EXISTE CHEZ NOUS --> ON L'EFFACE DE CHEZ NOUS
	           				model.apiDeleteCritique(critID != 0 ? critID : critique.getId(), new Model.Critique_Callback() {
						 			@Override
	           	    		    	public void onCompleted(int critiqueId) {
	                					// Network callbacks can arrive after the user has left the
	                					// screen; returning here keeps the code from touching the
	                					// views of a finishing or destroyed activity.
	                					if (isFinishing() || isDestroyedCompat()) return;
					           				
	                					findViewById(R.id.crit_view).setVisibility(View.GONE);
	           				 			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
	           				 			TextView textview1;
	           				 			textview1 = (TextView) findViewById(R.id.error_desc);
	           				 			textview1.setText("Votre commentaire a été supprimé.");
	                				}
	           				
	           				 		
	           				 		@Override
	           	    		    	public void onError(boolean networkReached, String errorMsg, boolean showAsDialog) {
	                					if (isFinishing() || isDestroyedCompat()) return;
	                					
	                					// Handles errors in three cases. If the network was not
	                					// reached, a connection dialog is shown. If it was reached
	                					// with a message, showAsDialog chooses between an alert
	                					// and replacing the form with the message. If it was
	                					// reached without a message, an internal-error dialog is
	                					// shown. The add callback repeats this pattern.
	                					if (networkReached) {
	                						if (errorMsg != null) {
	                							if (showAsDialog) {
	                								dialogAlert(getString(R.string.desole), errorMsg);
		                						} else {
		                		                	findViewById(R.id.crit_view).setVisibility(View.GONE);
		                		                	findViewById(R.id.error_view).setVisibility(View.VISIBLE);
		                		                	TextView descview = (TextView) findViewById(R.id.error_desc);
		                		                	descview.setText(errorMsg);
		                						}
	                						} else {
	                							dialogAlert(R.string.desole, R.string.error_internal);
	                						}
	                    				} else {
	                    					dialogAlert(R.string.desole, R.string.error_connection);
	                					}
	           				 		}
	                			});
					
								return;
	               			} // onClick
	           	});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
		 		}
			});
		
		
		// ******************************************************
		// ADD         ****************************************
		TextView addButton = (TextView) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
		 @Override
		    public void onClick(View v) {
		    	// Trims the text and writes the trimmed value back, so the field shows exactly
		    	// what will be sent. For example, "  bien  " is sent as "bien", and "   " becomes
		    	// empty and is rejected. The alert's OK refocuses the field and reopens the
		    	// keyboard.
		    	final EditText editText = (EditText) findViewById(R.id.edit_text);
		    	String string = editText.getText().toString().trim();
		    	editText.setText(string);
		    	
		    	if (string.length() == 0) {
		    		dialogAlert("Commentaire", "Merci de saisir un commentaire...",
		    		   		new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						editText.requestFocus();
		    						showKeyboard();
		    					}
		    		});
		    		return;
		    	}
		    	
		    	// A rating is required, while the smiley and the category picks are not checked
		    	// because they already default to index 0. selected_star leaves 0 only after a
		    	// star is tapped or an existing critique is loaded.
		    	if (selected_star == 0) {
		    		dialogAlert("Commentaire", "Merci de noter le spectacle...");
		    		return;
		    	}
				
				// The keyboard is closed only after both checks pass, so a rejected attempt keeps
				// the user's typing context.
				hideKeyboard();
			
				// A critID of 0 gives way to the critique apiCheckCritique found. Whether this adds
				// or modifies is left to Model.apiAddCritique.
				model.apiAddCritique(specID, (critID == 0 && critique != null) ? critique.getId() : critID, string, selected_smiley,
					selected_star, selected_type1, selected_type2, selected_type3, selected_type4,
					new Model.Critique_Callback() {
							@Override
					    	public void onCompleted(int critiqueId) {
								if (isFinishing() || isDestroyedCompat()) return;
				                	
				                findViewById(R.id.crit_view).setVisibility(View.GONE);
				                findViewById(R.id.error_view).setVisibility(View.VISIBLE);
				                TextView descview = (TextView) findViewById(R.id.error_desc);
				                // The message depends on whether apiCheckCritique found a
				                // critique, not on critID.
				                if (critique != null) {
				                	descview.setText("Votre commentaire a été modifié.");
				                } else {
				                	descview.setText("Merci. Votre commentaire a été correctement ajouté.");
				                }
							}
				 		
				 		@Override
					    	public void onError(boolean networkReached, String errorMsg, boolean showAsDialog) {
							if (isFinishing() || isDestroyedCompat()) return;
                					
	                		// Uses the same three-case error handling as delete: a connection
	                		// dialog, the message as a dialog or in place of the form, or an
	                		// internal-error dialog.
	                		if (networkReached) {
	                			if (errorMsg != null) {
	                				if (showAsDialog) {
	                					dialogAlert(getString(R.string.desole), errorMsg);
		                			} else {
		                                findViewById(R.id.crit_view).setVisibility(View.GONE);
		                                findViewById(R.id.error_view).setVisibility(View.VISIBLE);
		                                TextView descview = (TextView) findViewById(R.id.error_desc);
		                                descview.setText(errorMsg);
		                			}
	                			} else {
	                				dialogAlert(R.string.desole, R.string.error_internal);
	                			}
	                		} else {
	                			dialogAlert(R.string.desole, R.string.error_connection);
	                		}
				 		}
					});
				}
			});
		
		// Désactive tout pour commencer
		((LinearLayout) findViewById(R.id.comment_linear)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.smileys_linear)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.stars_linear)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.types_linear)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.buttons_linear)).setVisibility(View.GONE);
		

		// ----------------------------------------------------------------------------------
		// Demande    CheckCritique
		// /////////////////////////////////////////////////////////////////
		if (specID != 0) {
			// The sections hidden just above stay hidden until this callback succeeds. It returns
			// any existing critique for the show and the four flags that decide which category
			// rows to show.
			model.apiCheckCritique(specID, new Model.Check_Critique_Callback() {
						
				@Override
				public void onCompleted(final Critique critique_in, boolean type1_in, boolean type2_in, boolean type3_in, boolean type4_in) {
					if (isFinishing() || isDestroyedCompat()) return;
	    					
					// The results are stored in fields before any redraw, because updateCritique,
					// the delete handler and the add handler all read them later.
					critique = critique_in;
					type1 = type1_in;
					type2 = type2_in;
					type3 = type3_in;
					type4 = type4_in;
					
					// Copies the loaded values into the selected_* fields. Saving without touching
					// a control then sends the loaded values back rather than the defaults of 0.
					if (critique != null) {
						selected_smiley = critique.getSmiley();
						selected_star = critique.getStar();
						selected_type1 = critique.getType1();
						selected_type2 = critique.getType2();
						selected_type3 = critique.getType3();
						selected_type4 = critique.getType4();
					}
					
					// Affiche 
					((LinearLayout) findViewById(R.id.comment_linear)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.smileys_linear)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.stars_linear)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.buttons_linear)).setVisibility(View.VISIBLE);
	
					// The delete button shows only when a critique exists, and the add button's
					// label switches between MODIFIER and AJOUTER on the same condition.
					TextView deleteButton = (TextView) findViewById(R.id.delete_button);
					deleteButton.setVisibility(critique != null ? View.VISIBLE : View.GONE);
					TextView addButton = (TextView) findViewById(R.id.add_button);
					addButton.setText(critique != null ? R.string.MODIFIER : R.string.AJOUTER);
					
					LinearLayout types_linear = (LinearLayout) findViewById(R.id.types_linear);
					// The category container shows if any flag is true, and each row then follows
					// its own flag. A hidden row's selected_typeN is still sent, either 0 or the
					// loaded value.
					types_linear.setVisibility((type1 || type2 || type3 || type4) ? View.VISIBLE : View.GONE);
					types_linear = (LinearLayout) findViewById(R.id.type1_linear);
					types_linear.setVisibility(type1 ? View.VISIBLE : View.GONE);
					types_linear = (LinearLayout) findViewById(R.id.type2_linear);
					types_linear.setVisibility(type2 ? View.VISIBLE : View.GONE);
					types_linear = (LinearLayout) findViewById(R.id.type3_linear);
					types_linear.setVisibility(type3 ? View.VISIBLE : View.GONE);
					types_linear = (LinearLayout) findViewById(R.id.type4_linear);
					types_linear.setVisibility(type4 ? View.VISIBLE : View.GONE);
					
					// Puts the loaded text into edit_text and redraws every control; it returns at
					// once when there is no critique, leaving the default drawing in place.
					updateCritique();
							
					// Scroll smiley
					if (selected_smiley > 0)
					{
						// post defers the work until the view has been laid out, so its measured
						// width is known. p is ((selected_smiley + 1) × 40 + 15) × density, and
						// the view scrolls only when p exceeds the width. Example: smiley 7 at
						// density 2.0 gives p = (8 × 40 + 15) × 2 = 670; in a 600 px view it
						// scrolls to x = 70. Index 0 never scrolls.
						final HorizontalScrollView smileys_scroll = (HorizontalScrollView) findViewById(R.id.smileys_scroll);
						smileys_scroll.post(new Runnable() {
							@Override
							public void run() {
								int w = smileys_scroll.getMeasuredWidth();
								int p = (int) (((double)(selected_smiley + 1) * 40.0d + 10.0d + 5.0d) * getScreenDensity());
								if (p > w) smileys_scroll.scrollTo(p - w, 0);
							}
						});
					}
				}
					
				@Override
				public void onError(boolean networkReached, String errorMsg, boolean showAsDialog) {
					// Every branch here shows a dialog whose OK closes the activity, so the user
					// is never left on a form whose sections are still hidden.
					if (isFinishing() || isDestroyedCompat()) return;
	    					
	                if (networkReached) {
	                	if (errorMsg != null) {
	                		dialogAlert(getString(R.string.desole), errorMsg,
	                	   		new DialogInterface.OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int which) {
	                					finish();
	                				}
	                		});
	                	} else {
	                		dialogAlert(R.string.desole, R.string.error_internal,
	                       		new DialogInterface.OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int which) {
	                					finish();
	                				}
	                		});
	                	}
	             	} else {
	                 dialogAlert(R.string.desole, R.string.error_connection,
	                 		new DialogInterface.OnClickListener() {
	                 			@Override
	                 			public void onClick(DialogInterface dialog, int which) {
	                 				finish();
	                 			}
	                 		});
	             	}
				}
			});
		}
		
		// Draws the controls from the current selected_* values, which here are their defaults:
		// smiley 0 highlighted, all stars grey and the first entry of each type array. When a
		// critique exists, the check callback redraws them through updateCritique.
		updateSmiley(selected_smiley);
		updateStar(selected_star);
		updateType1(selected_type1);
		updateType2(selected_type2);
		updateType3(selected_type3);
		updateType4(selected_type4);
	}

	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
	
	private void updateAddButton() {
		TextView addButton = (TextView) findViewById(R.id.add_button);
		EditText editText = (EditText) findViewById(R.id.edit_text);
		if (selected_star > 0)
		{
			editText.getText().toString().length();
		}
	}
	
	
	/**
	 * Redraws from the critique's own getters rather than from the selected_* fields. The two
	 * match only because the check callback copies those getters into the fields just before
	 * calling this.
	 */
	private void updateCritique() {
		if (critique == null) {
			return;
		}

		EditText editText = (EditText) findViewById(R.id.edit_text);
		editText.setText(critique.getTexte());

		updateSmiley(critique.getSmiley());
		updateStar(critique.getStar());
		updateType1(critique.getType1());
		updateType2(critique.getType2());
		updateType3(critique.getType3());
		updateType4(critique.getType4());
	}
	

	/**
	 * Gives the selection background to exactly the button whose index equals val and clears all
	 * the others with resource 0. A val outside 0–15 leaves no smiley highlighted.
	 */
	private void updateSmiley(int val) {
		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.smiley00_button);
		imageView.setBackgroundResource(val == 0 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley01_button);
		imageView.setBackgroundResource(val == 1 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley02_button);
		imageView.setBackgroundResource(val == 2 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley03_button);
		imageView.setBackgroundResource(val == 3 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley04_button);
		imageView.setBackgroundResource(val == 4 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley05_button);
		imageView.setBackgroundResource(val == 5 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley06_button);
		imageView.setBackgroundResource(val == 6 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley07_button);
		imageView.setBackgroundResource(val == 7 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley08_button);
		imageView.setBackgroundResource(val == 8 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley09_button);
		imageView.setBackgroundResource(val == 9 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley10_button);
		imageView.setBackgroundResource(val == 10 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley11_button);
		imageView.setBackgroundResource(val == 11 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley12_button);
		imageView.setBackgroundResource(val == 12 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley13_button);
		imageView.setBackgroundResource(val == 13 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley14_button);
		imageView.setBackgroundResource(val == 14 ? R.drawable.selected_smiley_background : 0);
		imageView = (ImageView) findViewById(R.id.smiley15_button);
		imageView.setBackgroundResource(val == 15 ? R.drawable.selected_smiley_background : 0);
	}
	
	
	/**
	 * Star k is filled when val ≥ k and grey otherwise. For example, val 2 fills stars 1–2 and
	 * greys out 3–5, val 0 greys all five and val 5 fills all five.
	 */
	private void updateStar(int val) {
		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.star1_button);
		imageView.setImageResource(val < 1 ? R.drawable.stargrey : R.drawable.star);
		imageView = (ImageView) findViewById(R.id.star2_button);
		imageView.setImageResource(val < 2 ? R.drawable.stargrey : R.drawable.star);
		imageView = (ImageView) findViewById(R.id.star3_button);
		imageView.setImageResource(val < 3 ? R.drawable.stargrey : R.drawable.star);
		imageView = (ImageView) findViewById(R.id.star4_button);
		imageView.setImageResource(val < 4 ? R.drawable.stargrey : R.drawable.star);
		imageView = (ImageView) findViewById(R.id.star5_button);
		imageView.setImageResource(val < 5 ? R.drawable.stargrey : R.drawable.star);
	}
	
	
	/**
	 * Shows entry val of type1_array, or an empty string when val is at or past the array's
	 * length.
	 */
	private void updateType1(int val) {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.type1_array);
		TextView textView = (TextView) findViewById(R.id.type1_value);
		textView.setText(val < array.length ? array[val] : "");
	}

	
	/**
	 * Same as updateType1, for type2_array and type2_value.
	 */
	private void updateType2(int val) {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.type2_array);
		TextView textView = (TextView) findViewById(R.id.type2_value);
		textView.setText(val < array.length ? array[val] : "");
	}

	
	/**
	 * Same as updateType1, for type3_array and type3_value.
	 */
	private void updateType3(int val) {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.type3_array);
		TextView textView = (TextView) findViewById(R.id.type3_value);
		textView.setText(val < array.length ? array[val] : "");
	}

	
	/**
	 * Same as updateType1, for type4_array and type4_value.
	 */
	private void updateType4(int val) {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.type4_array);
		TextView textView = (TextView) findViewById(R.id.type4_value);
		textView.setText(val < array.length ? array[val] : "");
	}

	
	/**
	 * Closes the keyboard before the activity goes away. overridePendingTransition is called right
	 * after super.finish(), which is where Android applies a custom exit animation.
	 */
	@Override
    public void finish() {
		hideKeyboard();
        super.finish();
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }
	

	/**
	 * Saves only the ids and titles, under the keys onCreate reads back. The rating, smiley and
	 * category choices are not saved; after recreation they come from apiCheckCritique again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(EXTRA_INT_CRITIQUE, critID);
		outState.putInt(EXTRA_INT_SPECTACLE, specID);
		outState.putInt(EXTRA_INT_THEATRE, theaID);
		outState.putString(EXTRA_STRING_TITRE_SPEC, titreSpec);
		outState.putString(EXTRA_STRING_NOM_THEA, nomThea);
    	
        super.onSaveInstanceState(outState);
    }
	
}
