/*
 * Unchecked exception raised when a security check rejects input, such as an unregistered table
 * name.
 */
package org.wellenex.core.ex;

/**
 * 安全检查未通过（如查询串中的注入或跨站脚本字词）。
 */
public class JDiySecurityException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiySecurityException(String msg, String... args) {
        super(msg, args);
    }
}
