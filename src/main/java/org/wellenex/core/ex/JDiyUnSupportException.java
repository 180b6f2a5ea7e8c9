/*
 * Unchecked exception for unsupported operations or data types, with a {}-formatted message.
 */
package org.wellenex.core.ex;

/**
 * 不支持的操作或数据类型。
 */
public class JDiyUnSupportException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyUnSupportException(String msg, String... args) {
        super(msg, args);
    }
}
