/*
 * Checks the text helpers of BPMUtils: duration text that skips units with a zero count, two
 * timestamp formats, and reading one field of a JSON string as text.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BPMUtilsTest {

	@Test
	void durationTextDropsZeroUnits() {
		// 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. 7205000 ms is 2 hours and 5
		// seconds, so the zero minutes are left out. 999 ms is under a second and gives no units
		// at all.
		assertEquals("1 天 1 小时 1 分 1 秒 ", BPMUtils.transferMs2Time(90061000L));
		assertEquals("2 小时 5 秒 ", BPMUtils.transferMs2Time(7205000L));
		assertEquals("", BPMUtils.transferMs2Time(999L));
		assertEquals("", BPMUtils.getMinusFromStartTime2CurrentTime(null));
		// The extra 500 ms keeps the elapsed time above three minutes. Only the prefix is checked,
		// because the seconds depend on timing.
		assertTrue(BPMUtils.getMinusFromStartTime2CurrentTime(new Date(System.currentTimeMillis() - 3 * 60000L - 500)).startsWith("3 分 "));
	}

	@Test
	void timeTextsFollowTheirPatterns() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(2026, Calendar.MARCH, 5, 14, 7, 9);
		assertEquals("2026-03-05 14:07:09", BPMUtils.transferTime(calendar.getTime()));
		// Only the prefix is checked, because the text goes on after the time.
		assertTrue(BPMUtils.transferLong2Time(calendar.getTimeInMillis()).startsWith("2026年03月05日星期四，14:07:09 "));
	}

	@Test
	void jsonFieldIsTextOrNull() {
		assertEquals("u1", BPMUtils.transObj2String("{\"userId\":\"u1\",\"n\":3}", "userId"));
		assertEquals("3", BPMUtils.transObj2String("{\"userId\":\"u1\",\"n\":3}", "n"));
		// A JSON null and a missing key both give null, while a number comes back as its text.
		assertNull(BPMUtils.transObj2String("{\"userId\":null}", "userId"));
		assertNull(BPMUtils.transObj2String("{}", "userName"));
	}
}
