/*
 * Shows newly added shows grouped under the date they were added, in an expandable list whose
 * groups are all expanded. onCreate reads the model's cached list and groups it by date.
 * onCreateView builds the list, then asks the model for a fresh list, and a swipe-to-refresh
 * repeats that request. Each successful reply replaces specDates and dateWithSpecs, refreshes the
 * subtitle and the empty message, gives the adapter a copy and expands every group again. Tapping
 * a show opens DetailSpectacleActivity with its id, and the first visible row is kept when the
 * fragment is recreated.
 */
package com.torlano.tatouvu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.SpecDate;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

/**
 * model, the actionbar helpers, dialogAlert and getScreenDensity are used here without being
 * declared, so they come through the ParentFragment hierarchy.
 */
public final class ListeSpecNewFragment extends ParentFragment
{
   /**
    * Bundle key for the flattened list position of the top row, written in onSaveInstanceState and
    * read back in onCreateView.
    */
   private static final String EXTRA_INT_FIRST_VISIBLE = "first_visible";

   /**
    * Flat list as the model returns it. It stays null until the cache or a reply fills it, and its
    * size drives the subtitle and the empty message.
    */
   private ArrayList<SpecDate> specDates;
   /**
    * The same entries grouped by date. datesFromSpecDate turns a null input into an empty list, so
    * this is never null.
    */
   private ArrayList<DateWithSpec> dateWithSpecs;
   private ExpandableListView listView;
   private ProgressBar progressBar;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The cache may give null, which onCreateView treats as no data yet and answers by showing
      // the progress bar.
      this.specDates = model.getListSpecNewFromCache();
      this.dateWithSpecs = datesFromSpecDate(specDates);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   {
      View view = inflater.inflate(R.layout.list_spec_new, container, false);
      
      actionbar_setTitle(view, getString(R.string.menu_item_new_spec));
      
      listView = (ExpandableListView) view.findViewById(R.id.list_spec);
      // Removes the default expand arrow, since onGroupClick keeps open groups from collapsing.
      listView.setGroupIndicator(null);
      progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
      
      ListeSpecDateAdapter adapter = new ListeSpecDateAdapter(getActivity(), dateWithSpecs);
      listView.setAdapter(adapter);
      listView.setOnGroupClickListener(adapter);
      listView.setOnChildClickListener(adapter);
      
      // Expands every group so each show is visible. The same loop runs after each refresh so that
      // groups brought in by new data are opened as well.
      for(int i=0 ; i<listView.getExpandableListAdapter().getGroupCount() ; i++)
         listView.expandGroup(i);
      
      // The saved index counts both headers and children, so it is restored only after every group
      // is expanded and the rows line up with those saved.
      if (savedInstanceState != null)
         listView.setSelection(savedInstanceState.getInt(EXTRA_INT_FIRST_VISIBLE, 0));
      
      // Swipe to Refresh
      final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
      
      // A manual refresh sends the same request as the initial load below, but a failure here
      // shows an alert instead of quietly keeping the current content.
      swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
         @Override
         public void onRefresh()
         {
            model.apiListSpecNew(new Model.ListSpecDate_Callback()
            {
               @Override
               public void onCompleted(boolean success, ArrayList<SpecDate> list)
               {
                  // The reply can arrive after the fragment is detached, so nothing touches
                  // resources or views in that case.
                  if (!isAdded()) return;
                  
                  // The spinner is stopped on both success and failure.
                  swipe_refresh.setRefreshing(false);
                  
                  // A failed call or a null list leaves the current data in place.
                  if (success && list != null)
                  {
                     specDates = list;
                     dateWithSpecs = datesFromSpecDate(specDates);
                     updateInterface();
                     ((ListeSpecDateAdapter)listView.getExpandableListAdapter()).updateList(dateWithSpecs);
                     for(int i=0 ; i<listView.getExpandableListAdapter().getGroupCount() ; i++)
                        listView.expandGroup(i);
                  }
                  else
                     dialogAlert(R.string.desole, R.string.error_connection);
               }
            });
         }
      });
      // Measuring first lets the progress circle diameter be read before layout. If it is still 0,
      // the fixed dp values in the else branch are used instead.
      swipe_refresh.measure(0, 0);
      if (swipe_refresh.getProgressCircleDiameter() > 0)
      {
         int offset = - swipe_refresh.getProgressCircleDiameter();
         // The circle starts one diameter above the top and stops centred in the top 50 dp band.
         // At density 2.0 with an 80 px circle, it goes from -80 to (100 - 80) / 2 = 10 px.
         int offsetStop = (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0);
         swipe_refresh.setProgressViewOffset(false, offset, offsetStop);
      }
      else
      {
         // Fallback offsets in dp. At density 2.0 the circle goes from -80 px to 10 px.
         int offset = (int)(-40.0 * getScreenDensity());
         int offsetStop = (int)(5.0 * getScreenDensity());
         swipe_refresh.setProgressViewOffset(false, offset, offsetStop);
      }

      // Display Content
      if (specDates == null)
         progressBar.setVisibility(View.VISIBLE);
      else
         updateInterface(view);
      
      // A fresh list is always requested, even when the cache already supplied one. Until the
      // reply comes, either the cached content or the progress bar is shown.
      model.apiListSpecNew(new Model.ListSpecDate_Callback()
      {
         @Override
         public void onCompleted(boolean success, ArrayList<SpecDate> list)
         {
            if (!isAdded()) return;
            
            // The progress bar must be hidden before updateInterface runs, because the empty
            // message stays hidden while the bar is visible.
            progressBar.setVisibility(View.GONE);
            
            if (success && list != null)
            {
               specDates = list;
               dateWithSpecs = datesFromSpecDate(specDates);
               updateInterface();
               ((ListeSpecDateAdapter)listView.getExpandableListAdapter()).updateList(dateWithSpecs);
               for(int i=0 ; i<listView.getExpandableListAdapter().getGroupCount() ; i++)
                  listView.expandGroup(i);
            }
            else
               updateInterface();
         }
      });
      
      return view;
   }
   
   /**
    * Does nothing when the fragment has no view, for example when a reply comes after
    * onDestroyView while the fragment is still added.
    */
   private void updateInterface()
   {
      if (getView() != null)
         updateInterface(getView());
   }
   
   private void updateInterface(View view)
   {
      // Counts shows, not dates. Three entries spread over two dates give "3 spectacles".
      int nb_spec = specDates != null ? specDates.size() : 0;
      
      TextView zero_spec = (TextView)view.findViewById(R.id.zero_spec);
      // The empty message appears only when there are no shows and no load is in progress, so it
      // stays hidden during a first load with an empty cache.
      if (zero_spec != null)
         zero_spec.setVisibility(nb_spec > 0 || progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      
      // Zero clears the subtitle, one uses the singular and more use the plural with the count.
      if (nb_spec == 0)
         actionbar_setSubtitle(view, "");
      else if (nb_spec == 1)
         actionbar_setSubtitle(view, "1 spectacle");
      else
         actionbar_setSubtitle(view, nb_spec + " spectacles");
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();

   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // getFirstVisiblePosition is a flattened index in which headers count as rows, which matches
      // what setSelection expects on restore.
      outState.putInt(EXTRA_INT_FIRST_VISIBLE, listView.getFirstVisiblePosition());
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
     
   }
   
   public void scrollToTop()
   {
      // Position 0 is the first date header.
      listView.smoothScrollToPosition(0);
   }
   
   /**
    * Groups entries by date string using equals. Groups keep the order in which each date first
    * appears, and shows keep their input order within a group. Dates need not be adjacent:
    * (D1,A),(D2,B),(D1,C) gives [D1:[A,C], D2:[B]]. Each entry scans the groups built so far.
    */
   private ArrayList<DateWithSpec> datesFromSpecDate(ArrayList<SpecDate> specDate)
   {
      ArrayList<DateWithSpec> dateWithSpecs = new ArrayList<>();
      
      if (specDate != null)
      {
         for(SpecDate sd : specDate)
         {
            DateWithSpec specDateSelect = null;
            for(DateWithSpec s : dateWithSpecs)
            {
               if (sd.getDate().equals(s.date))
               {
                  specDateSelect = s;
                  break;
               }
            }
            
            if (specDateSelect == null)
            {
               specDateSelect = new DateWithSpec(sd.getDate());   
               dateWithSpecs.add(specDateSelect);
            }
            specDateSelect.spectacles.add(sd.getSpectacle());
         }
      }
      
      return dateWithSpecs;
   }
   
   
   /**
    * Serves the grouped list to the ExpandableListView and handles its clicks. Every getter checks
    * its positions and returns null or 0 when they fall outside the list.
    */
   private class ListeSpecDateAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener
   {
      class GroupViewHolder 
      {
         TextView titre;
      }

      class ChildViewHolder 
      {
         TextView title, description, periode, nb_notes;
         ImageView picto, star1, star2, star3, star4, star5;        
      }


      private Context context;
      private LayoutInflater inflater;
      private ImageLoader imageLoader;
      private ArrayList<DateWithSpec> list;



      public ListeSpecDateAdapter(Context context, ArrayList<DateWithSpec> list)
      {
         this.context = context;
         
         // The adapter keeps its own list copy, so reassigning the fragment's field does not
         // change it. The DateWithSpec objects themselves are shared, because the copy is shallow.
         this.list = list != null ? new ArrayList<DateWithSpec>(list) : null;
         
         this.inflater = LayoutInflater.from(context);
         this.imageLoader = new ImageLoader(context);
      }


      @Override
      public int getGroupCount()
      {
         return list != null ? list.size() : 0;
      }


      @Override
      public DateWithSpec getGroup(int position)
      {
         return list != null && position < list.size() ? list.get(position) : null;
      }


      @Override
      public int getChildrenCount(int groupPosition)
      {
         if (list != null && groupPosition < list.size())
         {
            DateWithSpec dateWithSpec = list.get(groupPosition);
            if (dateWithSpec.spectacles != null)
               return dateWithSpec.spectacles.size();
         }
         
         return 0;
      }


      @Override
      public Spectacle getChild(int groupPosition, int childPosition)
      {
         if (list != null && groupPosition < list.size())
         {
            DateWithSpec dateWithSpec = list.get(groupPosition);
            
            if (dateWithSpec.spectacles != null && childPosition < dateWithSpec.spectacles.size())
               return dateWithSpec.spectacles.get(childPosition);
         }
      
         return null;
      }


      /**
       * Ids are simply positions, so after a refresh a given id can stand for a different date.
       */
      @Override
      public long getGroupId(int groupPosition)
      {
         return groupPosition;
      }


      @Override
      public long getChildId(int groupPosition, int childPosition)
      {
         return childPosition;
      }


      @Override
      public boolean hasStableIds()
      {
         return true;
      }


      ////////////////
      // HEADER
      ////////////////
      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
      {
         DateWithSpec date = getGroup(groupPosition);
         if (date == null) return null;
         
         GroupViewHolder holder = null;

         if (convertView == null) 
         {
            convertView = inflater.inflate(R.layout.item_spec_date_group, null);
            holder = new GroupViewHolder();
            // The holder stored in the tag lets a recycled row skip the findViewById lookups.
            holder.titre = (TextView)convertView.findViewById(R.id.titre);
            convertView.setTag(holder);
         } 
         else 
            holder = (GroupViewHolder)convertView.getTag();

         // The header reads "Ajout : " followed by the date formatted by the model.
         holder.titre.setText("Ajout : " + model.longDateStringFromDate(date.date));

         return convertView;
      }


      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition)
      {
         return true;
      }

      ////////////////
      // CHILD
      ////////////////
      @Override
      public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
      {
         Spectacle spec = getChild(groupPosition, childPosition);
         if (spec == null) return null;
         
         ChildViewHolder holder = null;

         if (convertView == null) 
         {
            convertView = inflater.inflate(R.layout.item_spectacles, null);
            holder = new ChildViewHolder();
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
            convertView.setTag(holder);
         } 
         else 
            holder = (ChildViewHolder)convertView.getTag();

         // Bind data
         holder.title.setText(spec.getTitre());
         holder.description.setText(spec.getGenre_etendu(context));

         if (spec.getImage() != null && spec.getImage().length() > 0)
         {
            // Clears whatever bitmap a recycled row still holds before passing the image URL to
            // the image loader.
            holder.picto.setImageBitmap(null);
            imageLoader.DisplayImage(spec.getImage(), holder.picto, false);
         }
         else
            holder.picto.setImageResource(R.drawable.non_dispo);
         
         // The period text depends on whether the model currently has a user.
         holder.periode.setText(spec.getPeriode(model.getUser() != null));
         
         // Etoiles
         double note = spec.getNote();
         
         // Star k is grey below k - 0.5, half in [k - 0.5, k) and full from k upward. A note of
         // 3.7 gives three full stars, a half fourth star and a grey fifth.
         if (note < 0.5)
            holder.star1.setImageResource(R.drawable.stargrey);
         else if (note >= 0.5 && note < 1)
            holder.star1.setImageResource(R.drawable.starhalf);
         else
            holder.star1.setImageResource(R.drawable.star);
         
         if (note < 1.5)
            holder.star2.setImageResource(R.drawable.stargrey);
         else if (note >= 1.5 && note < 2)
            holder.star2.setImageResource(R.drawable.starhalf);
         else
            holder.star2.setImageResource(R.drawable.star);
         
         if (note < 2.5)
            holder.star3.setImageResource(R.drawable.stargrey);
         else if (note >= 2.5 && note < 3)
            holder.star3.setImageResource(R.drawable.starhalf);
         else
            holder.star3.setImageResource(R.drawable.star);
         
         if (note < 3.5)
            holder.star4.setImageResource(R.drawable.stargrey);
         else if (note >= 3.5 && note < 4)
            holder.star4.setImageResource(R.drawable.starhalf);
         else
            holder.star4.setImageResource(R.drawable.star);
         
         if (note < 4.5)
            holder.star5.setImageResource(R.drawable.stargrey);
         else if (note >= 4.5 && note < 5)
            holder.star5.setImageResource(R.drawable.starhalf);
         else
            holder.star5.setImageResource(R.drawable.star);

         // The vote count is shown in parentheses only when it is positive.
         holder.nb_notes.setText(spec.getNb_votes() > 0 ? "(" + spec.getNb_votes() + ")" : "");
         
         return convertView;
      }

      
      
      /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      // METHODS
      /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      
      
      private void updateList(ArrayList<DateWithSpec> dates)
      {
         // Swaps in a copy and redraws the list. The fragment then expands the groups again.
         this.list = dates != null ? new ArrayList<DateWithSpec>(dates) : null;
         this.notifyDataSetChanged();
      }
      
      

      ////////////////
      // CLICK
      ////////////////
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
      {
         // Ne pas replier les headers
         return parent.isGroupExpanded(groupPosition);
      }

      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
      {
         // Starting an activity needs an attached host, so clicks on a detached fragment are
         // ignored.
         if (!isAdded()) return false;
         
         
         // 1. On selectionne le Spectacle
         Spectacle spectacle = getChild(groupPosition, childPosition);
         if (spectacle == null) return false;
         
         // 2. On lance la page de detail du spectacle
         Intent intent = new Intent(ListeSpecNewFragment.this.getActivity(), DetailSpectacleActivity.class);
         // Only the show's id is passed, under "detail_spectacle".
         intent.putExtra("detail_spectacle", spectacle.getId());
         startActivity(intent);
         // Pairs the launch with a slide-in-from-the-right animation.
         getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
         
         return false;
      }
   }
   
   

   
   /**
    * One group of the list: the date string from SpecDate.getDate and the shows added on that
    * date, in the order datesFromSpecDate appends them.
    */
   private class DateWithSpec
   {
      String date;
      ArrayList<Spectacle> spectacles;
      
      public DateWithSpec(String date)
      {
         this.date = date;
         // Starts empty so datesFromSpecDate can append to it straight away.
         this.spectacles = new ArrayList<>();
      }
   }
}
