package org.wellenex.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helper: makes a SQLite database and a jdiy.xml in a temporary folder, and loads them through ContextImpl.
 */
final class TestDb {
    static final String NS = "<jdiy-config xmlns=\"http://www.wellenex.org\">";

    private TestDb() {
    }

    static File newRoot() throws IOException {
        return Files.createTempDirectory("jdiy").toFile();
    }

    /** Creates a SQLite file in root and runs the statements on it. */
    static String sqlite(File root, String name, String... sql) throws SQLException {
        String path = new File(root, name).getAbsolutePath();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path); Statement s = c.createStatement()) {
            for (String q : sql)
                s.executeUpdate(q);
        }
        return path;
    }

    /** Writes jdiy.xml in root with the given body inside jdiy-config, and loads it. */
    static ContextImpl context(File root, String body) throws IOException {
        File xml = new File(root, "jdiy.xml");
        Files.write(xml.toPath(), (NS + body + "</jdiy-config>").getBytes(StandardCharsets.UTF_8));
        return new ContextImpl(xml.toURI().toURL(), root.getAbsolutePath());
    }

    static String database(String name, String type, String url, String extra) {
        return "<database name=\"" + name + "\"><type>" + type + "</type><url>" + url + "</url>" + extra + "</database>";
    }
}
