/*
 * Shows the user's past reservations in a pull-to-refresh list. The view starts from the model's
 * cached list, then onStart and each swipe ask the model's API for a fresh list. A successful
 * result replaces the reservations field and is pushed into the adapter through updateList, and
 * updateMyViews then sets the empty-state text and the action bar subtitle from the list size.
 * Each row shows date, show, theater, places with total price, a five-star rating, and buttons
 * opening the review editor or the show detail. On a failed fetch a swipe shows an alert, while
 * onStart alerts only when no rows are held.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.PastResa;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

// Classe pour le fragment listant toutes les reservations passées
public final class ListePastResasFragment extends ParentFragment {
    /**
     * Never null after onCreateView, since a null cache becomes an empty list; only a successful,
     * non-null API result replaces it.
     */
    private ArrayList<PastResa> reservations;	// Liste des reservations
    private ListView listView;			// ListView
    /**
     * Made visible only when the list size is zero.
     */
    private TextView zero_resa;			// Zéro réservation
    private SwipeRefreshLayout swipe_refresh;	// SwipeRefreshLayout pour le pull-to-refresh

    // Callback Cycle de vie
    // *********************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);											// Appelle la méthode onCreate de la classe mère
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.list_past_resas, container, false);		// Inflate le layout

        actionbar_setTitle(v, getString(R.string.list_past_resa_title));			// Met le titre sur l'action bar

        listView = v.findViewById(R.id.list_resa);			// Récupère la ListView
        zero_resa = v.findViewById(R.id.zero_resa);			// Récupère le textView "0 réservation"

        // Récupère le SwipeRefreshLayout
        swipe_refresh = v.findViewById(R.id.swipe_refresh);
        // Ajoute le listener pour le pull-to-refresh
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rafraîchissement des réservations
                model.apiListPastResa(new Model.ListPastResa_Callback() {
                    @Override
                    public void onCompleted(boolean success, ArrayList<PastResa> resaList) {
                        // The request can complete after the fragment is detached; skipping then
                        // avoids touching views and opening a dialog with no host activity.
                        if (isAdded()) {
                            // The spinner is stopped on success and on failure alike, otherwise it
                            // would keep turning after an error.
                            swipe_refresh.setRefreshing(false);

                            // A null list counts as a failure so the field and the adapter never
                            // receive null here.
                            if (success && resaList != null) {
                                reservations = resaList;
                                ((ListeReservationsAdapter)listView.getAdapter()).updateList(reservations);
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
        // The SwipeRefreshLayout is measured first, on the line above, so that the diameter can be
        // read before the first layout pass.
        if (swipe_refresh.getProgressCircleDiameter() > 0) {	        // Dans le cas où on a renseigné le diamètre du rond
            // The circle starts one diameter above the top, hidden, and stops centered in a 50 dp
            // band: at density 2.0 with an 80 px circle, start is -80 and end is (100 - 80) / 2 =
            // 10 px.
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {										        // Dans le cas où le rond a un diamètre par défaut
            // Fallback offsets in dp converted to pixels: at density 3.0 the circle goes from -120
            // px to 15 px.
            swipe_refresh.setProgressViewOffset(false, (int)(-40.0 * getScreenDensity()), (int)(5.0 * getScreenDensity()));
        }

        reservations = model.getPastResaFromCache();				// Récupère les réservations en cache
        // An empty list rather than null lets onStart call isEmpty without a null check.
        if (reservations == null) reservations = new ArrayList<>();

        // Crée l'adapter pour la ListView
        ListeReservationsAdapter adapter = new ListeReservationsAdapter(getActivity(), reservations);
        listView.setAdapter(adapter);									    // L'ajoute à la ListView
        // The adapter's item click does nothing; rows react only through their own buttons.
        listView.setOnItemClickListener(adapter);							// Ajoute une action lors du click sur un item

        // The view is passed explicitly because getView() still returns null until onCreateView
        // has returned.
        updateMyViews(v);																				// Fait Màj des autres vues

        return v;
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, so the list is fetched again, for example
        // on return from the review editor.
        super.onStart();

        // Màj de la liste des réservations
        model.apiListPastResa(new Model.ListPastResa_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PastResa> resaList) {
                if (isAdded()) {
                    if (success && resaList != null) {
                        reservations = resaList;
                        ((ListeReservationsAdapter)listView.getAdapter()).updateList(reservations);
                        updateMyViews();
                    } else {
                        // Si pas de réservations en cache
                        if (reservations.isEmpty()) {
                            dialogAlert(R.string.desole, R.string.error_connection);
                        }
                    }
                }
            }
        });
    }

    private void updateMyViews() {
        // getView() is null once the view is destroyed, which a late API callback can hit, so the
        // update is skipped then.
        View v = getView();
        if (v != null) updateMyViews(v);
    }

    private void updateMyViews(View v) {
        int count = 0;

        // Example: 0 gives an empty subtitle and shows the zero text, 1 gives "1 réservation", 3
        // gives "3 réservations".
        if (reservations != null) count = reservations.size();

        if (count > 0) zero_resa.setVisibility(View.GONE);
        else zero_resa.setVisibility(View.VISIBLE);

        // The subtitle is looked up inside the fragment's own view and may be absent, hence the
        // null check.
        TextView subtitleActionbar = v.findViewById(R.id.subtitle_actionbar);
        if (subtitleActionbar != null) {
            if (count == 0)
                subtitleActionbar.setText("");
            else if (count == 1)
                subtitleActionbar.setText("1 réservation");
            else
                subtitleActionbar.setText(count + " réservations");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();																			// Appelle la méthode onDestroyView de la classe mère
    }
    @Override
    public void onDestroy() {
        super.onDestroy();																				// Appelle la méthode onDestroy de la classe mère
    }

    // Méthodes publiques
    // ******************

    public void scrollToTop() {
        // Needs onCreateView to have run, since listView is only set there.
        listView.smoothScrollToPosition(0);
    }

    // Classes privées
    // ***************
    private class ListeReservationsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Used to read the localized word placed between the date and the hour.
         */
        private Context context;					// Context
        private ArrayList<PastResa> list;				// Liste des réservations
        private ImageLoader imageLoader;				// Loader d'images
        private LayoutInflater inflater;				// Inflater

        // Constructeur
        ListeReservationsAdapter(Context context, ArrayList<PastResa> l) {
            this.context = context;
            // The list is copied so later changes to the caller's list do not reach the rows
            // without notifyDataSetChanged.
            list = l != null ? new ArrayList<PastResa>(l) :  null;													// Liste des reservations
            inflater = LayoutInflater.from(context);																// Récupère l'inflater du context
            imageLoader = new ImageLoader(context);																	// Crée un ImageLoader pour charger les photos avec mécanisme de cache
        }

        @Override
        public int getCount() {										// Retounre le nombre d'éléments contenus dans la liste
            return list != null ? list.size() : 0;
        }

        @Override
        public PastResa getItem(int position) {							// Retourne l'objet en position position
            // Positions at or past the end give null instead of throwing.
            return list != null && position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to 0 when the list is null or the position is past the end.
            return list != null && position < list.size() ? list.get(position).getId() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)				// Retourne la vue pour l'objet en position position
        {
            ViewHolder holder;																	// Crée un holder pour contenir les vues d'un item

            // A recycled row already carries its holder as a tag, so the lookups below happen once
            // per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_past_resa, null);				// Inflate le layout de l'item
                holder = new ViewHolder();														// Crée le holder
                holder.timeResa = convertView.findViewById(R.id.timeResa);					// Récupère les vues
                holder.titleResa = convertView.findViewById(R.id.titleResa);
                holder.enderTitleResa = convertView.findViewById(R.id.enderTitleResa);
                holder.placesResa = convertView.findViewById(R.id.placesResa);
                holder.specButton = convertView.findViewById(R.id.icon_spectacle);
                holder.star1 = convertView.findViewById(R.id.star1);
                holder.star2 = convertView.findViewById(R.id.star2);
                holder.star3 = convertView.findViewById(R.id.star3);
                holder.star4 = convertView.findViewById(R.id.star4);
                holder.star5 = convertView.findViewById(R.id.star5);
                holder.actionButton = convertView.findViewById(R.id.action_button);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();											// Récupère le holder du convertView
            }

            // getView is only asked for positions below getCount, so the list is non-null here.
            final PastResa resa = list.get(position);						// Récupère la réservation en position position
            // Day, date, the localized connecting word and the hour, joined by single spaces.
            holder.timeResa.setText(resa.getJour() + " " + resa.getDate() + " " + context.getString(R.string.at) + " " + resa.getHeure());
            holder.titleResa.setText(resa.getTitre_spec());
            holder.enderTitleResa.setText(resa.getNom_thea());
            int inv = resa.getInv();
            int tp1 = resa.getTp1(), tp2 = resa.getTp2(), tp3 = resa.getTp3(), tp4 = resa.getTp4();
            int tpTot = inv + tp1 + tp2 + tp3 + tp4;
            float tarif1 = resa.getTarif1(), tarif2 = resa.getTarif2(), tarif3 = resa.getTarif3(), tarif4 = resa.getTarif4();
            // No paid places in any of the four price categories means an invitation-only row: inv
            // = 2 shows "2 invitations".
            if (tp1 ==0 && tp2 == 0 && tp3 == 0 && tp4 ==0) {
                // C'est une invitation
                if (inv == 1)
                    holder.placesResa.setText("1 invitation");
                else
                    holder.placesResa.setText(inv + " invitations");
            } else {
                // tpTot also counts invitations, so inv = 1 with one paid place shows "2 places"
                // even though only one is paid.
                if (tpTot == 1) {
                    // The total is the sum of each count times its price: tp1 = 2 at 15.0 and tp2
                    // = 1 at 10.0 give 40.00, formatted with the default locale's decimal
                    // separator.
                    holder.placesResa.setText("1 place pour " + String.format(Locale.getDefault(), "%.2f", tp1 * tarif1 + tp2 * tarif2 + tp3 * tarif3 + tp4 * tarif4) + " €");
                } else {
                    holder.placesResa.setText(tpTot + " places pour " + String.format(Locale.getDefault(), "%.2f", tp1 * tarif1 + tp2 * tarif2 + tp3 * tarif3 + tp4 * tarif4) + " €");
                }
                // Appends the suffix to the text set just above rather than replacing it.
                if (resa.isSc()) holder.placesResa.setText(holder.placesResa.getText() + " (sans carte)");
            }

            int star = resa.getStar();

            // All five stars are set on both branches because a recycled row keeps its previous
            // images; star = 3 fills the first three and greys the last two, values above 5 fill
            // all and below 1 none.
            if (star >= 1) holder.star1.setImageResource(R.drawable.star);
            else holder.star1.setImageResource(R.drawable.stargrey);
            if (star >= 2) holder.star2.setImageResource(R.drawable.star);
            else holder.star2.setImageResource(R.drawable.stargrey);
            if (star >= 3) holder.star3.setImageResource(R.drawable.star);
            else holder.star3.setImageResource(R.drawable.stargrey);
            if (star >= 4) holder.star4.setImageResource(R.drawable.star);
            else holder.star4.setImageResource(R.drawable.stargrey);
            if (star >= 5) holder.star5.setImageResource(R.drawable.star);
            else holder.star5.setImageResource(R.drawable.stargrey);

            // A non-zero critique id gets the MODIFIER label and style, zero gets AJOUTER.
            if (resa.getIdCrit() != 0) {
                holder.actionButton.setText(R.string.MODIFIER);
                holder.actionButton.setBackgroundResource(R.drawable.follow_button_background_drawable);
            } else {
                holder.actionButton.setText(R.string.AJOUTER);
                holder.actionButton.setBackgroundResource(R.drawable.green_button_background_drawable);
            }

            // Listeners are set again on every bind so that a recycled row opens the reservation
            // it now shows, not the one it was inflated for.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        Intent intent = new Intent(getActivity(), EditCritiqueActivity.class);
                        // critID is sent as 0 when the reservation has no critique.
                        intent.putExtra("critID", resa.getIdCrit());
                        intent.putExtra("specID", resa.getIdSpec());
                        intent.putExtra("titreSpec", resa.getTitre_spec());
                        intent.putExtra("nomThea", resa.getNom_thea());
                        startActivity(intent);
                        // getActivity() is non-null here because isAdded() was checked above.
                        getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                }
            });
            holder.specButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        Intent intent = new Intent(getActivity(), DetailSpectacleActivity.class);
                        intent.putExtra("detail_spectacle", resa.getIdSpec());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                    }
                }
            });

            return convertView;
        }

        // Fait Màj de la liste des réservations
        private void updateList(ArrayList<PastResa> l){
            // Same copy rule as the constructor, followed by a redraw of the visible rows.
            list = l != null ? new ArrayList<PastResa>(l) :  null;
            this.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }

        // Classe interne ViewHolder pour contenir les vues de chaque item
        private class ViewHolder
        {
            /**
             * Views of one row, found once and reused while the row is recycled.
             */
            TextView timeResa;
            TextView titleResa;
            TextView enderTitleResa;
            TextView placesResa;
            ImageView star1, star2, star3, star4, star5, specButton;
            TextView actionButton;
        }
    }
}
