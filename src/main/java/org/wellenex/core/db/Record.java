package org.wellenex.core.db;

import java.util.Map;

import org.wellenex.core.Rs;
import org.wellenex.core.field.DbField;

/**
 * 数据表记录类，应用于与数据库连接的数据操作。
 */
class Record extends Rs {

    /**
     * 构造函数
     *
     * @param table
     */
    public Record(String table) {
        super(table);
    }

    /**
     * 供DB内部使用
     *
     * @param connName
     * @param table
     * @param fdDmap
     * @param dataPath
     * @param primaryKeys
     */
    Record(String connName, String table,
            Map<String, DbField> fdDmap, String dataPath, String[] primaryKeys) {
        // This constructor does not call super(table); it sets the fields directly. isNull is true
        // exactly when dataPath is null.
        setPK(primaryKeys);
        this.connName = connName;
        this.table = table;
        this.fdDmap = fdDmap;
        this.dataPath = dataPath;
        isNull = dataPath == null;
    }
}
