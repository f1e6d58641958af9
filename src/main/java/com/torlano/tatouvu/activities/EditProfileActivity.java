/*
 * Lets the user edit a pseudonym, a presentation text and which of three profile pictures to show,
 * then submits all three to the model. onCreate clears the fields and requests the current
 * profile. Only when that profile arrives does it fill the fields, load the thumbnails and set
 * choix_photo; until then every handler except cancel does nothing, because profile is null.
 * choix_photo is shared by the three image taps, the profile load and the broadcast receiver, and
 * updateChoixPhoto must run after each change so the matching background is highlighted. A
 * receiver registered in onCreate and removed in onDestroy refreshes the personal photo when an
 * update broadcast arrives.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.ProfilePerso;
import com.torlano.tatouvu.tools.ImageLoader;

public final class EditProfileActivity extends ParentActivity
{
  public static final String EXTRA_INT_CHOIX_PHOTO = "choix_photo";

  private EditText pseudo_text;
  private EditText presentation_text;
  private View generic_back;
  private ImageView generic_img;
  private View adh_back;
  private ImageView adh_img;
  private View other_back;
  private ImageView other_img;
  private TextView edit_button;

  /**
   * Selected picture: 0 is the generic icon, 1 the getPhotoStarter photo and 2 the personal photo;
   * any other value highlights none of them.
   */
  private int choix_photo = 0;
  /**
   * Stays null until apiGetProfilePerso succeeds; the click handlers test it so that taps made
   * before loading are ignored.
   */
  private ProfilePerso profile = null;

  private ImageLoader imageLoader;

  private BroadcastReceiver photoUpdatedReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_profile);

    actionbar_SetTitle(R.string.edit_profile_title);

    imageLoader = new ImageLoader(this);

    Button btn_ok = findViewById(R.id.btn_ok);
    btn_ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ignored until the profile has loaded, so the empty placeholder text is never submitted.
        if (profile != null) {
          hideKeyboard();
          // Disabled to block a second submission while the request is pending; the callback
          // re-enables it whatever the outcome, and the screen closes only on success.
          btn_ok.setEnabled(false);
          model.apiUpdateProfile(pseudo_text.getText().toString(), presentation_text.getText().toString(), choix_photo, new Model.OK_Callback() {
            @Override
            public void onCompleted(boolean internal_error, boolean ok, String message, boolean extra) {
              // The reply can arrive after the user has left, so the views and dialogs are not
              // touched in that case.
              if (isFinishing() || isDestroyedCompat()) { return; }
              btn_ok.setEnabled(true);

              if (ok) {
                finish();
              }
              else {
                // An internal error shows its message, or the generic internal error when there is
                // none; any other failure is reported as a connection error.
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
            }
          });
        }
      }
    });

    Button btn_cancel = findViewById(R.id.btn_cancel);
    btn_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        finish();
      }
    });


    pseudo_text = findViewById(R.id.edit_profile_pseudo_text);
    presentation_text = findViewById(R.id.edit_profile_presentation_text);

    generic_back = findViewById(R.id.edit_profile_generic_back);
    adh_back = findViewById(R.id.edit_profile_adh_back);
    other_back = findViewById(R.id.edit_profile_other_back);

    generic_img = findViewById(R.id.edit_profile_generic_img);
    generic_img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (profile != null) {
          hideKeyboard();
          choix_photo = 0;
          updateChoixPhoto();
        }
      }
    });

    adh_img = findViewById(R.id.edit_profile_adh_img);
    adh_img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (profile != null) {
          // Choice 1 can only be selected when the starter photo URL is non-empty; otherwise the
          // tap leaves the selection unchanged.
          if (profile.getPhotoStarter().length() > 0) {
            hideKeyboard();
            choix_photo = 1;
            updateChoixPhoto();
          }
        }
      }
    });

    other_img = findViewById(R.id.edit_profile_other_img);
    other_img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (profile != null) {
          // With no personal photo yet, the tap opens the photo editor instead of selecting it;
          // the receiver below selects the photo once an update is broadcast.
          if (profile.getPhotoPerso().length() > 0) {
            hideKeyboard();
            choix_photo = 2;
            updateChoixPhoto();
          }
          else {
            Intent intent = new Intent(EditProfileActivity.this, EditPhotoProfileActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
          }
        }
      }
    });

    edit_button = findViewById(R.id.edit_profile_edit_button);
    edit_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (profile != null) {
          Intent intent = new Intent(EditProfileActivity.this, EditPhotoProfileActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
        }
      }
    });

    // Placeholders shown while loading; choix_photo 0 highlights the generic icon until the saved
    // choice arrives.
    pseudo_text.setText("");
    presentation_text.setText("");
    choix_photo = 0;
    updateChoixPhoto();
    model.apiGetProfilePerso(new Model.ProfilePerso_Callback() {
      @Override
      public void onCompleted(boolean ok, ProfilePerso perso) {
        if (isFinishing() || isDestroyedCompat()) { return; }

        // Any failure, including a null profile, shows a connection error whose button closes the
        // screen, since nothing can be edited without a profile.
        if (ok && perso != null) {
          profile = perso;
          pseudo_text.setText(perso.getPseudo());
          // The name is set as the hint, so an empty pseudo field still shows it greyed out.
          pseudo_text.setHint(perso.getNom());
          presentation_text.setText(perso.getPresentation());

          choix_photo = perso.getChoix_photo();
          updateChoixPhoto();

          if (perso.isFemale()) {
            generic_img.setImageResource(R.drawable.female_user_icon);
          }
          else {
            generic_img.setImageResource(R.drawable.male_user_icon);
          }

          // An empty URL means there is no photo of that kind, so a placeholder is shown and the
          // matching tap handler refuses to select it.
          if (perso.getPhotoStarter().length() > 0) {
            imageLoader.DisplayImage(perso.getPhotoStarter(), adh_img, false);
          }
          else {
            adh_img.setImageResource(R.drawable.non_dispo_square);
          }

          if (perso.getPhotoPerso().length() > 0) {
            imageLoader.DisplayImage(perso.getPhotoPerso(), other_img, false);
          }
          else {
            other_img.setImageResource(R.drawable.non_dispo_square);
          }
        }
        else {
          dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
        }
      }
    });

    // The null check keeps registration to once; onDestroy unregisters the receiver and resets the
    // field.
    if (photoUpdatedReceiver == null) {
      photoUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (isFinishing()  || isDestroyedCompat()) { return; }

          // When a personal photo URL is already known, its cached image is dropped so it is
          // fetched again rather than served stale, and the personal photo becomes the selection.
          if (profile != null && profile.getPhotoPerso().length() > 0) {
            imageLoader.clearFromCache(profile.getPhotoPerso());
            imageLoader.DisplayImage(profile.getPhotoPerso(), other_img, false);

            choix_photo = 2;
            updateChoixPhoto();
          }
          else {
            // The profile was loaded before any personal photo existed, so it is fetched again to
            // learn the URL; profile is replaced, but the text fields keep what the user typed.
            model.apiGetProfilePerso(new Model.ProfilePerso_Callback() {
              @Override
              public void onCompleted(boolean ok, ProfilePerso perso) {
                if (isFinishing() || isDestroyedCompat()) {
                  return;
                }

                if (ok && perso != null) {
                  profile = perso;
                  if (perso.getPhotoPerso().length() > 0) {
                    imageLoader.clearFromCache(perso.getPhotoPerso());
                    imageLoader.DisplayImage(perso.getPhotoPerso(), other_img, false);

                    choix_photo = 2;
                    updateChoixPhoto();
                  }
                }
              }
            });
          }
        }
      };

      IntentFilter photoUpdatedIntentFilter = new IntentFilter("tatouvu_photo_profile_updated");
      // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
      ContextCompat.registerReceiver(this, photoUpdatedReceiver, photoUpdatedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
  }

  @Override
  protected void onStart() { super.onStart(); }

  /**
   * Colours the chosen picture's background with R.color.read and clears the other two; for
   * example, choix_photo 2 colours only other_back.
   */
  private void updateChoixPhoto()
  {
    // 0x00FFFFFF: fully transparent background for the unselected choices
    if (choix_photo == 0) {
      generic_back.setBackgroundColor(ContextCompat.getColor(this, R.color.read));
      adh_back.setBackgroundColor(0x00FFFFFF);
      other_back.setBackgroundColor(0x00FFFFFF);
    }
    else if (choix_photo == 1) {
      generic_back.setBackgroundColor(0x00FFFFFF);
      adh_back.setBackgroundColor(ContextCompat.getColor(this, R.color.read));
      other_back.setBackgroundColor(0x00FFFFFF);
    }
    else if (choix_photo == 2) {
      generic_back.setBackgroundColor(0x00FFFFFF);
      adh_back.setBackgroundColor(0x00FFFFFF);
      other_back.setBackgroundColor(ContextCompat.getColor(this, R.color.read));
    }
    else {
      generic_back.setBackgroundColor(0x00FFFFFF);
      adh_back.setBackgroundColor(0x00FFFFFF);
      other_back.setBackgroundColor(0x00FFFFFF);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

  @Override
  public void finish() {
    super.finish();
    // Runs after super.finish(), so the screen slides down on every exit path, including the
    // failed-load dialog.
    overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
  }

  @Override
  protected void onDestroy()
  {
    // Unregistered before super.onDestroy so the receiver does not outlive the activity.
    if (photoUpdatedReceiver != null) {
      unregisterReceiver(photoUpdatedReceiver);
      photoUpdatedReceiver = null;
    }
    super.onDestroy();
  }
}
