/*
 * Serves department rows to a BPM list query as Jackson ObjectNodes. loadDatas builds a paged,
 * optionally text-filtered OrgQueryParam and asks QueryService for the departments under the
 * organisation given by the orgpk condition. loadData returns a node built from a fixed single
 * record. getNeedDatas maps one Org onto node fields, and getQueryCondition normalises the
 * condition values that loadDatas reads.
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

public class DeptListQuery extends BaseListQuery {

    /**
     * The result is built from the one-entry list made by createtestEntity, whatever pk is passed.
     */
    public ObjectNode loadData(String pk, Map<String, Object> queryConditions) {
        OrgQueryParam queryParam = new OrgQueryParam();
        queryParam.setOrgId(pk);

        List<Org> list = createtestEntity();
        ObjectNode result = getMapper().createObjectNode();
        result = changeObjectToObjectNode(list, result, queryConditions);
        return result;
    }

    public ObjectNode loadDatas(int start, int count, String searchText, Map<String, Object> queryConditions) {
        OrgQueryParam queryParam = new OrgQueryParam();
        queryParam.setFirstResult(start);
        queryParam.setMaxResults(count);
        // The same search text is set as both the code filter and the name filter.
        if (!isBlank(searchText)) {
            queryParam.setCodeLikeIgnoreCase(searchText);
            queryParam.setNameLikeIgnoreCase(searchText);
        }
        queryParam.setTenantId(getQueryCondition(queryConditions, "tenantId"));
        queryParam.setParent(getQueryCondition(queryConditions, "parentId"));
        // orgpk goes to getDept as its own argument, while tenantId and parentId travel inside
        // queryParam.
        String orgPK = getQueryCondition(queryConditions, "orgpk");
        List<OrgEntity> groupEntityList = QueryService.getInstance().getDept(orgPK, queryParam, queryConditions);


        ObjectNode result = getMapper().createObjectNode();
        // totalCount is the size of the list QueryService returned for this call.
        result.put("totalCount", groupEntityList.size());
        result = changeListToObjectNode(groupEntityList, result, queryConditions);
        return result;
    }

    protected <T> ObjectNode getNeedDatas(T t, ObjectNode node) {
        if (node == null) {
            node = getMapper().createObjectNode();
        }
        if (t != null) {
            Org vo = (Org) t;
            // pk and id both carry the record id, and pId carries its parent.
            node.put("pk", vo.getId());
            node.put("code", vo.getCode());
            node.put("name", vo.getName());
            node.put("id", vo.getId());
            node.put("pId", vo.getParent());
            node.put("nodeType", "Org");
        }

        return node;
    }

    @Override
    protected String getQueryCondition(Map<String, Object> qc, String key) {
        Object o = super.getQueryCondition(qc, key);

        if (o != null) {
            String v = String.valueOf(o);
            if (!isBlank(v)) {
                return v;
            }
        }

        if ("tenantId".equals(key)) {
            return "";
        }

        return null;
    }

    /**
     * Builds one OrgEntity with id "001" and code "01".
     */
    private List<Org> createtestEntity() {
        Org entity = new OrgEntity();
        entity.setId("001");
        entity.setCode("01");
        entity.setName("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05af");

        List<Org> entitys = new ArrayList<Org>();
        entitys.add(entity);

        return entitys;
    }

}
