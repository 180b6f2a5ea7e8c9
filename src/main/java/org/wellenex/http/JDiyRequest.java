/*
 * Wraps a servlet request so callers read parameters the same way whether or not the body is
 * multipart. The plain constructor only sets a default character encoding and passes everything to
 * the wrapped request. The multipart constructor parses the body once: it writes each uploaded
 * file to the save directory and collects form fields into params. After that, the parameter
 * overrides answer from params, and the file getters answer from the three maps, all keyed by the
 * input's field name.
 */
package org.wellenex.http;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.wellenex.core.Rs;

/**
 * JDiy 的请求：普通请求原样使用；multipart 请求的文件保存到上传临时目录，表单域与查询串参数一同经
 * getParameter 等方法读取。
 */
public class JDiyRequest extends HttpServletRequestWrapper {
    /**
     * Set by whichever constructor ran; every parameter override branches on it.
     */
    private final boolean multipart;
    /**
     * Values per field in arrival order: first the wrapped request's own parameters, then each
     * multipart form field appended to its list.
     */
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, String> fileNames = new LinkedHashMap<>();
    private final Map<String, String> contentTypes = new LinkedHashMap<>();

    /**
     * 解析 multipart 请求。
     *
     * @param saveDir  文件保存目录
     * @param limit    请求体的大小上限（KB），超过时抛出 IOException
     * @param encoding 表单域的字符编码
     * @param rename   为 true 时文件以新名字保存（保留扩展名），否则用客户端的文件名
     */
    public JDiyRequest(HttpServletRequest req, String saveDir, int limit, String encoding, boolean rename)
            throws IOException {
        super(req);
        multipart = true;
        // The values are copied into mutable lists so that form fields of the same name can be
        // appended after them.
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
            params.put(e.getKey(), new ArrayList<>(Arrays.asList(e.getValue())));
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding(encoding);
        // The limit is given in KB, and multiplying by 1024L keeps the product a long; for
        // example, 2048 gives 2097152 bytes with no int overflow.
        upload.setSizeMax(limit * 1024L);
        try {
            for (FileItem item : upload.parseRequest(req)) {
                String name = item.getFieldName();
                if (item.isFormField()) {
                    params.computeIfAbsent(name, k -> new ArrayList<>()).add(item.getString(encoding));
                    continue;
                }
                // A browser may send a full client path; turning backslashes into slashes before
                // getName keeps only the last segment, so C:\dir\a.png becomes a.png.
                String client = new File(item.getName().replace('\\', '/')).getName();
                // An empty name means the file input was left blank, so nothing is saved or
                // recorded for it.
                if (client.isEmpty())
                    continue;
                int dot = client.lastIndexOf('.');
                // With rename, the name is Rs.newId() plus the text from the last dot, so a.b.png
                // keeps .png and a name with no dot gets no extension. Without rename, the
                // client's name is used as is.
                File f = new File(saveDir, rename ? Rs.newId() + (dot == -1 ? "" : client.substring(dot)) : client);
                item.write(f);
                // Frees the item's temporary storage once its content has been written to f.
                item.delete();
                // A later file with the same field name replaces the earlier entry in all three
                // maps.
                files.put(name, f);
                fileNames.put(name, client);
                contentTypes.put(name, item.getContentType());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public JDiyRequest(HttpServletRequest req, String encoding) throws IOException {
        super(req);
        multipart = false;
        // An encoding the request already carries is kept.
        if (req.getCharacterEncoding() == null)
            req.setCharacterEncoding(encoding);
    }

    public boolean isMultipart() {
        return multipart;
    }

    /**
     * 指定文件框上传的文件，没有时为 null
     */
    public File getFile(String inputName) {
        return files.get(inputName);
    }

    /**
     * 上传了文件的文件框名称
     */
    public Enumeration<String> getFileNames() {
        return Collections.enumeration(files.keySet());
    }

    /**
     * 文件在客户端的文件名
     */
    public String getOriginalFileName(String inputName) {
        return fileNames.get(inputName);
    }

    /**
     * 上传文件的类型
     */
    public String getContentType(String inputName) {
        return contentTypes.get(inputName);
    }

    @Override
    public String getParameter(String name) {
        if (!multipart)
            return super.getParameter(name);
        List<String> v = params.get(name);
        // A field that is present but has no values gives null, the same as an absent field.
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    @Override
    public String[] getParameterValues(String name) {
        if (!multipart)
            return super.getParameterValues(name);
        List<String> v = params.get(name);
        return v == null ? null : v.toArray(new String[v.size()]);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return multipart ? Collections.enumeration(params.keySet()) : super.getParameterNames();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (!multipart)
            return super.getParameterMap();
        // A new map is built on each call, so changes made to it do not reach params.
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String n : params.keySet())
            m.put(n, getParameterValues(n));
        return m;
    }
}
