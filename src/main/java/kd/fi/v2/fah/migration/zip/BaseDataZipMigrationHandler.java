/*
 * Provides generic json migration for one base-data entity. Export loads records by id and copies
 * the configured head fields and entry-row fields into a BaseDataRecord subclass, giving one entry
 * per number named entity/number.json. Import parses that json back into the same class and saves
 * it by number, updating the first record found or creating a new one, and replacing all entry
 * rows. The field lists passed to the constructor drive both the query fields and what is copied.
 */
package kd.fi.v2.fah.migration.zip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.migration.common.BaseDataRecord;

/**
 * 基础数据的统一迁移处理: 按id读取表头字段和分录行, 每条写为一个json条目; 导入时按编码覆盖已有数据或新增
 */
public class BaseDataZipMigrationHandler<T extends BaseDataRecord> extends AbstractZipMigrationHandler<T> {

    private final String entityName;

    private final Class<T> itemClass;

    private final String[] headFields;

    /** 分录标识, 为空时不迁移分录 */
    private final String entryName;

    private final String[] entryFields;

    public BaseDataZipMigrationHandler(String entityName, Class<T> itemClass, String headFields, String entryName, String entryFields) {
        this.entityName = entityName;
        this.itemClass = itemClass;
        // headFields comes from a comma list; for example, name,status gives two fields.
        this.headFields = headFields.split(",");
        this.entryName = entryName;
        // When entryName is null, the entryFields argument is ignored and no entry fields are
        // selected or copied.
        this.entryFields = entryName == null ? new String[0] : entryFields.split(",");
    }

    @Override
    public List<T> getBaseData(List<Long> baseDataIds) {
        List<T> items = new ArrayList<>(baseDataIds.size());
        // An empty id list returns without querying.
        if (baseDataIds.isEmpty()) {
            return items;
        }
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entityName, selectFields(), new QFilter("id", "in", baseDataIds).toArray());
        for (DynamicObject data : dataArr) {
            T item = newItem();
            item.setNumber(data.getString("number"));
            for (String field : headFields) {
                item.getHead().put(field, data.get(field));
            }
            if (entryName != null) {
                for (DynamicObject row : data.getDynamicObjectCollection(entryName)) {
                    // LinkedHashMap keeps the configured field order within each row.
                    Map<String, Object> rowValues = new LinkedHashMap<>();
                    for (String field : entryFields) {
                        rowValues.put(field, row.get(field));
                    }
                    item.getEntries().add(rowValues);
                }
            }
            items.add(item);
        }
        return items;
    }

    @Override
    public String getEntryName(T item) {
        return entityName + "/" + item.getNumber() + ".json";
    }

    @Override
    public boolean isItemEntry(String entryName) {
        return entryName.startsWith(entityName + "/") && entryName.endsWith(".json");
    }

    @Override
    public byte[] write(T item) {
        // WriteMapNullValue keeps keys whose value is null, so on import those fields are set to
        // null rather than left as they were.
        return JSON.toJSONBytes(item, SerializerFeature.WriteMapNullValue);
    }

    @Override
    public T read(byte[] content) {
        return JSON.parseObject(content, itemClass);
    }

    @Override
    public void save(T item) {
        saveRecord(item);
    }

    /**
     * 按编码覆盖已有数据(分录整体替换)或新增
     *
     * @return 保存后的id
     */
    public long saveRecord(T item) {
        // The lookup is by number; if several records share that number, only the first one is
        // updated.
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, selectFields(), new QFilter("number", "=", item.getNumber()).toArray());
        DynamicObject data = found.length > 0 ? found[0] : null;
        if (data == null) {
            // A new record takes its number from the item, and the head fields are then applied in
            // both cases.
            data = BusinessDataServiceHelper.newDynamicObject(entityName);
            data.set("number", item.getNumber());
        }
        for (Map.Entry<String, Object> value : item.getHead().entrySet()) {
            data.set(value.getKey(), value.getValue());
        }
        if (entryName != null) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entryName);
            // Rows are cleared first, so imported rows replace the existing ones instead of being
            // added to them.
            rows.clear();
            for (Map<String, Object> rowValues : item.getEntries()) {
                DynamicObject row = rows.addNew();
                rowValues.forEach(row::set);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
        return (Long) data.getPkValue();
    }

    private String selectFields() {
        // With name,status and entryentity fields a,b, this gives
        // id,number,name,status,entryentity.a,entryentity.b.
        StringBuilder fields = new StringBuilder("id,number,").append(String.join(",", headFields));
        for (String field : entryFields) {
            fields.append(',').append(entryName).append('.').append(field);
        }
        return fields.toString();
    }

    private T newItem() {
        try {
            // Item classes need an accessible no-argument constructor; any reflection failure
            // surfaces as IllegalStateException.
            return itemClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
