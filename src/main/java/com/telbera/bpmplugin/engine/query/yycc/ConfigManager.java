/*
 * Holds the full request URLs for the organisation, user, permission and bill endpoints of a
 * remote service. InitConfig reads serverUrl through ConfigUtils and, through the setters, appends
 * a fixed path to it for every field. Until InitConfig runs, every getter returns null, so callers
 * must call it before reading any URL. Calling it again reloads the properties and overwrites any
 * URL changed through a setter.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.galnovex.bpm.utils.ConfigUtils;

import java.util.Properties;

public class ConfigManager {

	/**
	 * Lookup URLs for users, positions, organisations and departments. Like every field here, each
	 * is written only by InitConfig or by its own setter.
	 */
	private String queryuserurl;
	/**
	 * Despite the group wording, InitConfig points this at the position query path.
	 */
	private String queryusergroupurl;
	private String queryorgurl;
	private String queryorgchildurl;
	private String querydepturl;
	private String querydeptchildurl;
	/**
	 * This is the only URL whose path starts with /tenantuser rather than an icop- service prefix.
	 */
	private String queryuserbyorgturl;

	/**
	 * URLs for users by department, positions, position levels and dictionaries, roles, and users
	 * by position or role.
	 */
	private String queryuserbydepturl;
	private String queryposbydepturl;
	private String querypostdictbypostlevelurl;
	private String querypostlevelurl;
	private String querypostlevelchildurl;
	private String queryroleurl;
	private String queryusersbyposturl;
	private String queryusersbypostdicturl;
	private String queryusersbyroleurl;
	
	/**
	 * Single-record and relation lookups keyed by user, company, department or staff id.
	 */
	private String querycompanybyuseridurl;
	private String queryuseridsbycompanyidurl;
	private String querycompanysbychidrenidurl;
	private String querydeptbydeptidurl;
	private String querystaffbyuseridurl;
	private String querystaffbystaffidurl;
	private String queryuserbyuseridurl;

	/**
	 * Bill information comes from the bpm center service, not the org or user centers.
	 */
	private String querybillinfourl;
	
	private String queryCompanyByIdUrl;
	
	private String queryUserByCondition;
	
	/**
	 * InitConfig gives this the same path as querypostdictbypostlevelurl, but each has its own
	 * setter, so overriding one leaves the other unchanged.
	 */
	private String queryPostDictByCondition;
	
	
	private String queryFunOrgUrl;
	
	public void InitConfig(){
		Properties properties = ConfigUtils.load();
		String serverUrl = properties.getProperty("serverUrl");

		// Set first, though the order has no effect because every setter writes an independent
		// field.
		setQueryFunOrgUrl(serverUrl+"/icop-orgcenter-web/orgcenter/getParentAdminId");
		
		setQueryuserurl(serverUrl+"/icop-orgcenter-web/user/qryUserByContion");
		
		setQueryusergroupurl(serverUrl+"/icop-orgcenter-web/position/qryPositionByContion");
		
		setQueryorgurl(serverUrl+"/icop-orgcenter-web/orgcenter/getOrgsLazyload");
		
		setQueryorgchildurl(serverUrl+"/icop-orgcenter-web/company/queryChildCompany");
		
		setQuerydepturl(serverUrl+"/icop-orgcenter-web/dept/getRootDeptByComId");
		
		setQuerydeptchildurl(serverUrl+"/icop-orgcenter-web/dept/queryChildDept");
		
		setQueryuserbyorgturl(serverUrl+"/tenantuser/user/getUserByCompany");
		
		setQueryuserbydepturl(serverUrl+"/icop-usercenter-web/usercenter/userOfDeptGridRef");
		
		setQuerycompanybyuseridurl(serverUrl+"/icop-orgcenter-web/staff/getOrgsByUserId");
		
		setQueryuseridsbycompanyidurl(serverUrl+"/icop-orgcenter-web/staff/getUserIdByCompany");
		
		setQuerycompanysbychidrenidurl(serverUrl+"/icop-orgcenter-web/company/getParentsByInnerCode");
		
		setQuerydeptbydeptidurl(serverUrl+"/icop-orgcenter-web/dept/getDeptById");
		
		setQuerystaffbyuseridurl(serverUrl+"/icop-orgcenter-web/staff/getStaffByUserId");
		
		setQuerystaffbystaffidurl(serverUrl+"/icop-orgcenter-web/staff/detail");
		
		setQueryuserbyuseridurl(serverUrl+"/icop-usercenter-web/usercenter/findUserById");
		
		// Positions under a department are read from the generic position paging endpoint.
		setQueryposbydepturl(serverUrl+"/icop-orgcenter-web/position/page");                //部门下岗位
		
		setQuerypostlevelurl(serverUrl+"/icop-orgcenter-web/positionDictionary/queryRootPositionLevel");

		setQuerypostlevelchildurl(serverUrl+"/icop-orgcenter-web/positionDictionary/queryChildPositionLevel");

		// Roles come from the permission service rather than the org center.
		setQueryroleurl(serverUrl+"/icop-permission-web/role/page");

		// Dictionary pages by position level use the same endpoint as the condition query set at
		// the end of this method.
		setQuerypostdictbypostlevelurl(serverUrl+"/icop-orgcenter-web/positionDictionary/page");

		setQueryusersbypostdicturl(serverUrl+"/icop-usercenter-web/usercenter/getUsersByPositionDirectoryId");

		setQueryusersbyposturl(serverUrl+"/icop-usercenter-web/usercenter/getUsersByPositionId");
		
		setQueryusersbyroleurl(serverUrl+"/icop-usercenter-web/usercenter/getUsersByRoleId");

		setQuerybillinfourl(serverUrl+"/icop-bpmcenter-web/bpm/getBillInfo");  //获取单据信息
		
		setQueryCompanyByIdUrl(serverUrl+"/icop-orgcenter-web/company/getCompanyById");
		
		setQueryUserByCondition(serverUrl+"/icop-usercenter-web/usercenter/pageTenantUserByOrgFunType");
		
		setQueryPostDictByCondition(serverUrl+"/icop-orgcenter-web/positionDictionary/page");
	}
	/**
	 * Plain accessors follow. Each returns whatever InitConfig or the matching setter last stored.
	 */
	public String getQuerystaffbystaffidurl() {
		return querystaffbystaffidurl;
	}

	public void setQuerystaffbystaffidurl(String querystaffbystaffidurl) {
		this.querystaffbystaffidurl = querystaffbystaffidurl;
	}

	public String getQueryuserbyuseridurl() {
		return queryuserbyuseridurl;
	}

	public void setQueryuserbyuseridurl(String queryuserbyuseridurl) {
		this.queryuserbyuseridurl = queryuserbyuseridurl;
	}

	public String getQuerydeptbydeptidurl() {
		return querydeptbydeptidurl;
	}

	public void setQuerydeptbydeptidurl(String querydeptbydeptidurl) {
		this.querydeptbydeptidurl = querydeptbydeptidurl;
	}

	public String getQuerystaffbyuseridurl() {
		return querystaffbyuseridurl;
	}

	public void setQuerystaffbyuseridurl(String querystaffbyuseridurl) {
		this.querystaffbyuseridurl = querystaffbyuseridurl;
	}

	public String getQuerycompanybyuseridurl() {
		return querycompanybyuseridurl;
	}

	public void setQuerycompanybyuseridurl(String querycompanybyuseridurl) {
		this.querycompanybyuseridurl = querycompanybyuseridurl;
	}

	public String getQueryuseridsbycompanyidurl() {
		return queryuseridsbycompanyidurl;
	}

	public void setQueryuseridsbycompanyidurl(String queryuseridsbycompanyidurl) {
		this.queryuseridsbycompanyidurl = queryuseridsbycompanyidurl;
	}

	public String getQuerycompanysbychidrenidurl() {
		return querycompanysbychidrenidurl;
	}

	public void setQuerycompanysbychidrenidurl(String querycompanysbychidrenidurl) {
		this.querycompanysbychidrenidurl = querycompanysbychidrenidurl;
	}

	public String getQueryuserurl() {
		return queryuserurl;
	}

	public void setQueryuserurl(String queryuserurl) {
		this.queryuserurl = queryuserurl;
	}

	public String getQuerypostdictbypostlevelurl() {
		return querypostdictbypostlevelurl;
	}

	public void setQuerypostdictbypostlevelurl(String querypostdictbypostlevelurl) {
		this.querypostdictbypostlevelurl = querypostdictbypostlevelurl;
	}

	public String getQuerypostlevelurl() {
		return querypostlevelurl;
	}

	public void setQuerypostlevelurl(String querypostlevelurl) {
		this.querypostlevelurl = querypostlevelurl;
	}

	public String getQueryroleurl() {
		return queryroleurl;
	}

	public void setQueryroleurl(String queryroleurl) {
		this.queryroleurl = queryroleurl;
	}

	public String getQueryusergroupurl() {
		return queryusergroupurl;
	}

	public void setQueryusergroupurl(String queryusergroupurl) {
		this.queryusergroupurl = queryusergroupurl;
	}
	public String getQueryorgurl() {
		return queryorgurl;
	}

	public void setQueryorgurl(String queryorgurl) {
		this.queryorgurl = queryorgurl;
	}

	public String getQueryorgchildurl() {
		return queryorgchildurl;
	}

	public void setQueryorgchildurl(String queryorgchildurl) {
		this.queryorgchildurl = queryorgchildurl;
	}

	public String getQuerydepturl() {
		return querydepturl;
	}

	public void setQuerydepturl(String querydepturl) {
		this.querydepturl = querydepturl;
	}

	public String getQuerydeptchildurl() {
		return querydeptchildurl;
	}

	public void setQuerydeptchildurl(String querydeptchildurl) {
		this.querydeptchildurl = querydeptchildurl;
	}

	public String getQueryuserbyorgturl() {
		return queryuserbyorgturl;
	}

	public void setQueryuserbyorgturl(String queryuserbyorgturl) {
		this.queryuserbyorgturl = queryuserbyorgturl;
	}
	
	public String getQueryuserbydepturl() {
		return queryuserbydepturl;
	}

	public void setQueryuserbydepturl(String queryuserbydepturl) {
		this.queryuserbydepturl = queryuserbydepturl;
	}

	public String getQueryposbydepturl() {
		return queryposbydepturl;
	}

	public void setQueryposbydepturl(String queryposbydepturl) {
		this.queryposbydepturl = queryposbydepturl;
	}

	public String getQueryusersbyposturl() {
		return queryusersbyposturl;
	}

	public void setQueryusersbyposturl(String queryusersbyposturl) {
		this.queryusersbyposturl = queryusersbyposturl;
	}

	public String getQueryusersbypostdicturl() {
		return queryusersbypostdicturl;
	}

	public void setQueryusersbypostdicturl(String queryusersbypostdicturl) {
		this.queryusersbypostdicturl = queryusersbypostdicturl;
	}

	public String getQueryusersbyroleurl() {
		return queryusersbyroleurl;
	}

	public void setQueryusersbyroleurl(String queryusersbyroleurl) {
		this.queryusersbyroleurl = queryusersbyroleurl;
	}

	public String getQuerypostlevelchildurl() {
		return querypostlevelchildurl;
	}

	public void setQuerypostlevelchildurl(String querypostlevelchildurl) {
		this.querypostlevelchildurl = querypostlevelchildurl;
	}

	public String getQuerybillinfourl() {
		return querybillinfourl;
	}

	public void setQuerybillinfourl(String querybillinfourl) {
		this.querybillinfourl = querybillinfourl;
	}
	public String getQueryCompanyByIdUrl() {
		return queryCompanyByIdUrl;
	}
	public void setQueryCompanyByIdUrl(String queryCompanyByIdUrl) {
		this.queryCompanyByIdUrl = queryCompanyByIdUrl;
	}
	
	/**
	 * The name lacks the Url suffix, but the value is a full URL like the others.
	 */
	public String getQueryUserByCondition() {
		return queryUserByCondition;
	}
	public void setQueryUserByCondition(String queryUserByCondition) {
		this.queryUserByCondition = queryUserByCondition;
	}
	
	/**
	 * After InitConfig this equals getQuerypostdictbypostlevelurl unless either setter has since
	 * been called.
	 */
	public String getQueryPostDictByCondition() {
		return queryPostDictByCondition;
	}
	
	/**
	 * Returns the admin-parent lookup URL, the first one InitConfig sets.
	 */
	public String getQueryFunOrgUrl() {
		return queryFunOrgUrl;
	}
	
	public void setQueryPostDictByCondition(String queryPostDictByCondition) {
		this.queryPostDictByCondition = queryPostDictByCondition;
	}
	
	public void setQueryFunOrgUrl(String queryFunOrgUrl) {
		this.queryFunOrgUrl = queryFunOrgUrl;
	}
}
