package kd.fi.v2.fah.dto;

import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 单据注册
 */
public class FahRegBillDTO extends BaseDataRecord {
}
