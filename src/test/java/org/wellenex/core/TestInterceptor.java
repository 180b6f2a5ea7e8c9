package org.wellenex.core;

/**
 * Test fixture: stops the action when the request has stop=1.
 */
public class TestInterceptor implements JDiyInterceptor {
    @Override
    public boolean intercept(App app) throws Exception {
        if (!"1".equals(app.get("stop")))
            return true;
        app.getResponse().getWriter().print("stopped");
        return false;
    }
}
