/*
 * Serves organisation rows to a BPM list query as Jackson ObjectNodes. loadDatas fills an
 * OrgQueryParam with paging, search text, tenant and parent and passes it to QueryService.getOrg.
 * loadData returns a node from a fixed single record. getNeedDatas maps one Org onto node fields,
 * and getQueryCondition turns missing or blank conditions into null, or "" for tenantId.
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

public class OrgListQuery extends BaseListQuery {

    /**
     * The node comes from createtestEntity's one-entry list, whatever the pk.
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
        // A non-blank search text filters on code and name alike.
        if (!isBlank(searchText)) {
            queryParam.setCodeLikeIgnoreCase(searchText);
            queryParam.setNameLikeIgnoreCase(searchText);
        }
        // tenantId becomes "" when absent, and parentId becomes null.
        queryParam.setTenantId(getQueryCondition(queryConditions, "tenantId"));
        queryParam.setParent(getQueryCondition(queryConditions, "parentId"));
        List<OrgEntity> groupEntityList = QueryService.getInstance().getOrg(queryParam, queryConditions);

        ObjectNode result = getMapper().createObjectNode();
        // totalCount equals the number of organisations returned by this call.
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
            // The record id fills both pk and id, and pId takes the parent value from the Org.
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
     * One OrgEntity with id "001" and code "01".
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
