package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PersFavorite;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

// Classe pour l'activité listant les abonnements
public final class ListePersFavoritesActivity extends ParentActivity {
    private ArrayList<PersFavorite> favorites = null;	// Liste des abonnements
    private ListView listView;				// ListView
    private TextView zero_pers;				// Zéro abonnement
    private SwipeRefreshLayout swipe_refresh;// SwipeRefreshLayout pour le pull-to-refresh
    private BroadcastReceiver receiverListFav;
    private BroadcastReceiver shouldUpdateContactsReceiver;

    // Callback Cycle de vie
    // *********************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);							// Appelle la méthode onCreate de la classe mère

        setContentView(R.layout.list_pers_favorites);									// Défini le layout
        actionbar_SetTitle(R.string.list_item_pers_fav);									// Met le titre sur l'action bar
        actionbar_ShowBackButton();											// Affiche le bouton retour

        zero_pers = findViewById(R.id.zero_pers);				// Récupère le textView "0 abonnement"
        listView = findViewById(R.id.list_pers);			// Récupère la ListView

        // Récupère le SwipeRefreshLayout
        swipe_refresh = findViewById(R.id.swipe_refresh);
        // Ajoute le listener pour le pull-to-refresh
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rafraîchissement des abonnements
                model.apiListePersFav(new Model.PersFavorite_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<PersFavorite> persFavorites) {
                        // The reply may arrive while the activity is closing. The views and
                        // dialogs are left alone then.
                        if (!isFinishing() && !isDestroyedCompat()) {
                            swipe_refresh.setRefreshing(false);

                            if (success && persFavorites != null) {
                                favorites = persFavorites;
                                ((ListPersFavoritesAdapter)listView.getAdapter()).updateList(persFavorites);
                                updateMyViews();
                            } else {
                                dialogAlert(R.string.desole, R.string.error_connection);
                            }
                        }
                    }
                });
            }
        });

        // Paramètre l'espace pour le spinner
        swipe_refresh.measure(0, 0);								// Mesure le SwipeRefreshLayout
        if (swipe_refresh.getProgressCircleDiameter() > 0) {	        // Dans le cas où on a renseigné le diamètre du rond
            // The circle starts one diameter above the top, hidden, and ends centred in a 50 dp
            // band. For example, at density 2 with an 80 px circle, the end is (100 − 80) / 2 = 10
            // px.
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {										        // Dans le cas où le rond a un diamètre par défaut
            // This fallback for a zero diameter uses fixed dp offsets. At density 3 it gives −120
            // px to start and 15 px to end.
            swipe_refresh.setProgressViewOffset(false, (int)(-40.0 * getScreenDensity()), (int)(5.0 * getScreenDensity()));
        }

        // Crée et ajoute l'adapter au listView
        favorites = model.getPersFavorites();
        ListPersFavoritesAdapter adapter = new ListPersFavoritesAdapter(this, favorites);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        updateMyViews();

        // Ajout du bouton d'ajout d'abonnement
        ImageView img_add = findViewById(R.id.img_ops);
        // The add button is only configured when the layout provides it.
        if (img_add != null) {
            img_add.setVisibility(View.VISIBLE);
            img_add.setImageResource(R.drawable.baseline_add_black_24dp);
            img_add.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
            img_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListePersFavoritesActivity.this, SearchContactActivity.class);
                    startActivity(intent);
                    // The search screen slides up while this one stays in place.
                    overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                }
            });
        }

        // Both receivers are registered once per activity instance and released in onDestroy. The
        // null checks keep a second registration of the same receiver from happening.
        if (receiverListFav == null) {
            receiverListFav = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isFinishing() && !isDestroyedCompat()) {
                        favorites = model.getPersFavorites();
                        ((ListePersFavoritesActivity.ListPersFavoritesAdapter) listView.getAdapter()).updateList(favorites);
                        updateMyViews();
                        swipe_refresh.setRefreshing(false);
                    }
                }
            };
            IntentFilter filter = new IntentFilter("tatouvu_pers_favorites_updated");
            // Not exported, so only broadcasts sent from inside this app are received.
            ContextCompat.registerReceiver(this, receiverListFav, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (shouldUpdateContactsReceiver == null) {
            // This receiver refetches the list from the server rather than reading the model's
            // stored copy.
            shouldUpdateContactsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Rafraîchissement des abonnements
                    model.apiListePersFav(new Model.PersFavorite_Callback() {
                        @Override
                        public void onCompleted(boolean success, ArrayList<PersFavorite> persFavorites) {
                            if (!isFinishing() && !isDestroyedCompat()) {
                                if (success && persFavorites != null) {
                                    favorites = persFavorites;
                                    ((ListPersFavoritesAdapter) listView.getAdapter()).updateList(persFavorites);
                                    updateMyViews();
                                } else {
                                    dialogAlert(R.string.desole, R.string.error_connection);
                                }
                            }
                        }
                    });
                }
            };
            IntentFilter filter = new IntentFilter("should_update_contacts");
            ContextCompat.registerReceiver(this, shouldUpdateContactsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Màj de la liste des abonnements
        model.apiListePersFav(new Model.PersFavorite_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PersFavorite> persFavorites) {
                if (!isFinishing() && !isDestroyedCompat()) {
                    if (success && persFavorites != null) {
                        favorites = persFavorites;
                        ((ListPersFavoritesAdapter) listView.getAdapter()).updateList(persFavorites);
                        updateMyViews();
                    } else {
                        // The views are updated even on failure so the empty state and subtitle
                        // reflect whatever is currently loaded.
                        updateMyViews();
                        // favorites starts as the model's list, which the model always holds, so
                        // the screen stays open on the rows it has; only a null list, with nothing
                        // to show, makes confirming the alert close the screen.
                        if (favorites == null)
                            dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                    }
                }
            }
        });
    }

    private void updateMyViews() {
        int count = 0;

        if (favorites != null) count = favorites.size();

        if (count > 0) zero_pers.setVisibility(View.GONE);
        else zero_pers.setVisibility(View.VISIBLE);

        TextView subtitleActionbar = findViewById(R.id.subtitle_actionbar);
        if (subtitleActionbar != null) {
            // With no subscriptions the subtitle uses a string resource. The other counts use
            // inline French text with a singular form for one.
            if (count == 0)
                subtitleActionbar.setText(R.string.zero_pers);
            else if (count == 1)
                subtitleActionbar.setText("1 personne");
            else
                subtitleActionbar.setText(count + " personnes");
        }
    }

    @Override
    public void finish() {
        // The exit animation runs on every finish, including the one triggered from the error
        // dialog.
        super.finish();
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before the superclass teardown and then nulled, so none is
        // left registered after the activity is destroyed.
        if (receiverListFav != null) {
            unregisterReceiver(receiverListFav);
            receiverListFav = null;
        }
        if (shouldUpdateContactsReceiver != null) {
            unregisterReceiver(shouldUpdateContactsReceiver);
            shouldUpdateContactsReceiver = null;
        }
        super.onDestroy();																				// Appelle la méthode onDestroy de la classe mère
    }

    // Classes privées
    // ***************
    private class ListPersFavoritesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<PersFavorite> list;				// Liste des personnes
        private ImageLoader imageLoader;				// Loader d'images
        private LayoutInflater inflater;			// Inflater
        private Context context;					// Context

        // Constructeur
        ListPersFavoritesAdapter(Context context, ArrayList<PersFavorite> l) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // The adapter keeps its own copy, so later changes to the model's list only appear
            // after updateList.
            list = l != null ? new ArrayList<PersFavorite>(l) :  null;													// Liste des abonnements
            imageLoader = new ImageLoader(context);																	                // Crée un ImageLoader pour charger les photos avec mécanisme de cache
        }

        @Override
        public int getCount() {										// Retounre le nombre d'éléments contenus dans la liste
            return list != null ? list.size() : 0;
        }

        @Override
        public PersFavorite getItem(int position) {							// Retourne l'objet en position position
            return list != null && position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return list != null && position < list.size() ? list.get(position).getId() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)				// Retourne la vue pour l'objet en position position
        {
            ViewHolder holder;																	// Crée un holder pour contenir les vues d'un item

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_profile, null);						        // Inflate le layout de l'item
                holder = new ViewHolder();														// Crée le holder
                holder.photo = convertView.findViewById(R.id.profile_photo);										// Récupère les vues
                holder.title = convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();											// Récupère le holder du convertView
            }

            final PersFavorite persFavorite = list.get(position);						// Récupère la personne en position position
            holder.title.setText(persFavorite.getNom());																// Défini le texte du titre

            // An empty photo string falls back to a default icon chosen by gender.
            if (persFavorite.getPhoto().length() > 0) {									// Si l'image > 0
                imageLoader.DisplayImage(persFavorite.getPhoto(), holder.photo, false);	                // Charge l'image
            } else {														            // Sinon
                if (persFavorite.isFemale())
                    holder.photo.setImageResource(R.drawable.female_user_icon);
                else
                    holder.photo.setImageResource(R.drawable.male_user_icon);							    // Défini la photo par défaut
            }

            return convertView;																	// Retourne le convertView
        }

        // Fait Màj de la liste des abonnements
        private void updateList(ArrayList<PersFavorite> l){
            list = l != null ? new ArrayList<PersFavorite>(l) :  null;
            this.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // getItem returns null for an out-of-range position, and the click is then ignored.
            PersFavorite persFavorite = this.getItem(position);
            if (persFavorite != null) {
                Intent intent = new Intent(ListePersFavoritesActivity.this, ProfileActivity.class);
                // Both the id and the display name are passed to the profile screen.
                intent.putExtra("profileID", persFavorite.getId());
                intent.putExtra("profileName", persFavorite.getNom());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
            }
        }

        // Classe interne ViewHolder pour contenir les vues de chaque item
        private class ViewHolder
        {
            ImageView photo;				// ImageView
            TextView title;					// TextView
        }
    }
}
