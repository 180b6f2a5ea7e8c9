package org.wellenex.core.field;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import org.wellenex.core.convert.Converter;
import org.wellenex.core.ex.JDiyConvertException;
import org.wellenex.core.ex.JDiyFieldException;
import org.wellenex.core.res.Locale;

/**
 * <p>DbField is a database mapping object.</p>
 * <p>DbField 为数据库字段映射对象</p>
 */
public class DbField extends Field {

    /**
     * Stores every argument as given; isChanged is taken from the caller and is not derived from
     * comparing value with initValue.
     */
    public DbField(String name, String realName, 
                Integer fieldType, Object value, Object initValue, 
                    boolean isChanged, boolean readonly) {
    	this.name = name; this.realName = realName;
    	this.type = fieldType; this.value = value;
    	this.initValue = initValue;
    	this.isChanged = isChanged; this.readonly = readonly;
    }

    /** 
     * 将 java.sql.Types 的数据类型编号转换为字段名称。
     * @param type jdbc 数据类型编号
     * @return jdbc 数据类型字段名称
     */
    public static String typeOf(Integer type) {
        // Null and unknown codes both return null.
        if ( type == null ) return null;
        try {
            // Scans the public constants of java.sql.Types and returns the name of the first one
            // whose value equals type, so Types.VARCHAR yields "VARCHAR".
            for(java.lang.reflect.Field f : Types.class.getFields()) {
                if ( f.get(Types.class).equals(type) ) return f.getName();
            }
        } catch (IllegalAccessException e) {}
        return null;
    }
    
    /**
     * <p>Get field name.</p>
     * <p>获取字段数据库内名称</p>
     * @return database filed name 数据库内字段名称
     */
    public String getRealName() { return this.realName; }

    /**
     * <p>Get field type.</p>
     * <p>获取数据库字段类型</p>
     * @return field data type 数据库字段类型
     */
    public Integer getType(){ return this.type;	}

    /**
     * <p>Determine whether the field is read only.</p>
     * <p>判断字段是否为只读字段</p>
     * @return whether the field is read only
     */
    public boolean isReadOnly() { return this.readonly; }

    /**
     * <p>Set the field as changed.</p>
     * <p>设置字段为改变状态</p>
     * @param isChanged whether the field is changed
     */
    public void setChanged(boolean isChanged) { this.isChanged = isChanged; }

    /**
     * <p>Determine whether the field is changed.</p>
     * <p>判断字段是否改变</p>
     * @return whether the field is changed 是否改变
     */
    public boolean isChanged() { return this.isChanged; }

    /**
     * 将内容提交持久化
     */
    public void toPersist() {
    	// After a save, the current value becomes the new baseline, so later setObject calls
    	// compare against what was persisted.
    	this.isChanged = false;
    	this.initValue = this.value;
    }

    /**
     * <p>Get <code>java.util.Date</code>type of field data </p>
     * <p>获取 <code>java.util.Date</code> 数据</p>
     * @return java.util.Date
     * @throws JDiyConvertException
     */
    public Date getDate() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToDate(); }

    /**
     * <p>Get <code>java.lang.Double</code>type of field data </p>
     * <p>获取 <code>java.lang.Double</code> 数据</p>
     * @return java.lang.Double
     * @throws JDiyConvertException
     */
    public Double getDouble() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToDouble(); }

    /**
     * <p>Get <code>java.lang.Float</code>type of field data </p>
     * <p>获取 <code>java.lang.Float</code> 数据</p>
     * @return java.lang.Float
     * @throws JDiyConvertException
     */
    public Float getFloat() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToFloat(); }

    /**
     * <p>Get <code>java.lang.Integer</code>type of field data </p>
     * <p>获取 <code>java.lang.Integer</code> 数据</p>
     * @return java.lang.Integer
     * @throws JDiyConvertException
     */
    public Integer getInt() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToInt(); }

    /**
     * <p>Get <code>java.lang.Byte</code>type of field data </p>
     * <p>获取 <code>java.lang.Byte</code> 数据</p>
     * @return java.lang.Byte
     * @throws JDiyConvertException
     */
    public Byte getByte() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToByte(); }

    /**
     * <p>Get <code>java.lang.Long</code>type of field data </p>
     * <p>获取 <code>java.lang.Long</code> 数据</p>
     * @return java.lang.Long
     * @throws JDiyConvertException
     */
    public Long getLong() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToLong(); }

    /**
     * <p>Get <code>java.lang.String</code>type of field data </p>
     * <p>获取 <code>java.lang.String</code> 数据</p>
     * @return java.lang.String
     * @throws JDiyConvertException
     */
    public String getString() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToString(); }

    /**
     * <p>Get <code>java.lang.Short</code>type of field data </p>
     * <p>获取 <code>java.lang.Short</code> 数据</p>
     * @return java.lang.Short
     * @throws JDiyConvertException
     */
    public Short getShort() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToShort(); }

    /**
     * <p>Get <code>boolean</code>type of field data </p>
     * <p>获取 <code>boolean</code> 数据</p>
     * @return boolean
     * @throws JDiyConvertException
     */
    public boolean getBoolean() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToBoolean(); }

    /**
     * <p>Get <code>java.math.BigDecimal</code>type of field data </p>
     * <p>获取 <code>java.math.BigDecimal</code> 数据</p>
     * @return java.math.BigDecimal
     * @throws JDiyConvertException
     */
    public BigDecimal getDecimal() throws JDiyConvertException { return Converter.newInstance(getValue()).convertToDecimal(); }

    /**
     * <p>Get JSON String type of field data </p>
     * <p>获取JSON格式的<code>java.lang.String</code> 数据</p>
     * @return json 格式字符串
     */
    public String getJson() { return Converter.newInstance(getValue()).convertToJsonString(); }

    public Object getObject() { return this.value; }
    public Object getInitObject() { return this.initValue; }

    public void setObject(Object obj) throws JDiyFieldException {
    	// The change test is against initValue, not the current value. Null counts as unchanged
    	// only when initValue is also null.
    	this.isChanged = obj==null?this.initValue!=null:!obj.equals(this.initValue);
    	// A value equal to initValue is taken back and returns before the read-only check.
    	if ( !this.isChanged ) { this.value = obj; return; }
        // A read-only field rejects only values that differ from initValue. Writing its original
        // value back is silently accepted.
        if (this.readonly) {
            throw new JDiyFieldException(Locale.DBG.getString("EE0019"),
                    name);
        }
    	this.value = obj;
    }

    /**
     * All typed getters convert the current value, never initValue.
     */
    private Object getValue() { return this.value; }

    private String realName;
    Integer type;
    boolean isChanged = false, readonly = false;
    
    Object initValue;
}
