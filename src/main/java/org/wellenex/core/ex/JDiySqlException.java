/*
 * Unchecked exception for SQL failures, built from a {}-formatted message or from a message and a
 * cause.
 */
package org.wellenex.core.ex;

/**
 * SQL 执行错误。
 */
public class JDiySqlException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiySqlException(String msg, String... args) {
        super(msg, args);
    }

    public JDiySqlException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
