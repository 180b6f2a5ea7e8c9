/*
 * Holds a URL string that set rewrites in place, so calls can be chained. download and getHtml
 * open the current URL and read it to the end.
 */
package org.wellenex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 网址：设置查询参数，下载到文件，读取网页文本。
 */
public class Url {
    private String url;

    public Url(String url) {
        this.url = url;
    }

    /**
     * 设置查询参数，已有同名参数时替换它
     */
    public Url set(String param, String value) {
        String v;
        try {
            v = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The fragment is cut off first and appended again at the end, so the query is edited in
        // front of it.
        int hash = url.indexOf('#');
        String frag = hash == -1 ? "" : url.substring(hash);
        String base = hash == -1 ? url : url.substring(0, hash);
        int q = base.indexOf('?');
        StringBuilder sb = new StringBuilder(q == -1 ? base : base.substring(0, q)).append('?');
        if (q != -1)
            for (String pair : Txt.split(base.substring(q + 1), "&"))
                if (!pair.isEmpty() && !pair.equals(param) && !pair.startsWith(param + "="))
                    sb.append(pair).append('&');
        url = sb.append(param).append('=').append(v).append(frag).toString();
        return this;
    }

    /**
     * 下载到文件 f
     */
    public void download(File f) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Parent directories are created only after the stream has opened, so a failed
            // connection creates nothing.
            f.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 读取网页文本（UTF-8）
     */
    public String getHtml() throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;)
                out.write(buf, 0, n);
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return url;
    }
}
