/*
 * Shows the details of one theatre and the list of its spectacles, with the theatre's banner,
 * photo, contact data, description and service icons in a header above that list. onCreate reads
 * the theatre id from the saved state or the intent, wires the click handlers, then takes the
 * theatre from the local config or, when it is absent there, asks the model's API and fills the
 * screen in the callback. setupView copies the theatre into the header views and is run again
 * whenever the theatre arrives. The header also offers a photo zoom that steps through the
 * theatre's media, a follow toggle, and dialogs that open the web site, the dialer or a map.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.model.Theatre;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class DetailTheatreActivity extends ParentActivity
{
	/**
	 * Extra keys for the theatre id and the spectacle id we came from; they serve both for the
	 * launching intent and for onSaveInstanceState, so one key reads back both ways.
	 */
	public static final String EXTRA_INT_THEATRE = "detail_theatre";
	public static final String EXTRA_INT_FROM_SPECTACLE = "fromSpectacle";
	private int theatreID;
	private Theatre theatre;
	private View header;
	private ListView detail_theatre;
	private FrameLayout pup_up, stylePupUp;

	private LinearLayout layout_banner;
	private ImageView banner;
	private ImageView photo_theatre;
	private TextView title_theatre;
	private TextView adress;
	private TextView metro;
	private TextView numPhone;
	private ImageView webButton;
	private ImageView mapButton;
	private LinearLayout layout_block2;
	private TextView description_theatre;
	/**
	 * True while the description view shows the whole text, false while it shows the first
	 * DESCRIPTION_SIZE characters followed by " [...]".
	 */
	private boolean is_full_description;
	private final static int DESCRIPTION_SIZE = 200;
	private ImageView handicape;
	private ImageView cb;
	private ImageView clim;
	private ImageView places;
	private TextView name_block3;
	private ArrayList<Spectacle> spectacles;
	/**
	 * Index of the next media to show in the zoom view; the main photo is shown first and is not
	 * part of the media list.
	 */
	private int media_pos = 0;
	private ImageView information;
	private TextView follow_button;
	/**
	 * Id of the spectacle whose detail screen opened this one, or 0 when there is none; tapping
	 * that same spectacle closes this screen instead of opening a new detail on top.
	 */
	private int fromSpectacle;

	private ImageLoader imageLoader = null;

	/**
	 * Creates the image loader on first use and reuses it afterwards, for the banner, the photo
	 * and the zoom view.
	 */
	private ImageLoader getImageLoader()
	{
		if (imageLoader == null) imageLoader = new ImageLoader(this);
		return imageLoader;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Récupération des extras (lors d'un recréation de l'activité suite à
		// une rotation par exemple)
		if (savedInstanceState != null)
		{
			theatreID = savedInstanceState.getInt(EXTRA_INT_THEATRE);
			fromSpectacle = savedInstanceState.getInt(EXTRA_INT_FROM_SPECTACLE, 0);
		}
		else
		{
			Bundle data = getIntent().getExtras();
			if (data != null)
			{
				theatreID = data.getInt(EXTRA_INT_THEATRE);
				fromSpectacle = data.getInt(EXTRA_INT_FROM_SPECTACLE, 0);
			}
		}

		setContentView(R.layout.detail_theatre);
		actionbar_SetTitle(R.string.detail_thea_title);
		actionbar_ShowBackButton();
		actionbar_ShowShareButton();

		detail_theatre = (ListView) findViewById(R.id.detail_theatre);
		pup_up = (FrameLayout) findViewById(R.id.pup_up);
		stylePupUp = (FrameLayout) findViewById(R.id.stylePupUp);

		// Header --> bloc1
		header = getLayoutInflater().inflate(R.layout.header_detail_theatre, null);
		layout_banner = (LinearLayout) header.findViewById(R.id.layout_banner);
		banner =  (ImageView) header.findViewById(R.id.banner);
		photo_theatre = (ImageView) header.findViewById(R.id.photo_theatre);
		title_theatre = (TextView) header.findViewById(R.id.title_theatre);
		adress = (TextView) header.findViewById(R.id.adressTheatre);
		metro = (TextView) header.findViewById(R.id.metro);
		numPhone = (TextView) header.findViewById(R.id.numPhone);
		webButton = (ImageView) header.findViewById(R.id.webButton);
		mapButton = (ImageView) header.findViewById(R.id.map);

		// Header --> bloc2
		layout_block2 = (LinearLayout) header.findViewById(R.id.layout_block2);
		description_theatre = (TextView) header.findViewById(R.id.description_theatre);

		// Header --> bloc3
		handicape = (ImageView) header.findViewById(R.id.handicape);
		cb = (ImageView) header.findViewById(R.id.cb);
		clim = (ImageView) header.findViewById(R.id.clim);
		places = (ImageView) header.findViewById(R.id.places);
		name_block3 = (TextView) header.findViewById(R.id.name_block3);

		// Header --> bloc4
		information = (ImageView) header.findViewById(R.id.information);
		
		// Header --> bloc6 (bouton follow)
		follow_button = (TextView) header.findViewById(R.id.follow_button);
		
		// The header is added as a non-selectable item at position 0, so list positions are
		// shifted by one from indexes in spectacles.
		detail_theatre.addHeaderView(header, null, false);

		// Gestion du clic sur un élément de la liste des spectacles
		detail_theatre.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Position 0 is the header and positions past the last spectacle are ignored; e.g.
				// with 3 spectacles only positions 1 to 3 pass, and position 2 maps to
				// spectacles.get(1).
				if ((spectacles == null) || (position <= 0) || (position >= spectacles.size()+1)) return;
				int spectacleID = spectacles.get(position-1).getId();
				// Going back to the spectacle we came from avoids piling up alternating theatre
				// and spectacle screens.
				if (spectacleID == fromSpectacle)
				{
					finish();
					return;
				}

				Intent detailSpectacle = new Intent(DetailTheatreActivity.this, DetailSpectacleActivity.class);
				detailSpectacle.putExtra("detail_spectacle", spectacleID);
				detailSpectacle.putExtra("fromTheatre", true);
				startActivity(detailSpectacle);
				overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}
		});
		
		photo_theatre.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The zoom opens only once the photo has a drawable, which is reused as-is for the
				// first zoomed image.
				if ((theatre != null) && (theatre.getImage().length() > 0) && (photo_theatre.getDrawable() != null))
				{
					final View zoom_frame = findViewById(R.id.zoom_frame);
					zoom_frame.setVisibility(View.VISIBLE);
					final View zoom_progress = findViewById(R.id.zoom_progress);
					zoom_progress.setVisibility(View.GONE);
					final TextView zoom_count = (TextView) findViewById(R.id.zoom_count);
					media_pos = 0;
					// The counter counts the main photo as image 1; e.g. with 2 medias it reads "1
					// / 3" on opening.
					zoom_count.setText((media_pos+1)+" / "+(theatre.getNbMedias()+1));
					final ImageView zoom_image = (ImageView) findViewById(R.id.zoom_image);
					zoom_image.setImageDrawable(photo_theatre.getDrawable());
					zoom_image.setOnClickListener(new View.OnClickListener()
					{
						// Checks every 200 ms until the loader has put a drawable in the zoom
						// image, then hides the spinner; it stops when the activity is finishing
						// or destroyed.
						private void hideWhenLoaded()
						{
							zoom_progress.postDelayed(new Runnable()
							{
								public void run()
								{
									if (isFinishing() || isDestroyedCompat()) return;
									if (zoom_image.getDrawable() != null) zoom_progress.setVisibility(View.GONE);
									else hideWhenLoaded();
								}
							}, 200);
						}

						@Override
						public void onClick(View arg0)
						{
							// Each tap shows the next media and advances the counter; e.g. with 2
							// medias taps show media 0 ("2 / 3"), media 1 ("3 / 3"), and the third
							// tap closes the zoom.
							if (media_pos < theatre.getNbMedias())
							{
								// The old image is cleared first so that a null drawable after
								// DisplayImage means the new media is still loading, which is what
								// triggers the spinner.
								zoom_image.setImageDrawable(null);
								getImageLoader().DisplayImage(theatre.getMedia(media_pos), zoom_image, false);
								if (zoom_image.getDrawable() == null)
								{
									zoom_progress.setVisibility(View.VISIBLE);
									hideWhenLoaded();
								}
								media_pos += 1;
								zoom_count.setText((media_pos+1)+" / "+(theatre.getNbMedias()+1));
							}
							else zoom_frame.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		
		webButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing happens without a web address; the dialog shows the address and opens it
				// only after confirmation.
				if ((theatre == null) || (theatre.getWeb().length() == 0)) return;
				AlertDialog.Builder alert = new AlertDialog.Builder(DetailTheatreActivity.this);
				alert.setTitle(R.string.msg_dialog_web);
				alert.setMessage(theatre.getWeb());
				alert.setNegativeButton(R.string.annuler, null);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
						{
							Intent openWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(theatre.getWeb()));
							startActivity(openWeb);
						}
						catch (Exception e) {}
					}
				});
				AlertDialog dialog = alert.create();
				dialog.show();
			}
		});
		
		follow_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (theatre != null)
				{
					// The button toggles the current favorite state held by the model: a followed
					// theatre is removed, any other is added.
					if (model.isTheaFavorite(theatre))
					{
						// A non-cancelable progress dialog blocks further taps until the server
						// answers.
						final ProgressDialog dialog = ProgressDialog.show(DetailTheatreActivity.this, null, getString(R.string.connexion_in_progress), true);
						dialog.setCancelable(false);
						model.apiDeleteTheaFav(theatre, new Model.OK_Callback()
						{
							@Override
							public void onCompleted(boolean error_internal, boolean ok, String message, boolean retry)
							{
								// The dialog is dismissed before the lifecycle check so it is
								// closed even when the screen is going away.
								dismissDialogSafely(dialog);
								if (isFinishing() || isDestroyedCompat()) return;
								if (ok)
								{
									follow_button.setText(R.string.title_follow);
									follow_button.setBackgroundResource(R.drawable.follow_button_background_drawable);
								}
								else
								{
									// Error text is chosen in order: the server's message when
									// non-empty, then the internal error, otherwise a connection
									// error.
									if ((message != null) && (message.length() > 0)) dialogAlert(getString(R.string.desole), message);
									else if (error_internal) dialogAlert(R.string.desole, R.string.error_internal);
									else dialogAlert(R.string.desole, R.string.error_connection);
								}
							}
						});
					}
					else
					{
						final ProgressDialog dialog = ProgressDialog.show(DetailTheatreActivity.this, null, getString(R.string.connexion_in_progress), true);
						dialog.setCancelable(false);
						model.apiAddTheaFav(theatre, new Model.OK_Callback()
						{
							@Override
							public void onCompleted(boolean error_internal, boolean ok, String message, boolean retry)
							{
								dismissDialogSafely(dialog);
								if (isFinishing() || isDestroyedCompat()) return;
								if (ok)
								{
									follow_button.setText(R.string.title_unfollow);
									follow_button.setBackgroundResource(R.drawable.unfollow_button_background_drawable);
								}
								else
								{
									if ((message != null) && (message.length() > 0)) dialogAlert(getString(R.string.desole), message);
									else if (error_internal) dialogAlert(R.string.desole, R.string.error_internal);
									else dialogAlert(R.string.desole, R.string.error_connection);
								}
							}
						});
					}
				}
			}
		});

		numPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				calling();
			}
		});

		// On récupère le théâtre chez soi, sinon on va le demander au serveur
		theatre = model.getConfig().getTheatre(theatreID);
		if (theatre == null)
		{
			model.apiGetTheatre(theatreID, new Model.Theatre_Callback()
			{
				@Override
				public void onCompleted(Theatre t)
				{
					// The callback may arrive after the screen is closed, so it does nothing then;
					// otherwise it fills the header and installs a new adapter with the loaded
					// spectacles.
					if (isFinishing() || isDestroyedCompat()) return;
					theatre = t;
					spectacles = theatre.getSpectacles();
					setupView();
					detail_theatre.setAdapter(new ListSpectacleAdapterForDetailTheatre(DetailTheatreActivity.this, spectacles));
				}

				@Override
				public void onError(boolean error_internal, String error_description, boolean retry)
				{
					if (isFinishing() || isDestroyedCompat()) return;
					// A failed load shows a dialog whose only button closes the screen.
					showError();
				}
			});
		}

		if (theatre != null)
		{
			// On récupère la liste des spectacles associées au theatre chez soi
			spectacles = theatre.getSpectacles();
		}

		// setupView and the adapter run at once even while a server load is pending; with a null
		// theatre setupView hides the optional views and the adapter shows no rows until the
		// callback replaces it.
		setupView();

		// on charge les infos chez soi pour les afficher
		ListSpectacleAdapterForDetailTheatre listSpectacleTheatre = new ListSpectacleAdapterForDetailTheatre(this, spectacles);
		detail_theatre.setAdapter(listSpectacleTheatre);
	}

	/**
	 * The dialog is not cancelable, so the user must tap OK, which finishes the activity.
	 */
	private void showError()
	{
		if (isFinishing() || isDestroyedCompat()) return;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.desole);
		builder.setMessage(R.string.thea_non_dispo);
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

	/**
	 * Copies the theatre into the header; when theatre is null it shows a placeholder photo and
	 * hides the follow, web, phone, metro, map, description and spectacle-title parts.
	 */
	private void setupView()
	{
		if (theatre != null)
		{
			// The follow button is only shown to a logged-in user, with label and background
			// matching the current favorite state.
			if (model.getUser() != null)
			{
				follow_button.setVisibility(View.VISIBLE);
				if (model.isTheaFavorite(theatre))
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
			else follow_button.setVisibility(View.GONE);

			// The banner needs a URL and both stored dimensions, since its height is computed from
			// their ratio.
			if ((theatre.getBanner().length() > 0) && (theatre.getBanner_width() > 0) && (theatre.getBanner_height() > 0))
			{
				layout_banner.setVisibility(View.VISIBLE);
				getImageLoader().DisplayImage(theatre.getBanner(), banner, false);
				banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
				{
					public void onGlobalLayout()
					{
						// The listener removes itself so the height is set once, after the first
						// layout pass.
						banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						// Keeps the banner's aspect ratio at full screen width; e.g. a 600 x 300
						// banner on a 1080-pixel-wide screen gets a height of 300 * 1080 / 600 =
						// 540.
						banner.getLayoutParams().height = theatre.getBanner_height() * getScreenWidthInPixels() / theatre.getBanner_width();
						banner.requestLayout();
					}
				});
			}
			else layout_banner.setVisibility(View.GONE);

			title_theatre.setText(theatre.getNomLong());
			
			if (theatre.getMetro().length() > 0)
			{
				metro.setVisibility(View.VISIBLE);
				metro.setText(theatre.getMetro());
			}
			else metro.setVisibility(View.GONE);

			if (theatre.getTelephone().length() > 0)
			{
				numPhone.setVisibility(View.VISIBLE);
				numPhone.setText(theatre.getTelephone());
			}
			else numPhone.setVisibility(View.INVISIBLE);

			if (theatre.getWeb().length() > 0) webButton.setVisibility(View.VISIBLE);
			else webButton.setVisibility(View.GONE);

			mapButton.setVisibility(View.VISIBLE);
			adress.setText(theatre.getAdresse());

			if ((theatre.getDescription()).length() > 0)
			{
				layout_block2.setVisibility(View.VISIBLE);
				// The description is cut only when it exceeds 200 characters and spectacles follow
				// it; otherwise the full text is shown and any earlier toggle listener is removed.
				if ((theatre.getDescription().length() > DESCRIPTION_SIZE) && (spectacles != null) && (spectacles.size() > 0))
				{
					description_theatre.setText(theatre.getDescription().substring(0, DESCRIPTION_SIZE)+" [...]");
					is_full_description = false;
					description_theatre.setOnClickListener(new View.OnClickListener()
					{
						// Each tap swaps between the cut text and the full text.
						public void onClick(View arg0)
						{
							if (is_full_description)
							{
								description_theatre.setText(theatre.getDescription().substring(0, DESCRIPTION_SIZE)+" [...]");
								is_full_description = false;
							}
							else
							{
								description_theatre.setText(theatre.getDescription());
								is_full_description = true;
							}
						}
					});
				}
				else
				{
					description_theatre.setText(theatre.getDescription());
					is_full_description = true;
					description_theatre.setOnClickListener(null);
				}
			}
			else layout_block2.setVisibility(View.GONE);
			

			// on modifie les pictos du théâtre
			if (theatre.isPictoHandicape()) handicape.setImageResource(R.drawable.handicape_yes);
			else handicape.setImageResource(R.drawable.handicape_no);

			if (theatre.isPictoCb()) cb.setImageResource(R.drawable.cb_yes);
			else cb.setImageResource(R.drawable.cb_no);
			
			if (theatre.isPictoClim()) clim.setImageResource(R.drawable.clim_yes);
			else clim.setImageResource(R.drawable.clim_no);

			if (theatre.isPictoPlaces()) places.setImageResource(R.drawable.places_yes);
			else places.setImageResource(R.drawable.places_no);

			if (theatre.getImage().length() > 0)
			{
				getImageLoader().DisplayImage(theatre.getImage(), photo_theatre, false);
			}
			else photo_theatre.setImageResource(R.drawable.non_dispo);
			
			// The title above the spectacle list is shown only when there is at least one
			// spectacle.
			if ((spectacles != null) && (spectacles.size() > 0)) name_block3.setVisibility(View.VISIBLE);
			else name_block3.setVisibility(View.GONE);
		}
		else
		{
			photo_theatre.setImageResource(R.drawable.non_dispo);
			follow_button.setVisibility(View.GONE);
			webButton.setVisibility(View.GONE);
			numPhone.setVisibility(View.INVISIBLE);
			metro.setVisibility(View.GONE);
			mapButton.setVisibility(View.INVISIBLE);
			layout_block2.setVisibility(View.GONE);
			name_block3.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The ids are saved so onCreate can rebuild the screen after a recreation such as a
		// rotation.
		outState.putInt(EXTRA_INT_THEATRE, theatreID);
		outState.putInt(EXTRA_INT_FROM_SPECTACLE, fromSpectacle);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Classe gérant l'adapter pour la liste des spectacles du théâtre
	 *
	 */
	private class ListSpectacleAdapterForDetailTheatre extends BaseAdapter
	{
		/**
		 * Caches the row's child views in the row's tag so recycled rows skip the findViewById
		 * calls.
		 */
		private class ViewHolder
		{
			TextView title;
			TextView description;
			ImageView picto;
			RelativeLayout layout;

			TextView periode;
			ImageView star1;
			ImageView star2;
			ImageView star3;
			ImageView star4;
			ImageView star5;
			TextView nb_notes;
		}

		private Context context;
		private ArrayList<Spectacle> list;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		ListSpectacleAdapterForDetailTheatre(Context ctx, ArrayList<Spectacle> list)
		{
			this.context = ctx;
			this.list = list;
			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		public int getCount()
		{
			// A null list gives zero rows, which happens while the theatre is still being loaded.
			return ((list != null) ? list.size() : 0);
		}

		public Object getItem(int position)
		{
			// Returns null for a null list or a position past the end.
			return ((list != null) && (position < list.size()) ? list.get(position) : null);
		}

		public long getItemId(int position)
		{
			return ((list != null) && (position < list.size()) ? list.get(position).getId() : 0);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_spectacles, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.picto = (ImageView) convertView.findViewById(R.id.picto);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.relatif);
				holder.periode = (TextView) convertView.findViewById(R.id.periode);
				holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
				holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
				holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
				holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
				holder.star5 = (ImageView) convertView.findViewById(R.id.star5);
				holder.nb_notes = (TextView) convertView.findViewById(R.id.nb_notes);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder) convertView.getTag();

			Spectacle spec = list.get(position);
			holder.title.setText(spec.getTitre());
			holder.description.setText(spec.getGenre_etendu(context));

			String sMEdia = spec.getImage();
			if ((sMEdia != null) && (sMEdia.length() > 0))
			{
				// The previous bitmap is cleared so a recycled row doesn't show another
				// spectacle's image while this one loads.
				holder.picto.setImageBitmap(null);
				imageLoader.DisplayImage(sMEdia, holder.picto, false);
			}
			else holder.picto.setImageResource(R.drawable.non_dispo);
			
			// The period text depends on whether a user is logged in.
			holder.periode.setText(spec.getPeriode(model.getUser() != null));
			// Each star k is grey below k - 0.5, half from k - 0.5 up to k, full from k; e.g. a
			// note of 3.7 gives three full stars, a half fourth star and a grey fifth.
			double note = spec.getNote();
			if (note < 0.5) holder.star1.setImageResource(R.drawable.stargrey);
			else if ((note >= 0.5) && (note < 1))
			{
				holder.star1.setImageResource(R.drawable.starhalf);
			}
			else holder.star1.setImageResource(R.drawable.star);
			if (note < 1.5) holder.star2.setImageResource(R.drawable.stargrey);
			else if ((note >= 1.5) && (note < 2))
			{
				holder.star2.setImageResource(R.drawable.starhalf);
			}
			else holder.star2.setImageResource(R.drawable.star);
			if (note < 2.5) holder.star3.setImageResource(R.drawable.stargrey);
			else if ((note >= 2.5) && (note < 3))
			{
				holder.star3.setImageResource(R.drawable.starhalf);
			}
			else holder.star3.setImageResource(R.drawable.star);
			if (note < 3.5) holder.star4.setImageResource(R.drawable.stargrey);
			else if ((note >= 3.5) && (note < 4))
			{
				holder.star4.setImageResource(R.drawable.starhalf);
			}
			else holder.star4.setImageResource(R.drawable.star);
			if (note < 4.5) holder.star5.setImageResource(R.drawable.stargrey);
			else if ((note >= 4.5) && (note < 5))
			{
				holder.star5.setImageResource(R.drawable.starhalf);
			}
			else holder.star5.setImageResource(R.drawable.star);
			
			// The vote count is shown in parentheses only when there is at least one vote.
			holder.nb_notes.setText(spec.getNb_votes() > 0 ? "("+spec.getNb_votes()+")" : "");

			return convertView;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the zoom view, then the information pop-up, and only then leaves the
		// screen.
		final View zoom_frame = findViewById(R.id.zoom_frame);
		if (zoom_frame.getVisibility() == View.VISIBLE)
		{
			zoom_frame.setVisibility(View.GONE);
		}
		else if (pup_up.getVisibility() == View.VISIBLE)
		{
			closePupUp(null);
		}
		else super.onBackPressed();
	}

	/**
	 * Every way out of this screen, including the spectacle shortcut in the list, plays the
	 * slide-to-the-right transition.
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	/**
	 * Hides the pop-up's styled content, then animates the pop-up out; its views stay
	 * non-clickable for the length of the animation and the frame is hidden when it ends.
	 */
	public void closePupUp(View v)
	{
		stylePupUp.setVisibility(View.GONE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.close_pop_up);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				information.setClickable(false);
				stylePupUp.setClickable(false);
				pup_up.setClickable(false);
			}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				pup_up.setClickable(true);
				information.setClickable(true);
				stylePupUp.setClickable(true);
				stylePupUp.setVisibility(View.GONE);
				pup_up.setVisibility(View.GONE);
			}
		});
		pup_up.setAnimation(anim);
	}

	/**
	 * Shows the pop-up and animates it in; the styled content becomes visible only when the
	 * animation ends, and clicks are disabled until then.
	 */
	public void infomration(View v)
	{
		pup_up.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.open_pop_up);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				information.setClickable(false);
				stylePupUp.setClickable(false);
				pup_up.setClickable(false);
			}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				information.setClickable(true);
				stylePupUp.setClickable(true);
				pup_up.setClickable(true);
				stylePupUp.setVisibility(View.VISIBLE);
			}
		});
		pup_up.setAnimation(anim);
	}

	/**
	 * Offers a call only on devices with telephony; a confirmation dialog shows the number and the
	 * dialer opens on OK.
	 */
	public void calling()
	{
		// On formate correctement le numéro de téléphone
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			final String tel_final;
			String tel = theatre.getTelephone().trim();
			// A leading 0 is replaced by the +33 prefix; e.g. "0142000000" becomes "+33 142000000"
			// and is dialed as "tel:+33142000000" once the spaces are removed.
			if ((tel.length() >= 2) && tel.substring(0, 1).equals("0")) tel_final = "+33 "+tel.substring(1, tel.length());
			else tel_final = tel;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(DetailTheatreActivity.this);
			alert.setTitle(tel_final);
			alert.setMessage(R.string.msg_dialog_calling);
			alert.setNegativeButton(R.string.annuler, null);
			alert.setPositiveButton(R.string.appeller, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						String uri = "tel:" + tel_final.replace(" ", "");
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
					catch (Exception e) {}
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}

	/**
	 * Shares the theatre's link through the system chooser, with the name plus a fixed suffix as
	 * subject and title and the link also in the sms_body extra.
	 */
	@Override
	public void share(View v)
	{
		if (theatre != null)
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, theatre.getNom() + getString(R.string.share_theatre));
			i.putExtra(Intent.EXTRA_TEXT, theatre.getLink());
			i.putExtra(Intent.EXTRA_TITLE, theatre.getNom() + getString(R.string.share_theatre));
			i.putExtra("sms_body", theatre.getLink());
			startActivity(Intent.createChooser(i, getString(R.string.share)));
		}
	}

	/**
	 * After confirmation it opens the theatre's position and name in the Google Maps app, and
	 * falls back to a maps web address when no app handles that intent.
	 */
	public void openMap(View v)
	{
		if (theatre != null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(DetailTheatreActivity.this);
			alert.setTitle(R.string.msg_dialog_map);
			alert.setMessage(null);
			alert.setNegativeButton(R.string.annuler, null);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						// The geo URI carries the coordinates and a query of name and address,
						// with the address's line breaks turned into commas.
						Uri geoUri = Uri.parse("geo:"+theatre.getLatitude()+","+theatre.getLongitude()+"?q="+Uri.encode(theatre.getNom()+", "+theatre.getAdresse().replace("\n", ", ")));
						Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
						mapCall.setPackage("com.google.android.apps.maps");
						// resolveActivity returns null when the package is not installed, which
						// selects the web fallback.
						if (mapCall.resolveActivity(getPackageManager()) != null)
						{
							startActivity(mapCall);
						}
						else
						{
							Intent openMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.fr/maps/?q="+Uri.encode(theatre.getNom()+", "+theatre.getAdresse().replace("\n", ", "))));
							startActivity(openMap);
						}
					}
					catch (Throwable ex) {}
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}
}
