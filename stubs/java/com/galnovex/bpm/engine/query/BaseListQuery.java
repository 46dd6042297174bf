package com.galnovex.bpm.engine.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BPM server's BaseListQuery: base of the reference lists. loadDatas gives one page as
 * {"totalCount": n, "data": [node, ...]}, loadData one record as a node.
 */
public abstract class BaseListQuery {

	private final ObjectMapper mapper = new ObjectMapper();

	public abstract ObjectNode loadData(String pk, Map<String, Object> queryConditions);

	public abstract ObjectNode loadDatas(int start, int count, String searchText, Map<String, Object> queryConditions);

	protected abstract <T> ObjectNode getNeedDatas(T t, ObjectNode node);

	protected ObjectMapper getMapper() {
		return mapper;
	}

	protected boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	protected Object getQueryCondition(Map<String, Object> queryConditions, String key) {
		return queryConditions == null ? null : queryConditions.get(key);
	}

	/**
	 * Fills node from one record; a list gives its first record, an empty list nothing.
	 */
	protected <T> ObjectNode changeObjectToObjectNode(T t, ObjectNode node, Map<String, Object> params) {
		Object record = t;
		if (t instanceof List) {
			List<?> list = (List<?>) t;
			record = list.isEmpty() ? null : list.get(0);
		}
		return getNeedDatas(record, node);
	}

	protected <T> ObjectNode changeListToObjectNode(List<T> list, ObjectNode node, Map<String, Object> params) {
		ArrayNode data = node.putArray("data");
		for (T t : list) {
			data.add(changeObjectToObjectNode(t, getMapper().createObjectNode(), params));
		}
		return node;
	}
}
