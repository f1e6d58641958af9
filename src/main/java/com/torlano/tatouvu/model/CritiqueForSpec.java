package com.torlano.tatouvu.model;

import org.json.JSONObject;

// critique associée à un spectacle
public class CritiqueForSpec extends Critique {
	
  // variables différentes de celles de la critique générique
	private int personne;
	private String nom;

	public CritiqueForSpec() {}

	/**
	 * type1 to type4 are not copied by the base constructor, so they stay 0 on this class.
	 */
	public CritiqueForSpec( Critique source ) {
    super(source);
	}

	public int getPersonne() {return this.personne;}
	public String getNom() {
		return this.nom==null?"":this.nom;
	}

  // Binder entre l'objet JSON critique et l'objet Java CritiqueForSpec
	public static CritiqueForSpec fromJSONObject(JSONObject jo) {
		if (jo != null)
			try {
        // On commence par créer une Critique de base à partir de l'objet JSON
        // puis on complète avec les informations qu'on attend
				Critique cri = Critique.fromJSONObject(jo);
				CritiqueForSpec c = new CritiqueForSpec( cri );
				c.personne = jo.optInt("personne", 0);
				// A missing "personne" gives 0, and a missing "nom" gives null, which getNom turns
				// into "".
				c.nom = jo.optString("nom", null);
				return c;
			} catch (Exception e) {}
		return null;
	}
}
