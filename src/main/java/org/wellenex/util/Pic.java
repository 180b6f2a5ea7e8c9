/*
 * Holds one decoded image and replaces it in place on each resize or watermark. Calls can
 * therefore be chained, each working on the previous result, and saveAs writes whatever the
 * current image is.
 */
package org.wellenex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片：缩放、加水印、另存。
 */
public class Pic {
    private BufferedImage image;

    public Pic(File f) throws IOException {
        image = ImageIO.read(f);
        if (image == null)
            throw new IOException("Not an image: " + f);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * 保持宽高比缩放到 w×h 之内
     */
    public Pic resizeBy(int w, int h) {
        // The smaller ratio makes both sides fit. For example, 200x100 fitted into 60x40 gives r =
        // min(0.3, 0.4) = 0.3 and a 60x30 result; each side is at least 1.
        double r = Math.min((double) w / getWidth(), (double) h / getHeight());
        return resizeTo(Math.max(1, (int) Math.round(getWidth() * r)), Math.max(1, (int) Math.round(getHeight() * r)));
    }

    /**
     * 缩放到 w×h
     */
    public Pic resizeTo(int w, int h) {
        // The target has no alpha channel, so any transparency in the source is not kept.
        BufferedImage to = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = to.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        image = to;
        return this;
    }

    /**
     * 加水印；position 为九宫格位置 1-9（1 左上，5 居中，9 右下）
     */
    public Pic add(File watermark, int position) throws IOException {
        BufferedImage mark = ImageIO.read(watermark);
        if (mark == null)
            throw new IOException("Not an image: " + watermark);
        // Out-of-range positions fall back to 9 (bottom right). p is 0-based, so p % 3 picks the
        // column and p / 3 picks the row.
        int p = position < 1 || position > 9 ? 8 : position - 1;
        // Columns 0, 1 and 2 place the mark at none, half or all of the free width. For example, a
        // 20-wide mark on a 200-wide image at position 9 gets x = 180 * 2 / 2 = 180.
        int x = (getWidth() - mark.getWidth()) * (p % 3) / 2;
        int y = (getHeight() - mark.getHeight()) * (p / 3) / 2;
        BufferedImage to = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = to.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.drawImage(mark, x, y, null);
        g.dispose();
        image = to;
        return this;
    }

    /**
     * 按文件扩展名的格式保存（缺省 jpg）
     */
    public void saveAs(File f) throws IOException {
        String n = f.getName();
        // With no dot the format is jpg; otherwise it is the lower-cased extension, with jpeg
        // mapped to jpg.
        String ext = n.lastIndexOf('.') == -1 ? "jpg" : n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        // ImageIO.write returns false when it has no writer for the format, and the image is then
        // written as jpg.
        if (!ImageIO.write(image, "jpeg".equals(ext) ? "jpg" : ext, f))
            ImageIO.write(image, "jpg", f);
    }
}
