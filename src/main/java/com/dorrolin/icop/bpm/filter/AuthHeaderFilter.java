/*
 * Servlet filter that, for each request whose URI contains none of the configured ignore prefixes,
 * builds a semicolon-separated login string from the first source that yields one and publishes it
 * for the rest of the request. Sources are tried in a fixed order: an "authority" header, the
 * icop_context_bpm cookie, individually whitelisted cookies, then a JSON value taken from the raw
 * Cookie header. The string and the tenant, company and user ids parsed from it go into a map
 * stored through AuthHeaderUtils, together with the STARTORGID, billid and billTypeId headers. The
 * user id is also set on Activiti's Authentication, and both the map and the user id are reset
 * after the chain returns, even when it throws.
 */
package com.dorrolin.icop.bpm.filter;

import com.alibaba.fastjson.JSONObject;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.activiti.engine.impl.identity.Authentication;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHeaderFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AuthHeaderFilter.class);
    /**
     * Context-path-qualified prefixes filled once by init and only read afterwards by canIgnore.
     */
    private Set<String> prefixIignores = new HashSet<>();
    /**
     * Cookie names copied into the login string by the two cookie fallbacks; in the header-Cookie
     * fallback, entries come out in this array's order.
     */
    private static final String[] cookieNames = new String[]{"u_logints", "u_usercode", "token", "tenantid", "userId", "userType", "typeAlias",
            "_A_P_userLoginName", "_A_P_userName", "userType", "companyId", "companyName", "companyCode"};


    /**
     * Splits the comma-separated "ignores" init parameter and prepends the context path to each
     * part without trimming. With context path "/bpm" and ignores "/static,/login" the set holds
     * "/bpm/static" and "/bpm/login". Without the parameter nothing is ignored.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        String cp = filterConfig.getServletContext().getContextPath();
        String ignoresParam = filterConfig.getInitParameter("ignores");
        if (StringUtils.isNotEmpty(ignoresParam)) {
            String[] ignoreArray = ignoresParam.split(",");
            for (String s : ignoreArray) {
                prefixIignores.add(cp + s);
            }
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
    	HttpServletRequest req = (HttpServletRequest) request;
        Map<String, String> loginInfo = new HashMap<String, String>();
        String authHeader = "";
        String tenandId = "";
        String orgId = "";
        String userId = "";
        String billTypeId = "";
        String billid = "";
        if (request instanceof HttpServletRequest) {

            HttpServletRequest hsr = (HttpServletRequest) request;

            // Ignored requests skip all login parsing and never set the map, but the finally block
            // below still clears it.
            if (!canIgnore(hsr)) {

                Enumeration<String> headerNames = hsr.getHeaderNames();
                String cookieFromHeader = "";
                // The scan stops at the first "authority" header. The raw Cookie header is kept
                // only for the last fallback.
                while (headerNames.hasMoreElements()) {
                    String key = headerNames.nextElement();
                    //接近icop框架代码会直接在authority获取登录信息
                    if (key.equalsIgnoreCase("authority")) {
                        String value = hsr.getHeader(key);
                        authHeader = value;
                        logger.info("----------直接通过authority获取登录信息--------");
                        break;
                    } else if (key.equalsIgnoreCase("Cookie")) {
                        cookieFromHeader = hsr.getHeader(key);
                    }
                }
                if (StringUtils.isEmpty(authHeader)) {

                    Cookie[] cookies = hsr.getCookies();
                    if (cookies != null && cookies.length > 0) {
                        for (Cookie c : cookies) {
                            if (c.getName().equals("icop_context_bpm")) {
                                String cookie = URLDecoder.decode(c.getValue());
                                // Turns commas into semicolons, drops the final character and
                                // strips double quotes. Cutting with the decoded length is exact
                                // because replace swaps one character for one.
                                String authority = StringUtils.substring(cookie.replace(",", ";"), 0, cookie.length() - 1).replaceAll("\"", "");
                                logger.info("----------通过icop_context_bpm获取登录信息--------");
                                authHeader = authority;
                                break;
                            }
                        }
                    }
                }
                // When the request carries any cookies, this step always assigns authHeader. It
                // may assign an empty string when no name matches, and the header-Cookie step can
                // still run after that.
                if (StringUtils.isEmpty(authHeader)) {
                    Cookie[] cookies = hsr.getCookies();
                    if (cookies != null && cookies.length > 0) {
                        List<String> list = new ArrayList<String>(Arrays.asList(cookieNames));
                        StringBuffer sBuffer = new StringBuffer();
                        for (Cookie c : cookies) {
                            if (list.contains(c.getName())) {
                                // Each whitelisted cookie becomes name=URL-encoded value; for
                                // example, cookies tenantid=t1 and userId=u 1 give
                                // "tenantid=t1;userId=u+1;".
                                sBuffer.append(c.getName() + "=" + URLEncoder.encode(c.getValue()) + ";");
                            }
                        }

                        logger.info("----------通过cookie获取登录信息--------");
                        authHeader = sBuffer.toString();
                    }
                }
                //从请求头中获取
                if (StringUtils.isEmpty(authHeader) && StringUtils.isNotEmpty(cookieFromHeader)) {

                    // Takes everything after the first '=' of the whole Cookie header, URL-decodes
                    // it and parses it as JSON. A parse error is logged and leaves an empty
                    // object, and a null result ends the loop at once, so either way nothing is
                    // added.
                    String icopContext = URLDecoder.decode(cookieFromHeader.substring(cookieFromHeader.indexOf("=") + 1));
                    JSONObject object = new JSONObject();
                    try {
                        object = JSONObject.parseObject(icopContext);
                    } catch (Exception e) {
                    	logger.error("登录信息解析失败", e);
                    }
                    StringBuffer sBuffer = new StringBuffer();
                    for (int i = 0; object != null && i < cookieNames.length; i++) {
                        if (object.getString(cookieNames[i]) != null) {
                            sBuffer.append(cookieNames[i] + "=" + URLEncoder.encode(object.getString(cookieNames[i])) + ";");
                        }
                    }
                    logger.info("------------通过 header-Cookie ----------");
                    authHeader = sBuffer.toString();
                }

                logger.info("登录信息长度：" + StringUtils.length(authHeader));

                if (StringUtils.isNotEmpty(authHeader)) {
                    loginInfo.put("authHeader", authHeader);
                    // Entries are matched by substring on the whole "name=value" text, not by
                    // exact name, and the value is everything after the first '='. A later
                    // matching entry overwrites an earlier one. For example,
                    // "tenantid=t1;companyId=c9;userId=u7;" yields tenandId t1, orgId c9 and
                    // userId u7.
                    String[] authHeaders = authHeader.split(";");
                    if (authHeaders != null && authHeaders.length > 0) {
                        for (int i = 0; i < authHeaders.length; i++) {
                            if (authHeaders[i].contains("tenantid")) {
                                tenandId = authHeaders[i].substring(authHeaders[i].indexOf("=") + 1);
                                loginInfo.put("tenandId", tenandId);
                            }
                            if (authHeaders[i].contains("companyId")) {
                                orgId = authHeaders[i].substring(authHeaders[i].indexOf("=") + 1);
                                loginInfo.put("orgId", orgId);
                            }
                            if (authHeaders[i].contains("userId")) {
                                userId = authHeaders[i].substring(authHeaders[i].indexOf("=") + 1);
                                loginInfo.put("userId", userId);
                            }
                        }
                    }
                }
                //登录信息放入ThreadLocal
                ServletContext servletContext = request.getServletContext();
                // The ServletContext is stored per thread so code further down can reach it
                // without the request.
                AuthHeaderUtils.setServletContext(servletContext);
                if (StringUtils.isNotEmpty(userId)) {
                    // Only a non-empty user id is pushed, so engine calls on this thread see it as
                    // the authenticated user.
                    Authentication.setAuthenticatedUserId(userId);
                }
                // These headers are read straight from the request and added only when non-empty,
                // whichever source supplied the login string.
                String  startOrgId= req.getHeader("STARTORGID");
                if (StringUtils.isNotEmpty(startOrgId)) {
                	loginInfo.put("STARTORGID", startOrgId);
                }
                billid = req.getHeader("billid");
                if (StringUtils.isNotEmpty(billid)) {
                	logger.info("billid："+ billid);
                	loginInfo.put("billid", billid);
                }
                billTypeId = req.getHeader("billTypeId");
                if (StringUtils.isNotEmpty(billTypeId)) {
                	logger.info("billTypeId："+ billTypeId);
                	loginInfo.put("billTypeId", billTypeId);
                }
                // The map is published even when empty, so AuthHeaderUtils getters then return
                // null for the missing keys rather than "".
                AuthHeaderUtils.setAuthHeader(loginInfo);
            }
        }

        try {
            chain.doFilter(request, response);
        } finally {
            //请求结束时清除登录信息，线程复用时不带到下一个请求
            AuthHeaderUtils.setAuthHeader(null);
            Authentication.setAuthenticatedUserId(null);
        }
    }

    public void destroy() {

    }

    /**
     * Matches when the URI contains a prefix anywhere, not only at its start. An empty set never
     * ignores a request.
     */
    private boolean canIgnore(HttpServletRequest request) {
        String url = request.getRequestURI();
        logger.info("url:"+url);
        for (String ignore : prefixIignores) {
            if (url.contains(ignore)) {
                return true;
            }
        }
        return false;
    }

}
