/*
 * Keeps a reduced copy of a Spectacle for favorites: id, title, genres, periods, image, rating and
 * vote count. It is filled either from JSON, with the keys Spectacle.fromJSONObject uses, or from
 * a Spectacle's package-visible fields. getSpectacle turns it back into a partial Spectacle.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

// Specatcle favoris.
// Ne conserve que l'essentiel du spectacle.
// Les champs d'une instance sont immutables.
public final class SpecFavorite
{
  private int id;       // Propre au spectacle.
  
  private String titre;
  private String genre;
  private String genre_etendu;
  private String periode_public;
  private String periode_starter;
  private String image;
  private double note;
  private int    nb_votes;
  
  public int getId()
  {
    return id;
  }
  
  // Spectacle reduit a minima.
  public Spectacle getSpectacle()
  {
    // A new Spectacle is built on each call. Fields not copied keep their defaults: its theatre is
    // null, its media list is null so getNbMedias reports 0, and its other string getters return
    // empty text.
    Spectacle ret = new Spectacle();
    
    ret.id               = id;
    ret.titre            = titre;
    ret.genre            = genre;
    ret.genre_etendu     = genre_etendu;
    ret.periode_public   = periode_public;
    ret.periode_starter  = periode_starter;
    ret.image            = image;
    ret.note             = note;
    ret.nb_votes         = nb_votes;
    
    return ret;
  }
  
  // Retourne une instance issu d'une vue JSON.
  public static SpecFavorite fromJSONObject(JSONObject obj)
  {
    if (obj == null) return null;
    
    try
    {
      SpecFavorite ret = new SpecFavorite();
      
      // The key "genre-etendu" uses a hyphen and the vote count comes from "votes", matching what
      // Spectacle.fromJSONObject reads.
      ret.id  = obj.optInt("id", 0);
      
      ret.titre            = obj.optString("titre", null);
      ret.genre            = obj.optString("genre", null);
      ret.genre_etendu     = obj.optString("genre-etendu", null);
      ret.periode_public   = obj.optString("periode_public", null);
      ret.periode_starter  = obj.optString("periode_starter", null);
      ret.image            = obj.optString("image", null);
      ret.note             = obj.optDouble("note", 0.0);
      ret.nb_votes         = obj.optInt("votes", 0);
      
      return ret;
    }
    catch (Exception e)
    { }

    return null;
  }
  
  public static SpecFavorite fromSpectacle(Spectacle spec)
  {
    if (spec == null) return null;
    
    SpecFavorite ret = new SpecFavorite();
    
    // Copies the essential fields kept by getSpectacle().
    ret.id = spec.getId();
    
    // Raw fields are copied rather than getter results, so nulls and relative image paths stay as
    // stored and getSpectacle reproduces them unchanged.
    ret.titre            = spec.titre;
    ret.genre            = spec.genre;
    ret.genre_etendu     = spec.genre_etendu;
    ret.periode_public   = spec.periode_public;
    ret.periode_starter  = spec.periode_starter;
    ret.image            = spec.image;
    ret.note             = spec.note;
    ret.nb_votes         = spec.nb_votes;
    
    return ret;
  }
}
