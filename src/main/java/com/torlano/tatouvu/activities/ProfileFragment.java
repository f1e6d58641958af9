/*
 * Shows one user's profile as a header (photo, name, description, intro and three counts) above a
 * list, starting from a cached profile and refreshing it from the network in onStart and on
 * pull-to-refresh. When the logged-in user views their own profile, the three count blocks in the
 * header switch the list between their critiques, their followers and the people they follow.
 * Other profiles instead get a follow/unfollow button and a "more" menu. The three show flags say
 * which tab is active, and they pick both the adapter set on the ListView and the API call a
 * refresh makes. Every async callback checks isAdded and, where it matters, the flag again before
 * touching views or casting the wrapped adapter. The critique list asks for ten more items
 * whenever its last row is drawn and the profile reports more critiques than are loaded.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.CritiqueForProfile;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PersFavorite;
import com.torlano.tatouvu.model.Profile;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

/**
 * Runs inside ProfileActivity or inside another host activity. The host only changes which
 * action-bar icon is shown and which activity finish() and onBackPressed() act on.
 */
public final class ProfileFragment extends ParentFragment {

    /**
     * These keys name both the fragment arguments and the saved-state entries.
     * ListPersFavoritesAdapter reuses the first two when it opens another profile, so a new key
     * has to be handled in onCreate, onSaveInstanceState and that intent.
     */
    public static final String EXTRA_INT_PROFILE_ID = "profileID";
    public static final String EXTRA_STRING_PROFILE_NAME = "profileName";
    public static final String EXTRA_INT_FROM_SPECTACLE = "fromSpectacle";
    public static final String EXTRA_BOOL_FROM_PRIVATE = "fromPrivate";

    /**
     * Stays 0 when neither saved state nor arguments supply an ID. It is compared with the
     * logged-in user's ID to decide whether this is the user's own profile.
     */
    private int profileID = 0;
    /**
     * Shown in the header only while profile is still null, and also passed to the messages screen
     * from the more menu.
     */
    private String profileName = "";
    /**
     * ID of the spectacle this screen was opened from. Tapping a critique of that same spectacle
     * finishes this screen instead of opening a second copy of it.
     */
    private int fromSpectacle = 0;
    /**
     * When true, the "send private" menu item goes back with onBackPressed instead of starting a
     * new message list.
     */
    private boolean fromPrivate  = false;
    private Profile profile = null;
    /**
     * Null means the list has not loaded yet, which is different from an empty list. The tab
     * handlers rely on this: they hide the empty message while the list is null, and they show a
     * connection error only if it is still null after a failed fetch.
     */
    private ArrayList<PersFavorite> followers = null;
    private ArrayList<PersFavorite> followed = null;
    /**
     * Every assignment in this class sets exactly one of the three flags to true. The refresh
     * listener and the async callbacks use them to know which adapter type the ListView currently
     * wraps.
     */
    private boolean showComments;
    private boolean showFollowers;
    private boolean showFollowed;

    /**
     * Its adapter is replaced each time the user switches tab, and it always keeps the header
     * added in onCreateView.
     */
    private ListView listView;
    private TextView follow_button;
    private TextView edit_button;
    private SwipeRefreshLayout swipe_refresh;

    private ImageView profile_photo;
    private TextView profile_name;
    private TextView profile_desc;
    private TextView profile_intro;
    private TextView profile_nb_critiques;
    private TextView profile_label_critiques;
    private TextView profile_nb_followers;
    private TextView profile_label_followers;
    private TextView profile_nb_follows;
    private TextView profile_label_follows;
    private TextView title_text;
    /**
     * Message for an empty list; the tab handlers change its text to match the current tab.
     */
    private TextView zero_crit;

    private ProgressBar progressBar;

    // =============================================================================================
    // Lifecycle
    // =============================================================================================

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Mémorisation profil
        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so the values survive recreation even if the
            // arguments are no longer read.
            profileID = savedInstanceState.getInt(EXTRA_INT_PROFILE_ID, 0);
            profileName = savedInstanceState.getString(EXTRA_STRING_PROFILE_NAME, null);
            fromSpectacle = savedInstanceState.getInt(EXTRA_INT_FROM_SPECTACLE, 0);
            fromPrivate = savedInstanceState.getBoolean(EXTRA_BOOL_FROM_PRIVATE, false);
        }
        else {
            Bundle bundle = getArguments();

            if(bundle != null) {
                profileID = bundle.getInt(EXTRA_INT_PROFILE_ID, 0);
                profileName = bundle.getString(EXTRA_STRING_PROFILE_NAME, null);
                fromSpectacle = bundle.getInt(EXTRA_INT_FROM_SPECTACLE, 0);
                fromPrivate = bundle.getBoolean(EXTRA_BOOL_FROM_PRIVATE, false);
            }
        }

        // Every new instance starts on the critiques tab.
        showComments = true;
        showFollowers = false;
        showFollowed = false;
    }

    /**********************************************************
     * Create View
     **********************************************************/

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the layout and header, shows the cached profile right away, and wires the
        // refresh, follow, edit and tab handlers. Which handlers exist depends on whether the
        // logged-in user's ID equals profileID. When no user is logged in, the follow button, the
        // edit button and the tab handlers all stay off.
        View view = inflater.inflate(R.layout.detail_profile, container, false);

        // The logged-in user's own profile gets the list_crit title; any other profile, or no
        // logged-in user, gets profile_title.
        if (model.getUser() != null && model.getUser().getId() == profileID) {
            actionbar_setTitle(view, getString(R.string.list_crit));
        } else {
            actionbar_setTitle(view, getString(R.string.profile_title));
        }

        // The test is an exact class match, so a subclass of ProfileActivity would get the info
        // icon rather than the back button.
        if(getActivity().getClass().equals(ProfileActivity.class)){
            ImageView btn_back = (ImageView) view.findViewById(R.id.btn_back);
            btn_back.setVisibility(View.VISIBLE);
            btn_back.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
        }else {
            ImageView img_info = (ImageView) view.findViewById(R.id.img_info);
            img_info.setVisibility(View.VISIBLE);
            img_info.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
        }

        // The more button appears only when a user is logged in and the profile is someone else's.
        // It opens the menu in more().
        if (model.getUser() != null && model.getUser().getId() != profileID) {
            actionbar_showMoreButton(view);
        }

        listView = view.findViewById(R.id.list_view);
        zero_crit = view.findViewById(R.id.zero_crit);
        progressBar = view.findViewById(R.id.progressBar);

        // Inflated without a parent because ListView.addHeaderView attaches it.
        View header = getLayoutInflater().inflate(R.layout.header_profile, null);

        follow_button = header.findViewById(R.id.follow_button);
        edit_button = header.findViewById(R.id.edit_button);
        profile_photo = header.findViewById(R.id.profile_photo);
        profile_name = header.findViewById(R.id.profile_name);
        profile_desc = header.findViewById(R.id.profile_desc);
        profile_intro = header.findViewById(R.id.profile_intro);
        profile_nb_critiques = header.findViewById(R.id.profile_nb_critiques);
        profile_label_critiques = header.findViewById(R.id.profile_label_critiques);
        profile_nb_followers = header.findViewById(R.id.profile_nb_followers);
        profile_label_followers = header.findViewById(R.id.profile_label_followers);
        profile_nb_follows = header.findViewById(R.id.profile_nb_follows);
        profile_label_follows = header.findViewById(R.id.profile_label_follows);
        title_text = header.findViewById(R.id.title_text);

        // The header is added before setAdapter, so the ListView wraps each adapter in a
        // HeaderViewListAdapter. That is why the callbacks unwrap with getWrappedAdapter, and why
        // click positions are offset by getHeaderViewsCount. Passing false makes the header row
        // not selectable.
        listView.addHeaderView(header, null, false);

        // Resets to the critiques tab, because a new header is built here and the new adapter set
        // below always shows critiques, whatever tab the fragment instance had before.
        showComments = true;
        showFollowers = false;
        showFollowed = false;
        // Shows the cached profile straight away, if there is one. onStart still fetches a fresh
        // copy; the cache only fills the screen in the meantime.
        profile = model.getProfileFromCache(profileID);
        updateInterface();

        swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reloads only the data of the active tab. Each branch must call
        // setRefreshing(false) when it finishes, or the spinner keeps spinning.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (showComments) {
                    model.apiGetProfile(profileID, new Model.Profile_Callback() {
                        @Override
                        public void onCompleted(boolean ok, Profile profile) {
                            // Returns before touching any view if the fragment was detached while
                            // the request was running.
                            if (!isAdded()) return;
                            swipe_refresh.setRefreshing(false);

                            if (profile != null) {
                                ProfileFragment.this.profile = profile;

                                // When a photo is set, FileCache.clear is called with that photo
                                // value before updateInterface shows the photo again.
                                if (profile.getPhoto().length() > 0) {
                                    ImageLoader.FileCache cache = new ImageLoader.FileCache(getActivity());
                                    cache.clear(profile.getPhoto());
                                }

                                updateInterface();
                                // The flag is checked again because the user may have switched tab
                                // while the request was running, in which case the wrapped adapter
                                // is no longer a ListCritiqueAdapterForProfile.
                                if (showComments) {
                                    ((ListCritiqueAdapterForProfile) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(profile.getCritiques());
                                }
                            }
                            else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }

                        }
                    });
                }
                else if (showFollowers) {
                    model.apiListeFollowers(new Model.PersFavorite_Callback() {
                        @Override
                        public void onCompleted(boolean ok, ArrayList<PersFavorite> arrayList) {
                            if (!isAdded()) return;
                            swipe_refresh.setRefreshing(false);

                            if (ok && arrayList != null) {
                                ProfileFragment.this.followers = arrayList;
                                if (showFollowers) {
                                    ((ListPersFavoritesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(followers);
                                }
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    });
                }
                else if (showFollowed) {
                    model.apiListePersFav(new Model.PersFavorite_Callback() {
                        @Override
                        public void onCompleted(boolean ok, ArrayList<PersFavorite> arrayList) {
                            if (!isAdded()) return;
                            swipe_refresh.setRefreshing(false);

                            if (ok && arrayList != null) {
                                ProfileFragment.this.followed = arrayList;
                                if (showFollowed) {
                                    ((ListPersFavoritesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(followed);
                                }
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    });
                }
                else {
                    // Reached only when no show flag is set. It stops the spinner that the swipe
                    // started.
                    swipe_refresh.setRefreshing(false);
                }
            }
        });

        // The layout is measured up front so the progress circle diameter can be read before the
        // first layout pass. If it still reads 0, the fixed values in the else branch are used.
        swipe_refresh.measure(0, 0);

        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            int swipe_off_start = -swipe_refresh.getProgressCircleDiameter();
            // Starts the circle just above the top edge and comes to rest centred in a 50 dp band.
            // Example: diameter 40 px at density 2 gives start -40 and end (100 - 40) / 2 = 30.
            int swipe_off_end = (int) ((50 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2);
            swipe_refresh.setProgressViewOffset(false, swipe_off_start, swipe_off_end);
        }
        else {
            // Fallback in dp scaled by the screen density. At density 2 the circle starts at -80
            // px and stops at 10 px.
            int swipe_off_start = (int)(-40 * getScreenDensity());
            int swipe_off_end = (int)(5 * getScreenDensity());
            swipe_refresh.setProgressViewOffset(false, swipe_off_start, swipe_off_end);
        }

        // A null critique list gives an adapter with a count of 0 until onStart or a refresh
        // supplies the profile.
        ListCritiqueAdapterForProfile adapter = new ListCritiqueAdapterForProfile(getActivity(), profile != null ? profile.getCritiques() : null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        // Check if profile is not me
        if (model.getUser() != null && profileID != model.getUser().getId()) {
            // The button's first label and background come from the model's favourites state, not
            // from the fetched profile.
            follow_button.setVisibility(View.VISIBLE);
            if (model.isPersFavorite(profileID)) {
                follow_button.setText(R.string.title_unfollow);
                follow_button.setBackgroundResource(R.drawable.unfollow_button_background_drawable);
            } else {
                follow_button.setText(R.string.title_follow);
                follow_button.setBackgroundResource(R.drawable.follow_button_background_drawable);
            }

            follow_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a profile has loaded, because both branches update
                    // profile's follower count.
                    if (profile != null && isAdded()) {
                        // Follow or unfollow is decided from the model at click time, not from the
                        // button's current text.
                        if (model.isPersFavorite(profileID)) {
                            // UnFollow
                            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.connexion_in_progress), true);
                            // The progress dialog cannot be cancelled, which blocks repeated taps
                            // until the request completes.
                            dialog.setCancelable(false);

                            model.apiDeletePersFav(profileID, new Model.OK_Callback() {
                                @Override
                                public void onCompleted(boolean is_online, boolean ok, String message, boolean retry) {
                                    // The dialog is dismissed before the isAdded check, so it is
                                    // closed even when the fragment has been detached.
                                    dismissDialogSafely(dialog);
                                    if (!isAdded()) return;

                                    if (ok) {
                                        follow_button.setText(R.string.title_follow);
                                        follow_button.setBackgroundResource(R.drawable.follow_button_background_drawable);

                                        // The count is adjusted locally instead of refetching the
                                        // profile, and it is clamped at 0. Example: 0 followers
                                        // gives -1, which is stored as 0.
                                        int nb = profile.getNb_followers() - 1;
                                        if (nb < 0) nb = 0;
                                        profile.setNb_followers(nb);
                                        profile_nb_followers.setText("" + profile.getNb_followers());
                                        // Plural label only above 1, so 0 and 1 both read "abonné"
                                        // and 2 reads "abonnés".
                                        if (profile.getNb_followers() > 1) {
                                            profile_label_followers.setText("abonnés");
                                        }
                                        else {
                                            profile_label_followers.setText("abonné");
                                        }
                                    } else {
                                        // A non-empty server message is shown first. Otherwise
                                        // is_online decides between the internal error and the
                                        // connection error.
                                        if (message != null && message.length() > 0) {
                                            dialogAlert(getString(R.string.desole), message);
                                        } else if (is_online) {
                                            dialogAlert(R.string.desole, R.string.error_internal);
                                        } else {
                                            dialogAlert(R.string.desole, R.string.error_connection);
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            // Follow
                            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.connexion_in_progress), true);
                            dialog.setCancelable(false);

                            // Following passes the whole profile object, while unfollowing above
                            // passes only its ID.
                            model.apiAddPersFav(profile, new Model.OK_Callback() {
                                @Override
                                public void onCompleted(boolean is_online, boolean ok, String message, boolean retry) {
                                    dismissDialogSafely(dialog);
                                    if (!isAdded()) return;

                                    if (ok) {
                                        follow_button.setText(R.string.title_unfollow);
                                        follow_button.setBackgroundResource(R.drawable.unfollow_button_background_drawable);

                                        // The count rises by one locally and uses the same plural
                                        // rule as the unfollow branch.
                                        profile.setNb_followers(profile.getNb_followers() + 1);
                                        profile_nb_followers.setText("" + profile.getNb_followers());

                                        if (profile.getNb_followers() > 1) {
                                            profile_label_followers.setText("abonnés");
                                        }
                                        else {
                                            profile_label_followers.setText("abonné");
                                        }
                                    } else {
                                        if (message != null && message.length() > 0) {
                                            dialogAlert(getString(R.string.desole), message);
                                        } else if (is_online) {
                                            dialogAlert(R.string.desole, R.string.error_internal);
                                        } else {
                                            dialogAlert(R.string.desole, R.string.error_connection);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            follow_button.setVisibility(View.GONE);
        }

        // Check if profile is mine
        if (model.getUser() != null && profileID == model.getUser().getId()) {
            // Only the owner of the profile gets the edit button, which opens EditProfileActivity
            // with an upward slide animation.
            edit_button.setVisibility(View.VISIBLE);
            edit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAdded()) return;

                    final Intent myIntent = new Intent(getActivity(), EditProfileActivity.class);
                    startActivity(myIntent);
                    getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);

                }
            });
        }
        else {
            edit_button.setVisibility(View.GONE);
        }

        // Action click on header blocs
        if (model.getUser() != null && profileID == model.getUser().getId()) {

            // Only the owner's profile gets these tab handlers. On other profiles the list keeps
            // showing critiques and the show flags never change.
            View comments_bloc = header.findViewById(R.id.comments_bloc);
            comments_bloc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already active does nothing, so the list is not
                    // rebuilt and no request is sent.
                    if (!showComments) {
                        showComments = true;
                        showFollowers = false;
                        showFollowed = false;
                        title_text.setText(R.string.profile_critiques);
                        zero_crit.setText("Aucun commentaire");
                        updateHeaderColor();
                        // A new adapter is built on each tab switch, and it becomes the item-click
                        // listener too, so taps go to the handler that matches the list.
                        ListCritiqueAdapterForProfile adapter = new ListCritiqueAdapterForProfile(getActivity(), profile != null ? profile.getCritiques() : null);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(adapter);
                        // The empty message shows when the profile is missing, its critique list
                        // is null, or that list is empty.
                        zero_crit.setVisibility(profile != null && profile.getCritiques() != null && profile.getCritiques().size() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
            });

            View followers_bloc = header.findViewById(R.id.followers_bloc);
            followers_bloc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showFollowers) {
                        showComments = false;
                        showFollowers = true;
                        showFollowed = false;
                        title_text.setText("Abonnés");
                        zero_crit.setText("Aucun abonné");
                        updateHeaderColor();

                        // Starts from the last followers list loaded, or from an empty adapter
                        // while it is still null, and fetches a fresh copy below.
                        ListPersFavoritesAdapter adapter = new ListPersFavoritesAdapter(getActivity(), followers);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(adapter);
                        // A null list means it is still loading, so the empty message stays hidden
                        // instead of saying there are no followers.
                        if (followers != null) {
                            zero_crit.setVisibility(followers.size() > 0 ? View.GONE : View.VISIBLE);
                        }
                        else {
                            zero_crit.setVisibility(View.GONE);
                        }

                        // Mise à jour de la liste
                        model.apiListeFollowers(new Model.PersFavorite_Callback() {
                            @Override
                            public void onCompleted(boolean ok, ArrayList<PersFavorite> arrayList) {
                                if (!isAdded()) return;

                                // On success the list is saved and shown only if the followers tab
                                // is still active. On failure the older list stays, and an error
                                // appears only if nothing has ever loaded.
                                if (ok && arrayList != null) {
                                    ProfileFragment.this.followers = arrayList;
                                    if (showFollowers) {
                                        ((ListPersFavoritesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(followers);
                                    }
                                } else if (followers == null) {
                                    dialogAlert(R.string.desole, R.string.error_connection);
                                }
                                // Recomputed once the request settles. From here on, a list that
                                // is still null counts as empty and shows the message.
                                zero_crit.setVisibility(followers != null && followers.size() > 0 ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                }
            });

            // Works the same way as the followers tab, but uses the followed list and
            // apiListePersFav.
            View followed_bloc = header.findViewById(R.id.followed_bloc);
            followed_bloc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showFollowed) {
                        showComments = false;
                        showFollowers = false;
                        showFollowed = true;
                        title_text.setText("Abonnements");
                        zero_crit.setText("Aucun abonnement");
                        updateHeaderColor();

                        ListPersFavoritesAdapter adapter = new ListPersFavoritesAdapter(getActivity(), followed);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(adapter);
                        if (followed != null) {
                            zero_crit.setVisibility(followed.size() > 0 ? View.GONE : View.VISIBLE);
                        }
                        else {
                            zero_crit.setVisibility(View.GONE);
                        }

                        // Mise à jour de la liste
                        model.apiListePersFav(new Model.PersFavorite_Callback() {
                            @Override
                            public void onCompleted(boolean ok, ArrayList<PersFavorite> arrayList) {
                                if (!isAdded()) return;

                                // The result is saved even when the user has left this tab, so a
                                // later switch back starts from it.
                                if (ok && arrayList != null) {
                                    ProfileFragment.this.followed = arrayList;
                                    if (showFollowed) {
                                        ((ListPersFavoritesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(followed);
                                    }
                                } else if (followed == null) {
                                    dialogAlert(R.string.desole, R.string.error_connection);
                                }
                                zero_crit.setVisibility(followed != null && followed.size() > 0 ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }

        return view;
    }

    /**
     * Fills the header from profile. While profile is null it shows only profileName and blanks
     * every count and label.
     */
    private void updateInterface()
    {
        if (profile != null) {
            profile_name.setText(profile.getNom());
            profile_desc.setText(profile.getDesc());
            profile_intro.setText(profile.getIntro());
            // The intro row is hidden when the text is empty, so no blank line is left in the
            // header.
            profile_intro.setVisibility(profile.getIntro().length() > 0 ? View.VISIBLE : View.GONE);

            // Photo profil
            if (profile.getPhoto().length() > 0) {
                // A non-empty photo value is loaded through ImageLoader. Otherwise the female or
                // male placeholder icon is chosen from isFemale.
                ImageLoader imageLoader = new ImageLoader(getActivity());
                imageLoader.DisplayImage(profile.getPhoto(), profile_photo, false);
            } else if (profile.isFemale()) {
                profile_photo.setImageResource(R.drawable.female_user_icon);
            } else {
                profile_photo.setImageResource(R.drawable.male_user_icon);
            }

            // Each count is turned into text by string concatenation. Its label is plural only
            // when the count is above 1; for example 1 gives "commentaire" and 3 gives
            // "commentaires".
            profile_nb_critiques.setText("" + profile.getNb_critiques());
            if (profile.getNb_critiques() > 1) {
                profile_label_critiques.setText("commentaires");
            } else {
                profile_label_critiques.setText("commentaire");
            }

            profile_nb_followers.setText("" + profile.getNb_followers());
            if (profile.getNb_followers() > 1) {
                profile_label_followers.setText("abonnés");
            } else {
                profile_label_followers.setText("abonné");
            }

            profile_nb_follows.setText("" + profile.getNb_follows());
            if (profile.getNb_follows() > 1) {
                profile_label_follows.setText("abonnements");
            } else {
                profile_label_follows.setText("abonnement");
            }

            updateHeaderColor();
            // Only the critiques tab sets the empty message here; the follower tabs manage it in
            // their own handlers.
            if (showComments) {
                zero_crit.setVisibility(profile.getCritiques() == null || profile.getCritiques().size() <= 0 ? View.VISIBLE : View.GONE);
            }
        }
        else
        {
            // Placeholder state before any profile is known. The empty message is shown even
            // though onStart may be about to load data.
            profile_name.setText(profileName);
            profile_desc.setText("");
            profile_intro.setText("");
            profile_intro.setVisibility(View.GONE);
            profile_nb_critiques.setText("");
            profile_label_critiques.setText("");
            profile_nb_followers.setText("");
            profile_label_followers.setText("");
            profile_nb_follows.setText("");
            profile_label_follows.setText("");
            zero_crit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours the count and label of the active tab with R.color.read on the owner's profile, and
     * greys the others. The number and its label use two different greys.
     */
    private void updateHeaderColor()
    {
        // Returns when detached, because ContextCompat.getColor needs the activity as its context.
        if (getActivity() == null) return;

        if (model.getUser() != null && profileID == model.getUser().getId()) {
            int green = ContextCompat.getColor(getActivity(), R.color.read);

            if (showComments){
                profile_nb_critiques.setTextColor(green);
                profile_label_critiques.setTextColor(green);
            }
            else {
                profile_nb_critiques.setTextColor(0xFF555555);
                profile_label_critiques.setTextColor(0xFF999999);
            }
            if (showFollowers){
                profile_nb_followers.setTextColor(green);
                profile_label_followers.setTextColor(green);
            }
            else {
                profile_nb_followers.setTextColor(0xFF555555);
                profile_label_followers.setTextColor(0xFF999999);
            }
            if (showFollowed){
                profile_nb_follows.setTextColor(green);
                profile_label_follows.setTextColor(green);
            }
            else {
                profile_nb_follows.setTextColor(0xFF555555);
                profile_label_follows.setTextColor(0xFF999999);
            }
        }
        else {
            // Other people's profiles have no tabs, so all three counts stay grey.
            profile_nb_critiques.setTextColor(0xFF555555);
            profile_label_critiques.setTextColor(0xFF999999);
            profile_nb_followers.setTextColor(0xFF555555);
            profile_label_followers.setTextColor(0xFF999999);
            profile_nb_follows.setTextColor(0xFF555555);
            profile_label_follows.setTextColor(0xFF999999);
        }
    }

    /**********************************************************
     * Start
     **********************************************************/

    @Override
    public void onStart()
    {
        // Fetches the profile on every start, not just the first one, so returning to this screen
        // shows fresh counts and critiques.
        super.onStart();

        // The spinner appears only when nothing is cached yet; a cached profile stays on screen
        // during the fetch.
        if (profile == null) {
            progressBar.setVisibility(View.VISIBLE);
            zero_crit.setVisibility(View.GONE);
        }

        model.apiGetProfile(profileID, new Model.Profile_Callback() {
            @Override
            public void onCompleted(boolean ok, Profile profile) {

                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                // A failed fetch keeps any profile already shown. Only a failure with nothing at
                // all to show opens the blocking error dialog.
                if (profile != null) {
                    ProfileFragment.this.profile = profile;
                    updateInterface();
                    if (showComments) {
                        ((ListCritiqueAdapterForProfile) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(profile.getCritiques());
                    }
                }
                else if (ProfileFragment.this.profile == null)
                {
                    showError();
                }
            }
        });
    }

    /**********************************************************
     * Error
     **********************************************************/

    private void showError()
    {
        // Non-cancelable dialog whose OK button finishes the host activity, since there is no
        // profile to show.
        if (!isAdded()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.desole);
        builder.setMessage(R.string.profile_non_dispo);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isAdded()) getActivity().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**********************************************************
     * onSaveInstance
     **********************************************************/

    public void onSaveInstanceState(Bundle outState)
    {
        // Only the four navigation values are saved. The profile and both lists are fetched again
        // after recreation.
        outState.putInt(EXTRA_INT_PROFILE_ID, profileID);
        outState.putString(EXTRA_STRING_PROFILE_NAME, profileName);
        outState.putInt(EXTRA_INT_FROM_SPECTACLE, fromSpectacle);
        outState.putBoolean(EXTRA_BOOL_FROM_PRIVATE, fromPrivate);

        super.onSaveInstanceState(outState);
    }

    /**********************************************************
     * More
     **********************************************************/

    public void more(View v) {

        // The menu is anchored to the action-bar more button. Only the send-private item is
        // handled, and every item click returns true as handled.
        PopupMenu popupMenu = new PopupMenu(getActivity(), getMoreButtonView());
        popupMenu.inflate(R.menu.more_profile);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                if (id == R.id.more_send_private) {
                    // When this profile was opened from a private conversation, going back returns
                    // to it instead of stacking a new message list on top.
                    if (fromPrivate) {
                        getActivity().onBackPressed();
                    }
                    else {
                        // Opens the message list for this contact, passing the profile ID, the
                        // name and a flag that the screen was opened from a profile.
                        Intent myIntent = new Intent(getActivity(), ListeMessagesActivity.class);
                        myIntent.putExtra("contactID", profileID);
                        myIntent.putExtra("contactName", profileName);
                        myIntent.putExtra("fromProfile", true);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                }

                return true;
            }
        });

        popupMenu.show();
    }


    /**********************************************************
     * onDestroyView
     **********************************************************/

    public void onDestroyView()
    {
        // Only calls the parent class.
        super.onDestroyView();
    }

    /**********************************************************
     * onDestroy
     **********************************************************/


    public void onDestroy()
    {
        // Only calls the parent class.
        super.onDestroy();
    }

    /**********************************************************
     * scrollToTop
     **********************************************************/

    public void scrollToTop()
    {
        // Position 0 is the header, so this scrolls back to the very top of the profile.
        listView.smoothScrollToPosition(0);
    }
    
    /**********************************************************
     * Field ListCritiqueAdapterForProfile
     **********************************************************/

    private class ListCritiqueAdapterForProfile extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Adapter for the critiques tab. It also handles taps on its rows and loads further pages
         * of critiques when the last row is drawn.
         */
        private Context context;
        /**
         * Keeps the list reference it was given, without copying it, and requestMoreCritiques
         * appends straight into it.
         */
        private ArrayList<CritiqueForProfile> list;
        private LayoutInflater inflater;
        /**
         * Stops the many getView calls made for the last row from starting several page requests
         * at once.
         */
        private boolean isRequestingMore;

        ListCritiqueAdapterForProfile(Context context, ArrayList<CritiqueForProfile> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
            isRequestingMore = false;
        }

        /**
         * A null list counts as empty, so the ListView shows only the header.
         */
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        /**
         * Out-of-range positions return null, which lets onItemClick ignore taps that do not map
         * to a critique.
         */
        public CritiqueForProfile getItem(int position) {
            return list != null && position < list.size() ? list.get(position) : null;
        }

        public long getItemId(int position) {
            return list != null && position < list.size() ? list.get(position).getId() : 0;
        }

        /**
         * Recycles row views through ViewHolder. Drawing the last row may start loading the next
         * page.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_critique, null);

                holder = new ViewHolder();
                holder.nom = (TextView) convertView.findViewById(R.id.nom);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.smiley = (ImageView) convertView.findViewById(R.id.smiley);
                holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
                holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
                holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
                holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
                holder.star5 = (ImageView) convertView.findViewById(R.id.star5);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Loads more only when the profile's total count is larger than the number loaded.
            // Example: 20 loaded and getNb_critiques() of 35 means drawing row 19 requests more,
            // while 35 of 35 requests nothing.
            if (position == list.size() - 1 && profile != null && profile.getNb_critiques() > list.size()) {
                requestMoreCritiques();
            }

            final CritiqueForProfile crit = list.get(position);
            holder.nom.setText(crit.getTitre_spec());
            holder.date.setText(crit.getFormattedDateHeure());
            holder.description.setText(crit.getTexte());

            // Fills as many of the five stars as the rating value and greys the rest. For example,
            // 3 gives three full stars and two grey ones.
            int star = crit.getStar();
            if (star >= 1) holder.star1.setImageResource(R.drawable.star);
            else holder.star1.setImageResource(R.drawable.stargrey);
            if (star >= 2) holder.star2.setImageResource(R.drawable.star);
            else holder.star2.setImageResource(R.drawable.stargrey);
            if (star >= 3) holder.star3.setImageResource(R.drawable.star);
            else holder.star3.setImageResource(R.drawable.stargrey);
            if (star >= 4) holder.star4.setImageResource(R.drawable.star);
            else holder.star4.setImageResource(R.drawable.stargrey);
            if (star >= 5) holder.star5.setImageResource(R.drawable.star);
            else holder.star5.setImageResource(R.drawable.stargrey);

            // Smiley values 1 to 15 map to their own drawables; any other value, 0 included, shows
            // smiley_00.
            switch (crit.getSmiley()) {
                case 1:
                    holder.smiley.setImageResource(R.drawable.smiley_01);
                    break;
                case 2:
                    holder.smiley.setImageResource(R.drawable.smiley_02);
                    break;
                case 3:
                    holder.smiley.setImageResource(R.drawable.smiley_03);
                    break;
                case 4:
                    holder.smiley.setImageResource(R.drawable.smiley_04);
                    break;
                case 5:
                    holder.smiley.setImageResource(R.drawable.smiley_05);
                    break;
                case 6:
                    holder.smiley.setImageResource(R.drawable.smiley_06);
                    break;
                case 7:
                    holder.smiley.setImageResource(R.drawable.smiley_07);
                    break;
                case 8:
                    holder.smiley.setImageResource(R.drawable.smiley_08);
                    break;
                case 9:
                    holder.smiley.setImageResource(R.drawable.smiley_09);
                    break;
                case 10:
                    holder.smiley.setImageResource(R.drawable.smiley_10);
                    break;
                case 11:
                    holder.smiley.setImageResource(R.drawable.smiley_11);
                    break;
                case 12:
                    holder.smiley.setImageResource(R.drawable.smiley_12);
                    break;
                case 13:
                    holder.smiley.setImageResource(R.drawable.smiley_13);
                    break;
                case 14:
                    holder.smiley.setImageResource(R.drawable.smiley_14);
                    break;
                case 15:
                    holder.smiley.setImageResource(R.drawable.smiley_15);
                    break;
                default:
                    holder.smiley.setImageResource(R.drawable.smiley_00);
                    break;
            }

            return convertView;
        }

        /**
         * Replaces the backing list with the given reference, without copying it, and redraws.
         */
        private void updateList(ArrayList<CritiqueForProfile> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (!isAdded()) return;
            // The ListView position counts the header row, so subtracting the header count gives
            // the list index. Example: position 1 with one header is item 0.
            CritiqueForProfile crit = getItem(position - listView.getHeaderViewsCount());
            if (crit != null) {
                // On the owner's profile a tap opens the critique for editing; on anyone else's
                // profile it opens the spectacle instead.
                if (model.getUser() != null && profileID == model.getUser().getId()) {
                    Intent myIntent = new Intent(getActivity(), EditCritiqueActivity.class);
                    myIntent.putExtra("critID", crit.getId());
                    myIntent.putExtra("specID", crit.getSpectacle());
                    myIntent.putExtra("titreSpec", crit.getTitre_spec());
                    myIntent.putExtra("nomThea", crit.getNom_thea());
                    startActivity(myIntent);
                    getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
                else {
                    // If the critique is about the spectacle this screen came from, finishing the
                    // activity goes back to it instead of opening it again.
                    if (crit.getSpectacle() == fromSpectacle) {
                        getActivity().finish();
                    } else {
                        Intent myIntent = new Intent(getActivity(), DetailSpectacleActivity.class);
                        myIntent.putExtra("detail_spectacle", crit.getSpectacle());
                        myIntent.putExtra("fromProfile", profileID);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                }
            }
        }

        /**
         * Holds the row's child views, stored as the row tag, so recycled rows skip findViewById.
         */
        private class ViewHolder
        {
            TextView nom;
            TextView date;
            TextView description;
            ImageView smiley;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
        }

        /**
         * Fetches the next page: the offset is the number of critiques already loaded and the page
         * size is 10.
         */
        void requestMoreCritiques()
        {
            if (isRequestingMore) return;
            isRequestingMore = true;

            // Example: with 20 critiques loaded, this asks for offset 20 and limit 10, which are
            // items 20 to 29.
            model.apiListCritiqueForProfile(profileID, list != null ? list.size() : 0, 10, new Model.CritiqueForProfile_Callback() {
                @Override
                public void onCompleted(boolean ok, int nb_tot, int offset, int limit, ArrayList<CritiqueForProfile> criticsList) {
                    if (!isAdded()) return;

                    // Results are added only when the call succeeds and returns items. An empty
                    // page adds nothing, and the guard is still released below.
                    if (ok && criticsList != null && criticsList.size() > 0) {
                        list.addAll(criticsList);
                        notifyDataSetChanged();
                    }

                    // The guard is cleared after 500 ms instead of at once, so the redraw caused
                    // by notifyDataSetChanged cannot start another request straight away. Both
                    // success and failure reach this point.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRequestingMore = false;
                        }
                    }, 500);
                }
            });
        }
    }
    /**********************************************************
     * Field ListPersFavoritesAdapter
     **********************************************************/

    private class ListPersFavoritesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Adapter shared by the followers and followed tabs. It shows one row per person, and a
         * tap opens that person's profile in a new ProfileActivity.
         */
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<PersFavorite> list;
        private ImageLoader imageLoader;

        ListPersFavoritesAdapter(Context context, ArrayList<PersFavorite> list) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // Copies the given list so the rows do not change when the fragment's followers or
            // followed field is replaced. A null list stays null and counts as empty.
            this.list = list != null ? new ArrayList<>(list) : null;
            // One ImageLoader per adapter is reused for every row's photo.
            imageLoader = new ImageLoader(context);
        }

        public int getCount() {
            return list != null ? list.size() : 0;
        }

        public PersFavorite getItem(int position) {
            return list != null && position < list.size() ? list.get(position) : null;
        }

        public long getItemId(int position) {
            return list != null && position < list.size() ? list.get(position).getId() : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_profile, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.profile_photo);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row shows the name plus either the loaded photo or a placeholder icon chosen
            // from isFemale when no photo is set.
            final PersFavorite persFav = list.get(position);
            holder.title.setText(persFav.getNom());

            // Photo profil
            if (persFav.getPhoto().length() > 0) {
                imageLoader.DisplayImage(persFav.getPhoto(), holder.photo, false);
            }
            else {
                if (persFav.isFemale()) {
                    holder.photo.setImageResource(R.drawable.female_user_icon);
                }
                else {
                    holder.photo.setImageResource(R.drawable.male_user_icon);
                }
            }

            return convertView;
        }

        /**
         * Copies the new list, as the constructor does, before redrawing.
         */
        private void updateList(ArrayList<PersFavorite> list) {
            this.list = list != null ? new ArrayList<>(list) : null;
            notifyDataSetChanged();
        }

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (!isAdded()) return;
            // Subtracts the header count in the same way as the critique adapter, so tapping the
            // header gives a null item and is ignored.
            PersFavorite persFav = getItem(position - listView.getHeaderViewsCount());
            if (persFav != null) {
                // Starts a new ProfileActivity with the same ID and name keys this fragment reads
                // from its arguments.
                Intent myIntent = new Intent(getActivity(), ProfileActivity.class);
                myIntent.putExtra(EXTRA_INT_PROFILE_ID, persFav.getId());
                myIntent.putExtra(EXTRA_STRING_PROFILE_NAME, persFav.getNom());
                startActivity(myIntent);
                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }

        /**
         * Holds the row's photo and name views, stored as the row tag for reuse.
         */
        private class ViewHolder
        {
            ImageView photo;
            TextView title;
        }
    }
}
