/*
 * Immutable holder of the action class name, the method name and the interceptor classes for one
 * configured URL. Each matching request gets its own ActionEntity from it.
 */
package org.wellenex.core;

import java.util.List;

/**
 * 动作的类、方法与拦截器；不保存请求状态，可为所有请求共用。
 */
class ActionMapping {
    final String className;
    final String methodName;
    final List<Class<JDiyInterceptor>> inters;

    ActionMapping(String className, String methodName, List<Class<JDiyInterceptor>> inters) {
        this.className = className;
        this.methodName = methodName;
        this.inters = inters;
    }

    ActionEntity newActionEntity() {
        return new ActionEntity(this);
    }
}
