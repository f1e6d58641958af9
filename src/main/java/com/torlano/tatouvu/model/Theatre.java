/*
 * Holds one theatre's details as read from a JSON object and exposes them through getters that
 * never return null strings. fromJSONObject is the only place the fields are filled. A missing key
 * leaves a string null, a number zero and a flag false, and the getters turn null strings into ""
 * when read. Image, link, media and banner values that start with "/" are site paths and get a
 * fixed host prefix when read. The spectacle list starts empty and is handed out by reference.
 */
package com.torlano.tatouvu.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Theatre {
    /**
     * id and nom are protected rather than private, so other classes in this package can set them
     * directly without going through fromJSONObject.
     */
    protected int id;
    protected String nom;
    private String nomLong;
    private String description;
    private String adresse;
    private String metro;
    private String telephone, telResa;
    private String web;
    private boolean pictoCb, pictoClim, pictoHandicape, pictoPlaces;
    private String image;
    private int image_width;
    private int image_height;
    private String link;
    private double latitude, longitude;
    /**
     * Raw media paths in source order; getMedia adds the host prefix each time an entry is read.
     */
    private ArrayList<String> medias;
    private String banner;
    private int banner_width;
    private int banner_height;

    private ArrayList<Spectacle> spectacles;

    /**
     * Returns null instead of throwing when parsing fails, so callers must check the result; a
     * null json_data also ends up in the catch and returns null.
     */
    public static Theatre fromJSONObject(JSONObject json_data) {
        try {
            Theatre th = new Theatre();
            th.id = json_data.optInt("id", 0);
            th.nom = json_data.optString("nom", null);
            // The JSON key is "nom-long", with a hyphen; a missing key leaves null, and getNomLong
            // then falls back to the short name.
            th.nomLong = json_data.optString("nom-long", null);
            th.description = json_data.optString("description", null);
            th.adresse = json_data.optString("adresse", null);
            th.metro = json_data.optString("metro", null);
            th.telephone = json_data.optString("telephone", null);
            th.telResa = json_data.optString("telresa", null);
            th.web = json_data.optString("web", null);
            th.pictoCb = json_data.optBoolean("picto-cb", false);
            th.pictoClim = json_data.optBoolean("picto-clim", false);
            th.pictoHandicape = json_data.optBoolean("picto-handicape", false);
            th.pictoPlaces = json_data.optBoolean("picto-places", false);
            th.image = json_data.optString("image", null);
            th.image_width = json_data.optInt("image_width", 0);
            th.image_height = json_data.optInt("image_height", 0);
            th.link = json_data.optString("link", null);
            // Coordinates come from "lat" and "lng"; a missing key gives 0, which cannot be told
            // apart from a real position at (0, 0).
            th.latitude = json_data.optDouble("lat", 0);
            th.longitude = json_data.optDouble("lng", 0);
            // The list is created even when "medias" is absent, so getNbMedias reports 0 in that
            // case.
            th.medias = new ArrayList<>();
            JSONArray medias = json_data.optJSONArray("medias");
            if(medias != null)
                for(int i=0; i<medias.length(); i++) {
                    String img = medias.optString(i);
                    if (img != null)
                        th.medias.add(img);
                }
            th.banner = json_data.optString("banner", null);
            th.banner_width = json_data.optInt("banner_width", 0);
            th.banner_height = json_data.optInt("banner_height", 0);

            // No spectacles are parsed here; getSpectacles returns this same list, so anything
            // added through that reference is added to this theatre.
            th.spectacles = new ArrayList<>();

            return th;
        } catch (Exception e) {
            return null;
        }
    }

    public int getId() { return id; }
    public String getNom() { return this.nom == null ? "" : this.nom; }
    /**
     * Falls back to the short name when the long one is null or empty, so the result is "" only
     * when both are missing.
     */
    public String getNomLong() { return this.nomLong != null && this.nomLong.length() > 0 ? this.nomLong : getNom(); }
    public String getDescription() { return this.description == null ? "" : this.description; }
    public String getAdresse() { return this.adresse == null ? "" : this.adresse; }
    public String getMetro() { return this.metro == null ? "" : this.metro; }
    public String getTelephone() { return this.telephone == null ? "" : this.telephone; }
    public String getTelResa() { return this.telResa == null ? "" : this.telResa; }
    public String getWeb() {
        if(web != null && web.length() > 0)
            return web.contains("://") ? web : "http://" + web;
        return "";
    }
    public boolean isPictoCb() { return pictoCb;}
    public boolean isPictoClim() { return pictoClim; }
    public boolean isPictoHandicape() { return pictoHandicape; }
    public boolean isPictoPlaces() { return pictoPlaces; }
    /**
     * A value whose first character is "/" gets the fixed host prefix. Any other value, including
     * a full URL or "", is returned as is, and null gives "". getLink, getMedia and getBanner
     * follow the same rule.
     */
    public String getImage() {
        if (image != null) {
            if (image.length() >= 1 && "/".equals(image.substring(0, 1)))
                return "http://www.club-spectacles.example" + image;
            else
                return image;
        }
        else
            return "";
    }
    public int getImage_width() { return image_width; }
    public int getImage_height() { return image_height; }
    public String getLink() {
        if (link != null) {
            if (link.length() >= 1 && "/".equals(link.substring(0, 1)))
                return "http://www.club-spectacles.example" + link;
            else
                return link;
        }
        else
            return "";
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    /**
     * When the list is null (a Theatre not built by fromJSONObject), a fresh empty list is
     * returned but not stored, so anything added to it is lost.
     */
    public ArrayList<Spectacle> getSpectacles() {
        return this.spectacles == null ? new ArrayList<Spectacle>() : this.spectacles;
    }

    public int getNbMedias() { return this.medias != null ? this.medias.size() : 0; }
    /**
     * The index must not be negative: only the upper bound is checked, and get throws on a
     * negative index. An index at or past the size returns "".
     */
    public String getMedia(int index) {
        if(medias != null && index < medias.size()) {
            String media = medias.get(index);
            if (media.length() >= 1 && "/".equals(media.substring(0, 1)))
                media = "http://www.club-spectacles.example" + media;
            return media;
        }
        return "";
    }

    public String getBanner() {
        if (banner != null) {
            if (banner.length() >= 1 && "/".equals(banner.substring(0, 1)))
                return "http://www.club-spectacles.example" + banner;
            else
                return banner;
        }
        else
            return "";
    }
    public int getBanner_width() { return banner_width; }
    public int getBanner_height() { return banner_height; }
}
