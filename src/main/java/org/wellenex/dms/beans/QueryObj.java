/*
 * Mutable bean for one query box or batch action on a list page. Title and field are fixed at
 * construction. Options, type, value, date format and the range values are filled through setters
 * before a template reads them.
 */
package org.wellenex.dms.beans;

import java.util.List;

/**
 * 列表页的一个查询框或批量操作项。
 */
public class QueryObj {
    private final String title;
    private final String field;
    /**
     * Null until setItems is called, as are the other settable fields until their setters run.
     */
    private List<String[]> items;
    private String type;
    private String value;
    private String dateFmt;
    private String b;
    private String e;

    public QueryObj(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    /** 选项：{文本, 值[, 样式]} */
    public List<String[]> getItems() {
        return items;
    }

    public void setItems(List<String[]> items) {
        this.items = items;
    }

    /** tidTree, select, datetime, number 或 text */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDateFmt() {
        return dateFmt;
    }

    public void setDateFmt(String dateFmt) {
        this.dateFmt = dateFmt;
    }

    /** 范围查询的起始值 */
    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    /** 范围查询的结束值 */
    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }
}
