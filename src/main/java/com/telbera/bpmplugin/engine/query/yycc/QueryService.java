/*
 * Fetches users, organisations, departments, roles, positions, post levels, staff and company
 * records from remote HTTP endpoints and maps each JSON reply onto BPM entity objects, fastjson
 * strings or id lists. Callers share one instance from getInstance; the ConfigManager that
 * supplies every endpoint URL, the HTTP helper and the Jackson mapper are created on first use and
 * then reused. Most methods follow one path: work out a page number, build a query string or a
 * JSON body, call the endpoint, accept the reply only when its code reads success, and copy id,
 * code and name out of data or data.content, whether that holds an array or a single object. The
 * paged list methods also reset and then set dataCount, and getLastdataCount reports it, so a
 * caller must read the count after the query and before the next call on the shared instance.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.core.entity.OrgEntity;
import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.core.entity.UserGroupEntity;
import com.galnovex.bpm.core.impl.OrgQueryParam;
import com.galnovex.bpm.core.impl.UserGroupQueryParam;
import com.galnovex.bpm.core.impl.UserQueryParam;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.usercenter.entity.CompanyEntity;
import com.galnovex.bpm.usercenter.entity.DeptEntity;
import com.galnovex.bpm.usercenter.entity.StaffEntity;
import com.galnovex.bpm.utils.BpmHttpUtils;
import com.galnovex.bpm.utils.ConfigUtils;
import com.galnovex.bpm.utils.HttpUtils;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 查询服务类，本类为单例
 * 
 */
public class QueryService {

	/**
	 * Shared instance; it stays null until the first getInstance call creates it.
	 */
	private static QueryService instance = null;

	private static final Log LOGGER = LogFactory.getLog(QueryService.class);
	
	/**
	 * Field initialisers, including the config = null declared further down, run before this body,
	 * so the check finds null here and builds and initialises the ConfigManager once for the
	 * instance.
	 */
	private QueryService() {
		if (this.config == null) {
			this.config = new ConfigManager();
			this.config.InitConfig();
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static QueryService getInstance() {
		if (instance == null) {
			instance = new QueryService();
		}
		return instance;
	}

	private ConfigManager config = null;

	/**
	 * After the constructor has run, config is already set, so this normally just returns it; it
	 * rebuilds and initialises a ConfigManager only if the field is null.
	 */
	private ConfigManager getConfig() {
		if (this.config == null) {
			this.config = new ConfigManager();
			this.config.InitConfig();
		}
		return this.config;
	}

	private HttpUtils httputil = null;

	/**
	 * The helper is built as a BpmHttpUtils. The methods that cast getHttpUtil() to BpmHttpUtils
	 * to reach executeOrgCenterHttpGet depend on that concrete type.
	 */
	private HttpUtils getHttpUtil() {
		if (this.httputil == null) {
			this.httputil = new BpmHttpUtils();
		}
		return this.httputil;
	}

	/**
	 * Created lazily by getMapper; used only to build and serialise the JSON request bodies.
	 */
	ObjectMapper mapper = null;

	private ObjectMapper getMapper() {
		if (this.mapper == null) {
			this.mapper = new ObjectMapper();
		}
		return this.mapper;
	}

	/**
	 * Total reported by the most recent paged query. Each method that uses it first sets it to 0,
	 * so a reply whose code is not success leaves it at 0.
	 */
	private int dataCount = 0;

	/**
	 * Returns the count left by whichever query ran last on this instance; getUserByPost and the
	 * other lookups that never touch dataCount leave an earlier value in place.
	 */
	public int getLastdataCount() {
		return this.dataCount;
	}

	/**
	 * 查询用户的参照 Post url 输入对象：UserQueryParam(主要包含分页信息)
	 * 
	 * @param queryParam
	 *            ：用户查询参数
	 * @return 用户信息列表
	 */
	public List<UserEntity> getUser(UserQueryParam queryParam) {
		// Resets the shared count before the request, so a failed or non-success reply reports 0
		// rather than the previous query's total.
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
		// Zero-based page index: firstResult 40 with maxResults 20 gives page 2. When maxResults
		// is 0 the division is skipped and page stays 0.
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		// Values are stored as JSON strings, so the body carries "pageNumber":"2", not the number
		// 2.
		postdata.put("pageNumber", String.valueOf(page));// 页码
		postdata.put("pageSize", String.valueOf(queryParam.getMaxResults()));// 页面大小
		postdata.put("sortType", "auto");
		// The id filter goes into the body only when it is non-null and non-empty; otherwise the
		// request is unfiltered.
		if (queryParam.getId() != null && !queryParam.getId().equals("")) {
			postdata.put("id", queryParam.getId());
		}
		String postjsonstr = "";
		// If serialisation fails, the stack trace is printed and the request is still sent with an
		// empty body.
		try {
			postjsonstr = this.getMapper().writeValueAsString(postdata);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		// The reply is cast to ObjectNode and its code field is read directly below, so the
		// endpoint is expected to answer with a JSON object.
		ObjectNode responseJson = (ObjectNode) this.getHttpUtil()
				.executeHttpPostRequest(this.getConfig().getQueryuserurl(),
						postjsonstr);// 调用接口获取用户数据

		List<UserEntity> entitys = new ArrayList<UserEntity>();
		String recode = responseJson.get("code").asText();
		// Case-sensitive comparison here, unlike the later methods, which lower-case the code
		// first.
		if ("success".equals(recode)) {
			ArrayNode contents = (ArrayNode) responseJson.get("data").get(
					"content");// json转换并放到内容对象中
			// Each element of data.content becomes one UserEntity: id, then userCode as code, then
			// name.
			for (JsonNode content : contents) {
				UserEntity user = new UserEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("userCode").asText());
				user.setName(content.get("name").asText());
				entitys.add(user);
			}

			// totalElements is the server's total across all pages, not the size of this page, so
			// a pager can use it to compute the page count.
			this.dataCount = responseJson.get("data").get("totalElements")
					.asInt();
		}
		return entitys;
	}

	/**
	 * 获取组织
	 * 
	 * @param queryParam
	 *            组织查询参数
	 * @param queryconditions
	 *            查询条件（functionOrgType、functionOrgTypeCode、companyId）
	 * @return
	 */
	public List<OrgEntity> getOrg(OrgQueryParam queryParam,
			Map<String, Object> queryconditions) {
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		postdata.put("pageNumber", String.valueOf(page));// 页码
		postdata.put("pageSize", String.valueOf(queryParam.getMaxResults()));// 页面大小
		postdata.put("sortType", "auto");
		
		
		String postjsonstr = "";
		try {
			postjsonstr = this.getMapper().writeValueAsString(postdata);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		// A non-empty parent id means the caller is expanding that tree node; an empty or null
		// parent asks for the top level.
		String pkf = queryParam.getParent();
		
		//参照类型
		String functionOrgType = queryconditions.get("functionOrgType").toString();
		//参照类型code，9001 走组织中心的懒加载接口
		String functionOrgTypeCode = queryconditions.get("functionOrgTypeCode").toString();
		
		//表单中组织的公司
		String companyId = queryconditions.get("companyId").toString();
		
		JsonNode responseJson = null;
		String url = "";
		// Type code 9001 routes to the org-centre lazy-load endpoint under the serverUrl property,
		// scoped to AuthHeaderUtils.getOrgId(). For parent p1 and type 2 the URL ends in
		// ?companyId=<org>&pid=p1&orgFunId=2; without a parent, neither the type nor companyId
		// from the conditions is appended.
		if("9001".equals(functionOrgTypeCode)){
			String serverUrl = ConfigUtils.load().getProperty("serverUrl")+"/icop-orgcenter-web/company/getAllCompanyLazyload?companyId="+AuthHeaderUtils.getOrgId();
			if (pkf != null && !pkf.equals("")) {
				url = serverUrl + "&pid=" + pkf +  "&orgFunId="
						+ functionOrgType ;
			} else {
				url = serverUrl  ;
			}
			
		}else{
			// Every other type code uses the configured org URL. With a parent the query is
			// ?pid=<parent>&orgFunId=<type>; without one it is ?orgFunId=<type>&id=<companyId>, so
			// the form's company becomes the root node.
			if (pkf != null && !pkf.equals("")) {
				url =  this.getConfig().getQueryorgurl() + "?pid=" + pkf +  "&orgFunId="
						+ functionOrgType ;
			} else {
				url = this.getConfig().getQueryorgurl() + "?orgFunId="
						+ functionOrgType + "&id=" + companyId;
			}
		}
		
		
		LOGGER.info("组织参照地址："+url);
		
		// A fresh BpmHttpUtils is used here instead of the shared helper. Any exception, including
		// one raised while logging a null reply, is logged and swallowed, which leaves
		// responseJson null and returns an empty list.
		try{
			BpmHttpUtils bpmHttpUtils = new BpmHttpUtils() ;
			responseJson = bpmHttpUtils.executeOrgCenterHttpGet(url,"");
			LOGGER.info("组织参照返回结果：" + responseJson.toString());
		}catch(Exception e){
			LOGGER.error("组织参照请求异常",e);
		}

		List<OrgEntity> entitys = new ArrayList<OrgEntity>();
		// No code field is checked on this path; the reply body itself is the organisation array
		// or a single organisation object.
		if (responseJson != null) {
			JsonNode contents = responseJson;
			
			//处理情况1：如果返回的数据是数组格式，即该节点下拥有多个组织
			if (contents.isArray()) {
				for (JsonNode content : contents ) {
					OrgEntity user = new OrgEntity();
					user.setId(content.get("id").asText());
					// The presence of orgCode picks the field set. Org-style nodes take pic from
					// srcId, code from orgCode and name from orgShName; company-style nodes reuse
					// id as pic, with companyCode and companyShName.
					if(content.get("orgCode")!=null){
						user.setPic(content.get("srcId").asText());
						user.setCode(content.get("orgCode").asText());
						user.setName(content.get("orgShName").asText());
					}else{
						user.setPic(content.get("id").asText());
						user.setCode(content.get("companyCode").asText());
						user.setName(content.get("companyShName").asText());
					}
					entitys.add(user);
				}
			} 
			//处理情况2 如果返回的数据不是数组格式，即单个组织
			else {
				JsonNode content = contents;
				OrgEntity user = new OrgEntity();
				user.setId(content.get("id").asText());
				if(content.get("orgCode")!=null){
					user.setPic(content.get("srcId").asText());
					user.setCode(content.get("orgCode").asText());
					user.setName(content.get("orgShName").asText());
				}else{
					user.setPic(content.get("id").asText());
					user.setCode(content.get("companyCode").asText());
					user.setName(content.get("companyShName").asText());
				}
				entitys.add(user);
			}
			// The count is the number of nodes returned, not a server total, because this lookup
			// is not paged.
			this.dataCount = entitys.size();
		}
		return entitys;
	}

	/**
	 * 获取角色
	 * 
	 * @param queryParam
	 *            查询参数
	 * @return
	 */
	public List<UserEntity> getRole(UserQueryParam queryParam) {
		this.dataCount = 0;
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		// The page is sent zero-based in the URL. firstResult 20 with maxResults 10 gives
		// ?pageNumber=2&pageSize=10.
		String postjsonstr = "?pageNumber=" + String.valueOf(page) + "&pageSize="
				+ String.valueOf(queryParam.getMaxResults());
		String searchText = queryParam.getCodeLike();
		// The codeLike text is sent as searchText only when it is not blank, URL-encoded as UTF-8;
		// a blank filter is omitted.
		if(searchText!=null&& StringUtils.isNotBlank(searchText)){
			postjsonstr+="&searchText="+URLEncoder.encode(searchText, StandardCharsets.UTF_8);
		}
		ObjectNode responseJson = (ObjectNode) this.getHttpUtil().executeHttpGet(
				this.getConfig().getQueryroleurl() + postjsonstr);// 调用接口获取角色数据

		List<UserEntity> entitys = new ArrayList<UserEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode)) {
			// data.content holds role records; roleCode and roleName become the entity's code and
			// name.
			ArrayNode contents = (ArrayNode) responseJson.get("data").get("content");// json转换并放到内容对象中
			for (JsonNode content : contents) {
				UserEntity user = new UserEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("roleCode").asText());
				user.setName(content.get("roleName").asText());
				entitys.add(user);
			}
			// Roles report their total under data.count, where the POST-based user and position
			// queries use totalElements.
			this.dataCount = responseJson.get("data").get("count").asInt();
		}
		return entitys;
	}

	/**
	 * 获取岗位分层
	 * 
	 * @param queryParam
	 *            查询参数，parent 为上级分层ID
	 * @return
	 */
	public List<OrgEntity> getPostLevel(OrgQueryParam queryParam) {
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		postdata.put("pageNumber", String.valueOf(page));// 页码
		postdata.put("pageSize", String.valueOf(queryParam.getMaxResults()));// 页面大小
		postdata.put("sortType", "auto");
		String postjsonstr = "";
		try {
			postjsonstr = this.getMapper().writeValueAsString(postdata);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		String pkf = queryParam.getParent();
		JsonNode responseJson = null;
		// With a parent id the child endpoint is called with ?id=<parent>; otherwise the top-level
		// post-level list is fetched with no query.
		if (pkf != null && !pkf.equals("")) {
			responseJson = this.getHttpUtil().executeHttpGet(this.getConfig().getQuerypostlevelchildurl() + "?id=" + pkf);
		} else {
			responseJson = this.getHttpUtil().executeHttpGet(
					this.getConfig().getQuerypostlevelurl());// 调用接口获取岗位分层数据
		}
		List<OrgEntity> entitys = new ArrayList<OrgEntity>();
		String recode = responseJson.get("code").asText();
		// The code is lower-cased before comparison, so SUCCESS and Success are accepted as well.
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data");
			// data may be an array or one object; a single object becomes a one-element list. Only
			// id and name are filled, and code stays unset.
			if (contents.isArray()) {
				for (JsonNode content : contents) {
					OrgEntity user = new OrgEntity();
					user.setId(content.get("id").asText());
					user.setName(content.get("name").asText());
					entitys.add(user);
				}
			} else {
				JsonNode content = contents;
				OrgEntity user = new OrgEntity();
				user.setId(content.get("id").asText());
				user.setName(content.get("name").asText());
				entitys.add(user);
			}
			// Count equals the number of levels returned, because this reply has no total field.
			this.dataCount = entitys.size();
		}
		return entitys;
	}

	/**
	 * 获取岗位
	 * 
	 * @param queryParam
	 *            查询参数
	 * @return
	 */
	public List<UserGroupEntity> getUserGroup(UserGroupQueryParam queryParam) {
		// Same request shape as getUser (a POST body with a zero-based page and string values),
		// but it hits the position URL and maps positionCode and positionName.
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象

		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		postdata.put("pageNumber", String.valueOf(page));// 页码
		postdata.put("pageSize", String.valueOf(queryParam.getMaxResults()));// 页面大小
		postdata.put("sortType", "auto");
		String postjsonstr = "";
		try {
			postjsonstr = this.getMapper().writeValueAsString(postdata);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		ObjectNode responseJson = (ObjectNode) this.getHttpUtil()
				.executeHttpPostRequest(this.getConfig().getQueryusergroupurl(),
						postjsonstr);// 调用接口获取岗位数据

		List<UserGroupEntity> entitys = new ArrayList<UserGroupEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode)) {
			ArrayNode contents = (ArrayNode) responseJson.get("data").get(
					"content");// json转换并放到内容对象中
			for (JsonNode content : contents) {
				UserGroupEntity user = new UserGroupEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("positionCode").asText());
				user.setName(content.get("positionName").asText());
				entitys.add(user);
			}

			// Total across pages, taken from data.totalElements.
			this.dataCount = responseJson.get("data").get("totalElements")
					.asInt();
		}
		return entitys;
	}

	
	/**
	 * Lists the departments of company orgPK, either at the top level or under the department
	 * given as queryParam's parent, filtered by functionOrgType.
	 */
	public List<OrgEntity> getDept(String orgPK, OrgQueryParam queryParam,Map<String, Object> queryConditions) {
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		postdata.put("pageNumber", String.valueOf(page));// 页码
		postdata.put("pageSize", String.valueOf(queryParam.getMaxResults()));// 页面大小
		postdata.put("sortType", "auto");
		String postjsonstr = "";
		try {
			postjsonstr = this.getMapper().writeValueAsString(postdata);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		String pkf = queryParam.getParent();
		//组织类型
		String functionOrgType =  queryConditions.get("functionOrgType").toString();
		
		JsonNode responseJson = null;
		// Values are concatenated without encoding. With parent d1, the child URL gets
		// ?companyId=<orgPK>&deptId=d1&functionOrgType=<type>; without a parent, the department
		// URL gets only companyId and functionOrgType.
		if (pkf != null && !pkf.equals("")) {
			responseJson = this.getHttpUtil().executeHttpGet(this.getConfig().getQuerydeptchildurl() + "?companyId=" + orgPK	+ "&deptId=" + pkf +"&functionOrgType="+functionOrgType);
		} else {
			responseJson = this.getHttpUtil().executeHttpGet(this.getConfig().getQuerydepturl() + "?companyId=" + orgPK + "&functionOrgType=" + functionOrgType);
		}
		List<OrgEntity> entitys = new ArrayList<OrgEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data");
			// Array or single object alike, each node maps id, deptCode and deptName; the count
			// afterwards is the list size.
			if (contents.isArray()) {
				for (JsonNode content : contents) {
					OrgEntity user = new OrgEntity();
					user.setId(content.get("id").asText());
					user.setCode(content.get("deptCode").asText());
					user.setName(content.get("deptName").asText());
					entitys.add(user);
				}
			} else {
				JsonNode content = contents;
				OrgEntity user = new OrgEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("deptCode").asText());
				user.setName(content.get("deptName").asText());
				entitys.add(user);
			}

			this.dataCount = entitys.size();
		}
		return entitys;
	}

	/**
	 * Lists users either in one department or, when DeptPK is null, in the first company of
	 * queryParam's org ids, one page at a time.
	 */
	public List<UserEntity> getUserByDept(String DeptPK,
			UserQueryParam queryParam) {
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
	
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		// The page is sent one-based here: firstResult 40 with maxResults 20 gives pageNumber=3.
		// The fragment starts with & because it is appended after a query that already begins with
		// ?.
		String postjsonstr = "&pageNumber=" + String.valueOf(page+1)
		+ "&pageSize=" + String.valueOf(queryParam.getMaxResults());
		String searchText = queryParam.getCodeLike();
		JsonNode responseJson = null;
		// The department branch adds the encoded searchText before the paging fragment. The
		// company branch sends no search text and needs getOrgIds() to return a non-empty list,
		// since element 0 becomes companyId.
		if (DeptPK != null) {
			String queryURL = this.getConfig().getQueryuserbydepturl() + "?deptId=" + DeptPK;
			if(searchText!=null&& StringUtils.isNotBlank(searchText)){
				queryURL+="&searchText="+URLEncoder.encode(searchText, StandardCharsets.UTF_8);
			}
			queryURL += postjsonstr;
			responseJson = this.getHttpUtil().executeHttpGet(queryURL);
		} else {
			responseJson = this.getHttpUtil().executeHttpGet(
					this.getConfig().getQueryuserbyorgturl()+"?companyId="+queryParam.getOrgIds().get(0) + postjsonstr);
		}

		
		List<UserEntity> entitys = new ArrayList<UserEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			// Users sit under data.content in either branch, with plain code and name fields; the
			// total comes from data.count.
			JsonNode contents = responseJson.get("data").get("content");
			if (contents.isArray()) {
				for (JsonNode content : contents) {
					UserEntity user = new UserEntity();
					user.setId(content.get("id").asText());
					user.setCode(content.get("code").asText());
					user.setName(content.get("name").asText());
					entitys.add(user);
				}
			}else{
			JsonNode content = contents;
			UserEntity user = new UserEntity();
			user.setId(content.get("id").asText());
			user.setCode(content.get("code").asText());
			user.setName(content.get("name").asText());
			entitys.add(user);
			}
			this.dataCount = responseJson.get("data").get("count").asInt();
		}
		return entitys;
	}

	public List<UserEntity> getUserByPost(List<String> positionIds,UserQueryParam queryParam, String authority) {
		// Starts from the configured base URL; the query is added only when position ids are
		// given.
		String postjsonstr = this.getConfig().getQueryusersbyposturl();
		
		JsonNode responseJson = null;
		String queryURL = "?";
		if (positionIds !=null) {
			
			// Each id is added as a repeated positionIds parameter, and the trailing 1=1 absorbs
			// the last &. For ["a","b"] the query is ?positionIds=a&positionIds=b&1=1; an empty
			// list gives ?1=1, and null sends the bare URL.
			for(String positionId:positionIds){
				queryURL+="positionIds="+positionId+"&";
			}
			queryURL+="1=1" ;
			postjsonstr+=queryURL;
		} 
		// The cast reaches executeOrgCenterHttpGet, which takes the caller's authority string
		// along with the URL.
		responseJson = ((BpmHttpUtils) this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);

		List<UserEntity> entitys = new ArrayList<UserEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data");
			// These replies carry userId, userCode and userName under data itself, not under
			// data.content. This method does not reset or set dataCount.
			if (contents.isArray()) {
				for (JsonNode content : contents) {
					UserEntity user = new UserEntity();
					user.setId(content.get("userId").asText());
					user.setCode(content.get("userCode").asText());
					user.setName(content.get("userName").asText());
					entitys.add(user);
				}
			} else {
				JsonNode content = contents;
				UserEntity user = new UserEntity();
				user.setId(content.get("userId").asText());
				user.setCode(content.get("userCode").asText());
				user.setName(content.get("userName").asText());
				entitys.add(user);
			}

		}

		return entitys;
	}

	//根据岗位字典查询用户
	public List<UserEntity> getUserByPostDict(List<String> positionDirectoryIds,
			UserQueryParam queryParam, String authority) {
		String postjsonstr = this.getConfig().getQueryusersbypostdicturl();
		JsonNode responseJson = null;
		String queryURL = "?";
		// Directory ids are repeated as positionDirectoryIds, followed by companyId from
		// queryParam.getOrg() and 1=1. For ["d1"] and org c9 the query is
		// ?positionDirectoryIds=d1&companyId=c9&1=1. A null list sends neither ids nor companyId.
		if (positionDirectoryIds != null) {
			for (String positionDirectoryId : positionDirectoryIds) {
				queryURL += "positionDirectoryIds=" + positionDirectoryId + "&";
			}
			String org = queryParam.getOrg();
			queryURL += "companyId="+org+"&1=1";
			postjsonstr += queryURL;
		}
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		List<UserEntity> entitys = new ArrayList<UserEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data");
			// Field mapping matches getUserByPost: userId, userCode and userName, from an array or
			// a single object.
			if (contents.isArray()) {
				for (JsonNode content : contents) {
					UserEntity user = new UserEntity();
					user.setId(content.get("userId").asText());
					user.setCode(content.get("userCode").asText());
					user.setName(content.get("userName").asText());
					entitys.add(user);
				}
			} else {
				JsonNode content = contents;
				UserEntity user = new UserEntity();
				user.setId(content.get("userId").asText());
				user.setCode(content.get("userCode").asText());
				user.setName(content.get("userName").asText());
				entitys.add(user);
			}

		}

		return entitys;
	}
	
	//根据角色查询用户
		public List<UserEntity> getUserByRole(List<String> roles,
				UserQueryParam queryParam, String authority) {
			String postjsonstr = this.getConfig().getQueryusersbyroleurl();
			JsonNode responseJson = null;
			String queryURL = "?";
			// Role ids are repeated as roleIds with a closing 1=1; a null list calls the bare URL.
			if (roles != null) {
				for (String role : roles) {
					queryURL += "roleIds=" + role + "&";
				}
				queryURL += "1=1";
				postjsonstr += queryURL;
			}
			responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
			List<UserEntity> entitys = new ArrayList<UserEntity>();
			String recode = responseJson.get("code").asText();
			// The reply code and data are printed to standard output, not to LOGGER.
			System.out.println("返回code："+recode);
			if ("success".equals(recode.toLowerCase())) {
				JsonNode contents = responseJson.get("data");
				System.out.println("返回data："+contents);
				if (contents.isArray()) {
					for (JsonNode content : contents) {
						UserEntity user = new UserEntity();
						user.setId(content.get("userId").asText());
						user.setCode(content.get("userCode").asText());
						user.setName(content.get("userName").asText());
						entitys.add(user);
					}
				} else {
					JsonNode content = contents;
					UserEntity user = new UserEntity();
					user.setId(content.get("userId").asText());
					user.setCode(content.get("userCode").asText());
					user.setName(content.get("userName").asText());
					entitys.add(user);
				}

			}else{
				
				
				// A non-success reply only prints a marker line and falls through to return an
				// empty list.
				System.out.println("##################"+" 根据角色查询用户报错！！！！！");
				
				
				
			}

			// Prints each returned user id to standard output before returning.
			for(UserEntity userEntity:entitys){
				System.out.println(userEntity.getId());
			}
			
			
			
			return entitys;
		}
	
	
	
	//根据userId查询用户
	public Participant getUserByUserId(String userId,String authority){
		String postjsonstr=this.getConfig().getQueryuserbyuseridurl();
		JsonNode responseJson = null;
		String queryURL = "?";
		// A null userId sends the configured URL with no query.
		if (userId != null) {
			queryURL += "id=" + userId;
			postjsonstr += queryURL;
		} 
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		// A Participant is returned even when the reply is not success, with no fields set; on
		// success it gets the user's id, code and name and type USER.
		Participant user = new Participant();
		String recode = responseJson.get("code").asText();
		
		if ("success".equals(recode.toLowerCase())) {
			JsonNode content = responseJson.get("data");
				user.setId(content.get("userId").asText());
				user.setCode(content.get("userCode").asText());
				user.setName(content.get("userName").asText());
				user.setType("USER");
			}
		return user;
		
	}
	
	//根据staffId查询staff
	public StaffEntity getStaffByStaffId(String staffId,String authority){
		String postjsonstr=this.getConfig().getQuerystaffbystaffidurl();
		JsonNode responseJson = null;
		String queryURL = "?";
		// The id is sent as staffId; a null id sends the bare URL.
		if (staffId != null) {
			queryURL += "staffId=" + staffId;
			postjsonstr += queryURL;
		}
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		StaffEntity staff = new StaffEntity();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
		    JsonNode content = responseJson.get("data");
		    // The user id is nested under data.personObject; userId is the only field this method
		    // fills on the StaffEntity.
		    content = content.get("personObject");
				staff.setUserId(content.get("userId").asText());			
			}
		return staff;
		
	}
	
	
	//根据userId查询staff
	public StaffEntity getStaffByUserId(String userId,String authority){
		String postjsonstr=this.getConfig().getQuerystaffbyuseridurl();
		JsonNode responseJson = null;
		String queryURL = "?";
		// The id is sent as userId; on success only the staff's deptId is copied from data.
		if (userId != null) {
			queryURL += "userId=" + userId;
			postjsonstr += queryURL;
		}
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		StaffEntity staff = new StaffEntity();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
		    JsonNode content = responseJson.get("data");
				staff.setDeptId(content.get("deptId").asText());			
			}
		return staff;
	}
	
	//根据deptId查询dept
		public DeptEntity getDeptByUserId(String deptId,String authority){
			String postjsonstr=this.getConfig().getQuerydeptbydeptidurl();
			JsonNode responseJson = null;
		
			String queryURL = "?";
			// The argument is sent as the id parameter; a null value sends the bare URL.
			if (deptId != null) {
				queryURL += "id=" + deptId;
				postjsonstr += queryURL;
			}
			responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
			DeptEntity dept = new DeptEntity();
			String recode = responseJson.get("code").asText();
			if ("success".equals(recode.toLowerCase())) {
				
				JsonNode content = responseJson.get("data");
				// The department manager id is copied only when its text is non-empty; otherwise
				// the returned DeptEntity keeps no deptgroupmanId.
				if(!(StringUtils.isEmpty(content.get("deptgroupmanId").asText())||null==content.get("deptgroupmanId").asText())){
					dept.setDeptgroupmanId(content.get("deptgroupmanId").asText());
						
				}
				}
			return dept;
			
		}
		//根据子集组织查询父级组织
	public List<CompanyEntity> getParentCompanyByCompanyId(String innerCode,String authority){
		String postjsonstr = this.getConfig().getQuerycompanysbychidrenidurl();
		JsonNode responseJson = null;
		String queryURL = "?";
		// Looks up companies by inner code via the innercode parameter; the reply's data may be an
		// array or a single company.
		if (innerCode != null) {
			queryURL += "innercode=" + innerCode;
			postjsonstr += queryURL;
		}
		
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		
		List<CompanyEntity> orgs = new ArrayList<CompanyEntity>();
		
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data");
			if (contents.isArray()) {
				for(JsonNode content:contents){
					CompanyEntity com = new CompanyEntity();
					// Field mapping: pid becomes parentId, companyName the name, companyType the
					// org level, innercode the inner code.
					com.setId(content.get("id").asText());
					com.setParentId(content.get("pid").asText());
					com.setName(content.get("companyName").asText());
					com.setOrgLevel(content.get("companyType").asText());
					com.setInnerCode(content.get("innercode").asText());
					orgs.add(com);
				}
			}else{
				JsonNode content = contents;
				CompanyEntity com = new CompanyEntity();
				com.setId(content.get("id").asText());
				com.setParentId(content.get("pid").asText());
				com.setName(content.get("companyName").asText());
				com.setOrgLevel(content.get("companyType").asText());
				com.setInnerCode(content.get("innercode").asText());
				orgs.add(com);
			}
		}
		return orgs;
	}
	
	//根据组织节点id，获取该节点组织信息
	public CompanyEntity getCompanyById(String id,String authority){
		String getCompanyUrl = this.getConfig().getQueryCompanyByIdUrl();
		JsonNode responseJson = null;
		String queryUrl = "?";
		// A null id sends the configured URL without a query.
		if (id != null) {
			queryUrl += "id=" + id;
			getCompanyUrl += queryUrl;
		}
		LOGGER.info("获取组织："+getCompanyUrl);
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(getCompanyUrl, authority);
		CompanyEntity company = new CompanyEntity();
		// No code field is checked. A null reply throws BpmException, and a data node that is
		// missing or has no fields leaves the CompanyEntity empty.
		if(responseJson !=null){
			JsonNode content  = responseJson.get("data");
			if(content != null && content.size()> 0){
				company.setId(content.get("id").asText());
				company.setName(content.get("companyName").asText());
				company.setOrgLevel(content.get("companyType").asText());
				company.setParentId(content.get("pid").asText());
				company.setInnerCode(content.get("innercode").asText());
			}
		 }else{
			 throw new BpmException("获取组织限定异常！");
		 }
		return company;
	}
	
	/**
	 * 根据基础组织参照获取对应的职能组织参照
	 * @param orgUnitId 基础参照的主键id
	 * @param orgType 职能组织类型
	 * @param layer 层级
	 * @param tenantId 租户id
	 * @param authority 认证字符串
	 * @return
	 */
	public String getFunCompanyIdByBasicOrg(String orgUnitId, String orgType, String layer, String tenantId ,String authority){
		String getCompanyUrl = this.getConfig().getQueryFunOrgUrl();
		String funOrgId = "";
		JsonNode responseJson = null;
		String queryUrl = "?";
		// All four arguments are concatenated without encoding; a null argument appears as the
		// text null in the URL.
		queryUrl += "orgUnitId=" + orgUnitId + "&orgType="+orgType+"&layer="+layer+"&tenantId="+tenantId;
		getCompanyUrl += queryUrl;
		LOGGER.info("获取职能组织组织："+getCompanyUrl);
		
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(getCompanyUrl, authority);
		LOGGER.info("获取职能组织rest接口返回值：："+responseJson);
		if(responseJson !=null){
			// The Jackson reply is re-parsed with fastjson to read its code, msg and data fields
			// as strings.
			JSONObject result = JSONObject.parseObject(responseJson.toString());
			// Only the code failure raises BpmException with the server's msg; any other code, or
			// none, returns data's text, which fastjson gives as null when data is absent.
			if("failure".equals(result.getString("code"))){
				throw new BpmException(result.getString("msg"));
			}
			funOrgId = result.getString("data");
			return funOrgId;
		}else{
			 throw new BpmException("在获取职能组织时获取组织限定异常！");
		}
		
	}
	
	//根据userId查找该人所属公司
	public CompanyEntity getCompanyByUserId(String userId,String authority) {
		String postjsonstr = this.getConfig().getQuerycompanybyuseridurl() ;
		
		JsonNode responseJson = null;
		String queryURL = "?";
		if (userId!= null) {
			queryURL += "userId=" + userId;
			postjsonstr += queryURL;
		}
		
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		
		CompanyEntity company = new CompanyEntity();
		
		// This endpoint's payload sits under selectdata, not data, and no code is checked; the
		// company id comes from its key field.
		JsonNode content =  responseJson.get("selectdata");
		if(content!=null){
		company.setId(content.get("key").asText());
		company.setName(content.get("companyName").asText());
		company.setOrgLevel(content.get("companyType").asText());
		company.setParentId(content.get("pid").asText());
		company.setInnerCode(content.get("innercode").asText());
		}
		return company;
	}
	
	//岗位字典分页参照接口
	public String getPostDictByCondition(int pageSize,int pageNumber,String searchText,String authority){
		JSONObject json = new JSONObject();
		JSONArray array;
		String url = this.getConfig().getQueryPostDictByCondition();
		// A null searchText is replaced by an empty string before UTF-8 encoding, so the parameter
		// is always sent. pageNumber is passed through unchanged.
		url+="?pageSize="+pageSize+"&pageNumber="+pageNumber+"&searchText="+URLEncoder.encode(StringUtils.defaultString(searchText), StandardCharsets.UTF_8);
		JsonNode responseJson =null;
		responseJson = ((BpmHttpUtils) this.getHttpUtil()).executeOrgCenterHttpGet(url, authority);
		String recode = responseJson.get("code").asText();
		// On success the result is {"totalCount":n,"content":[...]}; on any other code it is the
		// empty object {}.
		if ("success".equals(recode.toLowerCase())) {
			JsonNode datas = responseJson.get("data");
			ArrayNode contents = (ArrayNode) datas.get("content");//json转换并放到内容对象中
			int count = datas.get("count").asInt();
			json.put("totalCount",count);
			array = new JSONArray();
			if(contents.isArray()){
			for (JsonNode content : contents) {
					// Each position becomes {code, id, pk, name}, with pk repeating id.
					JSONObject entity =new JSONObject();
					entity.put("code", content.get("positionCode").asText());
					entity.put("id", content.get("id").asText());
					entity.put("pk", content.get("id").asText());
					entity.put("name", content.get("positionName").asText());
					array.add(entity);
				}
				json.put("content", array);
			}
		}
	return json.toString();
	}
	
	/**
	 * Returns a page of users for a reference table as a fastjson string shaped like
	 * getPostDictByCondition's, built from userCode, userId and userName. The tenant id in the URL
	 * comes from AuthHeaderUtils.getTenantId(); the tenantId argument is not read.
	 */
	public String getUserByCondition(int pageSize,int pageNumber,String tenantId,String searchText,String authority,String functionOrgType,String orgId) {
		JSONObject json = new JSONObject();
		JSONArray array;
		try{
			String url = this.getConfig().getQueryUserByCondition();
			// Values are concatenated as they are, except searchText, which is encoded and sent
			// empty when null.
			url += "?pageSize=" + pageSize +"&pageNumber=" + pageNumber +
			"&tenantId="+AuthHeaderUtils.getTenantId()+"&searchText="+
			URLEncoder.encode(StringUtils.defaultString(searchText), StandardCharsets.UTF_8)+"&orgFunType="+functionOrgType+"&companyId="+orgId;
			JsonNode responseJson = null;
		
			LOGGER.info("获取用户参照表格url："+url);
			responseJson = ((BpmHttpUtils) this.getHttpUtil()).executeOrgCenterHttpGet(url, authority);
			LOGGER.info("获取用户参照表格结果："+responseJson.toString());
			// Everything from URL building to parsing sits in one try, so any exception is logged
			// and the JSON built so far is returned, at worst {}.
			if(responseJson !=null){
				String recode = responseJson.get("code").asText();
				if ("success".equals(recode.toLowerCase())) {
					JsonNode datas = responseJson.get("data");
					ArrayNode contents = (ArrayNode) datas.get("content");//json转换并放到内容对象中
					int count = datas.get("count").asInt();
					json.put("totalCount",count);
					array = new JSONArray();
					if(contents.isArray()){
					for (JsonNode content : contents) {
							JSONObject entity =new JSONObject();
							entity.put("code", content.get("userCode").asText());
							entity.put("id", content.get("userId").asText());
							entity.put("pk", content.get("userId").asText());
							entity.put("name", content.get("userName").asText());
							array.add(entity);
						}
						json.put("content", array);
					}
				}
			 }
			}catch(Exception e){
				 LOGGER.error("调用用户接口异常",e);
			 }
		return json.toString();
	
	}
	
	//根据组织Id获取该组织下用户
	public List<String> getUserIdsByCompanyId(String companyId,String authority) {
		String postjsonstr = this.getConfig().getQueryuseridsbycompanyidurl() ;
		JsonNode responseJson = null;
		String queryURL = "?";
		// The id is sent as companyId; a null id sends the bare URL.
		if (companyId!= null) {
			queryURL += "companyId=" + companyId;
			postjsonstr += queryURL;
		}
		
		responseJson = ((BpmHttpUtils)this.getHttpUtil()).executeOrgCenterHttpGet(postjsonstr, authority);
		List<String> ids = new ArrayList<String>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			// data holds plain values, not objects: each array element is turned into text, and a
			// single scalar yields a one-element list.
			JsonNode contents = responseJson.get("data");//json转换并放到内容对象中
			if(contents.isArray()){
				for (JsonNode content : contents) {
						ids.add(content.asText());
				
				}
			}else{
				ids.add(contents.asText());
			}
		}
		return ids;
	}
	
	//根据部门获取岗位
	public List<UserGroupEntity> getPosByDept(String DeptPK,UserGroupQueryParam queryParam) {
		// Lists one page of positions in department DeptPK, with the same one-based paging and
		// optional encoded search text as getUserByDept.
		this.dataCount = 0;
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		// Example: firstResult 0 and maxResults 15 give &pageNumber=1&pageSize=15.
		String postjsonstr = "&pageNumber=" + String.valueOf(page+1)
		+ "&pageSize=" + String.valueOf(queryParam.getMaxResults());
		String searchText = queryParam.getCodeLike();
		if(searchText!=null&& StringUtils.isNotBlank(searchText)){
			postjsonstr+="&searchText="+URLEncoder.encode(searchText, StandardCharsets.UTF_8);
		}
		
		JsonNode responseJson = null;
		// DeptPK is concatenated unencoded as deptId; positions come from data.content and their
		// total from data.count.
		responseJson = this.getHttpUtil().executeHttpGet(
				this.getConfig().getQueryposbydepturl() + "?deptId=" + DeptPK+postjsonstr );

		List<UserGroupEntity> entitys = new ArrayList<UserGroupEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			JsonNode contents = responseJson.get("data").get("content");//json转换并放到内容对象中
			if(contents.isArray()){
				for (JsonNode content : contents) {
					UserGroupEntity user = new UserGroupEntity();
					user.setId(content.get("id").asText());
					user.setCode(content.get("positionCode").asText());
					user.setName(content.get("positionName").asText());
					entitys.add(user);
				}
			}else{
				JsonNode content=contents;
				UserGroupEntity user = new UserGroupEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("positionCode").asText());
				user.setName(content.get("positionName").asText());
				entitys.add(user);
			}

			this.dataCount = responseJson.get("data").get("count").asInt();
		}
		return entitys;
	}
	
	//根据岗位分层获取岗位（岗位字典）
	public List<UserGroupEntity> getPosDictByPosLevel(String LevelId,UserGroupQueryParam queryParam){
		// Lists position-dictionary entries under post level LevelId, paged one-based and
		// optionally filtered by codeLike.
		this.dataCount = 0;
		ObjectNode postdata = this.getMapper().createObjectNode();// 创建JSON对象
		
		int page = 0;
		if (queryParam.getMaxResults() != 0) {
			page = queryParam.getFirstResult() / queryParam.getMaxResults();
		}
		// Example: firstResult 30 and maxResults 10 give &pageNumber=4&pageSize=10, appended after
		// ?levelId=<LevelId>.
		String postjsonstr = "&pageNumber=" + String.valueOf(page+1)
		+ "&pageSize=" + String.valueOf(queryParam.getMaxResults());
		String searchText = queryParam.getCodeLike();
		if(searchText!=null&& StringUtils.isNotBlank(searchText)){
			postjsonstr+="&searchText="+URLEncoder.encode(searchText, StandardCharsets.UTF_8);
		}
		
		JsonNode responseJson = null;
		responseJson = this.getHttpUtil().executeHttpGet(
				this.getConfig().getQuerypostdictbypostlevelurl() + "?levelId=" + LevelId+postjsonstr );

		List<UserGroupEntity> entitys = new ArrayList<UserGroupEntity>();
		String recode = responseJson.get("code").asText();
		if ("success".equals(recode.toLowerCase())) {
			// Entries under data.content map positionCode and positionName; a single object
			// becomes a one-element list, and data.count supplies the total.
			JsonNode contents = responseJson.get("data").get("content");//json转换并放到内容对象中
			if(contents.isArray()){
				for (JsonNode content : contents) {
					UserGroupEntity user = new UserGroupEntity();
					user.setId(content.get("id").asText());
					user.setCode(content.get("positionCode").asText());
					user.setName(content.get("positionName").asText());
					entitys.add(user);
				}
			}else{
				JsonNode content=contents;
				UserGroupEntity user = new UserGroupEntity();
				user.setId(content.get("id").asText());
				user.setCode(content.get("positionCode").asText());
				user.setName(content.get("positionName").asText());
				entitys.add(user);
			}

			this.dataCount = responseJson.get("data").get("count").asInt();
		}
		return entitys;
	}
	
}
