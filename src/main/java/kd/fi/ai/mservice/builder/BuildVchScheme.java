/*
 * Request for a generation run: the preview page id, the on-time operation key, per-bill template
 * choices, and the selected books and source bills, all set through plain accessors.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成方案：页面预览标识、实时生成操作、源单指定的模板，以及选定的账簿和源单
 */
public class BuildVchScheme {
    private String pageId;
    private String onTimeOperateKey;
    /**
     * Keys and values are untyped Objects, and the map starts empty.
     */
    private Map<Object, Object> sourceAndTmp = new HashMap<>();
    private List<SelectedAcctBook> books = new ArrayList<>();
    private List<SelectedSourceBill> sourceBills = new ArrayList<>();

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getOnTimeOperateKey() { return onTimeOperateKey; }
    public void setOnTimeOperateKey(String onTimeOperateKey) { this.onTimeOperateKey = onTimeOperateKey; }
    public Map<Object, Object> getSourceAndTmp() { return sourceAndTmp; }
    /**
     * Null is replaced by a new empty map, so getSourceAndTmp never returns null; the books and
     * sourceBills setters have no such guard and store null as given.
     */
    public void setSourceAndTmp(Map<Object, Object> sourceAndTmp) { this.sourceAndTmp = sourceAndTmp == null ? new HashMap<>() : sourceAndTmp; }
    public List<SelectedAcctBook> getBooks() { return books; }
    public void setBooks(List<SelectedAcctBook> books) { this.books = books; }
    public List<SelectedSourceBill> getSourceBills() { return sourceBills; }
    public void setSourceBills(List<SelectedSourceBill> sourceBills) { this.sourceBills = sourceBills; }
}
