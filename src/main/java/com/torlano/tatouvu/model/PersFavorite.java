/*
 * Holds a favorited person's id, name, gender and photo, built either from a JSON object or by
 * copying a Profile. Both factories return null for null input, and the getters never return null.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class PersFavorite {

	private int id;
	private String nom;
	private String genre;
	private String photo;
	
	
	public int getId() { return id; }
	public String getNom() { return ((nom==null) ? "" : nom); }
	public String getGenre() { return ((genre==null) ? "" : genre); }
	/**
	 * True only for the exact, case-sensitive text "Mme"; null or any other value gives false.
	 */
	public boolean isFemale() { return ("Mme".equals(this.genre)); }
	public String getPhoto()
	{
		if (this.photo != null)
		{
			if ((this.photo.length() >= 1) && ("/".equals(this.photo.substring(0,1))))
				return G.BASE_URL+this.photo;
			else
				return this.photo;
		}
		else
			return "";
	}
	
	
    public PersFavorite() { }
    
    public static PersFavorite fromJSONObject(JSONObject jsonObj)
    {
    	if(jsonObj != null)
        	try {
        		PersFavorite d = new PersFavorite();
        		d.id = jsonObj.optInt("id",0); 
        		d.nom = jsonObj.optString("nom",null);
        		d.genre = jsonObj.optString("genre",null);
        		d.photo = jsonObj.optString("photo",null);
        		return d; }
        	catch(Exception e) { return null; }
    	else
    		return null;
    }
    
    /**
     * Copies the id, name, gender and photo that the profile shows.
     */
    public static PersFavorite fromProfile(Profile p)
    {
    	if(p != null)
    	{
    		PersFavorite d = new PersFavorite();
    		d.id = p.getId();
    		d.nom = p.getNom();
    		d.genre = p.getGenre();
    		d.photo = p.getPhoto();
    		return d;
    	}
    	else
    		return null;
    }
    
}
