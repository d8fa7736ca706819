// Stand-in of the host platform: a base-data entity type (declared basedata="true").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private int masteridType;

    public BasedataEntityType(String name, String table) {
        super(name, table);
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    public String getNumberProperty() {
        return "number";
    }
}
