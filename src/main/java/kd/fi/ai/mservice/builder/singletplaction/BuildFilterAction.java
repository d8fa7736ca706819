/*
 * Builds the QFilter conditions used to fetch source bills for one voucher template and adds them
 * to the template result. DoAction resolves the source entity's metadata first, then BuildFilter
 * chains the id, audit, business-organization, date and plugin filters in that order. The audit,
 * organization and date builders each append a message to filterInfo. Those messages are joined
 * into the result's filter alias before plugin filters are fetched, because GetPlugFilters reads
 * and rewrites that alias.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.utils.StringUtils;

public class BuildFilterAction extends AbstractSingleTemplateAction {
	private MainEntityType mainEntityType;
	/**
	 * Human-readable reasons collected by the filter builders, later joined with the localized
	 * word for "or" into the filter alias.
	 */
	private List<String> filterInfo = new ArrayList(8);
	private static final Log log = LogFactory.getLog(BuildFilterAction.class);

	@Override
	protected void DoAction() {
		super.DoAction();

		WriteInfoLog(
				ResManager.loadKDString("开始构建源单取数条件", "BuildFilterAction_0", "fi-ai-mservice"));


		// Must run before BuildFilter, because BuildIdsFilter reads this type's primary key and
		// BuildAuditFilter looks up its operations and billstatus property.
		this.mainEntityType = SourceBillHelper.getMainEntityType(templateContext.getSourceBill().getEntityNumber());
		List<QFilter> qFilters = BuildFilter();

		templateResult.getQFilters().addAll(qFilters);

	}

	private List<QFilter> BuildFilter() {
		List<QFilter> qFilters = new ArrayList<>();
		//目标单据id
		QFilter idsFilter = BuildIdsFilter(templateContext.getSourceBill().getBillIds());
		if (idsFilter != null) {
			qFilters.add(idsFilter);
		}
		BuildVchContext bc = ((BuildVchContext) context);
		//审核
		if (!templateContext.getSourceBill().isIgnorebillstatus()) {
			QFilter auditFilter = BuildAuditFilter();
			if (auditFilter != null && StringUtils.isBlank(bc.getScheme().getPageId())) {
				qFilters.add(auditFilter);
			}
		}

		//业务组织
		QFilter acctOrgFilter = BuildAcctOrgFilter();
		if (acctOrgFilter != null) {
			qFilters.add(acctOrgFilter);
		}

		//日期
		QFilter dateFilter = BuildDateFilter();
		if (dateFilter != null) {
			qFilters.add(dateFilter);
		}
		// Joined before plugin filters are fetched so GetPlugFilters can rewrite it; with no
		// messages the alias is an empty string, which GetPlugFilters leaves as is.
		templateResult.setqFiltersAlias(StringUtils.join(filterInfo.toArray(), ResManager
				.loadKDString("或", "BuildFilterAction_10", "fi-ai-mservice")));
		qFilters.addAll(GetPlugFilters());

		if (!qFilters.isEmpty()) {
			log.info("--DAP--Filter" + qFilters.toString());
			log.info("--DAP--FilterSize" + qFilters.size());
		}

		return qFilters;
	}

	/**
	 * Restricts by primary key. With an empty source-to-template map the given ids are used;
	 * otherwise only keys whose value, as a string, equals this template's id are kept. For
	 * example, map {101→"7", 102→"8"} with template id "7" gives pk in [101], ignoring the passed
	 * ids.
	 */
	private QFilter BuildIdsFilter(Set<Object> billIds) {
		if (billIds == null || billIds.size() == 0) {
			return null;
		}
		BuildVchContext b = ((BuildVchContext) context);
		Map<Object, Object> sourceAndTmp = b.getScheme().getSourceAndTmp();
		List<Object> list = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : sourceAndTmp.entrySet()) {
			if (this.templateContext.getVchTemplate().getId().equals(entry.getValue() + "")) {
				list.add(entry.getKey());
			}
		}
		this.templateContext.getVchTemplate().getId();
		String pkPropName = this.mainEntityType.getPrimaryKey().getName();

		QFilter qFilter = new QFilter(pkPropName, "in",
				sourceAndTmp.isEmpty() ? billIds : list);

		return qFilter;
	}

	/**
	 * Returns null when the scheme has a non-blank on-time operate key or any page id. Otherwise a
	 * DAP status field with values wins, then the first audit operation whose parameter map has
	 * non-empty statusProp and value (statusProp >= value). Failing both, billstatus >= "C" is
	 * used if that property exists.
	 */
	private QFilter BuildAuditFilter() {

		QFilter qFilter = null;
		BuildVchContext ct = ((BuildVchContext) context);
		if (ct.getScheme().getOnTimeOperateKey() != null && ct.getScheme().getOnTimeOperateKey()
				.trim().length() > 0 || StringUtils.isNotEmptyEx(ct.getScheme().getPageId())) {
			return qFilter;
		}

		/*
		 * 配置了dap后，如果勾选了单据属性单据状态字段和值都不为空，走自定义的过滤，
		 * 否则走默认的过滤查询，外部条件或者已审核
		 */
		SourceBillInfo sourceBillInfo = this.templateContext.getSourceBill();
		DapConfig dapConfig = null;
		// A non-zero event class id selects the config cached under "ai_eventclass"; otherwise it
		// is looked up by source entity number.
		if (sourceBillInfo.getEventClassID() != 0) {
			dapConfig = DapCache.getDapConfigCache("ai_eventclass", sourceBillInfo.getEventClassID());
		} else {
			dapConfig = DapCache.getDapConfigCache(sourceBillInfo.getEntityNumber());
		}
		if (StringUtils.isNotEmpty(dapConfig.getBillStatusField()) && StringUtils.isNotEmpty(dapConfig.getBillStatusVal())) {
			// 使用自定义的单据状态来进行过滤
			String billStatusVal = dapConfig.getBillStatusVal();
			// Comma-separated values with blank items dropped, so "B,,C" becomes [B, C]; items are
			// not trimmed.
			String[] billStatusVals = billStatusVal.split(",");
			List<String> billStatusValList = Stream.of(billStatusVals).filter(StringUtils::isNotBlank).collect(Collectors.toList());
			qFilter = new QFilter(dapConfig.getBillStatusField(), "in", billStatusValList);
		} else {
			// 根据标准的审核操作配置信息进行过滤
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache
					.getDataEntityOperate(mainEntityType.getName());
			for (Map<String, Object> map : dataEntityOperate) {
				if ("audit".equals(map.get("type"))) {
					if (!(map.get("parameter") instanceof Map)) {
						continue;
					}
					Map<String, String> paramMap = (Map<String, String>) map.get("parameter");
					if (StringUtils.isEmptyEx(paramMap.get("statusProp"))
							|| StringUtils.isEmptyEx(paramMap.get("value"))) {
						continue;
					}
					qFilter = new QFilter(paramMap.get("statusProp"), ">=", paramMap.get("value"));
					break;
				}
			}
		}

		String fldKey = "billstatus";
		IDataEntityProperty prop = this.mainEntityType.findProperty(fldKey);
		// The not-audited message is added whenever billstatus exists, even when the condition
		// came from the DAP config or an audit operation.
		if (prop != null) {
		    if (qFilter == null) {
                qFilter =  new QFilter(fldKey, ">=", "C");
            }
			filterInfo.add(ResManager.loadKDString("单据未审核", "BuildFilterAction_2",
					"fi-ai-mservice"));
		}

		return qFilter;
	}

	private QFilter BuildAcctSysFilter() {
		return null;
	}

	private QFilter BuildAcctPolicyFilter() {
		return null;
	}

	/**
	 * Matches the template's configured organization field to the book's business org id and puts
	 * the org name, read from the bos_org cache, into the message. With no field configured it
	 * returns null and adds nothing.
	 */
	private QFilter BuildAcctOrgFilter() {
		QFilter qFilter = null;

		String acctOrgFldKey = templateContext.getVchTemplate().getAcctOrgSet();
		if (StringUtils.isNotBlank(acctOrgFldKey)) {
			qFilter = new QFilter(acctOrgFldKey, "=", templateContext.getBook().getBizOrgId());
			// 加载业务组织
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(templateContext.getBook().getBizOrgId()), "bos_org",
					"name");
			filterInfo.add(
					String.format(ResManager.loadKDString("业务组织不是“%1$s”",
							"BuildFilterAction_11", "fi-ai-mservice"),
							org.getString("name")));
		}
		return qFilter;
	}

	/**
	 * Only when the template names a single date field and the scheme has no page id, builds start
	 * <= field <= end from the book's selected dates. The selected period is loaded only to name
	 * it in the message.
	 */
	private QFilter BuildDateFilter() {
		QFilter qFilter = null;
		BuildVchContext ct = (BuildVchContext) context;
		//基础单据日期字段
		VchExpireDate vchDateSet2 = templateContext.getVchTemplate().getVchDateSet2();
		String fldKey = vchDateSet2.getSingleField();
		//如果配置了字段并且没有页面生成标识
		if (StringUtils.isNotEmptyEx(fldKey) && StringUtils.isEmptyEx(ct.getScheme().getPageId())) {
			QFilter filter1 = new QFilter(fldKey, ">=", templateContext.getBook().getSelectDateStart());
			QFilter filter2 = new QFilter(fldKey, "<=", templateContext.getBook().getSelectDateEnd());
			qFilter = filter1.and(filter2);
			Period period = BaseDataLoader.loadPeriod(this.context,
					Long.valueOf(templateContext.getBook().getSelectPeriodId()));
			filterInfo.add(String.format(ResManager.loadKDString("凭证日期不在“%1$s”范围内",
					"BuildFilterAction_5", "fi-ai-mservice"), period.getName()));
		}

		return qFilter;
	}

	private boolean is_a_word(String word) {
		word = word.trim();
		Pattern p = Pattern.compile("^[A-Za-z]+$"); //匹配英文字母的正则表达式
		Matcher m = p.matcher(word);
		return (m.matches());
	}

	/**
	 * Fires the build-bill-filter plugin event and returns whatever filters plugins set on the
	 * event args. When that list is non-empty, a non-empty alias is wrapped in a message quoting
	 * those filters.
	 */
	private List<QFilter> GetPlugFilters() {
		BuildBillFilterEventArgs eventArgs = new BuildBillFilterEventArgs();
		eventArgs.setTplContext(templateContext);
		this.templateContext.getPlugProxy().FireBuildBillFilter(eventArgs);
		List<QFilter> plugFilters = eventArgs.getPlugFilters();
		// 使用插件加过滤条件后，给出明确的错误信息
		if (!plugFilters.isEmpty()) {
			String qFiltersAlias = templateResult.getqFiltersAlias();
			templateResult.setqFiltersAlias(qFiltersAlias.equals("") ? qFiltersAlias
					: String
					.format(ResManager
							.loadKDString("“%1$s”不满足，或不满足自定义插件过滤条件：“%2$s”，请检查。",
									"BuildFilterAction_12", "fi-ai-mservice"),
							qFiltersAlias, plugFilters.toString()));
		}
		String destEntity = templateContext.getSourceBill().getEntityNumber();
		// For fa_card_fin with a non-empty alias, the current alias, including any plugin wording,
		// is extended with a card cause. The cause is a backup card when no plugin filter targets
		// originaldata, otherwise a card that is not original data.
		if ("fa_card_fin".equalsIgnoreCase(destEntity)) {
			String qFiltersAlias = templateResult.getqFiltersAlias();
			if (!qFiltersAlias.equals("")) {
				String msg = "";
				QFilter originalFilter = plugFilters.stream()
						.filter((t) -> "originaldata".equalsIgnoreCase(t.getProperty())).findFirst().orElse(null);
				if (null == originalFilter) {
					msg = String
							.format(ResManager
									.loadKDString("“%1$s”或财务卡片是历史备份卡片。",
											"BuildFilterAction_13", "fi-ai-mservice"),
									qFiltersAlias);
				} else {
					msg = String
							.format(ResManager.loadKDString("“%1$s”或财务卡片不是原始数据。",
											"BuildFilterAction_14", "fi-ai-mservice"),
									qFiltersAlias);
				}
				templateResult.setqFiltersAlias(msg);
			}
		}
		return plugFilters;
	}
}
