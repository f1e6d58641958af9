/*
 * Holds one forum message parsed from a JSON object, together with its author's pers, nom and
 * photo. Its getters return "" in place of null, turn carriage returns in the body into line
 * feeds, and make a relative photo path absolute.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

// classe qui représente les messages du forum
public class ForumMessage {
	private int id;
	private String date;
	private String heure;
	private String titre;
	private String texte;
	private int pers;
	private String nom;
	private String photo;
	private int nb_rep;
	private int last_rep;
	private boolean locked;
	private String expire;

	public ForumMessage() {}

  // getters
	public int getId() {return this.id;}
	public String getDate() {
		return this.date==null?"":this.date;
	}
	public String getHeure() {
		return this.heure==null?"":this.heure;
	}
	public String getTitre() {
		return this.titre==null?"":this.titre;
	}
	public String getTexte() {
		// A body holding \r\n comes back with two line feeds.
		return this.texte!=null?this.texte.replace("\r", "\n"):"";
	}
	public int getPers() {return this.pers;}
	public String getNom() {
		return this.nom==null?"":this.nom;
	}
	public String getPhoto() {
		String str = "";
		if (this.photo != null) {
			str = this.photo;
			// Only a value starting with "/" gets the fixed site prefix, so "/img/a.jpg" becomes
			// that prefix followed by "/img/a.jpg". A full address or an empty string is returned
			// unchanged.
			if (str.length() >= 1 && "/".equals(str.substring(0, 1))) {
				str = "http://www.theatre-site.example" + str;
			}
		}
		return str;
	}
	public int getNb_rep() {return this.nb_rep;}
	public int getLast_rep() {return this.last_rep;}
	public boolean isLocked() {return this.locked;}
	public String getExpire() {
		return this.expire==null?"":this.expire;
	}

	// Reformate la date et l'heure du message en utilisant la fonction du Model
	public String getFormattedDateHeure() {
		// Passes the raw date and heure, which may be null, rather than the getters' empty
		// strings.
		return Model.getInstance().formattedDateStringFromDateHeure(this.date, this.heure);
	}

  // Binder entre l'objet JSON ForumMessage et l'objet Java ForumMessage
	public static ForumMessage fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
				ForumMessage c = new ForumMessage();
				c.id = jo.optInt("id", 0);
				c.date = jo.optString("date", null);
				c.heure = jo.optString("heure", null);
				c.titre = jo.optString("titre", null);
				c.texte = jo.optString("texte", null);
				c.pers = jo.optInt("pers", 0);
				c.nom = jo.optString("nom", null);
				c.photo = jo.optString("photo", null);
				c.nb_rep = jo.optInt("nb_rep", 0);
				c.last_rep = jo.optInt("last_rep", 0);
				// A missing key leaves locked false, ints 0 and strings null.
				c.locked = jo.optBoolean("locked", false);
				c.expire = jo.optString("expire", null);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
