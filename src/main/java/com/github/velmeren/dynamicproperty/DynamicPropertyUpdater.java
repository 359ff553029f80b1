package com.github.velmeren.dynamicproperty;

import org.apache.commons.configuration.Configuration;

/**
 * 将属性更新结果同步到配置对象，交由Archaius的DynamicPropertyUpdater完成。*/
public final class DynamicPropertyUpdater {

    /**
     * Built once and reused by every call to updateProperties.
     */
    private static final com.netflix.config.DynamicPropertyUpdater UPDATER =
            new com.netflix.config.DynamicPropertyUpdater();

    private DynamicPropertyUpdater() {
    }

    /**
     * 将更新结果应用到配置对象。
     *
     * @param result                  the result of update
     * @param config                  the configuration to update
     * @param ignoreDeletesFromSource whether deleted properties stay in the configuration
     */
    public static void updateProperties(WatchedUpdateResult result, Configuration config,
                                        boolean ignoreDeletesFromSource) {
        // Incremental results carry only added, changed and deleted maps, while full results carry
        // the complete set. Each kind maps to the Archaius result of the same kind.
        com.netflix.config.WatchedUpdateResult archaiusResult = result.isIncremental()
                ? com.netflix.config.WatchedUpdateResult.createIncremental(
                        result.getAdded(), result.getChanged(), result.getDeleted())
                : com.netflix.config.WatchedUpdateResult.createFull(result.getComplete());
        UPDATER.updateProperties(archaiusResult, config, ignoreDeletesFromSource);
    }
}
