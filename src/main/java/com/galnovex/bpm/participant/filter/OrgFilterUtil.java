/*
 * Narrows a candidate list to the users of one organization chosen relative to the process
 * starter's organization. The starter's organization id comes from process variables inside an
 * execution, otherwise from the authenticated session. The ancestor chain is then searched for
 * entries whose level equals the requested code, falling back to the starter's own organization.
 * The chosen organization's user ids filter the candidates, keeping their original order.
 */
package com.galnovex.bpm.participant.filter;

import com.galnovex.bpm.engine.impl.BpmAuthentication;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.usercenter.entity.CompanyEntity;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.apache.commons.lang3.StringUtils;

public class OrgFilterUtil {

	public static List<Participant> getUserByOrgLimitParam(List<Participant> findResult, ParticipantContext part,
			String organizationLimit) {
		
		List<Participant> userList = new ArrayList<Participant>();
		List<String> userIds = new ArrayList<String>();
		Map<String, String> map = new HashMap<String, String>();
		List<String> innerCodes = new ArrayList<String>();
		String companyId = "";
		boolean needDefaut = true;
		// 获取登录用户
		String startUserId = "";
		String orgId = "";
		if (Context.isExecutionContextActive() && null != Context.getExecutionContext().getExecution()) {
			startUserId = Context.getExecutionContext().getProcessInstance().getVariable("startUserId").toString();
			orgId = Context.getExecutionContext().getProcessInstance().getVariable("startUserOrgId").toString();
		} else {
			startUserId = Authentication.getAuthenticatedUserId();
			orgId = BpmAuthentication.getAuthenticatedOrgId();
		}
		String authority = "";
		// 获取登录者所属组织
		CompanyEntity company = QueryService.getInstance().getCompanyById(orgId, authority);
		// When no organization is found for the id, an empty list is returned and every candidate
		// is dropped.
		if (null != company) {
			// 0：所有组织
			if (organizationLimit.equals("0")) {
				companyId = company.getId();
			} else {
				// 获取登录人所属组织的上级组织
				List<CompanyEntity> companys = QueryService.getInstance().getParentCompanyByCompanyId(company.getInnerCode(), authority);
				if (companys.size() > 0) {
					for(CompanyEntity companyEntity:companys) {
						if(companyEntity.getOrgLevel().equals(organizationLimit)) {
							innerCodes.add(companyEntity.getInnerCode());
							map.put(companyEntity.getInnerCode(), companyEntity.getId());
							needDefaut = false;
						}
					}
					if(needDefaut) {
						//如果同一层级的上级组织为空，则为同级组织
						companyId = company.getId();
					}
				} else {
					// 如果没有上级组织，则取当前组织
					companyId = company.getId();
				}
			}
			// Only reached with an empty companyId when at least one ancestor matched the level.
			if(StringUtils.isEmpty(companyId)) {
				// 取内码包含其余所有匹配内码的组织
				boolean findCode = false;
				// Picks the first matched inner code that contains every matched code as a
				// substring. For example, with 01 and 0102, 0102 contains both and is chosen,
				// while 01 fails on 0102. If none qualifies, companyId stays empty.
				for(String code:innerCodes) {
					for(String code1:innerCodes) {
						if(code.contains(code1)) {
							findCode = true;
						}else {
							findCode = false;
							break;
						}
					}
					if(findCode) {
						companyId = map.get(code);
						break;
					}
				}
			}
			
			//获取到组织后，查询组织下得所有用户，如果在上级组织用户中，则加入新分配的任务中
			userIds = QueryService.getInstance().getUserIdsByCompanyId(companyId,authority);
			// 只保留属于该组织的候选人
			for(int i=0;i<findResult.size();i++) {
				// Candidates are matched by id against the organization's user ids; duplicates in
				// the input are kept.
				String userId = findResult.get(i).getId();
				if(userIds.contains(userId)) {
					userList.add(findResult.get(i));
				}
			}
		}
		return userList;
	}

}
