/*
 * Checks and prunes the entry rows of the business voucher built for the current bill, before
 * later steps build the business and general ledger vouchers. DoAction walks the rows in order and
 * finds each row's template entry compiler. Rows that fail the account check, the zero-amount rule
 * or the zero auto-balance rule are collected and removed after the loop. A budget account, a
 * missing exchange rate, a missing currency, a currency the account does not allow, or a disabled
 * account instead stops the loop and sets both skip flags on billResult. If rows remain, the
 * plugin validation event runs last; message texts are cached per language in a shared map and in
 * DapLocalCache.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.enums.GLAccountCurrencyEnum;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class CheckVoucherEntry extends AbstractSingleBillAction {

    /**
     * Voucher template compiler, read from taskResult at the start of each DoAction; its entry
     * compilers are looked up by each row's template entry id.
     */
    private TplCompiler tplCompiler;
    /**
     * Static, so every instance shares it: the outer key is the language and the inner map holds
     * the resource key and its localized text.
     */
    protected static final Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap<>(16);

    public CheckVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        // 多语转化
        String language = ResManager.getLanguage();
        // The inner map is built only the first time a language is seen; later calls reuse the
        // texts already loaded.
        Map<String, String> langCache = KD_MULTI_LANG_CACHE.get(language);
        if (langCache == null) {
            langCache = new HashMap<>(24);
            langCache.put("CheckVoucherEntry_0",
                ResManager.loadKDString("开始检查生成的凭证分录行，是否合法", "CheckVoucherEntry_0",
                    "fi-ai-mservice", new Object[0]));
            langCache.put("CheckVoucherEntry_1",
                ResManager.loadKDString("共检查出%1$d行分录无效，需要删除。", "CheckVoucherEntry_1",
                    "fi-ai-mservice", new Object[0]));
            langCache.put("CheckVoucherEntry_2",
                ResManager.loadKDString("没有生成凭证分录，请检查凭证模板分录配置。",
                    "CheckVoucherEntry_2", "fi-ai-mservice", new Object[0]));
            langCache.put("CheckVoucherEntry_3",
                ResManager.loadKDString("生成的凭证分录，借贷不平衡，检查不通过。",
                    "CheckVoucherEntry_3", "fi-ai-mservice", new Object[0]));
            langCache.put("CheckVoucherEntry_4",
                ResManager.loadKDString("分录有必录的核算维度未赋值，业务凭证异常，不能合并为总账凭证。",
                    "CheckVoucherEntry_4", "fi-ai-mservice", new Object[0]));
            langCache.put("CheckVoucherEntry_5",
                ResManager.loadKDString("生成的凭证分录行，检查通过，共%1$d行。",
                    "CheckVoucherEntry_5", "fi-ai-mservice", new Object[0]));
            
            // Filled with the template entry sequence and the account number when a budget account
            // is rejected.
            langCache.put("CheckVoucherEntry_11", ResManager.loadKDString(
                "分录第%1$d行获取“%2$s”科目出错：不允许获取预算会计科目参与生成凭证。", "CheckVoucherEntry_11", "fi-ai-mservice",
                new Object[0]));

            KD_MULTI_LANG_CACHE.put(language, langCache);
        }

        // Must be set before the loop, because every row's checks need the template entry compiler
        // taken from it.
        tplCompiler = taskResult.getTplCompiler();

        WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("CheckVoucherEntry_0"));

        List<BizVoucherEntry> errRows = new ArrayList<>(); // 定义一个集合，生成的无效分录行存储到这个集合中
        // Set only when a row reached before any break has a nonzero account id; if none does, all
        // rows are cleared after the loop.
        boolean isGenVch = false;

        List<BizVoucherEntry> vchEntryRows = billResult.getNewBizVoucher().getEntryRows();
        for (BizVoucherEntry vchEntryRow : vchEntryRows) {
            // A row whose template entry id has no compiler skips every check below, stays in the
            // voucher and does not set isGenVch.
            TplEntryCompiler tplEntryCompiler =
                tplCompiler.getTplEntryCompilers().get(vchEntryRow.getTplEntryId());
            if (tplEntryCompiler == null) {
                continue;
            }
            
            // 获取到有科目才再检查
            if (vchEntryRow.getAccountId() != 0) { 
            	
            	AccountView loadAccount = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), vchEntryRow.getAccountId());
            	// A budget-type account is rejected unless getOpenBudgetAccount reports the switch
            	// on; the break leaves later rows unchecked.
            	if (loadAccount.isBudgetType() && DapBuildVoucherCommonUtil.getOpenBudgetAccount() == false) {
	            	String errMessage = String.format(
	                        KD_MULTI_LANG_CACHE.get(language).get("CheckVoucherEntry_11"),
	                        tplEntryCompiler.getVchTempEntry().getSeq(), loadAccount.getNumber());
	                WriteReportDetail(VoucherCheckItem.Account, VoucherErrLevel.Error, errMessage);
	                WriteWarnLog(errMessage);
	                billResult.setSkipBuildBizVch(true);
	                billResult.setSkipBuildGLVch(true);
	                break;
	            }
            	// For an account without quantity accounting, unit, quantity and price are reset.
            	// This runs before CheckAmount, so under ZERO_AMOUNT_NON_ZERO_QUANTITY such a row
            	// then counts as having zero quantity.
            	if (!loadAccount.isIsqty()) {
            		 vchEntryRow.setUnitId(0L); 
                     vchEntryRow.setQty(BigDecimal.ZERO); 
                     vchEntryRow.setPrice(BigDecimal.ZERO); 
            	}
            	
                isGenVch = true;
            }
            
            // 科目检查
            if (!CheckAcct(tplEntryCompiler, vchEntryRow)) { // 此分录行无效，放入无效集合，跳过
                errRows.add(vchEntryRow);
                continue;
            }

            // ALWAYS_GENERATE keeps zero-amount rows; any other setting sends the row through
            // CheckAmount, and a failing row is removed later.
            if (ZeroAmountSysParamEnum.ALWAYS_GENERATE != taskContext.getZeroAmountGenEntryParam()
                && !CheckAmount(tplEntryCompiler, vchEntryRow, taskContext.getZeroAmountGenEntryParam())) {
                // 此分录行无效，放入无效集合，跳过
                errRows.add(vchEntryRow);
                continue;
            }
            
            // 自动平衡分录且金额为0，过滤，跳过
            if(vchEntryRow.isAutoBal() && BuildHelper.isEquals(vchEntryRow.getLocalDebit(),BigDecimal.ZERO)
                && BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO)) {
                errRows.add(vchEntryRow);
                continue;
            }
            // CheckRateAndDC has already put the failing row into errRows, so it is still counted
            // and removed below even though the loop stops.
            if (!CheckRateAndDC(tplEntryCompiler, vchEntryRow, errRows)) {
                // 如果出现了无法获取汇率的情况，中断生成凭证，跳出
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }

            if (!CheckCurrency(tplEntryCompiler, vchEntryRow.getOriCurrencyId())) {
                // 如果出现了无法获取币种的情况，中断生成凭证，跳出
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }

            // Runs only after the currency is known to be nonzero, so an unresolved currency
            // reports its own error and not a mismatch.
            if (!CheckAccountAndCurrency(tplEntryCompiler, vchEntryRow.getAccountId(),vchEntryRow.getOriCurrencyId())) {
                // 如果币种与科目核算币种不匹配，中断生成凭证，跳出
            	billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }

            // 分录的科目状态是否已启用？
            if (!CheckAccountIsEnable(tplEntryCompiler, vchEntryRow.getAccountId())) {
                // 如果科目无效不能生成凭证
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }

        }

        // Covers the case where no examined row had an account: the whole list is emptied, and the
        // empty-voucher branch below then skips both vouchers.
        if (!isGenVch) {
            vchEntryRows.clear();
        }

        // 要把无效的分录行删掉，集合errRows中的是无效行，需要删除
        if (errRows.size() > 0) {
            String message = String.format(
                KD_MULTI_LANG_CACHE.get(language).get("CheckVoucherEntry_1"), errRows.size());
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message,
                VoucherOnlineDocument.ENTRY_GENERATE_INVALID);
            WriteWarnLog(message);
        }

        // Removal happens after the loop so the list is not changed while it is being iterated.
        for (BizVoucherEntry errRow : errRows) {
            vchEntryRows.remove(errRow);
        }

        // 如果分录行没有，跳出凭证生成，并且不算作例外
        if (vchEntryRows.size() == 0) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            String message = KD_MULTI_LANG_CACHE.get(language).get("CheckVoucherEntry_2");
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, message,
                VoucherOnlineDocument.NO_ENTRY_GENERATE);
            WriteWarnLog(message);
            return;
        }

        // 校验凭证事件触发
        ValidateVoucherEventArgs event =
            new ValidateVoucherEventArgs(billResult.getNewBizVoucher());
        // Plugins see the voucher only after pruning. An invalid result marks exception status and
        // skips the GL voucher only, leaving the business voucher skip flag unchanged.
        taskContext.getPlugProxy().fireValidataVoucher(event);
        if (!event.isValid()) {
            billResult.setExStatus(true);
            billResult.setSkipBuildGLVch(true);
            WriteReportDetail(VoucherCheckItem.Other, event.getErrorLevel(), event.getErrorMsg());
            WriteWarnLog(event.getErrorMsg());
            return;
        }
        
    }

    private void CheckAccountUnitGroup(TplEntryCompiler tplEntryCompiler) {

    }

    private boolean CheckIsSameUnitGroup(TplEntryCompiler tplEntryCompiler, int unitGroupType) {
        return true;
    }

    // 校验汇率，非本位币分录取不到汇率时，需要中断凭证生成。
    private boolean CheckRateAndDC(TplEntryCompiler tplEntry, BizVoucherEntry bizVchEntryRow,
        List<BizVoucherEntry> errRows) {
        // All three conditions must hold. Example: book currency 1, row currency 2, rate 0, not
        // auto-balance, so the row goes into errRows and false is returned. A row in the book
        // currency, or an auto-balance row, always passes.
        if (taskContext.getBookInfo().getCyId() != bizVchEntryRow.getOriCurrencyId()
            && BuildHelper.isEquals(bizVchEntryRow.getLocalExchangeRate(), BigDecimal.ZERO)
            && !bizVchEntryRow.isAutoBal()) {
            // 如果汇率，还是为0，说明影响获取汇率了，直接抛弃分录行数据
            errRows.add(bizVchEntryRow);
            // The message template is loaded once per language and kept in DapLocalCache under
            // a key prefixed with the account-book version; only the sequence number changes per
            // call.
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                new Object[] {"dap-check-rate-dc", ResManager.getLanguage()});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if (errormessage == null) {
                errormessage = ResManager.loadKDString("分录第%1$d行获取汇率失败，请检查凭证模板配置。",
                    "CheckVoucherEntry_6", "fi-ai-mservice", new Object[0]);
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = String.format(errormessage, tplEntry.getVchTempEntry().getSeq());
            WriteReportDetail(VoucherCheckItem.Rate, VoucherErrLevel.Error, errMessage);
            WriteWarnLog(errMessage);
            // 中断生成凭证
            return false;
        }

        return true;
    }

    // 分录币种检查，不是基础资料的必填字段校验
    private boolean CheckCurrency(TplEntryCompiler tplEntryCompiler, long currencyId) {
        // Currency id 0 means no currency was resolved for the row, so it is reported as an error
        // against the template entry sequence.
        if (currencyId == 0L) {
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                new Object[] {"dap-check-currency", ResManager.getLanguage()});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if (errormessage == null) {
                errormessage = ResManager.loadKDString("分录第%1$d行获取币种失败，请检查凭证模板配置。",
                    "CheckVoucherEntry_12", "fi-ai-mservice", new Object[0]);
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = String.format(errormessage, tplEntryCompiler
                .getVchTempEntry().getSeq());
            WriteReportDetail(VoucherCheckItem.Currency, VoucherErrLevel.Error,
                errMessage);
            WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }

    // 凭证分录币种和科目币种核算检查
    private boolean CheckAccountAndCurrency(TplEntryCompiler tplEntryCompiler, long accountId,
        long currencyId) {
        // Loads the account through context, while DoAction's budget check loads it through
        // taskContext.getBuildVchContext().
        AccountView account = BaseDataLoader.loadAccount(context, accountId);
        String acctCurrency = account.getAcctCurrency();
        // Only accounts whose currency setting equals DES_CURRENCY are restricted, and the book
        // currency always passes. Example: book currency 1, row currency 3, allowed set {2}, so
        // the row fails.
        if (GLAccountCurrencyEnum.DES_CURRENCY.getValue().equals(acctCurrency)
            && currencyId != taskContext.getBookInfo().getCyId()
            && !account.getAcctCurrencySet().contains(currencyId)) {
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                new Object[] {"dap-check-account-currency", ResManager.getLanguage()});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if (errormessage == null) {
                errormessage = ResManager.loadKDString("分录第%1$d行币种与科目核算币种不匹配，请检查凭证模板配置。",
                    "CheckVoucherEntry_8", "fi-ai-mservice", new Object[0]);
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = String.format(errormessage,tplEntryCompiler.getVchTempEntry().getSeq());
            WriteReportDetail(VoucherCheckItem.AccountAndCurrency,
                VoucherErrLevel.Error, errMessage);
            WriteWarnLog(errMessage);
            return false;
        }

        return true;
    }

    private boolean CheckAccountDistribute(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    private boolean CheckAccountId(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    private boolean CheckAmount(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow,
        ZeroAmountSysParamEnum dealParam) {
        // Defaults to true, so under every setting except ZERO_AMOUNT_NON_ZERO_QUANTITY only the
        // amounts decide.
        boolean isQty = true;
        switch (dealParam) {
            case ZERO_AMOUNT_NON_ZERO_QUANTITY:
                // Example: debit 0, credit 0 and quantity 5 give isQty false, so the row is kept;
                // with quantity 0 it fails.
                isQty = BuildHelper.isEquals(vchEntryRow.getQty(), BigDecimal.ZERO);
                break;
            default:
                // 只看金额，金额为0则不生成分录
                break;
        }

        boolean isAmount = BuildHelper.isEquals(vchEntryRow.getLocalDebit(), BigDecimal.ZERO)
            && BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO);

        if (isAmount && isQty) {
            String reportError;
            // ALWAYS_NOT_GENERATE reports the parameter as the reason the row was skipped; any
            // other setting reports the amount as not obtained. Both are warnings.
            if (dealParam == ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE) {
                reportError = String.format(ResManager.loadKDString(
                    "凭证模板第“%1$s”行分录本位币金额为0，根据系统参数“金额为0生成凭证分录”配置不生成分录。",
                    "CheckVoucherEntry_15", "fi-ai-mservice", new Object[0]), tplEntryCompiler
                    .getVchTempEntry().getSeq());
                WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Warning,
                    reportError, VoucherOnlineDocument.ZERO_AMT_ENTRY_GENERATE);
            } else {
                reportError = String.format(ResManager.loadKDString(
                    "凭证模板第“%1$s”行分录获取本位币金额失败，请检查凭证模板配置。",
                    "CheckVoucherEntry_13", "fi-ai-mservice", new Object[0]), tplEntryCompiler
                    .getVchTempEntry().getSeq());
                WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Warning,
                    reportError);
            }
            WriteWarnLog(reportError);
            // The first report text seen for this book version is kept only when the key is empty;
            // this method does not read the stored value again.
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                new Object[] {"dap-check-amount", ResManager.getLanguage()});
            String errorMessage = DapLocalCache.get(cacheKey, String.class);
            if (errorMessage == null) {
                DapLocalCache.put(cacheKey, reportError);
            }
            return false;
        }

        return true;
    }

    // 检查分录行科目是否有效
    private boolean CheckAcct(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow) {
        Long acct = vchEntryRow.getAccountId();
        // Any positive account id is accepted without loading the account.
        if (acct > 0) {
            return true;
        }
        // 科目为空时，由是否按科目生成凭证的设置决定是否保留这条分录
        // The task setting decides whether a row without an account is kept, so true keeps such
        // rows in the voucher.
        return taskContext.isVoucherByAcct();
    }

    private boolean CheckDebitAndCredit(List<BizVoucherEntry> vchEntryRows) {
        return true;
    }

    private boolean CheckNoItemAccountEntry(List<BizVoucherEntry> vchEntryRows) {

        return true;
    }

    // 凭证科目状态是否已启用
    private boolean CheckAccountIsEnable(TplEntryCompiler tplEntryCompiler, long accountId) {
        AccountView loadAccount = BaseDataLoader.loadAccount(context, accountId);
        // Account id 0 always passes. A disabled account is named by its number in the message,
        // which uses MessageFormat placeholders instead of String.format.
        if (loadAccount != null && accountId != 0L && !loadAccount.isEnable()) {
            String errMessage = MessageFormat.format(
                ResManager.loadKDString("分录第{0}行科目“{1}”已被禁用，请检查凭证模板配置。",
                    "CheckVoucherEntry_14", "fi-ai-mservice", new Object[0]), tplEntryCompiler
                    .getVchTempEntry().getSeq(), loadAccount.getNumber());
            WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Error, errMessage);
            WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }


}
