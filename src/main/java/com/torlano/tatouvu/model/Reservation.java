/*
 * Holds one booking: show, performance date and time, seat counts and prices for up to four
 * categories, closing and cancellation flags, and links to its Spectacle and Theatre. Instances
 * come either from JSON through fromJSONObject, which looks the Spectacle up in the shared Model
 * configuration, or from a Parcel through CREATOR. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, behind a leading version number. The Spectacle and
 * Theatre references are not written to the parcel.
 */
package com.torlano.tatouvu.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

// Format interne lors d'une reservation sur un theatre.
public final class Reservation implements Parcelable
{
  /**
   * Android calls createFromParcel to rebuild a Reservation written by writeToParcel; newArray
   * only allocates an empty array of the requested size.
   */
  public static final Parcelable.Creator<Reservation> CREATOR =
      new Parcelable.Creator<Reservation>()
      {
        @Override
        public Reservation createFromParcel(Parcel p)
        {
          return new Reservation(p);
        }
        
        @Override
        public Reservation[] newArray(int size)
        {
          return new Reservation[size];
        }
      };
  
  // Ne pas oublier d'incrementer cette version si on change l'organisation.
  private static final int versionParcel = 3;    
  
  private int id;       // Propre au theatre, 0 => nouveau.
  
  /**
   * Performance id read from the JSON key "representation"; idSpec is the id fromJSONObject uses
   * to look up the Spectacle.
   */
  private int idRepr;
  private int idSpec;   // ID du spectacle (sans reservation).
  /**
   * date, jour and heure are kept as the raw strings received; their getters turn null into an
   * empty string.
   */
  private String date;
  private String jour;
  private String heure;
  
  private int inv;    // Nombre d'invitation.
  private int tp1;    // Nombre de places, categorie 1.
  private int tp2;    // Nombre de places, categorie 2.
  private int tp3;    // Nombre de places, categorie 3 (facultatif).
  private int tp4;    // Nombre de places, categorie 4 (facultatif).

  // Les noms de categories peuvent etre fournis par le theatre.
  
  private boolean sc;     // Carte starter ?
  
  private String nomsc;   // Nom sur la carte starter.
  
  private String catego1;   // Nom de categorie 1.   
  private String catego2;   // Nom de categorie 2.  
  private String catego3;   // Nom de categorie 3.  
  private String catego4;   // Nom de categorie 4.  
  
  private float tarif1;   // Prix de la categorie 1.
  private float tarif2;   // Prix de la categorie 2.
  private float tarif3;   // Prix de la categorie 3.
  private float tarif4;   // Prix de la categorie 4.
  
  /**
   * cloture and the other booleans are written to the parcel as the ints 1 or 0, and any nonzero
   * value reads back as true.
   */
  private boolean cloture;

  private int retrait;   // Retrait a la caisse ? Default = 0.
  
  private boolean annulee;
  
  /**
   * Stored raw; getClo_heure replaces the unset value 0 with 17.
   */
  private int clo_heure;
  private boolean clo_veille;

  private String comment; // Commentaire du PDV.

  /**
   * Both start as empty instances from the no-arg constructor and are replaced in fromJSONObject;
   * the Parcel constructor leaves them null.
   */
  private Spectacle spectacle;
  private Theatre   theatre;
  
  /**
   * A fresh instance gets empty Spectacle and Theatre objects, so their getters return non-null
   * references until the setters replace them.
   */
  public Reservation()
  {
    spectacle = new Spectacle();
    theatre   = new Theatre();
  }
  
  public int    getId()         { return id; }
  
  public int    getIdRepr()     { return idRepr; }
  public int    getIdSpec()     { return idSpec; }
  public String getDate()       { return date == null ? "" : date; }
  public String getJour()       { return jour == null ? "" : jour; }
  public String getHeure()      { return heure == null ? "" : heure; }
  
  public int     getInv()       { return inv; }
  public int     getTp1()       { return tp1; }
  public int     getTp2()       { return tp2; }
  public int     getTp3()       { return tp3; }
  public int     getTp4()       { return tp4; }
  public boolean isSc()         { return sc; }
  
  public String getNomsc()      { return nomsc == null ? "" : nomsc; }
  
  public String getCatego1()    { return catego1 == null ? "" : catego1; }
  public String getCatego2()    { return catego2 == null ? "" : catego2; }
  public String getCatego3()    { return catego3 == null ? "" : catego3; }
  public String getCatego4()    { return catego4 == null ? "" : catego4; }
  
  public float  getTarif1()       { return tarif1; }
  public float  getTarif2()       { return tarif2; }
  public float  getTarif3()       { return tarif3; }
  public float  getTarif4()       { return tarif4; }
  public boolean isCloture()      { return cloture; }
  
  public int    getRetrait()      { return retrait; }
  
  public Spectacle getSpectacle()               { return spectacle; }
  public void      setSpectacle(Spectacle spec) { spectacle = spec; }
  
  public Theatre getTheatre()                   { return theatre; }
  public void    setTheatre(Theatre thea)       { theatre = thea; }
  
  public boolean  isAnnulee()                   { return annulee; }
  
  /**
   * A stored 0 means unset and is reported as 17; any other value, for example 20, is returned
   * unchanged.
   */
  public int getClo_heure()
  {
    return clo_heure == 0 ? 17 : clo_heure;
  }
  
  public boolean isClo_veille()
  {
    return clo_veille;
  }
  
  public String getComment()    { return comment == null ? "" : comment; }
  
  /**
   * Each field is read with an opt default, so a missing key gives 0, false or null; a null obj
   * throws inside the try and yields null. The result is returned only when the Model
   * configuration resolves the spectacle id and that spectacle has a theatre; otherwise the result
   * is null.
   */
  public static Reservation fromJSONObject(JSONObject obj)
  {
    try
    {
      Reservation ret = new Reservation();
      ret.id       = obj.optInt("id", 0);
      ret.idRepr   = obj.optInt("representation", 0);
      ret.idSpec   = obj.optInt("spectacle", 0);
      ret.date     = obj.optString("date", null);
      ret.jour     = obj.optString("jour", null);
      ret.heure    = obj.optString("heure", null);
      ret.inv      = obj.optInt("inv", 0);
      ret.tp1      = obj.optInt("tp1", 0);
      ret.tp2      = obj.optInt("tp2", 0);
      ret.tp3      = obj.optInt("tp3", 0);
      ret.tp4      = obj.optInt("tp4", 0);
      ret.sc       = obj.optBoolean("sc", false);
      ret.nomsc    = obj.optString("nomsc", null);
      ret.catego1  = obj.optString("catego1", null);
      ret.catego2  = obj.optString("catego2", null);
      ret.catego3  = obj.optString("catego3", null);
      ret.catego4  = obj.optString("catego4", null);
      // JSON numbers arrive as double and are narrowed to float, the type the parcel uses for
      // prices.
      ret.tarif1   = (float)obj.optDouble("tarif1", 0.0);
      ret.tarif2   = (float)obj.optDouble("tarif2", 0.0);
      ret.tarif3   = (float)obj.optDouble("tarif3", 0.0);
      ret.tarif4   = (float)obj.optDouble("tarif4", 0.0);
      ret.cloture  = obj.optBoolean("cloture", false);
      ret.retrait  = obj.optInt("retrait", 0);
      ret.annulee  = obj.optBoolean("annulee", false);
      ret.clo_heure = obj.optInt("clo_heure", 0);
      ret.clo_veille = obj.optBoolean("clo_veille", false);
      ret.comment  = obj.optString("comment", null);

      // Replaces the empty Spectacle made by the constructor; a null lookup makes the check below
      // reject the reservation.
      ret.spectacle = Model.getInstance().getConfig().getSpectacle(ret.idSpec);
      if (ret.spectacle != null) ret.theatre = ret.spectacle.getTheatre();
      
      if ((ret.spectacle != null) &&
          (ret.theatre   != null))
      {
        return ret;
      }
    }
    catch (Exception e)
    { }
    
    return null;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The version is written first so the reader knows which trailing fields exist before it reads
    // them.
    dest.writeInt(versionParcel);
    
    dest.writeInt(id);
    
    dest.writeInt(idRepr);
    dest.writeInt(idSpec);
    dest.writeString(date);
    dest.writeString(jour);
    dest.writeString(heure);
    
    dest.writeInt(inv);
    dest.writeInt(tp1);
    dest.writeInt(tp2);
    dest.writeInt(sc ? 1 : 0);
    
    dest.writeString(nomsc);
    dest.writeString(catego1);
    dest.writeString(catego2);
    
    dest.writeFloat(tarif1);
    dest.writeFloat(tarif2);
    
    dest.writeInt(cloture ? 1 : 0);
    
    dest.writeInt(retrait);
    
    dest.writeInt(annulee ? 1 : 0);
    
    dest.writeInt(clo_heure);
    dest.writeInt(clo_veille ? 1 : 0);
    
    // Fields from tp3 onward come after the version 1 layout: the reader skips them for versions
    // below 2, and skips comment for versions below 3. A new field must be appended at the end,
    // with versionParcel raised and a matching guard in the reader.
    dest.writeInt(tp3);
    dest.writeInt(tp4);
    
    dest.writeString(catego3);
    dest.writeString(catego4);
    
    dest.writeFloat(tarif3);
    dest.writeFloat(tarif4);
    
    dest.writeString(comment);
  }
  
  /**
   * Reads in exactly the order writeToParcel writes; one mismatch shifts every later field.
   */
  public Reservation(Parcel p)
  {
    // Numero de version de la serialisation.
    int version = p.readInt();
    
    id       = p.readInt();      
    
    idRepr   = p.readInt();
    idSpec   = p.readInt();
    date     = p.readString();
    jour     = p.readString();
    heure    = p.readString();
    
    inv      = p.readInt();
    tp1      = p.readInt();
    tp2      = p.readInt();
    sc       = p.readInt() == 0 ? false : true;
    
    nomsc    = p.readString();
    catego1  = p.readString();
    catego2  = p.readString();
    
    tarif1   = p.readFloat();
    tarif2   = p.readFloat();
    
    cloture  = p.readInt() == 0 ? false : true;
    
    retrait  = p.readInt();
    
    annulee  = p.readInt() == 0 ? false : true;
    
    clo_heure  = p.readInt();
    clo_veille = p.readInt() == 0 ? false : true;
    
    // A version 1 parcel gets 0 seats, null names and 0 prices for categories 3 and 4; a version 2
    // parcel reads those fields but leaves comment null.
    tp3      = version < 2 ? 0 : p.readInt();
    tp4      = version < 2 ? 0 : p.readInt();
    
    catego3  = version < 2 ? null : p.readString();
    catego4  = version < 2 ? null : p.readString();
    
    tarif3  = version < 2 ? 0 : p.readFloat();
    tarif4  = version < 2 ? 0 : p.readFloat();
   
    comment = version < 3 ? null : p.readString();
  }
  
  /**
   * Returns 0 because the parcel holds no file descriptors.
   */
  @Override
  public int describeContents()
  {
    return 0;
  }
    
}
