/*
 * Immutable result of a list query. It holds the page's records, the total row count and the
 * paging values the query was asked for.
 */
package org.wellenex.core;

/**
 * Ls 的实现，由 DaoImpl 填充。
 */
class LsImpl implements Ls {
    private final int rowCount, pageSize, absPage;
    private final Rs[] items;
    private final Rs one;

    /**
     * @param one 没有记录时返回的空记录（isNull 为 true）
     */
    LsImpl(int rowCount, int pageSize, int absPage, Rs[] items, Rs one) {
        this.rowCount = rowCount;
        this.pageSize = pageSize;
        this.absPage = absPage;
        this.items = items;
        this.one = one;
    }

    @Override
    public Rs[] getItems() {
        return items;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getAbsPage() {
        return absPage;
    }

    /**
     * 第一条记录；没有记录时为空记录，从不返回 null。
     */
    Rs getOne() {
        // On an empty page this returns the supplied empty record instead of null, so callers can
        // test isNull.
        return items.length > 0 ? items[0] : one;
    }
}
