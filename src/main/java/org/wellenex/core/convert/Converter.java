/*
 * Picks a conversion strategy from a value's runtime type and exposes typed conversions. The base
 * class answers null, false or the JSON literal null for everything, which is exactly the
 * behaviour of the null-value converter. Subclasses override only the conversions they support.
 */
package org.wellenex.core.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * 数据类型转换器。newInstance 按值的类型选择转换器；null 值的各项转换均为 null（布尔为 false）。
 */
public abstract class Converter {
    public static Converter newInstance(Object value) {
        if (value == null)
            return new Converter() {
            };
        if (value instanceof Date)
            return new DateConverter((Date) value);
        if (value instanceof BigDecimal)
            return new StringConverter(((BigDecimal) value).toPlainString());
        // Every other value, numbers and booleans included, is converted through its toString
        // text.
        return new StringConverter(value.toString());
    }

    public boolean convertToBoolean() {
        return false;
    }

    public Byte convertToByte() {
        return null;
    }

    public Short convertToShort() {
        return null;
    }

    public Integer convertToInt() {
        return null;
    }

    public Long convertToLong() {
        return null;
    }

    public Float convertToFloat() {
        return null;
    }

    public Double convertToDouble() {
        return null;
    }

    public String convertToString() {
        return null;
    }

    public Date convertToDate() {
        return null;
    }

    public BigDecimal convertToDecimal() {
        return null;
    }

    public BigInteger convertToBigint() {
        return null;
    }

    public String convertToJsonString() {
        return "null";
    }
}
