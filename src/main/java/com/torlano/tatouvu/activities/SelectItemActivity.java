/*
 * Lets the user pick one value from a primary list and, optionally, one from a secondary list,
 * then hands the chosen key/value pairs back to the caller as the activity result. The two keys
 * pick lists out of the search reference map held by the model, and each list of label/value maps
 * becomes one section of an expandable list. A row click updates value1 or value2, and the adapter
 * then either calls finish(), which builds the result, or redraws so the selection marker and the
 * greyed-out secondary rows follow the new primary value. Title, keys and current values are kept
 * across recreation through the saved-instance bundle.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torlano.tatouvu.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectItemActivity extends ParentActivity {

	// ---------------------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------------------
	public static final String EXTRA_STRING_TITLE   = "title";
	/**
	 * The same extra names serve the launching intent, the saved-instance bundle and the result
	 * intent, so callers read the returned values with these keys too.
	 */
	public static final String EXTRA_STRING_KEY_1   = "key_1";
	public static final String EXTRA_STRING_KEY_2   = "key_2";
	public static final String EXTRA_STRING_VALUE_1 = "value_1";
	public static final String EXTRA_STRING_VALUE_2 = "value_2";

	/**
	 * Looked up with key1 and key2 in onCreate; a key that is null or absent from the map gives a
	 * null list, which the adapter treats as an empty or missing section.
	 */
	HashMap<String, ArrayList<HashMap<String,String>>> 	referenceMap;									//ReferenceMap representing all key/value lists, each element is an ArrayList of HashMap (label/value)
	private ExpandableListView listView;
	/**
	 * value1/value2 start as the caller's current selection, are rewritten by onChildClick, and
	 * are what finish() sends back.
	 */
	private String title, key1, key2, value1, value2;													//key1/value1 = primary item == always mandatory  ,  key2/value2 = secondary item == optional
	// ---------------------------------------------------------------------------------------------



	// --------------------------------------------------------------------------------------------=
	// Override
	// --------------------------------------------------------------------------------------------=
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_item_activity);


		// Title -----------------------------------------------------------------------------------
		if(savedInstanceState!=null) {
			// After recreation the saved bundle takes priority over the intent, so picks made
			// before the recreation are kept instead of being reset to the caller's values.
			title   = savedInstanceState.getString(EXTRA_STRING_TITLE);
			key1    = savedInstanceState.getString(EXTRA_STRING_KEY_1);
			key2    = savedInstanceState.getString(EXTRA_STRING_KEY_2);
			value1  = savedInstanceState.getString(EXTRA_STRING_VALUE_1);
			value2  = savedInstanceState.getString(EXTRA_STRING_VALUE_2);
		} else {
			// First launch: any extra the caller did not supply is read as null.
			title   = getIntent().getStringExtra(EXTRA_STRING_TITLE);
			key1    = getIntent().getStringExtra(EXTRA_STRING_KEY_1);
			key2    = getIntent().getStringExtra(EXTRA_STRING_KEY_2);
			value1  = getIntent().getStringExtra(EXTRA_STRING_VALUE_1);
			value2  = getIntent().getStringExtra(EXTRA_STRING_VALUE_2);
		}

		actionbar_SetTitle   (title);
		actionbar_SetSubtitle("Sélectionnez une valeur");
		actionbar_ShowBackButton();
		// ------------------------------------------------------------------------------------------


		// Get Views -------------------------------------------------------------------------------
		referenceMap = model.getSearchReferenceMap();
		listView    = (ExpandableListView) findViewById(R.id.list_view);
		// ------------------------------------------------------------------------------------------

		// list view footer ------------------------------------------------------------------------
		if ("wFormule".equals(key1) || "wPrix".equals(key1)) {
			// Only these primary keys get an explanatory footer; both branches build the same
			// TextView with different text. Padding is 10 dp turned into pixels and truncated,
			// e.g. density 1.5 gives 15 px, with no bottom padding.
			TextView footer = new TextView(this);
			footer.setText(R.string.recherche_footer_direct);
			int padding = (int) (10*getScreenDensity());
			footer.setPadding(padding,padding,padding,0);
			footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// The false flag makes the footer non-selectable, so taps on it never reach the child
			// click handler.
			listView.addFooterView(footer, null, false);
		} else if ("wType1".equals(key1) || "wType2".equals(key1)|| "wType3".equals(key1)|| "wType4".equals(key1)|| "wNote".equals(key1)) {
			TextView footer = new TextView(this);
			footer.setText(R.string.recherche_footer_adherents);
			int padding = (int) (10*getScreenDensity());
			footer.setPadding(padding,padding,padding,0);
			footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			listView.addFooterView(footer, null, false);
		}

		// ListView which contains one or two sections ---------------------------------------------
		SelectItemAdapter  listAdapter = new SelectItemAdapter (this, referenceMap.get(key1), referenceMap.get(key2));
		// No expand/collapse arrow is drawn; groups are expanded just below and onGroupClick keeps
		// them open.
		listView.setGroupIndicator(null);
		listView.setAdapter(listAdapter);
		listView.setOnGroupClickListener(listAdapter);
		listView.setOnChildClickListener(listAdapter);
		// Expand every section at start so all rows are visible without tapping the blank headers.
		for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		// ------------------------------------------------------------------------------------------
	}

	// --------------------------------------------------------------------------------------------=
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The values saved here include any picks already made, which onCreate restores in place
		// of the intent extras.
		savedInstanceState.putString(EXTRA_STRING_TITLE	, title);
		savedInstanceState.putString(EXTRA_STRING_KEY_1	, key1);
		savedInstanceState.putString(EXTRA_STRING_KEY_2	, key2);
		savedInstanceState.putString(EXTRA_STRING_VALUE_1, value1);
		savedInstanceState.putString(EXTRA_STRING_VALUE_2, value2);
		super.onSaveInstanceState(savedInstanceState);
	}
	// --------------------------------------------------------------------------------------------=
	@Override
	public void finish() {

		// Result ----------------------------------------------------------------------------------
		Intent returnIntent = new Intent();
		// Any call to finish() reports RESULT_OK with the current values, even when nothing was
		// picked; value1 is null if it was neither supplied nor chosen.
		returnIntent.putExtra(EXTRA_STRING_KEY_1  , key1);																			//Primary always mandatory
		returnIntent.putExtra(EXTRA_STRING_VALUE_1, value1);
		if (key2 != null) {
			// When key2 is absent the result has no key_2/value_2 extras.
			returnIntent.putExtra(EXTRA_STRING_KEY_2  , key2);																		//Secondary only if not null
			returnIntent.putExtra(EXTRA_STRING_VALUE_2, value2);
		}
		setResult(Activity.RESULT_OK, returnIntent);
		// ------------------------------------------------------------------------------------------


		super.finish();
		// Called after super.finish() so the exit uses the left-in/right-out slide.
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	// --------------------------------------------------------------------------------------------=
	// Private classes
	// --------------------------------------------------------------------------------------------=
	private class SelectItemAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String,String>> group1;
		private ArrayList<HashMap<String,String>> group2;

		// ----------------------------------------------------------------------------------------
		SelectItemAdapter(Context context, ArrayList<HashMap<String,String>> list1, ArrayList<HashMap<String,String>> list2) {
			this.context   = context;
			this.inflater  = LayoutInflater.from(context);
			// Copies the list so the rows shown stay fixed even if the reference map's list
			// changes; null is kept to mean no section.
			this.group1    = (list1 != null) ? new ArrayList<>(list1) : null;
			this.group2    = (list2 != null) ? new ArrayList<>(list2) : null;
		}

		// ---------------------------------------------------------------------------------------------
		// Headers
		// ---------------------------------------------------------------------------------------------
		@Override
		public int getGroupCount() {
			// The count depends only on group2: with key2 null there is 1 group, with both lists
			// 2; a null group1 still counts as one empty section.
			return group2 != null ? 2 : 1;
		}

		@Override
		public ArrayList<HashMap<String,String>> getGroup(int groupPosition) {
			if (groupPosition == 0) {
				return group1;
			} else if (groupPosition == 1) {
				return group2;
			} else {
				return null;
			}
		}

		@Override
		public long getGroupId(int groupPosition) {							//just return new Long(groupPosition) but faster
			return groupPosition;
		}

		// ---------------------------------------------------------------------------------------------
		// Rows
		// ---------------------------------------------------------------------------------------------
		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0) {
				// A missing list counts as zero rows instead of failing.
				return group1 != null ? group1.size() : 0;
			} else if (groupPosition == 1) {
				return group2 != null ? group2.size() : 0;
			} else {
				return 0;
			}
		}

		@Override
		public HashMap<String,String> getChild(int groupPosition, int childPosition) {				//return HashMap<String,String>  = one row
			if (groupPosition == 0) {
				// Out-of-range or missing rows give null rather than throwing.
				return group1 != null && childPosition < group1.size() ? group1.get(childPosition) : null;
			} else if (groupPosition == 1) {
				return group2 != null && childPosition < group2.size() ? group2.get(childPosition) : null;
			} else {
				return null;
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {					//just return new Long(groupPosition * 1000 + childPosition); but faster
			// Ids are groupPosition*1000+childPosition, e.g. group 1 row 7 gives 1007; they stay
			// distinct only while a section has fewer than 1000 rows.
			return groupPosition * 1000 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids depend only on position, which is what this stability claim rests on.
			return true;
		}

		// ---------------------------------------------------------------------------------------------
		// get View
		// ---------------------------------------------------------------------------------------------
		@Override
		public View getGroupView(int groupPosition, boolean group_Expanded, View group_OldView, ViewGroup viewGroup) {
			// Every header gets empty text whatever its group, so sections are told apart only by
			// their rows.
			View 				group_NewView;
			GroupViewHolder cellViewHolder;

			// groupRow ---------------------------------------------------------------------------------
			if(group_OldView == null) {
				// A new header is inflated with no parent, and its holder is stored in the tag so
				// recycled headers skip findViewById.
				group_NewView 		     = inflater.inflate(R.layout.item_select_item_group, null);
				cellViewHolder 		         = new GroupViewHolder();
				cellViewHolder.title   = (TextView) group_NewView.findViewById(R.id.title);
				group_NewView.setTag(cellViewHolder);
			} else {
				group_NewView        = group_OldView;
				cellViewHolder 		 = (GroupViewHolder) group_NewView.getTag();
			}
			// text to use for group header
			cellViewHolder.title.setText("");
			return group_NewView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View child_OldView, ViewGroup viewGroup) {
			View 				child_NewView;
			ChildViewHolder cellViewHolder;


			// rowViews ---------------------------------------------------------------------------------
			if(child_OldView == null) {
				// Same recycling scheme as the headers: inflate once, then reuse the holder saved
				// in the tag.
				child_NewView 		    = inflater.inflate(R.layout.item_select_item_child, null);
				cellViewHolder 		    = new ChildViewHolder();
				cellViewHolder.title    = child_NewView.findViewById(R.id.title);
				cellViewHolder.subtitle = child_NewView.findViewById(R.id.subtitle);
				child_NewView.setTag(cellViewHolder);
			} else {
				child_NewView       =  child_OldView;
				cellViewHolder 		= (ChildViewHolder) child_NewView.getTag();
			}

			// Row text is the map's "label". The marker in subtitle appears only on the row whose
			// "value" equals value1, so after a click and notifyDataSetChanged it moves to the new
			// pick.
			if (groupPosition == 0) {
				cellViewHolder.title.setText(group1.get(childPosition).get("label"));
				cellViewHolder.subtitle.setText(value1 != null && value1.equals(group1.get(childPosition).get("value")) ? "\u221A" : ""); 	//U+221A
				// Colour is set on every bind because recycled views may come from a greyed
				// secondary row.
				cellViewHolder.title.setTextColor(Color.DKGRAY);

			} else if (groupPosition == 1) {

				// Secondary rows show the marker against value2 the same way.
				cellViewHolder.title.setText(group2.get(childPosition).get("label"));
				cellViewHolder.subtitle.setText(value2 != null && value2.equals(group2.get(childPosition).get("value")) ? "\u221A" : ""); 	//U+221A
				// Secondary items greyed out while the primary value does not allow them
				if (			("wPopDate"  .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						|| 	("wPopHeure" .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						|| 	("wCP"       .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || SelectItemActivity.this.value1.length()<2 || !("75" .equals(SelectItemActivity.this.value1.substring(0,2)))))
						|| 	("wPopForum" .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						) {

					// Grey when the primary value does not yet allow a secondary pick, under the
					// same test as isChildSelectable, so the two must change together. Example for
					// "wCP": value1 "92" does not start with "75" and is greyed, "7" is too short
					// and is greyed, "75" is not.
					cellViewHolder.title.setTextColor(0xFFAAAAAA);
				} else {
					// Reset to the normal colour so a recycled grey view does not stay grey.
					cellViewHolder.title.setTextColor(Color.DKGRAY);
				}

			}
			return child_NewView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			// Primary rows are always selectable. Secondary rows are disabled under the same
			// conditions that grey them in getChildView, and a disabled row never reaches
			// onChildClick.
			if (groupPosition == 1) {
				if (			("wPopDate"  .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						|| 	("wPopHeure" .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						|| 	("wCP"       .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || SelectItemActivity.this.value1.length()<2 || !("75" .equals(SelectItemActivity.this.value1.substring(0,2)))))
						|| 	("wPopForum" .equals(SelectItemActivity.this.key1) && ((SelectItemActivity.this.value1 == null) || ""        .equals(SelectItemActivity.this.value1)))
						)	{ return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

		// ---------------------------------------------------------------------------------------------
		// --Listener----------------------------------------
		// ---------------------------------------------------------------------------------------------
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Returning true consumes clicks on an expanded group, so sections cannot be
			// collapsed; a collapsed group is left to the default handling, which expands it.
			return parent.isGroupExpanded(groupPosition);
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Primary pick: store the value, then decide whether the selection is complete. For
			// "wCP", a value that is null, shorter than 2 or not starting with "75" clears value2,
			// because secondary rows are disabled for it.
			if (groupPosition == 0 && childPosition<group1.size()) {
				value1 = group1.get(childPosition).get("value");
				if ("wCP".equals(key1) && ((value1 == null) || value1.length()<2 || !("75" .equals(value1.substring(0,2))))) {
					value2 = "";
				}
				// Finish at once when there is no second list, or when a "wCP" value does not
				// start with "75", or when the value is "" or "0" (which also clears value2).
				// Otherwise redraw to enable the secondary rows and move the marker, and wait for
				// a secondary pick. Example: key1 "wCP" with value1 "75" redraws; "92" finishes.
				if (group2 == null) {
					finish();
				} else if ("wCP".equals(key1) && ((value1 != null) && (value1.length()>1 && !(("75" .equals(value1.substring(0,2))))))) {
					finish();
				} else if (("").equals(value1) || ("0").equals(value1)) {
					value2 = "";
					finish();
				} else {
					notifyDataSetChanged();
				}
			} else if (groupPosition == 1 && childPosition<group2.size()) {
				// Secondary pick: value2 is stored, then cleared for a "wCP" primary value not
				// starting with "75", or for "wDate"/"wHeure" while value1 is "".
				value2 = group2.get(childPosition).get("value");
				if ("wCP".equals(key1) && ((value1 == null) || value1.length()<2 || !("75" .equals(value1.substring(0,2))))) {
					value2 = "";
				}
				if ("wDate".equals(key2) && "".equals(value1)) {
					value2 = "";
				}
				if ("wHeure".equals(key2) && "".equals(value1)) {
					value2 = "";
				}
				// Close only when value1 is not "" and value2 is non-empty, with "wAutour" also
				// accepting an empty value2. Otherwise redraw and stay open; e.g. key2 "wDate",
				// value1 "", any pick leaves value2 "" and the screen open.
				if (!("").equals(value1) && (!"".equals(value2) || "wAutour".equals(key2))){
					finish();
				} else {
					notifyDataSetChanged();
				}
			}
			// The click is reported as not consumed; the selection and any finish() have already
			// happened above.
			return false;
		}


		// ---------------------------------------------------------------------------------------------
		// PRIVATE Classes
		// ---------------------------------------------------------------------------------------------
		private class GroupViewHolder {
			/**
			 * Cached header text view, reused through the view tag.
			 */
			TextView title;
		}

		private class ChildViewHolder {
			/**
			 * Cached row label and marker views, reused through the view tag.
			 */
			TextView title;
			TextView subtitle;
		}
	}

}
