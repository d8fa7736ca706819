/*
 * Loads the configured extension fields, turns each into a formula-dependent template field, and
 * attaches them to the task's voucher template. Head-sort fields go onto the template itself, and
 * all other sorts go onto every entry of every business group. The value each field depends on
 * comes from a JSON map stored on the template or on the entry, looked up by template field key.
 * Head fields are single shared instances, while entry fields are cloned for each entry so that
 * every entry carries its own dependency value.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExtField;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 给模板增加扩展字段
 */
public class AddExpandFieldAction extends AbstractSingleTaskAction {

    public AddExpandFieldAction(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext,taskResult);
    }


    @Override
    protected void DoAction(){
        super.DoAction();

        List<VchTplExtField> extFields = BaseDataLoader.loadVchTplExtFields();
        List<VchTplField> headFieldList = new ArrayList<>();
        List<VchTplField> entryFieldList = new ArrayList<>();
        for (VchTplExtField extField : extFields){
            VchTplField tplField = new VchTplField();
            // Every extension field is marked as formula-dependent, whatever its sort.
            tplField.setValDependFieldType(ValDependFieldType.Formula);
            tplField.setFieldName(extField.getFieldName());
            tplField.setTplFieldKey(extField.getTplFieldKey());
            tplField.setTplFieldName(extField.getTplFieldName());
            tplField.setVchTplFieldSort(extField.getVchTplFieldSort());
            tplField.setMergeKey(extField.isMergeKey());
            // Any sort other than Head, including a null sort, falls into the entry list, so the
            // split is strictly two-way.
            if(VchTplFieldSort.Head.equals(extField.getVchTplFieldSort())){
                headFieldList.add(tplField);
            }
            else{
                entryFieldList.add(tplField);
            }
        }


        VCHTemplate tpl = taskContext.getTemplate();


        //把头上的扩展字段加到模板里面
        String extFieldJson = tpl.getExtVchTplFieldJson();
        // Starts as an empty map so that, when no JSON is stored, each head field simply gets a
        // null dependency and the lookup below still works.
        Map<String,String> headValue = new HashMap<>();
        if(extFieldJson != null && !extFieldJson.isEmpty()){
            headValue = SerializationUtils.fromJsonString(extFieldJson, Map.class);
        }
        for (VchTplField vchTplField : headFieldList){
            // Looked up by template field key; a key missing from the JSON gives null.
            vchTplField.setValDepends(headValue.get(vchTplField.getTplFieldKey()));
        }
        tpl.setExtVchTplField(headFieldList);

        //分录字段加到模板里面
        for (VchTplBizGroup bizGroup : tpl.getBizGroups()){
            // Null business groups are skipped.
            if(bizGroup != null){
                for (VchTplEntry entry : bizGroup.getVchEntrys()){
                    String extEntryJson = entry.getExtVchTplEntryFieldJson();
                    // Entries without stored JSON are not given extension fields here.
                    if(extEntryJson != null && !extEntryJson.isEmpty()){
                        Map<String,String> entryValue = SerializationUtils.fromJsonString(extEntryJson, Map.class);
                        List<VchTplField> entryExtFieldList = new ArrayList<>(entryFieldList.size());
                        for (VchTplField vchTplField : entryFieldList){
                            // Clones the shared prototype so that the value set for this entry is
                            // not written onto another entry's field; without the clone, every
                            // entry would hold the same objects and end up with the last entry's
                            // values.
                            vchTplField = vchTplField.clone();
                            vchTplField.setValDepends(entryValue.get(vchTplField.getTplFieldKey()));
                            entryExtFieldList.add(vchTplField);
                        }
                        entry.setExtVchTplEntryField(entryExtFieldList);
                    }
                }
            }
        }

        StringBuilder headFieldBuilder = new StringBuilder();
        StringBuilder entryFieldBuilder = new StringBuilder();
        for(VchTplField vchTplField : headFieldList){
            headFieldBuilder.append(vchTplField.getFieldName()).append(";");
        }
        for(VchTplField vchTplField : entryFieldList){
            entryFieldBuilder.append(vchTplField.getFieldName()).append(";");
        }
    }
}
