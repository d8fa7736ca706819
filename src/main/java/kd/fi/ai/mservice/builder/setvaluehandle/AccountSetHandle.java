/*
 * Resolves the account for one generated voucher entry row from the voucher template's account
 * settings, validates it, and then fills the row's auxiliary flex data, illus auxiliary data,
 * expire date and business number before finally setting the account id. SetEntryFieldValue
 * branches on the template's source type to get either an account id or an account number, then
 * checks that at least one was found with checkResultAccount. It turns an id into its number and
 * then always looks the number up again against the book's accounting org, account table and the
 * voucher's booked date. Every failure is written as a Warning report detail and the method
 * returns early. buildErrorInfoMsg turns the AccountMapErrorInfo that a mapping lookup returns
 * into a message and online document pair.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IllusAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.service.InvokeBdCodeServiceImpl;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dto.FahMappingAccountResult;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 分录-科目赋值 处理类
 */
public class AccountSetHandle extends SetEntryValueHandle {
    /**
     * Used only to log the exception caught during the number lookup.
     */
    private static final Log logger = LogFactory.getLog(AccountSetHandle.class);


    public AccountSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult,
                            TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }


    /**
     * @param billContext     单据上下文
     * @param billResult      单据结果集
     * @param tplEntryCompiler 单据分录模板解析器
     * @param voucherHeader    构建凭证
     * @param voucherEntryRow  构建凭证凭证分录行
     * @param fldProperties    分录字段反射
     * @param sourceRow        数据源行
     */
    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,  TplEntryCompiler tplEntryCompiler,
                                   BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
                                   Map<String, DynamicProperty> fldProperties,
                                   DynamicObject sourceRow, DynamicObject extRow) {
        // The accounting org and account table come from the task's book, so every entry in a task
        // is resolved against the same org and table.
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        int seq = tplEntryCompiler.getVchTempEntry().getSeq();
        long accountTableId = taskContext.getBookInfo().getAccountTableId();
        String accountTableName = taskContext.getBookInfo().getAccountTableName();
        // The org is loaded only so its name can go into messages; a missing org throws
        // KDBizException, unlike every other failure here, which is reported as a warning.
        DynamicObject acctOrg = BaseDataLoader.loadOrg(taskContext, acctOrgID);

        if (null == acctOrg) {
            throw new KDBizException("not found org:" + acctOrgID);
        }

        String orgName = acctOrg.getString("name");

        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        // Each source-type branch fills accountID, where 0 means not found, or number, or both
        // stay empty; later steps use the id when it is positive and otherwise the number.
        long accountID = 0;
        Object number = null;
        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        // Set only by the commonmapping branch when its mapping result fails; a non-null value
        // skips checkResultAccount.
        String errorMsg = null;
        // With no source type no branch applies, so the entry is reported and skipped at once.
        if (sourceType == null) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目来源出错，请检查凭证模板科目相关配置。", "AccountSetHandle_0", "fi-ai-mservice", new Object[0]), VoucherOnlineDocument.ACCOUNT_ERROR);
            return;
        }

        if ("fix".equalsIgnoreCase(sourceType)) {
            // With handinput "0" the fixed account is taken as the template's constant id,
            // otherwise as its stored account number.
            if("0".equals(acctGetHandle.getVchTempAccts().getHandinput())){
                accountID = acctGetHandle.getVchTempAccts().getConstid();//获取科目Id
            } else {
                number = acctGetHandle.getVchTempAccts().getAcctNumber();//获取科目编码
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            // The mapping handle returns either an AccountMapErrorInfo describing why no account
            // was found, or the id; the else branch casts to long, so any other result must be a
            // Long.
            Object acctValue = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);

            if (acctValue instanceof AccountMapErrorInfo) {
                String accountMapName = acctGetHandle.getVchTempAccts().getAcctName();
                PairTuple<String, VoucherOnlineDocument> errorInfoMsg = buildErrorInfoMsg((AccountMapErrorInfo) acctValue, accountTableName, accountMapName, seq);
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, errorInfoMsg.getKey(), errorInfoMsg.getValue());
                return;
            } else {
                accountID = (long) acctValue;
            }

        } else if ("exp".equalsIgnoreCase(sourceType)) {
            Object acctValue = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);

            // An array result carries the account id at index 0 and an auxiliary group id at index
            // 1; the group id is written to the row before the account is validated.
            if (acctValue != null && acctValue.getClass().isArray()) {
                Object[] accountArrayVal = (Object[]) acctValue;
                accountID = (long) accountArrayVal[0];
                voucherEntryRow.setAssgrpId((long) accountArrayVal[1]);
            } else if (acctValue instanceof Long) {
                accountID = (Long) acctValue;
            } else {
                // Any other result, null included, falls back to evaluating the template's exp
                // formula directly and uses its value as the account number.
                String formula = acctGetHandle.getVchTempAccts().getExp();
                FormulaMode<Object> valueMode = new FormulaMode<>(taskContext, formula);
                number = valueMode.GetValue(fldProperties, sourceRow, extRow);
            }
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            if("0".equals(acctGetHandle.getVchTempAccts().getHandinput())){
                // The condition handle's list holds the id at index 0 and the number at index 1; a
                // list of any other size leaves both empty, so checkResultAccount reports the
                // conditionexp message.
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if(list.size() == 2){
                    accountID = Long.parseLong(list.get(0).toString());
                }
            } else {
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if(list.size() == 2){
                    number = list.get(1).toString();
                }
            }
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            AbstractGetValueHandle<Object> handler = acctGetHandle.getHandler();
            Object acctValue;
            // A flex mapping handler is the only one given the voucher's booked date.
            if (handler instanceof VchFlexMappingGetHandle) {
                acctValue = ((VchFlexMappingGetHandle) handler).GetVchFldValue(fldProperties, sourceRow, extRow, voucherHeader.getBookedDate());
            }else {
                acctValue = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
            }

            // A failed FahMappingAccountResult prefixes its error info with the template row seq
            // and bypasses checkResultAccount; Long and String results become the id and the
            // number, and any other result leaves both empty.
            if (acctValue instanceof FahMappingAccountResult) {
                if (((FahMappingAccountResult) acctValue).isSuccess()) {
                    number = ((FahMappingAccountResult) acctValue).getAccountNumber();
                } else {
                    String errorInfo = ((FahMappingAccountResult) acctValue).getErrorInfo();
                    errorMsg = String.format(ResManager.loadKDString("凭证模板第%1$d行分录配置的%2$s", "AccountSetHandle_18",
                            "fi-ai-mservice", new Object[0]),
                            seq, errorInfo);
                }
            } else if (acctValue instanceof Long) {
                accountID = (Long) acctValue;
            } else if (acctValue instanceof String) {
                number = acctValue;
            }
        }

        //校验获取到的科目结果是否有效
        if (null == errorMsg) {
            // Fails when neither a non-zero id nor a non-empty number was obtained, with a message
            // chosen by the source type.
            errorMsg = checkResultAccount(accountID, number, sourceType, seq);
        }

        if (null != errorMsg) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, errorMsg, VoucherOnlineDocument.ACCOUNT_ERROR);
            return;
        }

        // get by accid
        if (accountID > 0L) {
            // A positive id must load an account whose table is the book's account table; its
            // number is then taken so both paths go through the same number lookup below.
            AccountView accountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            if (accountView == null || accountView.getId() == 0 || accountView.getAcctTableId() != accountTableId) {
                String errorMsgAcctId = String.format(ResManager.loadKDString("凭证模板第%1$d行分录获取的科目id：“%2$d”在科目表：“%3$s”下不存在，请检查凭证模板科目配置。", "AccountSetHandle_16",
                        "fi-ai-mservice", new Object[0]),
                        seq, accountID, accountTableName);
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, errorMsgAcctId, VoucherOnlineDocument.ACCOUNT_ERROR);
                return;
            }
            number = String.valueOf(accountView.getNumber());
        }

        // get by number
        try {
            String acctNum = String.valueOf(number);
            // The number is always resolved again for the accounting org, account table and booked
            // date, so an account found by id must also be found by number for this org on that
            // date.
            AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(context, acctNum, acctOrgID, taskContext.getBookInfo().getAccountTableId(), voucherHeader.getBookedDate());
            if (accountview == null || accountview.getId() == 0) {
                // When the org-aware lookup fails, a plain lookup by number in the account table
                // picks the message: the number is absent from the table altogether, or it exists
                // in the table but was not found for this org.
                QFilter qFilter=new QFilter("number","=",acctNum).and("accounttable","=",accountTableId);
                DynamicObject accountDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "id", qFilter.toArray());

                String errorMsgAcctNum;
                if (null == accountDO) {
                    errorMsgAcctNum = String.format(ResManager.loadKDString("凭证模板第%1$d行分录获取的科目编码：“%2$s”在科目表：“%3$s”下不存在，请检查凭证模板科目配置。", "AccountSetHandle_4",
                            "fi-ai-mservice", new Object[0]),
                            seq, acctNum, accountTableName);
                } else {
                    errorMsgAcctNum = String.format(ResManager.loadKDString("凭证模板第%1$d行分录获取的科目：“%2$s”在核算组织：“%3$s”对应科目表：“%4$s”中不存在，请检查会计科目分配策略。", "AccountSetHandle_3",
                            "fi-ai-mservice", new Object[0]),
                            seq, acctNum, orgName, accountTableName);
                }
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, errorMsgAcctNum, VoucherOnlineDocument.ACCOUNT_ERROR);

                return;
            } else {
                // The id found by number replaces any id produced by the earlier branches.
                accountID = accountview.getId();

                // Only accounts flagged isleft may be used; any other account is reported and the
                // entry skipped.
                if (!accountview.isIsleft()) {
                    writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning,
                            String.format(ResManager.loadKDString("凭证模板第%1$d行分录获取的科目：“%2$s”非明细科目，请检查凭证模板科目配置。", "AccountSetHandle_8",
                                    "fi-ai-mservice", new Object[0]), seq, number),
                            VoucherOnlineDocument.ACCOUNT_ERROR);
                    return;
                }
                // The row is flagged as a cash account when the account is cash, bank or cash
                // equivalent.
                voucherEntryRow.setCashAcct(accountview.isIscash() || accountview.isIsbank() || accountview.isIscashequivalent());
            }
        } catch (Exception e) {
            // Any exception from the lookups is logged and reported with the same org and table
            // message used for an account not found for the org, with the exception message
            // appended.
            String msg = String.format(ResManager.loadKDString("凭证模板第%1$d行分录获取的科目：“%2$s”在核算组织：“%3$s”对应科目表：“%4$s”中不存在，请检查会计科目分配策略。", "AccountSetHandle_3",
                    "fi-ai-mservice", new Object[0]), seq, number, orgName, accountTableName);
            logger.error(msg, e);
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, msg + e
                    .getMessage(), VoucherOnlineDocument.ACCOUNT_ERROR);
            return;
        }

        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        // The booked date must be set on the handle before GetVchFldValue is called, so the
        // mapping sees it.
        asstHandle.SetFlexMappingData(voucherHeader.getBookedDate());
        FlexEntireData flexEntireData = asstHandle.GetVchFldValue(fldProperties, sourceRow, extRow);

        // Flex values are kept only for auxiliary items the account has, matched
        // case-insensitively and ordered by the account's flex fields; for example account fields
        // [a, b] with values for b and c keep only b.
        if (accountID != 0 && flexEntireData.getFlexDatas().size() > 0) {
            AccountView acct = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);

            List<FlexEntireData.FlexData> flexList = new ArrayList<>();
            for (String flexField : acct.getAsstactitemFlexFields()) {
                for (FlexEntireData.FlexData fd : flexEntireData.getFlexDatas()) {
                    if (fd.getPropId().equalsIgnoreCase(flexField)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }

            // The filtered list replaces the handle's data on the row and is also copied into the
            // row's flex map keyed by property id.
            flexEntireData.setFlexDatas(flexList);
            voucherEntryRow.setGrpFlexData(flexEntireData);
            for (FlexEntireData.FlexData flex : flexList) {
                voucherEntryRow.getFlexData().put(flex.getPropId(), flex.getValue());
            }
        }
        IllusAsstGetHandle illusAsstHandle = tplEntryCompiler.getIllusAsstGetHandle();
        FlexEntireData flexIllusEntireData = illusAsstHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
        // Illus data depends on the final account id, so it is filled only after the account has
        // been resolved.
        setIllusAsstData(voucherEntryRow, acctOrgID, accountID, flexIllusEntireData);

        VchExpireDateGetHandle expireGetHandle = tplEntryCompiler.getExpireGetHandle();
        Date expireDate = expireGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow);
        voucherEntryRow.setExpireDate(expireDate);

        BusinessNumGetHandle businessNumGetHandle = tplEntryCompiler.getBusinessNumGetHandle();
        voucherEntryRow.setBusinessNum(businessNumGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow));

        // Set last, so the row gets an account id only when every check above passed.
        voucherEntryRow.setAccountId(accountID);
    }

    /**
     * Finds the illus group referenced by the account for this org, stores it on the row and keeps
     * only the illus flex values whose id is in that group's id set; it does nothing when there
     * are no values or the group is null or 0, and stops after storing the group when the group
     * has no ids. The kept list follows the order of the id set, and ids with no matching value
     * are left out.
     */
    private void setIllusAsstData(BizVoucherEntry voucherEntryRow, long acctOrgID, long accountID, FlexEntireData flexIllusEntireData) {
        if (accountID != 0 && !flexIllusEntireData.getFlexDatas().isEmpty()) {
            Long illusGroupId = InvokeBdCodeServiceImpl.queryAllRefAccount(taskContext.getBuildVchContext(), acctOrgID, accountID);
            if (illusGroupId == null || illusGroupId == 0L) {
                return;
            }
            voucherEntryRow.setIllusGroupId(illusGroupId);
            Set<Long> illusIds = InvokeBdCodeServiceImpl.getBdDescAssGroupInfo(taskContext.getBuildVchContext(), illusGroupId);
            if (illusIds == null || illusIds.isEmpty()) {
                return;
            }
            List<FlexEntireData.FlexData> flexList = new ArrayList<>();
            for (Long illusId : illusIds) {
                for (FlexEntireData.FlexData fd : flexIllusEntireData.getFlexDatas()) {
                    if (fd.getId() == illusId.longValue()) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            flexIllusEntireData.setFlexDatas(flexList);
            voucherEntryRow.setIllusFlexData(flexIllusEntireData);
        }

    }

    /**
     * Returns null when the id is non-zero or StringUtils finds the number non-empty; otherwise
     * returns a message, e.g. accountID 0, number null, sourceType "exp", seq 3 gives the
     * expression message for template row 3.
     */
    protected static String checkResultAccount(long accountID, Object number, String sourceType, int seq) {
        if (accountID == 0 && StringUtils.isEmpty(number)) {
            String errorMsg;
            // Switching on a null sourceType would throw NullPointerException; the caller returns
            // before this point when the source type is null.
            switch (sourceType) {
                case "exp":
                    errorMsg = String.format(ResManager.loadKDString("凭证模板第%1$d行分录无法获取到科目编码，请检查表达式配置。", "AccountSetHandle_19",
                            "fi-ai-mservice", new Object[0]), seq);
                    break;
                case "conditionexp":
                    errorMsg = String.format(ResManager.loadKDString("凭证模板第%1$d行分录无法获取到科目编码，请检查取值条件配置。", "AccountSetHandle_17",
                            "fi-ai-mservice", new Object[0]), seq);
                    break;
                // Every other source type, fix and mapping included, gets the generic message with
                // no row number.
                default:
                    errorMsg = ResManager.loadKDString("获取科目结果为空，请检查凭证模板科目相关配置。", "AccountSetHandle_1",
                            "fi-ai-mservice", new Object[0]);
                    break;
            }
            return errorMsg;
        }
        return null;
    }

    /**
     * Maps the error type to a localized message and its online document; only MISS_ATTRIBUTE and
     * ATTRIBUTE_ERROR have a specific document, the other types use NONE.
     */
    protected static PairTuple<String, VoucherOnlineDocument> buildErrorInfoMsg(AccountMapErrorInfo mapErrorInfo, String accountTableName, String accountMapName, int seq) {
        String errorMessage;
        AccountMapErrorType errorType = mapErrorInfo.errorType;
        Object[] infoArr = mapErrorInfo.infoArr;
        VoucherOnlineDocument onlineDocument;
        switch (errorType) {
            case MISS_ATTRIBUTE:
                errorMessage = String.format(ResManager.loadKDString("获取科目出错，第%1$d行凭证模板分录缺少影响因素，不生成对应分录的科目。", "AccountSetHandle_10",
                        "fi-ai-mservice", new Object[0]), seq);
                onlineDocument = VoucherOnlineDocument.ACCOUNT_AFFECT_NOT_FOUND_2;
                break;
            case ATTRIBUTE_ERROR:
                errorMessage = String.format(ResManager.loadKDString("获取科目出错，第%1$d行凭证模板分录影响因素属性配置错误，不生成对应分录的科目。", "AccountSetHandle_11",
                        "fi-ai-mservice", new Object[0]), seq);
                onlineDocument = VoucherOnlineDocument.ACCOUNT_AFFECT_NOT_FOUND_3;
                break;
            case ACCOUNT_TABLE_ERROR:
                errorMessage = String.format(ResManager.loadKDString("凭证模板第%1$d行分录，根据影响因素：“%2$s”查询不到当前科目表：“%3$s”的科目，请检查科目影响因素配置。", "AccountSetHandle_12",
                        "fi-ai-mservice", new Object[0]), seq, accountMapName, accountTableName);
                onlineDocument = VoucherOnlineDocument.NONE;
                break;
            case ATTRIBUTE_TYPE_ERROR:
                // ATTRIBUTE_TYPE_ERROR reads infoArr[0] as a String, so whoever creates that error
                // must pass the factor source description first.
                String factorSrcDesc = (String) infoArr[0];
                errorMessage = String.format(ResManager.loadKDString("凭证模板第%1$d行分录，影响因素来源：“%2$s”格式错误，需传入id，请检查科目影响因素来源配置。", "AccountSetHandle_13",
                        "fi-ai-mservice", new Object[0]), seq, factorSrcDesc);
                onlineDocument = VoucherOnlineDocument.NONE;
                break;
            case NOT_FOUNT_ACCOUNT:
                errorMessage = String.format(ResManager.loadKDString("凭证模板第%1$d行分录，根据影响因素：“%2$s”查询不到对应的科目，请检查科目影响因素配置或凭证模板科目影响因素来源。", "AccountSetHandle_14",
                        "fi-ai-mservice", new Object[0]), seq, accountMapName);
                onlineDocument = VoucherOnlineDocument.NONE;
                break;
            default:
                errorMessage = "error";
                onlineDocument = VoucherOnlineDocument.NONE;
        }
        return new PairTuple<>(errorMessage, onlineDocument);
    }

    /**
     * Reasons a mapping lookup can fail; buildErrorInfoMsg turns each into a message.
     */
    public enum AccountMapErrorType {
        MISS_ATTRIBUTE,
        ATTRIBUTE_ERROR,
        ACCOUNT_TABLE_ERROR,
        ATTRIBUTE_TYPE_ERROR,
        NOT_FOUNT_ACCOUNT;
    }


    /**
     * Returned in place of an account id by the mapping branch's handle; infoArr holds extra
     * message arguments and is read only for ATTRIBUTE_TYPE_ERROR.
     */
    public static class AccountMapErrorInfo {

        public AccountMapErrorType errorType;
        public Object[] infoArr;

        public AccountMapErrorInfo(AccountMapErrorType errorType, Object... infoArr) {
            this.errorType = errorType;
            this.infoArr = infoArr;
        }
    }
}
