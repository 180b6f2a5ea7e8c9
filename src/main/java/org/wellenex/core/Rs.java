/*
 * Holds one record's fields in three groups. Database columns are kept in a map keyed by
 * lower-cased name, while attachment fields and XML fields are loaded from dataPath only on first
 * use. Reads tolerate absent fields by returning "", null or false, and set and setX create a
 * field when none exists. newId produces time-ordered keys shared by every record in the JVM.
 */
package org.wellenex.core;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.wellenex.core.field.DbField;
import org.wellenex.core.field.FileField;
import org.wellenex.core.field.XmlField;

/**
 * 一条记录：数据库字段、附件字段（文件保存在 JDiy_data/entity/…）与 XML 字段（JDiy.xml）。
 * 字段名不区分大小写。new Rs(table) 得到一条尚未保存的新记录。
 */
public class Rs {
    protected String connName;
    protected String table;
    /**
     * Directory passed to the attachment and XML loaders. The public constructor leaves it unset.
     */
    protected String dataPath;
    protected String[] PK;
    /**
     * Starts true, including for records made with new Rs(table).
     */
    protected boolean isNull = true;
    /**
     * Set only by the public constructor, for a record that has no database row yet.
     */
    protected boolean isTemporary;
    /**
     * Set by every setX call, even when the value is unchanged.
     */
    protected boolean isChangedXml;
    protected Map<String, DbField> fdDmap = new HashMap<>();
    /**
     * Null until the first attachment access loads it through getFileMap.
     */
    protected Map<String, FileField> fdFmap;
    protected Map<String, XmlField> fdXmap;

    protected Rs() {
    }

    public Rs(String table) {
        this.table = table;
        this.isTemporary = true;
    }

    /**
     * 没有对应的数据库记录（未查到或尚未保存）时为 true
     */
    public boolean isNull() {
        return isNull;
    }

    public String getTable() {
        return table;
    }

    public String[] getPK() {
        return PK;
    }

    public void setPK(String... pk) {
        this.PK = pk;
    }

    /**
     * 字段的文本值；空值或没有该字段时为 ""
     */
    public String get(String name) {
        // Maps both a missing field and a null value to "", so callers can compare without a null
        // check.
        String s = getString(name);
        return s == null ? "" : s;
    }

    /**
     * 字段的文本值，最多 n 个字符
     */
    public String get(String name, int n) {
        // Example: "abcdef" with n = 3 gives "abc", and values no longer than n come back whole.
        return cut(get(name), n);
    }

    /**
     * 字段的文本值；空值或没有该字段时为 null
     */
    public String getString(String name) {
        DbField f = getDataField(name);
        return f == null ? null : f.getString();
    }

    public Integer getInt(String name) {
        DbField f = getDataField(name);
        return f == null ? null : f.getInt();
    }

    public boolean getBoolean(String name) {
        DbField f = getDataField(name);
        // A missing field reads as false.
        return f != null && f.getBoolean();
    }

    /**
     * 按 fmt（SimpleDateFormat 格式）输出日期字段；空值时为 ""
     */
    public String getDate(String name, String fmt) {
        DbField f = getDataField(name);
        Date d = f == null ? null : f.getDate();
        // A new SimpleDateFormat is built on every call, and a missing field or null date gives
        // "".
        return d == null ? "" : new SimpleDateFormat(fmt).format(d);
    }

    /**
     * 设置字段值；没有该字段时新增一个字段。
     */
    public Rs set(String name, Object value) {
        DbField f = getDataField(name);
        // The key is lower-cased so later reads in any case find it, while the given spelling is
        // kept as the field name that getCols reports.
        if (f == null)
            fdDmap.put(name.toLowerCase(), new DbField(name, name, null, value, null, true, false));
        else
            f.setObject(value);
        return this;
    }

    /**
     * 所有数据库字段的名称
     */
    public String[] getCols() {
        // Names come back in HashMap iteration order, not column order.
        String[] cols = new String[fdDmap.size()];
        int i = 0;
        for (DbField f : fdDmap.values())
            cols[i++] = f.getName();
        return cols;
    }

    /**
     * 字段的 java.sql.Types 类型编号
     */
    public Integer getType(String col) {
        DbField f = getDataField(col);
        return f == null ? null : f.getType();
    }

    /**
     * 字段的 java.sql.Types 类型名称，如 VARCHAR
     */
    public String getTypeName(String col) {
        // A missing column gives a null type, which is passed to DbField.typeOf as is.
        return DbField.typeOf(getType(col));
    }

    public DbField getDataField(String name) {
        return fdDmap.get(name.toLowerCase());
    }

    /**
     * 附件字段中第一个文件的相对路径，没有时为 null
     */
    public String getF(String field) {
        // The first attachment read loads every attachment field of the record.
        FileField f = getFileMap().get(field.toLowerCase());
        return f == null ? null : f.getF();
    }

    /**
     * 附件字段中所有文件的相对路径，没有该字段时为 null
     */
    public String[] getFs(String field) {
        FileField f = getFileMap().get(field.toLowerCase());
        return f == null ? null : f.getFs();
    }

    /**
     * 保存时用文件 f 替换附件字段中原有的文件
     */
    public Rs setF(String field, File f) {
        // Creates the attachment field when the record has none of that name.
        fileField(field).setNewFile(f);
        return this;
    }

    /**
     * 保存时把文件 f 加入附件字段；f 为 null 时不做任何事
     */
    public Rs addF(String field, File f) {
        if (f != null)
            fileField(field).addFile(f);
        return this;
    }

    public String getX(String name) {
        XmlField x = getXmlMap().get(name.toLowerCase());
        return x == null ? null : x.toString();
    }

    public String getX(String name, int cut) {
        String s = getX(name);
        return s == null ? null : cut(s, cut);
    }

    public Rs setX(String name, String value) {
        XmlField x = getXmlMap().get(name.toLowerCase());
        // getXmlMap has just filled fdXmap, so it is not null when the new field is put.
        if (x == null)
            fdXmap.put(name.toLowerCase(), new XmlField(name, value));
        else
            x.setValue(value);
        isChangedXml = true;
        return this;
    }

    /**
     * 新的主键值：10 个字符 [0-9a-z]，按时间递增，末位用作文件存储的分桶目录。
     */
    public static synchronized String newId() {
        // 1296 is 36 squared, so milliseconds times 1296 plus a random value below 1296 places the
        // random part in the last two base-36 digits. Taking the max with lastId + 1 makes each
        // returned value larger than the previous one in this JVM, even within the same
        // millisecond.
        lastId = Math.max(System.currentTimeMillis() * 1296 + RANDOM.nextInt(1296), lastId + 1);
        String s = Long.toString(lastId, 36);
        // Left-pads to ten characters, so a nine-character value gets one leading "0".
        return "0000000000".substring(s.length()) + s;
    }

    private FileField fileField(String field) {
        String key = field.toLowerCase();
        FileField f = getFileMap().get(key);
        // Keys are lower-cased here too, so setF and addF with different cases reach the same
        // field.
        if (f == null)
            fdFmap.put(key, f = new FileField(key));
        return f;
    }

    private Map<String, FileField> getFileMap() {
        // Loaded once per record, and later calls return the same map, including any fields added
        // since.
        if (fdFmap == null)
            fdFmap = FileField.fileLoad(this, dataPath);
        return fdFmap;
    }

    private Map<String, XmlField> getXmlMap() {
        if (fdXmap == null)
            fdXmap = XmlField.xmlLoad(this, dataPath);
        return fdXmap;
    }

    private static String cut(String s, int n) {
        // Counts UTF-16 chars, not code points.
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static long lastId;
    private static final SecureRandom RANDOM = new SecureRandom();
}
