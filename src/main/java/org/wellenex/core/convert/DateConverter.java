/*
 * Converter for Date values. It returns the date itself, its epoch milliseconds, or text whose
 * pattern depends on the Date subclass, and other conversions keep the base-class nulls.
 */
package org.wellenex.core.convert;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转换器：日期只有日期部分时写作 yyyy-MM-dd，只有时间时写作 HH:mm:ss，否则写作 yyyy-MM-dd HH:mm:ss。
 */
class DateConverter extends Converter {
    static final SimpleDateFormat SDF_DEFAULT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Date source;

    DateConverter(Date source) {
        this.source = source;
    }

    @Override
    public Date convertToDate() {
        return source;
    }

    @Override
    public Long convertToLong() {
        return source.getTime();
    }

    @Override
    public String convertToString() {
        // java.sql.Date and Time are tested first, so a Timestamp or a plain Date gets both date
        // and time.
        String fmt = source instanceof java.sql.Date ? "yyyy-MM-dd"
                : source instanceof Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(fmt).format(source);
    }

    @Override
    public String convertToJsonString() {
        // Wraps the text in double quotes to form a JSON string value.
        return "\"" + convertToString() + "\"";
    }
}
