package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, operator management and the terminal's own jobs with the host, played as a user plays
 * them on the running app (one app a process, so one session plays them in turn).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {
	@Test
	public void adminJobs() throws Exception {
		PosScript pos = new PosScript();
		assertTrue(pos.start());

		// sign-in [135]: the supervisor 00, password from the settings, gets the operator menu (200)
		String out = pos.steps("type 00", "enter", "type 123456", "enter");
		assertTrue(out, out.contains("[title] 柜员管理"));

		// add operator [214]: number, the new password twice
		out = pos.steps("click bOperManage_AddOper", "type 01", "enter", "type 0000", "enter", "type 0000", "enter");
		assertTrue(out, out.contains("00 交易成功"));
		pos.steps("back", "back", "click bOperManage_AddOper", "type 02", "enter", "type 2222", "enter", "type 2222",
				"enter", "back", "back");

		// change operator password [212]: number, old password, the new one twice
		out = pos.steps("click bOperManage_OperPass", "type 02", "enter", "type 2222", "enter", "type 3333", "enter",
				"type 3333", "enter");
		assertTrue(out, out.contains("修改密码成功"));

		// remote master-key download [75]: authorisation code, then the host sends the master key
		out = pos.steps("back", "back", "click bOperManage_Download", "type 12345678", "enter");
		assertTrue(out, out.contains("00 交易成功"));

		// sign-in [135]: operator 02 with the changed password gets the main menu (10)
		out = pos.steps("back", "back", "back", "type 02", "enter", "type 3333", "enter");
		assertTrue(out, out.contains("[bMain_Sale] 消费"));

		// terminal sign-in with the host [11]
		out = pos.steps("click bMain_Manage", "click bManage_Login", "click bLogin_POSLogin");
		assertTrue(out, out.contains("00 交易成功"));

		// bonus cashier sign-in [45]: the cashier's card, confirmed
		out = pos.steps("back", "back", "click bLogin_BonusLogin", "swipe 6222021234567890123=30121011234567890",
				"enter");
		assertTrue(out, out.contains("00 交易成功"));

		// version information [157]
		out = pos.steps("back", "back", "back", "click bManage_Version");
		assertTrue(out, out.contains("软件版本号:V311614"));

		// terminal sign-out [12]
		out = pos.steps("back", "back", "click bManage_Logout");
		assertTrue(out, out.contains("00 交易成功"));

		// lock terminal [156] by 02: the operator sign-in then takes 02 only
		out = pos.steps("back", "back", "click bManage_Lock", "type 1", "enter", "back", "click bManage_Login",
				"click bLogin_OperLogin", "type 01", "enter");
		assertTrue(out, out.contains("已锁定，不是原操作员"));

		// delete operator [216] and list operators [218], by the supervisor
		pos.steps("type 00", "enter", "type 123456", "enter", "click bOperManage_DelOper", "type 01", "enter", "back",
				"back");
		out = pos.steps("click bOperManage_QueryOper");
		assertTrue(out, out.contains("[Line1] 02\n"));

		// change supervisor password [210]: the new one twice, then the supervisor signs in with it
		out = pos.steps("enter", "back", "click bOperManage_AdminPass", "type 654321", "enter", "type 654321", "enter");
		assertTrue(out, out.contains("修改密码成功"));
		out = pos.steps("back", "back", "back", "type 00", "enter", "type 654321", "enter");
		assertTrue(out, out.contains("[title] 柜员管理"));

		// Back at the operator prompt ends that sign-in; the prompt that comes back takes the next one
		out = pos.steps("back", "back", "type 00", "enter", "type 654321", "enter");
		assertTrue(out, out.contains("用户取消") && out.contains("[title] 柜员管理"));
	}
}
