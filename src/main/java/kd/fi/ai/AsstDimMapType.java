package kd.fi.ai;

/**
 * 核算维度映射类型，与科目映射类型同样由字段映射行组成。
 */
public class AsstDimMapType extends AccountMapType {
}
