/*
 * Holds one private message with exp and dest ids, parsed from JSON or filled through setters. The
 * fields keep the raw values, and the getters do the conversions.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class PrivateMessage {
	
	private int id;
	private String date;
	private String heure;
	private String texte;
	private int exp;
	private int dest;
	
	public int getId() { return id; }
	public String getDate() { return ((date==null) ? "" : date); }
	public String getHeure() { return ((heure==null) ? "" : heure); }
	// converts carriage returns into new lines
	public String getTexte() { return (texte != null) ? texte.replace("\r","\n") : "" ; }
	public int getExp() { return exp; }
	public int getDest() { return dest; }
	
	/**
	 * Reads date and heure straight from the fields, so a message made with the constructor and no
	 * setters passes nulls to Model.
	 */
	public String getFormattedDateHeure()
	{ return Model.getInstance().formattedDateStringFromDateHeure(date, heure); }
	
	public void setId(int id) {
		this.id = id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setHeure(String heure) {
		this.heure = heure;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public void setDest(int dest) {
		this.dest = dest;
	}

	public PrivateMessage() { }
    
    public static PrivateMessage fromJSONObject(JSONObject jsonObj)
    {
    	if(jsonObj != null)
        	try {
        		PrivateMessage d = new PrivateMessage();
        		d.id = jsonObj.optInt("id",0); 
        		d.date = jsonObj.optString("date",null);
        		d.heure = jsonObj.optString("heure",null);
        		d.texte = jsonObj.optString("texte",null);
        		d.exp = jsonObj.optInt("exp",0);
        		d.dest = jsonObj.optInt("dest",0);
        		return d; }
        	catch(Exception e) { return null; }
    	else
    		return null;
    }

}
