/*
 * Static file helpers built on java.io.File and java.nio.file.Files. They delete recursively or
 * only when empty, copy and move while creating missing parent directories and honouring an
 * overwrite flag, and look up classpath resources.
 */
package org.wellenex.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具：删除、复制、移动与类路径资源查找。
 */
public final class Fs {
    private Fs() {
    }

    /**
     * 删除文件，或删除目录及其中的一切
     */
    public static void delAll(String path) {
        delAll(new File(path));
    }

    public static void delAll(File f) {
        // listFiles is null for a plain or missing file, so the recursion stops there. Children
        // are deleted first because a directory must be empty before it can be deleted.
        File[] ls = f.listFiles();
        if (ls != null)
            for (File c : ls)
                delAll(c);
        f.delete();
    }

    /**
     * 目录为空时删除它
     */
    public static void delEmpty(String path) {
        delEmpty(new File(path));
    }

    public static void delEmpty(File dir) {
        // list is null when dir is not a directory, so only an existing, empty directory is
        // removed.
        String[] ls = dir.list();
        if (ls != null && ls.length == 0)
            dir.delete();
    }

    /**
     * 复制文件；目标已存在且 overwrite 为 false 时不复制
     */
    public static void copyAs(File src, File dst, boolean overwrite) {
        if (dst.exists() && !overwrite)
            return;
        try {
            // The absolute form gives a relative name such as x.txt a real parent directory
            // instead of null.
            dst.getAbsoluteFile().getParentFile().mkdirs();
            // REPLACE_EXISTING is needed because the overwrite case reaches this point with dst
            // already present.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 移动文件，必要时建立目标目录；目标已存在且 overwrite 为 false 时不移动
     */
    public static void moveAs(String srcPath, String dstPath, boolean overwrite) {
        File dst = new File(dstPath);
        if (dst.exists() && !overwrite)
            return;
        try {
            dst.getAbsoluteFile().getParentFile().mkdirs();
            Files.move(new File(srcPath).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 在类路径中查找资源，找不到时抛出 MalformedURLException
     */
    public static URL getResource(String name) throws MalformedURLException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url == null)
            url = Fs.class.getClassLoader().getResource(name);
        if (url == null)
            throw new MalformedURLException(name);
        return url;
    }
}
