package com.torlano.tatouvu.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One performance date of a show, read from JSON or a Parcel. The field meanings are in the API
 * notes below.
 */
public final class Representation implements Parcelable {

    //region let / getters
    private int id, spec_id;
    private String date, jour, heure, formule;
    private int places_dispo, inv_dispo, tp_dispo;
    private String texte_dispo;
    private float prix_public1, prix_public2, prix_tp1, prix_tp2;
    private String catego_tp1, catego_tp2;
    private boolean cloture, complet, bientot, annulee;
    private int clo_heure;
    private boolean clo_veille;
    private float prix_public3, prix_public4, prix_tp3, prix_tp4;
    private String catego_tp3, catego_tp4;
    private boolean sans_condition, appel_direct;
    private String forigin;

    public int getId() { return id; }
    public int getSpec_id() { return spec_id; }
    public String getDate() { return date == null ? "" : date; }
    public String getJour() { return jour == null ? "" : jour; }
    public String getHeure() { return heure == null ? "" : heure; }
    public String getFormule() { return formule == null ? "" : formule; }
    /**
     * Expands the formula code. "2", "1" and "TP" get short labels, any other code is returned
     * unchanged, and null gives "".
     */
    public String getFormuleLongue() {
        String s;
        if ("2".equals(formule)) { s = "2 inv."; }
        else if ("1".equals(formule)) { s = "1 inv. + TP"; }
        else if ("TP".equals(formule)) { s = "TP"; }
        else { s = getFormule(); }
        return s;
    }
    public int getPlaces_dispo() { return places_dispo; }
    public int getInv_dispo() { return inv_dispo; }
    public int getTp_dispo() { return tp_dispo; }
    public String getTexte_dispo() { return texte_dispo == null ? "" : texte_dispo; }
    public float getPrix_public1() { return prix_public1; }
    public float getPrix_public2() { return prix_public2; }
    public float getPrix_public3() { return prix_public3; }
    public float getPrix_public4() { return prix_public4; }
    public float getPrix_tp1() { return prix_tp1; }
    public float getPrix_tp2() { return prix_tp2; }
    public float getPrix_tp3() { return prix_tp3; }
    public float getPrix_tp4() { return prix_tp4; }
    public String getCatego_tp1() { return catego_tp1 == null ? "" : catego_tp1; }
    public String getCatego_tp2() { return catego_tp2 == null ? "" : catego_tp2; }
    public String getCatego_tp3() { return catego_tp3 == null ? "" : catego_tp3; }
    public String getCatego_tp4() { return catego_tp4 == null ? "" : catego_tp4; }
    public boolean isCloture() { return cloture; }
    public boolean isComplet() { return complet; }
    public boolean isBientot() { return bientot; }
    public boolean isAnnulee() { return annulee; }
    /**
     * A stored 0 means the hour was not given and reads as 17, as the API notes say. A real hour
     * of 0 cannot be told apart.
     */
    public int getClo_heure() { return clo_heure == 0 ? 17 : clo_heure; }
    public boolean isClo_veille() { return clo_veille; }
    public boolean isSans_condition() { return sans_condition; }
    public boolean isAppel_direct() { return appel_direct; }
    public String getForigin() { return forigin == null ? "" : forigin; }
    /**
     * Same mapping as getFormuleLongue, applied to the initial formula.
     */
    public String getForiginLongue() {
        String s;
        if ("2".equals(forigin)) { s = "2 inv."; }
        else if ("1".equals(forigin)) { s = "1 inv. + TP"; }
        else if ("TP".equals(forigin)) { s = "TP"; }
        else { s = getForigin(); }
        return s;
    }
    //endregion


    //region Notes API
    /*
   'id' The representation ID <int>
   'spec' The show (spectacle) ID <int>
   'date' Date of the representation <string>
   'jour' Date of the representation, in words <string>
   'heure' Time of the representation <string>
   'formule' The formula (see note) <string>
   'places_dispo' Number of remaining places <int>
   'inv_dispo' Number of remaining 'invitation' reservations <int>
   'tp_dispo' Number of remaining 'TP' reservations <int>
   'texte_dispo' Definition of remaining places/reservations <string>
   'prix_public1' The first public price <float>
   'prix_public2' The second public price <float>
   'prix_tp1' The first 'TP' price <float>
   'prix_tp2' The second 'TP' price <float>
   'catego_tp1' The first 'TP' category <string>
   'catego_tp2' The second 'TP' category <string>
   'cloture' true if reservations are not accepted anymore <bool>
   'complet' true if the representation is fully booked <bool>
   'bientot' true if reservations will not be accepted anymore shortly <bool>
   'annulee' true if the representation is cancelled <bool>
   'clo_heure' reservations end at this hour (17 if not given) <int>
   'clo_veille' reservations end the day before at 'clo_heure' <bool>
   'prix_public3' The third public price <float>
   'prix_public4' The fourth public price <float>
   'prix_tp3' The third 'TP' price <float>
   'prix_tp4' The fourth 'TP' price <float>
   'catego_tp3' The third 'TP' category <string>
   'catego_tp4' The fourth 'TP' category <string>
   'sans' sans_condition flag <bool>
   'direct' true if only direct calls accepted <bool>
   'forigin' The initial formula <string>

    Formules:
    '2' = 2 invitations
    '1' = 1 invitation + TP
    'TP' = 1 TP
     */
    //endregion

    //region Parcelable
    private static final int versionParcel = 3;
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The version goes first so the reader knows which trailing fields exist. New fields must
        // be appended at the end under a higher version, and the reader must check that version
        // before reading them.
        out.writeInt(versionParcel);

        out.writeInt(id);
        out.writeInt(spec_id);
        // jour is written before date here, and the constructor reads them in the same order, so
        // both places must change together.
        out.writeString(jour);
        out.writeString(date);
        out.writeString(heure);
        out.writeString(formule);
        out.writeInt(places_dispo);
        out.writeInt(inv_dispo);
        out.writeInt(tp_dispo);
        out.writeString(texte_dispo);
        out.writeFloat(prix_public1);
        out.writeFloat(prix_public2);
        out.writeFloat(prix_tp1);
        out.writeFloat(prix_tp2);
        out.writeString(catego_tp1);
        out.writeString(catego_tp2);
        // Booleans travel as 1 or 0 and are read back as "not 0".
        out.writeInt(cloture?1:0);
        out.writeInt(complet?1:0);
        out.writeInt(bientot?1:0);
        out.writeInt(annulee?1:0);
        out.writeInt(clo_heure);
        out.writeInt(clo_veille?1:0);
        out.writeFloat(prix_public3);
        out.writeFloat(prix_public4);
        out.writeFloat(prix_tp3);
        out.writeFloat(prix_tp4);
        out.writeString(catego_tp3);
        out.writeString(catego_tp4);
        out.writeInt(sans_condition?1:0);
        out.writeInt(appel_direct?1:0);
        out.writeString(forigin);
    }
    public static final Creator<Representation> CREATOR
        = new Creator<Representation>() {
        public Representation createFromParcel(Parcel in) {
            return new Representation(in);
        }
        public Representation[] newArray(int size) {
            return new Representation[size];
        }
    };

    public Representation(Parcel in) {
        // A version 1 parcel stops after clo_veille. Version 2 adds the third and fourth prices
        // and categories plus the two flags, and version 3 adds forigin.
        int version = in.readInt();

        id = in.readInt();
        spec_id = in.readInt();
        jour = in.readString();
        date = in.readString();
        heure = in.readString();
        formule = in.readString();
        places_dispo = in.readInt();
        inv_dispo = in.readInt();
        tp_dispo = in.readInt();
        texte_dispo = in.readString();
        prix_public1 = in.readFloat();
        prix_public2 = in.readFloat();
        prix_tp1 = in.readFloat();
        prix_tp2 = in.readFloat();
        catego_tp1 = in.readString();
        catego_tp2 = in.readString();
        cloture = in.readInt() != 0;
        complet = in.readInt() != 0;
        bientot = in.readInt() != 0;
        annulee = in.readInt() != 0;
        clo_heure = in.readInt();
        clo_veille = in.readInt() != 0;
        // Fields absent from an older parcel get the same defaults a fresh object has: 0, null or
        // false.
        prix_public3 = version >= 2 ? in.readFloat() : 0;
        prix_public4 = version >= 2 ? in.readFloat() : 0;
        prix_tp3 = version >= 2 ? in.readFloat() : 0;
        prix_tp4 = version >= 2 ? in.readFloat() : 0;
        catego_tp3 = version >= 2 ? in.readString() : null;
        catego_tp4 = version >= 2 ? in.readString() : null;
        // The && short-circuits, so nothing is read from an older parcel that lacks this int.
        sans_condition = (version >= 2) && in.readInt() != 0;
        appel_direct = (version >= 2) && in.readInt() != 0;
        forigin = version >= 3 ? in.readString() : null;
    }
    //endregion

    public Representation() {}


    /**
     * A null object makes the first optInt throw, and the catch returns null, the same as any
     * other parse failure.
     */
    public static Representation fromJSONObject(JSONObject object) {
        try {
            Representation r = new Representation();
            r.id = object.optInt("id", 0);
            // The JSON keys "spec", "sans" and "direct" differ from the field names.
            r.spec_id = object.optInt("spec", 0);
            r.date = object.optString("date", null);
            r.jour = object.optString("jour", null);
            r.heure = object.optString("heure", null);
            r.formule = object.optString("formule", null);
            r.places_dispo = object.optInt("places_dispo", 0);
            r.inv_dispo = object.optInt("inv_dispo", 0);
            r.tp_dispo = object.optInt("tp_dispo", 0);
            r.texte_dispo = object.optString("texte_dispo", null);
            // JSON numbers arrive as double and are narrowed to float. A value like 12.5 stays
            // exact, but values with many decimals can lose precision.
            r.prix_public1 = (float)object.optDouble("prix_public1", 0);
            r.prix_public2 = (float)object.optDouble("prix_public2", 0);
            r.prix_public3 = (float)object.optDouble("prix_public3", 0);
            r.prix_public4 = (float)object.optDouble("prix_public4", 0);
            r.prix_tp1 = (float)object.optDouble("prix_tp1", 0);
            r.prix_tp2 = (float)object.optDouble("prix_tp2", 0);
            r.prix_tp3 = (float)object.optDouble("prix_tp3", 0);
            r.prix_tp4 = (float)object.optDouble("prix_tp4", 0);
            r.catego_tp1 = object.optString("catego_tp1", null);
            r.catego_tp2 = object.optString("catego_tp2", null);
            r.catego_tp3 = object.optString("catego_tp3", null);
            r.catego_tp4 = object.optString("catego_tp4", null);
            r.cloture = object.optBoolean("cloture", false);
            r.complet = object.optBoolean("complet", false);
            r.bientot = object.optBoolean("bientot", false);
            r.annulee = object.optBoolean("annulee", false);
            // A missing clo_heure stays 0 so that getClo_heure can return the default of 17.
            r.clo_heure = object.optInt("clo_heure", 0);
            r.clo_veille = object.optBoolean("clo_veille", false);
            r.sans_condition = object.optBoolean("sans", false);
            r.appel_direct = object.optBoolean("direct", false);
            r.forigin = object.optString("forigin", null);
            return r;
        } catch (Exception e) {
            return null;
        }

    }



}
