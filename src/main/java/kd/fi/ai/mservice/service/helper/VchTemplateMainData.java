/*
 * Pairs one voucher template with its candidate bill ids and collects the ids that match.
 * matchSourcebillid starts empty, and callers fill it through the collection that
 * getMatchSourcebillid returns.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.fi.ai.VCHTemplate;

/**
 * 一个凭证模板及待匹配的源单，matchSourcebillid 为满足模板适用条件的源单id。
 */
public class VchTemplateMainData {

    private final VCHTemplate template;
    private final Set<Long> billIds;
    private final List<Long> matchSourcebillid = new ArrayList<>();

    public VchTemplateMainData(VCHTemplate template, Set<Long> billIds, String entityName) {
        this.template = template;
        // The set is stored as passed, so later changes to the caller's set show here.
        this.billIds = billIds;
    }

    public String getTemId() {
        return template.getId();
    }

    public VCHTemplate getTemplate() {
        return template;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    /**
     * Returns the internal list itself, so callers add matches to it directly. Being a List, it
     * can hold duplicate ids.
     */
    public Collection<Long> getMatchSourcebillid() {
        return matchSourcebillid;
    }
}
