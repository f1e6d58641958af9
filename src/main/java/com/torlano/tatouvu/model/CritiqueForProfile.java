package com.torlano.tatouvu.model;

import org.json.JSONObject;

// Critique dans le profile de l'utilisateur
public class CritiqueForProfile extends Critique {
	
	private int spectacle;
	private String titre_spec;
	private int theatre;
	private String nom_thea;

	public CritiqueForProfile() {}

  // CritiqueForProfile ayant comme valeur les champs de la critique source
	public CritiqueForProfile( Critique source ) {
    super(source);
	}

  // getters
	public int getSpectacle() {return this.spectacle;}
	public String getTitre_spec() {
		return this.titre_spec==null?"":this.titre_spec;
	}
	public int getTheatre() {return this.theatre;}
	public String getNom_thea() {
		return this.nom_thea==null?"":this.nom_thea;
	}

  // Binder entre l'objet JSON critique et l'objet Java CritiqueForProfile
	public static CritiqueForProfile fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
				Critique cri = Critique.fromJSONObject(jo);
				CritiqueForProfile c = new CritiqueForProfile( cri );
				// The JSON keys are "spec" and "thea", not the field names.
				c.spectacle = jo.optInt("spec", 0);
				c.titre_spec = jo.optString("titre_spec", null);
				c.theatre = jo.optInt("thea", 0);
				c.nom_thea = jo.optString("nom_thea", null);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
