/*
 * Holds one past reservation parsed from JSON: the repr, spec, thea and crit ids, the date, jour
 * and heure strings, the star value and four numbered slots each of tp, catego and tarif.
 * fromJSONObject fills every field from a key with a default of 0, false or null, and the getters
 * return those values, replacing null strings with "". A failure while parsing gives null rather
 * than a partly filled object.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class PastResa {
	
	private int id;
	private int idRepr;
	private int idSpec;
	private String date;
	private String jour;
	private String heure;
	private int inv;
	private int tp1;
	private int tp2;
	private int tp3;
	private int tp4;
	private boolean sc;
	private String nomsc;
	private String catego1;
	private String catego2;
	private String catego3;
	private String catego4;
	/**
	 * Prices are narrowed from the JSON double to float, so 12.34 is held as about 12.340000152.
	 * Format them before display, and do not compare them for exact equality.
	 */
	private float tarif1;
	private float tarif2;
	private float tarif3;
	private float tarif4;
	private String titre_spec;
	
	private int idThea;
	private String nom_thea;
	private int idCrit;
	private int star;
	
    public int getId() {
		return id;
	}
	public int getIdRepr() {
		return idRepr;
	}
	public int getIdSpec() {
		return idSpec;
	}
	public String getDate() {
		// Every String getter maps null to "", so a key absent from the JSON reads as an empty
		// string.
		return ((date==null)? "" : date);
	}
	public String getJour() {
		return ((jour==null)? "" : jour);
	}
	public String getHeure() {
		return ((heure==null)? "" : heure);
	}
	public int getInv() {
		return inv;
	}
	public int getTp1() {
		return tp1;
	}
	public int getTp2() {
		return tp2;
	}
	public int getTp3() {
		return tp3;
	}
	public int getTp4() {
		return tp4;
	}
	public boolean isSc() {
		return sc;
	}
	public String getNomsc() {
		return ((nomsc==null)? "" : nomsc);
	}
	public String getCatego1() {
		return ((catego1==null)? "" : catego1);
	}
	public String getCatego2() {
		return ((catego2==null)? "" : catego2);
	}
	public String getCatego3() {
		return ((catego3==null)? "" : catego3);
	}
	public String getCatego4() {
		return ((catego4==null)? "" : catego4);
	}
	public float getTarif1() {
		return tarif1;
	}
	public float getTarif2() {
		return tarif2;
	}
	public float getTarif3() {
		return tarif3;
	}
	public float getTarif4() {
		return tarif4;
	}
	public String getTitre_spec() {
		return ((titre_spec==null)? "" : titre_spec);
	}
	
	public int getIdThea() {
		return idThea;
	}
	public String getNom_thea() {
		return ((nom_thea==null)? "" : nom_thea);
	}
	public int getIdCrit() {
		return idCrit;
	}
	public int getStar() {
		return star;
	}
	
	public PastResa() { }

	public static PastResa fromJSONObject(JSONObject jsonObj)
	{
		// A null jsonObj throws on the first opt call; the empty catch falls through to the final
		// return null.
		try {
		PastResa br = new PastResa();
		br.id = jsonObj.optInt("id", 0);
		// Several keys differ from the field names: "repr", "spec", "thea" and "crit" fill idRepr,
		// idSpec, idThea and idCrit.
		br.idRepr = jsonObj.optInt("repr", 0);
		br.idSpec = jsonObj.optInt("spec", 0);
		br.date = jsonObj.optString("date", null);
		br.jour = jsonObj.optString("jour", null);
		br.heure = jsonObj.optString("heure", null);
		br.inv = jsonObj.optInt("inv", 0);
		br.tp1 = jsonObj.optInt("tp1", 0);
		br.tp2 = jsonObj.optInt("tp2", 0);
		br.tp3 = jsonObj.optInt("tp3", 0);
		br.tp4 = jsonObj.optInt("tp4", 0);
		// sc defaults to false when absent, and nomsc is read whatever sc holds.
		br.sc = jsonObj.optBoolean("sc", false);
		br.nomsc = jsonObj.optString("nomsc", null);
		br.catego1 = jsonObj.optString("catego1", null);
		br.catego2 = jsonObj.optString("catego2", null);
		br.catego3 = jsonObj.optString("catego3", null);
		br.catego4 = jsonObj.optString("catego4", null);
		br.tarif1 = (float)jsonObj.optDouble("tarif1", 0.0);
		br.tarif2 = (float)jsonObj.optDouble("tarif2", 0.0);
		br.tarif3 = (float)jsonObj.optDouble("tarif3", 0.0);
		br.tarif4 = (float)jsonObj.optDouble("tarif4", 0.0);
		br.titre_spec = jsonObj.optString("titre_spec", null);
		br.idThea = jsonObj.optInt("thea", 0);
		br.nom_thea = jsonObj.optString("nom_thea", null);
		br.idCrit = jsonObj.optInt("crit", 0);
		br.star = jsonObj.optInt("star", 0);
		return br; }
		catch(Exception e) { }
		return null;
	}
}
