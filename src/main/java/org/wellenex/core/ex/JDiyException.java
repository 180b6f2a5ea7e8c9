/*
 * Root of the unchecked exception family. The message-and-arguments constructors fill {}
 * placeholders in order through the SLF4J MessageFormatter.
 */
package org.wellenex.core.ex;

import org.slf4j.helpers.MessageFormatter;

/**
 * JDiy 异常的基类（非受检异常）。消息与日志共用同一文本，其中的 {} 依次由参数替换。
 */
public class JDiyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JDiyException(String msg, String... args) {
        super(format(msg, args));
    }

    public JDiyException(String msg, Throwable cause) {
        // The message is used unformatted here, so any {} in it stays as it is.
        super(msg, cause);
    }

    public JDiyException(Throwable cause, String msg, String... args) {
        super(format(msg, args), cause);
    }

    private static String format(String msg, String... args) {
        // Example: "table {} not found" with "news" gives "table news not found". Placeholders
        // with no matching argument remain "{}".
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }
}
