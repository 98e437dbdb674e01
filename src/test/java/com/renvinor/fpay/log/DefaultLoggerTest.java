/*
 * Checks that DefaultLogger prefixes each record with its level, keeps the newest first, and trims
 * the log to 4096 characters so early records drop out.
 */
package com.renvinor.fpay.log;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultLoggerTest {
	@Test
	public void keepsTheNewestRecordsFirstWithinFourKilobytes() {
		DefaultLogger logger = new DefaultLogger();
		for (int i = 0; i < 500; i++)
			logger.info("record " + i);
		logger.error("last");
		String log = logger.getLog();
		assertTrue(log.startsWith("Error > last\nInfo > record 499\nInfo > record 498\n"));
		assertTrue(log.length() <= 4096);
		assertTrue("old records go", log.indexOf("record 1\n") < 0);
	}
}
