/*
 * Shows the app's shows (Spectacle) in a list that can be filtered by title and by category, with
 * a search bar that slides away as the list scrolls down and comes back as it scrolls up. Every
 * filter change, and every "tatouvu_config_updated" broadcast, takes the same path: query the
 * inherited model's config with the current category and search text, hand the result to the
 * adapter, then recount the rows for the subtitle and the empty-list label. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so each view has at most one
 * registration. Search visibility, focus and the previous scroll position are shared fields that
 * the listeners below read and update.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeSpectaclesFragment extends ParentFragment
{
	private LinearLayout lay_sersh;
	private EditText search;
	/**
	 * Whether the search bar is shown; set only in onCreate, so a hidden bar stays hidden when the
	 * view is rebuilt for the same fragment instance.
	 */
	private boolean isSearchVisible;
	private ListView listView;
	/**
	 * First visible list position from the previous scroll callback; the sign of the difference
	 * with the new one gives the scroll direction.
	 */
	private int last_item_position;
	private ListSpectaclesAdapter adapter;
	private Button cancell;
	/**
	 * While true, scrolling neither hides nor shows the search bar, and last_item_position is not
	 * updated.
	 */
	private boolean hasfocusEditText;
	/**
	 * Header height in pixels, computed once from 130 density-independent units, e.g. density 2.0
	 * gives 260.
	 */
	private int height_layout_editText;
	private TextView catego_title;
	/**
	 * Selected category code; null until the user picks one, and passed as-is to the config
	 * filter.
	 */
	private String catego = null;
	private TextView zero_spec;
	private BroadcastReceiver configUpdatedReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isSearchVisible = true;
		height_layout_editText = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater,container,savedInstanceState);
		
		View view = inflater.inflate(R.layout.list_spectacle, container, false);
		
		actionbar_setTitle(view,getString(R.string.menu_item_spec));
		
		listView = (ListView) view.findViewById(R.id.listsp);
		lay_sersh = (LinearLayout) view.findViewById(R.id.lay_sersh);
		search = (EditText) view.findViewById(R.id.sersh);
		cancell = (Button) view.findViewById(R.id.cancell);
		catego_title = (TextView)view.findViewById(R.id.catego_title);
		zero_spec = (TextView)view.findViewById(R.id.zero_spec);
		
		// Zero means not yet computed; the value is kept across view recreations.
		if (height_layout_editText == 0)
			height_layout_editText = (int)(130*getScreenDensity());	
		
		// Header
		LinearLayout headerLayout = new LinearLayout(getActivity());
		// Width -1 is MATCH_PARENT; the empty, non-selectable header takes the top of the list,
		// and because it counts as an adapter position, updateInterface subtracts it. It is added
		// before setAdapter, which older platform versions require.
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(-1, height_layout_editText));
		listView.addHeaderView(headerLayout,null,false);	
		
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1){}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int totalVisibleItem, int totalItemCount)
			{
				if (!hasfocusEditText)
				{
				   // Scrolling down hides the bar, e.g. previous first item 3, now 5: difference 2
				   // > 0. The cancel button being hidden means the search field has no focus.
				   if (isSearchVisible && cancell.getVisibility()==View.GONE && firstVisibleItem - last_item_position > 0)
				   {
					   Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_up);
					   lay_sersh.setAnimation(animation);
					   lay_sersh.setVisibility(View.GONE);
					   isSearchVisible = false;
				   }
				   else if (!isSearchVisible && firstVisibleItem - last_item_position < 0 && cancell.getVisibility()==View.GONE)
				   {
					   lay_sersh.setVisibility(View.VISIBLE);
					   Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_down);
					   lay_sersh.setAnimation(animation);
					   isSearchVisible = true;
					   search.clearFocus();
				   }
				   // Only updated when the search field has no focus, so the first scroll after
				   // focus is lost compares against the position saved before it.
				   last_item_position = firstVisibleItem;
				}
			}
		});
		
		cancell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancell();
			}
		});
		
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0)
			{
				if (adapter!=null)
				{
					// Each keystroke re-queries the full config rather than narrowing the
					// adapter's current list, so deleting characters widens the results again.
					ArrayList<Spectacle> tempSpectacles = model.getConfig().getSpectaclesByCategoAndTitle(catego,arg0.toString());
					adapter.updateList(tempSpectacles);
					updateInterface();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		});
		
		search.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The cancel button's visibility doubles as the focus signal that onScroll checks.
				if (hasFocus)
                   cancell.setVisibility(View.VISIBLE);
		       else
		           cancell.setVisibility(View.GONE);           	
				hasfocusEditText = hasFocus;
			}
		});
	  
		search.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
		        // Enter is consumed so it has no further effect; filtering already happens on
		        // every text change.
		        if (keyCode == KeyEvent.KEYCODE_ENTER)
		        	return true;
		        else
		        	return false;
			}
		});

		search.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
			    // The keyboard's search action is consumed and does nothing more, for the same
			    // reason.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH)
			    	return true;
			    else    
			        return false;
			}
		});

		TextView date_button = (TextView) view.findViewById(R.id.date_button);
		date_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Listing by date needs a logged-in user; otherwise only an alert is shown.
				if (model.getUser()==null)
				{
	        		dialogAlert(R.string.date_title,R.string.alert_date_account);
				}
				else
				{
					Intent toRepr = new Intent(getActivity(),ListeReprDateActivity.class);
					startActivity(toRepr);
					getActivity().overridePendingTransition(R.anim.activity_enter_right,R.anim.activity_out_left);
				}
			}
		});
		
		TextView catego_button = (TextView) view.findViewById(R.id.catego_button);
		catego_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setTitle(R.string.select_catego_dialog_title).setItems(R.array.catego_names, new DialogInterface.OnClickListener()
		             {
		                 public void onClick(DialogInterface dialog, int which)
		                 {
		                 	// Names and codes are read as parallel arrays: the choice at index
		                 	// which shows names[which] and stores codes[which], e.g. which 2 uses
		                 	// entry 2 of both.
		                 	String []catego_codes = getResources().getStringArray(R.array.catego_codes);
		                 	String []catego_names = getResources().getStringArray(R.array.catego_names);
		                 	// Skips any index outside the names array, so the codes array must be
		                 	// at least as long.
		                 	if (which<catego_names.length)
		                 	{
		                 		catego_title.setText(catego_names[which]);
		                 		catego = catego_codes[which].toString();

								if (adapter!=null)
								{
									// Combines the new category with the text already in the
									// search field.
									ArrayList<Spectacle> tempSpectacles = model.getConfig().getSpectaclesByCategoAndTitle(catego,search.getText().toString());
									adapter.updateList(tempSpectacles);
									updateInterface();
								}
		                 	}
		                 }
		        });
		          
		        builder.setCancelable(true);
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		          {
		         	 // Cancel does nothing beyond dismissing the dialog; the category is
		         	 // unchanged.
		         	 public void onClick(DialogInterface dialog, int which){}
		          });
		          AlertDialog alert = builder.create();
		          alert.show();
			}
		});
		
		// Starts with every show, unfiltered, even if a category or text is still set from an
		// earlier view.
		adapter = new ListSpectaclesAdapter(getActivity(),model.getConfig().getSpectacles());
		
		listView.setAdapter(adapter);
		// The adapter also handles clicks; positions here include the header.
		listView.setOnItemClickListener(adapter);
		
		// Passes the inflated view because getView() stays null until onCreateView returns.
		updateInterface(view);
		
		// Restores the hidden state the bar had when the previous view was destroyed.
		if (!isSearchVisible)
			lay_sersh.setVisibility(View.GONE);
		// The new search field starts without a focus event, so the flag from the old view is
		// cleared.
		hasfocusEditText = false;

		// Register for configuration updates
		if (configUpdatedReceiver == null) {
			configUpdatedReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Guard: Only act if Fragment is still attached to Activity
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapter!=null) {
									ArrayList<Spectacle> tempSpectacles = model.getConfig().getSpectaclesByCategoAndTitle(catego,search.getText().toString());
									adapter.updateList(tempSpectacles);
									updateInterface();
								}
							}
						});
					}
				}
			};
			IntentFilter intFilt = new IntentFilter("tatouvu_config_updated");
	        // Registered on the activity with RECEIVER_NOT_EXPORTED, so broadcasts from other apps
	        // are not delivered.
	        ContextCompat.registerReceiver(getActivity(), configUpdatedReceiver, intFilt, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		return view;
	}

	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public void onStop ()
	{
		super.onStop();
	}

	/**
	 * Clearing the text fires afterTextChanged, which reloads the list for the category alone;
	 * clearing focus hides the cancel button through the focus listener.
	 */
	private void cancell()
	{
		search.setText("");
		search.clearFocus();
      	if(isAdded())
      		hideKeyboard();
	}

	@Override
	public void onDestroyView()
	{
		
		// Unregister receiver
		if (configUpdatedReceiver != null){
			// Unregisters from the activity it was registered with; nulling the field lets the
			// next onCreateView register again.
			getActivity().unregisterReceiver(configUpdatedReceiver);
			configUpdatedReceiver =null;
		}
		
		super.onDestroyView();
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void scrollToTop()
	{
		// Position 0 is the header spacer, so this scrolls to the very top.
		listView.smoothScrollToPosition(0);
	}

	private void updateInterface()
	{
		// Skips the refresh when there is no view, either before creation finishes or after
		// destruction.
		if (getView()!=null)
			updateInterface(getView());
	}

	private void updateInterface(View view)
	{
		// listView.getAdapter() returns the header-wrapped adapter, e.g. 5 shows plus 1 header
		// gives 6, minus 1 gives 5.
		int countSpec = listView.getAdapter().getCount()-listView.getHeaderViewsCount();
		
		// The empty-list label is shown only when no show matches.
		zero_spec.setVisibility(countSpec > 0 ? View.GONE : View.VISIBLE);
		
		if (countSpec == 0)
			actionbar_setSubtitle(view,"");
		else if (countSpec == 1)
			actionbar_setSubtitle(view,"1 spectacle");
		else
			actionbar_setSubtitle(view,countSpec + " spectacles");
	}
	
    /**
     * Binds shows to rows and opens the detail screen when a row is tapped.
     */
    private class ListSpectaclesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
       private Context context;
       private LayoutInflater inflater;
       private ArrayList<Spectacle> list;
       private ImageLoader imageLoader;
       
       ListSpectaclesAdapter(Context context,ArrayList<Spectacle> list)
       {     	   
    	 this.context = context;
    	 inflater = LayoutInflater.from(context);
    	 // Keeps its own copy, so later changes to the caller's list don't reach the adapter
    	 // unless updateList is called; a null list gives a count of zero.
    	 this.list = (list!=null ? new ArrayList<>(list) : null);
    	 imageLoader = new ImageLoader(context);
       }

	   @Override
	   public int getCount(){return (list!=null ? list.size() : 0);}

	   /**
	    * Positions past the end return null instead of throwing.
	    */
	   @Override
       public Spectacle getItem(int position){return (list!=null && position<list.size() ? list.get(position) : null);}

	   @Override
       public long getItemId(int position){return (list!=null && position<list.size() ? list.get(position).getId() : 0);}

	   @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
		   ViewHolder holder;
		   
           // Reuses recycled rows and their cached holders instead of looking up the views again.
           if (convertView == null)
           {
               convertView = inflater.inflate(R.layout.item_spectacles,null);
                
               holder = new ViewHolder();
               holder.layout = (RelativeLayout) convertView.findViewById(R.id.relatif);
               holder.picto = (ImageView) convertView.findViewById(R.id.picto);
               holder.title = (TextView) convertView.findViewById(R.id.title);
               holder.description = (TextView) convertView.findViewById(R.id.description);
               holder.periode = (TextView) convertView.findViewById(R.id.periode);
               holder.star1 = (ImageView)convertView.findViewById(R.id.star1);
               holder.star2 = (ImageView)convertView.findViewById(R.id.star2);
               holder.star3 = (ImageView)convertView.findViewById(R.id.star3);
               holder.star4 = (ImageView)convertView.findViewById(R.id.star4);
               holder.star5 = (ImageView)convertView.findViewById(R.id.star5);
               holder.nb_notes = (TextView) convertView.findViewById(R.id.nb_notes);    
               
               convertView.setTag(holder);
           }
           else 
               holder = (ViewHolder) convertView.getTag();

           // Safe without a null check because the list view only asks for positions below
           // getCount, which is zero for a null list.
           Spectacle spectacle = list.get(position);

       	   holder.title.setText(spectacle.getTitre());
           holder.description.setText(spectacle.getGenre_etendu(context));
           
    	   if (spectacle.getImage()!=null && spectacle.getImage().length()>0)
           {
    		   // Clears a recycled row's old picture before the loader fills in the new one.
    		   holder.picto.setImageBitmap(null);
    		   imageLoader.DisplayImage(spectacle.getImage(), holder.picto,false);
           } 
    	   else
        	   holder.picto.setImageResource(R.drawable.non_dispo);

    	   RelativeLayout.LayoutParams layoutParams;
           layoutParams = (RelativeLayout.LayoutParams)holder.layout.getLayoutParams();
           // Resets the row height to wrap content, so a reused row does not keep a height set
           // elsewhere.
           if (layoutParams!=null)
           {
        	   if (layoutParams.height!=ViewGroup.LayoutParams.WRAP_CONTENT)
                   layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
           }

           // The period text differs depending on whether a user is logged in.
           holder.periode.setText(spectacle.getPeriode(model.getUser()!=null));
           
           // Star k is grey below k-0.5, half from k-0.5 up to k, and full from k on, e.g. 3.7
           // gives three full stars, a half fourth and a grey fifth.
           double note = spectacle.getNote(); 
           if (note < 0.5) 
        	   holder.star1.setImageResource(R.drawable.stargrey);
           else if (note >= 0.5 && note < 1)
        	   holder.star1.setImageResource(R.drawable.starhalf);
           else
        	   holder.star1.setImageResource(R.drawable.star);

           if (note < 1.5) 
        	   holder.star2.setImageResource(R.drawable.stargrey);
           else
        	   if (note >= 1.5 && note < 2)
            	   holder.star2.setImageResource(R.drawable.starhalf);
               else
            	   holder.star2.setImageResource(R.drawable.star);
           
           if (note < 2.5) 
        	   holder.star3.setImageResource(R.drawable.stargrey);
           else
        	   if (note >= 2.5 && note < 3) 
        		 holder.star3.setImageResource(R.drawable.starhalf);
        	   else
        		 holder.star3.setImageResource(R.drawable.star);

           if (note < 3.5) 
        	   holder.star4.setImageResource(R.drawable.stargrey);
           else
        	   if (note >= 3.5 && note < 4) 
        		 holder.star4.setImageResource(R.drawable.starhalf);
        	   else
        		 holder.star4.setImageResource(R.drawable.star);
           
           if (note < 4.5) 
        	   holder.star5.setImageResource(R.drawable.stargrey);
           else
        	   if (note >= 4.5 && note < 5) 
        		 holder.star5.setImageResource(R.drawable.starhalf);
        	   else
        		 holder.star5.setImageResource(R.drawable.star);
           
           // The vote count appears in parentheses only when there is at least one vote.
           holder.nb_notes.setText((spectacle.getNb_votes()>0 ? "(" + spectacle.getNb_votes() + ")" : ""));  
           
           return convertView;
       }

	   /**
	    * getCount reads the new list at once, so callers can recount rows right after this call.
	    */
	   private void updateList(ArrayList<Spectacle> list)
       {
    	  this.list = (list!=null ? new ArrayList<>(list) : null);
    	  notifyDataSetChanged();
       }

       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id)
       {
		   // Ignores taps that arrive after the fragment has been detached.
		   if(isAdded()) {
			   // Reads through the header-wrapped adapter, so position needs no header offset; the
			   // header's item is null and is skipped.
			   Spectacle spectacle = (Spectacle) parent.getAdapter().getItem(position);
			   if (spectacle != null) {
				   Intent toDetail = new Intent(getActivity(), DetailSpectacleActivity.class);
				   toDetail.putExtra("detail_spectacle", spectacle.getId());
				   startActivity(toDetail);
				   getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			   }
		   }
       }
       
       /**
        * Child views of a row, found once at inflation and kept in the row's tag.
        */
       private class ViewHolder 
       {
           RelativeLayout layout;
           TextView title;
           ImageView picto;
           TextView description;
           TextView periode;
           ImageView star1;
           ImageView star2;
           ImageView star3;
           ImageView star4;
           ImageView star5;
           TextView nb_notes;
       }
    }
}
