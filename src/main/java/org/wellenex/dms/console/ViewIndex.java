/*
 * Builds the page models for the console's main frame and its login page. index resolves the site
 * title, a user label and the database engine name for "sys.main". If the logged-in role no longer
 * exists, it clears the login variables and sends the browser to the timeout page instead. login
 * can redirect to a separately configured login page before rendering "sys.login".
 */
package org.wellenex.dms.console;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.wellenex.core.App;
import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.dms.WebHelper;
import org.wellenex.dms.nativesql.Nativesql;

/**
 * 首页
 * 
 */
public class ViewIndex extends AbstractView{
	/*
	 * 首页框架
	 * 
	 */
	@Override
	public String index(Map<String, Object> map) throws SQLException, IOException {
		// 网站标题
		String webTitle = this.app.getJDiyProp("web.title");
		// An unset or blank web.title falls back to the platform name plus its version.
		if (webTitle == null || "".equals(webTitle.trim())) {
			webTitle = "JDiy管理平台 " + App.VERSION;
		}
		map.put("webTitle", webTitle);
		// 用户信息
		String userInfo;
		String urId = this.app.var("userRoleId");// 获取当前登录用户的角色ID
		boolean _isLoginDev = WebHelper.isLoginDev();
		if(_isLoginDev){
			userInfo="<span>开发人员</span>";
		}else{
			Rs USER=dao.rs(new Args("jdiy_sys","id='"+urId+"'","t0"));
			// 如果数据库中的角色ID不存在
			if(USER.isNull()){
				// A role id with no matching jdiy_sys row ends the session's login state and
				// replaces the page with the timeout URL rather than rendering the frame.
				this.app.var("userId, userUid, userRoleId, _JDiy_dev", null);
				map.put("script", "document.location.replace('?s=timeout');");
				return "part.result";
			}
			userInfo=USER.get("t0");
		}
		String userUid=this.app.var("userUid");
		// The label reads as uid followed by the role name (or developer label) in full-width
		// parentheses.
		userInfo=userUid+"（"+userInfo+"）";
		map.put("userInfo", userInfo);
		// 检测数据库类型
		map.put("DBEngine", Nativesql._names.get(dao.getDbType().toLowerCase()));
		return "sys.main";
	}

	/**
	 * 登录
	 * 
	 */
	@Override
	public String login(Map<String, Object> map) throws SQLException {
		// 查看是否有定义登录页面
		String loginForm = app.getJDiyProp("loginPage");
		// The redirect happens only when loginPage is set, differs from loginPath, and the request
		// carries no console parameter; the script swaps loginPath for loginPage in the current
		// URL.
		if (loginForm != null && !"".equals(loginForm) && !app.getJDiyProp("loginPath").equals(loginForm) && "".equals(app.get("console"))) {
			map.put("script", "var u=document.location.href;" + "u=u.replace('" + app.getJDiyProp("loginPath") + "','" + loginForm + "');" + "document.location.replace(u);");
			return "part.result";
		}
		String webTitle = app.getJDiyProp("web.title");
		if (webTitle == null || "".equals(webTitle.trim())) {
			webTitle = "JDiy管理平台 " + App.VERSION;
		}
		map.put("webTitle", webTitle);
		// The s parameter carries the error code, including the "timeout" value that index sends.
		map.put("errStr", app.get("s"));// 登录错误信息代码。
		return "sys.login";
	}

}
