/*
 * Walks the compiled voucher-template entries of one source bill, turns each qualifying source row
 * (or source row and extension row pair) into a BizVoucherEntry, and records every base-data id
 * the entry refers to. DoAction drives DoOneVchEntry per template entry, which picks the rows and
 * calls CreateEntryRow. CreateEntryRow runs the filter and then six loaders in a fixed order. The
 * loaders add ids to maps owned by taskContext, keyed by base-data entity name, so later steps can
 * load all referenced records in bulk. A value that cannot be turned into a Long makes
 * writeAssErrorReport set the skip flags on billResult and taskResult, which stops all further
 * entries of the bill.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.DapMasterIdCacheKey;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.AssistantTypeEnum;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IllusAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.service.InvokeBdCodeServiceImpl;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;
import kd.fi.v2.fah.utils.StringUtils;

/** 
*  分录的科目影响因素、核算维度、说明性维度、主表核算维度、公共维度、业务维度取值加载，
*  收集取值结果对应的基础资料ID
*/
public class LoadAssItems extends AbstractSingleBillAction {
	
	public LoadAssItems() {
	}
	
	/**
	 * Binds the action to the task context and the shared task result that the loaders read and
	 * fill.
	 */
	public LoadAssItems(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}
	/**
	 * 逐条处理凭证模板分录
	 */
	@Override
	protected void DoAction() {
		// The base action runs before any entry is processed.
		super.DoAction();
		final TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
		// Entries are handled in the compiler's order; entries with compile errors or matched by
		// the skip rule are passed over, and a false result stops all remaining entries of this
		// bill.
		for (final TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
			if (tplEntryCompiler.isCompileError() || BuildVoucherUtils.isSkipGenerate(taskContext, tplEntryCompiler))
				continue;
			boolean continueGenerate = DoOneVchEntry(tplEntryCompiler);
			if (!continueGenerate)
				break;
		}
	}

	/**
	 * Returns true to go on with the next template entry and false to stop the bill: false comes
	 * from a missing selected source entity or from a failed row once billResult has been marked
	 * to skip the business voucher.
	 */
	private boolean DoOneVchEntry(final TplEntryCompiler tplEntryCompiler) {
		if (!tplEntryCompiler.getVchTempEntry().getIsuse() ) return true;
		if(tplEntryCompiler.getSelectedSourceEntity()==null) return false;

		// The source entity key is resolved from the entry and the template; when that entity was
		// not selected for this task the entry simply yields no rows and the loop goes on.
		final String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler, taskResult.getTplCompiler().getVchTemplate());
		final SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
		if (selectedEntity == null) return true;
		SelectedCustEntity custEntity = null;
		// An extension (cust) entity is used only when the template entry names one and the
		// selected entity holds rows for it.
		if (tplEntryCompiler.getSelectedCustEntity() != null)
			custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
		//分录行数据
		List<DynamicObject> sourceRows = new ArrayList<>(16);
		// The literal text "null", an empty bill name, or a name equal to the task's source entity
		// all mean the rows come from the current bill; any other name means rows of linked second
		// bills.
		if ("null".equals(tplEntryCompiler.getBillName()) || !StringUtils.isNotEmptyEx(tplEntryCompiler.getBillName()) 
				|| Objects.equals(taskContext.getSrcEntityType().getName(),tplEntryCompiler.getBillName())) {
			sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
		} else {
			// Rows of all second bills linked to the current bill id are merged in list order; ids
			// without selected rows are skipped.
			List<Long> secondBillIds = taskResult.getSecondBillId().get(billContext.getSrcBillId());
			if (secondBillIds != null && !secondBillIds.isEmpty()) {
				for (Long id : secondBillIds) {
					if (selectedEntity.getSourceRows().get(id) != null) {
						sourceRows.addAll(selectedEntity.getSourceRows().get(id));
					}
				}
			} else {
				// No linked bill ids leaves sourceRows empty, so after this warning the entry is
				// also logged as having no rows and skipped below.
				String warMessage = ResManager.loadKDString("关联单据已生成凭证或处于锁定状态，详细信息请查看关联单凭证生成报告。", "LoadAssItems_0", "fi-ai-mservice");
				WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, warMessage);
				WriteWarnLog(warMessage);
			}
		}
		// A null list (current bill has no selected rows) and an empty list are treated the same:
		// the entry is skipped and processing continues.
		if (sourceRows == null || sourceRows.size() == 0) {
			String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "LoadAssItems_4", "fi-ai-mservice");
			WriteInfoLog(logMessage);
			return true;
		}
		//复制字段类型用于获取分录行数据
		final Map<String, DynamicProperty> fldProperties = new HashMap<>();
		fldProperties.putAll(selectedEntity.getFldProperties());
		String mainEntityName = taskContext.getSrcEntityType().getExtendName();
		boolean isEvent = taskContext.getTemplate().isEvent();
		String selectedEntityName = selectedEntity.getEntityType().getName();
		Set<String> createdEntryIds = new HashSet<>();
		if (custEntity == null) {
			int seq = 0;
			for (DynamicObject sourceRow : sourceRows) {
				// Outside event mode rows are keyed by their entry id and deduplicated; in event
				// mode every row is kept.
				if (!isEvent) {
					String entryId = "";
					//非主实体时取分录主键
					if (!mainEntityName.equals(selectedEntityName)) {
						// For a child entity the entry primary key identifies the row; string
						// concatenation turns a null key into the text "null".
						entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow)+"";
					}
					else entryId = sourceRow.getString("id");
					// A row whose id already produced an entry is skipped, e.g. two joined rows
					// both with entry id 1001 yield one voucher entry. Only ids of created entries
					// are recorded, so a row that failed the filter is tried again if it
					// reappears.
					if (createdEntryIds.contains(entryId)) continue;
					BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, entryId);
					if (entryRow != null) {
						// seq advances only when a row is created, so created rows are numbered 0,
						// 1, 2 without gaps: rows A (filtered out), B and C get seq 0 for B and 1
						// for C.
						seq++;
						createdEntryIds.add(entryRow.getUniqueKey());
					}
					else {
						// A filtered-out row returns null without setting the skip flag and
						// processing continues; only a conversion error, which sets the flag,
						// stops the bill here.
						if (billResult.isSkipBuildBizVch()) return false;
					}
				}
				else {
					// In event mode the current seq, as text, serves as the entry key, so no two
					// rows collide and none are deduplicated.
					BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, seq+"");
					if (entryRow != null) {
						seq++;
					}
					else {
						if (billResult.isSkipBuildBizVch()) return false;
					}
				}
			}
		}
		else {
			// Extension fields are added to the copied map so value handles can read from both the
			// source row and the extension row.
			fldProperties.putAll(custEntity.getFldProperties());
			int seq = 0;
			for (DynamicObject sourceRow : sourceRows) {
				// Extension rows are grouped by the source row's entry primary key; each source
				// row is paired with every extension row under that key, and seq counts across all
				// pairs.
				String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow)+"";
				List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
				for (DynamicObject extRow : extRows) {
					BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq, entryId);
					if (entryRow != null) {
						seq++;
					}
					else {
						if (billResult.isSkipBuildBizVch()) return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns null when the row fails the entry filter or when any loader hits a value that cannot
	 * be converted to an id; otherwise the new entry, which DoOneVchEntry uses for numbering and
	 * deduplication.
	 */
	BizVoucherEntry CreateEntryRow(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, int seq, String entryId) {
		int vchEntrySeq = tplEntryCompiler.getVchTempEntry().getSeq();
		// The filter handle evaluates the entry's filter condition against both rows; a false
		// result produces a warning naming the template entry's seq and no entry.
		boolean isPassfilter=tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
		if (!isPassfilter) {
			String message = String.format(ResManager.loadKDString("第%1$d行分录不符合分录筛选条件。", "LoadAssItems_5", "fi-ai-mservice"), vchEntrySeq);
			WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message, VoucherOnlineDocument.VCH_TEMPLATE_NOT_MATCH_1);
			return null;
		}
		BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
		// The unique key is the entry id chosen by the caller, which DoOneVchEntry stores to skip
		// duplicate rows.
		voucherEntryRow.setUniqueKey(entryId);
		voucherEntryRow.setSeq(seq);
		voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
		voucherEntryRow.setTplEntrySeq(vchEntrySeq);
		voucherEntryRow.setAutomatic(true);
		// Each loader receives the row and returns it unchanged or null; once null, later loaders
		// still run and still collect ids, but the null result is kept.
		voucherEntryRow = loadAcctFactor(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		voucherEntryRow = loadAcctAsst(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		voucherEntryRow = loadAcctIllusAsst(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		voucherEntryRow = loadCFMainAsst(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		voucherEntryRow = loadComAsst(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		voucherEntryRow = loadBizAsst(tplEntryCompiler, fldProperties, sourceRow, extRow, voucherEntryRow, vchEntrySeq);
		return voucherEntryRow;
	}

	/**
	 * Collects the ids of account influence factors when the entry's account comes from an account
	 * mapping; other account sources leave the row untouched.
	 */
	BizVoucherEntry loadAcctFactor(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		// These three collections live on taskContext and are shared by all rows and entries of
		// the task; this method only adds to them.
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		Map<String, Set<Long>> accFactorItemMaps = taskContext.getNewAccFactorMasterIDs();
		Set<String> longNumberCache = taskContext.getNewMappingTreeFactorLongNumber();
		final long acctOrgId = taskContext.getBookInfo().getAcctOrgId();
		//加载科目影响因素值
		AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
		AbstractGetValueHandle<Object> acctGetValueHandle = acctGetHandle.getHandler();
		String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
		// Only the "mapping" source type with a mapping handle has factor handles to evaluate.
		if (!"mapping".equalsIgnoreCase(sourceType) || !(acctGetValueHandle instanceof AccountGetFromMapHandle))
			return voucherEntryRow;
		final AccountGetFromMapHandle acctMapHandle = (AccountGetFromMapHandle)acctGetValueHandle;
		final VchTplAccts vchTempAccts = acctMapHandle.getVchTempAccts();
		// The mapping id is a master id; it is resolved to the record id valid for the accounting
		// organization before the mapping type is loaded.
		final Long accountMapTypeId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(), acctOrgId);
		final AccountMapType accountMapType = BaseDataLoader.loadAccountmaptype(taskContext, accountMapTypeId);
		final List<AccountMapTypeFieldMapEntry> fieldmapentry = accountMapType.getFieldMapEntrys();
		//当前分录影响因素字段基础资料名称fieldkey，用于找对应的字段key，从而找到分录的坐标地址，获取值
		Map<String, String> fieldKeyMap = new HashMap<>(16);
		// Fills fieldKeyMap (factor to field key) and returns field key to base-data entity, so
		// each factor can be traced to the entity its values belong to.
		final Map<String, String> entityFieldMap = getMappingField2Basekey(vchTempAccts, fieldmapentry, fieldKeyMap);
		Map<String, AbstractGetValueHandle<?>> asstFactorHandles = acctMapHandle.getAsstFactorHandles();
		Map<String, Long> baseDataMap = acctMapHandle.getBaseDataMap();
		for (Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
			String factorKey = factorEntrySet.getKey();
			String fieldKey = fieldKeyMap.get(factorKey);
			AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
			// The factor value is read from the rows; factors with a base-data mapping then have
			// that value translated through the mapping.
			Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
			if (baseDataMap.containsKey(factorKey)) {
				factorValue = BaseDataLoader.loadBaseDataMappingData(taskContext.getBuildVchContext(), baseDataMap.get(factorKey), factorValue);
			}
			// Factors without a matching field in the mapping type have no entity and are skipped.
			String entityID = entityFieldMap.get(fieldKey);
			if (entityID == null) continue;
			
			// Both flags depend only on the entity and are worked out before the value check; they
			// decide whether and how a long-number key is recorded.
			boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext, entityID);
			boolean isAsstData = "bos_assistantdata_detail".equals(entityID) ;
			if (!ICommonDataValueUtil.isEmptyObject(factorValue)) {
				// Entity metadata is cached per task by entity name, so each entity's metadata is
				// fetched once.
				final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(entityID, EntityMetadataCache::getDataEntityType);
				Long assId = ObjectConverterFactory.getLong(factorValue);
				// A value that is not empty but gives no Long (for example a name instead of an
				// id) is an error: it is reported, the bill is marked to skip, and the row becomes
				// null.
				if (null == assId) {
					writeAssErrorReport(handle, ResManager.loadKDString("凭证模板第%1$d行分录，影响因素来源“%2$s”格式错误，需传入id，目前取值结果为“%4$s”，请检查科目影响因素来源配置。", "LoadAssItems_8", "fi-ai-mservice"),
							vchEntrySeq, entityType.getDisplayName().toString(), factorValue);
					voucherEntryRow = null;
					continue;
				}
				//取值为0时不加载
				if (assId == 0)
					continue;
				// The entity is registered in the assist-item map even though this id goes only
				// into the factor set, so later steps see every entity touched.
				assItemMaps.computeIfAbsent(entityID, key -> new HashSet<>(8));
				Set<Long> accFactorItemSet = accFactorItemMaps.computeIfAbsent(entityID, key -> new HashSet<>(8));
				accFactorItemSet.add(assId);
				// For entities with long numbers a key built from entity, id and organization is
				// stored as text; assistant data also carries the factor key as group id, or -1
				// when that key is not a number.
				if (containLongNumber) {
					DapMasterIdCacheKey longNumCacheKey = new DapMasterIdCacheKey()//加载长代码用
							.setEntityKey(entityID)
							.setId(assId).setOrgId(acctOrgId);
					if (isAsstData) {
						longNumCacheKey.setGroupId(ObjectConverterFactory.getLong(factorKey, -1L));
					}
					longNumberCache.add(longNumCacheKey.toString());
				}
			}
		}
		return voucherEntryRow;
	}

	/**
	 * Collects the ids referenced by the entry's accounting dimensions, keyed by the dimension's
	 * value-source entity.
	 */
	BizVoucherEntry loadAcctAsst(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		//加载核算维度值
		AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
		Map<String, AcctItemCompiler> acctItemCompilers = asstHandle.getAcctItemCompilers();
		for (Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
			String itemKey = itemEntrySet.getKey();
			AcctItemCompiler itemComp = itemEntrySet.getValue();
			// The message supplier is only evaluated when the dimension type cannot be loaded.
			AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey,
					() -> String.format(ResManager.loadKDString("第%1$d行ID为“%2$s”的核算维度不存在，请检查科目或核算维度是否存在修改。", "LoadAssItems_9", "fi-ai-mservice"), vchEntrySeq, itemKey));
			String baseEntityKey = asstacttype.getValuesourceID();
			DynamicProperty masteridProp = null;
			// A basic-data or assistant-data dimension without a value source is reported as a
			// warning and skipped; other value types without a source are evaluated but never
			// collected.
			if (baseEntityKey == null && AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
				WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, String.format(ResManager.loadKDString("第%1$d行核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的核算维度及其值来源是否已被删除。", "LoadAssItems_10", "fi-ai-mservice"), vchEntrySeq, asstacttype.getName()));
				continue;
			}
			if (baseEntityKey != null) {
				final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, EntityMetadataCache::getDataEntityType);
				// The masterid property is cached per thread under the entity name plus
				// "masteridProperty"; an entity lacking that property is never collected.
				masteridProp = (DynamicProperty)ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
			}
			Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			// Empty values are ignored, so a row without a dimension value adds nothing and is not
			// an error.
			if (null != masteridProp && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
				Long assId = ObjectConverterFactory.getLong(acctItem);
				if (null == assId) {
					writeAssErrorReport(itemComp.getGetItemHandle(),
							ResManager.loadKDString("第%1$d行分录核算维度“%2$s”取值表达式“%3$s”的取值结果“%4$s”发生类型转换错误。", "LoadAssItems_11", "fi-ai-mservice"), vchEntrySeq,
							asstacttype.getName(), acctItem);
					// Conversion failure nulls the row and sets the skip flags through
					// writeAssErrorReport, which stops the bill after this row.
					voucherEntryRow = null;
					continue;
				}
				Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
				itemSet.add(assId);
			}
		}
		return voucherEntryRow;
	}
	/**
	 * 获取说明性维度值
	 * @param tplEntryCompiler 
	 * @param fldProperties
	 * @param sourceRow
	 * @param extRow
	 * @param voucherEntryRow
	 * @param vchEntrySeq
	 * @return
	 */
	BizVoucherEntry loadAcctIllusAsst(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		// Same steps as loadAcctAsst, but for illustrative dimensions, whose types come from a
		// separate loader and whose messages name illustrative dimensions.
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		//加载说明性维度
		IllusAsstGetHandle illusAsstGetHandle = tplEntryCompiler.getIllusAsstGetHandle();
		Map<String, AcctItemCompiler> illusAsstCompilers = illusAsstGetHandle.getAcctItemCompilers();
		for (Entry<String, AcctItemCompiler> itemEntrySet : illusAsstCompilers.entrySet()) {
			String itemKey = itemEntrySet.getKey();
			AcctItemCompiler itemComp = itemEntrySet.getValue();
			AsstactType asstacttype = InvokeBdCodeServiceImpl.loadIllusAsstactType(taskContext.getBuildVchContext(), itemKey,
					() -> String.format(ResManager.loadKDString("ID为“%1$s”的说明性维度不存在，请检查科目或说明性维度是否存在修改。", "IllusAsstGetHandle_01", "fi-ai-mservice"), itemKey));
			String baseEntityKey = asstacttype.getValuesourceID();
			DynamicProperty masteridProp = null;
			if (baseEntityKey == null && AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
				WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, String.format(ResManager.loadKDString("第%1$d行说明性维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的说明性维度及其值来源是否已被删除。", "LoadAssItems_18", "fi-ai-mservice"), vchEntrySeq, asstacttype.getName()));
				continue;
			}
			if (baseEntityKey != null) {
				final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, EntityMetadataCache::getDataEntityType);
				masteridProp = (DynamicProperty)ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
			}
			Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			if (null != masteridProp && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
				Long assId = ObjectConverterFactory.getLong(acctItem);
				if (null == assId) {
					writeAssErrorReport(itemComp.getGetItemHandle(),
							ResManager.loadKDString("第%1$d行分录说明性维度“%2$s”取值表达式“%3$s”的取值结果“%4$s”发生类型转换错误。", "LoadAssItems_19", "fi-ai-mservice"), vchEntrySeq,
							asstacttype.getName(), acctItem);
					voucherEntryRow = null;
					continue;
				}
				Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
				itemSet.add(assId);
			}
		}
		return voucherEntryRow;
	}

	/**
	 * Collects main-table dimension ids, which depend on the entry having a cash-flow item.
	 */
	BizVoucherEntry loadCFMainAsst(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		//现金流量项目有值时加载主表核算维度
		long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
		// A cash-flow item id of 0 means none; when the book drops cash-flow items the main-table
		// dimensions are not loaded either.
		if (maincfitemid != 0 && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
			MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
			Map<String, CashFlowItemCompiler> acctItemCompilersM = mainAsstGetHandle.getAcctItemCompilers();
			for (Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilersM.entrySet()) {
				String itemKey = itemEntrySet.getKey();
				CashFlowItemCompiler itemComp = itemEntrySet.getValue();
				AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey,
						() -> String.format(ResManager.loadKDString("第%1$d行ID为“%2$s”的主表核算维度不存在，请检查现金流量或主表核算维度是否存在修改。", "LoadAssItems_12", "fi-ai-mservice"), vchEntrySeq, itemKey));
				String baseEntityKey = asstacttype.getValuesourceID();
				DynamicProperty masteridProp = null;
				if (baseEntityKey == null && AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
					WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, String.format(ResManager.loadKDString("第%1$d行主表核算维度“%2$s”不存在或者其值来源不存在，请检查凭证模板配置的主表核算维度及其值来源是否已被删除。", "LoadAssItems_13", "fi-ai-mservice"), vchEntrySeq, asstacttype.getName()));
					continue;
				}
				if (baseEntityKey != null) {
					final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, EntityMetadataCache::getDataEntityType);
					masteridProp = (DynamicProperty)ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
				}
				Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
				if (null != masteridProp && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
					Long assId = ObjectConverterFactory.getLong(acctItem);
					if (null == assId) {
						writeAssErrorReport(itemComp.getGetItemHandle(),
								ResManager.loadKDString("第%1$d行分录主表核算维度“%2$s”取值表达式“%3$s”的取值结果“%4$s”发生类型转换错误。", "LoadAssItems_14", "fi-ai-mservice"), vchEntrySeq,
								asstacttype.getName(), acctItem);
						voucherEntryRow = null;
						continue;
					}
					Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
					itemSet.add(assId);
				}
			}
		}
		return voucherEntryRow;
	}

	/**
	 * Collects ids for common assist items; each item names its value-source entity directly
	 * instead of through a dimension type.
	 */
	BizVoucherEntry loadComAsst(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		//加载通用辅助核算值
		ComAssistHandle comAssHandle = tplEntryCompiler.getComAssistHandle();
		Map<CommonAssistItem,ComAssistCompiler> comAssistCompilers = comAssHandle.getComAssistCompilers();
		for(Entry<CommonAssistItem,ComAssistCompiler> entrySet:comAssistCompilers.entrySet()) {
			CommonAssistItem assistItem = entrySet.getKey();
			ComAssistCompiler compiler = entrySet.getValue();
			Object result = compiler.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			// Blank results are skipped before any entity lookup.
			if (StringUtils.isNotBlank(result)) {
				String baseEntityKey = assistItem.getValuesource().toString();
				DynamicProperty masteridProp = null;
				// Value-source type "2" means assistant data, so ids are filed under the assistant
				// data detail entity instead of the configured source.
				if(assistItem.getValuesourcetype().equals("2")) {
					baseEntityKey = "bos_assistantdata_detail";
				}
				if (baseEntityKey == null) continue;
				final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, EntityMetadataCache::getDataEntityType);
				masteridProp = (DynamicProperty)ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
				
				// 当变量为实体时，变量值直接使用其主键
				if (result instanceof DynamicObject) {
					result = ((DynamicObject) result).getPkValue();
				}
				
				// A DynamicObject result has already been replaced by its primary key, so entity
				// values and plain ids are converted the same way.
				if (null != masteridProp && !ICommonDataValueUtil.isEmptyObject(result)) {
					Long assId = ObjectConverterFactory.getLong(result);
					if (null == assId) {
						writeAssErrorReport(compiler.getGetItemHandle(),
								ResManager.loadKDString("第%1$d行分录公共维度“%2$s”取值表达式“%3$s”的取值结果“%4$s”发生类型转换错误。", "LoadAssItems_15", "fi-ai-mservice"), vchEntrySeq,
								entityType.getDisplayName().toString(), result);
						voucherEntryRow = null;
						continue;
					}
					Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
					itemSet.add(assId);
				}
			}
		}
		return voucherEntryRow;
	}
	
	/**
	 * 业务信息核算维度取值
	 * @param tplEntryCompiler 
	 * @param fldProperties
	 * @param sourceRow
	 * @param extRow
	 * @param voucherEntryRow 
	 * @param vchEntrySeq 
	 * @return
	 */
	BizVoucherEntry loadBizAsst(final TplEntryCompiler tplEntryCompiler, final Map<String, DynamicProperty> fldProperties, 
			final DynamicObject sourceRow, final DynamicObject extRow, BizVoucherEntry voucherEntryRow, int vchEntrySeq) {
		// Business dimensions are collected only when the template builds business vouchers, the
		// organization enables them, and, under delayed event building, only when building from
		// the middle layer.
		Map<String, Set<Long>> assItemMaps = taskContext.getNewAssItemMasterIDs();
		DapConfig dapConfig = taskContext.getDapConfig();
		boolean delaybuildevent = dapConfig != null && dapConfig.isDelaybuildevent();
		if (!taskContext.getTemplate().isBuildbizvoucher() || !taskContext.isEnableBizVoucherByOrg() || (delaybuildevent && !taskContext.isBuildBizvoucherFromMidle())) return voucherEntryRow;
		BizAssistGetHandle bizAssGetHandle = tplEntryCompiler.getBizAssistGetHandle();
		Map<String, AcctItemCompiler> asstItemCompilers = bizAssGetHandle.getAcctItemCompilers();
		for (Entry<String, AcctItemCompiler> itemEntrySet : asstItemCompilers.entrySet()) {
			String itemKey = itemEntrySet.getKey();
			AcctItemCompiler itemComp = itemEntrySet.getValue();
			Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
			//业务信息维度取值过滤，校验完源单的取值范围，这里过滤有子单据的取值
			boolean isNeedGetValue = getIsNeedGetValue(vars, tplEntryCompiler.getSelectedSourceEntity().getName());
			if (!isNeedGetValue) continue;
			// The dictionary key is parsed as a Long id to load the business dimension type; a
			// non-numeric key throws.
			AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
			String baseEntityKey = asstacttype.getValuesourceID();
			Long assistantTypeID = asstacttype.getAssistanttypeID();
			// Without a value source, a non-zero assistant type id means assistant data; otherwise
			// the key stays null and the basic-or-assist check below applies.
			baseEntityKey = baseEntityKey != null ? baseEntityKey: (assistantTypeID!=null&&assistantTypeID!=0)? "bos_assistantdata_detail": null;
			DynamicProperty masteridProp = null;
			if (baseEntityKey == null && AssistantTypeEnum.isBasicOrAssist(asstacttype.getValueType())) {
				WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, 
					String.format(ResManager.loadKDString("第%1$d行业务维度“%2$s”不存在或者其值来源不存在，请检查业务信息取值配置的业务维度及其值来源是否已被删除。", "LoadAssItems_16", "fi-ai-mservice"), vchEntrySeq, asstacttype.getName()));
				continue;
			}
			if (baseEntityKey != null) {
				final MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, EntityMetadataCache::getDataEntityType);
				masteridProp = (DynamicProperty)ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
			}
			Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			String valueType = itemComp.getValueType();
			if("1".equals(valueType)) {
			}
			if (null != masteridProp && !ICommonDataValueUtil.isEmptyObject(acctItem)) {
				Long assId = ObjectConverterFactory.getLong(acctItem);
				if (null == assId) {
					writeAssErrorReport(itemComp.getGetItemHandle(),
							ResManager.loadKDString("第%1$d行分录业务维度“%2$s”取值表达式“%3$s”的取值结果“%4$s”发生类型转换错误。", "LoadAssItems_17", "fi-ai-mservice"), vchEntrySeq,
							asstacttype.getName(),acctItem);
					voucherEntryRow = null;
					continue;
				}
				Set<Long> itemSet = assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashSet<>(8));
				itemSet.add(assId);
			}

		}
		return voucherEntryRow;
	}
	/**
	 * 获取当前影响因素字段基础资料名称，用于找对应的字段id，从而找到分录的坐标地址
	 * @param vchTempAccts
	 * @param fieldmapentry
	 * @param fieldKeyMap
	 * @return
	 */
	private Map<String, String> getMappingField2Basekey(final VchTplAccts vchTempAccts,
			final List<AccountMapTypeFieldMapEntry> fieldmapentry, Map<String, String> fieldKeyMap) {
		// For each field of the mapping type, the first template factor with the same entity id
		// wins; the break avoids mapping a field twice.
		Map<String, String> entityFieldMap = new HashMap<>(16);
		for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
			String entityid = fieldMap.getEntityid();
			for (VchTplAcctFactorMap source : vchTempAccts.getFactorMaps()) {
				if (entityid.equals(source.getFactor())) {
					fieldKeyMap.put(entityid, fieldMap.getFieldkey());
					// Data type "0" keeps the field's own entity; any other type is treated as
					// assistant data.
					if ("0".equals(fieldMap.getDataType())) {
						entityFieldMap.put(fieldMap.getFieldkey(), entityid);
					} else {
						entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
					}
					break;
				}
			}
		}
		return entityFieldMap;
	}
	/**
	 * 业务维度取值时，校验维度来源能否在源单分录中取值
	 * @param vars
	 * @param amountEntity
	 */
	@SuppressWarnings("unchecked")
	private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity) {
		// With no source-bill field variables the result stays true and the value is read.
		boolean result = true;
		Map<String, Boolean> isNeedGetValueByBizasst = taskContext.getIsNeedGetValueByBizasst();
		for(IVariableMode var:vars) {
			if(var instanceof SourceBillFieldMode) {
				//源单分录名称-子单分录名称-字段名
				String key = amountEntity+"-"+
				((EntityType) ((SourceBillFieldMode)var).getSourceField().getParent()).getExtendName()
				+"-"+((SourceBillFieldMode) var).getFullPropName();
				result = isNeedGetValueByBizasst.get(key);//当取子单据的分录时，返回false
				// The first variable that may not be read decides the result; later variables are
				// not checked.
				if(!result) return result;
			}
		}
		return result;
	}
	/**
	 * 校验取值结果能否转换为长整型
	 * @param assVal
	 * @return
	 */
	private boolean checkAssValue(String assVal) {
		// Returns true when the text parses as a long; otherwise logs the exception and sets both
		// skip flags, as a conversion error in writeAssErrorReport does.
		try {
			Long.parseLong(assVal);
			return true;
		} catch (NumberFormatException e) {
			WriteErrorLog(e);
			billResult.setSkipBuildBizVch(true);
			taskResult.setSkipNextAction(true);
			return false;
		}

	}
	/**
	 * 维度取值失败错误汇报
	 * @param handle
	 * @param errMsg
	 * @param seq
	 * @param assMsg 
	 * @param value 
	 */
	private void writeAssErrorReport(IGetValueHandle handle, String errMsg, int seq, String assMsg, Object value) {
		// The expression shown is the formula (falling back to the description when empty), the
		// source property name, or the handle description for other handle types.
		String expression;
		if (handle instanceof FormulaGetHandle) {
			expression = ((FormulaGetHandle) handle).getFormula();
			if (StringUtils.isEmpty(expression)) {
				expression = handle.getDescription();
			}
		} else if (handle instanceof SourceFieldGetHandle) {
			expression = ((SourceFieldGetHandle) handle).getPropName();
		} else {
			expression = handle.getDescription();
		}
		// Both flags are set so DoOneVchEntry stops on the null row and the task skips its next
		// action.
		billResult.setSkipBuildBizVch(true);
		taskResult.setSkipNextAction(true);
		// Arguments follow the message placeholders: %1 seq, %2 name, %3 expression, %4 value;
		// messages that omit %3 simply leave the expression out.
		WriteReportDetail(VoucherCheckItem.AcctItem, VoucherErrLevel.Error,
				String.format(errMsg, seq, assMsg, expression, value));
	}
}
