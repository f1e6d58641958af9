/*
 * Holds one review read from a JSON object. fromJSONObject fills every field, and the copy
 * constructor lets a subclass start from that parsed base and then add its own keys. The string
 * getters return "" in place of null, so callers need no null checks.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class Critique {
	
	private int id;
	private String date;
	private String heure;
	private String texte;
	private String reponse;
	private int smiley;
	private int star;
	private int type1;
	private int type2;
	private int type3;
	private int type4;

	public Critique() {
	}

  // Critique reprenant les champs de la critique source (hors type1 à type4)
	public Critique( Critique source ) {
		// A null source leaves every field at 0 or null. type1 to type4 are never copied, so they
		// stay 0 even when the source has them set.
		if (source != null) {
			this.id = source.id;
			this.date = source.date;
			this.heure = source.heure;
			this.texte = source.texte;
			this.reponse = source.reponse;
			this.smiley = source.smiley;
			this.star = source.star;
		}
	}

  // getters
	public int getId() {return this.id;}
	public String getDate() {
		return this.date==null?"":this.date;
	}
	public String getHeure() {
		return this.heure==null?"":this.heure;
	}
	public String getTexte() {
		// Carriage returns become line feeds, so a text holding \r\n comes back with two line
		// feeds.
		return this.texte!=null?this.texte.replace("\r", "\n"):"";
	}
	public String getReponse() {
		return this.reponse != null ? this.reponse : "";
	}
	public int getSmiley() {return this.smiley;}
	public int getStar() {return this.star;}
	public int getType1() { return this.type1; }
	public int getType2() { return this.type2; }
	public int getType3() { return this.type3; }
	public int getType4() { return this.type4; }

  // retourne la date et l'heure formatées
	public String getFormattedDateHeure() {
		// Passes the raw fields, which may be null, rather than the empty strings the getters
		// return.
		return Model.getInstance().formattedDateStringFromDateHeure( this.date, this.heure );
	}

  // Binder entre l'objet JSON critique et l'objet Java Critique
	public static Critique fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
				Critique c = new Critique();
				// A missing key gives 0 for ints and null for strings.
				c.id = jo.optInt("id", 0);
				c.date = jo.optString("date", null);
				c.heure = jo.optString("heure", null);
				c.texte = jo.optString("texte", null);
				c.reponse = jo.optString("reponse", null);
				c.smiley = jo.optInt("smiley", 0);
				c.star = jo.optInt("star", 0);
				c.type1 = jo.optInt("type1", 0);
				c.type2 = jo.optInt("type2", 0);
				c.type3 = jo.optInt("type3", 0);
				c.type4 = jo.optInt("type4", 0);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
