/*
 * Bean describing a voucher template: which source bill and books it applies to, and how its
 * vouchers are dated, grouped, merged and sorted. It also holds the business groups whose entries
 * become voucher rows. Each property has a getter and setter pair, so java.beans.XMLDecoder can
 * rebuild the bean, and the static deserializeFromString does that, preferring the localized XML.
 * Fields initialised at declaration act as defaults for properties the XML leaves out.
 */
package kd.fi.ai;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * 凭证模板。保存在 ai_vchtemplate 的 xml 字段中，格式为 java.beans.XMLEncoder 写出的 bean XML。
 * filter 为模板适用条件：以源单字段标识为变量的公式（分录字段写作 分录标识.字段标识），源单的每一行都满足时单据才适用该模板，空为总是适用。
 */
public class VCHTemplate {
    private String id;
    private String sourceBill;
    private boolean event;
    private long eventClassId;
    private String filter;
    /**
     * Defaults to an empty list, so a template with no book types reads as empty rather than null.
     */
    private List<Long> bookTypeIds = new ArrayList<>();
    private long acctTableId;
    private String acctOrgSet;
    /**
     * vchDateSet2, unionType and entryMergeOption also start non-null. XMLEncoder writes only the
     * properties that differ from a freshly built bean, so these defaults are what a decoded
     * template holds when the XML omits them.
     */
    private VchExpireDate vchDateSet2 = new VchExpireDate();
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    private VchTplEntryMergeOption entryMergeOption = new VchTplEntryMergeOption();
    /**
     * entryOrder and entryNewSortOption start null, so null means that no order of that kind is
     * set.
     */
    private VchEntryOrder entryOrder;
    private VchTplEntryNewSortOption entryNewSortOption;
    private boolean buildbizvoucher;
    private boolean submit;
    private String relationshipSourcebill;
    private List<String> relationshipSourcebillcol = new ArrayList<>();
    private List<VchTplBizGroup> bizGroups = new ArrayList<>();
    private String extVchTplFieldJson;
    /**
     * Unlike the lists above, this has no default and stays null unless set; extVchTplFieldJson
     * likewise.
     */
    private List<VchTplField> extVchTplField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(List<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public String getAcctOrgSet() {
        return acctOrgSet;
    }

    public void setAcctOrgSet(String acctOrgSet) {
        this.acctOrgSet = acctOrgSet;
    }

    public VchExpireDate getVchDateSet2() {
        return vchDateSet2;
    }

    public void setVchDateSet2(VchExpireDate vchDateSet2) {
        this.vchDateSet2 = vchDateSet2;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public VchTplEntryMergeOption getEntryMergeOption() {
        return entryMergeOption;
    }

    public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
        this.entryMergeOption = entryMergeOption;
    }

    public VchEntryOrder getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(VchEntryOrder entryOrder) {
        this.entryOrder = entryOrder;
    }

    public VchTplEntryNewSortOption getEntryNewSortOption() {
        return entryNewSortOption;
    }

    public void setEntryNewSortOption(VchTplEntryNewSortOption entryNewSortOption) {
        this.entryNewSortOption = entryNewSortOption;
    }

    public boolean isBuildbizvoucher() {
        return buildbizvoucher;
    }

    public void setBuildbizvoucher(boolean buildbizvoucher) {
        this.buildbizvoucher = buildbizvoucher;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getRelationshipSourcebill() {
        return relationshipSourcebill;
    }

    public void setRelationshipSourcebill(String relationshipSourcebill) {
        this.relationshipSourcebill = relationshipSourcebill;
    }

    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
        this.relationshipSourcebillcol = relationshipSourcebillcol;
    }

    public List<VchTplBizGroup> getBizGroups() {
        return bizGroups;
    }

    public void setBizGroups(List<VchTplBizGroup> bizGroups) {
        this.bizGroups = bizGroups;
    }

    public String getExtVchTplFieldJson() {
        return extVchTplFieldJson;
    }

    public void setExtVchTplFieldJson(String extVchTplFieldJson) {
        this.extVchTplFieldJson = extVchTplFieldJson;
    }

    public List<VchTplField> getExtVchTplField() {
        return extVchTplField;
    }

    public void setExtVchTplField(List<VchTplField> extVchTplField) {
        this.extVchTplField = extVchTplField;
    }

    /**
     * 反序列化模板：xmlLang 有当前语言的模板 XML 时用它，否则用 xml。
     */
    public static VCHTemplate deserializeFromString(String xml, ILocaleValue<String> xmlLang) {
        // A null xmlLang is treated the same as one with no value for the current locale.
        String localized = xmlLang == null ? null : xmlLang.getLocaleValue();
        // Blank means null or whitespace only, so a localized value of "  " falls back to xml.
        String text = localized == null || localized.trim().isEmpty() ? xml : localized;
        // The text is turned into UTF-8 bytes for the decoder. Passing this class's loader lets
        // the decoder find the template classes by name, and try-with-resources closes it
        // afterwards.
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                null, null, VCHTemplate.class.getClassLoader())) {
            // readObject returns the first top-level object in the XML. If that object is of
            // another class, the cast throws ClassCastException, and XML holding no object at all
            // makes readObject throw.
            return (VCHTemplate) decoder.readObject();
        }
    }

    /** 凭证字 */
    private long vchType;

    /**
     * The backing field is a primitive long, so a template decoded without it has 0 here.
     */
    public long getVchType() {
        return vchType;
    }

    public void setVchType(long vchType) {
        this.vchType = vchType;
    }

    /** 凭证摘要（动态文本），分录未设置摘要时使用 */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
