/*
 * Migrates merge rules as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.mergerule;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;

/**
 * 合并规则迁移处理器
 */
public class MergeRuleZipMigrationHandler extends BaseDataZipMigrationHandler<GroupAndMergeRuleModel> {

    public MergeRuleZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's groupfield and
        // mergetype.
        super("fah_groupmerge", GroupAndMergeRuleModel.class, "name,status", "entryentity", "groupfield,mergetype");
    }
}
