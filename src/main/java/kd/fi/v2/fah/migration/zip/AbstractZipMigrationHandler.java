/*
 * Defines the export and import steps for one kind of zip-migrated data: loading items by id,
 * naming and serializing each entry, parsing entry bytes back and saving an item. isItemEntry
 * decides which zip entries belong to the handler.
 */
package kd.fi.v2.fah.migration.zip;

import java.util.List;

/**
 * 压缩包格式的数据迁移处理器: 一项基础数据对应压缩包中的一个条目
 *
 * @param <T> 迁移项
 */
public abstract class AbstractZipMigrationHandler<T> {

    /**
     * 获取基础数据
     */
    public abstract List<T> getBaseData(List<Long> baseDataIds);

    /**
     * 迁移项在压缩包中的条目名
     */
    public abstract String getEntryName(T item);

    /**
     * 条目是否为本处理器的迁移项
     */
    public abstract boolean isItemEntry(String entryName);

    public abstract byte[] write(T item) throws Exception;

    public abstract T read(byte[] content) throws Exception;

    /**
     * 保存导入的迁移项
     */
    public abstract void save(T item);
}
