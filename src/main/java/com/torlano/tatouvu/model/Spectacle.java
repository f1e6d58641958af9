/*
 * Describes one show as received from JSON: texts, genre codes, periods, rating counts, image,
 * banner and media URLs, and booking options. fromJSONObject fills every field but leaves the
 * theatre null, so getTheatre returns null until setTheatre is called; theatre_id keeps the id
 * given in the JSON. String getters turn null into empty text, and the URL getters prefix a fixed
 * base host to values that start with "/". The protected fields are read and written directly by
 * other classes in the package, such as SpecFavorite.
 */
package com.torlano.tatouvu.model;

import android.content.Context;

import com.torlano.tatouvu.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Spectacle
{
  /**
   * Protected so classes in the same package, such as SpecFavorite, can copy these fields without
   * going through getters.
   */
  protected int    id;       // Propre au spectacle.
  
  protected String titre;
  
  protected String genre;
  private String sous_genre;
  protected String genre_etendu;
  protected String periode_public;      // Si pas null donne le texte de periode.
  protected String periode_starter;     // Si pas null donne le texte de periode.
  
  private String casting;
  private String resume;
  private String duree;
  private String horaire;
  private String starter;
  private String formule;
  private String complement;
  
  private String telresa;
  
  protected double note;
  
  protected String image;
  
  private int image_width;
  private int image_height;

  private boolean direct;
  
  /**
   * Theatre id read from the JSON key "theatre"; the Theatre object stays null until setTheatre is
   * called.
   */
  private int theatre_id;
  
  private String link;
  
  private boolean hide_resa;
  
  protected int    nb_votes;
  /**
   * Per-star vote counts read from the keys "star1" to "star5"; nb_votes is read separately from
   * "votes".
   */
  private int    nb_star1;
  private int    nb_star2;
  private int    nb_star3;
  private int    nb_star4;
  private int    nb_star5;
  
  private String particularites;
  private String age;
  
  private ArrayList<String> medias;   // Liste des videos et photos.
  
  private String archive;
  
  /**
   * Banner URL and its size; getBanner resolves the URL the same way getImage does.
   */
  private String banner;
  private int    banner_width;
  private int    banner_height;
  
  private boolean externe;
  
  private String url_resa;  // Pour une resa externe.
  private String code_promo; // Pour une resa externe.
  
  private Theatre theatre;
  
  // Renvoi une instance a partir de la vue JSON.
  public static Spectacle fromJSONObject(JSONObject obj)
  {
    // A null obj throws inside the try and returns null. Any other object yields an instance in
    // which missing keys give 0, false or null.
    try
    {
      Spectacle ret = new Spectacle();
      ret.id      = obj.optInt("id", 0);
      
      ret.titre   = obj.optString("titre", null);
      
      ret.genre           = obj.optString("genre", null);
      ret.sous_genre      = obj.optString("sousgenre", null);
      ret.genre_etendu    = obj.optString("genre-etendu", null);
      ret.periode_public  = obj.optString("periode_public", null);
      ret.periode_starter = obj.optString("periode_starter", null);
      
      ret.casting         = obj.optString("casting", null);
      ret.resume          = obj.optString("resume", null);
      
      ret.duree           = obj.optString("duree", null);
      ret.horaire         = obj.optString("horaire", null);
      ret.starter         = obj.optString("starter", null);
      ret.formule         = obj.optString("formule", null);
      ret.complement      = obj.optString("complement", null);
      
      ret.direct          = obj.optBoolean("direct", false);
      
      ret.telresa         = obj.optString("telresa", null);
      
      ret.note            = obj.optDouble("note", 0.0);
      
      ret.image           = obj.optString("image", null);
      
      ret.image_width     = obj.optInt("image_width", 0);
      ret.image_height    = obj.optInt("image_height", 0);

      ret.theatre_id      = obj.optInt("theatre", 0);

      ret.link            = obj.optString("link", null);
      
      ret.hide_resa       = obj.optBoolean("hide_resa", false);
      
      ret.nb_votes        = obj.optInt("votes", 0);
      
      ret.nb_star1        = obj.optInt("star1", 0);
      ret.nb_star2        = obj.optInt("star2", 0);
      ret.nb_star3        = obj.optInt("star3", 0);
      ret.nb_star4        = obj.optInt("star4", 0);
      ret.nb_star5        = obj.optInt("star5", 0);
    
      ret.particularites  = obj.optString("particularites", null);
      ret.age             = obj.optString("age", null);
      
      // The list is always created, even without a "medias" array, so an instance built here
      // reports 0 media rather than having a null list.
      ret.medias          = new ArrayList<String>();
      JSONArray arr = obj.optJSONArray("medias");
      if (arr != null)
      {
        // Entries are kept in array order, so getMedia(i) matches the JSON index i.
        for (int i = 0; i < arr.length(); i++)
        {
          String media = arr.optString(i);
          if (media != null) ret.medias.add(media);
        }
      }
      
      ret.archive = obj.optString("archive", null);
      
      ret.banner        = obj.optString("banner", null);
      ret.banner_width  = obj.optInt("banner_width", 0);
      ret.banner_height = obj.optInt("banner_height", 0);
      
      ret.externe      = obj.optBoolean("externe", false);
      ret.url_resa     = obj.optString("urlresa", null);
      ret.code_promo   = obj.optString("coderesa", null);
      
      // Linking the theatre is left to the caller through setTheatre.
      ret.theatre = null;
      
      return ret;
    }
    catch (Exception e)
    { }
    
    return null;
  }
  
  public int getId()
  {
    return id;  
  }
  
  public String getTitre()
  {
    return titre == null ? "" : titre;    
  }
  
  public String getGenre()
  {
    return genre == null ? "" : genre;
  }
  
  // En allant chercher le genre localiser.
  public String getGenre(Context ctx)
  {
    // Matches thirteen genre codes exactly and case-sensitively against localized resource
    // strings. Any other code, for example "comedie" in lower case, is returned as stored through
    // getGenre(), and a null genre gives empty text.
    if ("DRAMA".equals(genre)) return ctx.getString(R.string.drama);
    if ("COMEDIE".equals(genre)) return ctx.getString(R.string.comedie);
    if ("CHANSONS".equals(genre)) return ctx.getString(R.string.chansons);
    if ("MUSIQUE".equals(genre)) return ctx.getString(R.string.musique);
    if ("CLASSIQUE".equals(genre)) return ctx.getString(R.string.classique);
    if ("ENFANT".equals(genre)) return ctx.getString(R.string.enfant);
    if ("DANSE".equals(genre)) return ctx.getString(R.string.danse);
    if ("SKETCHES".equals(genre)) return ctx.getString(R.string.sketches);
    if ("TEXTES".equals(genre)) return ctx.getString(R.string.textes);
    if ("VISUEL".equals(genre)) return ctx.getString(R.string.visuel);
    if ("CIRQUE".equals(genre)) return ctx.getString(R.string.cirque);
    if ("TRAGEDIE".equals(genre)) return ctx.getString(R.string.tragedie);
    if ("CONTEMPORAIN".equals(genre)) return ctx.getString(R.string.contemporain);
    
    return getGenre();
  }
  
  public String getSousGenre()
  {
    return sous_genre == null ? "" : sous_genre;
  }
    
  public String getGenre_etendu()
  {
    // An empty genre_etendu is treated like null and gives empty text.
    return ((genre_etendu != null) && (genre_etendu.length() > 0)) ? genre_etendu : "";
  }
  
  // A defaut de genre etendu, renvoi le genre localise en majuscule.
  public String getGenre_etendu(Context ctx)
  {
    // Example: genre "DANSE" with no extended genre returns the localized danse string,
    // upper-cased with French case rules.
    return ((genre_etendu != null) && (genre_etendu.length() > 0)) ? genre_etendu : getGenre(ctx).toUpperCase(Locale.FRANCE);
  }
  
  public String getPeriode_public()
  {
    return periode_public == null ? "" : periode_public;
  }
  
  public String getPeriode_starter()
  {
    return periode_starter == null ? "" : periode_starter;
  }
  
  /**
   * Returns periode_starter only when starterMode is set and that text is not empty; otherwise it
   * returns the public period, or empty text if that is null.
   */
  public String getPeriode(boolean starterMode)
  {
    // Si starter demande, on voit s'il y a une periode special.
    if (starterMode &&
        (periode_starter != null) &&
        (periode_starter.length() > 0))
    {
      return periode_starter;
    }
    else
    {
      return getPeriode_public();
    }
  }
  
  public String getCasting()
  {
    return casting == null ? "" : casting;
  }
  
  public String getResume()
  {
    return resume == null ? "" : resume;
  }
  
  public String getDuree()
  {
    return duree == null ? "" : duree;
  }
  
  public String getHoraire()
  {
    return horaire == null ? "" : horaire;
  }   
  
  public String getStarter()
  {
    return starter == null ? "" : starter;
  }
  
  public String getFormule()
  {
    return formule == null ? "" : formule;
  }
  
  public String getComplement()
  {
    return complement == null ? "" : complement;
  }
    
  public boolean isDirect()
  {
    return direct;
  }
  
  // Numero de telephone suplementaire pour la reservation d'un spectacle direct.
  public String getTelresa()
  {
    return telresa == null ? "" : telresa;
  }
  
  public String getImage()
  {
    // Controle que l'URL de l'image est absolu, sinon on le fabrique a
    // partir de l'host de base. Le format de l'URL peut etre un URL
    // absolu ou relatif.
    if (image != null)
    {
      // A leading "/" marks a path relative to the base host, which is added in front:
      // "/img/a.jpg" becomes the base host followed by "/img/a.jpg". The length check keeps
      // substring from throwing on an empty string, which is returned as it is.
      if ((image.length() >= 1) &&
          ("/".equals(image.substring(0, 1))))
      {
        // L'URL n'est pas absolu. On le base par rapport a la page d'accueil.
        return "http://www.spectacles.example" + image;
      }
    
      return image;
    }
    else
    {
      return "";
    }
  }
  
  public int getImage_width()
  {
    return image_width;
  }
  
  public int getImage_height()
  {
    return image_height;
  }
  
  public int getTheatre_id()
  {
    return theatre_id;
  }
  
  public String getLink()
  {
    // Controle que l'URL du lien est absolu, sinon on le fabrique a
    // partir de l'host de base. Le format de l'URL peut etre un URL
    // absolu ou relatif.
    if (link != null)
    {
      // Same rule as getImage: a value that starts with "/" gets the base host added in front, and
      // an absolute URL or an empty string is returned unchanged.
      if ((link.length() >= 1) &&
          ("/".equals(link.substring(0, 1))))
      {
        // L'URL n'est pas absolu. On le base par rapport a la page d'accueil.
        return "http://www.spectacles.example" + link;
      }
    
      return link;
    }
    else
    {
      return "";
    }
  }
  
  public double  getNote()
  {
    return note;
  }
  
  public boolean isHide_resa()
  {
    return hide_resa;
  }
  
  public int getNb_votes()
  {
    return nb_votes;
  }
  
  public int getNb_star1()
  {
    return nb_star1;
  }
  
  public int getNb_star2()
  {
    return nb_star2;
  }
  
  public int getNb_star3()
  {
    return nb_star3;
  }
  
  public int getNb_star4()
  {
    return nb_star4;
  }
  
  public int getNb_star5()
  {
    return nb_star5;
  }
  
  public Theatre getTheatre()
  {
    return theatre;
  }
  
  public void setTheatre(Theatre thea)
  {
    theatre = thea;
  }
  
  public String getParticularites()
  {
    return particularites == null ? "" : particularites;
  }
  
  public String getAge()
  {
    return age == null ? "" : age;
  }
  
  // Se reporte a la liste des medias.
  public int getNbMedias()
  {
    // medias is null on instances not built by fromJSONObject, such as those from
    // SpecFavorite.getSpectacle, and these count as having no media.
    return medias != null ? medias.size() : 0;
  }
  
  // Renvoi l'URL du media.
  public String getMedia(int i)
  {
    // A missing list, or an index at or past the list size, gives empty text. An entry that exists
    // follows the same "/" prefix rule as getImage.
    if ((medias == null) ||
        (i >= medias.size())) return "";
    
    String media = medias.get(i);
    
    if ((media.length() >= 1) &&
        ("/".equals(media.substring(0, 1))))
    {
      // L'URL n'est pas absolu. On le base par rapport a la page d'accueil.
      return "http://www.spectacles.example" + media;
    }
    
    return media;
  }
  
  public String getArchive()
  {
    return archive == null ? "" : archive;
  }

  public String getBanner()
  {
    if (banner != null)
    {
      // Resolved like getImage; a null banner gives empty text.
      if ((banner.length() >= 1) &&
          ("/".equals(banner.substring(0, 1))))
      {
        // L'URL n'est pas absolu. On le base par rapport a la page d'accueil.
        return "http://www.spectacles.example" + banner;
      }
    
      return banner;
    }
    else
    {
      return "";
    }
  }
  
  public int getBanner_width()
  {
    return banner_width;
  }
  
  public int getBanner_height()
  {
    return banner_height;
  }
  
  public boolean isExterne()
  {
    return externe;
  }
  
  public String getUrl_resa()
  {
    // Read from the key "urlresa", with "coderesa" for the promo code below; null gives empty
    // text.
    return url_resa != null ? url_resa : "";
  }
  
  public String getCode_promo()
  {
    return code_promo != null ? code_promo : "";
  }
}
