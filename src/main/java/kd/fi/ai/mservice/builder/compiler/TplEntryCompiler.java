/*
 * Compiles one voucher template entry into one value handle per entry field and decides which
 * source entity supplies its rows. The constructor runs compile, which creates the handles in a
 * fixed order and, through add, appends each handle's source fields to vars. findSourceEntity then
 * scans vars to choose between the bill header and one bill entry. A compile failure is logged and
 * recorded in compileError instead of propagating, so handles may be null when isCompileError is
 * true.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IllusAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 编译一行凭证模板分录：各字段的取值处理，及分录取数的源单实体（单据头或引用了字段的分录）
 */
public class TplEntryCompiler {
    /**
     * Shared by all instances and used only to report entries that fail to compile.
     */
    private static final Log log = LogFactory.getLog(TplEntryCompiler.class);

    private final ISingleTaskContext taskContext;
    private final VchTplEntry vchTempEntry;
    /**
     * Set only by the constructor's catch; false means compile ran to its end.
     */
    private boolean compileError;
    private EntityType selectedSourceEntity;
    private FormulaGetHandle<Boolean> checkFilterHandle;
    private AcctGetHandle acctGetHandle;
    /**
     * Raw condition-account formula, reached by callers only through the list wrapper that
     * getAccountGetHandle builds.
     */
    private FormulaGetHandle<Object> accountGetHandle;
    private AsstGetHandle asstGetHandle;
    private IllusAsstGetHandle illusAsstGetHandle;
    private MainAsstGetHandle mainAsstGetHandle;
    private FormulaGetHandle<Long> cashflowGetHandle;
    private ComAssistHandle comAssistHandle;
    private BizAssistGetHandle bizAssistGetHandle;
    private VchExpireDateGetHandle expireGetHandle;
    private BusinessNumGetHandle businessNumGetHandle;
    private DynamicTextGetHandle descriptionGetHandle;
    private FormulaGetHandle<Object> currencyGetHandle;
    private FormulaGetHandle<Object> oriAmountGetHandle;
    private FormulaGetHandle<Object> localAmountGetHandle;
    private FormulaGetHandle<Object> rateGetHandle;
    private FormulaGetHandle<Object> qtyGetHandle;
    private FormulaGetHandle<Object> priceGetHandle;
    private final Map<String, FormulaGetHandle<Object>> extFieldHandles = new LinkedHashMap<>();
    /**
     * Source fields of every handle compiled so far, in add order with duplicates kept;
     * findSourceEntity depends on this order.
     */
    private final List<IVariableMode> vars = new ArrayList<>();

    public TplEntryCompiler(ISingleTaskContext taskContext, VchTplEntry vchTempEntry) {
        this.taskContext = taskContext;
        this.vchTempEntry = vchTempEntry;
        // Only RuntimeException is caught; handles assigned before the failure keep their values
        // and the later ones stay null.
        try {
            compile();
        } catch (RuntimeException e) {
            // 分录配置不能编译时，该分录不生成
            compileError = true;
            // The message names the entry by its seq so the failing template line can be found.
            log.error(String.format(ResManager.loadKDString("凭证模板第%1$d行分录编译失败。", "TplEntryCompiler_0", "fi-ai-mservice"),
                    vchTempEntry.getSeq()), e);
        }
    }

    private void compile() {
        // The entry filter is added first, so a filter that reads an entry field decides the
        // source entity before any other handle does.
        checkFilterHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getFilter(), Boolean.TRUE));
        acctGetHandle = add(new AcctGetHandle(taskContext, vchTempEntry.getAccts()));
        // The account expression is compiled only when the account source type is conditionexp,
        // compared ignoring case; otherwise the handle gets a null formula.
        accountGetHandle = add(new FormulaGetHandle<>(taskContext, "conditionexp".equalsIgnoreCase(vchTempEntry.getAccts().getSourcetype())
                ? vchTempEntry.getAccts().getExp() : null, null));
        asstGetHandle = add(new AsstGetHandle(taskContext, vchTempEntry.getAssts()));
        illusAsstGetHandle = add(new IllusAsstGetHandle(taskContext, vchTempEntry.getIllusAssts()));
        mainAsstGetHandle = add(new MainAsstGetHandle(taskContext, vchTempEntry.getMainAsst()));
        // The cash flow handle is typed Long and gets 0L as its third argument, unlike the null
        // passed to the amount handles.
        cashflowGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getCashflowItem(), 0L));
        comAssistHandle = add(new ComAssistHandle(taskContext, vchTempEntry.getComAssists()));
        bizAssistGetHandle = add(new BizAssistGetHandle(taskContext, vchTempEntry.getBizAssts()));
        expireGetHandle = add(new VchExpireDateGetHandle(taskContext, vchTempEntry.getExpireDate()));
        businessNumGetHandle = add(new BusinessNumGetHandle(taskContext, vchTempEntry.getBusinessNum()));
        descriptionGetHandle = add(new DynamicTextGetHandle(taskContext, vchTempEntry.getDescription(), null));
        currencyGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getCurrency(), null));
        oriAmountGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getOriAmount(), null));
        localAmountGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getLocalAmount(), null));
        rateGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getRate(), null));
        qtyGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getQty(), null));
        priceGetHandle = add(new FormulaGetHandle<>(taskContext, vchTempEntry.getPrice(), null));
        // Extension fields are keyed by field name in template order; a repeated name keeps the
        // later handle in the map, though the fields of both handles stay in vars.
        if (vchTempEntry.getExtVchTplEntryField() != null) {
            for (VchTplField field : vchTempEntry.getExtVchTplEntryField()) {
                extFieldHandles.put(field.getFieldName(), add(new FormulaGetHandle<>(taskContext, field.getValDepends(), null)));
            }
        }
        // Runs last so that vars holds the fields of every handle.
        selectedSourceEntity = findSourceEntity(taskContext.getSrcEntityType());
    }

    /**
     * Returns its argument unchanged, so each assignment registers the handle's fields in the same
     * expression.
     */
    private <H extends AbstractGetValueHandle<?>> H add(H handle) {
        vars.addAll(handle.getVars());
        return handle;
    }

    /**
     * 分录字段引用了单据分录的字段时按该分录逐行取数，否则按单据头取数
     */
    private EntityType findSourceEntity(MainEntityType srcEntityType) {
        // Returns the item type of the entry named by the first path segment of the first variable
        // that refers to an entry. For example, a variable entryentity.amount makes entryentity
        // the source, and if no variable refers to an entry the header type is returned. When
        // fields of two entries are used, only the one met first counts.
        for (IVariableMode var : vars) {
            String first = var.getFullPropName().split("\\.")[0];
            if (srcEntityType.getProperty(first) instanceof EntryProp) {
                return ((EntryProp) srcEntityType.getProperty(first)).getItemType();
            }
        }
        return srcEntityType;
    }

    /**
     * 选定源单实体的键：单据头为单据实体编码，分录为分录名
     */
    public String getSourceEntityKey(TplEntryCompiler tplEntryCompiler, VCHTemplate template) {
        // Returns the selected entity's name, so the header and each entry get distinct keys; it
        // reads the compiler passed in, not the receiver.
        return tplEntryCompiler.getSelectedSourceEntity().getName();
    }

    public VchTplEntry getVchTempEntry() { return vchTempEntry; }
    public boolean isCompileError() { return compileError; }
    public EntityType getSelectedSourceEntity() { return selectedSourceEntity; }
    public SelectedCustEntity getSelectedCustEntity() { return null; }
    public String getBillName() { return null; }
    public List<IVariableMode> getVars() { return vars; }
    public Map<String, FormulaGetHandle<Object>> getExtFieldHandles() { return extFieldHandles; }
    public FormulaGetHandle<Boolean> getCheckFilterHandle() { return checkFilterHandle; }
    public AcctGetHandle getAcctGetHandle() { return acctGetHandle; }
    public AsstGetHandle getAsstGetHandle() { return asstGetHandle; }
    public IllusAsstGetHandle getIllusAsstGetHandle() { return illusAsstGetHandle; }
    public MainAsstGetHandle getMainAsstGetHandle() { return mainAsstGetHandle; }
    public FormulaGetHandle<Long> getCashflowGetHandle() { return cashflowGetHandle; }
    public ComAssistHandle getComAssistHandle() { return comAssistHandle; }
    public BizAssistGetHandle getBizAssistGetHandle() { return bizAssistGetHandle; }
    public VchExpireDateGetHandle getExpireGetHandle() { return expireGetHandle; }
    public BusinessNumGetHandle getBusinessNumGetHandle() { return businessNumGetHandle; }
    public DynamicTextGetHandle getDescriptionGetHandle() { return descriptionGetHandle; }
    public FormulaGetHandle<Object> getCurrencyGetHandle() { return currencyGetHandle; }
    public FormulaGetHandle<Object> getOriAmountGetHandle() { return oriAmountGetHandle; }
    public FormulaGetHandle<Object> getLocalAmountGetHandle() { return localAmountGetHandle; }
    public FormulaGetHandle<Object> getRateGetHandle() { return rateGetHandle; }
    public FormulaGetHandle<Object> getQtyGetHandle() { return qtyGetHandle; }
    public FormulaGetHandle<Object> getPriceGetHandle() { return priceGetHandle; }

    /**
     * 条件科目：表达式取得 [科目id, 科目编码]
     */
    public AbstractGetValueHandle<List<Object>> getAccountGetHandle() {
        // Each call creates a new wrapper around accountGetHandle; its Compile is empty and its
        // vars are those of the wrapped formula.
        return new AbstractGetValueHandle<List<Object>>(taskContext) {
            @Override
            public void Compile() {
            }

            @Override
            public List<IVariableMode> getVars() {
                return accountGetHandle.getVars();
            }

            @Override
            public List<Object> GetVchFldValue(Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty> fldProperties,
                                               kd.bos.dataentity.entity.DynamicObject sourceRow, kd.bos.dataentity.entity.DynamicObject extRow) {
                // The formula value is spread into a list: an array or a collection gives its
                // elements in order, e.g. an array {10L, "A01"} becomes [10L, "A01"], while any
                // other value, null included, gives an empty list.
                Object value = accountGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
                List<Object> list = new ArrayList<>(2);
                if (value instanceof Object[]) {
                    list.addAll(java.util.Arrays.asList((Object[]) value));
                } else if (value instanceof java.util.Collection) {
                    list.addAll((java.util.Collection<?>) value);
                }
                return list;
            }
        };
    }
}
