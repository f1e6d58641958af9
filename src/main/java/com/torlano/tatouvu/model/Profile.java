/*
 * Holds a user profile parsed from a server JSON object, with getters that turn null text into
 * empty strings and reshape some of it for display. fromJSONObject also fills a list of critiques
 * from the "crit" array. Neither the parcel nor toJSONObject carries that list, so a copy rebuilt
 * through a parcel has a null list, and one rebuilt from its own JSON has an empty list. The
 * parcel layout is a version int followed by the fields in a fixed order, which writeToParcel and
 * the Parcel constructor must share.
 */
package com.torlano.tatouvu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profile implements Parcelable {
/*
{
 "id",
 "nom", // {"string"|null},
 "genre", // {"string"|null},
 "desc", // {"string"|null},
 "intro", // {"string"|null},
 "photo", // {"string"|null},
 "nb_crit",
 "nb_follows",
 "nb_followers",
 "crit": [ ... ]
}
 */

    private int id;
    private String nom, genre, desc, photo, intro;
    private int nb_critiques, nb_follows, nb_followers;
    private ArrayList<CritiqueForProfile> critiques;



    public Profile() {}

    public int getId() { return id; }
    public String getNom() { return nom == null ? "" : nom; }
    public String getGenre() { return genre == null ? "" : genre; }
    public boolean isFemale() { return "Mme".equals(genre); }
    /**
     * Each ", " becomes a line break, so "Paris, Lyon" displays as "Paris" and "Lyon" on two
     * lines.
     */
    public String getDesc() { return desc == null ? "" : desc.replace(", ", "\n"); }
    /**
     * A value starting with "/" is taken as a path on the fixed photo host, and that host is
     * prefixed to it; any other value is returned as is. The length check keeps substring from
     * failing on "".
     */
    public String getPhoto() { return photo != null ? (photo.length() >= 1 && "/".equals(photo.substring(0, 1)) ? "http://www.photos-host.example" + photo : photo) : ""; }
    /**
     * A Windows line ending "\r\n" becomes "\n\n", so it shows as two line breaks.
     */
    public String getIntro() { return intro == null ? "" : intro.replace("\r", "\n"); }
    public int getNb_critiques() { return nb_critiques; }
    public int getNb_follows() { return nb_follows; }
    public int getNb_followers() { return nb_followers; }
    /**
     * The only setter; every other field is set once, by parsing or by unparcelling.
     */
    public void setNb_followers(int value) { nb_followers = value; }
    public ArrayList<CritiqueForProfile> getCritiques() { return critiques; }


    //region Parcelable
    private static final int versionParcel = 1;
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The version is written first; the Parcel constructor reads it back but does not act on
        // it.
        out.writeInt(versionParcel);

        // Fields must be written in the same order and with the same types that the Parcel
        // constructor reads them, or every later value is misread; the critiques list is not
        // written.
        out.writeInt(id);
        out.writeString(nom);
        out.writeString(genre);
        out.writeString(desc);
        out.writeString(photo);
        out.writeString(intro);
        out.writeInt(nb_critiques);
        out.writeInt(nb_follows);
        out.writeInt(nb_followers);
    }
    public static final Creator<Profile> CREATOR
            = new Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public Profile(Parcel in) {
        // parcel version, unused
        in.readInt();
        id = in.readInt();
        nom = in.readString();
        genre = in.readString();
        desc = in.readString();
        photo = in.readString();
        intro = in.readString();
        nb_critiques = in.readInt();
        nb_follows = in.readInt();
        nb_followers = in.readInt();
    }
    //endregion

    //region JSON
    public JSONObject toJSONObject() {
        try {
            // put with a null value removes the key, so null strings are left out of the object,
            // and fromJSONObject reads them back as null.
            JSONObject ret = new JSONObject();
            ret.put("id", id);
            ret.put("nom", nom);
            ret.put("genre", genre);
            ret.put("desc", desc);
            ret.put("photo", photo);
            ret.put("intro", intro);
            ret.put("nb_critiques", nb_critiques);
            ret.put("nb_follows", nb_follows);
            ret.put("nb_followers", nb_followers);
            return ret;
        }
        catch (JSONException e) {
            return null;
        }
    }
    public static Profile fromJSONObject(JSONObject object) {
        if (object != null) {
            try {
                Profile p = new Profile();
                // A missing or non-numeric value falls back to 0, here and for the counts below.
                p.id = object.optInt("id", 0);
                p.nom = optStringOrNull(object, "nom");
                p.genre = optStringOrNull(object, "genre");
                p.desc = optStringOrNull(object, "desc");
                p.photo = optStringOrNull(object, "photo");
                p.intro = optStringOrNull(object, "intro");
                // The server key is "nb_crit", not the field name; toJSONObject writes the field name.
                p.nb_critiques = object.optInt("nb_crit", object.optInt("nb_critiques", 0));
                p.nb_follows = object.optInt("nb_follows", 0);
                p.nb_followers = object.optInt("nb_followers", 0);

                p.critiques = new ArrayList<>();
                JSONArray crit = object.optJSONArray("crit");
                if (crit != null) {
                    for (int i=0; i<crit.length(); i++) {
                        // getJSONObject throws if an element is not an object, and the catch then
                        // makes the whole method return null; null results from the element parser
                        // are only skipped.
                        CritiqueForProfile cp = CritiqueForProfile.fromJSONObject(crit.getJSONObject(i));
                        if (cp != null) { p.critiques.add(cp); }
                    }
                }

                return p;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }
    private static String optStringOrNull(JSONObject object, String key) {
        // isNull is true for a missing key and for a JSON null; without that check, optString
        // would turn a JSON null into the text "null".
        return object.isNull(key) ? null : object.optString(key, null);
    }
    //endregion



}
