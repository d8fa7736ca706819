/*
 * Bean with a single string property, singleField, which is null until set; VCHTemplate holds one
 * by default.
 */
package kd.fi.ai;

/**
 * 凭证模板的日期设置：singleField 为源单上参与取数日期范围的日期字段，为空时不按日期过滤。
 */
public class VchExpireDate {
    private String singleField;

    public String getSingleField() {
        return singleField;
    }

    public void setSingleField(String singleField) {
        this.singleField = singleField;
    }
}
