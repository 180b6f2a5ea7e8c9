/*
 * Mutable query description handed to the Dao: the table, an optional filter with positional
 * parameters, a column list and paging. Only setParams returns this, so an Args can be built and
 * given its parameters in one expression.
 */
package org.wellenex.core;

/**
 * 查询参数：表、条件、列、分页。
 * 条件缺省为 null（无条件），列缺省为 "*"，每页记录数缺省为 0（全部记录），当前页缺省为 1。
 * 条件中的 ? 依次取 setParams 给出的值（作为 SQL 参数绑定）。
 */
public class Args implements Cloneable {
    private String table;
    private String filter;
    private String cols = "*";
    private int pageSize;
    private int absPage = 1;
    /**
     * Starts as an empty array rather than null, so a filter without placeholders binds nothing.
     */
    private Object[] params = {};

    public Args(String table) {
        this.table = table;
    }

    public Args(String table, String filter) {
        this(table);
        this.filter = filter;
    }

    public Args(String table, String filter, String cols) {
        this(table, filter);
        this.cols = cols;
    }

    public Args(String table, String filter, int pageSize, int absPage) {
        this(table, filter);
        this.pageSize = pageSize;
        this.absPage = absPage;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * 设置条件，并清除原条件的参数值
     */
    public void setFilter(String filter) {
        this.filter = filter;
        // Replacing the filter drops its parameters, so call setParams after setFilter, not
        // before.
        this.params = new Object[0];
    }

    public Object[] getParams() {
        return params;
    }

    public Args setParams(Object... params) {
        // The array is kept as given, and the placeholders in the filter are bound from it in
        // order.
        this.params = params;
        return this;
    }

    public String getCols() {
        return cols;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getAbsPage() {
        return absPage;
    }

    public void setAbsPage(int absPage) {
        this.absPage = absPage;
    }

    @Override
    public Args clone() {
        try {
            // Object.clone is shallow, so the copy shares the params array with the original.
            return (Args) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
