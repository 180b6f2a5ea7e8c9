package org.wellenex.core;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellenex.core.ex.JDiyUnSupportException;
import org.wellenex.core.res.Locale;
import org.wellenex.http.JDiyRequest;
import org.wellenex.util.Sec;
import org.wellenex.util.Txt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据访问、web环境实用方法。如果有App环境，then Dao！
 * 通过App实例，执行 JDiy 的 Dao 操作、文件上传及参数、Cookie、Session 的读取。
 *
 */
public class App extends JDiyContext {
    /**
     * Returns the App bound to the current thread through localContext, or null when none has been
     * set on this thread.
     */
    public static App get() {
        return localContext.get();
    }

    /**
     * 获取 Dao 实例。这个 App 是带有 Web 环境 的。
     *
     * @return Dao 实例
     */
    @Override
    public Dao getDao() {
        // A null name means the default connection.
        return getDao(null);
    }

    /**
     * 获取一个 Dao 实例。这个 App 是带有 Web 环境 的。
     *
     * @param connName 数据库连接表的名字
     * @return Dao 实例
     */
    @Override
    public synchronized Dao getDao(String connName) {
        // The Dao comes from the Context of this web application, which creates it on first use
        // for each connection name and reuses it afterwards.
        return getContext().getDao(connName);
    }

    /**
     * 获取request中的int参数，若无则返回int值 0
     *
     * @param name 名字
     * @return int值
     */
    public int getInt(String name) {
        return getInt(name, 0);
    }

    /**
     * 获取request中的int参数，若无则返回默认值n
     *
     * @param name 名字
     * @param defNum 默认数值
     * @return int值
     */

    public int getInt(String name, int defNum) {
        return Txt.parseInt(this.getParameter(name), defNum);
    }

    /**
     * 获取request中的String参数，若无则返回空串""
     *
     * @param name 参数名称
     * @return 参数的值
     */
    public String get(String name) {
        return get(name,"");
    }

    /**
     * 获取request中的String参数，若无则返回默认值str
     *
     * @param name 参数名称
     * @param defStr 默认值
     * @return 参数的值
     */
    public String get(String name, String defStr) {
        String s = getParameter(name);
        // An empty string counts as absent, so a submitted but blank field also yields defStr.
        return s != null && !"".equals(s) ? s : defStr;
    }

    /**
     * 获取request中的String多值参数
     *
     * @param name 参数名称
     * @return 参数值
     */
    public String[] getValues(String name) {
        return getParameterValues(name);
    }

    /**
     * 上传表单存在文件时，获取指定名称上输入的文件。否则将抛出异常
     *
     * @param name
     *            文件输入框的名称
     * @return 上传的文件，这个文件已经存在于 JDiy 服务器上。
     */
    public File getFile(String name) {
        // Only multipart requests carry files; the constructor builds the upload-aware JDiyRequest
        // only for them.
        if (!request.isMultipart())
            throw new JDiyUnSupportException(Locale.DBG.getString("EE0012"));
        return request.getFile(name);
    }

    /**
     * 获取所有的 Request 中的 name 键。
     *
     * @return Enumeration of name
     */
    public Enumeration<String> getNames() {
        return request.getParameterNames();
    }

    /**
     * 获取所有的 Request 中的 value 值。
     *
     * @return String Object[] as values
     */
    public String[] getValues() {
        Enumeration<String> names = getNames();

        if (names == null)
            return new String[0];

        ArrayList<String> al = new ArrayList<>();
        while (names.hasMoreElements()) {
            // Each name contributes one entry through get(), so blank values appear as "" and the
            // array has as many entries as there are names.
            al.add(get(names.nextElement()));
        }

        return al.toArray(new String[al.size()]);
    }

    /**
     * 获取传上来的所有文件的名字。
     *
     * @return 上传的所有文件的名字。
     */
    public Enumeration<String> getFileNames() {
        if (! request.isMultipart())
            throw new JDiyUnSupportException(Locale.DBG.getString("EE0012"));

        return request.getFileNames();
    }

    /**
     * 获取指定文件名控件上传的文件，在客户端的文件名。
     *
     * @param name 控件名
     * @return 上传的文件名
     */
    public String getClientFileName(String name) {
        if (! request.isMultipart())
            throw new JDiyUnSupportException(Locale.DBG.getString("EE0012"));
        return request.getOriginalFileName(name);
    }

    /**
     * 获取上传文件的类型。
     *
     * @param name 上传的文件名
     * @return 指定上传的文件的文件的类型
     */
    public String getContentType(String name) {
        if (! request.isMultipart())
            throw new JDiyUnSupportException(Locale.DBG.getString("EE0012"));
        return request.getContentType(name);
    }

    /**
     * 从当前的Cookie或Session中获取变量的值。依据 JDiy 配置属性 varKeep 的设置。
     *
     * @param name
     *            变量名
     * @return 变量值
     */
    public String var(String name) {
        // varKeep defaults to "session" and is matched case-insensitively; "both" reads the
        // session first and uses the cookie only when the session has nothing.
        String rtn = null, varKeep = getJDiyProp("varKeep");
        if (varKeep == null)
            varKeep = "session";
        else
            varKeep = varKeep.toLowerCase();
        if ("session".equals(varKeep) || "both".equals(varKeep))
            rtn = (String) getRequest().getSession().getAttribute(name);
        if (rtn != null)
            return rtn;
        if ("cookie".equals(varKeep) || "both".equals(varKeep))
            rtn = cookie(name);
        // Never returns null; a missing variable gives "".
        return rtn == null ? "" : rtn;
    }

    /**
     * 将变量放置到 Cookie 或Session中。依据JDiy 配置属性 varKeep 的设置。
     *
     * @param name
     *            需要设置的变量名 <br>
     *            value 值。如果为 null 则表示删除
     * @return 返回当前的App
     */
    public App var(String name, String value) {
        String varKeep = getJDiyProp("varKeep");
        if (varKeep == null) {
            varKeep = "session";
        } else {
            varKeep = varKeep.toLowerCase();
        }

        // A null value means removal rather than storing null.
        if (value != null) {
            if (varKeep.equals("session") || varKeep.equals("both")) {
                getRequest().getSession().setAttribute(name, value);
            }
            if (varKeep.equals("cookie") || varKeep.equals("both")) {
                // Without a parsable varExpires the cookie gets -1, so it lasts only for the
                // browser session.
                cookie(name, value, Txt.parseInt(getJDiyProp("varExpires"), -1));
            }
        } else {
            if (varKeep.equals("session") || varKeep.equals("both")) {
                // On removal the name may list several variables, e.g. "a, b" removes a and b,
                // because spaces are stripped before splitting on commas.
                if (name.contains(",")) {
                    for (String aNa : Txt.split(name.replaceAll(" ", ""), ",")) {
                        getRequest().getSession().removeAttribute(aNa);
                    }
                } else {
                    getRequest().getSession().removeAttribute(name);
                }
            }
            if (varKeep.equals("cookie") || varKeep.equals("both")) {
                if (name.contains(",")) {
                    for (String aNa : Txt.split(name.replaceAll(" ", ""), ",")) {
                        cookie(aNa, null);
                    }
                } else {
                    cookie(name, null);
                }
            }
        }
        return this;
    }

    /**
     * 获取 Cookie
     *
     * @param name
     *            cookie的名字
     * @return cookie的值，如果没有则是 null
     */
    public String cookie(String name) {
        Cookie[] c = getRequest().getCookies();
        if (c == null) {
            return null;
        }
        // Only the first cookie with this name is considered; a value that fails URL decoding
        // yields null.
        for (Cookie aC : c) {
            if (aC.getName().equals(name)) {
                try {
                    // Decoded as UTF-8 to match the encoding used when the cookie is written.
                    return aC.getValue() == null ? null : URLDecoder.decode(aC.getValue(), "utf-8");
                } catch (Exception ignored) {
                }
                break;
            }
        }
        return null;
    }

    /**
     * 设置 Cookie
     *
     * @param name
     *            Cookie的名字
     * @param value
     *            Cookie 的值
     *            当 value 为 null 时，则删除name的 cookie <br>
     * @return 返回当前的APP
     */
    public App cookie(String name, String value) {
        return cookie(name, value, -1);
    }

    /**
     * 设置 Cookie
     *
     * @param name Cookie的名字
     * @param value Cookie 的值，为 null 时删除该 cookie
     * @param maxAge cookie的生存期
     * @return 返回当前 APP
     */
    public App cookie(String name, String value, int maxAge) {
        // A null name is ignored and nothing is written.
        if (name == null) {
            return this;
        }
        if (value == null) {
            // Deletion works only on a cookie the browser sent with this request; otherwise
            // nothing is written.
            Cookie[] c = getRequest().getCookies();
            if (c == null) {
                return this;
            }
            for (Cookie aC : c) {
                if (name.equals(aC.getName())) {
                    aC.setMaxAge(0);
                    // The expiring copy uses the same path that cookies are written with, so the
                    // browser replaces the stored one.
                    aC.setPath(contextPath + "/");
                    getResponse().addCookie(aC);
                    return this;
                }
            }
            return this;

        }

        try {
            // URL-encoding as UTF-8 keeps non-ASCII characters and separators out of the raw
            // cookie value.
            Cookie c = new Cookie(name, URLEncoder.encode(value, "utf-8"));
            // maxAge 0 becomes -1 here, so this method never deletes through maxAge; only a null
            // value deletes.
            c.setMaxAge(maxAge == 0 ? -1 : maxAge);
            c.setPath(contextPath + "/");
            getResponse().addCookie(c);
        } catch (UnsupportedEncodingException ignored) {
        }
        return this;
    }

    /**
     * 获取 jdiy.xml 中 jdiy-property 的值
     *
     * @param name
     *            属性名称
     * @return 属性值
     */
    @Override
    public String getJDiyProp(String name) {
        return getContext().getJDiyProp(name);
    }

    /**
     * 获取 jdiy.xml 中 user-property 的值
     *
     * @param name
     *            属性的名称
     * @return 属性值
     */
    @Override
    public String getProp(String name) {
        return getContext().getProp(name);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * 获取当前 Web 的 ContextPath
     *
     * @return ContextPath
     */
    public String getContextPath() {
        return contextPath;
    }

    /**
     * 获取绝对地址
     *
     * @param path
     *            相对地址
     * @return 绝对地址
     */
    public String getRealPath(String path) {
        // getSession() creates a session when the request has none.
        return request.getSession().getServletContext().getRealPath(path);
    }

    public String getSign(String name) {
        // The result depends only on the name and the real path of the deployment, so it is the
        // same across requests and differs between deployments.
        return Sec.MD5Encrypt((name + "@" + getRequest().getSession().getServletContext().getRealPath("")).toUpperCase(), 32);
    }

    App(HttpServletRequest request, ServletResponse response, String contextPath) throws IOException {
        this.response = (HttpServletResponse) response;
        this.contextPath = contextPath;

        String type = request.getHeader("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            // Stored in the session before the body is parsed by JDiyRequest.
            request.getSession().setAttribute("JDiy_uploadTime", System.currentTimeMillis());
            request.getSession().setAttribute("JDiy_uploadTotal", request.getContentLength());
            // Looked up by the same real-path key as getContext(); an unregistered context makes c
            // null here.
            Context c = contextMap.get(request.getSession().getServletContext().getRealPath(""));
            String tmp = c.getDataPath() + File.separator + "temp";
            String lm = c.getJDiyProp("globalUploadLimit");
            // The limit is in KB: the configured value in MB times 1024, e.g. 5 gives 5120; without
            // globalUploadLimit it is 20 MB.
            int limit = (lm == null ? 20 : Integer.valueOf(lm)) * 1024;
            (new File(tmp)).mkdirs();
            // Uploads are renamed only when renameUploadFile is exactly "true".
            this.request = new JDiyRequest(request, tmp, limit, "utf-8", "true".equals(c.getJDiyProp("renameUploadFile")));
        } else
            this.request = new JDiyRequest(request, "utf-8");
    }

    private String getParameter(String name) {
        return request.getParameter(name);
    }

    private String[] getParameterValues(String name) {
        return request.getParameterValues(name);
    }

    Context getContext() {
        // One Context per deployment, keyed by the real path of the web application root.
        return contextMap.get((request.getSession().getServletContext().getRealPath("")));
    }

    private JDiyRequest request;
    private HttpServletResponse response;
    private String contextPath;

    // 下列元素为静态的类属性
    static ThreadLocal<App> localContext = new ThreadLocal<>();
    /**
     * Keyed by the real path of each web application root, the same key used in the constructor
     * and getContext().
     */
    static Map<String, ContextImpl> contextMap = new HashMap<>();
    public static final String NAME = "JDiy";
    public static final String VERSION = "2.6.2";
    private static final Logger log = LoggerFactory.getLogger(JDiyContext.class);
}
