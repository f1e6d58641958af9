/*
 * Holds a profile record parsed from a JSON object and is read-only once built, with getters that
 * return "" for absent text. Two separate photo fields are kept. choix_photo is an int that
 * defaults to 0 and is returned as is; the class itself never chooses between the two photos.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class ProfilePerso {

    private int id;
    private String nom, genre, pseudo, presentation, photo_starter, photo_perso;
    private int choix_photo;


    public int getId() { return id; }
    public String getNom() { return nom == null ? "" : nom; }
    public String getGenre() { return genre == null ? "" : genre; }
    public boolean isFemale() { return "Mme".equals(genre); }
    public String getPseudo() { return pseudo == null ? "" : pseudo; }
    public String getPresentation() { return presentation == null ? "" : presentation; }
    /**
     * Same rule as the other photo getter: a leading "/" marks a path on the fixed photo host,
     * which is prefixed; anything else, including "", is returned unchanged.
     */
    public String getPhotoStarter() { return photo_starter != null ? (photo_starter.length() >= 1 && "/".equals(photo_starter.substring(0, 1)) ? "http://www.photos-host.example" + photo_starter : photo_starter) : ""; }
    public String getPhotoPerso() { return photo_perso != null ? (photo_perso.length() >= 1 && "/".equals(photo_perso.substring(0, 1)) ? "http://www.photos-host.example" + photo_perso : photo_perso) : ""; }
    public int getChoix_photo() { return choix_photo; }



    public static ProfilePerso fromJSONObject(JSONObject object) {
        if (object != null) {
            try {
                ProfilePerso f = new ProfilePerso();
                f.id = object.optInt("id", 0);
                // A missing key yields null here, which the getters then turn into "".
                f.nom = object.optString("nom", null);
                f.genre = object.optString("genre", null);
                f.pseudo = object.optString("pseudo", null);
                f.presentation = object.optString("presentation", null);
                f.photo_starter = object.optString("photo_starter", null);
                f.photo_perso = object.optString("photo_perso", null);
                f.choix_photo = object.optInt("choix_photo", 0);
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
