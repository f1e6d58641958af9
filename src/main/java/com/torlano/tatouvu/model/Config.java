/*
 * Holds the theatres, shows and articles of the app, plus two numeric settings, all parsed from
 * one JSON document. The document is read either from a raw resource named "config" or from
 * config.json in the cache directory, and either read returns null on any I/O or parse error.
 * fromJSONObject fills the three lists, dropping entries whose own parser returns null, then
 * updateLinks joins each show to its theatre (adding it to that theatre's list) and each article
 * to its show. Lookups scan by id; searches compare lower-cased, accent-stripped text.
 */
package com.torlano.tatouvu.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Config {

    /**
     * Known genre codes; the "DIVERS" filter keeps only shows whose genre is not in this list.
     */
    public static String[] categoArray = {
        "COMEDIE", "DRAMA", "CHANSONS", "TEXTES", "ENFANT", "SKETCHES", "MUSIQUE", "CLASSIQUE",
        "VISUEL", "CIRQUE", "DANSE", "TRAGEDIE", "CONTEMPORAIN"
    };

    private ArrayList<Theatre> theatres = new ArrayList<Theatre>();
    private ArrayList<Spectacle> spectacles = new ArrayList<Spectacle>();
    private ArrayList<Article> articles = new ArrayList<Article>();

    /**
     * Raw values, 0 when absent from the JSON; the getters substitute defaults.
     */
    private int nb_jours_repr;
    private int delai_resa;

    // Last modified (non serialisée)
    private long lastModified;

    /**
     * The resource is looked up by name at run time; getIdentifier returns 0 when none exists,
     * which leads to null.
     */
    public static Config readFromResource(Context context) {

        try {
            // Read Asset
            int resId = context.getResources().getIdentifier("config", "raw", context.getPackageName());

            if (resId != 0) {
                InputStream in_s = context.getResources().openRawResource(resId);

                // Convert input stream to String
                String jsonConfigStr = Model.stream2String(in_s);
                in_s.close();

                // Try JSON parsing...
                if (jsonConfigStr != null) {
                    Config config = Config.fromJSONObject(new JSONObject(jsonConfigStr));
                    if (config != null) {
                        // lastModified 0 sets the bundled copy apart from a cached one, which
                        // carries the cache file's timestamp.
                        config.lastModified = 0;
                    }
                    return config;
                }
            }
        } catch (Exception e) {
        }

        // Fallback
        return null;
    }

    public static Config readFromCache(Context context) {
        try {
            // Config en cache ?
            File cacheFile = new File(context.getCacheDir(), "config.json");

            // A missing cache file throws FileNotFoundException here, which is caught and turned
            // into null.
            FileInputStream in_s = new FileInputStream(cacheFile);

            // Convert input stream to String
            String jsonConfigStr = Model.stream2String(in_s);
            in_s.close();

            // Try JSON parsing...
            if (jsonConfigStr != null) {
                Config config = Config.fromJSONObject(new JSONObject(jsonConfigStr));
                if (config != null) {
                    // File.lastModified gives milliseconds since the epoch, or 0 when the time
                    // cannot be read.
                    config.lastModified = cacheFile.lastModified();
                }
                return config;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static Config fromJSONObject(JSONObject json) {
        try {

            // Fait le parsing et éventuellement d'autres opérations...
            // Retourne un nouvel objet
            Config config = new Config();

            // config.theatres
            ArrayList<Theatre> new_theatres_array = new ArrayList<Theatre>();
            JSONArray theatres_array = json.optJSONArray("theatres");
            if (theatres_array != null) {
                for (int t = 0; t < theatres_array.length(); t++) {
                    // getJSONObject throws when an element is not an object; the outer catch then
                    // makes the whole config null rather than skipping that element.
                    Theatre theatre = Theatre.fromJSONObject(theatres_array.getJSONObject(t));
                    if (theatre != null) {
                        new_theatres_array.add(theatre);
                    }
                }
            }
            config.theatres = new_theatres_array;

            // config.spectacles
            ArrayList<Spectacle> new_spectacles_array = new ArrayList<Spectacle>();
            JSONArray spectacles_array = json.optJSONArray("spectacles");
            if (spectacles_array != null) {
                for (int t = 0; t < spectacles_array.length(); t++) {
                    Spectacle spectacle = Spectacle.fromJSONObject(spectacles_array.getJSONObject(t));
                    if (spectacle != null) {
                        new_spectacles_array.add(spectacle);
                    }
                }
            }
            config.spectacles = new_spectacles_array;

            // config.articles
            ArrayList<Article> new_articles_array = new ArrayList<Article>();
            JSONArray articles_array = json.optJSONArray("articles");
            if (articles_array != null) {
                for (int t = 0; t < articles_array.length(); t++) {
                    Article article = Article.fromJSONObject(articles_array.getJSONObject(t));
                    if (article != null) {
                        new_articles_array.add(article);
                    }
                }
            }
            config.articles = new_articles_array;

            // MAJ LINKS
            config.updateLinks();

            // config.nb_jours_repr
            config.nb_jours_repr = json.optInt("nb_jours_repr", 0);

            // config.delai_resa
            config.delai_resa = json.optInt("delai_resa", 0);

            // updateLinks has already run above; it has to come after all three lists are filled
            // because it resolves ids against the theatre and show lists.
            return config;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * An id of 0 means no link and is skipped; an id with no match sets the link to null.
     */
    private void updateLinks() {

        if (spectacles != null) {
            for (Spectacle spectacle : spectacles) {
                // Find Theatre
                if (spectacle.getTheatre_id() != 0) {
                    spectacle.setTheatre(getTheatre(spectacle.getTheatre_id()));
                    if (spectacle.getTheatre() != null) {
                        // Adds the show to its theatre's own list, so each theatre can list its
                        // shows; skipped when that list is null.
                        if (spectacle.getTheatre().getSpectacles() != null) spectacle.getTheatre().getSpectacles().add(spectacle);
                    }
                }
            }
        }
        if (articles != null) {
            for (Article article : articles) {
                // Find spectacle
                if (article.getSpectacleId() != 0) {
                    article.setSpectacle(getSpectacle(article.getSpectacleId()));
                }
            }
        }
    }

    public ArrayList<Theatre> getTheatres() {
        return theatres;
    }

    public ArrayList<Spectacle> getSpectacles() {
        return spectacles;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public int getNb_jours_repr() {
        // A missing or non-positive value falls back to 120.
        if (nb_jours_repr <= 0) return 120;
        return nb_jours_repr;
    }

    public int getDelai_resa() {
        // A missing or non-positive value falls back to 60.
        if (delai_resa <= 0) return 60;
        return delai_resa;
    }

    public long getLastModified() {
        return lastModified;
    }

    public Theatre getTheatre(int theatre_id) {
        if (theatres != null) {
            // Linear scan returning the first theatre with that id, or null; the getSpectacle and
            // getArticle methods below work the same way.
            for (int i=0; i<theatres.size(); i++) if (theatres.get(i).getId() == theatre_id) return theatres.get(i);
        }
        return null;
    }

    public Spectacle getSpectacle(int spectacle_id) {
        if (spectacles != null) {
            for (int i=0; i<spectacles.size(); i++) if (spectacles.get(i).getId() == spectacle_id) return spectacles.get(i);
        }
        return null;
    }

    public Article getArticle(int article_id) {
        if (articles != null) {
            for (int i=0; i<articles.size(); i++) if (articles.get(i).getId() == article_id) return articles.get(i);
        }
        return null;
    }

    public ArrayList<Theatre> getTheatresByName(String theatre_name) {
        if (theatre_name == null || theatre_name.length() == 0) {
            // An empty or null query returns the stored list itself, not a copy, so changes by the
            // caller reach this config.
            return theatres;
        }
        ArrayList<Theatre> new_list = new ArrayList<Theatre>();
        if (theatres != null) {
            for (Theatre theatre : theatres) {
                // Search in NOM...
                if (stringContainsString(theatre.getNom(), theatre_name)) {
                    new_list.add(theatre);
                }
            }
        }
        return new_list;
    }

    public ArrayList<Spectacle> getSpectaclesByTitle(String spectacle_name) {
        if (spectacle_name == null || spectacle_name.length() == 0) {
            return spectacles;
        }
        ArrayList<Spectacle> new_list = new ArrayList<Spectacle>();
        if (spectacles != null) {
            for (Spectacle spectacle : spectacles) {
                // Search in Titre...
                if (stringContainsString(spectacle.getTitre(), spectacle_name)) {
                    new_list.add(spectacle);
                }
            }
        }
        return new_list;
    }

    public ArrayList<Spectacle> getSpectaclesByCategoAndTitle(String spectacle_categ, String spectacle_name) {
        // With both filters empty the stored list is returned as is. "DIVERS" keeps shows whose
        // genre is outside categoArray (genre "OPERA" kept, "DANSE" dropped); any other non-empty
        // category needs an exact genre match; an empty category keeps every genre. The title
        // filter then applies, where an empty name keeps every show with a non-null title.
        if ((spectacle_name == null || spectacle_name.length() == 0) && (spectacle_categ == null || spectacle_categ.length() == 0)) {
            return spectacles;
        }
        // "DIVERS" : genres absents de categoArray
        boolean divers = "DIVERS".equals(spectacle_categ);
        List<String> categoList = Arrays.asList(categoArray);

        ArrayList<Spectacle> new_list = new ArrayList<Spectacle>();
        if (spectacles != null) {
            for (Spectacle spectacle : spectacles) {
                // Search in Genre...
                if (divers && categoList.contains(spectacle.getGenre())) {
                    continue;
                } else if (!divers && spectacle_categ != null && spectacle_categ.length() > 0) {
                    if (spectacle.getGenre().contentEquals(spectacle_categ)) {
                        // OK
                    } else continue;
                }
                // Search in Titre...
                if (stringContainsString(spectacle.getTitre(), spectacle_name)) {
                    new_list.add(spectacle);
                }
            }
        }
        return new_list;
    }

    /**
     * Case- and accent-insensitive substring test: both strings are lower-cased with the French
     * locale and 15 accented letters are replaced by plain ones, so "Comédie Française" contains
     * "francaise". A null inStr gives false; an empty or null search gives true.
     */
    private boolean stringContainsString(String inStr, String strToContain) {
        String[]   accents = new String [] {"à",   "â",   "ä",   "é",   "è",   "ê",   "ë",   "ù",   "û",   "ü",   "ô",   "ö",   "î",   "ï",   "ç"};
        String[] nonAccents = new String [] {"a",   "a",   "a",   "e",   "e",   "e",   "e",   "u",   "u",   "u",   "o",   "o",   "i",   "i",   "c"};
        if (inStr != null) {
            inStr = inStr.toLowerCase(Locale.FRANCE);
            if (strToContain == null || strToContain.length() == 0) return true;
            strToContain = strToContain.toLowerCase(Locale.FRANCE);
            for (int a=0; a<accents.length; a++) {
                // replace swaps every occurrence of the letter, not only the first.
                if (inStr.contains(accents[a])) inStr = inStr.replace(accents[a], nonAccents[a]);
                if (strToContain.contains(accents[a])) strToContain = strToContain.replace(accents[a], nonAccents[a]);
            }
            return inStr.contains(strToContain);
        }
        return false;
    }

}
