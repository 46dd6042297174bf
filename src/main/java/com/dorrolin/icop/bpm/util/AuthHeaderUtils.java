/*
 * Per-thread holder for the login map and ServletContext that the filter sets at the start of a
 * request. Static getters read named entries from the current thread's map. With no map set they
 * return "", but with a map lacking the key they return null. The exception is getAuthHeader,
 * which returns "" in both cases and trims the value.
 */
package com.dorrolin.icop.bpm.util;

import java.util.Map;

import javax.servlet.ServletContext;

public class AuthHeaderUtils {

    /**
     * Holds the very map passed to setAuthHeader. Setting null is how the filter drops request
     * data when a request ends.
     */
    private static final ThreadLocal<Map<String, String>> loginInfo = new ThreadLocal<Map<String, String>>();
    private static final ThreadLocal<ServletContext> servletContext = new ThreadLocal<ServletContext>();
    /**
     * These keys must equal the ones the filter puts into the map; TENANTID's value is the literal
     * "tenandId" used there.
     */
    public static final String AUTHHEADER = "authHeader";
    public static final String TENANTID = "tenandId";
    public static final String ORGID = "orgId";
    public static final String USERID = "userId";
    public static final String SERVLRTCONTEXT = "SERVLRTCONTEXT";
    public static final String BILLID = "billid";
    public static final String BILLTYPEID = "billTypeId";
    public static final String STARTORGID = "STARTORGID";
    
   
    private AuthHeaderUtils() {
    }

    public static String getStartOrgId(){
        String orgId = "";
        Map<String, String> s = loginInfo.get();
        if(s != null){
        	orgId = s.get(STARTORGID);
        }
        return orgId;
    }
    public static String getBillId(){
        String billId="";
        Map<String, String> s = loginInfo.get();
        if(s != null){
            billId = s.get(BILLID);
        }
        return billId;
    }
    public static String getBillTypeId(){
        String billTypeid="";
        Map<String, String> s = loginInfo.get();
        if(s != null){
            billTypeid = s.get(BILLTYPEID);
        }
        return billTypeid;
    }
    /**
     * Unlike the other getters, a missing entry gives "" here rather than null, and a present
     * value comes back trimmed.
     */
    public static String getAuthHeader() {
        String authHeader = "";
        Map<String, String> s = loginInfo.get();
        if (s != null && s.get(AUTHHEADER) != null) {
            authHeader = s.get(AUTHHEADER).trim();
        }
        return authHeader;
    }


    public static String getTenantId() {
        String tenandId = "";
        Map<String, String> s = loginInfo.get();
        if (s != null) {
            tenandId = s.get(TENANTID);
        }
        return tenandId;
    }

    /**
     * Stores the given map as is; null clears the current thread's login data.
     */
    public static void setAuthHeader(Map<String, String> authHeader) {
        loginInfo.set(authHeader);
    }

    public static void setServletContext(ServletContext servletContext1) {
        servletContext.set(servletContext1);
    }
    public static String getOrgId() {
        String orgId = "";
        Map<String, String> s = loginInfo.get();
        if (s != null) {
            orgId = s.get(ORGID);
        }
        return orgId;
    }

    public static String getUserId() {
        String userId = "";
        Map<String, String> s = loginInfo.get();
        if (s != null) {
            userId = s.get(USERID);
        }
        return userId;
    }

    /**
     * Returns null on a thread where setServletContext was never called.
     */
    public static ServletContext getServletContext() {
        return servletContext.get();
    }

}
