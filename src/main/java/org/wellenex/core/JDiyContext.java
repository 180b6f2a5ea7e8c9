package org.wellenex.core;

/**
 * JDiy 环境的公共入口：Dao 与 jdiy.xml 中的属性。
 */
public abstract class JDiyContext {
    /**
     * 获取默认数据库的 Dao
     */
    public abstract Dao getDao();

    /**
     * 获取指定名称数据库的 Dao
     */
    public abstract Dao getDao(String connName);

    /**
     * 获取 jdiy.xml 中 jdiy-properties 的值
     */
    public abstract String getJDiyProp(String name);

    /**
     * 获取 jdiy.xml 中 user-properties 的值
     */
    public abstract String getProp(String name);
}
