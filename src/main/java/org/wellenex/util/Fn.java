/*
 * Linear searches of a String array for an exact or a case-insensitive match. A null array, null
 * elements and a null s never match, so in those cases the result is false.
 */
package org.wellenex.util;

/**
 * 数组查找等小工具。
 */
public final class Fn {
    private Fn() {
    }

    /**
     * arr 中是否有与 s 相同的元素
     */
    public static boolean contains(String[] arr, String s) {
        if (arr != null)
            for (String a : arr)
                if (a != null && a.equals(s))
                    return true;
        return false;
    }

    /**
     * arr 中是否有与 s 相同（不分大小写）的元素
     */
    public static boolean containsIgnoreCase(String[] arr, String s) {
        if (arr != null)
            for (String a : arr)
                if (a != null && a.equalsIgnoreCase(s))
                    return true;
        return false;
    }
}
