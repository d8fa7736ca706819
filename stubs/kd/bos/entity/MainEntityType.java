// Stand-in of the host platform: a main entity type (a bill or base data), keyed fid.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private String displayName;

    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }

    public String getAppId() {
        int i = getName().indexOf('_');
        return i > 0 ? getName().substring(0, i) : getName();
    }

    public String getDBRouteKey() {
        return getAppId();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
