/*
 * Checks that the engine configuration of the running host binds the seven yycc list-query classes
 * under their keys and has its event dispatcher enabled. The host is reached through
 * HostSupport.host(), and the bound classes are read from the configuration's list-query map.
 */
package com.galnovex.bpm.engine.configurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.engine.query.BaseListQuery;
import com.telbera.bpmplugin.engine.query.yycc.DeptListQuery;
import com.telbera.bpmplugin.engine.query.yycc.OrgListQuery;
import com.telbera.bpmplugin.engine.query.yycc.PostDictListQuery;
import com.telbera.bpmplugin.engine.query.yycc.PostLevelListQuery;
import com.telbera.bpmplugin.engine.query.yycc.RoleListQuery;
import com.telbera.bpmplugin.engine.query.yycc.UserGroupListQuery;
import com.telbera.bpmplugin.engine.query.yycc.UserListQuery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.HostSupport;

class yyccBpmConfiguratorTest {

	@Test
	void bindsEachListQueryUnderItsOwnKey() {
		// The cast holds only while the host's process engine is built with a
		// BpmEngineConfiguration; any other configuration type fails here with a
		// ClassCastException.
		BpmEngineConfiguration configuration = (BpmEngineConfiguration) HostSupport.host().getEngine().getProcessEngineConfiguration();

		// Only the class of each bound query is kept, so the test checks which type sits under a
		// key and not how the instance is set up.
		Map<String, Class<?>> bound = new LinkedHashMap<String, Class<?>>();
		for (Map.Entry<String, BaseListQuery> query : configuration.getListQueries().entrySet()) {
			bound.put(query.getKey(), query.getValue().getClass());
		}

		Map<String, Class<?>> expected = new LinkedHashMap<String, Class<?>>();
		expected.put("orgQuery", OrgListQuery.class);
		expected.put("roleQuery", RoleListQuery.class);
		expected.put("userQuery", UserListQuery.class);
		expected.put("userGroupQuery", UserGroupListQuery.class);
		expected.put("deptQuery", DeptListQuery.class);
		expected.put("postDictQuery", PostDictListQuery.class);
		expected.put("postLevelQuery", PostLevelListQuery.class);
		// Map equality ignores insertion order, so a key bound in a different order still passes,
		// but an extra key, a missing key or a different class fails.
		assertEquals(expected, bound);
		assertTrue(configuration.getEventDispatcher().isEnabled());
	}
}
