/*
 * Holds one notification parsed from a JSON object and exposes it read-only, with string getters
 * that turn a missing value into "". Only fromJSONObject fills the private fields; the no-argument
 * constructor leaves zeros, false and nulls.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class Notification {

	private int id;
	private String date;
	private String heure;
	private String type;
	private String soustype;
	private String titre;
	private String texte;
	private int theatre_id;
	private int spectacle_id;
	private int representation_id;
	private int reservation_id;
	private boolean lu;
	
	
	public int getId() { return id; }
	/**
	 * Null becomes "" here, so callers need no null checks. Only formattedDateHeure still sees the
	 * raw, possibly null fields.
	 */
	public String getDate() { return ((date==null) ? "" : date); }
	public String getHeure() { return ((heure==null) ? "" : heure); }
	public String getType() { return ((type==null) ? "" : type); }
	public String getSoustype() { return ((soustype==null) ? "" : soustype); }
	public String getTitre() { return ((titre==null) ? "" : titre); }
	public String getTexte() { return ((texte==null) ? "" : texte); }
	public int getTheatre_id() { return theatre_id; }
	public int getSpectacle_id() { return spectacle_id; }
	public int getRepresentation_id() { return representation_id; }
	public int getReservation_id() { return reservation_id; }
	public boolean isLu() { return lu; }
	
	/**
	 * Passes the raw date and heure, null when the JSON lacked them, to the shared Model instance
	 * for formatting.
	 */
	public String formattedDateHeure()
	{ return Model.getInstance().formattedDateStringFromDateHeure(date, heure); }
	
    public Notification() { }
    
    public static Notification fromJSONObject(JSONObject jsonObj)
    {
    	// A null jsonObj throws on the first opt call, and the catch turns that into a null
    	// result.
    	try 
    	{
			Notification n = new Notification();
			n.id = jsonObj.optInt("id",0); 
			n.date = jsonObj.optString("date",null);
			n.heure = jsonObj.optString("heure",null);
			n.type = jsonObj.optString("type",null);
			n.soustype = jsonObj.optString("soustype", null);
			n.titre = jsonObj.optString("titre",null);
			n.texte = jsonObj.optString("texte",null);
			// JSON keys are shortened: "thea", "spec", "repr" and "resa" fill the four id fields.
			// An absent or non-numeric value gives 0.
			n.theatre_id = jsonObj.optInt("thea",0);
			n.spectacle_id = jsonObj.optInt("spec",0);
			n.representation_id = jsonObj.optInt("repr",0);
			n.reservation_id = jsonObj.optInt("resa",0);
			n.lu = jsonObj.optBoolean("lu",false);
    	return n; }
    	catch(Exception e) { return null; }
    }
	
	    
}
