/*
 * Serves position-dictionary rows to a BPM list query as Jackson ObjectNodes. loadDatas builds a
 * paged UserGroupQueryParam and fetches dictionary entries for the levelid condition through
 * QueryService.getPosDictByPosLevel, then asks QueryService for the total count. loadData returns
 * a node from a fixed single record. getNeedDatas maps one UserGroupEntity onto node fields, and
 * getQueryCondition normalises the condition values.
 */
package com.telbera.bpmplugin.engine.query.yycc;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galnovex.bpm.core.entity.UserGroupEntity;
import com.galnovex.bpm.core.impl.UserGroupQueryParam;
import com.galnovex.bpm.engine.query.BaseListQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostDictListQuery extends BaseListQuery {

    /**
     * The node is built from createtestEntity's one-entry list, whatever the pk.
     */
    public ObjectNode loadData(String pk, Map<String, Object> queryConditions) {
        UserGroupQueryParam queryParam = new UserGroupQueryParam();
        queryParam.setId(pk);

        List<UserGroupEntity> groupEntityList = createtestEntity();
        ObjectNode result = getMapper().createObjectNode();
        result = changeObjectToObjectNode(groupEntityList, result, queryConditions);
        return result;
    }

    public ObjectNode loadDatas(int start, int count, String searchText, Map<String, Object> queryConditions) {
        UserGroupQueryParam queryParam = new UserGroupQueryParam();
        queryParam.setFirstResult(start);
        queryParam.setMaxResults(count);
        // Search text is set as both the case-insensitive code filter and the name filter.
        if (!isBlank(searchText)) {
            queryParam.setCodeLikeIgnoreCase(searchText);
            queryParam.setNameLikeIgnoreCase(searchText);
        }
        queryParam.tenantId(getQueryCondition(queryConditions, "tenantId"));
        // The nameOrCodeLike condition feeds the separate setCodeLike filter, and it is null when
        // absent or blank.
        String codeLike = getQueryCondition(queryConditions, "nameOrCodeLike");
        queryParam.setCodeLike(codeLike);
        String levelid=getQueryCondition(queryConditions, "levelid");
        // levelid is passed beside queryParam, not inside it, and is null when the condition is
        // missing or blank.
        List<UserGroupEntity> groupEntityList = QueryService.getInstance().getPosDictByPosLevel(levelid,queryParam);
        ObjectNode result = getMapper().createObjectNode();
        // totalCount comes from getLastdataCount, called after getPosDictByPosLevel, rather than
        // from the size of the returned page.
        result.put("totalCount", QueryService.getInstance().getLastdataCount());
        result = changeListToObjectNode(groupEntityList, result, queryConditions);
        return result;
    }

    protected <T> ObjectNode getNeedDatas(T t, ObjectNode node) {
        if (node == null) {
            node = getMapper().createObjectNode();
        }
        if (t != null) {
            UserGroupEntity vo = (UserGroupEntity) t;
            node.put("pk", vo.getId());
            node.put("code", vo.getCode());
            node.put("name", vo.getName());
            node.put("id", vo.getId());
            // pId is always empty, so every dictionary node sits at the top level, typed "Group".
            node.put("pId", "");
            node.put("nodeType", "Group");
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
     * One UserGroupEntity with id "001" and code "0101".
     */
    private List<UserGroupEntity> createtestEntity() {
        UserGroupEntity entity = new UserGroupEntity();
        entity.setId("001");
        entity.setCode("0101");
        entity.setName("\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd");

        List<UserGroupEntity> entitys = new ArrayList<UserGroupEntity>();
        entitys.add(entity);

        return entitys;
    }

}
