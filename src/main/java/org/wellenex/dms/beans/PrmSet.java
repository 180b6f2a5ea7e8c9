/*
 * Parses the control XML once, in the constructor, into Prm objects ordered by their sort value
 * and keyed by field name. All of them share the same edited record, and afterwards the set is
 * only read or iterated.
 */
package org.wellenex.dms.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.wellenex.core.Rs;
import org.wellenex.util.Txt;

/**
 * 视图的控制项集合，由 jdiy_vi.prm 的 XML（根元素 JD_DATASET 或 JD_INPUT，每项一个 JD_ITEM）解析而来，
 * 按 JD_field 取用，按 JD_sort 排列。
 */
public class PrmSet implements Iterable<Map.Entry<String, Prm>> {
    /**
     * The LinkedHashMap keeps the sorted order for iteration.
     */
    private final Map<String, Prm> items = new LinkedHashMap<>();

    public PrmSet(String xml) {
        this(xml, null);
    }

    /**
     * @param data 表单正在编辑的记录
     */
    public PrmSet(String xml, Rs data) {
        // Null or blank XML yields an empty set instead of an error.
        if (xml == null || xml.trim().isEmpty())
            return;
        Document doc;
        try {
            doc = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            // Malformed XML surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        List<Map<String, String>> list = new ArrayList<>();
        // Only JD_ITEM elements directly under the root are read, and the root element's name is
        // not checked.
        for (Element item : doc.getRootElement().elements("JD_ITEM")) {
            Map<String, String> m = new HashMap<>();
            for (Element e : item.elements())
                m.put(e.getName().startsWith("JD_") ? e.getName().substring(3) : e.getName(), e.getText().trim());
            list.add(m);
        }
        // List.sort is stable, so items with equal sort values keep their document order.
        list.sort((a, b) -> Txt.parseInt(a.get("sort")) - Txt.parseInt(b.get("sort")));
        for (Map<String, String> m : list)
            items.put(m.get("field"), new Prm(m, data));
    }

    /**
     * @return 字段的控制项，没有时为 null
     */
    public Prm get(String field) {
        return items.get(field);
    }

    @Override
    public Iterator<Map.Entry<String, Prm>> iterator() {
        return items.entrySet().iterator();
    }
}
