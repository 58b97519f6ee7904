package app.claw;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stores the given record list as is, alongside the total count of matching records.
 */
public final class StampedList {
    public final ArrayList<Map<String,Object>> values;public final long total;
    public StampedList(ArrayList<Map<String,Object>> values,long total){this.values=values;this.total=total;}
}
