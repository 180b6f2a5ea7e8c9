/*
 * Wraps one string for a regex test and chained replaceAll calls; null text never matches and
 * stays null. split and parseInt are standalone static helpers.
 */
package org.wellenex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 文本工具：正则测试与替换（可连写），按字面分隔符拆分，数字解析。
 */
public class Txt {
    private String text;

    public Txt(String text) {
        this.text = text;
    }

    /**
     * 文本是否匹配正则表达式（在文本中查找）
     */
    public boolean test(String regex) {
        // Uses find, so a match anywhere in the text counts, not only a match of the whole text.
        return text != null && Pattern.compile(regex).matcher(text).find();
    }

    /**
     * 替换所有匹配正则表达式的部分
     */
    public Txt replace(String regex, String replacement) {
        if (text != null)
            text = text.replaceAll(regex, replacement);
        return this;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * 按字面分隔符拆分；"" 得到 {""}，null 得到空数组
     */
    public static String[] split(String s, String sep) {
        if (s == null)
            return new String[0];
        List<String> list = new ArrayList<>();
        int from = 0, at;
        // An empty separator skips the loop and returns the whole string. For example, "a&&b"
        // split on "&" gives a, "" and b.
        while (!sep.isEmpty() && (at = s.indexOf(sep, from)) != -1) {
            list.add(s.substring(from, at));
            from = at + sep.length();
        }
        list.add(s.substring(from));
        return list.toArray(new String[list.size()]);
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /**
     * 解析整数；null 或非整数时返回 def
     */
    public static int parseInt(String s, int def) {
        try {
            // The catch covers null (NullPointerException) and text that is non-numeric or out of
            // range; spaces around the number are trimmed first.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
