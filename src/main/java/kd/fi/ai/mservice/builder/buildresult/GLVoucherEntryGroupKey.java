/*
 * Serves as a grouping key that decides which generated general-ledger voucher entries collapse
 * into one: entries whose keys are equal are merged. The constructor captures every dimension of
 * an entry, truncates the dates to the day, keeps only the extension fields flagged as merge keys,
 * and then computes the hash once. Both calcHashCode and equals skip description, local exchange
 * rate, debit/credit direction and price when the matching VchTplEntryMergeOption flag is on. Both
 * also read the business-number switch in FahOptimizeControlPanel, so that switch must not change
 * while keys are being grouped.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplExtField;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class GLVoucherEntryGroupKey {
	
	private String uniqueKey;
	
	private String description;
	
	private Long accountId;
	
	private Long assGrpId;
	
	private Long illusGroupId;//核算维度组ID
	
	private Long illusGrpId;
	
	private Long oriCurrencyId;
	
	private Long exchangeRateType;
	
	private BigDecimal localExchangeRate; 
	
	private Integer dcDirectory;
	
	private String tplGroupId;
	
	private Long unitId;
	
	private BigDecimal price;
	
	private Long mainCfItemID;
	
	/**
	 * Decides which of description, local rate, direction and price are ignored. The constructor
	 * dereferences it while hashing, so it must not be null.
	 */
	private VchTplEntryMergeOption entryMergeOption;
	
	private Long supCfItemID;
		
	/**
	 * Null when no extension fields were passed or none are configured as merge keys; otherwise a
	 * key-sorted copy holding only the merge-key entries.
	 */
	private Map<String,Object> extFields; //扩展字段
	private ComAssistResultDataCol comAssistData;//辅助核算明细
	
	private Date expirDate;//到期日
	
	private Date entryBizDate;//业务日期
	
	private String businessNum;
	
	public Long getMainCfItemID() {
		return mainCfItemID;
	}

	public Long getSupCfItemID() {
		return supCfItemID;
	}

	/**
	 * Computed once in the constructor and returned by hashCode without recomputation.
	 */
	private int hashcode=0;

	/**
	 * The long and int parameters are boxed into the fields, so those fields are never null after
	 * construction. uniqueKey must be non-null because calcHashCode calls hashCode on it. The same
	 * holds for localExchangeRate and price unless their merge option is on.
	 */
	public GLVoucherEntryGroupKey(String uniqueKey,String description, long accountId,
			long assGrpId, long illusGroupId,
			long illusGrpId, long oriCurrencyId,
			long exchangeRateType, BigDecimal localExchangeRate,
			int dcDirectory, String tplGroupId,long unitId,BigDecimal price,
			long mainCfItemID,
			long supCfItemID, VchTplEntryMergeOption entryMergeOption,
			ComAssistResultDataCol comAssistData,Date expirDate,Date entryBizDate,Map<String,Object> extFields,String businessNum) {
		super();
		this.uniqueKey = uniqueKey;
		this.description = description;
		this.accountId = accountId;
		this.assGrpId = assGrpId;
		this.illusGroupId = illusGroupId;
		this.illusGrpId = illusGrpId;
		this.oriCurrencyId = oriCurrencyId;
		this.exchangeRateType = exchangeRateType;
		this.localExchangeRate = localExchangeRate;
		this.dcDirectory = dcDirectory;
		this.tplGroupId = tplGroupId;
		this.unitId = unitId;
		this.price=price;
		this.mainCfItemID = mainCfItemID;
		this.supCfItemID = supCfItemID;
		this.entryMergeOption = entryMergeOption;
		this.comAssistData = comAssistData;
		// Truncating to year-month-day puts two entries with different times on the same day into
		// the same group.
		if (expirDate != null)
			this.expirDate = DateUtil.dateTruncate_YYYY_MM_DD(expirDate);
		if (entryBizDate != null)
			this.entryBizDate = DateUtil.dateTruncate_YYYY_MM_DD(entryBizDate);
		if (extFields != null) {
			// only extension fields configured as merge keys take part in the key
			Set<String> mergeFieldNames = (Set<String>)ThreadCache.get("ExtMergeFieldNames", () -> {
				List<VchTplExtField> extFieldConfig = BaseDataLoader.loadVchTplExtFields();
				return extFieldConfig.stream().filter(VchTplExtField::isMergeKey).map(VchTplExtField::getFieldName).collect(Collectors.toSet());
			});
			// When the configured set is empty, extension fields are dropped entirely and
			// extFields stays null, so they never split groups. For example, given {"a":1,"b":2}
			// with only "b" configured, the key keeps {"b":2}.
			if (mergeFieldNames != null && mergeFieldNames.size() > 0) {
				this.extFields = new TreeMap<>();
				for(Map.Entry<String, Object> me : extFields.entrySet()) {
					if(mergeFieldNames.contains(me.getKey())) {
						this.extFields.put(me.getKey(), me.getValue());
					}
				}
			}
		}
		this.businessNum = businessNum;
		// Must run last, after every field it reads has been assigned.
		this.hashcode = calcHashCode();
	}
	
	/**
	 * Folds the fields with the usual 31-based polynomial starting at 1. A field excluded by its
	 * merge option contributes nothing, so entries that differ only in that field get the same
	 * hash, as equals requires. mainCfItemID and supCfItemID are compared in equals but not
	 * hashed; such keys only share a bucket.
	 */
	private int calcHashCode() {
		
		final int prime = 31;
		int result = 1;
		if (!entryMergeOption.isDescriptionMerge())
			result = prime * result + 
				((description == null) ? 0 : description.hashCode());
		result = prime * result + accountId.hashCode();
		result = prime * result + assGrpId.hashCode();
		result = prime * result + illusGroupId.hashCode();
		result = prime * result + illusGrpId.hashCode();
		result = prime * result + oriCurrencyId.hashCode();
		result = prime * result + exchangeRateType.hashCode();
		// BigDecimal hashing and equality depend on scale, so 1.0 and 1.00 give different keys
		// unless exchange-rate merging is on.
		if (!entryMergeOption.isExchangeRateMerge())
			result = prime * result + localExchangeRate.hashCode();
		if (!entryMergeOption.isDcMerge())		
			result = prime * result + dcDirectory.hashCode();
		result = prime * result + ((tplGroupId == null) ? 0 : tplGroupId.hashCode());
		result = prime * result + unitId.hashCode();
		if (!entryMergeOption.isPriceMerge())
			result = prime * result + price.hashCode();
		result = prime * result + uniqueKey.hashCode();
		result = prime * result + ((comAssistData == null) ? 0 : comAssistData.hashCode());
		if(expirDate != null)
			result = prime * result + expirDate.hashCode();
		if (entryBizDate != null)
			result = prime * result + entryBizDate.hashCode();
		result = prime * result + ((extFields == null) ? 0 : extFields.hashCode());
		// When the switch says to ignore the business number, entries with different business
		// numbers can merge.
		if (!FahOptimizeControlPanel.isVchEntryMergeIgnoreBusinessNum())
			result = prime * result + ((businessNum == null) ? 0 : businessNum.hashCode());
		return result;
	}

	@Override
	public int hashCode() {
		return this.hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof GLVoucherEntryGroupKey))
			return false;
		GLVoucherEntryGroupKey b = (GLVoucherEntryGroupKey)obj;
		if (accountId == null)
		{
			if (b.getAccountId() != null)
				return false;
		}
		else if(!accountId.equals(b.getAccountId()))
			return false;
		
		if (illusGroupId == null)
		{
			if (b.getIllusGroupId() != null)
				return false;
		}
		else if(!illusGroupId.equals(b.getIllusGroupId()))
			return false;
		
		if (assGrpId == null)
		{
			if (b.getAssGrpId() != null)
				return false;
		}
		else if(!assGrpId.equals(b.getAssGrpId()))
			return false;
		
		if (illusGrpId == null)
		{
			if (b.getIllusGrpId() != null)
				return false;
		}
		else if(!illusGrpId.equals(b.getIllusGrpId()))
			return false;
		
		if (oriCurrencyId == null)
		{
			if (b.getOriCurrencyId() != null)
				return false;
		}
		else if(!oriCurrencyId.equals(b.getOriCurrencyId()))
			return false;
		
		// With direction merging on, the values are not compared at all. With it off and this
		// value null, obj's value must also be null; otherwise the two must be equal. The same
		// three-way pattern follows for exchange rate, description and price.
		if (entryMergeOption.isDcMerge() || dcDirectory != null) {
			if (!entryMergeOption.isDcMerge() && !dcDirectory.equals(b.getDcDirectory()))
				return false;
		} else {
			if(b.getDcDirectory() != null)
				return false;
		}
		
		if (exchangeRateType == null)
		{
			if (b.getExchangeRateType() != null)
				return false;
		}
		else if(!exchangeRateType.equals(b.getExchangeRateType()))
			return false;
		
		if (entryMergeOption.isExchangeRateMerge() || localExchangeRate != null) {
			if (!entryMergeOption.isExchangeRateMerge() && !localExchangeRate.equals(b.getLocalExchangeRate()))
				return false;
		} else {
			if(b.getLocalExchangeRate() != null)
				return false;
		}
		
		if (entryMergeOption.isDescriptionMerge() || description != null) {
			if (!entryMergeOption.isDescriptionMerge() && !description.equals(b.getDescription()))
				return false;
		} else {
			if(b.getDescription() != null)
				return false;
		}
		
		if (tplGroupId == null)
		{
			if (b.getTplGroupId() != null)
				return false;
		}
		else if(!tplGroupId.equals(b.getTplGroupId()))
			return false;
		
		if (unitId == null)
		{
			if (b.getUnitId() != null)
				return false;
		}
		else if(!unitId.equals(b.getUnitId()))
			return false;
		
		if (entryMergeOption.isPriceMerge() || price != null) {
			if (!entryMergeOption.isPriceMerge() && !price.equals(b.getPrice()))
				return false;
		} else {
			if(b.getPrice() != null)
				return false;
		}
		
		// Cash-flow item ids always take part in equality, whatever the merge options.
		if (mainCfItemID == null)
		{
			if (b.getMainCfItemID() != null)
				return false;
		}
		else if(!mainCfItemID.equals(b.getMainCfItemID()))
			return false;
		
		if (supCfItemID == null)
		{
			if (b.getSupCfItemID() != null)
				return false;
		}
		else if(!supCfItemID.equals(b.getSupCfItemID()))
			return false;
		
		if (uniqueKey == null)
		{
			if (b.getUniqueKey() != null)
				return false;
		}
		else if(!uniqueKey.equals(b.getUniqueKey()))
			return false;
		
		if (comAssistData == null)
		{
			if (b.getComAssistData() != null)
				return false;
		}
		else if(!comAssistData.equals(b.getComAssistData()))
			return false;
		
		if (expirDate == null)
		{
			if (b.getExpirDate() != null)
				return false;
		}
		else if(!expirDate.equals(b.getExpirDate()))
			return false;
		
		if (entryBizDate == null)
		{
			if (b.getEntryBizDate() != null)
				return false;
		}
		else if(!entryBizDate.equals(b.getEntryBizDate()))
			return false;
		
		if (extFields == null)
		{
			if (b.getExtFields() != null)
				return false;
		}
		else if(!extFields.equals(b.getExtFields()))
			return false;
		
		// Reads the same switch as calcHashCode, so hash and equality stay aligned.
		if (!FahOptimizeControlPanel.isVchEntryMergeIgnoreBusinessNum()) {
			if (businessNum == null)
			{
				if (b.getBusinessNum() != null)
					return false;
			}
			else if(!businessNum.equals(b.getBusinessNum()))
				return false;
		}
		
		return true;
	}

	public String getDescription() {
		return description;
	}

	public Long getAccountId() {
		return accountId;
	}

	public Long getAssGrpId() {
		return assGrpId;
	}

	public Long getOriCurrencyId() {
		return oriCurrencyId;
	}

	public Long getExchangeRateType() {
		return exchangeRateType;
	}

	public BigDecimal getLocalExchangeRate() {
		return localExchangeRate;
	}

	public Integer getDcDirectory() {
		return dcDirectory;
	}

	public String getTplGroupId() {
		return tplGroupId;
	}
	
	public Long getUnitId() {
		return unitId;
	}
	
	public BigDecimal getPrice() {
		return price;
	}
	
	public String getUniqueKey() {
		return uniqueKey;
	}

	public Long getIllusGroupId() {
		return illusGroupId;
	}

	public void setIllusGroupId(Long illusGroupId) {
		this.illusGroupId = illusGroupId;
	}
	
	public Long getIllusGrpId() {
		return illusGrpId;
	}

	public void setIllusGrpId(Long illusGrpId) {
		this.illusGrpId = illusGrpId;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	
	public ComAssistResultDataCol getComAssistData() {
		return comAssistData;
	}

	public void setComAssistData(ComAssistResultDataCol comAssistData) {
		this.comAssistData = comAssistData;
	}
	
	public Date getExpirDate() {
		return expirDate;
	}

	public void setExpirDate(Date expirDate) {
		this.expirDate = expirDate;
	}
	
	public Date getEntryBizDate() {
		return entryBizDate;
	}

	public void setEntryBizDate(Date entryBizDate) {
		this.entryBizDate = entryBizDate;
	}
	
	/**
	 * Returns the filtered, key-sorted map this key holds, or null in the cases described for the
	 * field.
	 */
	public Map<String, Object> getExtFields() {
		return extFields;
	}
	
	public String getBusinessNum() {
		return businessNum;
	}
}
