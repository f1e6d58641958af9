/*
 * Holds a user's account details and counters, and converts them to and from an Android Parcel and
 * a JSON object. The Parcel form starts with a version number, so data written with an older
 * layout can still be read; fields added later default to zero, false or null. The JSON form uses
 * short keys for several fields, and toJSONObject and fromJSONObject must use the same keys for a
 * round trip to keep every field. String getters turn null into "".
 */
package com.torlano.tatouvu.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Parcelable {
    private static final int versionParcel = 5; // Written first in the parcel; fields added in later versions are only read when the version allows it

    private int id;
    private String nom;
    private String prenom;
    private String carte;
    private String photo;
    private String token;
    private int adh1;
    private String expire;
    private String cle;
    private int nb_critiques;
    private int nb_past_resas;
    private int nb_unread;
    private int nb_resa;
    private int nb_notif;
    private boolean expired;
    private String particularite;

    public int getId() { return id; }
    public String getNom() { return this.nom == null ? "" : this.nom; }
    public String getPrenom() { return this.prenom == null ? "" : this.prenom; }
    public String getCarte() { return this.carte == null ? "" : this.carte; }
    /**
     * A value starting with "/" gets the fixed host prefix, as in Theatre.getImage. Other values
     * are returned unchanged, and null gives "".
     */
    public String getPhoto() {
        if (photo != null) {
            if (photo.length() >= 1 && "/".equals(photo.substring(0, 1)))
                return "http://www.club-spectacles.example" + photo;
            else
                return photo;
        }
        else
            return "";
    }

    public String getToken() { return this.token == null ? "" : this.token; }
    public int getAdh1() { return adh1;}
    public String getExpire() {return this.expire == null ? "" : this.expire; }
    public boolean isExpired() { return expired; }
    public String getCle() { return this.cle == null ? "" : this.cle; }
    public int getNb_critiques() { return nb_critiques; }
    /**
     * The counter setters let these values change without rebuilding the object; nb_past_resas has
     * no setter and changes only on reload.
     */
    public void setNb_critiques(int val) { nb_critiques = val; }
    public int getNb_past_resas() { return nb_past_resas; }

    public int getNb_unread() { return nb_unread; }
    public void setNb_unread(int val) { nb_unread = val; }
    public int getNb_resa() { return nb_resa; }
    public void setNb_resa(int val) { nb_resa = val; }
    public int getNb_notif() { return nb_notif; }
    public void setNb_notif(int val) { nb_notif = val; }

    public String getParticularite() { return this.particularite == null ? "" : this.particularite; }

    /**
     * Android looks up CREATOR by name to rebuild a User from a Parcel; it passes the Parcel to
     * the User(Parcel) constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents()
    {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The writes must follow the exact order of the reads in User(Parcel). A new field goes at
        // the end, versionParcel is raised, and its read is guarded by the new version number.
        parcel.writeInt(versionParcel);
        parcel.writeInt(id);
        parcel.writeString(nom);
        parcel.writeString(prenom);
        parcel.writeString(carte);
        parcel.writeString(photo);
        parcel.writeString(token);
        parcel.writeInt(adh1);
        parcel.writeString(expire);
        parcel.writeString(cle);
        parcel.writeInt(nb_critiques);
        parcel.writeInt(nb_past_resas);
        parcel.writeInt(nb_unread);
        parcel.writeInt(nb_resa);
        parcel.writeInt(nb_notif);
        // Written as an int; the reader turns any non-zero value back into true.
        parcel.writeInt(expired ? 1 : 0);
        parcel.writeString(particularite);
    }

    public User(Parcel parcel) {
        // For example, a parcel written with version 3 holds everything up to nb_notif but no
        // expired flag and no particularite. Those two stay false and null, and nothing is read
        // past the written data.
        int version = parcel.readInt();
        this.id = parcel.readInt();
        this.nom = parcel.readString();
        this.prenom = parcel.readString();
        this.carte = parcel.readString();
        this.photo = parcel.readString();
        this.token = parcel.readString();
        this.adh1 = parcel.readInt();
        this.expire = parcel.readString();
        this.cle = parcel.readString();
        // Each field added after version 1 is read only when the version shows it was written.
        // Reading it anyway would take values from beyond what the writer produced.
        this.nb_critiques = version >= 2 ? parcel.readInt() : 0;
        this.nb_past_resas = version >= 2 ? parcel.readInt() : 0;
        this.nb_unread = version >= 2 ? parcel.readInt() : 0;
        this.nb_resa = version >= 3 ? parcel.readInt() : 0;
        this.nb_notif = version >= 3 ? parcel.readInt() : 0;
        this.expired = version >= 4 ? parcel.readInt() != 0 : false;
        this.particularite = version >= 5 ? parcel.readString() : null;
    }

    /**
     * Used by fromJSONObject; every field keeps its Java default until it is set.
     */
    public User() {

    }

    /**
     * The keys "nb_crit", "nb_past" and "part" differ from the field names and must match the ones
     * read in fromJSONObject. JSONObject.put drops a key whose value is null, so a null string is
     * left out here and reads back as null.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("id", id);
            ret.put("nom", nom);
            ret.put("prenom", prenom);
            ret.put("carte", carte);
            ret.put("photo", photo);
            ret.put("token", token);
            ret.put("adh1", adh1);
            ret.put("expire", expire);
            ret.put("expired", expired);
            ret.put("cle", cle);
            ret.put("nb_crit", nb_critiques);
            ret.put("nb_past", nb_past_resas);
            ret.put("nb_unread", nb_unread);
            ret.put("nb_resa", nb_resa);
            ret.put("nb_notif", nb_notif);
            ret.put("part", particularite);
            return ret;
        }
        catch(JSONException e) {
            return null;
        }
    }

    /**
     * Returns null for null input or for any exception while parsing. Missing keys give null
     * strings, zero counters and false for expired.
     */
    public static User fromJSONObject(JSONObject json_data) {
        if(json_data != null) {
            try {
                User user = new User();
                user.id = json_data.optInt("id", 0);
                user.nom = json_data.optString("nom", null);
                user.prenom = json_data.optString("prenom", null);
                user.carte = json_data.optString("carte", null);
                user.photo = json_data.optString("photo", null);
                user.token = json_data.optString("token", null);
                user.adh1 = json_data.optInt("adh1", 0);
                user.expire = json_data.optString("expire", null);
                user.expired = json_data.optBoolean("expired", false);
                user.cle = json_data.optString("cle", null);
                user.nb_critiques = json_data.optInt("nb_crit", 0);
                user.nb_past_resas = json_data.optInt("nb_past", 0);
                user.nb_unread = json_data.optInt("nb_unread", 0);
                user.nb_resa = json_data.optInt("nb_resa", 0);
                user.nb_notif = json_data.optInt("nb_notif", 0);
                user.particularite = json_data.optString("part", null);
                return user;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
