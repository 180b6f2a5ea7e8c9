package org.wellenex.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs a copy of the web application folder (its web.xml registers JDiyLoadFilter) in an embedded Jetty,
 * with a jdiy.xml the test writes to WEB-INF/classes, and speaks HTTP to it keeping cookies.
 */
final class WebApp implements AutoCloseable {
    static final String BOUNDARY = "----jdiy";
    final File root;
    private final Server server;
    final int port;
    int status;
    String contentType;
    /** The Referer header sent, as a browser on a console page does; null sends none. */
    String referer;

    /** @param jdiyBody what goes inside jdiy-config; {db} stands for the path of an empty SQLite database */
    WebApp(String jdiyBody, String... sql) throws Exception {
        root = TestDb.newRoot();
        Path src = Paths.get("src/main/webapp");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = root.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File classes = new File(root, "WEB-INF/classes");
        classes.mkdirs();
        String db = TestDb.sqlite(root, "web.db", sql);
        Files.write(new File(classes, "jdiy.xml").toPath(),
                (TestDb.NS + jdiyBody.replace("{db}", db) + "</jdiy-config>").getBytes(StandardCharsets.UTF_8));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext ctx = new WebAppContext(root.getAbsolutePath(), "/");
        ctx.setParentLoaderPriority(true);
        server.setHandler(ctx);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        referer = "http://127.0.0.1:" + port + "/jdiy-admin/";
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /** The statements of the shipped console script, jdiy.sql. */
    static String[] seed() throws IOException {
        String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/jdiy.sql")), StandardCharsets.UTF_8);
        return sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n");
    }

    /** Logs in to the console (varKeep must be cookie, so that the captcha's MD5 reaches the client). */
    String login(String uid, String pwd) throws IOException {
        return login(uid, pwd, captcha());
    }

    String login(String uid, String pwd, String code) throws IOException {
        return post("/jdiy-admin/~.jd?~=managementLogin@Public", "application/x-www-form-urlencoded",
                ("uid=" + uid + "&pwd=" + pwd + "&yzm=" + code).getBytes(StandardCharsets.UTF_8));
    }

    /** Fetches a captcha image and reads its code off the cookie. */
    String captcha() throws IOException {
        get("/jdiy-admin/~.jd?~=yzm@Public");
        String vc = cookie("_JDiy_vc"), code = "";
        for (int i = 1000; i <= 9999 && code.isEmpty(); i++)
            if (org.wellenex.util.Sec.MD5Encrypt(String.valueOf(i), 16).equals(vc))
                code = String.valueOf(i);
        return code;
    }

    String cookie(String name) throws IOException {
        for (java.net.HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
            if (c.getName().equals(name))
                return java.net.URLDecoder.decode(c.getValue(), "utf-8");
        return null;
    }

    String get(String path) throws IOException {
        return send(path, null, null);
    }

    String post(String path, String contentType, byte[] body) throws IOException {
        return send(path, contentType, body);
    }

    /**
     * A multipart body: pairs of name and value; a value of the form "file:name:content" is a text file, and a value of
     * the form "path:name:file path" a file read from disk.
     */
    static byte[] multipart(String boundary, String... pairs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            String v = pairs[i + 1], head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + '"';
            byte[] body;
            if (v.startsWith("file:") || v.startsWith("path:")) {
                String[] f = v.split(":", 3);
                head += "; filename=\"" + f[1] + "\"\r\nContent-Type: " + (v.startsWith("file:") ? "text/plain" : "image/png");
                body = v.startsWith("file:") ? f[2].getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Paths.get(f[2]));
            } else
                body = v.getBytes(StandardCharsets.UTF_8);
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private String send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (referer != null)
            c.setRequestProperty("Referer", referer);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        status = c.getResponseCode();
        contentType = c.getContentType();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null)
            try (InputStream i = in) {
                byte[] buf = new byte[4096];
                for (int n; (n = i.read(buf)) != -1;)
                    b.write(buf, 0, n);
            }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    void sql(String q) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + root + "/web.db"); Statement s = c.createStatement()) {
            s.executeUpdate(q);
        }
    }

    static String hidden(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    /** Posts an input form page's save: its hidden fields and the given fields, multipart as the browser does. */
    String save(String page, String... pairs) throws Exception {
        List<String> all = new ArrayList<>();
        for (String n : new String[] { "__JDiy_Table__", "__JDiy_Pk__", "__JDiy_Id__", "__JDiy_Px__", "__JDiy_Jump__", "isc" })
            if (hidden(page, n) != null)
                all.addAll(Arrays.asList(n, hidden(page, n)));
        all.addAll(Arrays.asList(pairs));
        return post("/jdiy-admin/~.jd?~=doSave@Update", "multipart/form-data; boundary=" + BOUNDARY,
                multipart(BOUNDARY, all.toArray(new String[0])));
    }

    /** Posts form fields (name, value pairs) to a console method. */
    String form(String method, String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], "utf-8"));
        return post("/jdiy-admin/~.jd?~=" + method, "application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    String page(String query) throws Exception {
        String p = get("/jdiy-admin/~.jd?~=" + query);
        assertEquals(p, 200, status);
        return p;
    }

    /** The encrypted record id of a configuration page's save form. */
    static String saveId(String page) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"__JDiy_Id__\" value=\"([0-9a-f]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    String count(String table, String filter) throws Exception {
        return one("SELECT COUNT(*) FROM " + table + " WHERE " + filter);
    }

    /** The first column of the first row of a query on the web application's database, null without a row. */
    String one(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + root + "/web.db"); Statement s = c.createStatement()) {
            java.sql.ResultSet r = s.executeQuery(sql);
            return r.next() ? r.getString(1) : null;
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
