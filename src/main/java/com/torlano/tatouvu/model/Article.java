/*
 * Holds one article parsed from JSON. Missing string fields are stored as null and every string
 * getter turns null into "", so callers never receive null text. Image, link, url and author-photo
 * getters also turn root-relative paths into absolute addresses by adding a fixed site prefix. The
 * spectacle reference is left null here and filled later from spectacle_id by Config.updateLinks.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class Article {

    private int id;
    private String date;
    private String soustype;
    private String titre;
    private String soustitre;
    private String introduction;
    private String texte;
    private String auteur;
    private String image;
    private int image_width;
    private int image_height;
    private String legende;
    private String photographe;
    private int spectacle_id;
    private String link;
    private String url;
    private String photo_auteur;

    private Spectacle spectacle;

    /**
     * The optX calls return their defaults for missing keys (0 for numbers, null for strings), so
     * a partial object still yields an article; the catch returns null, and Config then drops that
     * entry.
     */
    public static Article fromJSONObject(JSONObject json) {
        // Fait le parsing et renvoie le nouvel objet
        // Retourne null si erreur
        try {
            Article article = new Article();
            article.id = json.optInt("id", 0);
            article.date = json.optString("date", null);
            article.soustype = json.optString("soustype", null);
            article.titre = json.optString("titre", null);
            article.soustitre = json.optString("soustitre", null);
            article.introduction = json.optString("introduction", null);
            article.texte = json.optString("texte", null);
            article.auteur = json.optString("auteur", null);
            article.image = json.optString("image", null);
            article.image_width = json.optInt("image_width", 0);
            article.image_height = json.optInt("image_height", 0);
            article.legende = json.optString("legende", null);
            article.photographe = json.optString("photographe", null);
            // The show id is read from the key "spectacle"; 0 means no linked show, and
            // Config.updateLinks then leaves spectacle null.
            article.spectacle_id = json.optInt("spectacle", 0);
            article.link = json.optString("link", null);
            article.url = json.optString("url", null);
            article.photo_auteur = json.optString("photo_auteur", null);

            // Left null until Config.updateLinks resolves spectacle_id against the loaded shows.
            article.spectacle = null;

            return article;

        } catch (Exception e) {
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        // Null becomes "" so callers can call length() or concatenate without a check.
        if (date == null) return "";
        return date;
    }

    public String getSoustype() {
        if (soustype == null) return "";
        return soustype;
    }

    public String getTitre() {
        if (titre == null) return "";
        return titre;
    }

    public String getSoustitre() {
        if (soustitre == null) return "";
        return soustitre;
    }

    public String getIntroduction() {
        if (introduction == null) return "";
        return introduction;
    }

    public String getTexte() {
        if (texte == null) return "";
        return texte;
    }

    public String getAuteur() {
        if (auteur == null) return "";
        return auteur;
    }

    public String getImage() {
        if (image != null) {
            // A value starting with "/" is treated as a path on the site and gets the prefix, e.g.
            // "/img/a.jpg" becomes prefix + "/img/a.jpg"; anything else, including a full URL, is
            // returned unchanged, and null gives "".
            if (image.length() >= 1 && "/".equals(image.substring(0, 1))) return "http://www.shows.example"+image;
            else return image;
        }
        return "";
    }

    public int getImage_width() {
        return image_width;
    }

    public int getImage_height() {
        return image_height;
    }

    public String getLegende() {
        if (legende == null) return "";
        return legende;
    }

    public String getPhotographe() {
        if (photographe == null) return "";
        return photographe;
    }

    public int getSpectacleId() {
        return spectacle_id;
    }

    public String getLink() {
        if (link != null) {
            // Same prefix rule as getImage.
            if (link.length() >= 1 && "/".equals(link.substring(0, 1))) return "http://www.shows.example"+link;
            else return link;
        }
        return "";
    }

    public String getUrl() {
        if (url != null) {
            // Same prefix rule as getImage.
            if (url.length() >= 1 && "/".equals(url.substring(0, 1))) return "http://www.shows.example"+url;
            else return url;
        }
        return "";
    }

    public String getPhoto_auteur() {
        if (photo_auteur != null) {
            // Same prefix rule as getImage.
            if (photo_auteur.length() >= 1 && "/".equals(photo_auteur.substring(0, 1))) return "http://www.shows.example"+photo_auteur;
            else return photo_auteur;
        }
        return "";
    }

    public void setUrl(String url) {
        // The raw value is stored; the prefix is added only when getUrl reads it.
        this.url = url;
    }

    public void setPhoto_auteur(String photo_auteur) {
        this.photo_auteur = photo_auteur;
    }

    /* SPECTACLE LINK */

    public Spectacle getSpectacle() {
        return spectacle;
    }

    public void setSpectacle(Spectacle spectacle) {
        // Set by Config.updateLinks; it stays null when the id matches no loaded show.
        this.spectacle = spectacle;
    }

}
