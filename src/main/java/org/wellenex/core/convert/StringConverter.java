/*
 * Turns one held string into booleans, integral and floating-point numbers, dates and times,
 * arbitrary-precision numbers, or a quoted JSON string literal. The integral and floating methods
 * first cut the text down to a leading numeric part with a regular expression and then call the
 * standard parse method, so trailing units or words are dropped. Parse failures and unrecognised
 * date layouts are rethrown as JDiyConvertException, carrying the source class, the target class
 * and the original text.
 */
package org.wellenex.core.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wellenex.core.ex.JDiyConvertException;
import org.wellenex.core.res.Locale;

/**
 * 字符串转换器
 * 
 */
class StringConverter extends Converter {
	/**
	 * The text being converted; convertToString returns it unchanged, and every exception passes
	 * it as the offending value.
	 */
	private String source;

	/**
	 * @param source
	 *            需要转换的字符串 
	 */
	public StringConverter(String source) {
		this.source = source;
	}

	@Override
	public boolean convertToBoolean() {
		// Leading and trailing whitespace is ignored and the comparison is case-insensitive, so "
		// Off " gives false, while "yes", "2" or any other text gives true.
		String s = source.trim();
		return "".equals(s) || "false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s) || "null".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) ||"off".equalsIgnoreCase(s)
				|| "否".equalsIgnoreCase(s) ? false : true;
	}

	@Override
	public Byte convertToByte() throws JDiyConvertException {
		// Only the exact empty string maps to null; whitespace-only text falls through and fails
		// to parse.
		if ("".equals(source))
			return null;

		// The pattern is not anchored at the start, so the first run of digits and everything
		// after it are replaced by that run alone. "12px" becomes "12", "3.9" becomes "3" and "-7"
		// stays "-7", but "ab12" stays "ab12" and then fails to parse.
		Pattern pattern = Pattern.compile("(\\d+)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1");

		try {
			// Text that is all digits but out of range, such as "300", still fails here and is
			// wrapped like any other parse error.
			return Byte.parseByte(str);
		} catch (NumberFormatException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Byte.class.getName(), convertToString());
		}
	}

	@Override
	public Short convertToShort() throws JDiyConvertException {
		if ("".equals(source))
			return null;

		Pattern pattern = Pattern.compile("(\\d+)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1");

		try {
			// Uses the same digit truncation as convertToByte; values outside -32768..32767 fail.
			return Short.parseShort(str);
		} catch (NumberFormatException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Short.class.getName(), convertToString());
		}
	}

	@Override
	public Integer convertToInt() throws JDiyConvertException {
		if ("".equals(source))
			return null;

		Pattern pattern = Pattern.compile("(\\d+)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1");

		try {
			// "2147483648" survives the truncation but overflows int, so it is reported as a
			// conversion error.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Integer.class.getName(), convertToString());
		}
	}

	@Override
	public Long convertToLong() throws JDiyConvertException {
		if ("".equals(source))
			return null;

		Pattern pattern = Pattern.compile("(\\d+)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1");

		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Long.class.getName(), convertToString());
		}

	}

	@Override
	public Float convertToFloat() throws JDiyConvertException {
		if ("".equals(source))
			return null;

		// The pattern is anchored at the start, so it only fires when the text begins with a
		// digit: "12.5kg" becomes "12.5". Text that starts otherwise, such as "-2.5" or ".5", is
		// not matched and is parsed exactly as given.
		Pattern pattern = Pattern.compile("^(\\d+)(\\.*)(\\d*)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1$2$3");

		try {
			return Float.parseFloat(str);
		} catch (NumberFormatException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Float.class.getName(), convertToString());
		}
	}

	@Override
	public Double convertToDouble() throws JDiyConvertException {
		if ("".equals(source))
			return null;

		Pattern pattern = Pattern.compile("^(\\d+)(\\.*)(\\d*)(.|\r|\n)*$");
		Matcher matcher = pattern.matcher(source);
		String str = matcher.replaceAll("$1$2$3");

		try {
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Double.class.getName(), convertToString());
		}
	}

	@Override
	public String convertToString() {
		return source;
	}

	@Override
	public Date convertToDate() throws JDiyConvertException {
		if ("".equals(source))
			return null;
		try {
			// Layouts are tried in turn, and each pattern must match the whole string. Date-time
			// layouts return java.util.Date, date-only layouts return java.sql.Date, and time-only
			// layouts return java.sql.Time, whose date part is the epoch day.
			if (Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return DateConverter.SDF_DEFAULT.parse(source);
			} else if (Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(source);
			} else if (Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}").matcher(source).matches()) {
				// The regex checks only digit counts, not ranges, and SimpleDateFormat is lenient
				// by default, so "2024-2-30" is rolled forward into March rather than rejected.
				return new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(source).getTime());
			} else if (Pattern.compile("^\\d{1,2}:\\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return new Time(new SimpleDateFormat("HH:mm:ss").parse(source).getTime());
			} else if (Pattern.compile("^\\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return new Time(new SimpleDateFormat("HH:mm").parse(source).getTime());
			} else if (Pattern.compile("^\\d{4}年\\d{1,2}月\\d{1,2}日$").matcher(source).matches()) {
				return new java.sql.Date(new SimpleDateFormat("yyyy年MM月dd日").parse(source).getTime());
			} else if (Pattern.compile("^\\d{4}年\\d{1,2}月\\d{1,2}日 \\d{1,2}:\\d{1,2}:\\d{1,2}$").matcher(source)
					.matches()) {
				return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").parse(source);
			} else if (Pattern.compile("^\\d{4}年\\d{1,2}月\\d{1,2}日 \\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(source);
			} else if (Pattern.compile("^\\d{1,2}/\\d{1,2}/\\d{4}$").matcher(source).matches()) {
				return new java.sql.Date(new SimpleDateFormat("MM/dd/yyyy").parse(source).getTime());
			} else if (Pattern.compile("^\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}$").matcher(source)
					.matches()) {
				return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(source);
			} else if (Pattern.compile("^\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}$").matcher(source).matches()) {
				return new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(source);
			} else {
				// No known layout matched, so this error carries no parse detail.
				throw new JDiyConvertException(Locale.DBG.getString("EE0015"), source.getClass().getName(),
						Date.class.getName(), convertToString());
			}
		} catch (ParseException e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), Date.class.getName(), convertToString());
		}

	}

	@Override
	public BigDecimal convertToDecimal() {
		try {
			// Unlike the primitive converters there is no empty-string shortcut and no truncation:
			// "" or "12px" is rejected by BigDecimal and wrapped.
			return new BigDecimal(source);
		} catch (Exception e) {
			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), BigDecimal.class.getName(), convertToString());
		}
	}

	@Override
	public BigInteger convertToBigint() {
		try {
			// Follows the same rule as convertToDecimal; the text must be a plain integer such as
			// "-123".
			return new BigInteger(source);
		} catch (Exception e) {

			throw new JDiyConvertException(Locale.DBG.getString("EE0015") + "\r\n" + e.toString(),
					source.getClass().getName(), BigInteger.class.getName(), convertToString());
		}
	}

	@Override
	public String convertToJsonString() {
		// Double quotes, backslashes and control characters are escaped. For example, a"b plus a
		// newline becomes "a\"b\n" including the outer quotes, and a tab \t.
		StringBuilder sb = new StringBuilder("\"");
		for (char c : source.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
