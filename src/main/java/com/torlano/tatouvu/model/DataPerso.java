package com.torlano.tatouvu.model;

import org.json.JSONObject;

// Données personnelles d'un utilisateur
public class DataPerso {
	
	private String adr1;
	private String adr2;
	private String cp;
	private String ville;
	private String pays;
	private String fixe;
	private String pro;
	private String mob;
	private String email;
	private String email_temp;
	private String photo;
	private boolean pass_perso;

	public DataPerso() {}

	/**
	 * email, email_temp and photo stay null here, and their getters return "" for them.
	 */
	public DataPerso(String adr1, String adr2, String cp, String ville, String pays, String fixe, String pro, String mob) {
		this.adr1 = adr1;
		this.adr2 = adr2;
		this.cp = cp;
		this.ville = ville;
		this.pays = pays;
		this.fixe = fixe;
		this.pro = pro;
		this.mob = mob;
	}

  // Binder entre l'objet JSON des données personnelles et l'objet Java DataPerso
	public static DataPerso fromJSONObject(JSONObject jo) {
		// Missing keys give "" or false. A null input or any exception returns null.
		if (jo != null)
			try {
				DataPerso data = new DataPerso();
				data.adr1 = jo.optString("adr1", "");
				data.adr2 = jo.optString("adr2", "");
				data.cp = jo.optString("cp", "");
				data.ville = jo.optString("ville", "");
				data.pays = jo.optString("pays", "");
				data.fixe = jo.optString("fixe", "");
				data.pro = jo.optString("pro", "");
				data.mob = jo.optString("mob", "");
				data.email = jo.optString("email", "");
				data.email_temp = jo.optString("email_temp", "");
				data.photo = jo.optString("photo", "");
				data.pass_perso = jo.optBoolean("pass_perso", false);
				return data;
			} catch (Exception e) {}
		return null;
	}


  // getters
	public String getAdr1() {return this.adr1==null?"":this.adr1;}

	public String getAdr2() {return this.adr2==null?"":this.adr2;}

	public String getCp() {return this.cp==null?"":this.cp;}

	public String getVille() {return this.ville==null?"":this.ville;}

	public String getPays() {return this.pays==null?"":this.pays;}

	public String getFixe() {return this.fixe==null?"":this.fixe;}

	public String getPro() {return this.pro==null?"":this.pro;}

	public String getMob() {
    // Le mobile correspond soit à mob, soit à pro s'il commence par "06" ou "07", soit à fixe,
    // soit à pro, suivant la présence des numéros et ce dans cet ordre de priorité
		String str = "";
		if (this.mob != null) {
			str = this.mob;
		}
		// Here pro is taken only when it is longer than two characters and starts with "06" or
		// "07", e.g. "0612345678". An empty mob counts as absent, just like null.
		if (0 == str.length() && null != this.pro && this.pro.length() > 2 && (this.pro.substring(0, 2).equals("06") || this.pro.substring(0, 2).equals("07"))) {
			str = this.pro;
		}
		if (0 == str.length() && null != this.fixe && this.fixe.length() > 0) {
			str = this.fixe;
		}
		// A pro that failed the "06"/"07" test is still used when neither mob nor fixe is set.
		if (0 == str.length() && null != this.pro && this.pro.length() > 0) {
			str = this.pro;
		}
		return str;
	}

	public String getEmail() {return this.email == null ? "" : this.email;}
	
	public String getEmail_temp() {return this.email_temp == null ? "" : this.email_temp;}
	
	public String getPhoto() {
		String str = "";
		if (this.photo != null) {
			str = this.photo;
			// Only a path starting with "/" gets the site host prefixed. Full URLs and "" come
			// back unchanged.
			if (str.length() >= 1 && "/".equals(str.substring(0, 1))) {
				str = "http://www.theatre-site.example" + str;
			}
		}
		return str;
	}

	public boolean isPass_perso() {return this.pass_perso;}
	
}
