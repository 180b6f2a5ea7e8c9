/*
 * Renders a named FreeMarker template with a model map into the current response writer. The
 * FreeMarker Configuration is either built on each call or, when the invoker was created with
 * caching on, stored in the context's object map under a fixed key. Later invocations then reuse
 * it.
 */
package org.wellenex.core;

import java.util.Map;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;

/**
 * 用 FreeMarker 模板输出页面到当前响应。模板从类路径加载：先找类路径根目录（应用自己的模板），
 * 再找控制台模板所在的 org/wellenex/dms/console/ 目录。
 */
class ActionFtlInvoker {
    private final boolean cache;

    /**
     * @param cache 为 true 时 FreeMarker 配置保存在当前环境中复用
     */
    ActionFtlInvoker(boolean cache) {
        this.cache = cache;
    }

    void invoke(String templateName, Map<String, Object> model) throws Exception {
        App app = App.get();
        getConfiguration(app.getContext()).getTemplate(templateName).process(model, app.getResponse().getWriter());
    }

    private Configuration getConfiguration(Context context) {
        Map<String, Object> objectMap = ((ContextImpl) context).objectMap;
        // With caching off the lookup is skipped, so each invoke builds a new Configuration and a
        // new template cache.
        Configuration cfg = cache ? (Configuration) objectMap.get(ContextImpl.OBJECT_freemarkerConfiguration) : null;
        if (cfg == null) {
            cfg = new Configuration(Configuration.VERSION_2_3_32);
            cfg.setDefaultEncoding("utf-8");
            // The loaders are tried in order, so a template at the classpath root hides a console
            // template of the same name.
            cfg.setTemplateLoader(new MultiTemplateLoader(new TemplateLoader[] {
                    new ClassTemplateLoader(ActionFtlInvoker.class, "/"),
                    new ClassTemplateLoader(ActionFtlInvoker.class, "/org/wellenex/dms/console/") }));
            if (cache)
                objectMap.put(ContextImpl.OBJECT_freemarkerConfiguration, cfg);
        }
        return cfg;
    }
}
