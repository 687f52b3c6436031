/*
 * Checks that a known response code maps to its text and that an unknown code comes back
 * unchanged.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorResponseTest {
	@Test
	public void knownCodeGivesItsTextAndUnknownCodeComesBack() {
		assertEquals("操作员不存在", ErrorResponse.getResponseDesc("107"));
		assertEquals("999", ErrorResponse.getResponseDesc("999"));
	}
}
