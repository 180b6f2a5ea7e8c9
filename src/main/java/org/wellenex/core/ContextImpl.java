/*
 * Builds one configuration from a schema-validated jdiy.xml and serves data access and request
 * routing from it. The constructor parses the document once, then fills the connection pools, jdiy
 * properties, interceptors and actions, and user properties. After that these tables are only
 * read. Dao instances are created on first request per connection name and cached, and URIs are
 * resolved to action mappings by the first matching matcher and remembered. getFreeTime reports
 * milliseconds since the last visit(), and release hands every cached Dao its release call.
 */
package org.wellenex.core;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.util.XMLErrorHandler;
import org.wellenex.core.db.ConnPool;
import org.wellenex.core.db.DbEngine;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyConnectionException;
import org.wellenex.core.ex.JDiyException;
import org.wellenex.core.res.Locale;
import org.wellenex.util.Txt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDiy 的环境，Context 的实现，由 jdiy.xml 配置加载。
 *
 */
final class ContextImpl extends JDiyContext implements Context {
    /**
     * The steps run in sequence on one document. Any of them can throw a config or connection
     * error, which aborts construction. rootPath is assigned only after processing, so nothing in
     * the steps may depend on getDataPath.
     */
    ContextImpl(URL xmlLocation, String rootPath) throws JDiyException {
        Document doc = loadXml(xmlLocation);
        processDatabase(doc);
        processJDiyProperties(doc);
        processInterceptorAndAction(doc);
        processUserProperties(doc);
        log.info(Locale.DBG.getString("II0008"));
        this.rootPath = rootPath;
        // Starts the idle clock, so getFreeTime is near zero right after construction.
        visit();
    }

    @Override
    public Dao getDao(String connName) {
        if (connName == null) {
            // Null selects the default engine, which is set only if jdiy.xml yields one; with no
            // database entries, or a default naming none of them, there is none.
            if (defaultEngine == null) {
                String s = Locale.DBG.getString("EE0013");
                DaoImpl.log.error(s, "default");
                throw new JDiyConnectionException(s, "default");
            }
            connName = defaultEngine.getName();
        }
        // The pool for a name is wrapped in a DaoImpl only on first use; later calls with that
        // name return the same cached instance.
        DaoImpl dao = daoMap.get(connName);
        if (dao == null) {
            ConnPool cp = connPools.get(connName);
            if (cp == null) {
                String s = Locale.DBG.getString("EE0013");
                DaoImpl.log.error(s, connName);
                throw new JDiyConnectionException(s, connName);
            }
            daoMap.put(connName, (dao = new DaoImpl(this, cp)));

        }
        return dao;
    }

    @Override
    public Dao getDao() {
        return getDao(null);
    }

    @Override
    public Map<String, ConnPool> getConnPools() {
        return connPools;
    }

    @Override
    public String getRootPath() {
        return rootPath;
    }

    @Override
    public String getDataPath() {
        // A non-empty saeWrapper switches to an saestor URL. Otherwise the path is under the web
        // root, e.g. root /srv/app gives /srv/app/JDiy_data. App adds a temp folder to this for
        // uploads.
        String saeWrapper = getJDiyProp("saeWrapper");
        if (saeWrapper != null && !"".equals(saeWrapper)) {
            return "saestor://" + saeWrapper + "/JDiy_data";
        } else {
            return getRootPath() + "/JDiy_data";
        }
    }

    @Override
    public boolean isShowSql() {
        return showSql;
    }

    @Override
    public String getJDiyProp(String name) {
        return jdProp.get(name);
    }

    @Override
    public String getProp(String name) {
        return userProp.get(name);
    }

    @Override
    public void visit() {
        visitTime = System.currentTimeMillis();
    }

    @Override
    public long getFreeTime() {
        return System.currentTimeMillis() - visitTime;
    }

    /**
     * An exact URI is looked up in the cache first. Otherwise matchers are tried in configuration
     * order and the first hit is cached for that URI. A URI that matches none is not cached, so it
     * is rescanned on every call. Each call returns a fresh entity built from the mapping.
     */
    ActionEntity getActionEntity(String uri) {
        ActionMapping mapping = actionMap.get(uri);
        if (mapping == null) {
            for (ActionMatcher matcher : actions) {
                if ((mapping = matcher.match(uri)) != null) {
                    actionMap.put(uri, mapping);
                    break;
                }
            }
        }
        return mapping == null ? null : mapping.newActionEntity();
    }

    private Document loadXml(URL xmlLocation) {
        XMLErrorHandler errorHandler = new XMLErrorHandler();

        // 采用xsd验证xml
        String schema = ContextImpl.class.getResource("").toString().replace("org/wellenex/core/", "jdiy.xsd");
        Map<String, String> nameSpaceMap = new HashMap<>();
        // Binds the jdiy prefix so the XPath selectors used below, such as //jdiy:jdiy-config,
        // resolve against the config namespace.
        nameSpaceMap.put("jdiy", "http://www.wellenex.org");
        Document doc;
        SAXReader reader = new SAXReader();
        reader.setValidation(true);
        try {
            reader.setFeature("http://xml.org/sax/features/validation", true);
            reader
                    .setFeature(
                            "http://apache.org/xml/features/validation/schema",
                            true);
            // External general and parameter entities are not resolved while the file is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader
                    .setProperty(
                            "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                            "http://www.w3.org/2001/XMLSchema");
            reader.setProperty(
                    "http://java.sun.com/xml/jaxp/properties/schemaSource",
                    schema);
            // Validation problems are collected by this handler instead of being thrown, which is
            // why they are checked after reading.
            reader.setErrorHandler(errorHandler);
            reader.getDocumentFactory().setXPathNamespaceURIs(nameSpaceMap);

            try (InputStream in = xmlLocation.openStream()) {
                doc = reader.read(in);
            }
            log.info(Locale.DBG.getString("II0001"));
        } catch (Exception ex) {
            // Any I/O, parser setup or read failure is reported as a config error carrying the
            // exception text.
            throw new JDiyConfigException(Locale.DBG.getString("EE0001"), ex
                    .toString());
        }

        // Even a single schema error rejects the whole file; the collected errors are passed on as
        // XML.
        if (errorHandler.getErrors().hasContent())
            throw new JDiyConfigException(Locale.DBG.getString("EE0002"),
                    errorHandler.getErrors().asXML());

        log.info(Locale.DBG.getString("II0002"));
        return doc;
    }

    private void processDatabase(Document doc) {
        Node sql = doc.selectSingleNode("//jdiy:jdiy-config/jdiy:databases/@showSql");
        // Only the exact text true turns SQL logging on; a missing attribute or any other value
        // leaves it off.
        showSql = sql != null && "true".equals(sql.getText());
        log.info(Locale.DBG.getString(showSql ? "II0003" : "II0004"));

        Node def = doc.selectSingleNode("//jdiy:jdiy-config/jdiy:databases/@default");
        if (def == null)
            log.info(Locale.DBG.getString("II0006"));
        else
            log.info(Locale.DBG.getString("II0007"), def.getText());

        List<Node> dbs = getNodeList(doc, "databases/jdiy:database");
        log.info(Locale.DBG.getString("II0005"), dbs.size());

        for (int i = 0; i < dbs.size(); i++) {
            Node node = dbs.get(i);
            String connName = getNodeString(node, "@name", "");
            String dbType = getNodeString(node, "jdiy:type", "");
            String dbDriver = getNodeString(node, "jdiy:driver", "");
            String dbUrl = getNodeString(node, "jdiy:url", "");
            String dbUid = getNodeString(node, "jdiy:uid", "");
            String dbPwd = getNodeString(node, "jdiy:pwd", "");
            // Without a maxed element the string ERROR is handed to DbEngine.
            String maxed = getNodeString(node, "jdiy:maxed", "ERROR");
            String dbHost = "127.0.0.1";
            String dbName = null;
            int dbPort = 0;
            if ("".equals(dbUrl)) {
                dbHost = getNodeString(node, "jdiy:host", "");
                dbName = getNodeString(node, "jdiy:name", "");
                Node nPort = node.selectSingleNode("jdiy:port");
                dbPort = nPort == null ? 0 : Integer.valueOf(nPort.getText().trim());
            }
            Node n = node.selectSingleNode("jdiy:maxPools");
            // A missing maxPools element gives 16; otherwise the text is parsed with 16 as its
            // fallback.
            int maxPools = n == null ? 16 : Txt.parseInt(n.getText().trim(), 16);

            DbEngine de = DbEngine.getInstance(connName, dbType, dbDriver,
                    dbUrl, dbUid, dbPwd, dbHost, dbPort, dbName, maxPools, maxed);

            // Without a default attribute the first database becomes default. With one, the first
            // database whose name equals it does, e.g. default b over a, b picks b. If no name
            // matches, defaultEngine stays null and getDao(null) throws.
            if (defaultEngine == null
                    && ((i == 0 && def == null) || (def != null && connName
                    .equals(def.getText())))) {
                defaultEngine = de;
            }
            // Entries sharing a name overwrite each other here, so the last one keeps the pool.
            connPools.put(connName, new ConnPool(de));
        }
    }

    private void processJDiyProperties(Document doc) {
        List<Node> jdProps = getNodeList(doc, "jdiy-properties/*");
        for (Node p : jdProps) {
            // Keys are element names; when an element repeats, the last one's trimmed text wins.
            jdProp.put(p.getName(), p.getText().trim());
        }

        // loginPath is defaulted first because loginPage falls back to it, e.g. neither set gives
        // both /jdiy-admin/.
        if (jdProp.get("loginPath") == null
                || "".equals(jdProp.get("loginPath")))
            jdProp.put("loginPath", "/jdiy-admin/");
        if (jdProp.get("loginPage") == null
                || "".equals(jdProp.get("loginPage")))
            jdProp.put("loginPage", jdProp.get("loginPath"));
    }

    private void processUserProperties(Document doc) {
        List<Node> uProps = getNodeList(doc, "user-properties/*");
        for (Node p : uProps) {
            // Each user property element must carry a name attribute; its trimmed value becomes
            // the key.
            userProp.put(p.selectSingleNode("@name").getText().trim(), p.getText().trim());
        }
    }

    private void processInterceptorAndAction(Document doc) {

        List<Node> ai = getNodeList(doc, "jdiy-interceptors/*");
        for (Node p : ai) {
            String cls = p.getText().trim();
            Class clazz;
            try {
                // Every interceptor class must load and implement JDiyInterceptor, or loading
                // stops with a config error naming the class.
                clazz = Class.forName(cls);
            } catch (ClassNotFoundException e) {
                throw new JDiyConfigException(Locale.DBG.getString("EE0046"), cls);
            }
            if (!JDiyInterceptor.class.isAssignableFrom(clazz))
                throw new JDiyConfigException(Locale.DBG.getString("EE0047"), cls);
            inters.add(clazz);
        }
        List<Node> ac = getNodeList(doc, "jdiy-actions/*");
        for (Node p : ac) {
            // Each action needs url, class and method attributes. Every matcher receives the same
            // interceptor list, in configuration order.
            String url = p.selectSingleNode("@url").getText();
            String cls = p.selectSingleNode("@class").getText();
            String mod = p.selectSingleNode("@method").getText();
            actions.add(new ActionMatcher(url, cls, mod, inters));
        }
    }

    private String getNodeString(Node node, String name, String def) {
        Node n = node.selectSingleNode(name);
        return n == null ? def : n.getText().trim();
    }

    private List<Node> getNodeList(Document doc, String nodeStr) {
        // Prefixes the root path and namespace, e.g. databases/jdiy:database becomes
        // //jdiy:jdiy-config/jdiy:databases/jdiy:database.
        return doc.selectNodes("//jdiy:jdiy-config/jdiy:" + nodeStr);
    }

    void release() {
        // Only Dao instances created through getDao are released; names never requested have none.
        for (Map.Entry<String,DaoImpl> stringDaoEntry : daoMap.entrySet()) {
            stringDaoEntry.getValue().release();
        }
    }

    private boolean showSql = false;

    private DbEngine defaultEngine;

    // Requests on several threads read and fill these two maps at once.
    private Map<String, DaoImpl> daoMap = new ConcurrentHashMap<>();

    /**
     * Written only while the constructor runs, then only read.
     */
    private Map<String, ConnPool> connPools = new HashMap<>();

    private Map<String, String> jdProp = new HashMap<>();

    private Map<String, String> userProp = new HashMap<>();

    /**
     * Filled by request threads in getActionEntity, hence the concurrent map; actions and inters
     * are fixed after construction.
     */
    private Map<String, ActionMapping> actionMap = new ConcurrentHashMap<>();
    private List<ActionMatcher> actions = new ArrayList<>();
    private List<Class<JDiyInterceptor>> inters = new ArrayList<>();

    /**
     * Set by visit(); getFreeTime subtracts it from the current time.
     */
    private long visitTime;

    private String rootPath;

    Map<String, Object> objectMap = new HashMap<>();//Web 对象缓存，如 freemarker.template.Configuration 的实例
    static final String OBJECT_freemarkerConfiguration = "freemarker.template.Configuration";
    static final Logger log = LoggerFactory.getLogger(JDiyContext.class);
}
