package com.torlano.tatouvu.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.G;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.Date;

/**
 * Every content fragment is added or replaced under the shared tag "tag", so
 * findFragmentByTag("tag") always returns the visible screen, and the scroll-to-top checks below
 * rely on that.
 */
public final class MainActivity extends ParentActivity {
	/**
	 * Callback given to hideMenu; its onCompletion runs 50 ms after the slide-out animation ends,
	 * so a screen change happens only once the menu is gone.
	 */
	private abstract class HideMenuCompletion {
		abstract void onCompletion();
	}
	/**
	 * Describes the side menu from positions alone: group and child positions map straight to
	 * string resources, and the map shifts with model.getUser(). With a user there are five groups
	 * holding 12, 2, 2, 4 and 2 children; without one there are two, and the last group moves from
	 * position 4 to position 1. getChild, getChildrenCount, getGroup and the child click handler
	 * in prepareMenu must keep the same table.
	 */
	private class MenuAdapter extends BaseExpandableListAdapter {
		/**
		 * Cached views of one child row: titre holds the label and nb the count shown beside it.
		 */
		class ChildViewHolder {
			TextView titre;
			TextView nb;
		}
		class GroupViewHolder {
			TextView titre;
		}
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Only the instance is kept; getUser() is asked again on every call, so a change of user
		 * shows after the next notifyDataSetChanged.
		 */
		private Model model = Model.getInstance();
		
		public MenuAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition == 0) {
				if(childPosition == 0) {
					return context.getString(R.string.menu_item_actu);
				}
				else if(childPosition == 1) {
					return context.getString(R.string.menu_item_spec);
				}
				else if(childPosition == 2) {
					return context.getString(R.string.menu_item_recherche);
				}
				else if(childPosition == 3) {
					return context.getString(R.string.menu_item_thea);
				}
				else if(childPosition == 4) {
					return context.getString(R.string.menu_item_selection);
				}
				else if(childPosition == 5) {
					return context.getString(R.string.menu_item_new_spec);
				}
				else if(childPosition == 6) {
					return context.getString(R.string.menu_item_unique);
				}
				else if(childPosition == 7) {
					return context.getString(R.string.menu_item_prem);
				}
				else if(childPosition == 8) {
					return context.getString(R.string.menu_item_top);
				}
				else if(childPosition == 9) {
					return context.getString(R.string.menu_item_top_resa);
				}
				else if(childPosition == 10) {
					return context.getString(R.string.menu_item_crit_amba);
				}
				else if(childPosition == 11) {
					return context.getString(R.string.menu_item_crit_adh);
				}
			}
			else if((groupPosition == 1)&&(model.getUser() != null)) {
				if(childPosition == 0) {
					return context.getString(R.string.menu_item_resa);
				}
				else if(childPosition == 1) {
					return context.getString(R.string.menu_item_past_resa);
				}
			}
			else if((groupPosition == 2)&&(model.getUser() != null)) {
				if(childPosition == 0) {
					return context.getString(R.string.menu_item_forum);
				}
				else if(childPosition == 1) {
					return context.getString(R.string.menu_item_private);
				}
			}
			else if((groupPosition == 3)&&(model.getUser() != null)) {
				if(childPosition == 0) {
					return context.getString(R.string.menu_item_comm);
				}
				else if(childPosition == 1) {
					return context.getString(R.string.menu_item_list);
				}
				else if(childPosition == 2) {
					return context.getString(R.string.menu_item_perso);
				}
				else if(childPosition == 3) {
					return context.getString(R.string.menu_item_pref);
				}
			}
			else if(((groupPosition == 4)&&(model.getUser() != null))||((groupPosition == 1)&&(model.getUser() == null))) {
				if(childPosition == 0) {
					return context.getString(R.string.menu_item_info);
				}
				else if(childPosition == 1) {
					return context.getString(R.string.menu_item_about);
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids repeat across groups, since child 0 of every group has id 0; they are unique
			// only within one group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			String item = (String)getChild(groupPosition, childPosition);
			// Positions with no entry in the table return null instead of inflating an empty row.
			if(item == null) {
				return null;
			}
			ChildViewHolder holder;       
			// View-holder reuse: a new row is inflated once and tagged with its holder, and a
			// recycled row reads its holder back from the tag instead of searching its views
			// again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_menu_child, null);
				holder = new ChildViewHolder();
				holder.titre = (TextView)convertView.findViewById(R.id.titre);
				holder.nb = (TextView)convertView.findViewById(R.id.nb);
				convertView.setTag(holder);
			}
			else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			holder.titre.setText(item);
			// Only four rows show a number, and only with a user: group 1 child 0 (getNb_resa),
			// group 1 child 1 (getNb_past_resas), group 2 child 1 (getNb_unread) and group 3 child
			// 0 (getNb_critiques). Every other branch resets text, colour and background. That
			// reset matters because a recycled row still carries the previous row's number and
			// highlight.
			if(model.getUser() != null) {
				if((groupPosition == 1)&&(childPosition == 0)) {
					// Concatenating with an empty string turns the int into text; setText with a
					// bare int would be read as a string resource id.
					holder.nb.setText(""+model.getUser().getNb_resa());
					// Above zero the number gets white text on notif_background_drawable. For
					// example getNb_resa() of 2 shows a white "2" on the highlight, and 0 shows a
					// grey "0" with no background.
					if(model.getUser().getNb_resa() > 0) {
						holder.nb.setTextColor(0xFFFFFFFF);
						holder.nb.setBackgroundResource(R.drawable.notif_background_drawable);
					}
					else {
						holder.nb.setTextColor(0xFFAAAAAA);
						holder.nb.setBackgroundResource(0);
					}
				}
				else if((groupPosition == 1)&&(childPosition == 1)) {
					holder.nb.setText(""+model.getUser().getNb_past_resas());
					holder.nb.setTextColor(0xFFAAAAAA);
					holder.nb.setBackgroundResource(0);
				}
				else if((groupPosition == 2)&&(childPosition == 1)) {
					holder.nb.setText(""+model.getUser().getNb_unread());
					if(model.getUser().getNb_unread() > 0) {
						holder.nb.setTextColor(0xFFFFFFFF);
						holder.nb.setBackgroundResource(R.drawable.notif_background_drawable);
					}
					else {
						holder.nb.setTextColor(0xFFAAAAAA);
						holder.nb.setBackgroundResource(0);
					}
				}
				else if((groupPosition == 3)&&(childPosition == 0)) {
					holder.nb.setText(""+model.getUser().getNb_critiques());
					holder.nb.setTextColor(0xFFAAAAAA);
					holder.nb.setBackgroundResource(0);
				}
				else {
					holder.nb.setText("");
					holder.nb.setTextColor(0xFFAAAAAA);
					holder.nb.setBackgroundResource(0);
				}
			}
			else {
				holder.nb.setText("");
				holder.nb.setTextColor(0xFFAAAAAA);
				holder.nb.setBackgroundResource(0);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each count must equal the number of non-null entries getChild gives for that group;
			// any other group reports 0 children.
			if(groupPosition == 0) {
				return 12;
			}
			else if((groupPosition == 1)&&(model.getUser() != null)) {
				return 2;
			}
			else if((groupPosition == 2)&&(model.getUser() != null)) {
				return 2;
			}
			else if((groupPosition == 3)&&(model.getUser() != null)) {
				return 4;
			}
			else if(((groupPosition == 4)&&(model.getUser() != null))||((groupPosition == 1)&&(model.getUser() == null))) {
				return 2;
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(groupPosition == 0) {
				return context.getString(R.string.menu_group_spec);
			}
			else if((groupPosition == 1)&&(model.getUser() != null)) {
				return context.getString(R.string.menu_group_resa);
			}
			else if((groupPosition == 2)&&(model.getUser() != null)) {
				return context.getString(R.string.menu_group_mess);
			}
			else if((groupPosition == 3)&&(model.getUser() != null)) {
				return context.getString(R.string.menu_group_account);
			}
			else if(((groupPosition == 4)&&(model.getUser() != null))||((groupPosition == 1)&&(model.getUser() == null))) {
				return context.getString(R.string.menu_group_tatouvu);
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			// Five groups with a user, two without. updateMenu calls notifyDataSetChanged and
			// expands the groups again, so the list follows a change of user.
			return ((model.getUser() != null)?5:2);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String item = (String)getGroup(groupPosition);
			if(item == null) {
				return null;
			}
			
			GroupViewHolder holder;       
			if (convertView == null) {
				// Group rows use the same holder reuse, with a single TextView.
				convertView = inflater.inflate(R.layout.item_menu_group, null);
				holder = new GroupViewHolder();
				holder.titre = (TextView)convertView.findViewById(R.id.titre);
				convertView.setTag(holder);
			}
			else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			holder.titre.setText(item);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}
	
	/**
	 * Keys of the rating state in the default SharedPreferences: next allowed time in ms, use
	 * count, done flag, and the app version the counters belong to. rateTheApp reads and writes
	 * them, and so do the buttons of the older dialog in showRateDialog.
	 */
	private static final String PREF_RATE_TIME = "press_rate_time";
	private static final String PREF_RATE_USES = "press_rate_uses";
	private static final String PREF_RATE_DONE = "press_rate_done";
	private static final String PREF_RATE_VERSION = "press_rate_version";
	/**
	 * Bundle key under which onSaveInstanceState stores the current fragment and onCreate reads it
	 * back.
	 */
	private static final String STATE_CURRENT_FRAGMENT = "current_fragment";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Both receivers are created in onCreate and unregistered and set back to null in onDestroy.
	 */
	private BroadcastReceiver notifReceiver;
	private BroadcastReceiver userUpdatedReceiver;
	/**
	 * Stays null below API 33, where no notification permission is requested; checkPermissions
	 * tests for null before launching.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = null;
	/**
	 * Limits the permission prompt to one launch per activity instance, although onStart calls
	 * checkPermissions on every start.
	 */
	private boolean didRequestPermissionOnce = false;
	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press only warns.
	 */
	private long lastBack = 0L;
	/**
	 * True from the start of an animated hide until its animation ends. While it is set, hideMenu
	 * returns at once, so a second tap cannot start another animation or run a second completion.
	 */
	private boolean isHidingMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.main);
		
		Fragment current = null;
		if(savedInstanceState != null) {
			Log.i("Tatouvu", "MainActivity onCreate savedInstanceState = "+savedInstanceState.toString());
						
			FragmentManager fm = getSupportFragmentManager();
            // Reads back the fragment reference stored by onSaveInstanceState under
            // STATE_CURRENT_FRAGMENT.
            current = fm.getFragment(savedInstanceState, STATE_CURRENT_FRAGMENT);
		}
		// A recreated activity gets its fragments back from the FragmentManager, so a fragment is
		// added only on a fresh start; adding one after a restore would stack a second fragment in
		// the same container.
		if(savedInstanceState == null) {
            Fragment fragment = ((current == null)?(new ActuFragment()):current);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Added under "tag" so every later findFragmentByTag("tag") and replace targets this
			// same slot.
			ft.add(R.id.fragment_layout, fragment, "tag");
			ft.commit();
		}


		// notification push

		Bundle extras = getIntent().getExtras();
		// Extras from a tapped notification are checked in a fixed priority. A non-zero notif,
		// spec or resa opens ListeNotificationsActivity. Otherwise a non-zero sujet opens
		// ListeForumRepActivity, then a non-zero from opens ListeMessagesActivity. Only if all are
		// zero does a dialog appear, and only when title and text are both non-null and non-empty.
		// For example, extras with sujet 42 and from 7 open only ListeForumRepActivity with
		// mess_id 42.
		if(extras != null) {
			String title = extras.getString("title");
			String text = extras.getString("text");

			// A missing int extra reads as 0, which every check below treats as absent.
			int notif = extras.getInt("notif", 0);
			int spec = extras.getInt("spec", 0);
			int resa = extras.getInt("resa", 0);
			int sujet = extras.getInt("sujet", 0);
			int from = extras.getInt("from", 0);

			if((notif != 0)||(spec != 0)||(resa != 0)) {		// tap sur notification de rappels de réservation/spectacles
				Intent iNotifs = new Intent(this, ListeNotificationsActivity.class);
				startActivity(iNotifs);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(sujet != 0) {		// tap sur notification de message du forum
				Intent iDetail = new Intent(this, ListeForumRepActivity.class);
				iDetail.putExtra("mess_id", sujet);
				startActivity(iDetail);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(from != 0) {		// tap sur notification de message privé
				Intent iDetail = new Intent(this, ListeMessagesActivity.class);
				iDetail.putExtra("contactID", from);
				startActivity(iDetail);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(title == null) {
			}
			else if(title.length() == 0) {
			}
			else if(text == null) {
			}
			else if(text.length() == 0) {
			}
			else {
				// Reached only when both strings have content; a title with a null or empty text
				// shows nothing at all.
				dialogAlert(title, text);
			}
		}
		


		// deep link

		if((getIntent() != null)&&(Intent.ACTION_VIEW.equals(getIntent().getAction()))) {
			Uri deepLinkUri = getIntent().getData();
			if(deepLinkUri != null) {
				manageDeepLink(deepLinkUri);
			}
		}
		
        
        // receiver de notifications
        
		if(notifReceiver == null) {
			// Handles the app's own "tatouvu_new_notification" broadcasts while this activity
			// exists; registering with RECEIVER_NOT_EXPORTED means other apps cannot deliver to
			// it.
			notifReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	// Skipped once the activity is finishing or destroyed, so no dialog is built
		        	// on a closing window.
		        	if((isFinishing() == false)&&(isDestroyedCompat() == false)) {
		        		
		    			final String title = intent.getStringExtra("title");
		    			final String text = intent.getStringExtra("text");
		    			final int notif = intent.getIntExtra("notif", 0);
		    			final int spec = intent.getIntExtra("spec", 0);
		    			final int resa = intent.getIntExtra("resa", 0);
		    			final int sujet = intent.getIntExtra("sujet", 0);
		    			final int from = intent.getIntExtra("from", 0);
		        		
		    			// Uses the same priority as the notification extras, but handles each case
		    			// on this screen. A reservation-type notice plays R.raw.mess and refreshes
		    			// reservations through model.apiListeResa(). A non-zero sujet asks first
		    			// in a dialog, and a non-zero from raises the unread count.
		    			if((notif != 0)||(spec != 0)||(resa != 0)) {
		    				playSound(MainActivity.this, R.raw.mess);
							model.apiListeResa();
		    			}
		    			else if(sujet != 0) {
			        		// Cancelling closes the dialog; "Consulter" opens
			        		// ListeForumRepActivity with the same mess_id that tapping the
			        		// notification would pass.
			        		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);                       
			        		b.setTitle("Notification");
			        		b.setMessage(text);
			        		b.setCancelable(true);
			        		b.setNegativeButton(R.string.cancel, null);
			        		b.setPositiveButton("Consulter", new DialogInterface.OnClickListener() {
			        			@Override
			        			public void onClick(DialogInterface dialog, int which) {
			        				Intent iDetail = new Intent(MainActivity.this, ListeForumRepActivity.class);
			        				iDetail.putExtra("mess_id", sujet);
			        				startActivity(iDetail);
			        				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			        			}
			        		});
			        		AlertDialog d = b.create();
			        		d.show();
		    			}
		    			else if(from != 0) {
							// The unread count changes only with a user. The follow-up broadcast
							// is limited to this package by setPackage and reaches
							// userUpdatedReceiver, whose updateMenu call makes group 2 child 1
							// show the new number; for example 2 becomes a white 3 on the
							// highlight.
							if(model.getUser() != null) {
								model.getUser().setNb_unread(model.getUser().getNb_unread()+1);
								
								Intent i = new Intent();
								i.setAction("tatouvu_unread_updated");
								i.setPackage(getPackageName());
								sendBroadcast(i);
							}
		    				// The sound plays whether or not a user is present.
		    				playSound(MainActivity.this, R.raw.mess);
			    		}
		    			else if(title == null) {
		    			}
		    			else if(title.length() == 0) {
		    			}
		    			else if(text == null) {
		    			}
		    			else if(text.length() == 0) {
		    			}
		    			else {
		    				playSound(MainActivity.this, R.raw.mess);
					        // runOnUiThread keeps dialogAlert on the main thread, whichever thread
					        // delivers the broadcast.
					        runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
									dialogAlert(title, text);
					            }
					        });
		    			}
		            }
		        }
			};
			IntentFilter filter = new IntentFilter("tatouvu_new_notification");
			ContextCompat.registerReceiver(this, notifReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
        if(userUpdatedReceiver == null) {
            // One receiver for three app-private actions, each of which only redraws the menu.
            // Code that changes the user, the unread count or the reservations must send one of
            // these actions for the menu to follow.
            userUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if((isFinishing() == false)&&(isDestroyedCompat() == false)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	updateMenu();
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("tatouvu_user_updated");
            filter.addAction("tatouvu_unread_updated");
            filter.addAction("tatouvu_reservations_updated");
            ContextCompat.registerReceiver(this, userUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }




		// permission de notifications

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// registerForActivityResult has to be called before the activity is started, so it
			// sits here rather than in checkPermissions; the result callback is empty, so the
			// answer is not acted on.
			requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			});
		}
		
		
		
		// menu
				
        boolean show = false;
		// The menu opens by itself only on a fresh start and only while model.didShowMenuOnce() is
		// false; after a rotation it starts hidden.
		if((savedInstanceState == null)&&(model.didShowMenuOnce() == false)) {
			show = true;
		}
		prepareMenu(show);
		
		
		
		// rate the app
		
		if(savedInstanceState == null) {
			// Counted only on fresh starts, so rotations add no uses.
			rateTheApp();
		}
	}
	
	private void manageDeepLink(Uri deepLinkUri) {
		String deepLink = null;
		if(deepLinkUri != null) {
			deepLink = deepLinkUri.toString();
		}

		if((deepLink != null)&&(deepLink.startsWith("tatouvu://"))) {
			int id = 0;
			int index = deepLink.lastIndexOf("/");
			// The bounds test skips an empty tail, which could only fail to parse.
			if((index != -1)&&(index+1 < deepLink.length())) {
				String idStr = deepLink.substring(index+1);
				try {
					id = Integer.parseInt(idStr);
				} catch (NumberFormatException e) {
				}
			}
			if(deepLink.startsWith("tatouvu://spectacle/")) {
				if(id > 0) {
					Intent iDetail = new Intent(MainActivity.this, DetailSpectacleActivity.class);
					iDetail.putExtra("detail_spectacle", id);
					startActivity(iDetail);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
				else {
					dialogAlert(R.string.desole, R.string.spec_non_dispo);
				}
			}
			else if(deepLink.startsWith("tatouvu://theatre/")) {
				if(id > 0) {
					Intent iDetail = new Intent(MainActivity.this, DetailTheatreActivity.class);
					iDetail.putExtra("detail_theatre", id);
					startActivity(iDetail);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
				else {
					dialogAlert(R.string.desole, R.string.thea_non_dispo);
				}
			}
			else if(deepLink.startsWith("tatouvu://article/")) {
				if(id > 0) {
					Intent iDetail = new Intent(MainActivity.this, DetailArticleActivity.class);
					iDetail.putExtra("detail_article", id);
					startActivity(iDetail);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
				else {
					dialogAlert(R.string.desole, R.string.arti_non_dispo);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();
		if(extras != null) {
			String title = extras.getString("title");
			String text = extras.getString("text");
			
			// Ints are read through the intent rather than from extras; both read the same bundle
			// of extras.
			int notif = intent.getIntExtra("notif", 0);
			int spec = intent.getIntExtra("spec", 0);
			int resa = intent.getIntExtra("resa", 0);
			int sujet = intent.getIntExtra("sujet", 0);
			int from = intent.getIntExtra("from", 0);
			if((notif != 0)||(spec != 0)||(resa != 0)) {		// tap sur notification de rappels de réservation/spectacles
				Intent iNotifs = new Intent(this, ListeNotificationsActivity.class);
				startActivity(iNotifs);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(sujet != 0) {		// tap sur notification de message du forum
				Intent iDetail = new Intent(this, ListeForumRepActivity.class);
				iDetail.putExtra("mess_id", sujet);
				startActivity(iDetail);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(from != 0) {		// tap sur notification de message privé
				Intent iDetail = new Intent(this, ListeMessagesActivity.class);
				iDetail.putExtra("contactID", from);
				startActivity(iDetail);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
			else if(title == null) {
			}
			else if(title.length() == 0) {
			}
			else if(text == null) {
			}
			else if(text.length() == 0) {
			}
			else {
				dialogAlert(title, text);
			}
		}
		
		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri deepLinkUri = intent.getData();
			if(deepLinkUri != null) {
				manageDeepLink(deepLinkUri);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
		if(model.getUser() != null) {
			checkPermissions();
		}
	}
	
	private void checkPermissions() {
		// API 33 is TIRAMISU, the same level that registers the launcher in onCreate, so this
		// branch only ever sees a non-null launcher.
		if(android.os.Build.VERSION.SDK_INT >= 33) {
			if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				if(didRequestPermissionOnce == false) {
					if(requestPermissionLauncher != null) {
						// The flag is set before launching, so a dismissed or ignored prompt is
						// not shown again by this instance.
						didRequestPermissionOnce = true;
						requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
					}
				}
			}
		}
	}
	        
	public static void playSound(final Context context, final int id) {
	    new Thread(new Runnable() {
	        public void run() { 
	            MediaPlayer mp = null;
	            try {
					mp = new MediaPlayer();
					// Notification usage on LOLLIPOP and above and the notification stream below
					// it, so the sound follows the notification volume.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
					}
					else {
						mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					}
					mp.setDataSource(context, Uri.parse("android.resource://"+context.getApplicationContext().getPackageName()+"/"+id));
					mp.prepare();
					mp.setLooping(false);
					mp.start();
					while(mp.isPlaying()) {
					}
	            }
	            catch (Exception e) { 
	            	Log.e("Tatouvu", "playSound", e);
	            }
	            finally {
	            	if(mp != null) {
	            		mp.release();
	            	}
	            }
	        }
	    }).start();
	}

    /**
     * Opens the side menu through showMenu, whatever view was tapped.
     */
    public void menuClick(View view) {
        showMenu();
	}
    
    @Override
    protected void onDestroy() {
		if(notifReceiver != null) {
			unregisterReceiver(notifReceiver);
			notifReceiver = null;
		}
		if(userUpdatedReceiver != null) {
			unregisterReceiver(userUpdatedReceiver);
			userUpdatedReceiver = null;
		}
        super.onDestroy();
    }
    
	@Override
	public void onBackPressed() {
		if(findViewById(R.id.menu_group).getVisibility() == View.VISIBLE) {
			hideMenu();
		}
		else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
			if((f != null)&&(f.getClass().equals(ActuFragment.class) == false)) {
				Fragment fragment = new ActuFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// No back stack entry is added, so the replaced screen is not kept for a later
				// back press.
				ft.replace(R.id.fragment_layout, fragment, "tag");
				ft.commit();
			}
			else {
				long current = System.currentTimeMillis();
				if(Math.abs(lastBack-current) < 2000) {
					super.onBackPressed();
				}
				else {
					lastBack = current;
					Toast.makeText(this, "Quitter l'application ?", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Redraws the header and the list after a change of user or counts. The header views are found
	 * through the activity because prepareMenu placed the header inside the list. With a user, an
	 * empty photo string keeps the default icon; without one the header reads "Connexion...".
	 */
	private void updateMenu() {
		TextView nom = (TextView)findViewById(R.id.menu_header_name);
		ImageView photo = (ImageView)findViewById(R.id.menu_header_photo);
		if(model.getUser() != null) {
			nom.setText(model.getUser().getPrenom()+" "+model.getUser().getNom().substring(0, 1)+".");
			if(model.getUser().getPhoto().length() > 0) {
				new ImageLoader(MainActivity.this).DisplayImage(model.getUser().getPhoto(), photo, false);
			}
			else {
				photo.setImageResource(R.drawable.male_user_icon);
			}
		}
		else {
			nom.setText("Connexion...");
			photo.setImageResource(R.drawable.male_user_icon);
		}
		
		ExpandableListView menu = (ExpandableListView)findViewById(R.id.menu_list);
		((MenuAdapter)menu.getExpandableListAdapter()).notifyDataSetChanged();
		for(int i=0; i<menu.getExpandableListAdapter().getGroupCount(); i++) {
			menu.expandGroup(i);
		}
		// The three calls put the list back at its top, whatever its earlier scroll or selection.
		menu.scrollTo(0, 0);
		menu.setSelection(0);
		menu.setSelectionFromTop(0, 0);
	}
	
	/**
	 * Builds the side menu once per onCreate. It sets the starting visibility and adds a header
	 * that opens AccountFragment. It then installs MenuAdapter with every group expanded and links
	 * each child tap to a screen through a hideMenu completion. The header is added before
	 * setAdapter, the order older ListView versions require.
	 */
	private void prepareMenu(boolean showOnStartup) {
    	findViewById(R.id.menu_group).setVisibility((showOnStartup)?View.VISIBLE:View.GONE);
    	
		ExpandableListView menu = (ExpandableListView)findViewById(R.id.menu_list);
		View headerView = getLayoutInflater().inflate(R.layout.header_menu, null);
		TextView nom = (TextView)headerView.findViewById(R.id.menu_header_name);
		ImageView photo = (ImageView)headerView.findViewById(R.id.menu_header_photo);
		if(model.getUser() != null) {
			// The name is the first name, a space, the first letter of the last name and a dot;
			// for example "X" and "Yz" give "X Y.".
			nom.setText(model.getUser().getPrenom()+" "+model.getUser().getNom().substring(0, 1)+".");
			if(model.getUser().getPhoto().length() > 0) {
				new ImageLoader(MainActivity.this).DisplayImage(model.getUser().getPhoto(), photo, false);
			}
			else {
				photo.setImageResource(R.drawable.male_user_icon);
			}
		}
		else {
			nom.setText("Connexion...");
			photo.setImageResource(R.drawable.male_user_icon);
		}
		ImageView arrow = (ImageView)headerView.findViewById(R.id.menu_header_arrow);
		arrow.setColorFilter(0xFFCCCCCC, android.graphics.PorterDuff.Mode.SRC_ATOP);
		// Passing false keeps the header out of item selection; its own OnClickListener below
		// handles taps.
		menu.addHeaderView(headerView, null, false);
		
		headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The change waits for the slide-out; if AccountFragment is already shown it is
				// scrolled to its top instead of being replaced.
				hideMenu(true, new HideMenuCompletion() {
					@Override
					void onCompletion() {
						Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
						if((f != null)&&(f.getClass().equals(AccountFragment.class))) {
							((AccountFragment) f).scrollToTop();
						}
						else {
							Fragment fragment = new AccountFragment();
							FragmentManager fm = getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.fragment_layout, fragment, "tag");
							ft.commit();
						}
					}
				});
			}
		});
		
		menu.setGroupIndicator(null);
		menu.setAdapter(new MenuAdapter(this));
		for(int i=0; i<menu.getExpandableListAdapter().getGroupCount(); i++) {
			menu.expandGroup(i);
		}
		menu.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true for an expanded group uses up the tap, so groups cannot be
				// collapsed; a collapsed group falls through to the default handling, which
				// expands it.
				return parent.isGroupExpanded(groupPosition);
			}
		});
		menu.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int gPosition, final int cPosition, long id) {
				// Each branch either scrolls the current fragment to its top, when it already has
				// the target class, or replaces it under "tag". Positions follow MenuAdapter's
				// table, so an added item means changing getChild, getChildrenCount and this
				// handler together.
				hideMenu(true, new HideMenuCompletion() {
					@Override
					void onCompletion() {
						if(gPosition == 0) {
							if(cPosition == 0) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ActuFragment.class))) {
									((ActuFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ActuFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 1) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpectaclesFragment.class))) {
									((ListeSpectaclesFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpectaclesFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 2) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(RechercheFragment.class))) {
									((RechercheFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new RechercheFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 3) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeTheatresFragment.class))) {
									((ListeTheatresFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeTheatresFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 4) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpecSelectionFragment.class))) {
									((ListeSpecSelectionFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpecSelectionFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 5) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpecNewFragment.class))) {
									((ListeSpecNewFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpecNewFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 6) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpecUniqueFragment.class))) {
									((ListeSpecUniqueFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpecUniqueFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 7) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpecPremiereFragment.class))) {
									((ListeSpecPremiereFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpecPremiereFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 8) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeSpecTopFragment.class))) {
									((ListeSpecTopFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeSpecTopFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 9) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeTopResaFragment.class))) {
									((ListeTopResaFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeTopResaFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 10) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								// Both critiques items share ListeCritiquesFragment and differ
								// only by amba_only, and the check compares that flag too. For
								// example, while an amba_only true fragment is shown, child 11
								// builds a new one with false instead of scrolling.
								if((f != null)&&(f.getClass().equals(ListeCritiquesFragment.class))&&(((ListeCritiquesFragment)f).amba_only == true)) {
									((ListeCritiquesFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeCritiquesFragment();
									((ListeCritiquesFragment)fragment).amba_only = true;
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 11) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeCritiquesFragment.class))&&(((ListeCritiquesFragment)f).amba_only == false)) {
									((ListeCritiquesFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeCritiquesFragment();
									((ListeCritiquesFragment)fragment).amba_only = false;
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
						}
						else if((gPosition == 1)&&(model.getUser() != null)) {
							if(cPosition == 0) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListeReservationsFragment.class))) {
									((ListeReservationsFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListeReservationsFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 1) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(ListePastResasFragment.class))) {
									((ListePastResasFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new ListePastResasFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
						}
						else if(gPosition == 2) {
							if(model.getUser() != null) {
								if(cPosition == 0) {
									Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
									if((f != null)&&(f.getClass().equals(ListeForumMessFragment.class))) {
										((ListeForumMessFragment)f).scrollToTop();
									}
									else {
										Fragment fragment = new ListeForumMessFragment();
										FragmentManager fm = getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_layout, fragment, "tag");
										ft.commit();
									}
								}
								else if(cPosition == 1) {
									Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
									if((f != null)&&(f.getClass().equals(ListeContactsFragment.class))) {
										((ListeContactsFragment)f).scrollToTop();
									}
									else {
										Fragment fragment = new ListeContactsFragment();
										FragmentManager fm = getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_layout, fragment, "tag");
										ft.commit();
									}
								}
							}
						}
						else if(gPosition == 3) {
							if(model.getUser() != null) {
								if(cPosition == 0) {
									Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
									if((f != null)&&(f.getClass().equals(ProfileFragment.class))) {
										((ProfileFragment)f).scrollToTop();
									}
									else {
										Fragment fragment = new ProfileFragment();
										Bundle args = new Bundle();
										// The profile screen gets the current user's id and first
										// name as arguments, with fromSpectacle 0.
										args.putInt("profileID", model.getUser().getId());
										args.putString("profileName", model.getUser().getPrenom());
										args.putInt("fromSpectacle", 0);
										fragment.setArguments(args);
										FragmentManager fm = getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_layout, fragment, "tag");
										ft.commit();
									}
								}
								else if(cPosition == 1) {
									Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
									if((f != null)&&(f.getClass().equals(MesListesFragment.class))) {
										((MesListesFragment)f).scrollToTop();
									}
									else {
										Fragment fragment = new MesListesFragment();
										FragmentManager fm = getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_layout, fragment, "tag");
										ft.commit();
									}
								}
								else if(cPosition == 2) {
									Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
									if((f != null)&&(f.getClass().equals(ViewPersoFragment.class))) {
										((ViewPersoFragment)f).scrollToTop();
									}
									else {
										Fragment fragment = new ViewPersoFragment();
										FragmentManager fm = getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_layout, fragment, "tag");
										ft.commit();
									}
								}
								else if(cPosition == 3) {
									// Preferences open as a separate activity over this one, not
									// as a fragment in the container.
									Intent i = new Intent(MainActivity.this, PreferencesActivity.class);
									startActivity(i);
						    		overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
								}
							}
						}
						else if(((gPosition == 4)&&(model.getUser() != null))||((gPosition == 1)&&(model.getUser() == null))) {
							if(cPosition == 0) {
								Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
								if((f != null)&&(f.getClass().equals(InfoFragment.class))) {
									((InfoFragment)f).scrollToTop();
								}
								else {
									Fragment fragment = new InfoFragment();
									FragmentManager fm = getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fragment_layout, fragment, "tag");
									ft.commit();
								}
							}
							else if(cPosition == 1) {
								Intent i = new Intent(MainActivity.this, AboutActivity.class);
								startActivity(i);
								overridePendingTransition(R.anim.activity_scale_open ,R.anim.activity_no_mouve);
							}
						}
					}
				});
				// Returns false so the list still does its default child-click handling; the
				// screen change itself comes later, in the completion.
				return false;
			}
		});
		
		// A tap on the dimmed background closes the menu without any navigation.
		findViewById(R.id.menu_background).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideMenu();
			}
		});
	}
	
    private void showMenu() {
    	// Clearing the flag first means a later hideMenu is never blocked by a flag left over from
    	// an earlier hide.
    	isHidingMenu = false;
    	
		ExpandableListView menu = (ExpandableListView)findViewById(R.id.menu_list);
		menu.scrollTo(0, 0);
    	
    	View menuGroup = findViewById(R.id.menu_group);
    	// The shade and slide-in animations start only when the menu was GONE, so calling this on
    	// an open menu only scrolls the list back to the top.
    	if(menuGroup.getVisibility() == View.GONE) {
    		menuGroup.setVisibility(View.VISIBLE);
    		
    		View menuBG = findViewById(R.id.menu_background);
	    	menuBG.setVisibility(View.VISIBLE);
			Animation animBG = AnimationUtils.loadAnimation(this, R.anim.menu_shade_in);
			menuBG.startAnimation(animBG);
    		
    		View menuLayout = findViewById(R.id.menu_layout);
			Animation animLayout = AnimationUtils.loadAnimation(this, R.anim.menu_slide_in);
    		menuLayout.startAnimation(animLayout);
    	}
    }

    private void hideMenu() {
    	hideMenu(true, null);
    }
    
    
    /**
     * Does nothing while a hide is running or when the menu is not visible, and in that case the
     * completion is dropped. Animated: both out animations start, and when the slide-out ends the
     * list resets, the completion is posted 50 ms later on menuGroup, and the flag clears. Not
     * animated: the same reset happens at once, and the completion is not called.
     */
    private void hideMenu(boolean animated, HideMenuCompletion completion) {
		if(isHidingMenu == true) {
			return;
		}

		final View menuGroup = findViewById(R.id.menu_group);
    	if(menuGroup.getVisibility() == View.VISIBLE) {
    		final View menuBG = findViewById(R.id.menu_background);
    		
    		if(animated == true) {
    			// Set before the animations start, so taps during the slide-out hit the early
    			// return.
    			isHidingMenu = true;
    			
				Animation animBG = AnimationUtils.loadAnimation(this, R.anim.menu_shade_out);
				menuBG.startAnimation(animBG);
				
        		View menuLayout = findViewById(R.id.menu_layout);
        		Animation animLayout = AnimationUtils.loadAnimation(this, R.anim.menu_slide_out);
        		animLayout.setAnimationListener(new AnimationListener() {
        			@Override
        			public void onAnimationStart(Animation animation) {
        			}
        			@Override
        			public void onAnimationRepeat(Animation animation) {
        			}
        			@Override
        			public void onAnimationEnd(Animation animation) {
        				// GONE is set only when the animation ends, so the slide-out stays visible
        				// while it plays.
        				menuGroup.setVisibility(View.GONE);
        				
        				ExpandableListView menu = (ExpandableListView)findViewById(R.id.menu_list);
        				menu.scrollTo(0, 0);
        				menu.setSelection(0);
        				menu.setSelectionFromTop(0, 0);
        				
        				if(completion != null) {
        					menuGroup.postDelayed(new Runnable() {
        				        @Override
        				        public void run() {
        				        	completion.onCompletion();
        				        }
        					}, 50);
        				}
        				
        				// Cleared after the completion is scheduled, so a new hide can start as
        				// soon as the menu is GONE.
        				isHidingMenu = false;
        			}
        		});
        		menuLayout.startAnimation(animLayout);
    		}
    		else {
    			menuGroup.setVisibility(View.GONE);
				
				ExpandableListView menu = (ExpandableListView)findViewById(R.id.menu_list);
				menu.scrollTo(0, 0);
				menu.setSelection(0);
				menu.setSelectionFromTop(0, 0);
				
				isHidingMenu = false;
    		}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
 
        // Stores a reference to the fragment under "tag" so onCreate can read it back with
        // getFragment; with no such fragment nothing is stored.
        Fragment f = getSupportFragmentManager().findFragmentByTag("tag");
        if (f != null) {
            getSupportFragmentManager().putFragment(outState, STATE_CURRENT_FRAGMENT, f);
        }
 		
 		Log.i("Tatouvu", "MainActivity onSaveInstanceState outState = "+outState.toString());
        super.onSaveInstanceState(outState);
    }
    
	/**
	 * Decides from the stored counters whether to ask for a rating, and returns true when it
	 * asked. A stored version different from model.getAppVersion(), including the "xx" default on
	 * a first run, resets the counters. The reset sets done to false, uses to 1 and the next time
	 * to now plus G.RATE_NB_DAYS days. On the same version, each fresh start not yet marked done
	 * adds one use.
	 */
	private boolean rateTheApp() {
       	String currentVersion = model.getAppVersion();
       	long now = (new Date()).getTime();
       	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		String savedVersion = prefs.getString(PREF_RATE_VERSION, "xx");
		boolean alreadyRated = prefs.getBoolean(PREF_RATE_DONE, false);
		long clickTime = prefs.getLong(PREF_RATE_TIME, 0L);
		int usesCount = prefs.getInt(PREF_RATE_USES, 0);
		
		if(savedVersion.equals(currentVersion)) {
			if(alreadyRated == false) {
				usesCount++;
				// The prompt needs both conditions. With a threshold of 5, starts after a reset
				// store 2, 3 and 4, and the start counting 5 shows the prompt once the waiting
				// time has passed. That path returns before saving, so the stored count stays one
				// below the threshold. The next start on the same version qualifies again unless a
				// dialog button sets the done flag or moves the time.
				if((now >= clickTime)&&(usesCount >= G.RATE_NB_USES)) {
					showRateDialog();
					return true;
				}
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PREF_RATE_USES, usesCount);
				editor.apply();
			}
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_RATE_VERSION, currentVersion);
			editor.putBoolean(PREF_RATE_DONE, false);
			editor.putInt(PREF_RATE_USES, 1);
			// 1000*60*60*24 is one day in ms, 86,400,000; with a value of 3 the prompt is held
			// back 259,200,000 ms.
			editor.putLong(PREF_RATE_TIME, now+(1000*60*60*24*G.RATE_NB_DAYS));
			editor.apply();
		}
		return false;
	}
	
	/**
	 * Does nothing once the activity is finishing or destroyed. From LOLLIPOP on it uses the Play
	 * in-app review API: requestReviewFlow gets a ReviewInfo, and on success launchReviewFlow
	 * shows the flow over this activity. No preference is written on this path, and any Throwable
	 * is caught and dropped. Below LOLLIPOP it shows a three-button dialog that cannot be
	 * cancelled.
	 */
	private void showRateDialog() {
		if((isFinishing() == false)&&(isDestroyedCompat() == false)) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				try {
					final ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
					if(manager != null) {
						Task<com.google.android.play.core.review.ReviewInfo> request = manager.requestReviewFlow();
						request.addOnCompleteListener(new OnCompleteListener<com.google.android.play.core.review.ReviewInfo> () {
							@Override
							public void onComplete(Task<com.google.android.play.core.review.ReviewInfo> task) {
								if(task.isSuccessful() == true) {
									final com.google.android.play.core.review.ReviewInfo reviewInfo = task.getResult();
									if(reviewInfo != null) {
										Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
										flow.addOnCompleteListener(new OnCompleteListener<Void> () {
											@Override
											public void onComplete(Task<Void> task) {
											}
										});
									}
								}
							}
						});
					}
				}
				catch(Throwable t) {
				}
			}
			else {
		        Builder dialog = new Builder(this);
		        dialog.setCancelable(false);
		        dialog.setTitle(R.string.rate_title);
		        // "%@" in rate_message is replaced with the app name.
		        dialog.setMessage(getString(R.string.rate_message).replace("%@", getString(R.string.app_name)));
		        
		        dialog.setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface nextDialog, int nextButton) {
		        		Uri uri = Uri.parse("market://details?id="+getApplicationContext().getPackageName());
		        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		                if(startActivitySafely(i) == false) {
		                	String url = "https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName();
		                	i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                	startActivitySafely(i);
		                }

		        		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
		        		editor.putBoolean(PREF_RATE_DONE, true);
		        		editor.apply();
		        		nextDialog.cancel();
					}
				});
		        dialog.setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface nextDialog, int nextButton) {
		        		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
		        		// Later only moves the next allowed time, for example by 24 hours to now
		        		// plus 86,400,000 ms. The use count is untouched, so the first fresh start
		        		// after that time shows the dialog again.
		        		editor.putLong(PREF_RATE_TIME, (new Date()).getTime()+(1000*60*60*G.RATE_LATER_HOURS));
		        		editor.apply();
		        		nextDialog.cancel();
					}
				});
		        dialog.setNegativeButton(R.string.rate_button_cancel, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface nextDialog, int nextButton) {
		        		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
		        		// Declining sets the same done flag as rating, so the prompt stays off
		        		// until the app version changes and rateTheApp resets the counters.
		        		editor.putBoolean(PREF_RATE_DONE, true);
		        		editor.apply();
		        		nextDialog.cancel();
					}
				});
		        dialog.show();
			}
		}
	}
}
