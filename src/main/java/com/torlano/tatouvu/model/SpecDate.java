/*
 * Pairs a spectacle id with a date string for the client agenda, and resolves the Spectacle from
 * the shared Model configuration when parsing.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

// Date d'un spectacle pour l'agenda du client.
// Les champs d'une instance sont immutables.
public final class SpecDate
{
  private int id;        // ID du spectacle.
  private String date;
  
  private Spectacle spectacle;
  
  public int getId()
  {
    return id;
  }
  
  public String getDate()
  {
    return date == null ? "" : date;
  }
  
  public Spectacle getSpectacle()
  {
    return spectacle;
  }

  /**
   * Returns null for a null obj, for an id that is missing or 0, and for an id the configuration
   * does not resolve. Every returned instance therefore has a nonzero id and a non-null spectacle.
   */
  public static SpecDate fromJSONObject(JSONObject obj)
  {
    if (obj == null) return null;
    
    try
    {
      int idSpec = obj.optInt("id", 0);
      if (idSpec == 0) return null;
    
      Spectacle spec = Model.getInstance().getConfig().getSpectacle(idSpec);
      if (spec == null) return null;
      
      SpecDate ret = new SpecDate();
      ret.id   = idSpec;
      ret.date = obj.optString("date", null);
      
      ret.spectacle = spec;
      
      return ret;
    }
    catch (Exception e)
    { }
    
    return null;
  }
}
