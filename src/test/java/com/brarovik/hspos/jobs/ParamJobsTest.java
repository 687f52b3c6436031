package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The system administrator's parameter settings, played as a user plays them on the running app
 * (one app a process, so one session plays them in turn). A flow that ends leaves its last screen
 * until Back; Cancel leaves a list of settings part way.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamJobsTest {
	@Test
	public void paramJobs() throws Exception {
		PosScript pos = new PosScript();
		assertTrue(pos.start());
		// the system administrator 99, password from the settings, gets the parameter menu (210)
		assertTrue(pos.steps("type 99", "enter", "type 99999999", "enter").contains("[title] 参数设置"));

		// downloads: echo test [70], parameters [69], status upload [71], IC parameters [73],
		// public keys [72], blacklist [74]
		pos.steps("click bParam_Others", "click bOthersParam_DownParam");
		String out;
		for (String button : new String[] { "Test", "Param", "UpStatus", "ICParam", "CAPK", "BlackList" }) {
			out = pos.steps("click bDownParam_" + button);
			assertTrue(button + out, out.contains("00 交易成功"));
			pos.steps("back", "back");
		}
		// [73] stored the host's applications once each, with their parameters (e-cash limit 9F7B 1000.00)
		PosApplication app = PosApplication.getInstance();
		List<String> aids = new ArrayList<>();
		for (byte[] aid : app.aidDao.readAll(app.database)) {
			aids.add(HexUtils.toHexString(aid));
		}
		assertEquals(3, aids.size());
		assertTrue(aids.get(0).startsWith("9F0608A000000333010101"));
		assertTrue(aids.get(1).startsWith("9F0608A000000333010102"));
		assertTrue(aids.get(2), aids.get(2).startsWith("9F0608A000000333010106") && aids.get(2).contains("9F7B06000000100000"));

		// clear the transaction log [204], confirmed
		out = pos.steps("back", "click bOthersParam_ClearTrans", "enter");
		assertTrue(out, out.contains("清除交易流水成功"));

		// security password [202]: the old one, the new one twice
		out = pos.steps("back", "back", "click bParam_Pass", "click bPassParam_Secure", "type 88888888", "enter",
				"type 33334444", "enter", "type 33334444", "enter");
		assertTrue(out, out.contains("修改密码成功"));

		// system administrator password [201]: the old one, the new one twice
		out = pos.steps("back", "back", "click bPassParam_System", "type 99999999", "enter", "type 11112222", "enter",
				"type 11112222", "enter");
		assertTrue(out, out.contains("修改密码成功"));

		// merchant [162]: merchant and terminal numbers, each confirmed with the security password, and the name;
		// communication [164]: a backup port; system [166]: one receipt copy. Printing the parameters shows them.
		pos.steps("back", "back", "back", "click bParam_Merchant", "type 123456789012345", "enter", "type 33334444",
				"enter", "type 12345678", "enter", "type 33334444", "enter", "type 测试商户", "enter", "back");
		pos.steps("click bParam_Comm", "enter", "enter", "enter", "type 7211", "enter", "enter", "enter", "enter",
				"enter", "back");
		pos.steps("click bParam_System", "enter", "enter", "enter", "enter", "type 1", "enter", "cancel", "back",
				"click bParam_Others", "click bOthersParam_PrintParam", "back", "back");
		String printed = pos.printed();
		assertTrue(printed, printed.contains("商户名称(MERCHANT NAME):测试商户"));
		assertTrue(printed, printed.contains("商户编号(MERCHANT NO.):123456789012345"));
		assertTrue(printed, printed.contains("终端编号(TERMINAL NO.):12345678"));
		assertTrue(printed, printed.contains("备份服务器端口:7211"));
		assertTrue(printed, printed.contains("打印联数:1"));

		// transaction switches [171]-[178]: a switch turned off shows so when stepped back to
		out = pos.steps("click bParam_Trans", "click bTransParam_TransOnOff", "click bTransSwitch_Tradition", "enter",
				"type 0", "enter", "back");
		assertTrue(out, out.contains("[prompt] 消费撤销: 0"));

		// PIN [182], card [183] and settlement [184] control
		out = pos.steps("cancel", "back", "back", "click bTransParam_PasswordOnOff", "type 0", "enter", "back");
		assertTrue(out, out.contains("[prompt] 消费撤销是否输密: 0"));
		out = pos.steps("cancel", "back", "click bTransParam_CardOnOff");
		assertTrue(out, out.contains("[prompt] 消费撤销是否刷卡: 1"));
		out = pos.steps("cancel", "back", "click bTransParam_Settle");
		assertTrue(out, out.contains("[prompt] 结算后自动签退: 1"));

		// offline [185]: a count, shown again when stepped back to
		out = pos.steps("cancel", "back", "click bTransParam_Offline", "type 5", "enter", "back");
		assertTrue(out, out.contains("[info] 5"));

		// others [186]: an option turned on
		out = pos.steps("cancel", "back", "click bTransParam_Others", "type 1", "enter", "back");
		assertTrue(out, out.contains("[prompt] 是否支持营销活动: 1"));

		// keys: index [194]; plain master key [192] into that index; encrypted master key [195]
		// (under the all-zero transport key, with its check value); from an IC card [196]: the key
		// card's password, then a key whose check value is wrong
		out = pos.steps("cancel", "back", "back", "click bParam_Key", "click bKeySet_Index", "type 1", "enter", "back",
				"click bKeySet_ManualPlain");
		assertTrue(out, out.contains("(当前密钥索引号: 1)"));
		out = pos.steps("type 0123456789ABCDEFFEDCBA9876543210", "enter");
		assertFalse(out, out.contains("[toast]"));
		out = pos.steps("back", "click bKeySet_ManualEncrypt", "type 617B3A0CE8F071009231F236FF9AA95C08D7B4FB",
				"enter");
		assertFalse(out, out.contains("[toast]"));
		out = pos.steps("back", "click bKeySet_IC", "type 123456", "enter", "type 617B3A0CE8F071009231F236FF9AA95C08D7B4FF",
				"enter");
		assertTrue(out, out.contains("[toast] 密码键盘错误"));

		// the system administrator signs in again with the new password [201]
		out = pos.steps("back", "back", "back", "back", "back", "type 99", "enter", "type 11112222", "enter");
		assertTrue(out, out.contains("[title] 参数设置"));
	}
}
