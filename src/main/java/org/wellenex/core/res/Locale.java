/*
 * Non-instantiable holder of the log and exception message bundle, which is loaded when the class
 * is first used.
 */
package org.wellenex.core.res;

import java.util.ResourceBundle;

/**
 * JDiy 的日志与异常消息。消息文本中的 {} 依次由参数替换。
 */
public final class Locale {
    public static final ResourceBundle DBG = ResourceBundle.getBundle("org.wellenex.core.res.dbg");

    private Locale() {
    }
}
