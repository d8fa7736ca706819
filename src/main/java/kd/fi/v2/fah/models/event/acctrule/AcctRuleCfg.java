package kd.fi.v2.fah.models.event.acctrule;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 会计规则
 */
public class AcctRuleCfg extends BaseDataRecord {
}
