/*
 * Shows the user's private contacts in a pull-to-refresh list, loading them through
 * model.apiListeContacts when the fragment starts, on a swipe and when either of two in-app
 * broadcasts arrives. Each successful load replaces the contacts field, hands a copy to the inner
 * adapter through updateList, and then updateMyViews sets the empty label and the action bar
 * subtitle from the count. The adapter draws each row, opens the conversation on a tap and offers
 * deletion on a long press. The broadcast receivers are registered in onCreateView and
 * unregistered in onDestroyView, so they live only as long as the view.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PrivateContact;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

public final class ListeContactsFragment extends ParentFragment {

    private TextView zero_pers;
    private ListView listView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipe_refresh;

    private BroadcastReceiver notifReceiver;
    private BroadcastReceiver shouldUpdateContactsReceiver;

    /**
     * Stays null until the first successful load; the adapter keeps its own copy, so a change here
     * only shows on screen after updateList is called.
     */
    private ArrayList<PrivateContact> contacts = null;

    private boolean editMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_contact, container, false);
        actionbar_setTitle(view, getString(R.string.menu_item_private));
        actionbar_showMenuButton(view);
        zero_pers = view.findViewById(R.id.zero_pers);
        listView = view.findViewById(R.id.list_pers);
        progressBar = view.findViewById(R.id.progressBar);

        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        // A swipe reloads the list and shows the connection error dialog on failure, whereas
        // updateContacts fails silently.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                model.apiListeContacts(new Model.PrivateContact_Callback() {
                    @Override
                    public void onCompleted(boolean ok, ArrayList<PrivateContact> list) {
                        // The reply can come back after the fragment has been detached, so no view
                        // or dialog is touched unless it is still added.
                        if(isAdded()) {
                            swipe_refresh.setRefreshing((false));
                            if (ok && list != null) {
                                contacts = list;
                                ((ListContactAdapter) listView.getAdapter()).updateList(contacts);
                                updateMyViews();
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });
        // The layout is measured first so that the circle diameter can be read; with a diameter of
        // 80 px at density 2.0 the spinner starts at -80 and stops at (100 - 80) / 2 = 10 px.
        swipe_refresh.measure(0, 0);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((getScreenDensity() * 50.0 - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            // If the diameter still reads 0, the offsets are scaled from the density instead: at
            // 2.0 this gives a start of -80 px and an end of 10 px.
            swipe_refresh.setProgressViewOffset(false, (int) ((double) getScreenDensity() * -40.0), (int) ((double) getScreenDensity() * 5.0));
        }

        // On the first creation contacts is still null, so the adapter starts empty and getCount
        // returns 0 until a load finishes.
        ListContactAdapter adapter = new ListContactAdapter(getActivity(), contacts);
        listView.setAdapter(adapter);
        // The adapter also serves as the tap and long-press listener, so it can map a position to
        // its own copy of the list.
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);


        ImageView add = view.findViewById(R.id.img_ops);
        // The header may not contain img_ops, in which case no add button is set up.
        if(add != null){
            add.setVisibility(View.VISIBLE);
            add.setImageResource(R.drawable.baseline_add_black_24dp);
            add.setColorFilter(-5560064, PorterDuff.Mode.SRC_ATOP);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isAdded()) {
                        Intent intent = new Intent(getActivity(), SearchContactActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                    }
                }
            });
        }

        // The null checks register each receiver once per view; onDestroyView sets both back to
        // null, so a view that is created again registers new ones.
        if(notifReceiver == null) {
            notifReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing "from" extra reads as 0, and such notifications do not trigger a
                    // reload.
                    int from = intent.getIntExtra("from", 0);
                    if(from != 0){
                        updateContacts();
                    }
                }
            };

            IntentFilter filter = new IntentFilter("tatouvu_new_notification");
            // Because the receiver is not exported, only broadcasts sent from inside this app
            // reach it.
            ContextCompat.registerReceiver(getActivity(), notifReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if(shouldUpdateContactsReceiver == null) {
            shouldUpdateContactsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(isAdded()) {
                        updateContacts();
                    }
                }
            };

            IntentFilter filter = new IntentFilter("should_update_contacts");
            ContextCompat.registerReceiver(getActivity(), shouldUpdateContactsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return view;
    }

    /**
     * Does nothing if the view has not been created yet or is already gone, which can happen when
     * a reply arrives late.
     */
    private void updateMyViews(){
        if(getView() != null) {
            updateMyViews(getView());
        }
    }

    /**
     * The count is taken from the fragment's list, and a null list counts as 0; for example, 3
     * contacts hide the empty label and set the subtitle to "3 personnes".
     */
    private void updateMyViews(View view){
        int count = 0;
        if(contacts != null){
            count = contacts.size();
        }

        zero_pers.setVisibility(count > 0 ? View.GONE : View.VISIBLE );

        if(count == 0){
            actionbar_setSubtitle(getString(R.string.zero_pers));
        }else if(count == 1){
            actionbar_setSubtitle("1 personne");
        }else{
            actionbar_setSubtitle(count+" personnes");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The list is reloaded each time the fragment becomes visible, so changes made in other
        // screens show up on return.
        updateContacts();
    }

    /**
     * The progress bar stays visible until the reply arrives; on failure the last loaded contacts
     * are kept and only the labels are refreshed, with no dialog.
     */
    private void updateContacts(){
        progressBar.setVisibility(View.VISIBLE);
        model.apiListeContacts(new Model.PrivateContact_Callback() {
            @Override
            public void onCompleted(boolean ok, ArrayList<PrivateContact> list) {
                if(isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    if (ok && list != null) {
                        contacts = list;
                        ((ListContactAdapter) listView.getAdapter()).updateList(contacts);
                        updateMyViews();
                    }else{
                        updateMyViews();
                    }
                }
            }
        });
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
    public void onDestroyView(){
        // The receivers were registered on the activity, so they are unregistered from it here,
        // and each field is cleared so that the next onCreateView registers them again.
        if(notifReceiver != null){
            getActivity().unregisterReceiver(notifReceiver);
            notifReceiver = null;
        }
        if(shouldUpdateContactsReceiver != null){
            getActivity().unregisterReceiver(shouldUpdateContactsReceiver);
            shouldUpdateContactsReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void scrollToTop(){
        listView.smoothScrollToPosition(0);
    }

    /**
     * Holds its own copy of the contacts, builds the rows from it, and handles taps and long
     * presses by position.
     */
    private class ListContactAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private Context context;
        private ImageLoader imageLoader;
        private LayoutInflater inflater;
        private ArrayList<PrivateContact> list = null;


        ListContactAdapter(Context c, ArrayList<PrivateContact> l){
            context = c;
            inflater = LayoutInflater.from(context);
            // The list is copied so that later changes to the fragment's list do not alter the
            // rows until updateList is called.
            list = (l != null ? new ArrayList<>(l) : null);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            return (list != null ? list.size() : 0);
        }

        @Override
        public PrivateContact getItem(int i) {
            // A position at or past the end returns null, and the click handlers check for that.
            return (list != null && i < list.size() ? list.get(i) : null);
        }

        @Override
        public long getItemId(int i) {
            // Returns 0 when there is no contact at that position.
            return (list != null && i < list.size() ? list.get(i).getId() : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View viewToUse;

            // Rows are recycled: a new row is inflated and its child views are cached in a
            // ViewHolder tag, while a reused row reads them back from that tag.
            if (convertView == null) {
                viewToUse = inflater.inflate(R.layout.item_contact, null);
                holder = new ViewHolder();
                holder.photo = viewToUse.findViewById(R.id.profile_photo);
                holder.title = viewToUse.findViewById(R.id.title);
                holder.date = viewToUse.findViewById(R.id.date);
                holder.mess = viewToUse.findViewById(R.id.mess);
                holder.flech = viewToUse.findViewById(R.id.flech);
                holder.unread = viewToUse.findViewById(R.id.unread);
                viewToUse.setTag(holder);

            } else {
                viewToUse = convertView;
                holder = (ViewHolder) viewToUse.getTag();
            }

            // The list is indexed directly here, since the ListView only asks for positions below
            // getCount.
            PrivateContact contact = list.get(position);
            holder.title.setText(contact.getNom());

            // An empty photo string shows the default icon; the image is always set because a
            // recycled row may still show the previous contact's photo.
            if(contact.getPhoto().length() > 0) {
                imageLoader.DisplayImage(contact.getPhoto(), holder.photo, false);
            }else{
                holder.photo.setImageResource(R.drawable.male_user_icon);
            }

            // A contact with no last message shows a placeholder date and "-" instead of the
            // message text.
            if(contact.getLast_message() != null) {
                holder.date.setText(model.formattedDateStringFromDateHeure(contact.getLast_message().getDate(), contact.getLast_message().getHeure()));
                holder.mess.setText(contact.getLast_message().getTexte());
            }else{
                holder.date.setText(R.string.aucun_message_recent);
                holder.mess.setText("-");
            }

            int nb_unread = contact.getNb_unread();
            // A positive unread count shows the badge and hides the arrow; otherwise the arrow is
            // shown and the badge is removed from the layout.
            if(nb_unread > 0){
                holder.flech.setVisibility(View.INVISIBLE);
                holder.unread.setVisibility(View.VISIBLE);
                holder.unread.setText(""+nb_unread);
            }else{
                holder.flech.setVisibility(View.VISIBLE);
                holder.unread.setVisibility(View.GONE);
            }

            return viewToUse;
        }

        /**
         * Takes a fresh copy of the given list and redraws the rows; passing null empties the
         * list.
         */
        private void updateList(ArrayList<PrivateContact> l){
            list = (l != null ? new ArrayList<>(l) : null);
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if(isAdded()) {
                // Opens the conversation screen and passes it the contact's id and name as extras.
                PrivateContact contact = getItem(position);
                if (contact != null) {
                    Intent intent = new Intent(getActivity(), ListeMessagesActivity.class);
                    intent.putExtra("contactID", contact.getId());
                    intent.putExtra("contactName", contact.getNom());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            if(isAdded()) {
                PrivateContact contact = getItem(position);
                // The delete menu is offered only for contacts that have a last message; for any
                // other contact the long press does nothing.
                if (contact != null && contact.getLast_message() != null) {
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    menu.inflate(R.menu.long_contact);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == R.id.long_delete_contact) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("CONFIRMEZ");
                                builder.setMessage("Voulez-vous vraiment supprimer ce contact ?");
                                builder.setCancelable(true);
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The deletion asks for confirmation first, then calls the
                                        // server; only on success is the contact removed from the
                                        // fragment's list, by object equality, and then copied
                                        // into the adapter.
                                        model.apiDeleteContact(contact.getId(), new Model.OK_Callback() {
                                            @Override
                                            public void onCompleted(boolean internal, boolean ok, String pMessage, boolean retry) {
                                                if(isAdded()) {
                                                    if (ok) {
                                                        contacts.remove(contact);
                                                        updateList(contacts);
                                                        updateMyViews();
                                                    } else {
                                                        // The server's message takes priority; otherwise an
                                                        // internal failure shows the internal error, and
                                                        // anything else is reported as a connection error.
                                                        if (pMessage != null && pMessage.length() > 0) {
                                                            dialogAlert(getString(R.string.error), pMessage);
                                                        } else if (internal) {
                                                            dialogAlert(R.string.desole, R.string.error_internal);
                                                        } else {
                                                            dialogAlert(R.string.desole, R.string.error_connection);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            }
            // Returning true consumes the long press, so the tap handler does not also run for it.
            return true;
        }

        /**
         * Caches the row's child views so that findViewById runs only when a row is first
         * inflated.
         */
        private class ViewHolder {
            ImageView photo;
            TextView title;
            TextView date;
            TextView mess;
            TextView flech;
            TextView unread;
        }
    }

}
