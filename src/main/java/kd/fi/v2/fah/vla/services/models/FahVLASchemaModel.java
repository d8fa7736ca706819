/*
 * Immutable holder of a registered scheme's id and the id of its source universal journal. The
 * constructor wraps the journal id in the nested model, so callers read it through
 * getSrcUJModel().getId().
 */
package kd.fi.v2.fah.vla.services.models;

/**
 * 已注册的分户账体系（来源系统）：方案Id及其源通用日记账
 */
public class FahVLASchemaModel {

    private final long id;
    private final UniversalJournalModel srcUJModel;

    public FahVLASchemaModel(long id, long srcUJDBId) {
        this.id = id;
        this.srcUJModel = new UniversalJournalModel(srcUJDBId);
    }

    public long getId() {
        return id;
    }

    public UniversalJournalModel getSrcUJModel() {
        return srcUJModel;
    }

    /** 源通用日记账 */
    public static class UniversalJournalModel {

        private final long id;

        public UniversalJournalModel(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
