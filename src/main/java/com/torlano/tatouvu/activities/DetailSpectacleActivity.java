/*
 * Shows one show's details as the header of a list whose rows are its reviews, with booking,
 * follow, add-review, zoomable photo and share actions. onCreate reads the show id and two origin
 * markers from saved state or the intent, binds the header views, takes the show from the config
 * cache or requests it from the API, and loads reviews from cache before refreshing them through
 * the API. Every data change goes through setupView, which rebuilds the header from the spectacle,
 * critiques and current-user state, so it runs once before the data arrives and again after each
 * load callback. Async callbacks touch views only while the activity is neither finishing nor
 * destroyed.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.CritiqueForSpec;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.model.Theatre;
import com.torlano.tatouvu.tools.ImageLoader;
import com.torlano.tatouvu.tools.RateBar;

import java.util.ArrayList;

public final class DetailSpectacleActivity extends ParentActivity
{
    /**
     * Key of the int show id, read from the launching intent and also used as the saved-state key
     * in onSaveInstanceState; a missing value yields id 0.
     */
    public static final String		EXTRA_INT_SPECTACLE	= "detail_spectacle";

    // Extra permettant de savoir si l'activité est appelée à partir d'un théâtre (si c'est le cas, et qu'on clique sur le théâtre, on ferme simplement l'activité courant)
    public static final String		EXTRA_BOOL_FROM_THEATRE	= "fromTheatre";
    /**
     * Set from EXTRA_BOOL_FROM_THEATRE; when true, tapping the place icon finishes this activity
     * instead of opening the theatre screen again.
     */
    private boolean			fromTheatre		= false;

    // Extra permettant de savoir si l'activité est appelée à partir du profil utilisateur, ou des critiques d'un spectacle (si c'est le cas, et qu'on clique sur le profil de la personne qui a écrit le commentaire, on ferme simplement l'activité courant)
    public static final String		EXTRA_INT_FROM_PROFILE	= "fromProfile";
    /**
     * Person id from EXTRA_INT_FROM_PROFILE; a tapped review whose author id equals it finishes
     * this activity instead of starting ProfileActivity. Stays 0 when the extra is absent.
     */
    private int				fromProfile		= 0;

    private int				spectacleID		= 0;

    /**
     * Null until the show is found in the config cache or delivered by apiGetSpectacle; handlers
     * check it before use, and setupView shows the empty layout while it is null.
     */
    private Spectacle			spectacle		= null;
    /**
     * Reviews shown in the list and searched by haveCritique: first the cached list, which may be
     * null, then replaced by a non-null list from apiListCrit.
     */
    private ArrayList<CritiqueForSpec>	critiques		= null;

    /**
     * Number of summary characters shown while the summary is collapsed.
     */
    private static final int		RESUME_SIZE		= 300;
    /**
     * Whether the summary view currently shows the whole text; flipped by the summary click
     * listener set in setupView.
     */
    private boolean			is_full_resume;

    /**
     * Index into the show's media list of the next image the zoom overlay will show; reset to 0
     * each time the overlay is opened from the main photo.
     */
    private int				media_pos		= 0;

    // views
    private View			header;
    private ImageView			photo;
    private ListView			listView;
    private LinearLayout		layout_banner, layout_resa, layout_casting, layout_type_public, layout_resume, layout_particularites, layout_archive, layout_horaires, layout_conditions, layout_notes, layout_ajout, layout_commentaires;
    private TextView			button_resa, horaire, casting, type_public, resume, particularites, archive, conditions, complement, title_spectacle, duree, title_ajout, button_ajout;
    private ImageView			banner;
    private TextView			follow_button;
    private TextView			place;
    private ImageView			icone_place;

    private ImageLoader			imageLoader	= null;

    /**
     * Created on first use, so one loader serves the banner, the main photo and the zoom overlay.
     */
    private ImageLoader getImageLoader()
    {
	if (imageLoader == null)
	{
	    imageLoader = new ImageLoader(this);
	}

	return imageLoader;
    }

    /**
     * Sets up the screen in a fixed order: parameters, header views, show data, listeners,
     * adapter, then the review refresh; the listeners check spectacle for null, so they cope with
     * a show that arrives later.
     */
    @SuppressWarnings ("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// params
	if (savedInstanceState != null)
	{
	    // Saved state takes priority over the intent, so a recreated activity keeps the same show
	    // and origin markers; onSaveInstanceState writes these same keys.
	    spectacleID = savedInstanceState.getInt(EXTRA_INT_SPECTACLE, 0);

	    fromTheatre = savedInstanceState.getBoolean(EXTRA_BOOL_FROM_THEATRE, false);
	    fromProfile = savedInstanceState.getInt(EXTRA_INT_FROM_PROFILE, 0);
	}
	else
	{
	    // Without extras all three parameters keep their field defaults, so the show id stays 0.
	    Bundle extras = getIntent().getExtras();

	    if (extras != null)
	    {
		spectacleID = extras.getInt(EXTRA_INT_SPECTACLE, 0);

		fromTheatre = extras.getBoolean(EXTRA_BOOL_FROM_THEATRE, false);
		fromProfile = extras.getInt(EXTRA_INT_FROM_PROFILE, 0);
	    }
	}

	// view
	setContentView(R.layout.detail_spectacle);
	actionbar_SetTitle(R.string.detail_spec_title);
	actionbar_ShowBackButton();
	actionbar_ShowShareButton();

	listView = (ListView) findViewById(R.id.list_view);

	// The header is inflated without a parent and later attached to the list, so every header
	// child view is looked up on it rather than on the activity layout.
	header = getLayoutInflater().inflate(R.layout.header_detail_spectacle, null);

	layout_banner = (LinearLayout) header.findViewById(R.id.layout_banner);
	banner = (ImageView) header.findViewById(R.id.banner);

	follow_button = (TextView) header.findViewById(R.id.follow_button);

	button_resa = (TextView) header.findViewById(R.id.button_resa);
	icone_place = (ImageView) header.findViewById(R.id.icone_place);
	horaire = (TextView) header.findViewById(R.id.horaire);
	casting = (TextView) header.findViewById(R.id.casting);
	type_public = (TextView) header.findViewById(R.id.type_public);
	resume = (TextView) header.findViewById(R.id.resume);
	particularites = (TextView) header.findViewById(R.id.particularites);
	archive = (TextView) header.findViewById(R.id.archive);
	conditions = (TextView) header.findViewById(R.id.conditions);
	complement = (TextView) header.findViewById(R.id.complement);
	title_spectacle = (TextView) header.findViewById(R.id.title_spectacle);

	layout_resa = (LinearLayout) header.findViewById(R.id.layout_resa);
	layout_casting = (LinearLayout) header.findViewById(R.id.layout_casting);
	layout_type_public = (LinearLayout) header.findViewById(R.id.layout_type_public);
	layout_resume = (LinearLayout) header.findViewById(R.id.layout_resume);
	layout_particularites = (LinearLayout) header.findViewById(R.id.layout_particularites);
	layout_archive = (LinearLayout) header.findViewById(R.id.layout_archive);
	layout_horaires = (LinearLayout) header.findViewById(R.id.layout_horaires);
	layout_conditions = (LinearLayout) header.findViewById(R.id.layout_conditions);
	layout_notes = (LinearLayout) header.findViewById(R.id.layout_notes);
	layout_ajout = (LinearLayout) header.findViewById(R.id.layout_ajout);
	layout_commentaires = (LinearLayout) header.findViewById(R.id.layout_commentaires);

	place = (TextView) header.findViewById(R.id.place);
	photo = (ImageView) header.findViewById(R.id.photo);
	duree = (TextView) header.findViewById(R.id.duree);

	title_ajout = (TextView) header.findViewById(R.id.title_ajout);
	button_ajout = (TextView) header.findViewById(R.id.button_ajout);

	// Added before setAdapter, which older platform versions require; false for isSelectable keeps
	// the header from receiving item clicks. Once a header exists, getAdapter returns a
	// HeaderViewListAdapter wrapping ours, which is why the refresh callback unwraps it.
	listView.addHeaderView(header, null, false);

	// compléter la description du spectacle
	spectacle = model.getConfig().getSpectacle(spectacleID);
	// On a cache miss the show is fetched; setupView below still runs at once with a null
	// spectacle, showing the empty layout until the callback calls setupView again.
	if (spectacle == null)
	{
	    model.apiGetSpectacle(spectacleID, new Model.Spectacle_Callback()
	    {
		@Override
		public void onCompleted(Spectacle spec, Theatre thea)
		{
		    if (!isFinishing() && !isDestroyedCompat())
		    {
			spectacle = spec;
			// The theatre from the config cache is preferred; the one returned with the show is
			// used only when the cache has none for its theatre id.
			Theatre theatre = model.getConfig().getTheatre(spectacle.getTheatre_id());
			if (theatre != null)
			{
			    spectacle.setTheatre(theatre);
			}
			else
			{
			    spectacle.setTheatre(thea);
			}
			setupView();
		    }
		}

		@Override
		public void onError(boolean internalError, String message, boolean retry)
		{
		    if (!isFinishing() && !isDestroyedCompat())
		    {
			// showError blocks with a non-cancelable dialog whose OK button finishes the activity.
			showError();
		    }
		}
	    });
	}

	// load critiques from cache
	critiques = model.getCritiquesFromCache(spectacleID);

	setupView();

	// setup listeners
	photo.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// The zoom opens only once the main photo has a drawable; a show without an image URL, or
		// whose image has not loaded yet, ignores the tap.
		if ((spectacle != null) && (spectacle.getImage().length() > 0) && (photo.getDrawable() != null))
		{
		    final View zoom_frame = findViewById(R.id.zoom_frame);
		    zoom_frame.setVisibility(View.VISIBLE);

		    final View zoom_progress = findViewById(R.id.zoom_progress);
		    zoom_progress.setVisibility(View.GONE);

		    final TextView zoom_count = (TextView) findViewById(R.id.zoom_count);
		    media_pos = 0;
		    // The counter counts the main photo as item 1, so a show with 2 medias opens at "1 /
		    // 3".
		    zoom_count.setText("" + (media_pos + 1) + " / " + (spectacle.getNbMedias() + 1));

		    final ImageView zoom_image = (ImageView) findViewById(R.id.zoom_image);
		    zoom_image.setImageDrawable(photo.getDrawable());

		    // Replaced each time the overlay opens. Each tap shows the next media until all are
		    // shown, then closes the overlay: with 2 medias, tap 1 shows media 0 and "2 / 3", tap
		    // 2 shows media 1 and "3 / 3", tap 3 hides the frame.
		    zoom_image.setOnClickListener(new View.OnClickListener()
		    {
			// Polls every 200 ms until the image view has a drawable, then hides the spinner;
			// polling stops once the activity is finishing or destroyed.
			private void hideWhenLoaded()
			{
			    zoom_progress.postDelayed(new Runnable()
			    {
				@Override
				public void run()
				{
				    if (!isFinishing() && !isDestroyedCompat())
				    {
					// check if the image has been loaded
					if (zoom_image.getDrawable() != null)
					{
					    // hide the progress once the image is shown
					    zoom_progress.setVisibility(View.GONE);
					}
					else
					{
					    hideWhenLoaded();
					}
				    }
				}
			    }, 200);
			}

			@Override
			public void onClick(View v)
			{
			    if (media_pos < spectacle.getNbMedias())
			    {
				// Clearing first lets the null check below tell whether DisplayImage set the image
				// at once or will deliver it later.
				zoom_image.setImageDrawable(null);

				getImageLoader().DisplayImage(spectacle.getMedia(media_pos), zoom_image, false);

				if (zoom_image.getDrawable() == null)
				{
				    zoom_progress.setVisibility(View.VISIBLE);

				    hideWhenLoaded();
				}

				media_pos++;

				zoom_count.setText("" + (media_pos + 1) + " / " + (spectacle.getNbMedias() + 1));
			    }
			    else
			    {
				zoom_frame.setVisibility(View.GONE);
			    }
			}
		    });
		}
	    }
	});

	icone_place.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// When opened from a theatre screen, finishing returns to it instead of stacking another
		// theatre screen.
		if (fromTheatre)
		{
		    finish();
		}
		else
		{
		    if (spectacle != null)
		    {
			Intent intent = new Intent(DetailSpectacleActivity.this, DetailTheatreActivity.class);
			intent.putExtra("detail_theatre", spectacle.getTheatre_id());
			intent.putExtra("fromSpectacle", spectacle.getId());

			startActivity(intent);
			overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
		    }
		}
	    }
	});

	follow_button.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// Follow toggles need a logged-in user; the current state comes from model.isSpecFavorite,
		// and the label changes only after the API reports success.
		if ((spectacle != null) && (model.getUser() != null))
		{
		    if (model.isSpecFavorite(spectacle))
		    {
			// A non-cancelable progress dialog blocks further taps until the API answers.
			final ProgressDialog dialog = ProgressDialog.show(DetailSpectacleActivity.this, null, getString(R.string.connexion_in_progress), true);
			dialog.setCancelable(false);

			model.apiDeleteSpecFav(spectacle, new Model.OK_Callback()
			{
			    @Override
			    public void onCompleted(boolean internalError, boolean success, String errorCode, boolean retry)
			    {
				// Dismissed before the lifecycle check, so the dialog is closed even when the
				// activity is going away.
				dismissDialogSafely(dialog);

				if (!isFinishing() && !isDestroyedCompat())
				{
				    if (success)
				    {
					follow_button.setText(R.string.title_follow);
					follow_button.setBackgroundResource(R.drawable.follow_button_background_drawable);
				    }
				    else
				    {
					// Error precedence: a non-empty errorCode is shown as the message text,
					// otherwise internalError chooses between the internal and connection
					// messages.
					if ((errorCode != null) && (errorCode.length() > 0))
					{
					    dialogAlert(getString(R.string.desole), errorCode);
					}
					else
					{
					    if (internalError)
					    {
						dialogAlert(R.string.desole, R.string.error_internal);
					    }
					    else
					    {
						dialogAlert(R.string.desole, R.string.error_connection);
					    }
					}
				    }
				}
			    }
			});
		    }
		    else
		    {
			final ProgressDialog dialog = ProgressDialog.show(DetailSpectacleActivity.this, null, getString(R.string.connexion_in_progress), true);
			dialog.setCancelable(false);

			model.apiAddSpecFav(spectacle, new Model.OK_Callback()
			{
			    @Override
			    public void onCompleted(boolean internalError, boolean success, String errorCode, boolean retry)
			    {
				dismissDialogSafely(dialog);

				if (!isFinishing() && !isDestroyedCompat())
				{
				    if (success)
				    {
					follow_button.setText(R.string.title_unfollow);
					follow_button.setBackgroundResource(R.drawable.unfollow_button_background_drawable);
				    }
				    else
				    {
					// Same error precedence as the unfollow branch above.
					if ((errorCode != null) && (errorCode.length() > 0))
					{
					    dialogAlert(getString(R.string.desole), errorCode);
					}
					else
					{
					    if (internalError)
					    {
						dialogAlert(R.string.desole, R.string.error_internal);
					    }
					    else
					    {
						dialogAlert(R.string.desole, R.string.error_connection);
					    }
					}
				    }
				}
			    }
			});
		    }
		}
	    }
	});

	// Three booking modes are checked in order: external URL, direct phone call, then online
	// booking; setupView disables the button when its mode's data is missing.
	button_resa.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if ((spectacle != null) && (model.getUser() != null))
		{
		    if (spectacle.isExterne())
		    {
			// The URL is shown in a confirmation dialog before an ACTION_VIEW intent opens it
			// outside the app.
			if (spectacle.getUrl_resa().length() > 0)
			{
			    // open external URL
			    AlertDialog.Builder builder = new AlertDialog.Builder(DetailSpectacleActivity.this);
			    builder.setTitle(R.string.msg_dialog_web);
			    builder.setMessage(spectacle.getUrl_resa());

			    builder.setNegativeButton(R.string.annuler, null);
			    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				    // open the url with external navigator
				    try
				    {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spectacle.getUrl_resa()));
					startActivity(intent);
				    }
				    catch (Exception e)
				    {
				    }
				}
			    });
			    builder.create().show();
			}
		    }
		    else if (spectacle.isDirect())
		    {
			// Calling is offered only when a number exists and the device reports the telephony
			// feature.
			if ((spectacle.getTelresa().length() > 0) && getPackageManager().hasSystemFeature("android.hardware.telephony"))
			{
			    // open phone
			    String tel_final = spectacle.getTelresa().trim();
			    // A leading 0 becomes the +33 prefix: "01 00 00 00 00" becomes "+33 1 00 00 00
			    // 00", shown as the dialog title, and the dial URI then drops the spaces, giving
			    // "tel:+33100000000". A lone "0" is left as is.
			    if ((tel_final.length() >= 2) && tel_final.substring(0, 1).equals("0"))
			    {
				tel_final = "+33 " + tel_final.substring(1, tel_final.length());
			    }

			    AlertDialog.Builder builder = new AlertDialog.Builder(DetailSpectacleActivity.this);
			    builder.setTitle(tel_final);
			    builder.setMessage(R.string.msg_dialog_calling);

			    // Copied into a final local so the anonymous listener can capture it, since
			    // tel_final is reassigned above.
			    final String tel_final2 = tel_final;
			    builder.setNegativeButton(R.string.annuler, null);
			    builder.setPositiveButton(R.string.appeller, new DialogInterface.OnClickListener()
			    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				    // open phone with external app
				    try
				    {
					String uri = "tel:" + tel_final2.replace(" ", "");
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				    }
				    catch (Exception e)
				    {
				    }
				}
			    });
			    builder.create().show();
			}
		    }
		    else
		    {
			// Online booking needs both starter and formule and the hide_resa flag off; only the
			// show id is passed to ListeRepresentationsActivity.
			if ((spectacle.getStarter().length() > 0) && (spectacle.getFormule().length() > 0))
			{
			    if (!spectacle.isHide_resa())
			    {
				// open reservation activity
				Intent intent = new Intent(DetailSpectacleActivity.this, ListeRepresentationsActivity.class);
				intent.putExtra("detail_spectacle", spectacle.getId());

				startActivity(intent);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			    }
			}
		    }
		}
	    }
	});

	button_ajout.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if ((spectacle != null) && (model.getUser() != null))
		{
		    // start EditCritiqueActivity
		    Intent intent = new Intent(DetailSpectacleActivity.this, EditCritiqueActivity.class);
		    // critID comes from haveCritique: the user's own review id, or 0 when none is in the
		    // loaded list.
		    intent.putExtra("critID", haveCritique());
		    intent.putExtra("specID", spectacleID);
		    intent.putExtra("titreSpec", (spectacle != null ? spectacle.getTitre() : ""));
		    intent.putExtra("nomThea", (spectacle != null && spectacle.getTheatre() != null ? spectacle.getTheatre().getNomLong() : ""));

		    startActivity(intent);
		    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
		}
	    }
	});

	// The reviews heading follows the cached list; a null or empty cache hides it.
	layout_commentaires.setVisibility((critiques != null && critiques.size() > 0 ? View.VISIBLE : View.GONE));
	// The same adapter object also handles item clicks, opening the review author's profile.
	ListCritiqueAdapterForDetailSpectacle adapter = new ListCritiqueAdapterForDetailSpectacle(this, critiques);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(adapter);

	// refresh critiques
	model.apiListCrit(spectacleID, new Model.ListCrit_Callback()
	{
	    @Override
	    public void onCompleted(boolean requestOk, int specID, ArrayList<CritiqueForSpec> crits)
	    {
		// Results are applied only when requestOk is true and the activity is still alive. A null
		// list leaves the cached one in place.
		if (!isFinishing() && !isDestroyedCompat() && requestOk)
		{
		    if (crits != null)
		    {
			// Stored before setupView so haveCritique sees the new list when choosing the add or
			// edit labels; the list is then pushed to the adapter through the header wrapper.
			critiques = crits;
			setupView();
			((ListCritiqueAdapterForDetailSpectacle) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).updateList(crits);
			layout_commentaires.setVisibility((crits != null && crits.size() > 0 ? View.VISIBLE : View.GONE));
		    }
		}
	    }
	});
    }

    /**
     * Called from onCreate and again after each load callback, so most sections set their
     * visibility in both branches to undo an earlier call. With spectacle null it hides every
     * section and clears the title, duration and place.
     */
    private void setupView()
    {
	if (spectacle != null)
	{
	    // The banner shows only with a URL and positive dimensions; the positive width also rules
	    // out a division by zero in the height computation below.
	    if ((spectacle.getBanner().length() > 0) && (spectacle.getBanner_width() > 0) && (spectacle.getBanner_height() > 0))
	    {
		layout_banner.setVisibility(View.VISIBLE);

		getImageLoader().DisplayImage(spectacle.getBanner(), banner, false);

		ViewTreeObserver vto = banner.getViewTreeObserver();
		// The height is set after the first layout pass; the listener removes itself, so it runs
		// once per setupView call.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
		    @Override
		    public void onGlobalLayout()
		    {
			ViewTreeObserver obs = banner.getViewTreeObserver();
			// Unregister listener
			obs.removeOnGlobalLayoutListener(this);

			// Now set height of image
			ViewGroup.LayoutParams params = banner.getLayoutParams();
			// Keeps the banner's aspect ratio across the screen width: an 800x400 banner on a 1080
			// px screen gets 400 * 1080 / 800 = 540 px. Multiplying before dividing avoids losing
			// precision to integer division.
			params.height = spectacle.getBanner_height() * getScreenWidthInPixels() / spectacle.getBanner_width();
			banner.requestLayout();
		    }
		});
	    }
	    else
	    {
		layout_banner.setVisibility(View.GONE);
	    }

	    // nom
	    title_spectacle.setText(spectacle.getTitre());

	    // duree
	    if (spectacle.getDuree().length() > 0)
	    {
		duree.setVisibility(View.VISIBLE);
		duree.setText(spectacle.getDuree());
	    }
	    else
	    {
		// INVISIBLE rather than GONE keeps the duration's space in the layout.
		duree.setVisibility(View.INVISIBLE);
	    }

	    // casting
	    if (spectacle.getCasting().length() > 0)
	    {
		layout_casting.setVisibility(View.VISIBLE);
		casting.setText(spectacle.getGenre_etendu(this) + " " + spectacle.getCasting());
	    }
	    else
	    {
		layout_casting.setVisibility(View.GONE);
	    }

	    // type public
	    if (spectacle.getAge().length() > 0)
	    {
		layout_type_public.setVisibility(View.VISIBLE);
		type_public.setText(spectacle.getAge());
	    }
	    else
	    {
		layout_type_public.setVisibility(View.GONE);
	    }

	    // resume
	    if (spectacle.getResume().length() > 0)
	    {
		layout_resume.setVisibility(View.VISIBLE);
		// Long summaries are cut to RESUME_SIZE characters plus " [...]" and toggle on tap, so a
		// 450-character summary shows 300 until tapped. Shorter ones get no listener here.
		if (spectacle.getResume().length() > RESUME_SIZE)
		{
		    resume.setText(spectacle.getResume().substring(0, RESUME_SIZE) + " [...]");
		    is_full_resume = false;
		    resume.setOnClickListener(new View.OnClickListener()
		    {
			@Override
			public void onClick(View v)
			{
			    if (is_full_resume)
			    {
				resume.setText(spectacle.getResume().substring(0, RESUME_SIZE) + " [...]");
				is_full_resume = false;
			    }
			    else
			    {
				resume.setText(spectacle.getResume());
				is_full_resume = true;
			    }
			}
		    });
		}
		else
		{
		    resume.setText(spectacle.getResume());
		    is_full_resume = true;
		}
	    }
	    else
	    {
		layout_resume.setVisibility(View.GONE);
	    }

	    // particularites
	    if (spectacle.getParticularites().length() > 0)
	    {
		layout_particularites.setVisibility(View.VISIBLE);
		particularites.setText(spectacle.getParticularites());
	    }
	    else
	    {
		layout_particularites.setVisibility(View.GONE);
	    }

	    // archive
	    if (spectacle.getArchive().length() > 0)
	    {
		layout_archive.setVisibility(View.VISIBLE);
		archive.setText(spectacle.getArchive());
	    }
	    else
	    {
		layout_archive.setVisibility(View.GONE);
	    }

	    // horaires
	    if (spectacle.getHoraire().length() > 0)
	    {
		layout_horaires.setVisibility(View.VISIBLE);
		horaire.setText(spectacle.getHoraire());
	    }
	    else
	    {
		layout_horaires.setVisibility(View.GONE);
	    }

	    // conditions
	    if ((model.getUser() != null) && (spectacle.getStarter().length() > 0 || spectacle.getFormule().length() > 0))
	    {
		layout_conditions.setVisibility(View.VISIBLE);
		// Starter and formule are joined with a newline only when both are present: "A" and "B"
		// give "A\nB", an empty starter gives "B".
		String text = spectacle.getStarter();
		if (spectacle.getFormule().length() > 0)
		{
		    if (text.length() > 0)
		    {
			text = text + "\n";
		    }
		    text = text + spectacle.getFormule();
		}

		conditions.setText(text);
		if (spectacle.getComplement().length() > 0)
		{
		    complement.setVisibility(View.VISIBLE);
		    complement.setText(spectacle.getComplement());
		}
		else
		{
		    complement.setVisibility(View.GONE);
		}
	    }
	    else
	    {
		layout_conditions.setVisibility(View.GONE);
	    }

	    // photo
	    if (spectacle.getImage().length() > 0)
	    {
		getImageLoader().DisplayImage(spectacle.getImage(), photo, false);
	    }
	    else
	    {
		photo.setImageResource(R.drawable.non_dispo);
	    }

	    // The place text is updated only when a theatre is attached; otherwise just the icon is
	    // hidden and the earlier text stays.
	    Theatre theatre = spectacle.getTheatre();
	    if (theatre != null)
	    {
		icone_place.setVisibility(View.VISIBLE);
		place.setText(theatre.getNom());
	    }
	    else
	    {
		icone_place.setVisibility(View.INVISIBLE);
	    }

	    ImageView star1 = (ImageView) header.findViewById(R.id.star1);
	    ImageView star2 = (ImageView) header.findViewById(R.id.star2);
	    ImageView star3 = (ImageView) header.findViewById(R.id.star3);
	    ImageView star4 = (ImageView) header.findViewById(R.id.star4);
	    ImageView star5 = (ImageView) header.findViewById(R.id.star5);

	    // Each star i (1 to 5) is grey below i - 0.5, half from i - 0.5 up to i, and full from i
	    // on: a note of 3.7 gives three full stars, a half fourth and a grey fifth. A note of 0 or
	    // less leaves the stars and the header count as they were.
	    double note = spectacle.getNote();
	    if (note > 0)
	    {
		if (note < 0.5)
		    star1.setImageResource(R.drawable.stargrey);
		else if ((note >= 0.5) && (note < 1.0))
		    star1.setImageResource(R.drawable.starhalf);
		else
		    star1.setImageResource(R.drawable.star);

		if (note < 1.5)
		    star2.setImageResource(R.drawable.stargrey);
		else if ((note >= 1.5) && (note < 2.0))
		    star2.setImageResource(R.drawable.starhalf);
		else
		    star2.setImageResource(R.drawable.star);

		if (note < 2.5)
		    star3.setImageResource(R.drawable.stargrey);
		else if ((note >= 2.5) && (note < 3.0))
		    star3.setImageResource(R.drawable.starhalf);
		else
		    star3.setImageResource(R.drawable.star);

		if (note < 3.5)
		    star4.setImageResource(R.drawable.stargrey);
		else if ((note >= 3.5) && (note < 4.0))
		    star4.setImageResource(R.drawable.starhalf);
		else
		    star4.setImageResource(R.drawable.star);

		if (note < 4.5)
		    star5.setImageResource(R.drawable.stargrey);
		else if ((note >= 4.5) && (note < 5))
		    star5.setImageResource(R.drawable.starhalf);
		else
		    star5.setImageResource(R.drawable.star);

		((TextView) header.findViewById(R.id.nb_notes_header)).setText("(" + String.valueOf(spectacle.getNb_votes()) + ")");
	    }

	    // The vote-count check keeps the percentage divisions below from dividing by zero.
	    if ((note > 0) && (spectacle.getNb_votes() > 0))
	    {
		// Each bar gets its share in whole percent by integer division: 7 five-star votes out of
		// 20 give 700 / 20 = 35.
		layout_notes.setVisibility(View.VISIBLE);

		((TextView) header.findViewById(R.id.nb_note5)).setText(String.valueOf(spectacle.getNb_star5()));
		((RateBar) header.findViewById(R.id.rate_bar5)).setPercent((100 * spectacle.getNb_star5()) / spectacle.getNb_votes());

		((TextView) header.findViewById(R.id.nb_note4)).setText(String.valueOf(spectacle.getNb_star4()));
		((RateBar) header.findViewById(R.id.rate_bar4)).setPercent((100 * spectacle.getNb_star4()) / spectacle.getNb_votes());

		((TextView) header.findViewById(R.id.nb_note3)).setText(String.valueOf(spectacle.getNb_star3()));
		((RateBar) header.findViewById(R.id.rate_bar3)).setPercent((100 * spectacle.getNb_star3()) / spectacle.getNb_votes());

		((TextView) header.findViewById(R.id.nb_note2)).setText(String.valueOf(spectacle.getNb_star2()));
		((RateBar) header.findViewById(R.id.rate_bar2)).setPercent((100 * spectacle.getNb_star2()) / spectacle.getNb_votes());

		((TextView) header.findViewById(R.id.nb_note1)).setText(String.valueOf(spectacle.getNb_star1()));
		((RateBar) header.findViewById(R.id.rate_bar1)).setPercent((100 * spectacle.getNb_star1()) / spectacle.getNb_votes());

		((TextView) header.findViewById(R.id.nb_notes)).setText(String.valueOf(spectacle.getNb_votes()) + " notes");

		((TextView) header.findViewById(R.id.note)).setText(String.valueOf(spectacle.getNote()));
	    }
	    else
	    {
		layout_notes.setVisibility(View.GONE);
	    }

	    // follow
	    if (model.getUser() != null)
	    {
		follow_button.setVisibility(View.VISIBLE);

		// The label shows the action the next tap performs: unfollow when the show is already a
		// favourite.
		if (model.isSpecFavorite(spectacle))
		{
		    follow_button.setText(R.string.title_unfollow);
		    follow_button.setBackgroundResource(R.drawable.unfollow_button_background_drawable);
		}
		else
		{
		    follow_button.setText(R.string.title_follow);
		    follow_button.setBackgroundResource(R.drawable.follow_button_background_drawable);
		}
	    }
	    else
	    {
		follow_button.setVisibility(View.GONE);
	    }

	    // reservations
	    if (model.getUser() != null)
	    {
		// Shown only to logged-in users; the title and button text follow the same mode order as
		// the button's click handler.
		layout_resa.setVisibility(View.VISIBLE);

		TextView titleResa = (TextView) header.findViewById(R.id.title_resa);

		if (spectacle.isExterne())
		{
		    if (spectacle.getCode_promo().length() > 0)
		    {
			titleResa.setText(getString(R.string.title_resa_externe) + " avec le code promo: " + spectacle.getCode_promo());
		    }
		    else
		    {
			titleResa.setText(R.string.title_resa_externe);
		    }
		    button_resa.setText(getString(R.string.VISITER));
		    if ((spectacle.getUrl_resa().length() > 0) && !spectacle.isHide_resa())
		    {
			button_resa.setEnabled(true);
		    }
		    else
		    {
			// A disabled button also gets the gray background; the enabled branches set no
			// background.
			button_resa.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
			button_resa.setEnabled(false);
		    }
		}
		else if (spectacle.isDirect())
		{
		    if (spectacle.getTelresa().length() > 0)
		    {
			titleResa.setText(getString(R.string.title_appel_direct) + " : " + spectacle.getTelresa());
		    }
		    else
		    {
			titleResa.setText(R.string.title_appel_direct);
		    }
		    button_resa.setText(getString(R.string.APPELER));
		    if ((spectacle.getTelresa().length() > 0) && !spectacle.isHide_resa())
		    {
			button_resa.setEnabled(true);
		    }
		    else
		    {
			button_resa.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
			button_resa.setEnabled(false);
		    }
		}
		else
		{
		    titleResa.setText(R.string.title_resa_en_ligne);
		    button_resa.setText(getString(R.string.RESERVER));
		    if ((spectacle.getStarter().length() > 0) && (spectacle.getFormule().length() > 0) && !spectacle.isHide_resa())
		    {
			button_resa.setEnabled(true);
		    }
		    else
		    {
			button_resa.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
			button_resa.setEnabled(false);
		    }
		}
	    }
	    else
	    {
		layout_resa.setVisibility(View.GONE);
	    }

	    // ajouter critique
	    if (model.getUser() != null)
	    {
		layout_ajout.setVisibility(View.VISIBLE);
		// haveCritique depends on critiques, so this label can change once the review refresh
		// calls setupView.
		if (haveCritique() != 0)
		{
		    title_ajout.setText(R.string.modif_crit_label);
		    button_ajout.setText(R.string.modif_crit_button);
		    button_ajout.setBackgroundResource(R.drawable.follow_button_background_drawable);
		}
		else
		{
		    title_ajout.setText(R.string.ajout_crit_label);
		    button_ajout.setText(R.string.ajout_crit_button);
		    button_ajout.setBackgroundResource(R.drawable.green_button_background_drawable);
		}
	    }
	    else
	    {
		layout_ajout.setVisibility(View.GONE);
	    }
	}
	else
	{
	    // get default layout ('not found' layout)
	    layout_resa.setVisibility(View.GONE);
	    layout_casting.setVisibility(View.GONE);
	    layout_type_public.setVisibility(View.GONE);
	    layout_resume.setVisibility(View.GONE);
	    layout_particularites.setVisibility(View.GONE);
	    layout_archive.setVisibility(View.GONE);
	    layout_horaires.setVisibility(View.GONE);
	    layout_conditions.setVisibility(View.GONE);
	    layout_notes.setVisibility(View.GONE);
	    layout_ajout.setVisibility(View.GONE);
	    layout_ajout.setVisibility(View.GONE);
	    layout_commentaires.setVisibility(View.GONE);

	    photo.setImageResource(R.drawable.non_dispo);

	    title_spectacle.setText("");
	    duree.setVisibility(View.INVISIBLE);
	    duree.setText("");

	    place.setText("");
	    icone_place.setVisibility(View.INVISIBLE);

	    follow_button.setVisibility(View.GONE);
	}
    }

    /**
     * Scans the loaded reviews for one written by the current user and returns its id, the first
     * match winning; returns 0 when no user is logged in, the list is null or nothing matches.
     */
    private int haveCritique()
    {
	if ((model.getUser() != null) && (critiques != null))
	{
	    int user_id = model.getUser().getId();
	    for (CritiqueForSpec cs : critiques)
	    {
		if (cs.getPersonne() == user_id)
		{
		    return cs.getId();
		}
	    }
	}

	return 0;
    }

    /**
     * The dialog can only be closed through OK, which finishes the activity, since a missing show
     * leaves nothing to display.
     */
    private void showError()
    {
	if (!isFinishing() && !isDestroyedCompat())
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.desole);
	    builder.setMessage(R.string.spec_non_dispo);
	    builder.setCancelable(false);
	    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
	    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    finish();
		}
	    });
	    builder.create().show();
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	// Only the ids and origin markers are saved; the show and reviews are looked up again in
	// onCreate.
	outState.putInt(EXTRA_INT_SPECTACLE, spectacleID);

	outState.putBoolean(EXTRA_BOOL_FROM_THEATRE, fromTheatre);
	outState.putInt(EXTRA_INT_FROM_PROFILE, fromProfile);

	super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
	// Back first closes the zoom overlay if it is open; only the next press leaves the screen.
	View zoom_frame = findViewById(R.id.zoom_frame);

	if (zoom_frame.getVisibility() == View.VISIBLE)
	{
	    zoom_frame.setVisibility(View.GONE);
	}
	else
	{
	    super.onBackPressed();
	}
    }

    @Override
    public void finish()
    {
	// Overriding finish gives every exit path, including the finish calls in click handlers and
	// showError, the slide-back animation.
	super.finish();

	overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
    }

    @Override
    public void share(View v)
    {
	// Nothing is shared until the show is loaded. Subject and title join the show title with a
	// suffix string; the body and the sms_body extra carry the show link.
	if (spectacle != null)
	{
	    final Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, spectacle.getTitre() + getString(R.string.share_spectacle));
	    intent.putExtra(Intent.EXTRA_TEXT, spectacle.getLink());
	    intent.putExtra(Intent.EXTRA_TITLE, spectacle.getTitre() + getString(R.string.share_spectacle));
	    intent.putExtra("sms_body", spectacle.getLink());

	    startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}
    }

    /**
     * Class used to setup the list
     */
    private class ListCritiqueAdapterForDetailSpectacle extends BaseAdapter implements AdapterView.OnItemClickListener
    {
	private Context		    context	= null;
	private LayoutInflater	    inflater	= null;
	private ArrayList<CritiqueForSpec>	    list	= null;

	/**
	 * The list may be null, in which case getCount reports 0; the reference is kept as given and
	 * swapped by updateList.
	 */
	ListCritiqueAdapterForDetailSpectacle(Context context, ArrayList<CritiqueForSpec> list)
	{
	    this.context = context;
	    this.list = list;
	    this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
	    return (list != null ? list.size() : 0);
	}

	@Override
	public CritiqueForSpec getItem(int position)
	{
	    // Out-of-range positions return null, which onItemClick checks before opening a profile.
	    return ((list != null) && (position < list.size()) ? list.get(position) : null);
	}

	@Override
	public long getItemId(int position)
	{
	    return ((list != null) && (position < list.size()) ? list.get(position).getId() : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    ViewHolder viewHolder;

	    // A row is inflated only when no recycled view is offered; its child views are cached in a
	    // ViewHolder stored as the tag, so recycled rows skip the lookups.
	    if (convertView == null)
	    {
		convertView = inflater.inflate(R.layout.item_critique, null);

		// no item background when no user is logged in
		if (model.getUser() == null)
		{
		    // Checked only when a row is inflated, so a recycled row keeps the background chosen
		    // when it was created.
		    convertView.setBackgroundDrawable(null);
		}

		viewHolder = new ViewHolder();
		viewHolder.nom = (TextView) convertView.findViewById(R.id.nom);
		viewHolder.date = (TextView) convertView.findViewById(R.id.date);
		viewHolder.description = (TextView) convertView.findViewById(R.id.description);
		viewHolder.smiley = (ImageView) convertView.findViewById(R.id.smiley);
		viewHolder.star1 = (ImageView) convertView.findViewById(R.id.star1);
		viewHolder.star2 = (ImageView) convertView.findViewById(R.id.star2);
		viewHolder.star3 = (ImageView) convertView.findViewById(R.id.star3);
		viewHolder.star4 = (ImageView) convertView.findViewById(R.id.star4);
		viewHolder.star5 = (ImageView) convertView.findViewById(R.id.star5);

		convertView.setTag(viewHolder);
	    }
	    else
	    {
		viewHolder = (ViewHolder) convertView.getTag();
	    }

	    CritiqueForSpec critique = list.get(position);
	    viewHolder.nom.setText(critique.getNom());
	    viewHolder.date.setText(critique.getFormattedDateHeure());
	    viewHolder.description.setText(critique.getTexte());

	    // Review stars are whole numbers: star i is full when the value is at least i, so 3 gives
	    // three full and two grey. Each star is set in both cases because recycled rows carry the
	    // previous review's icons.
	    int star = critique.getStar();
	    if (star >= 1)
	    {
		viewHolder.star1.setImageResource(R.drawable.star);
	    }
	    else
	    {
		viewHolder.star1.setImageResource(R.drawable.stargrey);
	    }
	    if (star >= 2)
	    {
		viewHolder.star2.setImageResource(R.drawable.star);
	    }
	    else
	    {
		viewHolder.star2.setImageResource(R.drawable.stargrey);
	    }
	    if (star >= 3)
	    {
		viewHolder.star3.setImageResource(R.drawable.star);
	    }
	    else
	    {
		viewHolder.star3.setImageResource(R.drawable.stargrey);
	    }
	    if (star >= 4)
	    {
		viewHolder.star4.setImageResource(R.drawable.star);
	    }
	    else
	    {
		viewHolder.star4.setImageResource(R.drawable.stargrey);
	    }
	    if (star >= 5)
	    {
		viewHolder.star5.setImageResource(R.drawable.star);
	    }
	    else
	    {
		viewHolder.star5.setImageResource(R.drawable.stargrey);
	    }
	    // Values 1 to 15 pick the matching smiley drawable; any other value, 0 included, shows
	    // smiley_00.
	    switch (critique.getSmiley())
	    {
		case 1:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_01);
		    break;
		case 2:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_02);
		    break;
		case 3:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_03);
		    break;
		case 4:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_04);
		    break;
		case 5:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_05);
		    break;
		case 6:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_06);
		    break;
		case 7:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_07);
		    break;
		case 8:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_08);
		    break;
		case 9:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_09);
		    break;
		case 10:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_10);
		    break;
		case 11:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_11);
		    break;
		case 12:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_12);
		    break;
		case 13:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_13);
		    break;
		case 14:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_14);
		    break;
		case 15:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_15);
		    break;
		default:
		    viewHolder.smiley.setImageResource(R.drawable.smiley_00);
		    break;
	    }

	    return convertView;
	}

	/**
	 * Replaces the list reference and asks the list view to redraw; called from the review refresh
	 * callback.
	 */
	private void updateList(ArrayList<CritiqueForSpec> critiques)
	{
	    list = critiques;
	    notifyDataSetChanged();
	}

	/**
	 * Holds one row's child views so getView looks them up only once per inflated row.
	 */
	private class ViewHolder
	{
	    TextView	    nom;
	    TextView	    date;
	    TextView	    description;
	    ImageView	    smiley;
	    ImageView	    star1;
	    ImageView	    star2;
	    ImageView	    star3;
	    ImageView	    star4;
	    ImageView	    star5;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	    // Item positions count the header row, so with one header, list position 1 is review 0.
	    position = position - listView.getHeaderViewsCount();

	    // Profiles open only for a logged-in user.
	    if (model.getUser() != null)
	    {
		CritiqueForSpec critique = getItem(position);
		if (critique != null)
		{
		    // if the person is the one whose profile opened this activity, simply finish the current activity instead of starting a new ProfileActivity
		    if (critique.getPersonne() == fromProfile)
		    {
			finish();
		    }
		    else
		    {
			// start ProfileActivity
			Intent intent = new Intent(DetailSpectacleActivity.this, ProfileActivity.class);
			intent.putExtra("profileID", critique.getPersonne());
			intent.putExtra("profileName", critique.getNom());
			intent.putExtra("fromSpectacle", spectacleID);

			startActivity(intent);
			overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
		    }
		}
	    }
	}
    }
}
