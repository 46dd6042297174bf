/*
 * Serves user picker data as Jackson object nodes. Paged listing builds a UserQueryParam from the
 * window, an optional orgValue list, tenantId, targetType and nameOrCodeLike. It fetches rows for
 * the deptid condition with getUserByDept and reports the QueryService's last count as totalCount,
 * emptying the rows when that count is zero or less. Single lookup fetches users by id.
 * getNeedDatas shapes each row as a User node, and the changeObjectToObjectNode override adds
 * UserNodeProperty_ conditions.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.core.impl.UserQueryParam;
import com.galnovex.bpm.engine.query.BaseListQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserListQuery extends BaseListQuery {

	@Override
	public ObjectNode loadData(String pk, Map<String, Object> queryConditions) {
		UserQueryParam queryParam = new UserQueryParam();
		queryParam.setId(pk);
		List<UserEntity> userEntityList = QueryService.getInstance().getUser(queryParam);
		ObjectNode result = getMapper().createObjectNode();
		result = changeObjectToObjectNode(userEntityList, result, queryConditions);
		return result;
	}

	@Override
	public ObjectNode loadDatas(int start, int count, String searchText,
			Map<String, Object> queryConditions) {
		UserQueryParam queryParam = new UserQueryParam();
		queryParam.setFirstResult(start);
		queryParam.setMaxResults(count);
		// orgValue may be a comma-separated String, a Set, a List or a String[]. Any other type
		// leaves orgIds null, which is still passed on because the key is present.
		if(queryConditions!=null&&queryConditions.containsKey("orgValue")){
			List<String> orgIds = null;
			Object obj = queryConditions.get("orgValue");
			if(obj instanceof String){
				String orgs = (String)obj;
				// "a,b" gives [a, b]. Trailing empty entries are dropped, but an empty entry
				// between two commas is kept.
				String[] values=orgs.split(",");
				orgIds = new ArrayList<String>(values.length);
				orgIds.addAll(Arrays.asList(values));
			}else if(obj instanceof Set){
				orgIds = new ArrayList<String>((Set<String>)obj);
			}else if(obj instanceof List){
				orgIds = new ArrayList<String>(((List<String>)obj).size());
				orgIds.addAll((List<String>)obj);
			}else if(obj instanceof String[]){
				String[] values = (String[])obj;
				orgIds = new ArrayList<String>(values.length);
				orgIds.addAll(Arrays.asList(values));
			}
			queryParam.orgIds(orgIds);
		}
		queryParam.tenantId(getQueryCondition(queryConditions, "tenantId"));
		//目标类型
		queryParam.setTargetType(getQueryCondition(queryConditions, "targetType"));
		// deptid goes to getUserByDept beside queryParam rather than into it. An absent or blank
		// value gives null.
		String deptid=getQueryCondition(queryConditions,"deptid");
		String codeLike = getQueryCondition(queryConditions, "nameOrCodeLike");
		queryParam.setCodeLike(codeLike);

		List<UserEntity> userEntityList = QueryService.getInstance().getUserByDept(deptid, queryParam);
		long total = QueryService.getInstance().getLastdataCount();
		// A count of zero or less empties the rows, so no rows are returned beside a zero total.
		if (total <= 0) {
			userEntityList = new ArrayList<UserEntity>(0);
		}
		ObjectNode result = getMapper().createObjectNode();
		result.put("totalCount", total);
		result = changeListToObjectNode(userEntityList, result, queryConditions);
		return result;
	}
	
	@Override
	protected <T> ObjectNode changeObjectToObjectNode(T t, ObjectNode node,
			Map<String, Object> params) {
		node = super.changeObjectToObjectNode(t, node, params);
		// The base conversion runs first because the property copy below reads the nodeType it
		// leaves on the node.
		node = addOrgPropertiesToNode(node,params);
		return node;
	}
	
	protected ObjectNode addOrgPropertiesToNode(ObjectNode node,Map<String, Object> params) {
		if (node == null){
			node = getMapper().createObjectNode();
		}

		String nodeType = null;
		if(node.get("nodeType")!=null){
			nodeType = node.get("nodeType").asText();
		}
		// Runs only when there are conditions and the node has a nodeType. Each UserNodeProperty_
		// key on a node typed user, in any case, is copied without the prefix:
		// UserNodeProperty_dept=HR adds dept: "HR". replace removes every occurrence of the
		// prefix, not only the leading one.
		if (params != null && params.size() > 0 && nodeType != null) {
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (isBlank(key)) {
					continue;
				}
				if (key.startsWith("UserNodeProperty_") && "user".equalsIgnoreCase(nodeType)) {
					node.put(key.replace("UserNodeProperty_", ""), getMapper().valueToTree(params.get(key)));
				}
			}
		}
		return node;
	}

	/**
	 * pId is fixed to "" and nodeType to "User", which addOrgPropertiesToNode accepts because its
	 * check ignores case.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> ObjectNode getNeedDatas(T t, ObjectNode node) {
		if (node == null)
			node = getMapper().createObjectNode();
		if (t != null) {
			UserEntity vo = (UserEntity) t;
			node.put("pk", vo.getId());
			node.put("code", vo.getCode());
			// 名称为空时置为空字符串
			if (!isBlank(vo.getName())) {
				node.put("name", vo.getName());
			} else {
				node.put("name", "");
			}
			node.put("id", vo.getId());
			node.put("pId", "");
			node.put("nodeType", "User");

		}
		return node;
	}
	
	
	/**
	 * 从queryCondition中获取值
	 */
	protected String getQueryCondition(Map<String, Object> qc, String key) {
		// Non-blank values become text via String.valueOf, e.g. Integer 42 gives "42". Blank ones
		// count as absent.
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
	
	private List<UserEntity> createtestEntity(){
		// Builds one user with id "001" and code "User01", in a new list on each call.
		UserEntity entity = new UserEntity();
		entity.setId("001");
		entity.setCode("User01");
		entity.setName("\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd");
		List<UserEntity> entitys = new ArrayList<UserEntity>();
		entitys.add(entity);
		return entitys;
	}
}
