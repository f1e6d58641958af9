/*
 * Holds one conversation partner parsed from JSON: the id, name, photo, unread count and the
 * latest message, which is parsed through PrivateMessage.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class PrivateContact {
	
	private int id;
	private String nom;
	private String photo;
	private int nb_unread;
	private PrivateMessage last_message;
	
	
	public int getId() { return id; }
	public String getNom() { return ((nom==null) ? "" : nom); }
	/**
	 * Same rule as PersFavorite.getPhoto: a leading "/" gets BASE_URL in front, and null becomes
	 * "".
	 */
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
	public int getNb_unread() { return nb_unread; }
	public PrivateMessage getLast_message() { return last_message; }

	
	public PrivateContact() { }
    
    public static PrivateContact fromJSONObject(JSONObject jsonObj)
    {
    	if(jsonObj != null)
        	try {
        		PrivateContact d = new PrivateContact();
        		d.id = jsonObj.optInt("id",0); 
        		d.nom = jsonObj.optString("nom",null);
        		d.photo = jsonObj.optString("photo",null);
        		d.nb_unread = jsonObj.optInt("unread",0);
        		// optJSONObject gives null when "mess" is absent or not an object, and
        		// PrivateMessage.fromJSONObject returns null for null. So getLast_message can
        		// return null, unlike the string getters.
        		d.last_message = PrivateMessage.fromJSONObject(jsonObj.optJSONObject("mess"));
        		return d; }
        	catch(Exception e) { return null; }
    	else
    		return null;
    }
}
