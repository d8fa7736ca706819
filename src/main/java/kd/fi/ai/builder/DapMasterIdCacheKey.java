/*
 * Fluent builder for a text cache key: each setter returns this so calls chain, and toString
 * renders the key.
 */
package kd.fi.ai.builder;

/**
 * 基础资料 id/masterid 缓存键：实体、id 或 masterid、组织，辅助资料另带分组
 */
public class DapMasterIdCacheKey {
    private String entityKey;
    private Long id;
    private Long masterId;
    private long orgId;
    private Long groupId;

    public DapMasterIdCacheKey setEntityKey(String entityKey) {
        this.entityKey = entityKey;
        return this;
    }

    public DapMasterIdCacheKey setId(Long id) {
        this.id = id;
        return this;
    }

    public DapMasterIdCacheKey setMasterId(Long masterId) {
        this.masterId = masterId;
        return this;
    }

    public DapMasterIdCacheKey setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public DapMasterIdCacheKey setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public Long getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        // entityKey must be set first, because StringBuilder throws NullPointerException when
        // given a null start string.
        StringBuilder sb = new StringBuilder(entityKey);
        if (id != null) {
            sb.append("|id:").append(id);
        }
        if (masterId != null) {
            sb.append("|mid:").append(masterId);
        }
        // orgId is a primitive, so it is always appended, as 0 when never set; entity "e", id 5
        // and org 100 give "e|id:5|org:100".
        sb.append("|org:").append(orgId);
        if (groupId != null) {
            sb.append("|grp:").append(groupId);
        }
        return sb.toString();
    }
}
