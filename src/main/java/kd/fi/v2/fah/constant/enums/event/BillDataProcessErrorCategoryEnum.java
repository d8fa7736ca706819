/*
 * Error categories for bills that fail processing, each pairing a short code with a localizable
 * message.
 */
package kd.fi.v2.fah.constant.enums.event;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据处理失败的错误分类（记录在失败单据表中）
 */
public enum BillDataProcessErrorCategoryEnum {
    /**
     * getCode returns these short codes, not the constant names, so the codes stay the same if a
     * constant is renamed.
     */
    DELETE_VOUCHER_ERROR("D01", new Desc("删除凭证失败。", "BillDataProcessErrorCategoryEnum_0")),
    DELETE_XLA_NOT_EXISTS_ERROR("D02", new Desc("单据未生成子分类账。", "BillDataProcessErrorCategoryEnum_1")),
    DELETE_XLA_PUSHED_ERROR("D03", new Desc("子分类账已生成凭证，请先删除凭证。", "BillDataProcessErrorCategoryEnum_2"));

    private final String code;
    private final Desc desc;

    BillDataProcessErrorCategoryEnum(String code, Desc desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public Desc getDesc() {
        return desc;
    }

    /**
     * 多语言描述
     */
    public static class Desc {
        private final String text;
        private final String resourceId;

        Desc(String text, String resourceId) {
            this.text = text;
            this.resourceId = resourceId;
        }

        /**
         * Resolves the message by resourceId in the fi-ai-mservice resource project on every call,
         * passing the Chinese text along; nothing is cached here.
         */
        public String loadKDString() {
            return ResManager.loadKDString(text, resourceId, "fi-ai-mservice");
        }
    }
}
