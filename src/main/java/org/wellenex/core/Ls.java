package org.wellenex.core;

/**
 * 查询得到的记录列表及其分页信息。
 */
public interface Ls {
    /**
     * 本页的记录
     */
    Rs[] getItems();

    /**
     * 符合条件的记录总数
     */
    int getRowCount();

    /**
     * 每页记录数，0 表示不分页
     */
    int getPageSize();

    /**
     * 当前页码，从 1 开始
     */
    int getAbsPage();
}
