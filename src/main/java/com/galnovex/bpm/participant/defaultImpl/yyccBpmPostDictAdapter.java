/*
 * Resolves workflow participants for a post-dictionary rule. It collects the post ids from the
 * rule's details, works out the organization that limits the lookup, asks QueryService for the
 * users holding those posts in that organization, and turns them into participants with getResult.
 * The organization normally comes from the item's user filter through OrgUtils. When a detail of
 * type ORGLIMITBILLINFO is present, the organization is instead read from a field of the bill
 * fetched over HTTP, and that detail's id names the field. Bill id and bill type come from the
 * running process instance when there is one, and otherwise from the auth header helpers.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.core.impl.UserQueryParam;
import com.galnovex.bpm.engine.query.util.OrgUtils;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.utils.BpmHttpUtils;
import com.telbera.bpmplugin.engine.query.yycc.ConfigManager;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.VariableInstance;
import org.activiti.engine.impl.persistence.entity.VariableScopeImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class yyccBpmPostDictAdapter extends AbstractParticipantAdapter {
	private static final Logger logger = LoggerFactory.getLogger(yyccBpmPostDictAdapter.class);

	public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext participantContext) {

		logger.info("进入【岗位字典查询】yyccBpmPostDictAdapter.find");
		boolean isOrglimitBillinfo = false;
		String orglimitBillinfoPK = null;
		// Holds the index of the detail that names the bill field, which is left out of the post
		// ids below; without an ORGLIMITBILLINFO detail it keeps this initial value.
		int count = 999999;
		if (processParticipantItem == null) {
			throw new IllegalArgumentException("'processParticipantItem' can not be null");
		}
		ProcessParticipantDetail[] processParticipantDetails = processParticipantItem.getDetails();
		// With no details there are no posts to query, so null is returned rather than an empty
		// list.
		if (processParticipantDetails == null || processParticipantDetails.length == 0) {
			return null;
		}

		// Only the first ORGLIMITBILLINFO detail is used because the loop breaks on it; any later
		// one of that type is treated as an ordinary post id.
		for (int i = 0; i < processParticipantDetails.length; i++) {
			String type = (String) processParticipantDetails[i].getOthers().get("type");
			if (type == null || !type.equals("ORGLIMITBILLINFO"))
				continue;
			orglimitBillinfoPK = processParticipantDetails[i].getId();
			count = i;
			isOrglimitBillinfo = true;
			logger.info("【岗位字典组织限定从单据选择】，【参数：orglimitBillinfoPK=" + orglimitBillinfoPK + ",count=" + i
					+ ",isOrglimitBillinfo=" + isOrglimitBillinfo + "】");
			break;

		}

		List<String> ids = new ArrayList<String>(processParticipantDetails.length);
		for (int i = 0; i < processParticipantDetails.length; i++) {
			if (logger.isDebugEnabled()) {
				logger.debug("processParticipantDetails:" + processParticipantDetails[i].toString());
			}
			String tempStr = processParticipantDetails[i].getId();
			// Duplicates are dropped in first-seen order; e.g. details A, B (ORGLIMITBILLINFO at
			// index 1), A give ids [A].
			if (!ids.contains(tempStr) && count != i)
				ids.add(tempStr);
		}

		String orgId = null;
		if (Context.isExecutionContextActive() && null != Context.getExecutionContext().getExecution()) {
			orgId = (String) Context.getExecutionContext().getProcessInstance().getVariable("startUserOrgId");
		}
		if (orgId == null || "".equals(orgId)) {
			orgId = AuthHeaderUtils.getOrgId();

		}

		String companyId = null;
		logger.info("【组织限定是否从单据上选择】：isOrglimitBillinfo=" + isOrglimitBillinfo);
		// Without a bill-sourced restriction, the company comes from the item's user filter.
		if (!isOrglimitBillinfo) {
			companyId = OrgUtils.getCompanyId(processParticipantItem.getUserfilter());
			logger.info("【组织限定非单据中选择：调用OrgUtils.getCompanyId】：参数：processParticipantItem.getUserfilter()"
					+ processParticipantItem.getUserfilter() + ",返回值：companyId" + companyId);
		}

		/* 组织限定单据 */
		if (isOrglimitBillinfo) {
			String billId = "";
			String billtypeid = "";
			ProcessInstance processInstance = ParticipantContext.getProcessInstance();
			logger.info("岗位字典组织限定从单据中选择：processInstance=" + processInstance);
			if (processInstance != null) {
				// The instance is cast to VariableScopeImpl to read the raw variable map, and the
				// lookup below expects a billtypeId variable in it.
				Map<String, VariableInstance> varMap = ((VariableScopeImpl) processInstance)
						.getVariableInstances();
				billId = processInstance.getBusinessKey();
				billtypeid = (String) (varMap.get("billtypeId").getValue());
				logger.info("billid和billtypeid从流程实例中取：【billId=" + billId + ";billtypeid=" + billtypeid + "】");
			} else {
				// With no process instance, bill id and bill type are taken from the
				// AuthHeaderUtils values instead.
				billId = AuthHeaderUtils.getBillId();
				billtypeid = AuthHeaderUtils.getBillTypeId();
				logger.info("billid和billtypeid从threadlocal中取：【billId=" + billId + ";billtypeid=" + billtypeid + "】");
			}

			// InitConfig has to run before getQuerybillinfourl is read.
			ConfigManager manager = new ConfigManager();
			// 初始化配置
			manager.InitConfig();
			// 获取用户认证信息
			String authority = AuthHeaderUtils.getAuthHeader();

			String url = manager.getQuerybillinfourl();
			url = url + "?billId=" + billId + "&billTypeId=" + billtypeid;
			// Without a process instance, the bill type is sent as a code, which the
			// isBillTypeCode=code parameter signals.
			if(processInstance==null) url = url + "&isBillTypeCode=code";

			logger.info("从单据中选择查询单据详细信息url：" + url);

			JsonNode responseJson = new BpmHttpUtils().executeOrgCenterHttpGet(url, authority);
			logger.info("【查询单据详情rest服务返回值：responseJson】" + responseJson);
			// An absent or empty response ends the lookup with null.
			if (responseJson == null || responseJson.size() < 1) {
				return null;
			}

			JSONObject result = JSONObject.parseObject(responseJson.toString());
			// The field named by the ORGLIMITBILLINFO detail id holds the organization, either as
			// a JSON object string, a JSON array string or a plain id.
			String billinfoOrgId = result.getString(orglimitBillinfoPK);
			logger.info("【单据中的组织限定billinfoOrgId：】" + billinfoOrgId);
			// Example: {"id":"o1"} gives o1. [{"id":"o1"},{"id":"o2"}] gives o2, because each
			// element overwrites companyId and the last one wins. A plain o1 is used as is, and a
			// missing field leaves companyId null.
			if (billinfoOrgId != null && billinfoOrgId.contains("{") && !billinfoOrgId.startsWith("[")) {
				JSONObject obj = JSONObject.parseObject(billinfoOrgId);
				companyId = (String) obj.get("id");
			} else if (billinfoOrgId != null && billinfoOrgId.contains("[")) {

				JSONArray array = JSONArray.parseArray(billinfoOrgId);
				if (array != null && array.size() > 0) {
					for (int j = 0; j < array.size(); j++) {
						JSONObject obj = array.getJSONObject(j);
						companyId = obj.getString("id");
					}
				}
			} else {
				companyId = billinfoOrgId;
			}

		}

		// 用户认证信息
		String authority = "";
		UserQueryParam parm = new UserQueryParam();
		// companyId can be null here, for instance when the bill lacks the field, and it is passed
		// on unchanged.
		parm.setOrg(companyId);
		logger.info("【根据组织限定查询岗位字典对应的用户：调用QueryService.getInstance().getUserByPostDict】，参数：ids=" + ids + ",parm="
				+ parm + ",authority" + authority);
		List<UserEntity> userList = QueryService.getInstance().getUserByPostDict(ids, parm, authority);
		logger.info("【岗位字典查询用户结果：】userList：" + userList);
		// The user list is converted to an array for getResult, which maps the entities to
		// participants for this item.
		List<Participant> list = getResult(processParticipantItem,
				userList.toArray(new UserEntity[0]));
		return list;

	}

}
