package app.claw;

import java.util.ArrayList;

/**
 * Stores the given record list as is, alongside its version number.
 */
public final class StampedList {
    public final ArrayList<AppInstallRecord> items;public final long version;
    public StampedList(ArrayList<AppInstallRecord> items,long version){this.items=items;this.version=version;}
}
