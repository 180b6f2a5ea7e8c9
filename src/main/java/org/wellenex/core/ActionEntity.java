/*
 * Runs one matched action for the current request. Each interceptor class in the mapping is
 * instantiated and asked in turn, and the first false ends the request before the action runs. The
 * action class is then loaded by name, and a fresh instance is made for each call. A String result
 * is rendered as a FreeMarker template, with the model map the action filled.
 */
package org.wellenex.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求的动作：先依次调用拦截器，再调用动作类的方法。
 * 方法可以不带参数，或带一个 Map 参数以放入模板的值；返回的字符串为模板名（不含 .ftl）。
 */
class ActionEntity {
    private final ActionMapping mapping;

    ActionEntity(ActionMapping mapping) {
        this.mapping = mapping;
    }

    void invoke() throws Exception {
        App app = App.get();
        for (Class<JDiyInterceptor> c : mapping.inters) {
            if (!c.getDeclaredConstructor().newInstance().intercept(app))
                return;
        }
        Class<?> c = Class.forName(mapping.className);
        Map<String, Object> map = new HashMap<>();
        Object o;
        // The Map signature is tried first. Only when no such public method exists does the
        // no-argument form run, and the template then sees an empty model.
        try {
            o = call(c.getMethod(mapping.methodName, Map.class), c, map);
        } catch (NoSuchMethodException ex) {
            o = call(c.getMethod(mapping.methodName), c);
        }
        if (o instanceof String)
            new ActionFtlInvoker(true).invoke(o + ".ftl", map);
    }

    /** Calls the action method and hands on the exception that it threw itself, not the reflection wrapper. */
    private static Object call(Method m, Class<?> c, Object... args) throws Exception {
        try {
            return m.invoke(c.getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Error)
                throw (Error) ex.getCause();
            throw (Exception) ex.getCause();
        }
    }
}
