/*
 * Keeps only a representation id, taken either from a JSON object or from an existing
 * Representation. Both factories return null for null input.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class ReprFavorite {

    private int id;

    public int getId() { return id; }

    /*
// Parsage
ReprFavorite {
    'id' The representation ID <int>
} */

    public static ReprFavorite fromJSONObject(JSONObject object) {
        if (object != null) {
            try {
                ReprFavorite r = new ReprFavorite();
                // A missing or non-numeric "id" gives 0.
                r.id = object.optInt("id", 0);
                return r;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public static ReprFavorite fromRepresentation(Representation repr) {
        if (repr != null) {
            ReprFavorite r = new ReprFavorite();
            // Only the id is copied; no other data of the representation is kept.
            r.id = repr.getId();
            return r;
        }
        else {
            return null;
        }

    }


}
