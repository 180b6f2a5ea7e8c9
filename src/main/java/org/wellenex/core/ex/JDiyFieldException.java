/*
 * Unchecked exception for field errors such as read-only, attachment or XML fields, with a
 * {}-formatted message.
 */
package org.wellenex.core.ex;

/**
 * 字段错误：只读字段、附件或 XML 字段不可用。
 */
public class JDiyFieldException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyFieldException(String msg, String... args) {
        super(msg, args);
    }
}
