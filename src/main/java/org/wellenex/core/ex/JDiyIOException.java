/*
 * Unchecked exception for file read or write failures, always carrying a cause and a {}-formatted
 * message.
 */
package org.wellenex.core.ex;

/**
 * 文件读写错误。
 */
public class JDiyIOException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyIOException(Throwable cause, String msg, String... args) {
        super(cause, msg, args);
    }
}
