// Stand-in of the host platform: a sub-entry type (rows keyed fdetailid, parent fentryid).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String table) {
        super(name, table, "fdetailid", "fentryid");
    }
}
