/*
 * Holds per-request identity for the BPM engine: tenant, the user's organisation and the business
 * user id. Each set/remove pair writes or clears a static ThreadLocal, so a stored value is
 * visible only on the calling thread and stays there until removed. The getters do not read those
 * ThreadLocals; they return what AuthHeaderUtils reads from the authentication header.
 */
package com.galnovex.bpm.engine.impl;

import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

/**
 * 登录用户控制信息
 *
 */
public abstract class BpmAuthentication {

	// 租户编码
	@SuppressWarnings("unused")
	private static final ThreadLocal<String> securityTenantIdThreadLocal = new ThreadLocal<String>();
	// 登录租户，标志隶属于哪个租户
	private static final ThreadLocal<String> authenticatedTenantIdThreadLocal = new ThreadLocal<String>();
	// 业务用户隶属于哪个组织
	private static final ThreadLocal<String> authenticatedOrgIdThreadLocal = new ThreadLocal<String>();
	// 业务用户 userid
	private static final ThreadLocal<String> authenticatedPUserThreadLocal = new ThreadLocal<String>();
	

	public static void setSecurityTenantId(String securityTenantId) {
		securityTenantIdThreadLocal.set(securityTenantId);
	}

	/**
	 * 从认证头中获取租户id
	 *
	 */
	public static String getSecurityTenantId() {
		return AuthHeaderUtils.getTenantId();
	}

	public static void removeSecurityTenantId() {
		securityTenantIdThreadLocal.remove();
	}


	/**
	 * 设置登陆的业务用户
	 *
	 */
	public static void setAuthenticatedPUser(String authenticatedPUser) {
		authenticatedPUserThreadLocal.set(authenticatedPUser);
	}
	
	/**
	 * 获得登录业务用户（从认证头中获取用户id）
	 *
	 */
	public static String getAuthenticatedPUser() {
	    return AuthHeaderUtils.getUserId();
	}

	public static void removeAuthenticatedPUser() {
		authenticatedPUserThreadLocal.remove();
	}

	/**
	 * authenticatedTenantId
	 * 表示用户登陆租户编码
	 *
	 */
	public static void setAuthenticatedTenantId(String authenticatedTenantId) {
		authenticatedTenantIdThreadLocal.set(authenticatedTenantId);
	}

	/**
	 * Returns the same header tenant id as getSecurityTenantId, so the two tenant getters always
	 * agree.
	 */
	public static String getAuthenticatedTenantId() {
	    return AuthHeaderUtils.getTenantId();
	}
	
	public static void removeAuthenticatedTenantId() {
		authenticatedTenantIdThreadLocal.remove();
	}
	
	/**
	 * authenticatedOrgId
	 * 表示用户隶属于组织编码
	 */
	public static void setAuthenticatedOrgId(String authenticatedOrgId) {
		authenticatedOrgIdThreadLocal.set(authenticatedOrgId);
	}

	public static String getAuthenticatedOrgId() {
	    return AuthHeaderUtils.getOrgId();
	}
	
	public static void removeAuthenticatedOrgId() {
		authenticatedOrgIdThreadLocal.remove();
	}

}
