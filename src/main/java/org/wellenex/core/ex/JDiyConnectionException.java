/*
 * Unchecked exception for database connection failures, with a {}-formatted message.
 */
package org.wellenex.core.ex;

/**
 * 数据库连接错误。
 */
public class JDiyConnectionException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyConnectionException(String msg, String... args) {
        super(msg, args);
    }
}
