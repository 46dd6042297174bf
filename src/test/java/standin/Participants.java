/*
 * Builds requests for the host's /bpm/participants operation and reads participant ids from the
 * answer. item shapes one rule item, and request adds the instance id and the package-qualified
 * adapter and filter names. find and filter send that request under HostSupport.login("u1", "c1")
 * and pass the result to ids, while call returns the raw response for any authority.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: participant resolution through the host, for a process instance (or none).
 */
public final class Participants {

	private Participants() {
	}

	/**
	 * A rule item: each detail is "id" or "id:TYPE" (others.type), or "#code" for a node code.
	 */
	public static JSONObject item(String userfilter, String... details) {
		JSONArray list = new JSONArray();
		for (String detail : details) {
			JSONObject entry = new JSONObject().fluentPut("others", new JSONObject());
			// "#n1" gives code "n1" with an empty others and no id.
			if (detail.startsWith("#")) {
				entry.put("code", detail.substring(1));
			} else {
				// "u2:POST" gives id "u2" and others.type "POST"; any text after a second colon is
				// dropped.
				String[] parts = detail.split(":");
				entry.put("id", parts[0]);
				if (parts.length > 1) {
					entry.getJSONObject("others").put("type", parts[1]);
				}
			}
			list.add(entry);
		}
		return new JSONObject().fluentPut("details", list).fluentPut("userfilter", userfilter);
	}

	public static HttpResponse<String> call(String authority, JSONObject request) {
		return HostSupport.call("/bpm/participants", authority, request);
	}

	public static JSONObject request(String instanceId, String adapter, String filter, JSONObject item) {
		JSONObject request = new JSONObject().fluentPut("processInstanceId", instanceId).fluentPut("item", item)
				.fluentPut("adapter", "com.galnovex.bpm.participant.defaultImpl." + adapter);
		// A null filter leaves the "filter" key out of the request.
		if (filter != null) {
			request.put("filter", "com.galnovex.bpm.participant.filter." + filter);
		}
		return request;
	}

	/**
	 * The ids found (null when the adapter answers null).
	 */
	public static List<String> ids(Object found) {
		// Null is kept, so a null answer stays distinct from an empty list.
		if (found == null) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		// Each entry must be a JSONObject inside a JSONArray, or the cast throws; an entry without
		// "id" adds null.
		for (Object participant : (JSONArray) found) {
			ids.add(((JSONObject) participant).getString("id"));
		}
		return ids;
	}

	public static List<String> find(String instanceId, String adapter, JSONObject item) {
		return ids(HostSupport.ok("/bpm/participants", HostSupport.login("u1", "c1"), request(instanceId, adapter, null, item)));
	}

	public static List<String> filter(String instanceId, String adapter, String filter, JSONObject item) {
		return ids(HostSupport.ok("/bpm/participants", HostSupport.login("u1", "c1"), request(instanceId, adapter, filter, item)));
	}
}
