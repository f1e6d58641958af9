package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.torlano.tatouvu.model.SpecFavorite;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;

/**
 * Classe contrôleur de l'activité contenant la liste des spectacles favoris.
 */
public final class ListeSpecFavoritesActivity extends ParentActivity {

    /**
     * Liste des spectacles favoris à afficher.
     */
    private ArrayList<SpecFavorite> favorites = null;

    /**
     * Composant de swipe['actualisation'] de la liste.
     */
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Vue affichée si aucun spectacle n'est défini.
     */
    private TextView zero_spec;

    /**
     * Vue contenant la liste des spectacles favoris.
     */
    private ListView listView;

    /**
     * Receiver de mise à jour de la liste des favoris.
     */
    private BroadcastReceiver receiverListFav;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Méthodes Activity
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Définition de la vue et du titre dans la barre
        setContentView(R.layout.list_spec_favorites);
        actionbar_SetTitle(R.string.list_item_spec_fav);
        // Ajout du bouton retour dans la barre
        actionbar_ShowBackButton();
        // Récupère la vue affichée si aucun spectacle n'est défini
        zero_spec = (TextView) findViewById(R.id.zero_spec);
        // Récupération et sélection de la liste des spectacles
        listView = (ListView) findViewById(R.id.list_spec);
        // Défini le SwipeRefreshLayout
        swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                model.apiListeSpecFav(new Model.SpecFavorite_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<SpecFavorite> specFavorites) {
                        // The callback may arrive after the activity has started closing. In that
                        // case the views are left untouched.
                        if (isFinishing() || isDestroyedCompat()) {
                            return;
                        }
                        // The refresh indicator is stopped on both success and failure.
                        swipe_refresh.setRefreshing(false);
                        if (success == true && specFavorites != null) {
                            favorites = specFavorites;
                            // Enregistre le nouveau modèle de données
                            ((ListeSpecFavoritesAdapter) listView.getAdapter()).updateList(specFavorites);
                            updateMyViews();
                            return;
                        }
                        // Unlike a failure in onStart, a failed manual refresh only warns the user
                        // and keeps the activity open.
                        dialogAlert(R.string.desole, R.string.error_connection);
                    }
                });
            }
        });
        // Défini la position du swipe_refresh
        swipe_refresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            // The circle starts hidden above the top edge by its own diameter and comes to rest
            // centred in a 50 dp band. For example, at density 2.0 with an 80 px circle, it moves
            // from -80 to (100 - 80) / 2 = 10 px.
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50.0d * ((double) getScreenDensity()) - (double) swipe_refresh.getProgressCircleDiameter()) / 2.0d));
        } else {
            // If the diameter is not yet known, dp-based fallbacks are used instead. At density
            // 2.0 the circle moves from -80 to 10 px.
            swipe_refresh.setProgressViewOffset(false, (int) (-40.0d * ((double) getScreenDensity())), (int) (5.0d * ((double) getScreenDensity())));
        }

        // Génère les données de la liste
        ListeSpecFavoritesAdapter listeSpectaclesAdapter = new ListeSpecFavoritesAdapter(this, favorites);
        // Liaison de l'adapter sur la listView
        listView.setAdapter(listeSpectaclesAdapter);
        // Défini que la liste réagit au click
        listView.setOnItemClickListener(listeSpectaclesAdapter);
        // Défini les vues
        updateMyViews();

        // Si le receiver n'a pas été déclaré pour mise à jour de la liste, nous le déclarons ici
        if (receiverListFav == null) {
            // Prépare le receiver pour mise à jour de la liste
            receiverListFav = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts can still arrive while the activity is finishing, until onDestroy
                    // unregisters the receiver.
                    if (isFinishing() || isDestroyedCompat()) {
                        return;
                    }
                    // Raffraichit la liste des favoris
                    favorites = model.getSpecFavorites();
                    ((ListeSpecFavoritesAdapter) listView.getAdapter()).updateList(favorites);
                    updateMyViews();
                    swipe_refresh.setRefreshing(false);
                }
            };
            // Défini le type d'action à enregistrer
            IntentFilter filter = new IntentFilter("tatouvu_spec_favorites_updated");
            // Enregistre le BroadcastReceiver
            ContextCompat.registerReceiver(this, receiverListFav, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onStart() {
        // onStart runs every time the activity becomes visible again, so the list is reloaded
        // after returning from the detail screen.
        super.onStart();
        // Masque la vue affichée si aucun spectacle n'est défini
        zero_spec.setVisibility(View.GONE);
        // Demande au modèle tous les spectacles favoris
        model.apiListeSpecFav(new Model.SpecFavorite_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<SpecFavorite> specFavorites) {
                if (isFinishing() || isDestroyedCompat()) {
                    return;
                }
                if (success == true && specFavorites != null) {
                    favorites = specFavorites;
                    // Enregistre le nouveau modèle de données
                    ((ListeSpecFavoritesAdapter) listView.getAdapter()).updateList(specFavorites);
                    updateMyViews();
                    return;
                }
                // This runs on failure too, so the zero_spec view hidden at the start of onStart
                // reappears when nothing was ever loaded.
                updateMyViews();
                // The favorites field stays null only while no load has ever succeeded. A failure
                // on the first load shows the alert and closes the activity. A later failure keeps
                // the list already shown and stays silent.
                if(favorites == null) { //the 1st sync goes wrong
                    dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Défini le contenu des vues suivant l'état des données
     */
    private void updateMyViews() {
        // Récupère le nombre de spectacles à afficher
        int nb = 0;
        // A null list counts as zero shows.
        if (favorites != null) nb = favorites.size();

        // Défini la visibilité de la vue zero_spec
        if (nb > 0) {
            zero_spec.setVisibility(View.GONE);
        } else {
            zero_spec.setVisibility(View.VISIBLE);
        }
        // Défini le texte sous-titre de la barre
        TextView textView = (TextView) findViewById(R.id.subtitle_actionbar);
        // The subtitle view may be absent from the layout, in which case no count is shown.
        if (textView != null) {
            if (nb == 0) {
                // The text uses singular and plural forms: "Aucun spectacle" for 0, "1 spectacle",
                // and "N spectacles" from 2 upward.
                textView.setText("Aucun spectacle");
            } else if (nb == 1) {
                textView.setText("1 spectacle");
            } else {
                textView.setText(nb + " spectacles");
            }
        }
    }

    @Override
    public void finish() {
        // The transition is overridden right after finish so that it replaces the default exit
        // animation.
        super.finish();
        // Animation de sortie vers la droite
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    protected void onDestroy() {
        // Désenregistre le receiver de mise à jour de la liste
        if (receiverListFav != null) {
            // This pairs with the single registration in onCreate. Resetting the field to null
            // prevents a second unregister.
            unregisterReceiver(receiverListFav);
            receiverListFav = null;
        }
        super.onDestroy();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Notre sous classe ListeSpecFavoritesAdapter
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    // ------------------------------------------------------------------------

    /**
     * Classe chargée de la liste des spectacles favoris.
     */
    private class ListeSpecFavoritesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Liste des spectacles favoris à afficher.
         */
        private ArrayList<SpecFavorite> list;

        /**
         * Contexte indiqué dans le constructeur.
         */
        private Context context;

        /**
         * Inflater des vues des éléments de la liste.
         */
        private LayoutInflater inflater;

        /**
         * Objet de chargement des contenus graphiques.
         */
        private ImageLoader imageLoader;

        // ------------------------------------------------------------------------

        /**
         * Constructeur de la classe ListeSpecFavoritesAdapter.
         * <p>
         * Le context du constructeur est enregistré pour être utilisé dans le genre des spectacles.
         * La copie de la liste est réalisée à partir des données d'entrée.
         * L'inflater des vues est initialisé à partir du context.
         * Une instance de la classe ImageLoader est préparée avec le context du constructeur.
         *
         * @param context Context courant de la classe parente.
         * @param list    Liste des spectacles favoris.
         */
        ListeSpecFavoritesAdapter(Context context, ArrayList<SpecFavorite> list) {
            this.context = context;
            if (list != null) {
                // The adapter keeps its own copy of the list, so later changes to the caller's
                // list object do not alter what is displayed. The elements themselves are shared.
                this.list = new ArrayList<SpecFavorite>(list);
            } else {
                // A null list is kept as null, and getCount then reports 0.
                this.list = null;
            }
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = new ImageLoader(context);
        }

        // ------------------------------------------------------------------------

        /**
         * Fourni le nombre d'éléments dans la liste.
         *
         * @return int Nombre d'éléments dans la liste des spectacles favoris.
         * @see Adapter#getCount()
         */
        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        /**
         * Fourni l'objet SpecFavorite associé à l'indice demandé.
         *
         * @param position Indice de la liste à traiter.
         * @return Objet SpecFavorite ou null
         * @see Adapter#getItem
         */
        @Override
        public SpecFavorite getItem(int position) {
            // Positions at or beyond the end of the list return null. onItemClick relies on this
            // to ignore the click.
            if (list != null && position < list.size()) {
                return list.get(position);
            }
            return null;
        }

        /**
         * Fourni l'identifiant primaire du spectacle favori se trouvant à l'indice demandé.
         *
         * @param position Indice de la liste à traiter.
         * @return long Identifiant primaire du spectacle favori
         * @see Adapter#getItemId
         */
        @Override
        public long getItemId(int position) {
            // Out-of-range positions return 0.
            if (list != null && position < list.size()) {
                return list.get(position).getId();
            }
            return 0;
        }

        /**
         * Fourni la vue associé à l'indice demandé.
         *
         * @param position    Indice de la liste à traiter.
         * @param convertView Ancienne vue à réutiliser, peut être null si aucune vue n'est disponible.
         * @param parent      Vue parente.
         * @return Vue de l'élément
         * @see Adapter#getView
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled, so every field of the holder must be set again for each
            // position. Any field left unset would keep the previous row's value.
            if (convertView == null) {
                // Aucune vue n'est fournie, création d'une nouvelle vue
                convertView = inflater.inflate(R.layout.item_spectacles, null);
                // Préparation du ViewHolder
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.picto = (ImageView) convertView.findViewById(R.id.picto);
                holder.periode = (TextView) convertView.findViewById(R.id.periode);
                holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
                holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
                holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
                holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
                holder.star5 = (ImageView) convertView.findViewById(R.id.star5);
                holder.nb_notes = (TextView) convertView.findViewById(R.id.nb_notes);
                //Sauvegarder le ViewHolder dans la vue en utilisant la méthode setTag().
                convertView.setTag(holder);
            } else {
                // Lorsque nous avons déjà une vue, nous n’avons pas besoin de la reconstruire mais
                // simplement récupérer son ViewHolder associé avec getTag() et ré-exploiter les valeurs
                holder = (ViewHolder) convertView.getTag();
            }

            // Récupère l'objet
            SpecFavorite specFav = list.get(position);
            Spectacle specFavSpectacle = specFav.getSpectacle();

            // Bind the data efficiently with the holder.
            holder.title.setText(specFavSpectacle.getTitre());
            // Genre
            holder.description.setText(specFavSpectacle.getGenre_etendu(context));
            // Image
            if (specFavSpectacle.getImage() != null && specFavSpectacle.getImage().length() > 0) {
                // Supprime l'image existante si existe
                holder.picto.setImageBitmap(null);
                // Charge la nouvelle image
                imageLoader.DisplayImage(specFavSpectacle.getImage(), holder.picto, false);
            } else {
                // Image n'existe pas : image non dispo
                holder.picto.setImageResource(R.drawable.non_dispo);
            }
            // Période
            holder.periode.setText(specFavSpectacle.getPeriode(model.getUser() != null));

            // Note et vote
            double nb_star = specFavSpectacle.getNote();
            // Each star n is grey below n - 0.5, half from n - 0.5 up to n, and full from n
            // upward. A note of 3.7 gives three full stars, a half fourth star and a grey fifth
            // star.
            if (nb_star < 0.5) {
                holder.star1.setImageResource(R.drawable.stargrey);
            } else if (nb_star >= 0.5 && nb_star < 1.0) {
                holder.star1.setImageResource(R.drawable.starhalf);
            } else {
                holder.star1.setImageResource(R.drawable.star);
            }
            if (nb_star < 1.5) {
                holder.star2.setImageResource(R.drawable.stargrey);
            } else if (nb_star >= 1.5 && nb_star < 2.0) {
                holder.star2.setImageResource(R.drawable.starhalf);
            } else {
                holder.star2.setImageResource(R.drawable.star);
            }
            if (nb_star < 2.5) {
                holder.star3.setImageResource(R.drawable.stargrey);
            } else if (nb_star >= 2.5 && nb_star < 3.0) {
                holder.star3.setImageResource(R.drawable.starhalf);
            } else {
                holder.star3.setImageResource(R.drawable.star);
            }
            if (nb_star < 3.5) {
                holder.star4.setImageResource(R.drawable.stargrey);
            } else if (nb_star >= 3.5 && nb_star < 4.0) {
                holder.star4.setImageResource(R.drawable.starhalf);
            } else {
                holder.star4.setImageResource(R.drawable.star);
            }
            if (nb_star < 4.5) {
                holder.star5.setImageResource(R.drawable.stargrey);
            } else if (nb_star >= 4.5 && nb_star < 5.0) {
                holder.star5.setImageResource(R.drawable.starhalf);
            } else {
                holder.star5.setImageResource(R.drawable.star);
            }
            // A vote count of 12 shows as "(12)". The text is emptied at zero so that a recycled
            // row does not keep an old count.
            if (specFavSpectacle.getNb_votes() > 0) {
                holder.nb_notes.setText("(" + specFavSpectacle.getNb_votes() + ")");
            } else {
                holder.nb_notes.setText("");
            }
            return convertView;
        }

        // ------------------------------------------------------------------------

        /**
         * Met à jour la liste des spectacles.
         *
         * @param list Liste des spectacles favoris.
         */
        private void updateList(ArrayList<SpecFavorite> list) {
            if (list != null) {
                // The same copy rule as in the constructor applies here.
                this.list = new ArrayList<SpecFavorite>(list);
            } else {
                this.list = null;
            }
            // This makes the ListView redraw its rows from the new list.
            notifyDataSetChanged();
        }

        // ------------------------------------------------------------------------
        //  Implémentation onItemClickListener
        // ------------------------------------------------------------------------

        /**
         * Réagit sur l'appui du choix du spectacle. Active le détail du spectacle.
         * <p>
         * Implémentation {@link AdapterView.OnItemClickListener}
         *
         * @param parent   The AdapterView where the click happened
         * @param view     The view within the AdapterView that was clicked (this
         *                 will be a view provided by the adapter)
         * @param position The position of the view in the adapter
         * @param id       The row id of the item that was clicked
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Récupère l'objet du spectacle favori à l'indice indiqué
            final SpecFavorite specFavorite = getItem(position);
            // The click is ignored when no item exists at that position.
            if (specFavorite == null) return;
            // Active l'activité visualisant le détail d'un spectacle
            final Intent intent = new Intent(ListeSpecFavoritesActivity.this, DetailSpectacleActivity.class);
            // Défini le spectacle à sélectionner par défaut
            intent.putExtra("detail_spectacle", specFavorite.getId());
            startActivity(intent);
            // This slides in from the right, which mirrors the exit animation in finish.
            overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
        }

        // ------------------------------------------------------------------------
        //  View holder pattern
        // ------------------------------------------------------------------------

        private class ViewHolder {
            /**
             * The holder caches the row's child views and is stored on the row with setTag, so
             * findViewById runs only when a row is first inflated.
             */
            TextView title, description, periode;
            ImageView picto;
            ImageView star1, star2, star3, star4, star5;
            TextView nb_notes;
        }
    }
}
