package org.wellenex.core;

/**
 * 动作拦截器，在 jdiy.xml 的 jdiy-interceptors 中按类名登记，按登记顺序在每个动作之前调用。
 */
public interface JDiyInterceptor {
    /**
     * @param app 当前请求的 App
     * @return false 则停止，动作不再执行
     */
    boolean intercept(App app) throws Exception;
}
