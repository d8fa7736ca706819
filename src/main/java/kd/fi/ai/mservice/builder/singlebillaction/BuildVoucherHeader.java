/*
 * Fills in the header of a business voucher for one source bill, then records a DAP tracker for
 * it. If the task context says vouchers were built in the middle stage, the prepared voucher
 * replaces the new one and nothing else runs. Otherwise a fixed chain of SetValueHelper handles
 * writes header fields from the bill's first row. The attachment count is then raised from related
 * bill ids, and a tracker keyed by source bill id is stored in the bill result. Localized log
 * texts are cached per language in a shared static map.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.LRUCacheMap;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

public class BuildVoucherHeader extends AbstractSingleBillAction {
	private TplGroupCompiler tplGroupCompiler;

	/**
	 * Keyed by the current language; each inner map holds the two message templates DoAction logs
	 * with.
	 */
	protected final static Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new LRUCacheMap(16);

	public BuildVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();
		String language = ResManager.getLanguage();
		Map<String, String> langCache = KD_MULTI_LANG_CACHE.get(language);
		// On a miss both templates are loaded once for this language and stored, so later actions
		// in the same language skip ResManager.
		if (langCache == null) {
			langCache = new HashMap<>(24);
			langCache.put("BuildVoucherHeader_0", ResManager.loadKDString("填写业务凭证头字段值", "BuildVoucherHeader_0", "fi-ai-mservice", new Object[0]));
			langCache.put("BuildVoucherHeader_1", ResManager.loadKDString("构建DAP关系对象：%1$s，%2$s，%3$s。", "BuildVoucherHeader_1", "fi-ai-mservice", new Object[0]));
			KD_MULTI_LANG_CACHE.put(language, langCache);
		}
		this.tplGroupCompiler = this.billResult.getTplGroupCompiler();

		this.WriteInfoLog(KD_MULTI_LANG_CACHE.get(language).get("BuildVoucherHeader_0"));
		SetValueHelper setValueHelper = this.taskResult.getSetValueHelper();
		BizVoucher voucherHeader = this.billResult.getNewBizVoucher();

		// Reuse the voucher prepared in the middle stage, keeping the current temporary guid
		if (this.taskContext.isBuildBizvoucherFromMidle()) {
			// The middle-stage voucher is looked up by source bill id. The freshly created
			// voucher's temporary guid is copied onto it, and the early return skips the field
			// handles and the tracker.
			BizVoucher midBizVoucher = (BizVoucher) this.taskContext.getMidBizVoucher().get(this.billContext.getSrcBillId());
			midBizVoucher.setTmpGuid(voucherHeader.getTmpGuid());
			this.billResult.setNewBizVoucher(midBizVoucher);
			return;
		}

		DynamicObject sourceRow = this.billResult.getFirstRow();
		Map<String, DynamicProperty> fldProperties = this.billResult.getFirstRowProps();

		// Every handle writes into the same voucherHeader, reading from the first source row and
		// its property map.
		setValueHelper.getVchConstHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		setValueHelper.getVchTypeHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		setValueHelper.getVchDescriptionSetHandle().SetHeadFieldValue(this.billContext, this.billResult,
				this.tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

		setValueHelper.getVchDateHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		setValueHelper.getAttachmentHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		// Maps each source bill id to its related bill ids. setAttachment adds to the count the
		// attachment handle has just written, so it must run after that handle.
		Map<Object, List<Long>> secondBillIds = this.taskResult.getSecondBillId();
		setAttachment(voucherHeader, secondBillIds);

		setValueHelper.getCreatorSetHandle().SetHeadFieldValue(this.billContext, this.billResult, this.tplGroupCompiler,
				voucherHeader, fldProperties, sourceRow);

		setValueHelper.getSetHeaderExpandValueHandle().SetHeadFieldValue(this.billContext, this.billResult,
				this.tplGroupCompiler, voucherHeader, fldProperties, sourceRow);

		// Bill type, bill id, org and period are read from the finished header, so the tracker
		// must be built after all handles have run.
		DapTracker tracker = new DapTracker();
		tracker.setBilltype(voucherHeader.getSourceBill());
		tracker.setSourcebillid(voucherHeader.getSourceBillId());
		tracker.setCreatedate(new Date());
		tracker.setVchtemplateid(this.taskContext.getTemplate().getId());
		tracker.setOrgid(voucherHeader.getOrgId());
		tracker.setBooktypeid(this.taskContext.getBookInfo().getBookTypeId());
		tracker.setPeriodid(voucherHeader.getPeriodId());
		tracker.setOper(this.taskContext.getOpr());
		tracker.setCustomkey("");
		tracker.setReoper(this.taskContext.getReOper());

		this.WriteInfoLog(String.format(
				KD_MULTI_LANG_CACHE.get(language).get("BuildVoucherHeader_1"),
				tracker.getBilltype(), tracker.getSourcebillid(), tracker.getVchtemplateid()));

		this.billResult.getDapTrackers().put(voucherHeader.getSourceBillId(), tracker);
	}

	private void setAttachment(BizVoucher voucherHeader, Map<Object, List<Long>> secondBillIds) {
		if (!secondBillIds.isEmpty()) {
			int attachment = relationAttachment(voucherHeader);
			// A result of zero or less leaves the count set by the attachment handle untouched.
			if (attachment > 0) {
				voucherHeader.setAttachment(attachment);
			}
		}
	}

	/**
	 * Adds to the voucher's attachment count according to the attachment type:
	 * "bill" counts the related bills, "auto" their attachments, "billauto" both.
	 */
	public int relationAttachment(BizVoucher voucherHeader) {
		Map<Object, List<Long>> secondBillIds = this.taskResult.getSecondBillId();
		Map<Object, Integer> attachmentCountMap = this.taskContext.getAttachmentCount();
		// Counting starts from the voucher's existing value, so the result adds to it rather than
		// replacing it.
		int attachment = voucherHeader.getAttachment();
		Object srcBillId = this.billContext.getSrcBillId();
		// A source bill with no entry gets an empty list, so every type returns the starting
		// count.
		List<Long> relatedBillIds = secondBillIds.containsKey(srcBillId) ? secondBillIds.get(srcBillId) : new ArrayList<>();
		if ("bill".equals(this.taskContext.getAttachmentType())) {
			attachment += relatedBillIds.size();
		} else if ("auto".equals(this.taskContext.getAttachmentType())) {
			for (Long billId : relatedBillIds) {
				// Counts are keyed by the bill id's string form, and a missing entry counts as
				// zero.
				int attachmentCount = attachmentCountMap.get(billId.toString()) != null
						? attachmentCountMap.get(billId.toString()).intValue()
						: 0;
				attachment += attachmentCount;
			}
		} else if ("billauto".equals(this.taskContext.getAttachmentType())) {
			for (Long billId : relatedBillIds) {
				int attachmentCount = attachmentCountMap.get(billId.toString()) != null
						? attachmentCountMap.get(billId.toString()).intValue()
						: 0;
				// Each related bill adds one for itself plus its attachments. Starting from 2,
				// bill 101 with 3 attachments and bill 102 with no entry give 2 + 4 + 1 = 7.
				attachment += attachmentCount + 1;
			}
		}
		// Any other attachment type returns the starting count unchanged.
		return attachment;
	}
}
