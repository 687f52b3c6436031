package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card jobs at the terminal, played as a user plays them on the running app (one app a process,
 * so one session plays them in turn): each job's steps, then what it showed and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {
	@Test
	public void cardJobs() throws Exception {
		PosScript pos = new PosScript();
		assertTrue(pos.startSignedIn().contains("[bMain_Sale] 消费"));

		// sale [1]: amount, swipe, PIN, host, receipt
		String out = pos.steps("click bMain_Sale", "type 1234", "enter",
				"swipe 6222021234567890123=30121011234567890", "type 123456", "enter", "wait 3000");
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("金额:  RMB 12.34"));
	}
}
