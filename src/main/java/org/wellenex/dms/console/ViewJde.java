/*
 * Serves the rich-text editor's requests for single-image, scrawl and attachment uploads, an image
 * listing, remote image capture and a video search relay, and each one prints its reply straight
 * to the response. Upload handlers first set the shared savePath and allowFiles fields, then call
 * upload() or uploadBase64(). Those store the file under JDiy_data/editor/<savePath>/ and leave
 * the outcome in the url, fileName, type, originalName, title and state fields, which the handler
 * then prints. checkFileType and getFiles read allowFiles, so it must be assigned before they run.
 * Lists of URLs travel as one string joined by the marker ue_separate_ue.
 */
package org.wellenex.dms.console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.wellenex.util.Fs;
import org.wellenex.util.Url;

import java.util.Base64;

/**
 * DMS 编辑器视图层 <br>
 */
public class ViewJde extends AbstractView {

    /**
     * Path relative to the web root, set by upload() and uploadBase64(); handlers put the context
     * path in front of it when replying.
     */
    private String url = ""; // 返回的地址

    private String fileName = ""; // 新文件名

    /**
     * Holds one of the errorInfo values after an upload; if a multipart request carries no file
     * field at all, upload() leaves it unchanged.
     */
    private String state = ""; // 上传状态，上传成功时的默认值是SUCCESS

    private String type = ""; // 文件类型

    private String originalName = ""; // 原始文件名

    private String title = ""; // 文件描述

    /**
     * Subfolder under JDiy_data/editor/, formed as images/ or attachment/ followed by the year and
     * month in yyyy-MM form.
     */
    private String savePath; // 保存路径

    /**
     * Lower-case extensions with their leading dot; checkFileType matches them against the end of
     * the lower-cased name, so this must be set before any check.
     */
    private String[] allowFiles; // 允许的文件格式

    /**
     * Maps status keys to the text placed into state; only the SUCCESS entry equals its own key,
     * the others are messages shown to the user.
     */
    private HashMap<String, String> errorInfo = new HashMap<String, String>(); // 上传错误信息

    public ViewJde() {
        errorInfo.put("SUCCESS", "SUCCESS"); // 默认成功
        errorInfo.put("NOFILE", "未包含文件上传域");
        errorInfo.put("TYPE", "不允许的文件格式");
        errorInfo.put("SIZE", "文件大小超出限制");
        errorInfo.put("ENTYPE", "请求类型ENTYPE错误");
        errorInfo.put("REQUEST", "上传请求异常");
        errorInfo.put("IO", "IO异常");
        errorInfo.put("DIR", "目录创建失败");
        errorInfo.put("UNKNOWN", "未知错误");
    }

    /**
     * 编辑器单图上传
     */
    public void imageUp() throws IOException {
        savePath = "images/" + new SimpleDateFormat("yyyy-MM").format(new Date());
        allowFiles = new String[]{".gif", ".png", ".jpg", ".jpeg", ".bmp"};
        upload();
        // The reply is built by concatenation inside single quotes; jsStr is applied to the
        // client-supplied name and title, while url and state go in as they stand.
        response.getWriter().print("{'original':'" + jsStr(originalName) + "','url':'" + app.getContextPath() + "/" + url
                + "','title':'"
                + jsStr(title) + "','state':'" + state + "'}");
    }

    /**
     * 编辑器 涂鸦上传
     */
    public void drawUp() throws IOException {
        // action=tmpImg means a multipart temporary image, answered by a script calling
        // parent.ue_callback; any other value reads base64 data from the content parameter and
        // answers with an object literal.
        String param = app.get("action");
        savePath = "images/" + new SimpleDateFormat("yyyy-MM").format(new Date());
        allowFiles = new String[]{".gif", ".png", ".jpg", ".jpeg", ".bmp"};
        if (param.equals("tmpImg")) {
            upload();
            response.getWriter().print("<script>parent.ue_callback('" + app.getContextPath() + "/" + url + "','"
                    +
                    state + "')</script>");
        } else {
            uploadBase64("content");
            response.getWriter().print(
                    "{'url':'" + app.getContextPath() + "/" + url + "',state:'" + state + "'}");
        }
    }

    /**
     * 编辑器区域 文件上传
     */
    public void fileUp() throws IOException {
        savePath = "attachment/" + new SimpleDateFormat("yyyy-MM").format(new Date());
        allowFiles = new String[]{".rar", ".zip", ".7z", ".doc", ".docx", ".xls", ".xlsx", ".pdf", ".ppt", ".txt", ".swf", ".wmv", ".mp3"};
        upload();
        // type comes from getFileExt, so it keeps the leading dot, as in .pdf.
        response.getWriter().print("{'url':'" + app.getContextPath() + "/" + url + "','fileType':'" + type + "','state':'" + state
                + "','original':'" + jsStr(originalName)
                + "'}");
    }

    /**
     * 编辑器 图片管理
     */
    public void imageManage() throws IOException {
        // Lists every allowed image under the whole editor image root, month folders included, and
        // does not use savePath.
        String path = "JDiy_data/editor/images";
        String imgStr = "";
        allowFiles = new String[]{".gif", ".png", ".jpg", ".jpeg", ".bmp"};
        String realPath = app.getRealPath(path);
        List<File> files = getFiles(realPath, new ArrayList<File>());
        for (File file : files) {
            // Cutting realPath's length off each file path keeps only the part below the root,
            // which is then appended to the web path and followed by the marker.
            imgStr += app.getContextPath() + "/" + path + "/" + file.getPath().substring(realPath.length()) + "ue_separate_ue";
        }
        if (!imgStr.equals("")) {
            // Drops the trailing marker, then turns the platform separator into URL slashes.
            imgStr = imgStr.substring(0, imgStr.lastIndexOf("ue_separate_ue"));
            imgStr = imgStr.replace(File.separator, "/").trim();
        }
        response.getWriter().print(imgStr);
    }

    /**
     * 编辑器 图片转存
     */
    public void getRemoteImage() throws IOException {
        // upfile holds several source URLs joined by ue_separate_ue; these local url and state
        // variables hide the fields of the same names.
        String url = app.get("upfile");
        String state = "远程图片抓取成功！";
        String filePath = "JDiy_data/editor/images/" + new SimpleDateFormat("yyyy-MM").format(new Date());
        String[] arr = url.split("ue_separate_ue");
        String[] outSrc = new String[arr.length];
        allowFiles = new String[]{".gif", ".png", ".jpg", ".jpeg", ".bmp"};
        // Every source gets an output slot: a rejected one keeps its original URL, an accepted one
        // gets the local URL even if the download then fails, and state keeps only the last
        // message set.
        for (int i = 0; i < arr.length; i++) {
            if (!checkFileType(arr[i])) {
                state = "图片类型不正确！";
                outSrc[i] = arr[i];
                continue;
            }
            // Runs after the type check, so a URL must both end in an image extension and resolve
            // only to public addresses.
            if (!isPublicAddress(arr[i])) {
                state = "只能抓取公网上的图片！";
                outSrc[i] = arr[i];
                continue;
            }
            String saveName = getName(arr[i]);
            String str = app.getRealPath(filePath);
            File dir = new File(str);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            outSrc[i] = app.getContextPath() + "/" + filePath + "/" + saveName;
            try {
                Url uri = new Url(arr[i]);
                uri.download(new File(str + "/" + saveName));
            } catch (IOException ie) {
                state = "远程图片抓取失败:" + ie.getMessage();
            }
        }
        String outStr = "";
        for (String anOutSrc : outSrc) {
            outStr = outStr + anOutSrc + "ue_separate_ue";
        }
        // split always returns at least one element, so outStr ends with the marker and
        // lastIndexOf never returns -1 here.
        outStr = outStr.substring(0, outStr.lastIndexOf("ue_separate_ue"));
        response.getWriter().print(
                "{'url':'" + jsStr(outStr) + "','tip':'" + jsStr(state) + "','srcUrl':'" + jsStr(url) + "'}");
    }

    /**
     * 编辑器 视频搜索
     */
    public void getMovie() throws IOException {
        // The search key is URL-encoded as UTF-8 before going into the query, and whatever getHtml
        // returns is printed unchanged.
        String searchKey = URLEncoder.encode(app.get("searchKey"), "utf-8");
        Url url = new Url(
                "http://api.tudou.com/v3/gw?method=item.search&appKey=myKey&format=json&kw=" + searchKey
                        + "&pageNo=1&pageSize=20&channelId=" + app.get("videoType") + "&inDays=1000&media=v&sort=s");
        response.getWriter().print(url.getHtml());
    }

    /**
     * 遍历所有文件夹里面的文件
     *
     * @param realPath 路径
     * @param files    文件集合
     */
    private List<File> getFiles(String realPath, List<File> files) {
        // Depth-first walk that adds matching files to the list it was given and returns that same
        // list; a path that is not a directory, or one whose listFiles returns null, leaves the
        // list unchanged.
        File realFile = new File(realPath);
        if (realFile.isDirectory()) {
            File[] subFiles = realFile.listFiles();
            if (subFiles == null) {
                return files;
            }
            for (File file : subFiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    if (checkFileType(file.getName())) {
                        files.add(file);
                    }
                }
            }
            return files;
        }
        return files;
    }

    /**
     * 上传文件的主处理方法
     */
    private void upload() {
        String contentType = app.getRequest().getContentType();
        // Only multipart requests carry files; a missing content type counts as no file.
        boolean isMultipart = contentType != null && contentType.startsWith("multipart");
        if (!isMultipart) {
            state = errorInfo.get("NOFILE");
            return;
        }

        try {
            // Takes the first file field with an allowed extension and stops. Fields with other
            // extensions have their temporary file deleted and the loop goes on, so state ends as
            // TYPE only when no field qualifies.
            for (Enumeration<String> e = app.getFileNames(); e.hasMoreElements(); ) {
                String field = e.nextElement();
                originalName = app.getClientFileName(field);
                if (!checkFileType(originalName)) {
                    app.getFile(field).delete();
                    state = errorInfo.get("TYPE");
                    continue;
                }
                // getName also sets the fileName field as a side effect.
                fileName = getName(originalName);
                type = getFileExt(fileName);
                url = "JDiy_data/editor/" + savePath + "/" + fileName;
                // Moves the temporary upload to its final real path; any exception in this block,
                // the move included, turns state into UNKNOWN.
                Fs.moveAs(app.getFile(field).getAbsolutePath(), this.app.getRealPath(url), true);
                state = errorInfo.get("SUCCESS");
                break;
            }
            for (Enumeration<String> names = app.getNames(); names.hasMoreElements(); ) {
                String fname = names.nextElement();
                // title keeps its earlier value when no pictitle field is sent.
                if (fname.equals("pictitle")) {
                    title = app.get(fname);
                }
            }
        } catch (Exception e) {
            state = errorInfo.get("UNKNOWN");
        }
    }

    /**
     * 处理base64编码的图片上传
     */
    private void uploadBase64(String fieldName) {
        String base64Data = request.getParameter(fieldName);
        // The name is derived from test.png, so the saved file always ends in .png; mkdirs below
        // just returns false when the folder already exists.
        fileName = getName("test.png");
        String path = "JDiy_data/editor/" + savePath + "/";
        url = path + fileName;
        File dir = new File(app.getRealPath(path));
        dir.mkdirs();
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
        // wrapped data still decodes; a missing parameter fails inside the try and ends as IO.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        File outFile = new File(app.getRealPath(url));
        try (OutputStream output = new FileOutputStream(outFile)) {
            byte[] data = decoder.decode(base64Data);
            for (int i = 0; i < data.length; ++i) {
                if (data[i] < 0) {
                    data[i] += 256;
                }
            }
            output.write(data);
            output.flush();
            state = errorInfo.get("SUCCESS");
        } catch (Exception e) {
            e.printStackTrace();
            state = errorInfo.get("IO");
        }
    }

    /**
     * 只抓取 http、https 地址上的图片，且主机不能解析到本机、内网、链路本地或组播地址
     */
    private static boolean isPublicAddress(String address) {
        // Only http and https pass, and every address the host resolves to must be public, so one
        // private answer rejects the whole URL. The last test catches IPv6 unique local fc00::/7
        // by the top seven bits of the first byte: 0xfd & 0xfe gives 0xfc. Malformed URLs and
        // unknown hosts throw IOException subclasses and return false.
        try {
            URL u = new URL(address);
            if (!u.getProtocol().matches("https?")) {
                return false;
            }
            for (InetAddress a : InetAddress.getAllByName(u.getHost())) {
                if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
                        || a.isMulticastAddress() || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 文件类型判断
     */
    private boolean checkFileType(String fileName) {
        // Case-insensitive suffix match: PHOTO.JPG is lower-cased to photo.jpg and ends with .jpg,
        // so it passes; a name with no listed extension returns false.
        Iterator<String> type = Arrays.asList(this.allowFiles).iterator();
        while (type.hasNext()) {
            String ext = type.next();
            if (fileName.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件扩展名
     *
     * @return string
     */
    private String getFileExt(String fileName) {
        // Returns everything from the last dot, dot included; a name with no dot makes lastIndexOf
        // return -1, and substring(-1) throws.
        return fileName.substring(fileName.lastIndexOf("."));
    }

    /**
     * 按照当前时间创建文件名称
     *
     * @return string
     */
    private String getName(String fileName) {
        // Builds the name from a random number below 10000, then the current milliseconds, then
        // the extension: 42 and 123456 with photo.jpg give 42123456.jpg. It also stores the result
        // in the fileName field.
        Random random = new Random();
        this.fileName = "" + random.nextInt(10000)
                + System.currentTimeMillis() + getFileExt(fileName);
        return this.fileName;
    }
}
