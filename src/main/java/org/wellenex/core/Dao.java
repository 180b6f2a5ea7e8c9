package org.wellenex.core;

import java.sql.Connection;
import java.sql.Savepoint;

/**
 * JDiy 数据访问接口，包括查询、修改及事务处理。
 *
 */
public interface Dao {
    /**
     * 获取查询的记录条数
     */
    int len(Args args);

    /**
     * 查询一条记录。
     *
     * @param strSql
     * @return Rs
     */
    Rs rs(Args strSql);

    /**
     * 查询一条记录。
     *
     * @param strSql
     * @return Rs
     */
    Rs rs(String strSql);

    /**
     * 删除符合Rs条件的所有记录
     */
    int del(Rs rs);

    /**
     * 删除符合条件的记录
     */
    int del(Args args);

    /**
     * 执行修改的SQL语句
     *
     * @param strSql
     * @return 返回修改的记录个数
     */
    int exec(String strSql);

    /**
     * 执行修改的SQL语句，语句中的 ? 依次绑定 params
     *
     * @return 返回修改的记录个数
     */
    int exec(String strSql, Object... params);

    /**
     * 查询一个列表
     *
     * @param strSql
     * @param m        起始数据定位
     * @param n        获取数目
     */
    Ls ls(String strSql, int m, int n);

    /**
     * 查询一个列表
     */
    Ls ls(Args strSql);

    /**
     * 保存一组 Rs 的记录
     */
    void save(Rs[] rss);

    /**
     * 将 Rs 记录保存到 Dao 所关联的数据库。
     *
     * @param rs
     *            要保存的记录
     */
    void save(Rs rs);

    /**
     * 开始事务。
     */
    void transBegin();

    /**
     * 以指定的事务隔离级别开始事务。
     *
     * @param level - one of the TRANSACTION_* isolation levels
     */
    void transBegin(int level);

    /**
     * 提交事务。
     */
    void transCommit();

    /**
     * 检测 Dao 是否已经存在活动事务
     */
    boolean transExists();

    /**
     * 回滚事务。
     */
    void transRollBack();

    /**
     * 回退到转回点
     *
     * @param save 转回点
     */
    void transRollBack(Savepoint save);

    /**
     * 设置转回点。
     */
    Savepoint transSave();

    /**
     * 获取数据库类型
     */
    String getDbType();

    /**
     * These are the connection settings from the database entry in jdiy.xml. When that entry has a
     * url, host, port and name are not read, so the values handed to DbEngine keep port 0 and host
     * 127.0.0.1.
     */
    String getDbUrl();

    String getDbDriver();

    String getDbUid();

    String getDbPwd();

    String getDbHost();

    int getDbPort();

    String getDbName();

    /**
     * 获取当前的数据连接
     */
    Connection getConn();
}
