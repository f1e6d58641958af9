/*
 * Shows the search results as a list of shows, with a count subtitle and an empty-state text.
 * onCreate reads integer ids from the saved state or else from the launching Intent, and turns
 * each id into a Spectacle through the model's config. The resulting list goes to an inner adapter
 * that copies it, fills recycled rows with picture, period and star rating, and opens the detail
 * screen when a row is clicked. Only the id list is saved with the instance state, so a recreated
 * activity repeats the lookups.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeSpecRechercheActivity extends ParentActivity
{	
	/**
	 * Same key for the Intent extra and the saved-state bundle, so a first launch and a restore
	 * read the ids the same way.
	 */
	public static final String EXTRA_ARRAY_ID = "spec_ids";
	
	private ListView listView;	
	private TextView zero_spec;
	
	/** arraylist des spectacles à afficher, null si aucune liste d'identifiants n'a été reçue */
	private ArrayList<Spectacle> spectacles = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Saved state wins over the Intent; if neither holds a list, spectacles stays null and the
        // empty-state text is shown.
        ArrayList<Integer> ids = null;
        // Recuperation des identifiants (etat sauvegarde ou intent)
        if ( savedInstanceState != null ) 
        {
        	ids = savedInstanceState.getIntegerArrayList(EXTRA_ARRAY_ID);
        } 
        else 
        {
            Intent intent = getIntent();
            ids = intent.getIntegerArrayListExtra(EXTRA_ARRAY_ID);
        }
        if(ids != null) 
        {
        	spectacles = new ArrayList<Spectacle>();
        	
        	// Ids whose lookup returns null are skipped and duplicates are kept, e.g. ids [3, 3,
        	// 9] with 9 unknown gives two rows for show 3.
        	for (Integer id : ids) 
        	{
        		Spectacle spectacle = model.getConfig().getSpectacle(id);
				if(spectacle != null)
				{
					spectacles.add(spectacle);
				}
			}
        }
        // The layout must be set before the findViewById calls, and updateMyViews needs zero_spec
        // already assigned.
        setContentView(R.layout.list_spec_recherche);
        actionbar_SetTitle(R.string.recherche_resultat);
        actionbar_ShowBackButton();
        zero_spec = (TextView)findViewById(R.id.zero_spec);
        listView = (ListView)findViewById(R.id.list_spec);

    	ListeSpectaclesAdapter adapterSpec = new ListeSpectaclesAdapter(this, spectacles);
    	listView.setAdapter(adapterSpec);
    	// The adapter is also the click listener, so clicks resolve positions against the
    	// adapter's own copy of the list.
    	listView.setOnItemClickListener(adapterSpec);
    	updateMyViews();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * A null list counts as zero shows; the subtitle view is looked up each time and skipped when
	 * the layout lacks it, and its text picks singular or plural from the count.
	 */
	private void updateMyViews()
	{
		// ajuster l'affichage par rapport aux spectacles
    	int nb_spectacles = (spectacles != null ? spectacles.size():0);

    	if(nb_spectacles > 0)
    	{
    		zero_spec.setVisibility(View.GONE);
    	}
    	else
    	{
    		zero_spec.setVisibility(View.VISIBLE);
    	}
    	
    	/* Affichage du sous-titre sous la barre du haut (nombre de spectacles) */
    	TextView subtitle = (TextView)findViewById(R.id.subtitle_actionbar);
    	if(subtitle != null)
    	{    		
    		if(nb_spectacles == 0)
    			subtitle.setText("Aucun spectacle");
    		else if(nb_spectacles == 1)
    			subtitle.setText("1 spectacle");
    		else
    			subtitle.setText(nb_spectacles + " spectacles");
    	}
	}
	
	@Override
    protected void onSaveInstanceState (Bundle outState) 
    {	    	
        super.onSaveInstanceState(outState);
        // Stores the ids from the original Intent, not the resolved shows; if the Intent had no
        // such extra, null is stored and the next restore shows the empty state.
        outState.putIntegerArrayList(EXTRA_ARRAY_ID, getIntent().getIntegerArrayListExtra(EXTRA_ARRAY_ID));
    }

	@Override
	public void finish()
	{
		super.finish();
        // Animation de sortie lors de la fermeture de l'activité
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	}
	
	private class ListeSpectaclesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Spectacle> list;
		private ImageLoader imageLoader;

		ListeSpectaclesAdapter(Context context, ArrayList<Spectacle> list) 
		{
			this.context = context;
			// Copies the list so that later changes to the caller's list leave the rows alone
			// until updateList is called.
			this.list = list != null ? new ArrayList<Spectacle>(list):null;
			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}
		
		public int getCount() 
		{
			return list != null ? list.size():0;
		}

		public Spectacle getItem(int position) 
		{
			// Returns null when there is no list or the position is at or past the end, which
			// onItemClick relies on.
			return (list != null && position < list.size() ? list.get(position):null);
		}
		
		public long getItemId(int position) 
		{
			// Falls back to id 0 in the same cases where getItem returns null.
			return (list != null && position < list.size() ? list.get(position).getId():0);
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			ViewHolder holder;
			
	        // A view is not recycled : create it
	        if (convertView == null) 
	        {
	            convertView = inflater.inflate(R.layout.item_spectacles, null);

	            holder = new ViewHolder();
	            holder.title = (TextView)convertView.findViewById(R.id.title);
	            holder.description = (TextView)convertView.findViewById(R.id.description);
	            holder.picto = (ImageView)convertView.findViewById(R.id.picto);
	            holder.periode = (TextView)convertView.findViewById(R.id.periode);
	            holder.star1 = (ImageView)convertView.findViewById(R.id.star1);
	            holder.star2 = (ImageView)convertView.findViewById(R.id.star2);
	            holder.star3 = (ImageView)convertView.findViewById(R.id.star3);
	            holder.star4 = (ImageView)convertView.findViewById(R.id.star4);
	            holder.star5 = (ImageView)convertView.findViewById(R.id.star5);
		    	holder.nb_notes = (TextView)convertView.findViewById(R.id.nb_notes);
	            // The holder rides on the view's tag so recycled rows skip the findViewById
	            // lookups.
	            convertView.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // No null check here: with a null list getCount returns 0, so getView is not reached.
	        Spectacle spectacle = list.get(position);
            holder.title.setText(spectacle.getTitre());
            holder.description.setText(spectacle.getGenre_etendu(context));
            
        	if(spectacle.getImage() != null && spectacle.getImage().length() > 0)
        	{
            	// The recycled row's old bitmap is cleared before the loader fills it, so a
            	// previous show's picture does not linger; a null or empty image path uses the
            	// placeholder instead.
            	holder.picto.setImageBitmap(null);
            	imageLoader.DisplayImage(spectacle.getImage(), holder.picto, false);
        	}
        	else
        	{
            	holder.picto.setImageResource(R.drawable.non_dispo);
        	}
	        	
        	// getPeriode is told whether the model currently has a user.
        	holder.periode.setText(spectacle.getPeriode(ListeSpecRechercheActivity.this.model.getUser() != null));
	        
        	// Star k is full when note ≥ k, half when note is in [k−0.5, k), grey below; e.g. note
        	// 3.7 gives stars 1–3 full, star 4 half, star 5 grey.
        	double note = spectacle.getNote();
	        // détermination des étoiles à afficher à partir du score
	    	if(note < 0.5)
	    		holder.star1.setImageResource(R.drawable.stargrey);
	    	else if(note >= 0.5 && note < 1.0)
	    		holder.star1.setImageResource(R.drawable.starhalf);
	    	else
	    		holder.star1.setImageResource(R.drawable.star);
	    	if(note < 1.5)
	    		holder.star2.setImageResource(R.drawable.stargrey);
	    	else if(note >= 1.5 && note < 2.0)
	    		holder.star2.setImageResource(R.drawable.starhalf);
	    	else
	    		holder.star2.setImageResource(R.drawable.star);	
	    	if(note < 2.5)
	    		holder.star3.setImageResource(R.drawable.stargrey);
	    	else if(note >= 2.5 && note < 3.0)
	    		holder.star3.setImageResource(R.drawable.starhalf);
	    	else
	    		holder.star3.setImageResource(R.drawable.star);	  
	    	if(note < 3.5)
	    		holder.star4.setImageResource(R.drawable.stargrey);
	    	else if(note >= 3.5 && note < 4.0)
	    		holder.star4.setImageResource(R.drawable.starhalf);
	    	else
	    		holder.star4.setImageResource(R.drawable.star);	
	    	if(note < 4.5)
	    		holder.star5.setImageResource(R.drawable.stargrey);
	    	else if(note >= 4.5 && note < 5.0)
	    		holder.star5.setImageResource(R.drawable.starhalf);
	    	else
	    		holder.star5.setImageResource(R.drawable.star);	   	  	
	    	
        	// The vote count is shown in parentheses only when positive, e.g. "(12)", and is
        	// cleared otherwise so recycled rows lose stale counts.
        	holder.nb_notes.setText(spectacle.getNb_votes() > 0 ? "("+spectacle.getNb_votes()+")" : "");
	    	
	        return convertView;
		}

		/** mise a jour de la liste d'éléments à afficher */
		@SuppressWarnings("unused")
		private void updateList(ArrayList<Spectacle> list)
		{
	    	// Same copy rule as the constructor; notifyDataSetChanged makes the ListView call
	    	// getCount and getView again.
	    	this.list = list != null ? new ArrayList<Spectacle>(list):null;
	    	notifyDataSetChanged();
		}

	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Spectacle spectacle = getItem(position);				
			if(spectacle != null)
			{
	    		Intent intent = new Intent(ListeSpecRechercheActivity.this, DetailSpectacleActivity.class);
	    		// The detail screen receives the show id under the key "detail_spectacle".
	    		intent.putExtra("detail_spectacle", spectacle.getId());
	    		startActivity(intent);
	    		// Runs after startActivity so the opening slides to the right, the mirror of the
	    		// exit animation in finish.
	    		overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			}			
		}	    
	    
	    /**
	     * Holds one row's child views, filled once when the row is inflated.
	     */
	    private class ViewHolder 
	    {
	        TextView title;
	        TextView description;
	        TextView periode;
	        ImageView picto;
	        ImageView star1;
	        ImageView star2;
	        ImageView star3;
	        ImageView star4;
	        ImageView star5;
	    	TextView nb_notes;
	    }
	}

}
