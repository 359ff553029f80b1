/*
 * Holds one observed change set, either as a full snapshot or as an incremental split into added,
 * changed and deleted maps. Each factory method calls its own constructor, and the maps of the
 * other form stay null. Consumers branch on isIncremental to know which getters carry data.
 */
package com.github.velmeren.dynamicproperty;

import java.util.Map;

/**
 * 用于持有属性更新的结果。 */
public class WatchedUpdateResult {

    /**
     * 持有一个未经修改的所有属性值。
     */
    protected final Map<String, Object> complete;
    /**
     * 持有新增加的属性。
     */
    protected final Map<String, Object> added;
    /**
     * 持有修改的属性。
     */
    protected final Map<String, Object> changed;
    /**
     * 持有删除的属性。
     */
    protected final Map<String, Object> deleted;
    /**
     * 此更新是否是一个增量更新。
     */
    protected final boolean incremental;


    public static WatchedUpdateResult createFull(Map<String, Object> complete) {

        return new WatchedUpdateResult(complete);
    }


    public static WatchedUpdateResult createIncremental(Map<String, Object> added, Map<String, Object> changed, Map<String, Object> deleted) {

        return new WatchedUpdateResult(added, changed, deleted);
    }

    /**
     * An incremental result counts as changed when any of its three maps is non-empty. A full
     * result counts whenever its snapshot is non-null, so createFull with an empty map still
     * reports true.
     */
    public boolean hasChanges() {

        if (incremental)
            return (added != null && added.size() > 0 ||
                    changed != null && changed.size() > 0 ||
                    deleted != null && deleted.size() > 0);
        else
            return complete != null;
    }


    WatchedUpdateResult(Map<String, Object> complete) {
        this.complete = complete;
        this.added = null;
        this.changed = null;
        this.deleted = null;
        this.incremental = false;
    }


    WatchedUpdateResult(Map<String, Object> added, Map<String, Object> changed, Map<String, Object> deleted) {
        this.complete = null;
        this.added = added;
        this.changed = changed;
        this.deleted = deleted;
        this.incremental = true;
    }


    public Map<String, Object> getComplete() {
        return complete;
    }


    public Map<String, Object> getAdded() {
        return added;
    }


    public Map<String, Object> getChanged() {
        return changed;
    }


    public Map<String, Object> getDeleted() {
        return deleted;
    }


    public boolean isIncremental() {
        return incremental;
    }

}
