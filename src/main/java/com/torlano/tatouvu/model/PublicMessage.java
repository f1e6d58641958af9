/*
 * Represents one message with its sender's number, name and photo. It can be parsed from a JSON
 * object or assembled through the setters. Getters return "" for absent text, and carriage returns
 * in the body become line feeds. Date and time are kept as separate raw strings and are combined
 * only in getFormattedDateHeure.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class PublicMessage {

    private int id;
    private String date, heure;
    private String texte;
    private int pers;
    private String nom, photo;


    public int getId() { return id; }
    public String getDate() { return date == null ? "" : date; }
    public String getHeure() { return heure == null ? "" : heure; }
    /**
     * A "\r\n" pair becomes "\n\n", giving two line breaks.
     */
    public String getTexte() { return texte == null ? "" : texte.replace("\r", "\n"); }
    public int getPers() { return pers; }

    public String getNom() { return nom == null ? "" : nom; }
    public String getPhoto() { return photo != null ? (photo.length() >= 1 && "/".equals(photo.substring(0, 1)) ? "http://www.photos-host.example" + photo : photo) : ""; }

    public String getFormattedDateHeure() {
        // Passes the raw date and heure, possibly null, to the shared Model instance, which does
        // the formatting.
        return Model.getInstance().formattedDateStringFromDateHeure(date, heure);
    }


    public void setId(int id) { this.id = id; }
    public void setDate(String date) { this.date = date; }
    public void setHeure(String heure) { this.heure = heure; }
    public void setTexte(String texte) { this.texte = texte; }
    public void setPers(int pers) { this.pers = pers; }
    public void setNom(String nom) { this.nom = nom; }
    public void setPhoto(String photo) { this.photo = photo; }



    public static PublicMessage fromJSONObject(JSONObject object) {
        if (object != null) {
            try {
                PublicMessage f = new PublicMessage();
                f.id = object.optInt("id", 0);
                f.date = object.optString("date", null);
                f.heure = object.optString("heure", null);
                f.texte = object.optString("texte", null);
                // Defaults to 0 when the key is absent or not numeric.
                f.pers = object.optInt("pers", 0);
                f.nom = object.optString("nom", null);
                // Stored raw; getPhoto adds the host only when it reads the value.
                f.photo = object.optString("photo", null);
                return f;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }
}
