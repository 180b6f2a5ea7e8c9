/*
 * Read-only wrapper over a list query result that adds a page count for paging templates.
 */
package org.wellenex.dms;

import org.wellenex.core.Ls;
import org.wellenex.core.Rs;

/**
 * 分页的列表：本页记录与页码信息。
 */
public class Pager<T> {
    private final Ls ls;

    private Pager(Ls ls) {
        this.ls = ls;
    }

    public static <T> Pager<T> create(Ls ls) {
        return new Pager<>(ls);
    }

    public Rs[] getItems() {
        return ls.getItems();
    }

    public int getRowCount() {
        return ls.getRowCount();
    }

    public int getPageSize() {
        return ls.getPageSize();
    }

    /** 当前页，从 1 开始 */
    public int getPage() {
        return ls.getAbsPage();
    }

    /** 总页数，至少为 1 */
    public int getPageCount() {
        // Ceiling division: 25 rows at 10 per page give (25 + 9) / 10 = 3. Zero rows still give 1,
        // and a page size of 0 means a single page.
        return ls.getPageSize() <= 0 ? 1 : Math.max(1, (ls.getRowCount() + ls.getPageSize() - 1) / ls.getPageSize());
    }
}
