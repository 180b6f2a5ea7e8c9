/*
 * An action class whose three methods each answer one kind of test request through the App it
 * holds. hello fills the model map and names what renders. fail throws a framework exception for
 * the error page. info echoes what App reads from the query, variables, cookies and properties.
 * upload lists the files App stored from a multipart body.
 */
package org.wellenex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

import org.wellenex.core.ex.JDiyUnSupportException;

/**
 * Test fixture: an action class named in the tests' jdiy.xml.
 */
public class TestAction {
    /**
     * Taken once, when the action is constructed; each method reads the request and writes the
     * response through it.
     */
    private final App app = App.get();

    public String hello(Map<String, Object> map) {
        // With no name parameter the default applies, so WebAppTest sees "Hello world!" and, with
        // name=Bob, "Hello Bob!".
        map.put("name", app.get("name", "world"));
        return "hello";
    }

    /** Fails with a JDiyException of its own. */
    public void fail() {
        // WebAppTest expects this message in the title of the 500 error page.
        throw new org.wellenex.core.ex.JDiyFieldException("the action's own message");
    }

    /** Writes what App reads from the request, and sets or removes cookies and variables. */
    public void info() throws IOException {
        PrintWriter out = app.getResponse().getWriter();
        // Runs only when setVar has a non-empty value; without it, the variables and cookie set by
        // earlier requests stay as they were.
        if (!"".equals(app.get("setVar")))
            app.var("a", app.get("setVar")).var("b", "2").cookie("c", "cookie value");
        if (!"".equals(app.get("delVar"))) {
            // Both names in one string are cleared together; the next request then reads a and b
            // as empty and c as null.
            app.var("a, b", null);
            app.cookie("c", null);
        }
        // For ?n=5&m=1&m=2&s=&setVar=v1 this writes n=5;d=7;s=def;multi=[1,
        // 2];names=4;values=5+1++v1, with one value per name (m gives 1) and the empty s counted.
        out.print("n=" + app.getInt("n") + ";d=" + app.getInt("d", 7) + ";s=" + app.get("s", "def")
                + ";multi=" + java.util.Arrays.toString(app.getValues("m")) + ";names=" + Collections.list(app.getNames()).size()
                + ";values=" + String.join("+", app.getValues()) + ";a=" + app.var("a") + ";b=" + app.var("b")
                + ";c=" + app.cookie("c") + ";prop=" + app.getProp("site") + ";keep=" + app.getJDiyProp("varKeep")
                + ";real=" + new File(app.getRealPath("/")).isDirectory() + ";sign=" + app.getSign("x"));
    }

    /** Writes what App reads of an upload. */
    public void upload() throws IOException {
        PrintWriter out = app.getResponse().getWriter();
        try {
            // Called before listing names so that a request that is not multipart fails here and
            // the catch writes "refused: …".
            app.getFile("f1");
            for (String n : Collections.list(app.getFileNames())) {
                File f = app.getFile(n);
                // Writes one entry per stored file, e.g. f1=temp/a.txt|a.txt|text/plain|alpha; the
                // empty file field of the test is not listed.
                out.print(n + "=" + f.getParentFile().getName() + "/" + f.getName() + "|" + app.getClientFileName(n) + "|"
                        + app.getContentType(n) + "|" + new String(java.nio.file.Files.readAllBytes(f.toPath())) + ";");
            }
            // The query string's title wins over a same-named multipart field: the test sends t1
            // and t2 and reads t1.
            out.print("title=" + app.get("title"));
        } catch (JDiyUnSupportException e) {
            out.print("refused: " + e.getMessage());
        }
    }
}
