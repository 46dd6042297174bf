/*
 * Serves user-group rows, tagged Group, as Jackson object nodes. Paged listing fills a
 * UserGroupQueryParam with the window, tenantId and nameOrCodeLike, and fetches by the deptid
 * condition through the QueryService singleton. It reports that instance's last count as
 * totalCount. Single lookup returns a fixed one-entry list. getNeedDatas shapes each row.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnovex.bpm.core.entity.UserGroupEntity;
import com.galnovex.bpm.core.impl.UserGroupQueryParam;
import com.galnovex.bpm.engine.query.BaseListQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserGroupListQuery extends BaseListQuery {

	@Override
	public ObjectNode loadData(String pk, Map<String, Object> queryConditions) {
		UserGroupQueryParam queryParam = new UserGroupQueryParam();
		queryParam.setId(pk);
		// Independent of pk: the result is always one group with id "001" and code "0101".
		List<UserGroupEntity> usergroupList = createtestEntity();
		ObjectNode result = getMapper().createObjectNode();
		result = changeObjectToObjectNode(usergroupList, result, queryConditions);
		return result;
	}

	@Override
	public ObjectNode loadDatas(int start, int count, String searchText,
			Map<String, Object> queryConditions) {
		UserGroupQueryParam queryParam = new UserGroupQueryParam();
		queryParam.setFirstResult(start);
		queryParam.setMaxResults(count);

		queryParam.tenantId(getQueryCondition(queryConditions, "tenantId"));
		String codeLike = getQueryCondition(queryConditions, "nameOrCodeLike");
		queryParam.setCodeLike(codeLike);
		// deptid is null when absent or blank. It goes to getPosByDept beside queryParam, not
		// inside it.
		String deptid=getQueryCondition(queryConditions,"deptid");
		List<UserGroupEntity> groupEntityList = QueryService.getInstance().getPosByDept(deptid, queryParam);
		ObjectNode result = getMapper().createObjectNode();
        // Read straight after getPosByDept on the same instance, so it pairs with this fetch.
        // Unlike the user queries, the rows are kept even when the count is zero.
        result.put("totalCount", QueryService.getInstance().getLastdataCount());
		result = changeListToObjectNode(groupEntityList, result, queryConditions);
		return result;
	}
	
	/**
	 * pk and id both carry getId, and pId is fixed to "". A null row leaves the node untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> ObjectNode getNeedDatas(T t, ObjectNode node) {
		if (node == null)
			node = getMapper().createObjectNode();
		if (t != null) {
			UserGroupEntity vo = (UserGroupEntity) t;
			node.put("pk", vo.getId());
			node.put("code", vo.getCode());
			node.put("name", vo.getName());
			node.put("id", vo.getId());
			node.put("pId", "");
			node.put("nodeType", "Group");

		}
		return node;
	}
	
	
	/**
	 * 从queryCondition中获取值
	 */
	protected String getQueryCondition(Map<String, Object> qc, String key) {
		// Turns non-blank values into text. Blank ones count as absent, so codeLike and deptid
		// become null.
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
	
	private List<UserGroupEntity> createtestEntity(){
		// Builds a new single-element list on each call.
		UserGroupEntity entity = new UserGroupEntity();
		entity.setId("001");
		entity.setCode("0101");
		entity.setName("\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd");
		List<UserGroupEntity> entitys = new ArrayList<UserGroupEntity>();
		entitys.add(entity);
		return entitys;
	}
}
