package com.torlano.tatouvu.model;

import org.json.JSONObject;

// critique liée à une personne et à un spectacle
public class CritiquePersSpec extends Critique {
	
	private int personne;
	private String nom;
	private int spectacle;
	private String titre_spec;
	private int theatre;
	private String nom_thea;

	public CritiquePersSpec() {}

	/**
	 * type1 to type4 are not copied by the base constructor, so they stay 0 on this class.
	 */
	public CritiquePersSpec( Critique source ) {
    super(source);
	}

	public int getPersonne() {return this.personne;}
	public String getNom() {
		return this.nom==null?"":this.nom;
	}
	public int getSpectacle() {return this.spectacle;}
	public String getTitre_spec() {
		return this.titre_spec==null?"":this.titre_spec;
	}
	public int getTheatre() {return this.theatre;}
	public String getNom_thea() {
		return this.nom_thea==null?"":this.nom_thea;
	}

  // Binder entre l'objet JSON critique et l'objet Java CritiquePersSpec
	public static CritiquePersSpec fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
        // On commence par créer une Critique de base à partir de l'objet JSON
        // puis on complète avec les informations qu'on attend
				Critique cri = Critique.fromJSONObject(jo);
				CritiquePersSpec c = new CritiquePersSpec( cri );
				c.personne = jo.optInt("personne", 0);
				c.nom = jo.optString("nom", null);
				// The spectacle and theatre ids come from the "spec" and "thea" keys, as in
				// CritiqueForProfile. Missing ones give 0.
				c.spectacle = jo.optInt("spec", 0);
				c.titre_spec = jo.optString("titre_spec", null);
				c.theatre = jo.optInt("thea", 0);
				c.nom_thea = jo.optString("nom_thea", null);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
