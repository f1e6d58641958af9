/*
 * Shows the shows performed on one chosen day, fetched from the server, and lets the user narrow
 * them by category. The day comes from a date picker limited to today plus the configured number
 * of days, or from the previous/next buttons. Each change of day clears the list, redraws the date
 * label and calls requestListeRepr. That call fills representations, and filteredArrayList derives
 * selected_representations from it; a change of category only refilters, without a new request.
 * The adapter keeps its own copy of the rows, so every change of list goes through updateList and
 * then updateMyViews. Each row shows the picture, stars, price formula, availability, a "notify
 * me" toggle and a booking button that depends on the show's status.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Config;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ListeReprDateActivity extends ParentActivity
{
	/**
	 * Hidden by updateMyViews when no show matches, in favour of zero_repr.
	 */
	private ListView listView;
	private TextView zero_repr;
	/**
	 * Holds the day as a capitalised French label, or a default text while no day is chosen.
	 */
	private TextView date_title;
	private TextView catego_title;
	/**
	 * Bar above the list that slides up or down as the list scrolls; isHeaderVisible tracks its
	 * state so each animation plays only once per direction.
	 */
	private View list_header;

	/**
	 * Every show returned for the current day, before the category filter;
	 * selected_representations is the filtered subset the adapter shows.
	 */
	private ArrayList<Representation> representations;
	private ArrayList<Representation> selected_representations;
	private ListeRepresentationsAdapter adapter;

	/**
	 * Day as an eight-digit yyyyMMdd string, or null until the user picks one; it is saved and
	 * restored with the instance state.
	 */
	private String date = null;
	/**
	 * Code taken from R.array.catego_codes, or null when no category is chosen, in which case
	 * nothing is filtered out.
	 */
	private String catego = null;

	/**
	 * Set at the end of the first onStart, so that later starts never open the date picker on
	 * their own.
	 */
	private boolean didStartOnce = false;

	private boolean isHeaderVisible;

	/**
	 * First visible row at the previous scroll event; the sign of the change gives the scroll
	 * direction.
	 */
	private int last_item_position;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_repr_date);

		actionbar_SetTitle(R.string.list_repr_date_title);
		actionbar_ShowBackButton();

		listView = findViewById(R.id.list_repr_date);
		zero_repr = findViewById(R.id.zero_repr_date);
		date_title = findViewById(R.id.date_title);
		catego_title = findViewById(R.id.catego_title);
		list_header = findViewById(R.id.list_header);

		final TextView date_button = findViewById(R.id.date_button);
		date_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				selectDate();
			}
		});

		final TextView catego_button = findViewById(R.id.catego_button);
		catego_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				selectCatego();
			}
		});

		// Height of the blank top row: 85 scaled by density, so a density of 2.0 gives 170 pixels.
		final int actionbarHeight = (int)(85 * getScreenDensity());

		final LinearLayout emptyHeaderView = new LinearLayout(this);
		emptyHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, actionbarHeight));
		// The blank row is not selectable and keeps the first real rows clear of the space the
		// sliding header takes.
		listView.addHeaderView(emptyHeaderView, null, false);
		isHeaderVisible = true;
		last_item_position = 0;
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Moving down the list raises firstVisibleItem, for example from 3 to 4, which
				// hides the header; moving up, from 4 to 3, shows it again. An equal value changes
				// nothing.
				if(isHeaderVisible && firstVisibleItem - last_item_position > 0)
				{
					// Hide
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
					list_header.setAnimation(anim);
					list_header.setVisibility(View.GONE);
					isHeaderVisible = false;
				}
				else if(!isHeaderVisible && firstVisibleItem - last_item_position < 0)
				{
					// Show!
					list_header.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
					list_header.setAnimation(anim);
					isHeaderVisible = true;
				}
				last_item_position = firstVisibleItem;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Restores the day and category saved by onSaveInstanceState, so onStart fetches again
		// without reopening the picker.
		if(savedInstanceState != null)
		{
			date  = savedInstanceState.getString("date");
			catego = savedInstanceState.getString("catego");
		}

		representations = new ArrayList<Representation>();
		// Both names point to the same empty list at first, so updateMyViews shows the empty text
		// until data arrives.
		selected_representations = representations;
		adapter = new ListeRepresentationsAdapter(this, selected_representations);
		listView.setAdapter(adapter);

		updateMyViews();
		updateDateLabel();
		updateCategoLabel();

		final TextView previous_button = findViewById(R.id.previous_button);
		previous_button.setVisibility(View.VISIBLE);
		previous_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Only a complete yyyyMMdd day can be stepped; with no day yet the button does
				// nothing.
				if(date != null && date.length() == 8)
				{
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					Date d = null;
					try
					{
						d =simpleDateFormat.parse(date);
					}
					catch (ParseException e) {  }

					if(d != null)
					{
						// Today is the earliest day allowed, the same lower bound as the picker's
						// minimum date.
						if(Model.isSameDay(d, new Date()))
						{
							Toast.makeText(ListeReprDateActivity.this, "Date mini", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Steps back one calendar day, so days of 23 or 25 hours are not
							// skipped.
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
							cal.add(Calendar.DAY_OF_MONTH, -1);
							d = cal.getTime();
							date = simpleDateFormat.format(d);

							updateDateLabel();

							// The old day's rows are cleared before the request, so they never
							// show under the new date label.
							representations = new ArrayList<Representation>();
							selected_representations = representations;
							adapter.updateList(selected_representations);
							updateMyViews();

							requestListeRepr(true);
						}
					}
				}
			}
		});

		final TextView next_button = findViewById(R.id.next_button);
		next_button.setVisibility(View.VISIBLE);
		next_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if(date != null && date.length() == 8)
				{
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					Date d = null;
					try {
						d =simpleDateFormat.parse(date);
					} catch (ParseException e) { }

					if(d != null)
					{
						// Latest allowed day is today plus nb_jours_repr minus one days; with 7
						// days that adds 6 × 86,400,000 ms. isSameDay compares calendar days, so
						// the time of day in the result does not matter.
						Date maxDate = new Date();
						maxDate.setTime(maxDate.getTime()+((ListeReprDateActivity.this.model.getConfig().getNb_jours_repr()-1)*86400*1000L));
						if(Model.isSameDay(d, maxDate))
						{
							Toast.makeText(ListeReprDateActivity.this, "Date maxi", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
							cal.add(Calendar.DAY_OF_MONTH, 1);
							d = cal.getTime();
							date = simpleDateFormat.format(d);

							updateDateLabel();

							representations = new ArrayList<Representation>();
							selected_representations = representations;
							adapter.updateList(selected_representations);
							updateMyViews();

							requestListeRepr(true);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// With no saved day, the first start asks for one; cancelling that picker closes the
		// screen.
		if(date == null && !didStartOnce)
			selectDate();

		// Later starts refresh silently, with no progress dialog and no error alerts.
		if(date != null)
			requestListeRepr(false);

		didStartOnce = true;
	}

	/**
	 * Opens the date picker at the current day, or at today when none is set, then stores the
	 * chosen day and fetches its shows.
	 */
	private void selectDate()
	{
		int year =0;
		int month =-1;
		int day=0;

		if(date != null && date.length() == 8)
		{
			try
			{
				year = Integer.valueOf(date.substring(0, 4));
				// Calendar and DatePicker count months from 0, so the month read from the string
				// is lowered by one; onDateSet adds it back.
				month = Integer.valueOf(date.substring(4, 6))-1;
				day = Integer.valueOf(date.substring(6, 8));
			}
			catch (Exception e) { }
		}

		// Any part missing or unparsed falls back to today, as the three values begin out of
		// range.
		if(year <=0 || month < 0 || day <= 0)
		{
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				final String newDate = String.format(Locale.getDefault(), "%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);

				// Picking the day already shown neither clears the list nor sends a new request.
				if(date == null || !newDate.equals(date))
				{
					date = newDate;
					updateDateLabel();

					representations = new ArrayList<Representation>();
					selected_representations = representations;
					adapter.updateList(selected_representations);
					updateMyViews();

					requestListeRepr(true);
				}
			}
		}, year, month, day);

		// When no day was ever chosen, leaving the picker by cancel or dismiss closes the screen;
		// once a day is set both listeners do nothing.
		dlg.setOnCancelListener(new OnCancelListener()
		{
			public void onCancel(DialogInterface arg0) {
				if(date == null) finish();
			}
		});

		dlg.setOnDismissListener(new OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0) {
				if(date == null) finish();
			}
		});

		DatePicker dp = dlg.getDatePicker();
		Calendar c = Calendar.getInstance();
		// Minimum is today at midnight so today stays selectable; the maximum adds nb_jours_repr
		// minus one days to it, matching the next button's limit.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		dp.setMinDate(c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, model.getConfig().getNb_jours_repr()-1);
		dp.setMaxDate(c.getTimeInMillis());

		dlg.show();
	}

	/**
	 * Lists category names from R.array.catego_names and applies the chosen one to the rows
	 * already loaded, with no new request.
	 */
	private void selectCatego()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_catego_dialog_title)
				.setItems(R.array.catego_names, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						final String[] codeArray = getResources().getStringArray(R.array.catego_codes);
						final String[] catNomsArray = getResources().getStringArray(R.array.catego_names);
						// Names and codes are parallel arrays, read by the same index.
						if(which < catNomsArray.length)
						{
							catego_title.setText(catNomsArray[which]);
							catego = codeArray[which].toString();
							selected_representations = filteredArrayList(representations);
							adapter.updateList(selected_representations);
							updateMyViews();
						}
					}
				});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks the model for the current day's shows. visibleAlert controls both the blocking progress
	 * dialog and any error dialog, so silent refreshes never interrupt the user.
	 */
	private void requestListeRepr(boolean visibleAlert)
	{
		if(date != null)
		{
			ProgressDialog dialog = null;
			if(visibleAlert)
				dialog = ProgressDialog.show(this, null, getString(R.string.connexion_in_progress), true);
			if(dialog != null)
				dialog.setCancelable(false);

			final ProgressDialog progressDialog = dialog;
			// The day is captured at request time so the callback can tell whether it is still the
			// day on screen.
			final String requestedDate = date;
			model.apiListeReprDate(date, new Model.Liste_Repr_Callback() {
				@Override
				public void onCompleted(boolean ok, ArrayList<Representation> representations) {
					if(progressDialog != null)
						dismissDialogSafely(progressDialog);
					// The response can arrive after the screen is closing, so its views are left
					// untouched. A response for a day no longer shown is ignored.
					if(!isFinishing() && !isDestroyedCompat() && requestedDate.equals(date))
					{
						if(ok)
						{
							// A reply marked ok but with no list leaves the current rows in place;
							// an internal error is shown only on visible requests.
							if(representations == null)
							{
								if(visibleAlert)
									dialogAlert(R.string.desole, R.string.error_internal, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}
									});
							}
							else
							{
								ListeReprDateActivity.this.representations = representations;
								selected_representations = filteredArrayList(ListeReprDateActivity.this.representations);
								adapter.updateList(selected_representations);
								updateMyViews();
							}
						}
						else if(visibleAlert)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ListeReprDateActivity.this);
							builder.setTitle(R.string.desole);
							builder.setMessage("Impossible de contacter le serveur de réservation. Voulez-vous réessayer ?");
							builder.setCancelable(false);
							// Retry repeats the visible request for the same day; cancel closes
							// the screen, as the user has nothing to show.
							builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									requestListeRepr(true);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									finish();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			});
		}
	}

	/**
	 * Reformats the stored yyyyMMdd day as weekday, day, month and year in French, each word
	 * capitalised, so mardi becomes Mardi. The text ends with a space, and an unparsable day
	 * leaves the label as it was.
	 */
	private void updateDateLabel()
	{
		if(date != null)
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			try {
				Date d = simpleDateFormat.parse(date);
				simpleDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH);
				String[] strings = simpleDateFormat.format(d).split(" ");
				String str = "";
				for(int i=0; i < strings.length; i++) {
					String string = strings[i];
					strings[i] = Character.toUpperCase(string.toCharArray()[0]) + string.substring(1);
					str += strings[i] + " ";
				}
				date_title.setText(str);
			} catch (ParseException e) { }
		}
		else
			date_title.setText(R.string.date_title);
	}

	/**
	 * Shows the name matching the stored category code; a code not in the array leaves the label
	 * unchanged.
	 */
	private void updateCategoLabel()
	{
		if(catego != null)
		{
			final String[] codeArray = getResources().getStringArray(R.array.catego_codes);
			final String[] catNomsArray = getResources().getStringArray(R.array.catego_names);

			for(int i=0;i < codeArray.length; i++)
			{
				if(catego.equals(codeArray[i]))
				{
					catego_title.setText(catNomsArray[i]);
					break;
				}
			}
		}
		else
			catego_title.setText(R.string.catego_title);
	}

	/**
	 * Builds a new list, never null, from the given one. Rows whose show is missing from the
	 * config are always dropped. DIVERS keeps only shows whose genre is outside
	 * Config.categoArray; any other non-empty code keeps only shows with exactly that genre; a
	 * null or empty code keeps all.
	 */
	private ArrayList<Representation> filteredArrayList(ArrayList<Representation> source)
	{
		ArrayList<Representation> array = new ArrayList<Representation>();
		if(source != null)
		{
			boolean isDivers = "DIVERS".equals(catego);
			List<String> categoArray = Arrays.asList(Config.categoArray);

			for(int i=0;i < source.size(); i++)
			{
				Representation repr = source.get(i);
				Spectacle spec = model.getConfig().getSpectacle(repr.getSpec_id());
				if(spec != null)
				{
					if(isDivers && categoArray.contains(spec.getGenre()))
						continue;
					else if(!isDivers && catego != null && catego.length() > 0 && !spec.getGenre().contentEquals(catego))
						continue;

					array.add(repr);
				}
			}
		}

		return array;
	}

	/**
	 * Switches between the list and the empty text, and writes the count into the action bar
	 * subtitle: zero, one and many each get their own wording.
	 */
	private void updateMyViews()
	{
		int count = selected_representations != null ? selected_representations.size() : 0;

		if(count > 0)
		{
			listView.setVisibility(View.VISIBLE);
			zero_repr.setVisibility(View.GONE);
		}
		else
		{
			listView.setVisibility(View.GONE);
			zero_repr.setVisibility(View.VISIBLE);
		}

		TextView subtitle_text = findViewById(R.id.subtitle_actionbar);
		if(subtitle_text != null)
		{
			if(count==0)
				subtitle_text.setText("Aucune représentation");
			else if(count==1)
				subtitle_text.setText("1 représentation");
			else
				subtitle_text.setText(count+ " représentations");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only values that are set are stored, so a restored bundle yields null for the rest, the
		// same as a fresh start.
		if(date != null)
			outState.putString("date", date);
		if(catego != null)
			outState.putString("catego", catego);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Slide out to the right, the reverse of the enter-right transition used when opening
		// other screens from here.
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/////////////////////////////////////////////////////////////////////////////////

	private class ListeRepresentationsAdapter extends BaseAdapter
	{
		/**
		 * Feeds the list with rows built from a private copy of the representations; updateList
		 * replaces that copy and refreshes the list.
		 */
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Representation> list;
		private ImageLoader imageLoader;


		ListeRepresentationsAdapter(Context context, final ArrayList<Representation> repr)
		{
			super();
			this.context = context;
			// The copy keeps later changes to the activity's lists from reaching the adapter until
			// updateList is called.
			this.list = (repr != null) ? new ArrayList<>(repr) : null;
			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		@Override
		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public Representation getItem(int position)
		{
			return list != null && position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// Returns the show id, or 0 for a position past the end of the list.
			return list != null && position < list.size() ? list.get(position).getId() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder viewHolder;
			// A new row is inflated and its views cached in a ViewHolder kept in the tag; a
			// recycled row reuses the holder, so every view must be set again below.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_repr_spec, null);

				viewHolder = new ViewHolder();
				viewHolder.picto                 			= convertView.findViewById(R.id.picto);
				viewHolder.title               			= convertView.findViewById(R.id.title);
				viewHolder.description  			   	= convertView.findViewById(R.id.description);

				viewHolder.heure_repr  			= convertView.findViewById(R.id.heure_repr);
				viewHolder.dispo_repr  				= convertView.findViewById(R.id.dispo_repr);
				viewHolder.resa_button  			= convertView.findViewById(R.id.resa_button);
				viewHolder.formule_repr          	= convertView.findViewById(R.id.formule_repr);

				viewHolder.star1       	= convertView.findViewById(R.id.star1);
				viewHolder.star2       	= convertView.findViewById(R.id.star2);
				viewHolder.star3      	= convertView.findViewById(R.id.star3);
				viewHolder.star4	      	= convertView.findViewById(R.id.star4);
				viewHolder.star5    	= convertView.findViewById(R.id.star5);
				viewHolder.nb_notes    			= convertView.findViewById(R.id.nb_notes);

				viewHolder.follow_button    	= convertView.findViewById(R.id.follow_button);

				convertView.setTag(viewHolder);
			} else
			{
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Representation repr = list.get(position);

			viewHolder.heure_repr.setText(repr.getHeure());

			final Spectacle spectacle = ListeReprDateActivity.this.model.getConfig().getSpectacle(repr.getSpec_id());
			final String image_url = spectacle.getImage();

			if(image_url != null && image_url.length() > 0)
			{
				// Clears any bitmap left from the recycled row before handing the view to
				// imageLoader.
				viewHolder.picto.setImageBitmap(null);
				imageLoader.DisplayImage(spectacle.getImage(), viewHolder.picto, false);
			}
			else
				viewHolder.picto.setImageResource(R.drawable.non_dispo);

			viewHolder.picto.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(ListeReprDateActivity.this, DetailSpectacleActivity.class);
					i.putExtra("detail_spectacle", spectacle.getId());
					i.putExtra("fromTheatre", false);
					startActivity(i);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			});

			viewHolder.title.setText(spectacle.getTitre());

			viewHolder.description.setText(spectacle.getGenre_etendu(context));

			final double note = spectacle.getNote();

			// Each star n is grey below n − 0.5, half from n − 0.5 up to n, and full from n
			// upward. A note of 2.7 gives two full stars, a half third star and two grey ones.
			if( note < 0.5 )
				viewHolder.star1.setImageResource(R.drawable.stargrey);
			else if( note >= 0.5 && note < 1.0 )
				viewHolder.star1.setImageResource(R.drawable.starhalf);
			else
				viewHolder.star1.setImageResource(R.drawable.star);

			if( note < 1.5 )
				viewHolder.star2.setImageResource(R.drawable.stargrey);
			else if( note >= 1.5 && note < 2.0 )
				viewHolder.star2.setImageResource(R.drawable.starhalf);
			else
				viewHolder.star2.setImageResource(R.drawable.star);

			if( note < 2.5 )
				viewHolder.star3.setImageResource(R.drawable.stargrey);
			else if( note >= 2.5 && note < 3.0 )
				viewHolder.star3.setImageResource(R.drawable.starhalf);
			else
				viewHolder.star3.setImageResource(R.drawable.star);

			if( note < 3.5 )
				viewHolder.star4.setImageResource(R.drawable.stargrey);
			else if( note >= 3.5 && note < 4.0 )
				viewHolder.star4.setImageResource(R.drawable.starhalf);
			else
				viewHolder.star4.setImageResource(R.drawable.star);

			if( note < 4.5 )
				viewHolder.star5.setImageResource(R.drawable.stargrey);
			else if( note >= 4.5 && note < 5.0 )
				viewHolder.star5.setImageResource(R.drawable.starhalf);
			else
				viewHolder.star5.setImageResource(R.drawable.star);

			// The vote count shows in brackets only when there is at least one vote.
			viewHolder.nb_notes.setText(spectacle.getNb_votes() > 0 ? "("+spectacle.getNb_votes()+")" : "");

			// With no original formula, or one equal to the current formula, only the current one
			// is shown; otherwise the original comes first, struck through in grey, followed by
			// the current one.
			if("".equals(repr.getFormule()) || "".equals(repr.getForigin()) || repr.getFormule().equals(repr.getForigin()))
			{
				viewHolder.formule_repr.setText(repr.getFormuleLongue());
			}
			else
			{
				String forigineLong = repr.getForiginLongue();
				SpannableString spanString = new SpannableString(  forigineLong + " " +  repr.getFormuleLongue() );
				spanString.setSpan(new StrikethroughSpan(), 0, forigineLong.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE  );
				spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forigineLong.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.formule_repr.setText(spanString);
			}

			// A red cross marks any show that cannot be booked; a non-empty availability text is
			// shown in orange; otherwise a green tick, where U+FE0E asks for the text form rather
			// than an emoji.
			if(repr.isComplet() || repr.isCloture() || repr.isAnnulee() || repr.isSans_condition() || "Complet".equals(repr.getTexte_dispo()))
			{
				viewHolder.dispo_repr.setText("✘");
				viewHolder.dispo_repr.setTextColor(Color.RED);
			}
			else if(repr.getTexte_dispo().length() > 0)
			{
				viewHolder.dispo_repr.setText(repr.getTexte_dispo());
				viewHolder.dispo_repr.setTextColor(0xFFFF8000);
			}
			else
			{
				viewHolder.dispo_repr.setText("\u2714\ufe0e");
				viewHolder.dispo_repr.setTextColor(0xFF55AB55);
			}


			// The follow toggle appears only for a complete show that is not closed, cancelled,
			// without conditions or coming soon. Full opacity with a tint marks a show already
			// followed, 0.3 opacity one that is not.
			if(!repr.isComplet() || repr.isCloture() || repr.isAnnulee() || repr.isSans_condition() || repr.isBientot())
			{
				viewHolder.follow_button.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.follow_button.setVisibility(View.VISIBLE);
				if(model.isReprFavorite(repr)) {
					viewHolder.follow_button.setAlpha(1.0f);
					viewHolder.follow_button.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
				}
				else {
					viewHolder.follow_button.setAlpha(0.3f);
					viewHolder.follow_button.setColorFilter(null);
				}

				viewHolder.follow_button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view) {
						// The followed state is read again at click time, so the dialog and the
						// request match the current state rather than the state when the row was
						// drawn.
						final boolean isFav = model.isReprFavorite(repr);
						AlertDialog.Builder builder = new AlertDialog.Builder(ListeReprDateActivity.this);
						builder.setTitle("CONFIRMEZ");
						if(isFav)
							builder.setMessage("Ne plus me prévenir ?");
						else
							builder.setMessage("Me prévenir en cas de disponibilité ?");
						builder.setCancelable(true);
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if(isFav)
								{
									final ProgressDialog progressDialog = ProgressDialog.show(ListeReprDateActivity.this, null, getString(R.string.connexion_in_progress), true);
									progressDialog.setCancelable(false);
									// On success the toggle is dimmed in place without redrawing
									// the list. On failure a server message comes first, then an
									// internal error, then a connection error.
									model.apiDeleteReprFav(repr, new Model.OK_Callback() {
										@Override
										public void onCompleted(boolean internalError, boolean ok, String message, boolean retry) {
											dismissDialogSafely(progressDialog);
											if(!isFinishing() && !isDestroyedCompat())
											{
												if(ok)
												{
													viewHolder.follow_button.setAlpha(0.3f);
													viewHolder.follow_button.setColorFilter(null);
												}
												else if(message != null && message.length() > 0)
													dialogAlert( getString(R.string.desole), message );
												else if(internalError)
													dialogAlert( R.string.desole, R.string.error_internal );
												else
													dialogAlert( R.string.desole, R.string.error_connection );
											}
										}
									});
								}
								else
								{
									final ProgressDialog progressDialog = ProgressDialog.show(ListeReprDateActivity.this, null, getString(R.string.connexion_in_progress), true);
									progressDialog.setCancelable(false);
									// Same flow as removal, but a success brightens and tints the
									// toggle.
									model.apiAddReprFav(repr, new Model.OK_Callback() {
										@Override
										public void onCompleted(boolean internalError, boolean ok, String message, boolean retry) {
											dismissDialogSafely(progressDialog);
											if(!isFinishing() && !isDestroyedCompat())
											{
												if(ok)
												{
													viewHolder.follow_button.setAlpha(1.0f);
													viewHolder.follow_button.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
												}
												else if(message != null && message.length() > 0)
													dialogAlert( getString(R.string.desole), message );
												else if(internalError)
													dialogAlert( R.string.desole, R.string.error_internal );
												else
													dialogAlert( R.string.desole, R.string.error_connection );
											}
										}
									});
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			// The first matching status sets the booking button: cancelled, without conditions,
			// closed, coming soon, complete, direct call, then bookable. Every branch except
			// bookable clears the click listener, so a recycled row cannot keep one from another
			// show.
			if(repr.isAnnulee())
			{
				viewHolder.resa_button.setText(R.string.ANNULE);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if(repr.isSans_condition())
			{
				viewHolder.resa_button.setText(R.string.NONDISPO);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if(repr.isCloture())
			{
				viewHolder.resa_button.setText(R.string.CLOTURE);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if(repr.isBientot())
			{
				viewHolder.resa_button.setText(R.string.BIENTOT);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if(repr.isComplet())
			{
				viewHolder.resa_button.setText(R.string.COMPLET);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_red_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if((spectacle != null && spectacle.isDirect()) || repr.isAppel_direct())
			{
				viewHolder.resa_button.setText(R.string.APPELER);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}
			else if(spectacle != null && !spectacle.isHide_resa())
			{
				viewHolder.resa_button.setText(R.string.RESERVER);
				viewHolder.resa_button.setBackgroundResource(R.drawable.green_button_background_drawable);
				viewHolder.resa_button.setTextColor(ContextCompat.getColorStateList(context, R.color.white_black_text_color));
				viewHolder.resa_button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent i = new Intent(ListeReprDateActivity.this, EditReservationActivity.class);
						i.putExtra("repr_parcel", repr);
						i.putExtra("spec_id", spectacle.getId());
						startActivity(i);
						overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
					}
				});
			}
			else
			{
				viewHolder.resa_button.setText(R.string.RESERVER);
				viewHolder.resa_button.setBackgroundResource(R.drawable.disabled_gray_button_background_drawable);
				viewHolder.resa_button.setTextColor(0xFFFFFFFF);
				viewHolder.resa_button.setOnClickListener(null);
			}

			return convertView;
		}

		private class ViewHolder
		{
			/**
			 * Cached row views, found once when the row is inflated.
			 */
			ImageView picto;
			TextView title;
			TextView description;
			TextView heure_repr;
			TextView dispo_repr;
			TextView resa_button;
			TextView formule_repr;

			ImageView star1;
			ImageView star2;
			ImageView star3;
			ImageView star4;
			ImageView star5;

			TextView nb_notes;

			ImageView follow_button;
		}

		/**
		 * Copies the given list, or keeps null, which makes getCount return 0, then has the list
		 * redraw its rows.
		 */
		private void updateList(ArrayList<Representation> repr)
		{
			list = (repr != null) ? new ArrayList<>(repr) : null;
			notifyDataSetChanged();
		}
	}
}
