/*
 * Unchecked exception for unusable configuration, carrying either a {}-formatted message or a
 * message with a cause.
 */
package org.wellenex.core.ex;

/**
 * 配置错误：jdiy.xml、驱动或数据文件不可用。
 */
public class JDiyConfigException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyConfigException(String msg, String... args) {
        super(msg, args);
    }

    public JDiyConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
