/*
 * Bean for an entry's main-table dimension settings: a list of item-class maps, a list of factor
 * sources and a flex mapping item key. It has no logic of its own.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板分录的主表核算维度（现金流量等）设置。
 */
public class VchTplMainAsst {
    /**
     * Both lists start empty and their setters replace them whole; flexMappingItem starts null.
     */
    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();
    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();
    private String flexMappingItem;

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    public List<VchTplAsstDimFactorSource> getAsstFactors() {
        return asstFactors;
    }

    public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
        this.asstFactors = asstFactors;
    }

    public String getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(String flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }
}
