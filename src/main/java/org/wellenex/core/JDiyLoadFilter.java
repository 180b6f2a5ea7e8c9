/*
 * Servlet filter that loads a per-application ContextImpl from an XML config, keeps it in
 * App.contextMap keyed by the application's real path, and tears it down once it has been idle too
 * long. init resolves the config location and calls initContext, which also reads the check lists
 * and starts a one-second timer; destroy closes every connection pool and cancels that timer. Each
 * request takes the context under the filter's lock and marks a visit that the finally block
 * releases. It then passes through console dispatch under loginPath, query-string keyword checks,
 * a mapped ActionEntity, and finally the rest of the chain.
 */
package org.wellenex.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellenex.core.db.ConnPool;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyException;
import org.wellenex.core.ex.JDiySecurityException;
import org.wellenex.core.res.Locale;
import org.wellenex.dms.WebHelper;
import org.wellenex.util.Txt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class JDiyLoadFilter implements Filter {

	/**
	 * Returns the registered context for appRoot if there is one. Otherwise it resolves
	 * xmlLocation to a URL, builds and registers a context, and, when chkMap is null, also builds
	 * the check lists and starts the idle timer.
	 */
	private synchronized ContextImpl initContext(){
		afi = new ActionFtlInvoker(true);

		ContextImpl context = App.contextMap.get(appRoot);
		if(context!=null){
			return context;
		}else{
			log.info(Locale.DBG.getString("II0017"));
			URL configXml = null;
			try{
				// Three forms: text containing "://" is a URL; a leading slash is a server path,
				// retried under appRoot when absent; anything else lives under WEB-INF/classes, so
				// "jdiy.xml" becomes appRoot/WEB-INF/classes/jdiy.xml.
				if(xmlLocation.contains("://")){
					//完整URL
					configXml = new URL(xmlLocation);
				}else if(xmlLocation.startsWith("/")){
					//当前server绝对路径
					File f = new File(xmlLocation);
					if(!f.exists()){
						//绝对路径不存在，则进行相对路径查找
						f = new File(appRoot+xmlLocation);
					}
					configXml = f.toURI().toURL();
				}else{
					configXml = (new File(appRoot+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+xmlLocation)).toURI().toURL();
				}
			}catch(Exception ex){
				throw new JDiyConfigException(ex.getMessage(), ex.getCause());
			}
			App.contextMap.put(appRoot, context=new ContextImpl(configXml, appRoot));

			// chkMap is null on first load and after destroy, so a rebuilt context gets fresh
			// check lists and a new timer; an existing chkMap skips both.
			if(this.chkMap == null){

				this.chkMap = new HashMap<String, String[]>();
				
				for(String s:new String[]{
						"inject-check","inject-uncheck",
						"rss-check","rss-uncheck"
				}){
					String prop = context.getJDiyProp(s);
					// A missing or empty property gives an empty array, so contain() simply
					// returns false for it.
					chkMap.put(s, (prop != null && !"".equals(prop))
							? Txt.split(prop,":") : new String[0]);
				}
				
				// keepActive is in minutes: a value of 10 gives 600 seconds, and the task below
				// destroys once idle time exceeds 600000 ms.
				this.keepActiveInSeconds = 60*Txt.parseInt(context.getJDiyProp("keepActive"),10);
				// The task starts now and repeats every second on a non-daemon timer thread that
				// runs until destroy cancels it.
				timer = new Timer();
				// Destroys the context once it has been idle longer than keepActive minutes
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Checked under the filter's lock, so that no request takes the context between the check and destroy
						synchronized (JDiyLoadFilter.this) {
							Context c = App.contextMap.get(appRoot);
							if (c != null
									&& c.getFreeTime() > 1000 * keepActiveInSeconds) {
								log.info(Locale.DBG.getString("II0019"), appRoot, keepActiveInSeconds/60);
								JDiyLoadFilter.this.destroy();
							}
						}
					}
				}, new Date(), 1000);
				log.info(Locale.DBG.getString("II0009"), appRoot, keepActiveInSeconds/60);
				return context;
			}else{
				return context;
			}
			
		}
	}

	@Override
	public synchronized void destroy() {
		log.info(Locale.DBG.getString("II0018"));
		Context cx = App.contextMap.get(appRoot);
		if(cx!=null){
			for(Map.Entry<String, ConnPool> e:cx.getConnPools().entrySet()){
				e.getValue().destroy();
			}
			log.info(Locale.DBG.getString("II0020"));
			App.contextMap.remove(appRoot);
			chkMap = null;
			keepActiveInSeconds = null;
		}
		if(timer!=null){
			timer.cancel();
			timer.purge();
		}
		log.info(Locale.DBG.getString("II0021"), appRoot);
	}

	@Override
	public void init(FilterConfig conf) throws ServletException {
		try{
			log.info(Locale.DBG.getString("II0023"));
			appRoot=conf.getServletContext().getRealPath("");
			xmlLocation = conf.getInitParameter("xmlLocation");
			if(xmlLocation==null){
				log.info(Locale.DBG.getString("II0022"));
				xmlLocation = "jdiy.xml";
			}
			initContext();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Keyword lists per check type; a scrubbed query string containing any entry triggers that
	 * type's tips handling in doFilter.
	 */
	private static final Map<String, String[]> secChk = new HashMap<String, String[]>();
	static {
		secChk.put("inject", new String[] { "and", "or", "exec", "insert",
				"select", "delete", "update", "count", "truncate", "chr",
				"mid", "master", "char" });
		secChk.put("rss", new String[] { "onmouseover", "onmouseout",
				"onmousedown", "onmouseup", "onmousemove", "onclick",
				"ondblclick", "onkeypress", "onkeydown", "onkeyup",
				"ondragstart", "onerrorupdate", "onhelp",
				"onreadystatechange", "onrowenter", "onrowexit",
				"onselectstart", "onload", "onunload", "onbeforeunload",
				"onblur", "onerror", "onfocus", "onresize", "onscroll",
				"oncontextmenu", "expression", "lowsrc", "cookie",
				"javascript", "vbscript", "firefoxurl", "livescript",
				"ms-its", "mhtml", "firefoxurl", "mocha", "<", "%3c", ">",
				"%3e", "\"", "%22", "\\", "%5c", "'", "%27", "%25", "%3d", "%00" });

	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		HttpServletResponse res = (HttpServletResponse)response;

		HttpServletRequest req = (HttpServletRequest)request;

		// Responses are declared UTF-8 HTML up front; the request encoding is only set when the
		// client sent none.
		res.setHeader("Content-Type","text/html;charset=utf-8");
        
		if(req.getCharacterEncoding() == null) req.setCharacterEncoding("utf-8");
		
		res.setCharacterEncoding("utf-8");
		
		res.setHeader("X-Powered-By", App.NAME + "-" + App.VERSION + "; http://www.project.example");
		
		ContextImpl context;
		Map<String, String[]> chkMap;
		synchronized (this) { // the idle timer's destroy clears both; this request keeps what it took
			context = App.contextMap.get(appRoot);
			if(context==null) context = initContext();
			context.visit();
			chkMap = this.chkMap;
		}

		try{
			String uri = req.getRequestURI();
			String contextPath = req.getContextPath();
			// A URI outside the context path leaves contextPath empty and uri whole; otherwise the
			// prefix is cut, so "/shop/a.jd" under "/shop" becomes "/a.jd".
			if(!uri.startsWith(contextPath)) contextPath = "";
			if(contextPath != null) uri = uri.substring(contextPath.length());

			App app = new App(req, res, contextPath);

			req = app.getRequest();
			
			// Published to the thread for calls such as WebHelper.isLogin(); the finally block
			// removes it so a pooled thread keeps no stale App.
			App.localContext.set(app);
			
			//#1.1 process console ~
			String loginPath = context.getJDiyProp("loginPath");
			if(uri.startsWith(loginPath)){
				// Console paths are open when logged in, for the login page or loginPath itself,
				// or when the "~" parameter ends with @Public or @Jde; others get the redirect
				// script below.
				if(WebHelper.isLogin() || uri.equals(context.getJDiyProp("loginPage"))
                        || app.get("~").endsWith("@Public")
                        || app.get("~").endsWith("@Jde")
                        || uri.equals(loginPath)){
					String cs = null, ms = null;
					if(uri.equals(loginPath)){
						cs = "org.wellenex.dms.console.ViewIndex";
						ms = WebHelper.isLogin()?"index":"login";
					}else if(uri.equals(loginPath+"~.jd")){
						// The "~" value is method@suffix, so "save@Public" calls save on
						// org.wellenex.dms.console.ViewPublic.
						String cf = app.get("~");
						int at = cf.lastIndexOf('@');
						cs = "org.wellenex.dms.console.View"+cf.substring(at+1);
						ms = cf.substring(0, at);
					}
					// Open paths other than loginPath and its "~.jd" page leave cs null and
					// continue to the checks below.
					if(cs != null){
						Map<String, Object> map = new HashMap<String, Object>();
						Class c = Class.forName(cs);
						Object o = null;
						// A public no-arg method is tried first; if absent or declared by Object,
						// the variant taking a Map is called with an empty map it can fill. A
						// String result names a template rendered with that map.
						try{
							Method m = c.getMethod(ms);
							if(m.getDeclaringClass() == Object.class) throw new NoSuchMethodException(ms);
							o = m.invoke(c.newInstance());
						}catch(NoSuchMethodException ex){
							o = c.getMethod(ms, Map.class).invoke(c.newInstance(), map);
						}
						if(o instanceof String) afi.invoke(o+".ftl", map);
						return;
					}
				}else{
					response.getWriter().print("<script type=\"text/javascript\">top.location.href='"+contextPath+context.getJDiyProp("loginPage")+"?s=timeout';</script>");
					return;
				}
			}

		    //#2 检查xxs,sql注入
			String queryString = req.getQueryString();
			if(queryString!=null && !queryString.equals("")){
				// Pairs made only of letters, digits, '/', '.' and '_' collapse to "=", so only
				// other text is scanned: "id=5&q=<b>" becomes "=&=<b>", whose "<" hits the rss
				// list.
				String queryText = new Txt(queryString.toLowerCase())
										.replace("[a-z0-9/\\._]*=[a-z0-9/\\._]*", "=").toString();
                for(String key:new String[]{"rss", "inject"}){
                    // A check runs when the URI is in its -check list or absent from its -uncheck
                    // list, so an empty uncheck list applies it everywhere.
                    if(contain(uri, chkMap.get(key+"-check"))
                            || !contain(uri, chkMap.get(key+"-uncheck")))
                    for(String cs:secChk.get(key)){
						if(queryText.contains(cs)){
							String tips = context.getJDiyProp(key+"-tips");
						    // No tips property logs and throws; "TEXT:" prints the rest as the
						    // response, and "FILE:" forwards to the rest as a path.
						    if(tips==null){
						    	String s = Locale.DBG.getString("err.webloader."+key+"Checked");
						    	log.error(Locale.DBG.getString("log.webloader."+key+"Checked"), uri, s);
						    	throw new JDiySecurityException(s);
						    }else if(tips.startsWith("TEXT:")){
								res.getWriter().print(tips.substring(5));
								return;
							}else if(tips.startsWith("FILE:")){
								req.getRequestDispatcher(tips.substring(5)).forward(req, res);
								return;
							}else{
								throw new JDiySecurityException(tips.substring(6));
							}
						}
					}
				}
			}

			ActionEntity ae = context.getActionEntity(uri);

			if(ae!=null){
				ae.invoke();
				return;
			}
			chain.doFilter(req, res);
		}catch(JDiyException ex){
			// JDiyException passes through unchanged; anything else is printed and rethrown as a
			// RuntimeException with the same message, cause and stack trace, plus the original as
			// suppressed.
			throw ex;
		}catch(Exception ex){
			ex.printStackTrace();
			RuntimeException se = new RuntimeException(ex.getMessage(), ex.getCause());
			se.setStackTrace(ex.getStackTrace());
			se.addSuppressed(ex.fillInStackTrace());
			throw se;
		}finally{
			// Runs on every exit, including the early returns, so each visit() above is matched by
			// release().
			App.localContext.remove();
			context.release();
		}
	}

	private String appRoot;
	private Map<String, String[]> chkMap;
	private String xmlLocation;
	private Integer keepActiveInSeconds = 0;
	private Timer timer = null;
	private ActionFtlInvoker afi;
	private static final Logger log = LoggerFactory.getLogger(JDiyLoadFilter.class);

   /**
    * Entries are trimmed and nulls skipped; one ending in "/" matches as a prefix, others only
    * exactly, so "/admin/" matches "/admin/x.jd" but "/a.jd" matches only itself.
    */
   private boolean contain(String requestURI, String[] arr) {
      for(String s:arr){
         if(s!=null){
            s = s.trim();
	    	 if((s.endsWith("/") && requestURI.startsWith(s)) || requestURI.equals(s)) return true;
         }
      }
      return false;
	}


}
