/*
 * Handles the console's public login flow. yzm draws a four-digit captcha and keeps only its hash
 * in the session variable _JDiy_vc, and managementLogin checks the typed code against that hash
 * before testing credentials. A developer account set in the properties is tried first, then
 * ordinary accounts in jdiy_sys, and each outcome is written back as script text for the login
 * page to run. The captcha must be fetched before logging in and is cleared once a code matches.
 */
package org.wellenex.dms.console;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.util.Sec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DMS 公共视图层 <br>
 */
public class ViewPublic extends AbstractView {
    public void yzm() {
        try {
            response.setContentType("image/gif");
            int wd = 60, hi = 20;
            BufferedImage image = new BufferedImage(wd, hi, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(0x444455));
            g.fillRect(0, 0, wd, hi);
            g.setColor(Color.black);
            g.drawRect(0, 0, wd - 1, hi - 1);
            // nextInt(8999) + 1000 gives 1000 to 9998, always four digits, which the four
            // substring calls below rely on.
            String rand = String.valueOf(new SecureRandom().nextInt(8999) + 1000);
            // Stored through the same MD5Encrypt(…, 16) call that managementLogin applies to the
            // typed code, so the two can be compared directly.
            app.var("_JDiy_vc", Sec.MD5Encrypt(rand, 16));
            g.setColor(new Color(0xBBBBDD));
            g.setFont(new Font("Atlantic Inline", Font.PLAIN, 18));

            // Each digit is drawn at its own x position and on a varied baseline.
            String temp = rand.substring(0, 1);
            g.drawString(temp, 8, 17);
            temp = rand.substring(1, 2);
            g.drawString(temp, 20, 15);
            temp = rand.substring(2, 3);
            g.drawString(temp, 35, 18);
            temp = rand.substring(3, 4);
            g.drawString(temp, 45, 15);
            Random random = new Random();
            // Draws 200 single-pixel dots as noise.
            for (int i = 0; i < 200; i++) {
                int x = random.nextInt(wd);
                int y = random.nextInt(hi);
                g.drawOval(x, y, 0, 0);
            }
            g.dispose();
            ServletOutputStream output = app.getResponse()
                    .getOutputStream();
            ImageIO.write(image, "GIF", output);
        } catch (Exception e) {
            log.warn("验证码图片输出失败", e);
        }
    }

    public void managementLogin() throws SQLException, IOException {
        PrintWriter out = response.getWriter();
        String yzm = Sec.MD5Encrypt(app.get("yzm"), 16);
        String sYzm = app.var("_JDiy_vc");
        // An empty hash counts as wrong, and a missing session value fails too, since equals
        // against null is false.
        if (yzm.equals("") || !yzm.equals(sYzm)) {
            out.write("showErr('yzmWrong');changeYzm();JSer('#yzm').select();");
            return;
        }
        app.var("_JDiy_vc", null); // 验证码只用一次：无论登录成败，下次都须输入新的验证码

        // 检查账号密码是否正确
        String uid = app.get("uid");
        String pwd = app.get("pwd");
        String pwdE = Sec.MD5Encrypt(pwd, 32);

        String devUid = app.getJDiyProp("devUid");
        String devPwd = app.getJDiyProp("devPwd");
        boolean isLocal = "127.0.0.1".equals(request.getRemoteAddr());

        // Also requires a non-empty devUid, so a blank uid cannot match an unset property.
        if (uid.equals(devUid) && !"".equals(devUid) && (pwdE.equals(devPwd)
                || (isLocal && pwd.equals(devPwd)))) { // MD5编码或省略登录时开发者账号密码正确的场合
            // Marks a developer session with a hash of the configured uid and password.
            app.var("_JDiy_dev",
                    Sec.MD5Encrypt(app.getJDiyProp("devUid") + app.getJDiyProp("devPwd"), 16));
            app.var("_JDiy_vc", null);
            out.write("JSer.url('./').go(0);");
            return;
        }

        Rs rs;
        // 检查用于内容管理的普通账号是否能够登录成功
        String uidSql = uid.replace("\\", "\\\\").replace("'", "''"); // 转义后再拼入SQL
        Args args = new Args("jdiy_sys a, jdiy_sys b");
        args.setCols("a.id,a.t0,a.tid");
        // Joins account row a with its role row b, admitting only roles whose tid is z0000000s0;
        // the password is compared in its 32-character MD5 form.
        args.setFilter("a.tid=b.id AND b.tid='z0000000s0' AND (a.t0='" + uidSql + "') AND a.t1='" + pwdE + "'");
        try {
            rs = dao.rs(args);
        } catch (Exception ex) {
            log.error("登录查询失败", ex);
            out.write("showErr('登录失败：数据库访问出错');changeYzm();");
            return;
        }
        if (rs.isNull()) {
            // Reaching here with uid and pwd equal to the developer properties as plain text means
            // the check above failed, so the reply says accountDisabled rather than accountWrong.
            if (uid.equals(devUid) && pwd.equals(devPwd)) {
                out.write("showErr('accountDisabled');changeYzm();JSer('#pwd').select();");
            } else {
                out.write("showErr('accountWrong');changeYzm();JSer('#pwd').select();");
            }
        } else {
            // Ordinary login stores the row id, uid and role id, and clears any developer marker
            // so the two kinds of session do not mix.
            app.var("userId", rs.get("id")).var("userUid", uid).var("userRoleId", rs.get("tid")).var("_JDiy_dev", null);
            out.write("JSer.url('./').go(0);");
            app.var("_JDiy_vc", null);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ViewPublic.class);
}
