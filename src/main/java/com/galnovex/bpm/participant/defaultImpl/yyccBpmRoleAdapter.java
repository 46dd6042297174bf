/*
 * Finds the users for a workflow step from role dictionary IDs by calling a permission service
 * over HTTP and turning its "data" array into Participant objects. find looks up the organisation
 * type through OrgUtils.getOrgTypeId and picks one of two queries. With a real type ID,
 * findfunctionalOrganization resolves the company from the user filter and type code, then calls
 * findUserByProperties with the type ID as orgFunId. Otherwise findGeneralorganization calls
 * findUserByRoleDictIdAndCompanyId, taking the company either from the user filter or, when a
 * detail is typed ORGLIMITBILLINFO, from an organisation field on the bill behind the process.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.galnovex.bpm.engine.query.util.OrgUtils;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.utils.BpmHttpUtils;
import com.galnovex.bpm.utils.ConfigUtils;
import com.telbera.bpmplugin.engine.query.yycc.ConfigManager;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.persistence.entity.VariableInstance;
import org.activiti.engine.impl.persistence.entity.VariableScopeImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 利用角色字典ID列表，去查询指定的用户
 * 数据为"roleId1,roleId2,roleId3"列表依次罗列
 *
 */
public class yyccBpmRoleAdapter extends AbstractParticipantAdapter{

	/**
	 * 日志记录
	 */
	private static final Logger logger = LoggerFactory.getLogger(yyccBpmRoleAdapter.class);

	public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext participantContext) {
        List<Participant> list = new ArrayList<Participant>();
        Map<String, String> orgTypeMap = OrgUtils.getOrgTypeId(participantContext);  // 获取组织类型

        // Both values start empty so that a null map falls through to the general query below.
        String orgTypeId = "";
		String orgTypecode = "";
		if (orgTypeMap != null) {
			orgTypeId = orgTypeMap.get("id");
			orgTypecode = orgTypeMap.get("code");
		}

        // Routing example: id "abc" with code "1002" goes to the functional query; id "~", an
        // empty or null id, or code "9001" with any id goes to the general query.
        logger.info("组织限定的类型：" + processParticipantItem.getUserfilter());

        // 如果是普通组织（orgTypeId为空或"~"，或编码为9001），走普通组织查询
		if (orgTypeId != null && !"".equals(orgTypeId) && !"~".equals(orgTypeId) && !"9001".equals(orgTypecode)) {
			/*
    		 * 先通过用户限定userFilter和组织类型查询到公司，根据公司和
    		 * 角色字典查询权限中心的用户
    		 */
			list = findfunctionalOrganization(processParticipantItem, participantContext, orgTypeId, orgTypecode);

		} else {
			logger.info("该流程为普通组织查询序列");
			list = findGeneralorganization(processParticipantItem, participantContext);
		}

		// This can be null, because either query returns null when the item has no details.
		return list;
	}

    /**
     * 通过角色字典，带组织信息的查相关人员
     * @param processParticipantItem
     * @param participantContext
     * @return
     */
	public List<Participant> findGeneralorganization(ProcessParticipantItem processParticipantItem,
											  ParticipantContext participantContext) {
		logger.info("进入普通组织【角色字典查询】yyccBpmRoleAdapter.find");

		boolean isOrglimitBillinfo = false;        // 组织限定是否从单据上选择
		String orglimitBillinfoPK = null;          // 如果组织限定流程从单据上选择，单据上对应的PK值
		// The sentinel is larger than any realistic index, so with no ORGLIMITBILLINFO detail the
		// second loop skips nothing; because of the break, only the first such detail is recorded.
		int count = 999999;                        // 角色字典数据中，组织限定类型数据的下标

		if (processParticipantItem == null)
			throw new IllegalArgumentException(
					"'processParticipantItem' can not be null");
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem
				.getDetails();
		// Returns null rather than an empty list when there are no details.
		if (processParticipantDetails == null || processParticipantDetails.length == 0)
			return null;
		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		StringBuffer roleids = new StringBuffer();

		// 查看是否有组织限定类型的数据，再组装角色字典ID字符串，用逗号分隔，用于接口调用
		for (int i = 0; i < processParticipantDetails.length; i++) {
			String type = (String) processParticipantDetails[i].getOthers().get("type");
			if (type != null && type.equals("ORGLIMITBILLINFO")) {
				// This detail's id is not a role; it is the key of the organisation field looked
				// up in the bill JSON further down.
				orglimitBillinfoPK = processParticipantDetails[i].getId();
				count = i;
				isOrglimitBillinfo = true;
				logger.info("【角色字典组织限定从单据选择】，【参数：orglimitBillinfoPK=" + orglimitBillinfoPK + ",count=" + i + ",isOrglimitBillinfo=" + isOrglimitBillinfo + "】");
				break;
			}
		}
		// Keeps each distinct id once and skips the bill detail; every kept id gets a trailing
		// comma, so details r1, r2, r1 and a bill detail give "r1,r2,", which is sent as is.
		for (int j = 0; j < processParticipantDetails.length; j++) {
			String tempStr = processParticipantDetails[j].getId();
			if(!ids.contains(tempStr) && count != j){
				ids.add(tempStr);
				roleids.append(tempStr).append(",");
			}
		}

		// 取认证HEADER
		String authority = AuthHeaderUtils.getAuthHeader();
		List<Participant> list = new ArrayList<Participant>();
		String companyId = null;

		// 判断当前组织限定是否从单设上选择，如果是，重新赋值companyId
		logger.info("【组织限定是否从单据上选择】：isOrglimitBillinfo=" + isOrglimitBillinfo);
		// Only without a bill detail does the user filter decide the company; otherwise companyId
		// stays null until the bill is read.
		if (!isOrglimitBillinfo) {
			// 根据用户限定得到公司的id
			companyId = OrgUtils.getCompanyId(processParticipantItem.getUserfilter());
			logger.info("【组织限定非单据中选择：调用OrgUtils.getCompanyId】：参数：processParticipantItem.getUserfilter()" + processParticipantItem.getUserfilter() + ",返回值：companyId" + companyId);
		}


		// 当前组织限定是从单据中选择，则需要查询单据详情，取单据上的组织
		if (isOrglimitBillinfo) {
			String billId = "";
			String billtypeid = "";
			// With a process instance, the bill ID is its business key and the bill type comes
			// from the "billtypeId" variable; without one, both are read from AuthHeaderUtils.
			ProcessInstance processInstance = ParticipantContext.getProcessInstance();
			logger.info("角色字典组织限定从单据中选择：processInstance=" + processInstance);
			if (processInstance != null) {
				Map<String,VariableInstance> varMap = ((VariableScopeImpl) processInstance).getVariableInstances();
				billId = processInstance.getBusinessKey();
				billtypeid = (String) varMap.get("billtypeId").getValue();
				logger.info("billid和billtypeid从流程实例中取：【billId=" + billId + ";billtypeid=" + billtypeid + "】");
			} else {
				billId = AuthHeaderUtils.getBillId();
				billtypeid = AuthHeaderUtils.getBillTypeId();
				logger.info("billid和billtypeid从threadlocal中取：【billId=" + billId + ";billtypeid=" + billtypeid + "】");
			}
			ConfigManager manager = new ConfigManager();
			// InitConfig runs before the bill-info URL is read from the manager.
			manager.InitConfig();
			String url = manager.getQuerybillinfourl();
			url = url + "?billId=" + billId + "&billTypeId=" + billtypeid ;
			// Without an instance the bill type is a code rather than an ID, which this flag tells
			// the bill service.
			if(processInstance==null){//无流程实例时，单据类型按code传递
				url=url+"&isBillTypeCode=code";
			}
			logger.info("从单据中选择查询单据详细信息url：" + url);

			JsonNode responseJson = new BpmHttpUtils().executeOrgCenterHttpGet(url, authority);
			logger.info("【查询单据详情rest服务返回值：responseJson】" + responseJson);
			// A missing or empty bill response ends the lookup with null, not an empty list.
			if (responseJson == null || responseJson.size() < 1)
				return null;
			JSONObject result = JSONObject.parseObject(responseJson.toString());
			String billinfoOrgId = result.getString(orglimitBillinfoPK);              // 选择单据上对应的组织限定id
			logger.info("【单据中的组织限定billinfoOrgId：】" + billinfoOrgId);
			// Object text such as {"id":"c1"} gives "c1"; array text such as
			// [{"id":"a"},{"id":"b"}] gives "b", because each pass of the loop overwrites
			// companyId and the last element wins; any other value is used as the company ID
			// directly.
			if (billinfoOrgId != null && billinfoOrgId.contains("{") && !billinfoOrgId.startsWith("[")) {
				JSONObject obj = JSONObject.parseObject(billinfoOrgId);
				companyId = (String) obj.get("id");
			} else if(billinfoOrgId != null && billinfoOrgId.contains("[")) {
				JSONArray array = JSONArray.parseArray(billinfoOrgId);
				if (array != null && array.size() > 0) {
					for (int k = 0; k < array.size(); k++) {
						JSONObject obj = array.getJSONObject(k);
						companyId = obj.getString("id");
					}
				}
			} else {
				companyId = billinfoOrgId;
			}
		}


		StringBuffer requesturl = new StringBuffer();
		// Base address comes from the "serverUrl" property; the role IDs and company are appended
		// as query parameters, e.g. roleDictIds=r1,r2,&companyId=c1.
		String url = ConfigUtils.load().getProperty("serverUrl");
		requesturl.append(url).append("/icop-permission-web/role/findUserByRoleDictIdAndCompanyId?");
		requesturl.append("roleDictIds=" + roleids.toString() + "&companyId=" + companyId);
		logger.info("【调用权限中心查询用户的requesturl:】" + requesturl.toString());

		JsonNode responseJson = new BpmHttpUtils().executeOrgCenterHttpGet(requesturl.toString(), authority);
		logger.info("【调用权限中心查询用户的返回值responseJson：】" + responseJson);

		// An empty response gives an empty list, unlike the null returned for an empty bill
		// response.
		if (responseJson == null || responseJson.size() < 1)
			return list;
		JSONObject result = JSONObject.parseObject(responseJson.toString());
		String code = result.getString("code");
		// Only the code "success" produces participants; any other code leaves the list empty.
		if (code != null && code.equals("success")) {
			JSONArray array = result.getJSONArray("data");
			if (array != null && array.size() > 0) {
				for (int k = 0; k < array.size(); k++) {
					JSONObject obj = (JSONObject) array.get(k);
					Participant p = new Participant();
					// Each entry's userId, userCode and userName fill the participant's id, code
					// and name.
					p.setId(obj.getString("userId"));
					p.setCode(obj.getString("userCode"));
					p.setName(obj.getString("userName"));
					list.add(p);
				}
			}
		}
		logger.info("【返回参数list：】" + list.toString());
		return list;
	}


	/**
     * 根据职能组织 + 特定条件（用户限定 + 角色字典） 查询参与者数据
     * @param processParticipantItem
     * @param participantContext
     * @param orgtypeid          组织类型
     * @param orgTypecode		 组织类型编码
     * @return
     */
	public List<Participant> findfunctionalOrganization(ProcessParticipantItem processParticipantItem,
			 							   ParticipantContext participantContext,String orgtypeid, String orgTypecode){
		logger.info("进入职能组织【角色字典查询】yyccBpmRoleAdapter.find");

		if (processParticipantItem == null)
			throw new IllegalArgumentException(
					"'processParticipantItem' can not be null");
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem
				.getDetails();
		if (processParticipantDetails == null || processParticipantDetails.length == 0)
			return null;
		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		// 组装角色字典ID字符串，用逗号分隔
		StringBuffer roleids = new StringBuffer();
		// Unlike the general query, no detail is skipped here; ORGLIMITBILLINFO details are
		// treated as role IDs too.
		for (int i = 0; i < processParticipantDetails.length; i++) {
			String tempStr = processParticipantDetails[i].getId();
			if(!ids.contains(tempStr)){
				ids.add(tempStr);
				roleids.append(tempStr).append(",");
			}
		}
		// The trailing comma is trimmed, so r1, r2, r1 becomes "r1,r2".
		if (roleids.toString().endsWith(",")) {
			roleids.deleteCharAt(roleids.length() - 1);
		}

		String authority = AuthHeaderUtils.getAuthHeader();
		List<Participant> list = new ArrayList<Participant>();
		String companyId = null;

		// 根据用户限定和组织类型编码得到公司的id
		logger.info("【职能组织查询：调用OrgUtils.getCompanyIdByOrgCenter】：参数：processParticipantItem.getUserfilter()=" + processParticipantItem.getUserfilter() + ";orgtypeid=" + orgtypeid);
		// The company is resolved from the type code, while the type ID is sent separately as
		// orgFunId below.
		companyId = OrgUtils.getCompanyIdByOrgCenter(processParticipantItem.getUserfilter(), orgTypecode);
		logger.info("【职能组织查询：调用OrgUtils.getCompanyIdByOrgCenter】返回值companyId=" + companyId);

		StringBuffer requesturl = new StringBuffer();
		String url = ConfigUtils.load().getProperty("serverUrl");
		requesturl.append(url).append("/icop-permission-web/role/findUserByProperties?");
		requesturl.append("roleDictIds=" + roleids.toString() + "&companyId=" + companyId + "&orgFunId=" + orgtypeid);
		logger.info("【调用权限中心查询用户的requesturl:】" + requesturl.toString());

		JsonNode responseJson = new BpmHttpUtils().executeOrgCenterHttpGet(requesturl.toString(), authority);
		logger.info("【调用权限中心查询用户的返回值responseJson：】" + responseJson);

		// The same response rules as the general query apply: an empty response gives an empty
		// list, and only "success" yields users.
		if (responseJson == null || responseJson.size() < 1)
			return list;
		JSONObject result = JSONObject.parseObject(responseJson.toString());
		String code = result.getString("code");
		if (code != null && code.equals("success")) {
			JSONArray array = result.getJSONArray("data");
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					Participant p = new Participant();
					p.setId(obj.getString("userId"));
					p.setCode(obj.getString("userCode"));
					p.setName(obj.getString("userName"));
					list.add(p);
				}
			}
		}
		logger.info("【返回参数list：】" + list.toString());
		return list;
	}
}
