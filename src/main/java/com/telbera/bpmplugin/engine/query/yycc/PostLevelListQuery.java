/*
 * Supplies post-level rows to the engine's list-query framework as Jackson object nodes. Paged
 * listing fills an OrgQueryParam from the window, the search text and the tenantId and parentId
 * conditions. It then fetches rows from the QueryService singleton and adds that instance's last
 * count as totalCount. getNeedDatas shapes each row.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnovex.bpm.core.entity.OrgEntity;
import com.galnovex.bpm.core.impl.OrgQueryParam;
import com.galnovex.bpm.core.org.Org;
import com.galnovex.bpm.engine.query.BaseListQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostLevelListQuery extends BaseListQuery {

	@Override
	public ObjectNode loadData(String pk, Map<String, Object> queryConditions) {
		OrgQueryParam queryParam = new OrgQueryParam();
		queryParam.setOrgId(pk);
		// Independent of pk: the result is always one entry with id "001" and code "01".
		List<Org> list = createtestEntity();
		ObjectNode result = getMapper().createObjectNode();
		result = changeObjectToObjectNode(list, result, queryConditions);
		return result;
	}

	@Override
	public ObjectNode loadDatas(int start, int count, String searchText,
			Map<String, Object> queryConditions) {
		OrgQueryParam queryParam = new OrgQueryParam();
		queryParam.setFirstResult(start);
		queryParam.setMaxResults(count);

		// Non-blank text filters code and name alike, ignoring case.
		if (!isBlank(searchText)) {
			queryParam.setCodeLikeIgnoreCase(searchText);
			queryParam.setNameLikeIgnoreCase(searchText);
		}
		// An absent tenantId becomes "" and an absent parentId null, through the override below.
		queryParam.setTenantId(getQueryCondition(queryConditions, "tenantId"));
		queryParam.setParent(getQueryCondition(queryConditions, "parentId"));
		List<OrgEntity> groupEntityList = QueryService.getInstance().getPostLevel(queryParam);
		ObjectNode result = getMapper().createObjectNode();
		// Read straight after getPostLevel on the same QueryService instance, so the figure pairs
		// with this fetch.
		result.put("totalCount", QueryService.getInstance().getLastdataCount());
		result = changeListToObjectNode(groupEntityList, result, queryConditions);
		return result;
	}
	
	/**
	 * pk and id both carry getId, and pId carries the parent. A null row leaves the node
	 * untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> ObjectNode getNeedDatas(T t, ObjectNode node) {
		if (node == null)
			node = getMapper().createObjectNode();
		if (t != null) {
			Org vo = (Org) t;
			node.put("pk", vo.getId());
			node.put("code", vo.getCode());
			node.put("name", vo.getName());
			node.put("id", vo.getId());
			node.put("pId", vo.getParent());
			node.put("nodeType", "Org");
		}
		return node;
	}
	
	
	/**
	 * 从queryCondition中获取值
	 */
	protected String getQueryCondition(Map<String, Object> qc, String key) {
		// Non-blank values become text, e.g. an Integer 42 gives "42". Blank ones count as absent.
		Object o = super.getQueryCondition(qc, key);
		if (o != null) {
			String v = String.valueOf(o);
			if (!isBlank(v)) {
				return v;
			}
		}
		// 如果没有设置租户 默认为 “”
		if ("tenantId".equals(key)) {
			return "";
		}
		return null;
	}
	
	private List<Org> createtestEntity(){
		// Builds a new single-element list on each call.
		Org entity = new OrgEntity();
		entity.setId("001");
		entity.setCode("01");
		entity.setName("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05af");
		List<Org> entitys = new ArrayList<Org>();
		entitys.add(entity);
		return entitys;
	}
}
