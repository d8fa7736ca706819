/*
 * Returns the ai_event main entity metadata for any event class id.
 */
package kd.fi.ai.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 事件类别的元数据：各事件类别的事件都存于 ai_event
 */
public class AiEventMetaUtil {
    public static MainEntityType getEntityType(long eventClassId) {
        return EntityMetadataCache.getDataEntityType("ai_event");
    }
}
