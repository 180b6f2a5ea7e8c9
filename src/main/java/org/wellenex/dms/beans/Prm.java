/*
 * Read-only view of one control item. Its child values are keyed by element name without the JD_
 * prefix, and it carries the record being edited, if any. Getters give "" for missing keys, and
 * derived getters turn that into defaults such as storage type 't' or no cut limit.
 */
package org.wellenex.dms.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wellenex.core.Rs;
import org.wellenex.util.Txt;

/**
 * 视图中的一个控制项（jdiy_vi.prm 中的一个 JD_ITEM）。get("k") 读取子元素 &lt;JD_k&gt; 的文本，没有时为 ""。
 */
public class Prm {
    private final Map<String, String> values;
    /**
     * May be null when the set was built without a record, and getValue then gives "".
     */
    private final Rs data;

    Prm(Map<String, String> values, Rs data) {
        this.values = values;
        this.data = data;
    }

    public String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    /** 字段名 */
    public String getField() {
        return get("field");
    }

    /** 表单中此项的值：所编辑记录中的值（XML 字段取 JDiy.xml 中的值），没有时为 "" */
    public String getValue() {
        // With no record the result is "". An 'x' item reads getX, which may be null, and any
        // other item reads the column text.
        String v = data == null ? null : getTxf() == 'x' ? data.getX(getField()) : data.get(getField());
        return v == null ? "" : v;
    }

    /** 显示名称 */
    public String getName() {
        return get("name");
    }

    /** 输入类型：text, file, select, selectx, radio, checkbox, linkage, date, time, datetime, number 等 */
    public String getType() {
        return get("type");
    }

    /** 控制标志，如 noFirst, linkage, noRepeat, editOnly */
    public String getPrm() {
        return get("prm");
    }

    /** 存储方式：'t' 数据表字段（缺省），'x' XML 字段，'f' 附件 */
    public char getTxf() {
        String t = get("txf");
        // Only the first character counts, so "xml" reads as 'x', and an empty value means a table
        // column.
        return t.isEmpty() ? 't' : t.charAt(0);
    }

    /** 增强型附件（可作为图片生成缩略图与水印） */
    public boolean getExpand() {
        // Only the exact text "1" or "true" enables it.
        return "1".equals(get("expand")) || "true".equals(get("expand"));
    }

    public int getDepth() {
        return Txt.parseInt(get("depth"));
    }

    /** 缩略图目录，没有时为 "" */
    public String getShortName() {
        return get("shortName");
    }

    /** 列表附加的 SQL 条件，没有时为 "" */
    public String getAddFilter() {
        return get("addFilter");
    }

    /** 文本截取长度，没有设置时不截取 */
    public int getCut() {
        int c = Txt.parseInt(get("cut"));
        // Any value that is not positive becomes Integer.MAX_VALUE, so cutting with it never
        // shortens text.
        return c > 0 ? c : Integer.MAX_VALUE;
    }

    /** 选项来源的数据表 */
    public String getListTable() {
        return get("listTable");
    }

    /** 选项值所在的列 */
    public String getListVal() {
        return get("listVal");
    }

    /** 选项文本所在的列 */
    public String getListTxt() {
        return get("listTxt");
    }

    /** 选项的 SQL 条件 */
    public String getListFilter() {
        return get("listFilter");
    }

    /** 树表选项的根节点 */
    public String getListTid() {
        return get("listTid");
    }

    /** 树表选项：0 只可选叶子，1 只列节点，2 全部（节点加粗） */
    public int getListIsc() {
        return Txt.parseInt(get("listIsc"));
    }

    /**
     * JD_value 中列出的选项，以逗号或换行分隔，每项为 文本=值，或只写文本（值同文本）
     */
    public List<String[]> getValueList() {
        List<String[]> list = new ArrayList<>();
        // Example: "Male=1,Female=2\nOther" gives {Male,1}, {Female,2} and {Other,Other}. Empty
        // pieces between separators are skipped.
        for (String line : get("value").split("[,\r\n]+")) {
            String s = line.trim();
            if (s.isEmpty())
                continue;
            int eq = s.indexOf('=');
            // Only the first = splits, so "a=b=c" gives text "a" and value "b=c". A comma cannot
            // occur inside an option.
            list.add(eq == -1 ? new String[] { s, s } : new String[] { s.substring(0, eq), s.substring(eq + 1) });
        }
        return list;
    }
}
