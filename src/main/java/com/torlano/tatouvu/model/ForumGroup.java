package com.torlano.tatouvu.model;

import java.util.ArrayList;

public class ForumGroup {
	
	private int niveau1;
	private String titre;
	private String sous_titre;
	private ArrayList<ForumCategory> categories;

	public ForumGroup() {}

  // Crée un groupe à partir d'une catégorie qui est le group par niveau1
	public ForumGroup(ForumCategory fc) {
		this.niveau1 = fc.getNiveau1();
		this.titre = fc.getTitre();
		this.sous_titre = fc.getSous_titre();
		this.categories = new ArrayList<ForumCategory>();
	}

	public int getNiveau1() {return this.niveau1;}
	public String getTitre() {
		return this.titre==null?"":this.titre;
	}
	public String getSous_titre() {
		return this.sous_titre==null?"":this.sous_titre;
	}
	public ArrayList<ForumCategory> getCategories() {return this.categories;}

	/**
	 * Returns null for null input. The groups keep the order of their header categories in the
	 * input.
	 */
	public static ArrayList<ForumGroup> groupsFromCategories(ArrayList<ForumCategory> categories) {
		if (categories == null)
			return null;
		ArrayList<ForumGroup> groups = new ArrayList<ForumGroup>();
    // On crée les différents groupes suivant les catégories renseigné
		for (ForumCategory c: categories)
			if (c.getNiveau1() != 0 && c.getNiveau2() == 0)
				groups.add(new ForumGroup(c));
    // on ajoute pour chaque groupe les catégories associées
		for (ForumCategory c: categories)
			if (c.getNiveau1() != 0) {
				ForumGroup group = null;
				// A category goes to the first group with the same niveau1. Sub-categories without
				// a header are dropped.
				for (ForumGroup g: groups)
					if (g.getNiveau1() == c.getNiveau1() && c.getNiveau2() != 0) {
						group = g;
						break;
					}
				if (group != null)
					group.categories.add(c);
			}
    // on retire les groupes n'ayant aucune categorie
		int i = 0;
		// i advances only when nothing is removed, so consecutive empty groups are all removed.
		while (i < groups.size())
			if (groups.get(i).categories.size() == 0)
				groups.remove(i);
			else
				i++;
		return groups;
	}
}
