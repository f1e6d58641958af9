package com.torlano.tatouvu.model;

import org.json.JSONObject;

// Theatre favoris.
// Ne conserve que l'essentiel du theatre.
// Les champs d'une instance sont immutables.
public final class TheaFavorite
{
  private int id;       // Propre au theatre.
  private String nom;   // Le nom du theatre.
  
  public int getId()
  {
    return id;
  }
  
  public String getNom()
  {
    return (nom == null) ? "" : nom;
  }
  
  // Un theatre fictif uniquement forme par les champs importants.
  public Theatre getTheatre()
  {
    // Builds a new Theatre on each call holding only id and nom; its other fields keep their
    // defaults.
    Theatre ret = new Theatre();
    
    ret.id = id;
    ret.nom = nom;
    
    return ret;
  }

  public static TheaFavorite fromJSONObject(JSONObject obj)
  {
    if (obj == null) return null;
    
    try
    {
      TheaFavorite ret = new TheaFavorite();
      
      ret.id  = obj.optInt("id", 0);
      ret.nom = obj.optString("nom", null);
      
      return ret;
    }
    catch (Exception e)
    { }
    
    return null;
  }
  
  public static TheaFavorite fromTheatre(Theatre thea)
  {
    if (thea == null) return null;
    
    TheaFavorite ret = new TheaFavorite();
    
    // The id and the name are copied.
    ret.id  = thea.getId();
    ret.nom = thea.nom;
    
    return ret;
  }
}
