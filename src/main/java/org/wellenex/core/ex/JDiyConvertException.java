/*
 * Unchecked exception for failed type conversions, with a {}-formatted message.
 */
package org.wellenex.core.ex;

/**
 * 数据类型转换错误。
 */
public class JDiyConvertException extends JDiyException {
    private static final long serialVersionUID = 1L;

    public JDiyConvertException(String msg, String... args) {
        super(msg, args);
    }
}
