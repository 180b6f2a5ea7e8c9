/*
 * Declares what a loaded configuration offers: Dao lookup by connection name, property lookups,
 * connection pools, storage paths, SQL logging and idle-time tracking.
 */
package org.wellenex.core;

import java.util.Map;

import org.wellenex.core.db.ConnPool;

/**
 * JDiy 的环境
 *
 */
interface Context {
    long getFreeTime();

    Dao getDao(String connName);

    String getJDiyProp(String name);

    String getProp(String name);

    Map<String, ConnPool> getConnPools();

    String getRootPath();

    String getDataPath();

    boolean isShowSql();

    void visit();
}
