/*
 * Starts a fresh embedded web application for each test with WebApp, writing jdiy.xml from the DB
 * and ACTIONS fragments, then checks its answers over HTTP. The tests cover context loading and
 * reloading, actions behind the interceptor, the query-string guard, how App reads a request,
 * uploads, the editor's movie search and the console's login redirect. Each WebApp is closed by
 * try-with-resources, which stops its server.
 */
package org.wellenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class WebAppTest {
    /**
     * One SQLite database named main; WebApp replaces {db} with the path of the web.db it creates.
     */
    private static final String DB = "<databases>" + TestDb.database("main", "sqlite", "{db}", "") + "</databases>";
    private static final String ACTIONS = "<jdiy-interceptors><interceptor>org.wellenex.core.TestInterceptor</interceptor>"
            + "</jdiy-interceptors><jdiy-actions>"
            + "<action url=\"/hello.do\" class=\"org.wellenex.core.TestAction\" method=\"hello\"/>"
            + "<action url=\"/info/*\" class=\"org.wellenex.core.TestAction\" method=\"info\"/>"
            + "<action url=\"/upload.do\" class=\"org.wellenex.core.TestAction\" method=\"upload\"/>"
            + "<action url=\"/fail.do\" class=\"org.wellenex.core.TestAction\" method=\"fail\"/></jdiy-actions>";

    @Test
    public void startLoadsTheContextAndReloadsItAfterIdleTime() throws Exception {
        try (WebApp web = new WebApp(DB + "<jdiy-properties><keepActive>1</keepActive></jdiy-properties>")) {
            String appRoot = web.root.getAbsolutePath();
            assertTrue(web.get("/index.html").contains("jdiy-admin/"));
            // The context is registered under the web application's real path.
            ContextImpl first = App.contextMap.get(appRoot);
            assertNotNull(first);
            // the last visit was a minute ago
            java.lang.reflect.Field visit = ContextImpl.class.getDeclaredField("visitTime");
            visit.setAccessible(true);
            // Moving visitTime back 61000 ms makes the context count as idle under keepActive 1.
            visit.setLong(first, System.currentTimeMillis() - 61000);
            // Removal happens in the background, so this polls up to 50 × 100 ms = 5 s.
            for (int i = 0; i < 50 && App.contextMap.containsKey(appRoot); i++)
                Thread.sleep(100);
            assertFalse("idle context destroyed", App.contextMap.containsKey(appRoot));
            web.get("/index.html");
            assertEquals(200, web.status);
            // The next request after removal loads a new context rather than reviving the old one.
            assertNotSame(first, App.contextMap.get(appRoot));
        }
    }

    @Test
    public void actionsRunBehindInterceptorsAndRenderTemplates() throws Exception {
        try (WebApp web = new WebApp(DB + ACTIONS)) {
            assertEquals("Hello Bob!", web.get("/hello.do?name=Bob").trim());
            assertEquals("Hello world!", web.get("/hello.do").trim());
            // The interceptor writes "stopped" and returns false, so hello never renders.
            assertEquals("stopped", web.get("/hello.do?stop=1"));
            assertTrue(web.get("/index.html").contains("jdiy-admin/"));
            web.get("/nothing.html");
            assertEquals(404, web.status);
            // The error page escapes the apostrophe of the message as &apos;.
            assertTrue(web.get("/fail.do").contains("<title>Error 500 org.wellenex.core.ex.JDiyFieldException: the action&apos;s own message</title>"));
        }
    }

    @Test
    public void queryStringGuardRefusesOrAnswersPerTips() throws Exception {
        // Paths under /open/ skip the injection check, so the same query there reaches the missing
        // file and gets 404.
        try (WebApp web = new WebApp(DB + "<jdiy-properties><inject-uncheck>/open/</inject-uncheck></jdiy-properties>")) {
            // Without inject-tips, a query holding "and 1=1" is refused with status 500.
            web.get("/index.html?id=1%20and%201=1");
            assertEquals(500, web.status);
            web.get("/index.html?id=5");
            assertEquals(200, web.status);
            web.get("/open/x.html?id=1%20and%201=1");
            assertEquals(404, web.status);
        }
        // TEXT answers with the given text and FILE with the named page. rss-uncheck "/" with
        // rss-check /index.html checks only index.html for markup, so other.html passes on to 404.
        try (WebApp web = new WebApp(DB + "<jdiy-properties><rss-tips>TEXT:refused</rss-tips>"
                + "<inject-tips>FILE:/index.html</inject-tips><rss-uncheck>/</rss-uncheck><rss-check>/index.html</rss-check>"
                + "</jdiy-properties>")) {
            assertEquals("refused", web.get("/index.html?q=%3Cb%3E"));
            assertTrue(web.get("/other.html?id=1%20or%201=1").contains("jdiy-admin/"));
            web.get("/other.html?q=%3Cb%3E");
            assertEquals(404, web.status);
        }
    }

    @Test
    public void appReadsParametersCookiesVariablesAndProperties() throws Exception {
        String props = "<user-properties><property name=\"site\">demo</property></user-properties>";
        try (WebApp web = new WebApp(DB + ACTIONS + "<jdiy-properties><varKeep>both</varKeep></jdiy-properties>" + props)) {
            String r = web.get("/info/x?n=5&m=1&m=2&s=&setVar=v1");
            // names=4 counts n, m, s and setVar; values joins the first value of each, the empty s
            // giving "++".
            assertTrue(r, r.startsWith("n=5;d=7;s=def;multi=[1, 2];names=4;values=5+1++v1;"));
            r = web.get("/info/x");
            // A request without parameters still sees the variables and cookie set by the one
            // before.
            assertTrue(r, r.contains(";a=v1;b=2;c=cookie value;prop=demo;keep=both;real=true;sign="));
            String sign = r.substring(r.indexOf("sign=") + 5);
            assertEquals(32, sign.length());
            web.get("/info/x?delVar=1");
            assertTrue(web.get("/info/x").contains(";a=;b=;c=null;"));
        }
        // With varKeep cookie, the variable a is held as a client cookie, which the test finds in
        // the CookieManager.
        try (WebApp web = new WebApp(DB + ACTIONS + "<jdiy-properties><varKeep>cookie</varKeep></jdiy-properties>")) {
            web.get("/info/x?setVar=v2");
            java.net.CookieManager cm = (java.net.CookieManager) java.net.CookieHandler.getDefault();
            assertTrue(cm.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("a")));
            assertTrue(web.get("/info/x").contains(";a=v2;b=2;"));
        }
    }

    @Test
    public void uploadsLandInTempWithinTheLimit() throws Exception {
        String boundary = "----jdiy";
        String type = "multipart/form-data; boundary=" + boundary;
        try (WebApp web = new WebApp(DB + ACTIONS + "<jdiy-properties><globalUploadLimit>1</globalUploadLimit></jdiy-properties>")) {
            // The field named empty has no file name and no content.
            String r = web.post("/upload.do?title=t1", type,
                    WebApp.multipart(boundary, "f1", "file:a.txt:alpha", "title", "t2", "empty", "file::"));
            assertEquals("f1=temp/a.txt|a.txt|text/plain|alpha;title=t1", r);
            assertTrue(new File(web.root, "JDiy_data/temp/a.txt").isFile());
            char[] big = new char[1100 * 1024];
            Arrays.fill(big, 'x');
            // 1100 × 1024 = 1,126,400 bytes exceeds the limit of 1, so the request fails and no
            // file is left in temp.
            web.post("/upload.do", type, WebApp.multipart(boundary, "f1", "file:big.txt:" + new String(big)));
            assertEquals(500, web.status);
            assertFalse(new File(web.root, "JDiy_data/temp/big.txt").exists());
            r = web.post("/upload.do", "application/x-www-form-urlencoded", "title=t".getBytes());
            assertTrue(r, r.startsWith("refused: ") && r.contains("multipart"));
        }
        try (WebApp web = new WebApp(DB + ACTIONS + "<jdiy-properties><renameUploadFile>true</renameUploadFile></jdiy-properties>")) {
            String r = web.post("/upload.do", type, WebApp.multipart(boundary, "f1", "file:b.txt:beta"));
            // The stored name becomes ten lowercase letters or digits with the original extension,
            // while the client name stays b.txt.
            assertTrue(r, r.matches("f1=temp/[0-9a-z]{10}\\.txt\\|b\\.txt\\|text/plain\\|beta;title="));
        }
    }

    @Test
    public void editorMovieSearchAsksTheVideoStandIn() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port for the child process.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // the stand-in, started as README says; the proxy settings point the search's fixed address at it
        Process video = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/video/VideoSearch.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // These system properties send the search's HTTP requests to the local process. The
        // finally block clears them so that later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try (WebApp web = new WebApp(DB)) {
            // Blocks until the process prints its first line, which must name the port, so the
            // search runs only after it listens.
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(video.getInputStream())).readLine().contains(":" + port));
            String r = web.get("/jdiy-admin/~.jd?~=getMovie@Jde&videoType=2&searchKey=piano");
            assertTrue(r, r.contains("\"totalCount\":1") && r.contains("\"title\":\"Piano and violin\""));
            assertTrue(web.get("/jdiy-admin/~.jd?~=getMovie@Jde&videoType=0&searchKey=opera").endsWith("\"totalCount\":0},\"results\":[]}"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            video.destroy();
        }
    }

    @Test
    public void consoleWithoutLoginSendsTheBrowserToTheLoginPage() throws Exception {
        try (WebApp web = new WebApp(DB)) {
            // Without a login, a console method answers only a script that sends the top frame to
            // the login page with s=timeout.
            assertEquals("<script type=\"text/javascript\">top.location.href='/jdiy-admin/?s=timeout';</script>",
                    web.get("/jdiy-admin/~.jd?~=about@Sys"));
        }
    }
}
