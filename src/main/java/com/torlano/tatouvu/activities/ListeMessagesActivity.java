/*
 * Shows a private conversation with one contact, keeps it refreshed by polling, and sends new
 * messages typed into the input field. onCreate reads the contact from saved state or intent
 * extras and sets up the input field, send button and list adapter. It also adds a
 * keyboard-detecting layout listener, a Handler/Runnable pair for polling, and a broadcast
 * receiver for new-message notifications. onStart calls updateListMessages, which merges results
 * into arrayListMessage by id and re-arms a 10-second timer; onStop cancels that timer.
 * sendMessage posts the text and, on success, appends a local copy to the same list. The inner
 * adapter draws each message on the left or right by sender, with a date header whenever two
 * messages are more than five minutes apart.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PrivateMessage;
import com.torlano.tatouvu.model.Profile;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lifecycle order matters here: the list, handler and runnable are built in onCreate before
 * onStart triggers the first fetch. Every model callback checks that the activity is still alive
 * before touching views.
 */
public class ListeMessagesActivity extends ParentActivity {

    /**
     * These three keys serve both as incoming intent extra names and as saved-state keys, so
     * onCreate reads either source the same way.
     */
    public static final String EXTRA_INT_CONTACT_ID = "contactID";
    public static final String EXTRA_STRING_CONTACT_NAME = "contactName";
    public static final String EXTRA_BOOL_FROM_PROFILE = "fromProfile";

    /**
     * Zero means no contact is known; with zero, more() shows no menu and no profile lookup is
     * made.
     */
    private int contactId = 0;
    /**
     * This can become null when the extra or saved value is missing, and onCreate uses that null
     * to trigger a profile lookup for the title.
     */
    private String contactName = "";
    /**
     * When true, the view-profile menu item goes back instead of opening a new profile screen.
     */
    private boolean comeFromProfile = false;

    private EditText editTextMessage;
    private ImageView sendButton;

    /**
     * The adapter holds this very list instance, so items added or removed here appear once the
     * adapter is notified.
     */
    private ArrayList<PrivateMessage> arrayListMessage;
    private ListView listViewMessage;

    /**
     * Highest message id seen so far. It starts at 0 and is passed to each list request, and it
     * only ever grows.
     */
    private int lastId = 0;
    private Handler handler;
    private Runnable runnableCode;
    /**
     * Reset in onCreate and set to true after the first successful list fetch.
     */
    private boolean readApiWasCalledOneTimeAtLeast = false;
    /**
     * Delay in milliseconds between two polling requests.
     */
    private final int DELAY = 10000; // 10 secondes

    private BroadcastReceiver notifReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_messages_activity);

        // Saved state wins over the intent so that a recreated activity keeps the same contact and
        // flag.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            contactId = savedInstanceState.getInt(EXTRA_INT_CONTACT_ID, 0);
            // getString returns null when the key is absent, which leaves contactName null for the
            // check below.
            contactName = savedInstanceState.getString(EXTRA_STRING_CONTACT_NAME);
            comeFromProfile = savedInstanceState.getBoolean(EXTRA_BOOL_FROM_PROFILE, false);
        }
        else {
            // On a fresh launch the values come from the intent. Missing extras leave the field
            // defaults: id 0, empty name, false.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                contactId = extras.getInt(EXTRA_INT_CONTACT_ID, 0);
                contactName = extras.getString(EXTRA_STRING_CONTACT_NAME);
                comeFromProfile = extras.getBoolean(EXTRA_BOOL_FROM_PROFILE, false);
            }
        }

        actionbar_ShowBackButton();
        // The title may be null here; the asynchronous lookup below replaces it once the profile
        // arrives.
        actionbar_SetTitle(contactName);

        // The lookup runs only when an id is known but no name came with it.
        if (contactName == null && contactId != 0) {
            model.apiGetProfile(contactId, new Model.Profile_Callback() {
                @Override
                public void onCompleted(boolean success, Profile profile) {
                    // The response can arrive after the screen was closed, so views are touched
                    // only while the activity is alive.
                    if (!isFinishing() && !isDestroyedCompat()) {
                        if (success && profile != null) {
                            actionbar_SetTitle(profile.getNom());
                        }
                    }
                }
            });
        }

        actionbar_showMoreButton();

        // Created once; the adapter, the polling merge and sendMessage all work on this same
        // instance.
        if (arrayListMessage == null) {
            arrayListMessage = new ArrayList<>();
        }

        editTextMessage = findViewById(R.id.privateMessage);
        // On finger release the field is made focusable again. Returning false lets the normal
        // touch handling (cursor placement, keyboard) continue.
        editTextMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ListeMessagesActivity.this.OnTouchListenerTextMessage(v);
                }
                return false;
            }
        });

        // Keyboard send or done actions are routed to sendMessage through
        // onEditorActionEditTextMessage.
        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onEditorActionEditTextMessage(v, actionId, event);
            }
        });
        editTextMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps whitespace-only input from enabling the button. For example,
                // three spaces trim to length 0, so the button is disabled at alpha 0.5.
                String texte = editTextMessage.getText().toString().trim();
                sendButton.setEnabled(texte.length() != 0);
                sendButton.setAlpha(texte.length() != 0 ? 1.0f : 0.5f);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // The watcher above reads sendButton only when the text changes, which happens after this
        // assignment.
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        // Initial state matches the empty field: disabled and half transparent.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);

        listViewMessage = findViewById(R.id.list_view);
        // Shares arrayListMessage with the adapter instead of copying it.
        listViewMessage.setAdapter(new ListMessagesAdapter(this, arrayListMessage));
        // Starts scrolled to the newest message when the list already has items.
        if (arrayListMessage.size() > 0) {
            listViewMessage.setSelection(arrayListMessage.size() - 1);
        }

        // get notified of virtual keyboard activation or removal
        listViewMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs on every layout pass, including when the soft keyboard opens or closes.
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        listViewMessage.getWindowVisibleDisplayFrame(r);
                        int screenHeight = listViewMessage.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        boolean isVisible = keypadHeight > screenHeight / 3;
                        // Scrolls to the last item only when the keyboard state flips, so the
                        // latest message stays in view without jumping on every layout.
                        if ((isVisible && !keyboardVisible) || (keyboardVisible && !isVisible)) {
                            listViewMessage.setSelection(listViewMessage.getAdapter().getCount() - 1);
                        }
                        // Stored in the field declared further down, to compare against on the
                        // next layout pass.
                        keyboardVisible = isVisible;
                    }
                });

        // Fresh polling state for this instance: no successful read yet, and every message id
        // counts as new.
        readApiWasCalledOneTimeAtLeast = false;
        lastId = 0;
        // The no-argument Handler binds to the current thread's looper. Since onCreate runs on the
        // main thread, the polling runnable also runs there and may update views.
        handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                updateListMessages();
            }
        };

        // Registered only once per instance and unregistered in onDestroy. RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering to it.
        if (notifReceiver == null) {
            notifReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing sender extra reads as 0, which only matches when contactId is also
                    // 0.
                    int fromId = intent.getIntExtra("from", 0);
                    if (fromId == contactId) {
                        // Clearing the pending poll first means updateListMessages schedules a
                        // fresh full 10-second delay after this immediate fetch.
                        stopTimer();// stop and restart timer
                        updateListMessages();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("tatouvu_new_notification");
            ContextCompat.registerReceiver(this, notifReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void more(View view) {
        if (contactId != 0) {
            PopupMenu popup = new PopupMenu(this, getMoreButtonView());
            popup.inflate(R.menu.more_private);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.more_view_profile) {
                        // Returning to the profile this screen came from avoids stacking a second
                        // profile screen on top.
                        if (comeFromProfile) {
                            // Retour vers le profil
                            comeFromProfile = false;
                            ListeMessagesActivity.this.onBackPressed();
                        } else {
                            // Continuer vers le profil
                            Intent i = new Intent(ListeMessagesActivity.this, ProfileActivity.class);
                            i.putExtra("profileID", contactId);
                            i.putExtra("profileName", contactName);
                            i.putExtra("fromSpectacle", 0);
                            i.putExtra("fromPrivate", true);
                            startActivity(i);
                            ListeMessagesActivity.this.overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                        }
                    } else if (item.getItemId() == R.id.more_block_user) {
                        // Blocking asks for confirmation first; the cancel button just closes the
                        // dialog.
                        new android.app.AlertDialog.Builder(ListeMessagesActivity.this)
                                .setTitle("CONFIRMEZ")
                                .setMessage("Voulez-vous vraiment bloquer cet utilisateur ?")
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton("Bloquer", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        model.apiBlockContact(contactId, new Model.OK_Callback() {
                                            @Override
                                            public void onCompleted(boolean isInternalError, boolean success, String errorText, boolean retry) {
                                                // Same liveness guard as the other callbacks, since
                                                // the dialog could outlive the activity.
                                                if (!isFinishing() && !isDestroyedCompat()) {
                                                    if (success) {
                                                        // After a successful block, closing the notice also
                                                        // closes this conversation.
                                                        dialogAlert("Utilisateur bloqué",
                                                                "Cet utilisateur ne pourra plus vous envoyer de message privé. Vous pouvez le débloquer dans l'écran Liste des utilisateurs bloqués.",
                                                                new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																finish();
															}
														});
                                                    } else if (errorText != null && errorText.length() > 0) {
                                                        dialogAlert(getString(R.string.error), errorText);
                                                    } else if (isInternalError) {
                                                        dialogAlert(R.string.desole, R.string.error_internal);
                                                    } else {
                                                        dialogAlert(R.string.desole, R.string.error_connection);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                    } else if (item.getItemId() == R.id.more_delete_user) {
                        // Deleting all messages with this contact also requires a confirmation.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListeMessagesActivity.this);
                        alertDialogBuilder.setTitle("CONFIRMEZ");
                        alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer tous les messages ?");
                        alertDialogBuilder.setCancelable(true)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        model.apiDeleteContact(contactId, new Model.OK_Callback() {
                                            @Override
                                            public void onCompleted(boolean isInternalError, boolean success, String errorText, boolean retry) {
                                                if (!isFinishing() && !isDestroyedCompat()) {
                                                    if (success) {
                                                        // Nothing is left to show after deletion, so the
                                                        // screen closes right away.
                                                        finish();
                                                    } else if (errorText != null && errorText.length() > 0) {
                                                        dialogAlert(getString(R.string.error), errorText);
                                                    } else if (isInternalError) {
                                                        dialogAlert(R.string.desole, R.string.error_internal);
                                                    } else {
                                                        dialogAlert(R.string.desole, R.string.error_connection);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                        alertDialogBuilder.create().show();
                    }

                    // Every item click is reported as handled, including ids not matched above.
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Last keyboard state seen by the layout listener; starts hidden.
     */
    private boolean keyboardVisible = false;

    /**
     * Plays a raw sound resource on a new thread so the caller is never blocked. That thread keeps
     * the player until playback ends, then releases it.
     */
    public static void playSound(Context context, final int sound) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = null;
                try {
                    mediaPlayer = new MediaPlayer();
                    // From API 21 the player is tagged with notification usage through
                    // AudioAttributes; older versions use the notification stream type instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();
                        mediaPlayer.setAudioAttributes(aa);
                    }
                    else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    }
                    // Builds an android.resource URI from the app package name and the raw
                    // resource id passed in, for example R.raw.sent from sendMessage.
                    mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + sound));
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    // Holds the background thread until playback stops, so the release in finally
                    // runs only after the sound has finished.
                    while(mediaPlayer.isPlaying()) {}
                } catch (Exception e) {
                } finally {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }
            }
        });
        thread.start();;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys the intent uses, so onCreate restores these values on
        // recreation.
        outState.putInt(EXTRA_INT_CONTACT_ID, contactId);
        outState.putString(EXTRA_STRING_CONTACT_NAME, contactName);
        outState.putBoolean(EXTRA_BOOL_FROM_PROFILE, comeFromProfile);
        super.onSaveInstanceState(outState);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // Remplir la liste de messages
    // -----------------------------------------------------------------------------------------------------------------------

    public class ListMessagesAdapter extends BaseAdapter {

        ImageLoader imageLoader;
        /**
         * Points to the activity's message list when built by onCreate; it is null with the
         * one-argument constructor.
         */
        private ArrayList<PrivateMessage> liste;
        /**
         * Activity used for inflating rows and reaching the clipboard service.
         */
        private final Activity context;

        /**
         * Leaves the list null, so getCount reports 0 until setArrayList is called.
         */
        public ListMessagesAdapter(Activity context) {
            this.context = context;
        }

        public ListMessagesAdapter(Activity context, ArrayList<PrivateMessage> liste) {
            this.context = context;
            this.liste = liste;
        }

        /**
         * Also used after appending to the same list, where the reassignment changes nothing but
         * the notify call redraws the rows.
         */
        public void setArrayList(ArrayList<PrivateMessage> liste) {
            this.liste = liste;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (liste != null) {
                return liste.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions or a missing list give null instead of throwing.
            if (liste != null && position < liste.size()) {
                return liste.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position itself is used.
            return position;
        }

        /**
         * Caches the row's child views in the row tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            RelativeLayout relativeLayout;
            TextView left_message;
            TextView right_message;
            TextView date;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            PrivateMessage previous_pm = null;

            // A new row is inflated only when the ListView has none to recycle; inflating with a
            // null parent gives no layout params from the list.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_message, null);

                // configure view holder
                holder = new ViewHolder();
                holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
                holder.date = convertView.findViewById(R.id.date);
                holder.left_message = convertView.findViewById(R.id.left_message);
                holder.right_message = convertView.findViewById(R.id.right_message);
                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows may carry a listener from an earlier use, so row clicks are cleared.
            convertView.setOnClickListener(null);

            // Extraire le message
            if (liste != null && position < liste.size()) {
                PrivateMessage pm = liste.get(position);
                if (pm != null) {
                    // The previous message is needed to decide whether this row shows its own date
                    // header.
                    if ((position - 1) >= 0) {
                        previous_pm = liste.get(position - 1);
                    }

                    // Position 0 has no previous message to compare with, so it always shows a
                    // date.
                    if (position == 0) {
                        // Toujours afficher la date du premier message
                        holder.date.setVisibility(View.VISIBLE);
                        holder.date.setText(model.formattedDateStringFromDateHeure(pm.getDate(), pm.getHeure()));
                    } else if (previous_pm != null) {
                        // Afficher une nouvelle date si plus de 5 minutes séparent ce message du précédent
                        if (isNewDate(pm, previous_pm)) {
                            // A recycled row may have had its date hidden, so visibility is set
                            // explicitly on both branches.
                            holder.date.setVisibility(View.VISIBLE);
                            holder.date.setText(model.formattedDateStringFromDateHeure(pm.getDate(), pm.getHeure()));
                        } else {
                            holder.date.setVisibility(View.GONE);
                        }
                    }

                    // Messages whose sender id equals the logged-in user's id go on the right.
                    // When no user is set, every message goes on the left.
                    if (model.getUser() != null && model.getUser().getId() == pm.getExp()) {
                        // Afficher MESSAGE A DROITE du user
                        holder.left_message.setVisibility(View.GONE);
                        holder.right_message.setVisibility(View.VISIBLE);
                        holder.right_message.setText(pm.getTexte());
                        // A message that is one character, such as a single emoji, is drawn at
                        // 40sp instead of the usual 15sp.
                        if (isSingleChar(pm.getTexte())) {
                            holder.right_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.0f);
                        }
                        else {
                            holder.right_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        }
                        // A long press opens a menu whose copy item puts this message's text on
                        // the clipboard and shows a short toast.
                        holder.right_message.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                PopupMenu popup = new PopupMenu(ListeMessagesActivity.this, v);
                                popup.inflate(R.menu.long_message);
                                // Refers to the message of this row as it was when the row was
                                // bound.
                                PrivateMessage finalPm = pm;
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getItemId() == R.id.long_copy) {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            if (clipboard != null) {
                                                ClipData clip = ClipData.newPlainText("text", finalPm.getTexte());
                                                clipboard.setPrimaryClip(clip);
                                                Toast.makeText(context, "Copié", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        return true;
                                    }
                                });
                                popup.show();
                                return true;
                            }
                        });
                    } else {
                        // Afficher MESSAGE A GAUCHE de l'ami
                        holder.left_message.setVisibility(View.VISIBLE);
                        holder.right_message.setVisibility(View.GONE);
                        holder.left_message.setText(pm.getTexte());
                        if (isSingleChar(pm.getTexte())) {
                            holder.left_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.0f);
                        }
                        else {
                            holder.left_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        }
                        holder.left_message.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                PopupMenu popup = new PopupMenu(ListeMessagesActivity.this, v);
                                popup.inflate(R.menu.long_message);
                                PrivateMessage finalPm = pm;
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getItemId() == R.id.long_copy) {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            if (clipboard != null) {
                                                ClipData clip = ClipData.newPlainText("text", finalPm.getTexte());
                                                clipboard.setPrimaryClip(clip);
                                                Toast.makeText(context, "Copié", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        return true;
                                    }
                                });
                                popup.show();
                                return true;
                            }
                        });
                    }
                }
            }
            return convertView;
        }

        /**
         * Parses both date/time pairs and reports true when they are more than 300000 ms apart, in
         * either order. For example, 10:00 and 10:06 give 360000, so true; exactly 10:05 gives
         * 300000, so false. If either value fails to parse, the result is false and no header is
         * shown.
         */
        public boolean isNewDate(PrivateMessage pm1, PrivateMessage pm2) {
            Date date1 = model.dateFromDateHeureString(pm1.getDate(), pm1.getHeure());
            Date date2 = model.dateFromDateHeureString(pm2.getDate(), pm2.getHeure());
            if (date1 != null && date2 != null) {
                long diff = Math.abs(date1.getTime() - date2.getTime());
                return diff > 5 * 60 * 1000;
            }
            return false;
        }

        /**
         * Counts Unicode code points rather than UTF-16 units. For example, one emoji outside the
         * basic plane has length() 2 but counts as 1 here.
         */
        int length(String s) {
            int charLength = 0;
            int stringLength = s.length();
            // Advances by 2 over a surrogate pair and by 1 otherwise, so each code point is
            // counted once.
            for (int i = 0; i < stringLength; i += Character.charCount(Character.codePointAt(s, i))) {
                charLength++;
            }
            return charLength;
        }

        /**
         * True only for exactly one code point in at most 4 UTF-16 units. "A" and a lone emoji
         * qualify, while "ab" and the empty string do not.
         */
        private boolean isSingleChar(String s) {
            return (s.length() <= 4 && length(s) == 1);
        }
    }

    /*
     * Message envoyé
     */
    private void sendMessage() {
        // Same trim rule as the send button, so whitespace-only text is never sent.
        final String message = editTextMessage.getText().toString().trim();

        // Empty input is ignored here, which also covers the keyboard send action, since it skips
        // the button's enabled check.
        if (message.length() != 0) {
            //1. Show progress
            final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.sending_message), true);
            hideKeyboard();

            //2. Send message
            model.apiSendPrivateMessage(contactId, message, new Model.SendPrivate_Callback() {
                @Override
                public void onCompleted(int newMessageId) {
                    // Skipped if the activity was closed during the request; the dialog is then
                    // never dismissed here.
                    if (!isFinishing() && !isDestroyedCompat()) {
                        // 1. Hide progress
                        dismissDialogSafely(dialog);

                        //2. Append new message to list
                        PrivateMessage newMessage = new PrivateMessage();
                        // The local copy carries the server id, so the dedup loop in
                        // updateListMessages won't add it a second time.
                        newMessage.setId(newMessageId);
                        newMessage.setExp(model.getUser().getId());
                        newMessage.setDest(contactId);
                        newMessage.setTexte(message);

                        // Date and time are taken from the device clock at the moment the response
                        // arrives.
                        Date currentDate = new Date();
                        newMessage.setDate(model.dateStringFromDate(currentDate));// message envoye a cette date
                        newMessage.setHeure(model.heureStringFromDate(currentDate));// message envoye a cette heure

                        arrayListMessage.add(newMessage);
                        ((ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                        playSound(ListeMessagesActivity.this, R.raw.sent);
                        listViewMessage.setSelection(arrayListMessage.size() - 1);

                        // Clearing the field fires the text watcher, which disables the send
                        // button again.
                        editTextMessage.setText("");
                    }
                }

                // Either the server text is shown in a dialog, or a generic connection error when
                // there is none.
                @Override
                public void onError(boolean isInternalError, String errorText, boolean isUserBlockedByReceiver) {
                    if (!isFinishing() && !isDestroyedCompat()) {
                        dismissDialogSafely(dialog);
                        if (errorText != null && errorText.length() > 0) {
                            new android.app.AlertDialog.Builder(ListeMessagesActivity.this)
                                    .setTitle(R.string.desole)
                                    .setMessage(errorText)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                            // When the receiver has blocked the user, the typed text stays in the
                            // field; otherwise it is cleared.
                            if (!isUserBlockedByReceiver) {
                                editTextMessage.setText(null);
                            }
                        } else {
                            dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                }
            });
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // Keyboard
    // -----------------------------------------------------------------------------------------------------------------------

    private boolean onEditorActionEditTextMessage(TextView textView, int actionId, KeyEvent event) {
        // The mask strips IME option flags from actionId so only the action itself is compared.
        int action = actionId & EditorInfo.IME_MASK_ACTION;
        if ( (action == EditorInfo.IME_ACTION_SEND)
                || (action == EditorInfo.IME_ACTION_DONE) ) {
            sendMessage();
        }

        // Returns true for every action, so the keyboard never applies its own default handling to
        // this field.
        return true;
    }

    private void OnTouchListenerTextMessage(View view) {
        // Restores focusability on touch so the field can take input and bring up the keyboard.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    /**
     * Removing all pending callbacks first keeps at most one scheduled poll, even when called
     * repeatedly.
     */
    private void startTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnableCode, DELAY);
        }
    }

    /**
     * Cancels any scheduled poll; requests already sent to the model are not affected.
     */
    private void stopTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // Each start fetches at once; the callback then schedules the following poll.
        super.onStart();
        updateListMessages();
    }

    private void updateListMessages() {
        // Sends the highest id seen so far with the contact id; the callback merges whatever list
        // comes back.
        model.apiListeMessages(contactId, lastId, new Model.PrivateMessage_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PrivateMessage> listPrivateMessages) {
                // On failure nothing is merged, but the timer is still re-armed below so polling
                // continues.
                if (success && listPrivateMessages != null) {
                    boolean bScrollToBottom = false;

                    //1. Append new messages
                    for (int i = 0; i < listPrivateMessages.size(); i++) {
                        int pm_id = listPrivateMessages.get(i).getId();
                        boolean bNewMessage = true;

                        // A linear scan by id drops messages already present, for example ones
                        // added by sendMessage or by an earlier overlapping fetch.
                        for (int j = 0; j < arrayListMessage.size(); j++) {
                            if (pm_id == arrayListMessage.get(j).getId()) {
                                bNewMessage = false;
                                break;
                            }
                        }

                        if (bNewMessage) {
                            arrayListMessage.add(listPrivateMessages.get(i));
                            bScrollToBottom = true;
                        }

                        // lastId follows the largest id in every response, whether or not the
                        // message was new.
                        if (pm_id > lastId) {
                            lastId = pm_id;
                        }
                    }
                    // Garder seulement les 100 derniers messages
                    while (arrayListMessage.size() > 100) {
                        arrayListMessage.remove(0);
                    }
                    //2. Scroll to end only if new messages were read
                    if (bScrollToBottom) {
                        ((ListMessagesAdapter)listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                        listViewMessage.setSelection(arrayListMessage.size()-1);
                    }
                    readApiWasCalledOneTimeAtLeast = true;
                }

                //3. Boucle des messages
                if (ListeMessagesActivity.this.isStarted()) {
                    // Relancer le timer de 10 sec pour relire la liste des message, s'il y en a de nouveaux
                    startTimer();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Enlever le Timer here to stop reading from this activity
        stopTimer();
        // Cancels the next poll. onStart restarts the cycle with an immediate fetch.
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish call, including those from the block and delete callbacks, so
        // leaving always uses the same slide-out animation.
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    public void onDestroy() {
        // Matches the single registration in onCreate; nulling the field prevents a second
        // unregister.
        if (notifReceiver != null) {
            unregisterReceiver(notifReceiver);
            notifReceiver = null;
        }
        super.onDestroy();
    }
}
