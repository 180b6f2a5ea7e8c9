/*
 * Package-private base holding a field's name and raw value for the record field types.
 */
package org.wellenex.core.field;

/**
 * 记录字段的基类：数据库字段、附件字段与 XML 字段。
 */
abstract class Field {
    String name;
    Object value;

    public String getName() {
        return name;
    }
}
