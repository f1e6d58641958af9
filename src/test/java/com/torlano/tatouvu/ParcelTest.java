/*
 * Round-trips a Reservation and a Representation through an Android Parcel and checks each field
 * that the edit screen reads. `roundTrip` writes, rewinds and reads back. It then requires the
 * parcel to have no bytes left, so a reader that consumes fewer values than the writer wrote
 * fails. Every field is given a distinct value, so two fields read back in swapped order also fail
 * their asserts. The Reservation test loads the config first, because building that booking needs
 * show 11 to be known.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.Reservation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Reservation and Representation parcels (DetailReservationActivity and the representation
 * lists hand them to EditReservationActivity, which also keeps them in its saved state): a round
 * trip keeps every field that EditReservationActivity reads, and reads all that was written.
 */
public class ParcelTest extends AppTestCase {

    /**
     * The data position must go back to 0 after writing, or the creator would read from the end of
     * the parcel. A `dataAvail` of 0 afterwards means the reader consumed exactly what was
     * written. `recycle` hands the parcel back to the platform's pool.
     */
    private static <T> T roundTrip(Parcelable in, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        in.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T out = creator.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        return out;
    }

    @Test
    public void reservationKeepsWhatTheEditScreenReads() throws Exception {
        // Reservation.fromJSONObject keeps a booking only when its show is in the config
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacle(11) != null);
        // The counts 1 to 5 differ from each other, so a swap between `inv` and any `tp` field
        // would fail an assert.
        Reservation in = Reservation.fromJSONObject(new JSONObject()
                .put("id", 7101).put("representation", 1102).put("spectacle", 11)
                .put("inv", 1).put("tp1", 2).put("tp2", 3).put("tp3", 4).put("tp4", 5)
                .put("sc", true).put("nomsc", "Paul Durand"));

        Reservation out = roundTrip(in, Reservation.CREATOR);
        assertEquals(7101, out.getId());
        assertEquals(1102, out.getIdRepr());
        assertEquals(11, out.getIdSpec());
        assertEquals(1, out.getInv());
        assertEquals(2, out.getTp1());
        assertEquals(3, out.getTp2());
        assertEquals(4, out.getTp3());
        assertEquals(5, out.getTp4());
        assertTrue(out.isSc());
        assertEquals("Paul Durand", out.getNomsc());
    }

    @Test
    public void representationKeepsWhatTheEditScreenReads() throws Exception {
        // Each price, category and time field is distinct, so a shifted or swapped read shows up
        // in the asserts below.
        Representation in = Representation.fromJSONObject(new JSONObject()
                .put("id", 1602).put("spec", 16).put("date", "29/12/2026").put("jour", "Mardi").put("heure", "20h30")
                .put("formule", "1").put("clo_heure", 18).put("clo_veille", true)
                .put("prix_public1", 30).put("prix_tp1", 15).put("catego_tp1", "Orchestre")
                .put("prix_public2", 22).put("prix_tp2", 11).put("catego_tp2", "Balcon")
                .put("prix_public3", 18).put("prix_tp3", 9).put("catego_tp3", "Galerie")
                .put("prix_public4", 14.5).put("prix_tp4", 7.5).put("catego_tp4", "Strapontin"));

        Representation out = roundTrip(in, Representation.CREATOR);
        assertEquals(1602, out.getId());
        assertEquals("29/12/2026", out.getDate());
        assertEquals("Mardi", out.getJour());
        assertEquals("20h30", out.getHeure());
        assertEquals("1", out.getFormule());
        assertEquals(18, out.getClo_heure());
        assertTrue(out.isClo_veille());
        // Exact comparison with a delta of 0 works here because every price is exactly
        // representable as a float, including 14.5 and 7.5. Fractions are thus checked too: a
        // value read back as an int would fail the last two price asserts.
        assertEquals(30f, out.getPrix_public1(), 0);
        assertEquals(15f, out.getPrix_tp1(), 0);
        assertEquals("Orchestre", out.getCatego_tp1());
        assertEquals(22f, out.getPrix_public2(), 0);
        assertEquals(11f, out.getPrix_tp2(), 0);
        assertEquals("Balcon", out.getCatego_tp2());
        assertEquals(18f, out.getPrix_public3(), 0);
        assertEquals(9f, out.getPrix_tp3(), 0);
        assertEquals("Galerie", out.getCatego_tp3());
        assertEquals(14.5f, out.getPrix_public4(), 0);
        assertEquals(7.5f, out.getPrix_tp4(), 0);
        assertEquals("Strapontin", out.getCatego_tp4());
    }
}
