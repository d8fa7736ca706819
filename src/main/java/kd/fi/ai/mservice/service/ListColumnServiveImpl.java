/*
 * Supplies the voucher-number list column with its filter operators, turns a chosen operator and
 * typed values into a QFilter on the business entity, and builds the column's display values and
 * drill-down form. The search path reads the compare id, the values and the
 * voucherFieldId/operationKey parameters. When voucherFieldId is set, it filters that voucher-ID
 * field on the entity directly. Otherwise it maps general-ledger voucher IDs back to source bill
 * IDs through the tracker tables. Voucher numbers are first resolved to gl_voucher primary keys,
 * then turned into bill IDs by queryBillIds running the SQL from getSelectTrackerSqlBuilder. No
 * instance state is shared between calls.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.list.column.ComboSearchValue;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnComboItem;
import kd.bos.list.column.ListColumnCompare;
import kd.bos.list.column.ListColumnCompareService;
import kd.bos.list.column.ListColumnCompares;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.list.service.PackageDataServiceResults;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.ExceedShardingQueryLimit;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.util.VoucherNoUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class ListColumnServiveImpl implements ListColumnCompareService {
    /**
     * search matches these compare ids against CompareSearchValue.getCompareId(), so each id must
     * stay distinct from the others.
     */
    private static final String NOGEN = "69";//不生成
    private static final String TOGEN = "68";//待生成
    private static final String EQUAL = "67";//等于
    private static final String LIKE = "66";//包含
    private static final String IN = "65";//属于

    private final static Log logger = LogFactory.getLog(ListColumnServiveImpl.class);
    // 获取对应的筛选器
    @Override
    public ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta) {
        // The list starts empty, so for any column other than VoucherNoListColumn the returned
        // ListColumnCompares holds no operators.
        List<ListColumnComboItem> columnComboItems = new ArrayList(10);
        if (listColumnMeta == ListColumnMeta.VoucherNoListColumn) {
            columnComboItems.add(new ListColumnCompare(EQUAL, new LocaleString(ResManager.loadKDString("等于", "ListColumnServiveImpl_0", "fi-ai-mservice", new Object[0])), 0, "kd.fi.ai.compare.VoucherContant"));
            ListColumnCompare toGen = new ListColumnCompare(TOGEN, new LocaleString(ResManager.loadKDString("待生成", "ListColumnServiveImpl_1", "fi-ai-mservice", new Object[0])), -1, "kd.fi.ai.compare.VoucherContant");
            columnComboItems.add(toGen);
            ListColumnCompare noGen = new ListColumnCompare(NOGEN, new LocaleString(ResManager.loadKDString("不生成", "ListColumnServiveImpl_2", "fi-ai-mservice", new Object[0])), -1, "kd.fi.ai.compare.VoucherContant");
            columnComboItems.add(noGen);
        }
        return new ListColumnCompares(columnComboItems);
    }

    @Override
    public ListColumnCompares getSchemeFilterColumnCompares(ListColumnMeta listColumnMeta) {
        if (listColumnMeta == ListColumnMeta.VoucherNoListColumn) {
            // Reuses the three list operators and appends IN; setMulti(true) lets a scheme filter
            // hold several voucher numbers, which search handles through getEqualFilter exactly as
            // it handles EQUAL.
            ListColumnCompares baseCompares = this.getListColumnCompares(listColumnMeta);
            List<ListColumnComboItem> columnComboItems = baseCompares.getColumnComboItems();
            ListColumnCompare incompare = new ListColumnCompare(IN, new LocaleString(ResManager.loadKDString("在……中", "ListColumnServiveImpl_5", "fi-ai-mservice", new Object[0])), 0, "kd.fi.ai.compare.VoucherContant");
            incompare.setMulti(true);
            columnComboItems.add(incompare);
            return new ListColumnCompares(columnComboItems);
        }
        // Columns other than the voucher-number column keep the interface's default scheme
        // operators.
        return ListColumnCompareService.super.getSchemeFilterColumnCompares(listColumnMeta);
    }

    // 筛选
    @Override
    public QFilter search(ComboSearchValue searchValue) {
        // Only a CompareSearchValue on the voucher-number column is handled; every other input,
        // and any compare id not matched below, ends in the null return at the bottom.
        if (searchValue.getListColumnMeta() == ListColumnMeta.VoucherNoListColumn
                && searchValue instanceof CompareSearchValue) {
            CompareSearchValue cv = (CompareSearchValue) searchValue;
            String cid = cv.getCompareId();
            List<String> values = cv.getValues();

            Map<String, String> params = cv.getParaMap();
            String voucheridField = null;
            String voucherOperationKey = null;
            // With no parameter map both keys stay null, so standard tracker mode is used and no
            // operation filter is applied.
            if (params != null) {
                voucheridField = params.get("voucherFieldId");
                voucherOperationKey = params.get("operationKey");
            }
            logger.info("ListColumnServiceParam,cid={},values={},params={}", cid, values, params);

            String entityKey = searchValue.getEntityId();
            MainEntityType et = EntityMetadataCache.getDataEntityType(entityKey);
            // voucherFieldId is checked before any branch uses it: the property must exist on the
            // entity and have a database alias, otherwise the search stops with KDBizException.
            if (StringUtils.isNotBlank(voucheridField)) {
                DynamicProperty vp = et.getProperty(voucheridField);
                if (vp == null || StringUtils.isBlank(vp.getAlias())) {
                    throw new KDBizException(ResManager.loadKDString("凭证号列表字段绑定的凭证ID字段异常，属性不存在或无对应数据库字段。", "ListColumnServiveImpl_6", "fi-ai-mservice", new Object[0]));
                }
            }

            if (EQUAL.equals(cid)) {// 等于
                return getEqualFilter(entityKey, values, voucheridField, voucherOperationKey);
            } else if (TOGEN.equals(cid)) {
                // In update mode, a bill whose voucher-ID field is null counts as awaiting
                // generation, and no side table is consulted.
                if (StringUtils.isNotBlank(voucheridField)) { //更新模式
                    return new QFilter(voucheridField, "is null", null);
                } else if (StringUtils.isNotBlank(entityKey)) {
                    // A nested-bill config cannot be served by the entity's side tables, so the
                    // "to generate" and "not generated" operators are refused for such entities.
                    VoucherNoUtil.VchNoSourceConfig billConfig = VoucherNoUtil.getNestedBillConfig(entityKey);
                    if(billConfig != null){
                        throw new KDBizException(ResManager.loadKDString("凭证号列表字段在该业务对象下，不支持“待生成”和“不生成”过滤。", "ListColumnServiveImpl_7", "fi-ai-mservice", new Object[0]));
                    }
                    // The side table name is the entity's table alias plus "_dapw", so an alias
                    // t_x gives t_x_dapw. If that table is absent on the entity's route, the
                    // branch falls through and the method returns null, adding no filter.
                    String tableName = et.getAlias() + "_dapw";
                    if (DB.exitsTable(DBRoute.of(et.getDBRouteKey()), tableName)) {
                        if(StringUtils.isNotBlank(voucherOperationKey)){
                            // 转义单引号，避免拼接SQL时被注入
                            return QFilter.sqlExpress("id", "in", "select fsourcebillid from " + tableName + " where foper='" + voucherOperationKey.replace("'", "''") + "'");
                        }else {
                            return QFilter.sqlExpress("id", "in", "select fsourcebillid from " + tableName);
                        }
                    }
                }
            } else if (NOGEN.equals(cid)) {
                if (StringUtils.isNotBlank(entityKey)) {
                    VoucherNoUtil.VchNoSourceConfig billConfig = VoucherNoUtil.getNestedBillConfig(entityKey);
                    if(billConfig != null){
                        throw new KDBizException(ResManager.loadKDString("凭证号列表字段在该业务对象下，不支持“待生成”和“不生成”过滤。", "ListColumnServiveImpl_7", "fi-ai-mservice", new Object[0]));
                    }
                    // Same lookup against the "_dapn" table, but without an operation-key
                    // condition; this branch does not check voucheridField.
                    String tableName = et.getAlias() + "_dapn";
                    if (DB.exitsTable(DBRoute.of(et.getDBRouteKey()), tableName)) {
                        return QFilter.sqlExpress("id", "in", "select fsourcebillid from " + tableName);
                    }
                }
            } else if (LIKE.endsWith(cid)) {
                // Only values.get(0) is used as the containment text; any further values are
                // ignored.
                if (values == null || values.size() == 0) {
                    return null;
                }
                if(StringUtils.isNotBlank(voucheridField)){//更新模式，凭证号字段更新，根据凭证号包含进行筛选
                    try(ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()){
                        es.setSkipExceedLimit(true);
                        // The limit comes from the system parameter voucherno.like.maxids,
                        // defaulting to 10000, and Integer.parseInt throws on a non-numeric
                        // setting. max + 1 keys are requested so that overflow can be detected:
                        // with max 10000, getting 10001 keys means too many vouchers matched.
                        String maxids = SysParamConfig.get("voucherno.like.maxids", "10000");
                        int max = Integer.parseInt(maxids);
                        List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{new QFilter("billno", "like", "%" + values.get(0) + "%")}, null, max + 1);// Long
                        // When no voucher number matches in update mode, control leaves the try
                        // block and the method returns null, so no filter is applied.
                        if (glVoucherids != null && glVoucherids.size() > 0) {
                            if (glVoucherids.size() > max) {
                                throw new KDBizException(String.format(ResManager.loadKDString("输入的条件查询返回凭证数量大于%1$d，请修改条件后重新查询。", "ListColumnServiveImpl_4", "fi-ai-mservice", new Object[0]), max));
                            }
                            return new QFilter(voucheridField, "in", glVoucherids);
                        }
                    }
                }else{//标准模式
                    // billids starts empty, so in standard mode a search with no matching vouchers
                    // yields an "id in" filter over an empty set, unlike update mode, which
                    // returns null.
                    Set<Long> billids = new HashSet<>(8);
                    try(ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()){
                        es.setSkipExceedLimit(true);
                        String maxids = SysParamConfig.get("voucherno.like.maxids", "10000");
                        int max = Integer.parseInt(maxids);
                        List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{new QFilter("billno", "like", "%" + values.get(0) + "%")}, null, max + 1);// Long
                        if (glVoucherids != null && !glVoucherids.isEmpty()) {
                            if (glVoucherids.size() > max) {
                                throw new KDBizException(String.format(ResManager.loadKDString("输入的条件查询返回凭证数量大于%1$d，请修改条件后重新查询。", "ListColumnServiveImpl_4", "fi-ai-mservice", new Object[0]), max));
                            }
                            // 根据是否为嵌套单据配置列表字段
                            VoucherNoUtil.VchNoSourceConfig billConfig = VoucherNoUtil.getNestedBillConfig(entityKey);
                            Set<Long> oriIds = new HashSet<>(glVoucherids.size());
                            // The voucher IDs are split with a batch size of 999, and each
                            // returned batch gets its own tracker query.
                            List<List<Object>> pts = DapBuildVoucherCommonUtil.splitbatch(glVoucherids, 999);
                            for (List<Object> gids : pts) {
                                // For nested bills no entity key is passed, so the tracker query
                                // is not limited by bill type. The IDs gathered in oriIds are
                                // mapped back to upper-level bill IDs once, after all batches are
                                // done.
                                if (billConfig != null){// 嵌套单据，取源单上级单据ID
                                    queryBillIds(oriIds, getSelectTrackerSqlBuilder(voucherOperationKey, null, gids));
                                }else {// 非嵌套单据，取源单单据ID
                                    queryBillIds(billids, getSelectTrackerSqlBuilder(voucherOperationKey, entityKey, gids));
                                }
                            }
                            if(billConfig != null && !oriIds.isEmpty()){// 还原上级单据ID
                                billids.addAll(VoucherNoUtil.getOriIds(oriIds, billConfig));
                            }
                        }
                    }
                    // This return is reached even when nothing matched, giving a filter over the
                    // possibly empty billids.
                    return new QFilter("id", "in", billids);
                }
            } else if (IN.endsWith(cid)) {
                return getEqualFilter(entityKey, values, voucheridField,voucherOperationKey);
            }
        }
        return null;
    }

    /**
     * 获取业务单据凭证生成信息查询SQL语句构建器（标准查询跟踪表）
     * @param voucherOperationKey 凭证操作类型
     * @param entityKey 业务实体编码
     * @param gids 总账凭证ID
     * @return SQL语句构建器
     */
    private static SqlBuilder getSelectTrackerSqlBuilder(String voucherOperationKey, String entityKey, List<Object> gids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 标准单据逻辑
        sqlBuilder.append("select fsourcebillid from t_ai_daptracker where ");
        sqlBuilder.appendIn(" fvoucherid", gids.toArray());
        if(StringUtils.isNotBlank(entityKey)) {
            sqlBuilder.append(" and fbilltype = ?", entityKey);
        }
        if(StringUtils.isNotBlank(voucherOperationKey)){
            sqlBuilder.append(" and foper = ?", voucherOperationKey);
        }
        // 增加高级版单据逻辑
        sqlBuilder.append(" union all");
        // The second half reads t_fah_evt_tracker and aliases FSRC_BILLID to fsourcebillid, so
        // queryBillIds can read one column name from both halves. The operation key is never
        // applied to this half. "union all" keeps duplicates, which the receiving Set absorbs.
        sqlBuilder.append(" select FSRC_BILLID fsourcebillid from t_fah_evt_tracker where ");
        sqlBuilder.appendIn("FGL_HEADER_ID ", gids.toArray());
        if(StringUtils.isNotBlank(entityKey)) {
            sqlBuilder.append(" and fsrc_billtype = ?", entityKey);
        }
        // 状态=已生成凭证时才拿出来
        sqlBuilder.append(" and fstatus = ?", "4");
        return sqlBuilder;
    }

    // 等于和属于
    private QFilter getEqualFilter(String billEntityId,List<String> values,String voucheridField,String voucherOperationKey){
        // Null or empty values give null, so the list stays unfiltered.
        if(values == null || values.size() == 0) return null;

        if(StringUtils.isNotBlank(voucheridField)){//更新模式
            try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
                es.setSkipExceedLimit(true);
                // In update mode the matched voucher IDs are used directly against the entity's
                // voucher-ID field, with no count check, unlike the containment search.
                List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{new QFilter("billno", "in", values)}, null,-1);
                return new QFilter(voucheridField, "in", glVoucherids);
            }
        }else{//标准模式
            Set<Long> billids = new HashSet<>(8);
            try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
                es.setSkipExceedLimit(true);
                // Voucher numbers are matched exactly with "in", so each entry of values must be a
                // full voucher number.
                List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{new QFilter("billno", "in", values)}, null,-1); //Long
                if (glVoucherids != null && !glVoucherids.isEmpty()) {
                    // 根据是否为嵌套单据配置列表字段
                    VoucherNoUtil.VchNoSourceConfig billConfig = VoucherNoUtil.getNestedBillConfig(billEntityId);
                    Set<Long> oriIds = new HashSet<>(glVoucherids.size());
                    // Unlike the containment search, all voucher IDs go into a single tracker
                    // query without batching.
                    if (billConfig != null){// 嵌套单据，取源单上级单据ID
                        queryBillIds(oriIds, getSelectTrackerSqlBuilder(voucherOperationKey, null, glVoucherids));
                        // getOriIds is called even when oriIds is empty, and its result is merged
                        // into billids.
                        billids.addAll(VoucherNoUtil.getOriIds(oriIds, billConfig));
                    }else {// 非嵌套单据，取源单单据ID
                        queryBillIds(billids, getSelectTrackerSqlBuilder(voucherOperationKey, billEntityId, glVoucherids));
                    }
                }
            }
            return new QFilter("id", "in", billids);
        }

    }

    /**
     * 查询结果中获取业务单据ID，缓存在指定集合中
     * @param billids 目标集合
     * @param sqlBuilder 查询SQL语句构建器
     */
    private void queryBillIds(Set<Long> billids, SqlBuilder sqlBuilder) {
        // The tracker tables are always read on the "ai" route, whatever the entity's own route
        // is. The try-with-resources closes the DataSet, and repeated bill IDs collapse in the
        // Set.
        try(DataSet qd = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)){
            for (Row row : qd) {
                billids.add(row.getLong("fsourcebillid"));
            }
        }
    }

    @Override
    public PackageDataServiceResults packageData(PackageDataServiceIn packageDataServiceIn) {
        // Display values for all primary keys of the page are computed in one call. The column
        // descriptor is cast to VoucherNoColumnDesc, so any other descriptor type throws
        // ClassCastException here.
        return new PackageDataServiceResults(VoucherNoUtil.getVoucherNumber(packageDataServiceIn.getPks(), packageDataServiceIn.getEntityId(), (VoucherNoColumnDesc) packageDataServiceIn.getAbstractColumnDesc()));
    }

    @Override
    public FormShowParameter getFormShowParameter(ListFormShowParameterIn listFormShowParameterIn) {
        // The drill-down form gets the bill id and entity plus the same operationKey and
        // voucherFieldId keys that search reads from its parameter map. Both are cast to String,
        // so they must be stored as strings.
        return VoucherNoUtil.getFormShowParameter(listFormShowParameterIn.getBillId(), listFormShowParameterIn.getEntityId(), (String) listFormShowParameterIn.getFormShowParameterIn().get("operationKey"), (String) listFormShowParameterIn.getFormShowParameterIn().get("voucherFieldId"));
    }
}
