/*
 * Wraps profile records, stored as an Object, and finds the first one whose sourceName equals a
 * given name, or null.
 */
package app.claw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Holds profile records and looks them up by source name
public final class NamedItemList {
    public final Object items;

    public NamedItemList(ArrayList<ProfileRecord> items) {
        // unmodifiableList returns a read-only view, so later changes to the passed list still
        // show through.
        this.items = Collections.unmodifiableList(items);
    }

    public NamedItemList(Object items) {
        this.items = items;
    }

    public ProfileRecord findByName(String sourceName) {
        // The scan casts items to a List, so the Object constructor must be given a list of
        // ProfileRecord; a record with a null sourceName throws NullPointerException.
        for (ProfileRecord record : (List<ProfileRecord>) items) {
            if (record.sourceName.equals(sourceName))
                return record;
        }
        return null;
    }
}
