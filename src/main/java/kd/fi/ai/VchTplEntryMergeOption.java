/*
 * Bean of four independent boolean merge switches, each with a plain getter and setter and no
 * logic.
 */
package kd.fi.ai;

/**
 * 凭证模板的分录合并选项：摘要、汇率、借贷方向、单价不同的分录是否仍合并。
 */
public class VchTplEntryMergeOption {
    /**
     * All four flags default to false. A template decoded without this element therefore has them
     * all off, because VCHTemplate creates one by default.
     */
    private boolean descriptionMerge;
    private boolean exchangeRateMerge;
    private boolean dcMerge;
    private boolean priceMerge;

    public boolean isDescriptionMerge() {
        return descriptionMerge;
    }

    public void setDescriptionMerge(boolean descriptionMerge) {
        this.descriptionMerge = descriptionMerge;
    }

    public boolean isExchangeRateMerge() {
        return exchangeRateMerge;
    }

    public void setExchangeRateMerge(boolean exchangeRateMerge) {
        this.exchangeRateMerge = exchangeRateMerge;
    }

    public boolean isDcMerge() {
        return dcMerge;
    }

    public void setDcMerge(boolean dcMerge) {
        this.dcMerge = dcMerge;
    }

    public boolean isPriceMerge() {
        return priceMerge;
    }

    public void setPriceMerge(boolean priceMerge) {
        this.priceMerge = priceMerge;
    }
}
