/*
 * Checks that ExpressionHelper.getValue evaluates against a JSONObject. Dotted paths reach nested
 * objects, comparisons can be joined with "and", and a missing key gives null rather than an
 * error.
 */
package com.dorrolin.icop.bpm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ExpressionHelperTest {

	@Test
	void readsNestedKeysOfAJsonObject() {
		JSONObject bill = JSONObject.parseObject("{\"amount\":120,\"org\":{\"id\":\"c3\",\"head\":{\"name\":\"li\"}}}");

		assertEquals("li", ExpressionHelper.getValue("org.head.name", bill));
		assertEquals(true, ExpressionHelper.getValue("amount > 100 and org.id == 'c3'", bill));
		assertNull(ExpressionHelper.getValue("org.missing", bill));
	}
}
