/*
 * Builds an AcctBookInfo for a selected accounting book. It loads the gl_accountbook record and
 * copies its organization, book type, base currency, account table, period type, exchange rate
 * table and flags. Each book record is loaded at most once per helper instance. The selected
 * period is turned into begin and end dates by SetCalendarInfor before setCurrentPeriod runs,
 * because a period taken from the bill uses those dates.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AcctBookHelper {

    /**
     * Cache of loaded book records keyed by book id. A null load result is stored as well, so
     * containsKey stays true and this instance does not query a missing book again.
     */
    private Map<Long, DynamicObject> bookObjs = new HashMap<Long, DynamicObject>();

    private static String EntityId_AcctBooks = "gl_accountbook";

    public void LoadMainBookInfor() {
    }

    /**
     * 装载核算方案信息
     */
    public void LoadAcctPolicyInfor() {
    }

    public void LoadAcctSysOrgReport() {
    }

    public void LoadOrgPolicyInfor() {
    }

    /**
     * 装载账簿信息
     */
    public AcctBookInfo LoadBookInfor(SelectedAcctBook selectedBook, IBuildVchContext ctx) {
        long bookId = selectedBook.getBookId();
        AcctBookInfo bookInfo = new AcctBookInfo();
        bookInfo.setBookId(bookId);
        bookInfo.setBizOrgId(selectedBook.getBizOrgId());
        DynamicObject bookObj;
        if (bookObjs.containsKey(bookId)) {
            bookObj = bookObjs.get(bookId);
        } else {
            bookObj = BusinessDataServiceHelper.loadSingleFromCache(bookId, EntityId_AcctBooks);
            bookObjs.put(bookId, bookObj);
        }
        // When no book record exists, the result carries only the book id and business org id,
        // with no name, currency, account table or period data.
        if(bookObj == null) {
            return bookInfo;
        }
        ILocaleString orgName = bookObj.getLocaleString("org.name");
        ILocaleString bookTypeName = bookObj.getLocaleString("bookstype.name");
        // The display name joins the locale values of the organization and the book type with a
        // hyphen, e.g. "OrgA" and "Main" give "OrgA-Main".
        bookInfo.setBookName(orgName.getLocaleValue() + "-" + bookTypeName.getLocaleValue());
        DynamicObject currency = bookObj.getDynamicObject("basecurrency");
        long cyId = (long) currency.getPkValue();
        bookInfo.setCyId(cyId);
        // The accounting policy currency is always set equal to the book's base currency here.
        bookInfo.setAcctPolicyCyId(cyId);
        DynamicObject bookType = bookObj.getDynamicObject("bookstype");
        long bookTypePkValue = (long)bookType.getPkValue();
        bookInfo.setBookTypeId(bookTypePkValue);
        long orgId = bookObj.getLong("org_id");
        bookInfo.setAcctOrgId(orgId);
        DynamicObject acctTab = bookObj.getDynamicObject("accounttable");
        long acctTabPkValue = (long) acctTab.getPkValue();
        // the account table valid for the selected period takes precedence over the book's own one
        long realAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypePkValue, selectedBook.getPeriodId());
        // A result of 0 means no period-specific table was found, so the book's own account table
        // is kept.
        if(realAccountTableId != 0 && realAccountTableId != acctTabPkValue) {
            acctTabPkValue = realAccountTableId;
        }
        bookInfo.setAccountTableId(acctTabPkValue);
        bookInfo.setSelectPeriodId(selectedBook.getPeriodId());
        // Must run before setCurrentPeriod, which reads the selected start and end dates that this
        // call fills in.
        SetCalendarInfor(bookInfo, ctx);
        bookInfo.setBuildVoucherType(selectedBook.getBuildVoucherType());
        bookInfo.setCoverGLVoucher(false);
        bookInfo.setPeriodTypeId(bookObj.getLong("periodtype.id"));
        setCurrentPeriod(bookInfo, selectedBook, bookObj);
        bookInfo.setExchangeTableID(bookObj.getLong("exratetable.id"));
        bookInfo.setEnable(bookObj.getBoolean("enable"));
        bookInfo.setBudget(bookObj.getBoolean("isbudget"));
        return bookInfo;
    }

    private void setCurrentPeriod(AcctBookInfo bookInfo, SelectedAcctBook selectedBook, DynamicObject bookObj) {
        // Uses the selected period as the current period only when the period came from the bill
        // and is non-zero; otherwise the book's own curperiod reference is used. For example,
        // periodFromBill with period id 0 still falls back to curperiod.
        if (selectedBook.isPeriodFromBill() && selectedBook.getPeriodId() != 0) {
            bookInfo.setCurrentPeriodId(bookInfo.getSelectPeriodId());
            bookInfo.setCurrentPeriodBeginDate(bookInfo.getSelectDateStart());
            bookInfo.setCurrentPeriodEndDate(bookInfo.getSelectDateEnd());
        } else {
            bookInfo.setCurrentPeriod(bookObj.getDynamicObject("curperiod"));
        }
    }


    public void SetCalendarInfor(AcctBookInfo bookInfo, IBuildVchContext ctx) {
        long periodId = bookInfo.getSelectPeriodId();
        // Period id 0 means no period was selected, so the select start and end dates stay unset.
        if(periodId == 0){
            return;
        }
        Period period = BaseDataLoader.loadPeriod(ctx, periodId);
        bookInfo.setSelectDateStart(period.getBegindate());
        bookInfo.setSelectDateEnd(period.getEnddate());

    }

    public void SetBookSysParameters(AcctBookInfo bookInfo) {
    }

    public void SetDistributeAccount(AcctBookInfo bookInfo) {
    }

}
