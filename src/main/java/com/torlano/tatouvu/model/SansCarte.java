/*
 * Holds a customer record parsed from JSON: id, surname, first name, phone, email and a locked
 * flag; its string getters turn null into an empty string.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class SansCarte
{
  private int id;
  
  private String nom;
  private String prenom;
  private String telephone;
  private String email;
  
  private boolean locked; // Carte bloquee ?
  
  public int getId()
  {
    return id;
  }
  
  public String getNom()
  {
    return nom == null ? "" : nom;
  }
  
  public String getPrenom()
  {
    return prenom == null ? "" : prenom;
  }
  
  public String getTelephone()
  {
    return telephone == null ? "" : telephone;
  }
  
  public String getEmail()
  {
    return email == null ? "" : email;
  }
  
  public boolean isLocked()
  {
    return locked;
  }
  
  // Renvoi une instance a partir d'une vue JSON.
  public static SansCarte fromJSONObject(JSONObject obj)
  {
    // A null obj gives null. Missing keys leave id at 0, the strings null and locked false. The
    // phone number is read from the key "tel".
    if (obj == null) return null;
    
    try
    {
      SansCarte ret = new SansCarte();
      
      ret.id = obj.optInt("id", 0);
      
      ret.nom       = obj.optString("nom", null);
      ret.prenom    = obj.optString("prenom", null);
      ret.telephone = obj.optString("tel", null);
      ret.email     = obj.optString("email", null);
      
      ret.locked    = obj.optBoolean("locked", false);
      
      return ret;
    }
    catch (Exception e)
    { }
    
    return null;
  }
}
