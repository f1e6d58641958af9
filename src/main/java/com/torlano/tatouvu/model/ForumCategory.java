/*
 * Holds one forum category read from a JSON object, placed by two levels: niv1 and niv2 in the
 * JSON fill niveau1 and niveau2. ForumGroup.groupsFromCategories treats a category whose niveau2
 * is 0 as a group heading. It treats one with a non-zero niveau2 as a member of the group with the
 * same niveau1.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public class ForumCategory {
	
	private int id;
	private int niveau1;
	private int niveau2;
	private String titre;
	private String sous_titre;
	private int nb_mess;
	private int last_mess;
	private boolean locked;

	public ForumCategory() {}

  // getter
	public int getId() {return this.id;}
	public int getNiveau1() {return this.niveau1;}
	public int getNiveau2() {return this.niveau2;}
	public String getTitre() {
		return this.titre==null?"":this.titre;
	}
	public String getSous_titre() {
		return this.sous_titre==null?"":this.sous_titre;
	}
	public int getNb_mess() {return this.nb_mess;}
	public int getLast_mess() {return this.last_mess;}
	public boolean isLocked() {return this.locked;}

  // Binder entre l'objet JSON catégorie et l'objet java ForumCategory
	public static ForumCategory fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
				ForumCategory c = new ForumCategory();
				c.id = jo.optInt("id", 0);
				// A missing level reads as 0, so such a category can act as a group heading.
				c.niveau1 = jo.optInt("niv1", 0);
				c.niveau2 = jo.optInt("niv2", 0);
				c.titre = jo.optString("titre", null);
				c.sous_titre = jo.optString("sous_titre", null);
				c.nb_mess = jo.optInt("nb_mess", 0);
				c.last_mess = jo.optInt("last_mess", 0);
				c.locked = jo.optBoolean("locked", false);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
