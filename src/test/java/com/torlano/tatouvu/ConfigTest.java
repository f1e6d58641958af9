/*
 * Checks the Config built from the server's answer and from JSON strings: shows, theatres and
 * articles are linked by id, the cached copy gives the same links, missing or bad values fall back
 * to defaults or null, and shows are filtered by category and title, theatres by name. Each test
 * builds or reads its config and asserts ids in list order.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlano.tatouvu.model.Config;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.model.Theatre;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Config rules: links and defaults of fromJSONObject, the title/category and name filters. */
public class ConfigTest extends AppTestCase {

    /**
     * Keeps list order, so assertions on it also check the order.
     */
    private static List<Integer> ids(List<Spectacle> l) {
        List<Integer> ids = new ArrayList<>();
        for (Spectacle s : l) ids.add(s.getId());
        return ids;
    }

    @Test
    public void serverConfigIsLinkedAndCached() throws Exception {
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacles().size() > 0);

        // Both the live config and the one read back from the cache must give the same ids and
        // links.
        for (Config config : new Config[] {model.getConfig(), Config.readFromCache(RuntimeEnvironment.getApplication())}) {
            assertEquals(List.of(11, 12, 13, 14, 15, 16), ids(config.getSpectacles()));
            assertEquals(List.of(11, 14), ids(config.getTheatre(1).getSpectacles()));
            // assertSame: links point at the config's own objects, not at equal copies.
            assertSame(config.getTheatre(2), config.getSpectacle(12).getTheatre());
            assertSame(config.getSpectacle(16), config.getArticle(502).getSpectacle());
        }

        // A new process starts from the cached config.
        resetModel();
        assertEquals("Lilas Bleus", Model.getInstance(RuntimeEnvironment.getApplication()).getConfig().getSpectacle(12).getTheatre().getNom());
    }

    @Test
    public void defaultsAndBadEntries() throws Exception {
        Config empty = Config.fromJSONObject(new JSONObject("{}"));
        assertTrue(empty.getSpectacles().isEmpty() && empty.getTheatres().isEmpty() && empty.getArticles().isEmpty());
        // An empty object gives empty lists and the defaults 120 and 60.
        assertEquals(120, empty.getNb_jours_repr());
        assertEquals(60, empty.getDelai_resa());

        Config c = Config.fromJSONObject(new JSONObject("{\"nb_jours_repr\":-5,\"delai_resa\":30,"
                + "\"theatres\":[{\"id\":1,\"nom\":\"A\"}],"
                + "\"spectacles\":[{\"id\":5,\"theatre\":9},{\"id\":6,\"theatre\":1}],"
                + "\"articles\":[{\"id\":7,\"spectacle\":8}]}"));
        // -5 falls back to the default 120, while 30 is kept.
        assertEquals(120, c.getNb_jours_repr());
        assertEquals(30, c.getDelai_resa());
        // Show 5 names theatre 9, which is absent, so it gets no theatre and theatre 1 lists only
        // show 6; article 7 likewise names an absent show 8.
        assertNull(c.getSpectacle(5).getTheatre());
        assertEquals(List.of(6), ids(c.getTheatre(1).getSpectacles()));
        assertNull(c.getArticle(7).getSpectacle());

        // One entry that is not an object makes the whole config unusable.
        assertNull(Config.fromJSONObject(new JSONObject("{\"spectacles\":[{\"id\":1},\"x\"]}")));
    }

    @Test
    public void categoryTitleAndNameFilters() throws Exception {
        Config c = Config.fromJSONObject(new JSONObject("{"
                + "\"theatres\":[{\"id\":1,\"nom\":\"Théâtre de l'Île\"},{\"id\":2,\"nom\":\"Lilas\"}],"
                + "\"spectacles\":[{\"id\":1,\"titre\":\"Théâtre d'ombres\",\"genre\":\"VISUEL\"},"
                + "{\"id\":2,\"titre\":\"Opéra bouffe\",\"genre\":\"OPERA\"},"
                + "{\"id\":3,\"titre\":\"La Flûte enchantée\",\"genre\":\"MUSIQUE\"},"
                + "{\"id\":4,\"titre\":\"Sans genre\"}]}"));

        // Empty or null filters return the config's own list, not a copy.
        assertSame(c.getSpectacles(), c.getSpectaclesByCategoAndTitle("", ""));
        assertSame(c.getSpectacles(), c.getSpectaclesByCategoAndTitle(null, null));
        // "DIVERS" is every genre outside the named categories, a missing genre included.
        assertEquals(List.of(2, 4), ids(c.getSpectaclesByCategoAndTitle("DIVERS", "")));
        // The title filter still applies under DIVERS: "OPERA" matches "Opéra bouffe" once accents
        // and case are folded.
        assertEquals(List.of(2), ids(c.getSpectaclesByCategoAndTitle("DIVERS", "OPERA")));
        assertEquals(List.of(3), ids(c.getSpectaclesByCategoAndTitle("MUSIQUE", null)));
        // Show 1 matches "ombres" but is VISUEL, not MUSIQUE, so nothing is left.
        assertEquals(List.of(), ids(c.getSpectaclesByCategoAndTitle("MUSIQUE", "ombres")));
        // Case and the French accents are folded on both sides.
        assertEquals(List.of(3), ids(c.getSpectaclesByCategoAndTitle("", "FLUTE")));
        assertEquals(List.of(1), ids(c.getSpectaclesByCategoAndTitle(null, "theatre D'OMBRES")));

        assertSame(c.getTheatres(), c.getTheatresByName(""));
        // "ILE" matches "Théâtre de l'Île" after folding, not "Lilas".
        List<Theatre> found = c.getTheatresByName("ILE");
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getId());
        assertTrue(c.getTheatresByName("xyz").isEmpty());
    }
}
