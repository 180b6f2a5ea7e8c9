/*
 * Turns a configured URL pattern into a regular expression in which each * becomes .* and
 * everything else is quoted literally. It hands back the shared mapping when a request URI matches
 * the whole pattern.
 */
package org.wellenex.core;

import java.util.List;
import java.util.regex.Pattern;

/**
 * jdiy.xml 中的一个 jdiy-actions 项：url 与请求地址（不含 contextPath）比较，其中 * 匹配任意字符。
 */
class ActionMatcher {
    private final Pattern pattern;
    private final ActionMapping mapping;

    ActionMatcher(String url, String className, String methodName, List<Class<JDiyInterceptor>> inters) {
        String[] parts = url.trim().split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                re.append(".*");
            re.append(Pattern.quote(parts[i]));
        }
        this.pattern = Pattern.compile(re.toString());
        this.mapping = new ActionMapping(className.trim(), methodName.trim(), inters);
    }

    /**
     * @return 匹配时的映射，否则 null
     */
    ActionMapping match(String uri) {
        // matches() requires the entire URI to fit the pattern, not just a prefix.
        return pattern.matcher(uri).matches() ? mapping : null;
    }
}
