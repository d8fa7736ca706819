/*
 * Copies source-bill-to-voucher links held by the master tenant into the local ai_daptracker
 * table. getMainVoucherIds filters the given vouchers by the configured source bill types. It then
 * maps each remote id to a local voucher id. getApiResultByMainVoucherIds posts the remote ids to
 * the master tenant and gets back bill ids grouped by bill type and remote voucher.
 * saveDapTrakerCrossTenant builds tracker rows from that reply and local voucher data. It saves
 * them in a new local transaction and registers a "generate_voucher" EC session call per bill
 * type, so both roll back together on failure.
 */
package kd.fi.ai.mservice.service;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.service.ISynVoucherDapSaveService;
import kd.fi.ai.util.TenantUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * @className：SynVoucherDapSaveServiceImpl
 * @description：同步凭证 DapTracker信息
 */
public class SynVoucherDapSaveServiceImpl implements ISynVoucherDapSaveService {
	private static final Log logger = LogFactory.getLog(SynVoucherDapSaveServiceImpl.class);
	/**
	 * Relative API path posted through cross-tenant dispatch to the master tenant's tenant and
	 * account.
	 */
	private static final String QUERY_BILL_URL = "v2/ai/queryDapTracker";

	@Override
	public boolean syncVoucherDapSave(Long voucherId) {
		Set<Long> voucherIds = new HashSet<>(1);
		voucherIds.add(voucherId);
		// Both public entry points pass false, so existing tracker rows for these vouchers are
		// never deleted first.
		return excuteSyncDapTracker(voucherIds, false);
	}

	@Override
	public boolean syncVoucherDapBatchSave(Set<Long> voucherIds) {
		return excuteSyncDapTracker(voucherIds, false);
	}

	private boolean excuteSyncDapTracker(Set<Long> voucherIds, boolean clearHistoryData) {
		boolean result = false;
		Map<Long, Long> mainVoucherIdsMap = getMainVoucherIds(voucherIds);
		// Nothing is posted when every voucher was filtered out or had no mapping.
		if (mainVoucherIdsMap.isEmpty()) {
			logger.info("mainVoucherIdsMap is empty");
			return result;
		}
		try {
			String apiResult = getApiResultByMainVoucherIds(mainVoucherIdsMap);
			Map<String, Object> resultMap = (Map<String, Object>) JSONUtils.cast(apiResult, Map.class);
			// Only an explicit false status stops the flow; a missing status falls through to the
			// data check.
			if (Boolean.FALSE.equals(resultMap.get("status"))) {
				logger.info("queryDapTracker api no return data:{}", resultMap.get("message"));
				return result;
			}
			String data = (String) resultMap.get("data");
			// An empty or missing data string returns false, without saving.
			if (StringUtils.isNotEmpty(data)) {
				Map<String, Map<String, Set<Long>>> resultDataMap = (Map<String, Map<String, Set<Long>>>) JSONUtils.cast(data, Map.class);
				this.saveDapTrakerCrossTenant(mainVoucherIdsMap, resultDataMap, clearHistoryData);
				// The save logs and rolls back its own failures instead of throwing, so true means
				// data was received and handed over, not that rows were committed.
				result = true;
			}
		} catch (IOException e) {
			// IOException from the post or the JSON parse is only logged, and false is returned.
			logger.info("synVoucherDapSave exception: {}", e.getMessage());
		}
		return result;
	}

	/**
	 * The reply maps bill type to a map from remote voucher id text to bill ids; each pair becomes
	 * one tracker row and one Voucher entry for the EC call.
	 */
	public void saveDapTrakerCrossTenant(Map<Long, Long> mainVoucherIdsMap,
	                                     Map<String, Map<String, Set<Long>>> result, boolean clearHistoryData) {
		DynamicObject dapTrackeObj;
		List<DynamicObject> saveArray = new LinkedList<>();
		Set<Long> synVoucher = new HashSet<>(mainVoucherIdsMap.size());
		MainEntityType type = EntityMetadataCache.getDataEntityType("ai_daptracker");
		Date now = new Date();
		Set<Long> voucherIdSet = new HashSet<>(mainVoucherIdsMap.values());
		QFilter qFilter = new QFilter("id", "in", voucherIdSet);
		Map<Long, Object[]> voucherArrMap = new HashMap<>();
		// Reads org, book type, period and bill number once for all local voucher ids, so the row
		// loop needs no further queries.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_voucher", "id,org,booktype,period,billno", new QFilter[]{qFilter}, null)) {
			for (Row row : dataSet) {
				voucherArrMap.put(row.getLong("id"), new Object[]{row.getLong("org"), row.getLong("booktype"),
						row.getLong("period"), row.getString("billno")});
			}
		}
		Map<String, Map<Long, Voucher>> bvMap = new HashMap<>(result.size());
		for (Map.Entry<String, Map<String, Set<Long>>> entry : result.entrySet()) {
			String billType = entry.getKey();
			Map<String, Set<Long>> entryValue = entry.getValue();
			for (Map.Entry<String, Set<Long>> mapEntry : entryValue.entrySet()) {
				// Reply keys are remote ids as text; parsing and looking them up gives the local
				// voucher id used on every row.
				Long srcVoucherId = mainVoucherIdsMap.get(Long.parseLong(mapEntry.getKey()));
				// Copying into a HashSet removes duplicate bill ids within one voucher.
				Set<Long> billIds = new HashSet<>(mapEntry.getValue());
				for (Long billId : billIds) {
					dapTrackeObj = getDynamicObject(type);
					dapTrackeObj.set("billtype", billType);
					dapTrackeObj.set("sourcebillid", billId);
					dapTrackeObj.set("voucherid", srcVoucherId);
					dapTrackeObj.set("vchtemplateid", 0);
					Object[] voucherInfo = voucherArrMap.get(srcVoucherId);
					if (null != voucherInfo) {
						dapTrackeObj.set("org", voucherInfo[0]);
						dapTrackeObj.set("booktype", voucherInfo[1]);
						dapTrackeObj.set("period", voucherInfo[2]);
					} else {
						// Rows for vouchers missing from gl_voucher still save, with org, book
						// type and period set to 0.
						dapTrackeObj.set("org", 0);
						dapTrackeObj.set("booktype", 0);
						dapTrackeObj.set("period", 0);
					}
					dapTrackeObj.set("customkey", " ");
					dapTrackeObj.set("opr", "generatevoucher");
					dapTrackeObj.set("reoper", "audit");
					dapTrackeObj.set("createdate", now);
					saveArray.add(dapTrackeObj);
					Voucher vch = new Voucher();
					vch.setId(srcVoucherId);
					if (null != voucherInfo) {
						vch.setVoucherNo((String) voucherInfo[3]);
					}
					vch.setReoper("audit");
					// Keyed by bill id within a bill type, so a bill linked to two vouchers keeps
					// only the last Voucher for the EC call.
					bvMap.computeIfAbsent(billType, v -> new HashMap<>()).put(billId, vch);
				}
				synVoucher.add(srcVoucherId);
			}
		}
		// No rows means no transaction and no EC session is opened.
		if (saveArray.isEmpty()) {
			logger.info("saveDapTrakerCrossTenant no data: synVoucher={}", synVoucher);
			return;
		}
		ECSession ecSession = DtxFactory.createEC("generate_voucher");
		ecSession.setDbRoute(DBRoute.of("ai"));
		// requiresNew gives the delete and save their own transaction, apart from any caller
		// transaction.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Deletion must come before the save; otherwise the rows just written for these
				// vouchers would be removed too.
				clearHistoryData(clearHistoryData, synVoucher);
				SaveServiceHelper.save(saveArray.toArray(new DynamicObject[0]));
				for (Map.Entry<String, Map<Long, Voucher>> mapEntry : bvMap.entrySet()) {
					String billEntity = mapEntry.getKey();
					Map<Long, Voucher> voucherMap = mapEntry.getValue();
					List<String> bizIds = voucherMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
					// One EC registration per bill type; the business info is that type's bill
					// ids, and the business type is "dap_" plus the bill entity.
					ecSession.begin(true);
					ecSession.setBusinessType("dap_" + billEntity);
					ecSession.setBusinessInfo(bizIds);
					VoucherParam voucherParam = new VoucherParam();
					voucherParam.setBillEntityNumber(billEntity);
					voucherParam.setBillVoucherMap(voucherMap);
					voucherParam.setVoucherOperation(VoucherOperation.Create);
					ecSession.register("fi", "ai", "DapService", voucherParam);
				}
			} catch (Throwable e) {
				// Any failure, including Errors, marks the local transaction for rollback and also
				// rolls back the EC session; a failed EC rollback is only logged.
				logger.error(e);
				h.markRollback();
				try {
					ecSession.rollback();
				} catch (Exception exception) {
					logger.error("tcc rollback error.", exception);
				}
			}
		}
	}

	private static void clearHistoryData(boolean clearHistoryData, Set<Long> synVoucher) {
		// Deletes only when asked and when at least one voucher produced rows.
		if (clearHistoryData && !synVoucher.isEmpty()) {
			QFilter filter = new QFilter("voucherid", "in", synVoucher);
			DeleteServiceHelper.delete("ai_daptracker", new QFilter[]{filter});
		}
	}

	public DynamicObject getDynamicObject(MainEntityType type) {
		return new DynamicObject(type);
	}


	public static String getApiResultByMainVoucherIds(Map<Long, Long> mainVoucherIdsMap) throws IOException {
		DynamicObject dynamicObject = TenantUtil.getMasterTenant();
		Map<String, Object> map = new HashMap<>(1);
		// Only the remote ids (the map keys) are sent; the local ids stay here for mapping the
		// reply.
		map.put("voucherIds", mainVoucherIdsMap.keySet());
		String apiResult = CtsyApiDispatchServiceHelper.post(
				dynamicObject.getString("tenantid"),
				dynamicObject.getString("accountid"),
				QUERY_BILL_URL, JSONUtils.toString(map));
		logger.info("CtsyApiDispatchServiceHelper.post...apiResult:{}", apiResult);
		return apiResult;
	}

    /**
     * 获取mainVoucherIdsMap
     *
     * @param voucherIds voucherIds
     * @return Map<Long, Long>
     */
	public static Map<Long, Long> getMainVoucherIds(Set<Long> voucherIds) {
		// Null or empty input gives an immutable empty map, which excuteSyncDapTracker treats as
		// nothing to do.
		if (null == voucherIds || voucherIds.isEmpty()) {
            return Collections.emptyMap();
        }
		Set<String> billTypes = FahOptimizeControlPanel.getDapTrackerSyncBillType();
		// An empty configured set disables filtering, and every given voucher is kept.
		if (!billTypes.isEmpty()) {
			Set<Long> newVoucherIds = new HashSet<>(voucherIds.size());
			// Keeps only vouchers whose source bill type is configured; ids with no gl_voucher row
			// drop out as well.
			QFilter qFilter = new QFilter("id", "in", voucherIds).and(new QFilter("sourcebilltype", "in", billTypes));
			try (DataSet rows = QueryServiceHelper.queryDataSet(SynVoucherDapSaveServiceImpl.class.getName(),
					"gl_voucher", "id", qFilter.toArray(), null)) {
				for (Row row : rows) {
					newVoucherIds.add(row.getLong("id"));
				}
			}
			voucherIds = newVoucherIds;
		}
		// The mapping keys each remote id to its local voucher id, the form the reply lookup in
		// saveDapTrakerCrossTenant expects.
		return TenantUtil.getRelationVoucherIdsKeyIsRelationId(voucherIds);
	}
}
