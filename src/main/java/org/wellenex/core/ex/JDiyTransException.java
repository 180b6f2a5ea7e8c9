/*
 * Unchecked exception for transaction failures, built from a {}-formatted message or from a
 * message and a cause.
 */
package org.wellenex.core.ex;

/**
 * 事务错误。
 */
public class JDiyTransException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyTransException(String msg, String... args) {
        super(msg, args);
    }

    public JDiyTransException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
