/*
 * Holds a fixed tree of POS menu entries and answers lookups against it by scanning the shared
 * static array from the start. Each entry either opens a submenu layout with a title, or carries
 * an action code with empty strings. Children point to their parent by id, so a caller can move
 * from a shown menu to a pressed button's entry with findChild, using the current menu's id and
 * the button's view id. Every lookup returns the first match in array order, or null when nothing
 * matches.
 */
package com.brarovik.hspos.bank;

import com.brarovik.hspos.R;

/**
 * Has no instance state. All data sits in the static items array, which is built once when the
 * class initializes and is shared by every caller.
 */
public class MenuRegistry {

	/**
	 * Delegates to findItem with selector 0, so it returns the first entry whose menu id equals
	 * the argument. For example, findById(14) gives the pre-authorization submenu entry, and an
	 * unused id such as 19 gives null.
	 */
	public static MenuEvent findById(final int id) {
		return findItem(0, id);
	}
	
	/**
	 * Matches on the pair, because the same button id can sit under several menus.
	 * R.id.bICLoad_Cash is listed under 91 and again under 172, and the parent id decides which
	 * entry comes back.
	 */
	public static MenuEvent findChild(final int parentId, final int buttonId) {
		for(MenuEvent item : items) {
			if((parentId==item.parentId) && (item.buttonId==buttonId)) {
				return item;
			}
		}
		// No entry under that parent uses that button, for example a button id taken from a
		// different screen.
		return null;
	}
	
	// by: 0 = menu id, 1 = event id, 2 = layout id
	public static MenuEvent findItem(final int by, final int value) {
		// The selector is checked again for each entry rather than once. Any selector other than
		// 0, 1 or 2 falls to default every time, so the loop runs to the end.
		for(MenuEvent item : items) {
			switch (by) {
			// Selector values share one number space across fields. 210 is both a menu id and an
			// event code, so findItem(0, 210) gives the parameter menu, while findItem(1, 210)
			// gives entry 201.
			case 0: if(value==item.id) return item; break;
			case 1: if(value==item.eventId) return item; break;
			case 2: if(value==item.layoutId) return item; break;
			default: break;
			}
		}
		// Reached when no entry matches, or when the selector is not 0, 1 or 2. Callers get null
		// and must handle it.
		return null;
	}

	/**
	 * Order matters because every lookup returns the first match. Entries with -1 in the fourth
	 * position carry a layout, a title and a name, and act as submenus. The rest carry an action
	 * code in the fourth position, -1 for the layout and empty strings. A child repeats its
	 * parent's first value in its second position, for example 20 to 24 under 14, and 173 to 176
	 * under 172, which itself sits under 170. Entries 10, 200 and 210 have -1 there, so they have
	 * no parent. Menu ids are unique, but action codes and button ids repeat.
	 */
	public static final MenuEvent items[] = {
		// main menu
		new MenuEvent(10, -1, -1, -1, R.layout.fragment_menu_main, "主界面", "MenuMain"),
		new MenuEvent(11, 10, R.id.bMain_Sale, 1, -1, "", ""),
		new MenuEvent(12, 10, R.id.bMain_Void, 13, -1, "", ""),
		new MenuEvent(13, 10, R.id.bMain_Refund, 3, -1, "", ""),
		new MenuEvent(14, 10, R.id.bMain_Auth, -1, R.layout.fragment_menu_auth, "预授权", "MenuAuth"),
		new MenuEvent(15, 10, R.id.bMain_Offline, -1, R.layout.fragment_menu_offline, "离线", "MenuOffline"),
		new MenuEvent(16, 10, R.id.bMain_Print, -1, R.layout.fragment_menu_print, "打印", "MenuPrint"),
		new MenuEvent(17, 10, R.id.bMain_Manage, -1, R.layout.fragment_menu_manage, "管理", "MenuManage"),
		new MenuEvent(18, 10, R.id.bMain_Others, -1, R.layout.fragment_menu_others, "其他", "MenuOthers"),
		// authorization sub menu
		new MenuEvent(20, 14, R.id.bAuth_PreAuth, 4, -1, "", ""),
		new MenuEvent(21, 14, R.id.bAuth_AuthComp, 7, -1, "", ""),
		new MenuEvent(22, 14, R.id.bAuth_AuthSettle, 6, -1, "", ""),
		new MenuEvent(23, 14, R.id.bAuth_Cancel, 5, -1, "", ""),
		new MenuEvent(24, 14, R.id.bAuth_VoidAuthComp, 8, -1, "", ""),
		// offline sub menu
		new MenuEvent(30, 15, R.id.bOffline_Offline, 9, -1, "", ""),
		new MenuEvent(31, 15, R.id.bOffline_Adjust, 10, -1, "", ""),
		// print sub menu
		new MenuEvent(40, 16, R.id.bPrint_Last, 147, -1, "", ""),
		new MenuEvent(41, 16, R.id.bPrint_Any, 152, -1, "", ""),
		new MenuEvent(42, 16, R.id.bPrint_Detail, 153, -1, "", ""),
		new MenuEvent(43, 16, R.id.bPrint_Total, 154, -1, "", ""),
		new MenuEvent(44, 16, R.id.bPrint_Settle, 155, -1, "", ""),
		// manage sub menu
		new MenuEvent(50, 17, R.id.bManage_Login, -1, R.layout.fragment_menu_login, "签到", "MenuLogin"),
		new MenuEvent(51, 17, R.id.bManage_Logout, 12, -1, "", ""),
		new MenuEvent(52, 17, R.id.bManage_Query, -1, R.layout.fragment_menu_enquire, "交易查询", "MenuEnquire"),
		new MenuEvent(53, 17, R.id.bManage_Settle, 59, -1, "", ""),
		new MenuEvent(54, 17, R.id.bManage_Lock, 156, -1, "", ""),
		new MenuEvent(55, 17, R.id.bManage_Version, 157, -1, "", ""),
		// others sub menu
		new MenuEvent(60, 18, R.id.bOthers_UPCash, -1, R.layout.fragment_menu_upcash, "电子现金", "MenuUpcash"),
		new MenuEvent(62, 18, R.id.bOthers_Balance, 0, -1, "", ""),
		new MenuEvent(63, 18, R.id.bOthers_Weixin, -1, R.layout.fragment_menu_weixin, "微信", "MenuWeixin"),
		new MenuEvent(64, 18, R.id.bOthers_Zhifubao, -1, R.layout.fragment_menu_zhifubao, "支付宝", "MenuZhifubao"),
		// login sub menu
		new MenuEvent(70, 50, R.id.bLogin_POSLogin, 11, -1, "", ""),
		new MenuEvent(71, 50, R.id.bLogin_OperLogin, 135, -1, "", ""),
		new MenuEvent(72, 50, R.id.bLogin_BonusLogin, 45, -1, "", ""),
		// enquire sub menu
		new MenuEvent(80, 52, R.id.bEnquire_TransDetail, 144, -1, "", ""),
		new MenuEvent(81, 52, R.id.bEnquire_Total, 145, -1, "", ""),
		new MenuEvent(82, 52, R.id.bEnquire_SpecifiedTrans, 143, -1, "", ""),
		new MenuEvent(83, 52, R.id.bEnquire_CardDetail, 137, -1, "", ""),
		new MenuEvent(84, 52, R.id.bEnquire_CardLastTrans, 146, -1, "", ""),
		// upcash sub menu
		new MenuEvent(90, 60, R.id.bUpcash_Sale, 35, -1, "", ""),
		new MenuEvent(91, 60, R.id.bUpcash_Load, -1, R.layout.fragment_menu_ic_load, "圈存", "MenuICLoad"),
		new MenuEvent(92, 60, R.id.bUpcash_Balance, 139, -1, "", ""),
		new MenuEvent(93, 60, R.id.bUpcash_Detail, 137, -1, "", ""),
		new MenuEvent(94, 60, R.id.bUpcash_Refund, 36, -1, "", ""),
		new MenuEvent(95, 60, R.id.bUpcash_LoadDetail, 138, -1, "", ""),
		// wx sub menu
		new MenuEvent(100, 63, R.id.bWX_CreateQrcode, 78, -1, "", ""),
		new MenuEvent(101, 63, R.id.bWX_Sale, 77, -1, "", ""),
		new MenuEvent(102, 63, R.id.bWX_Query, 83, -1, "", ""),
		new MenuEvent(103, 63, R.id.bWX_Last, 84, -1, "", ""),
		new MenuEvent(104, 63, R.id.bWX_Refund, 79, -1, "", ""),
		// zhifubao sub menu
		new MenuEvent(110, 64, R.id.bALI_CreateQrcode, 81, -1, "", ""),
		new MenuEvent(111, 64, R.id.bALI_Sale, 80, -1, "", ""),
		new MenuEvent(112, 64, R.id.bALI_Query, 83, -1, "", ""),
		new MenuEvent(113, 64, R.id.bALI_Last, 84, -1, "", ""),
		new MenuEvent(114, 64, R.id.bALI_Refund, 82, -1, "", ""),
		// ic load sub menu (for 91)
		new MenuEvent(160, 91, R.id.bICLoad_Cash, 37, -1, "", ""),
		new MenuEvent(161, 91, R.id.bICLoad_Void, 38, -1, "", ""),
		new MenuEvent(162, 91, R.id.bICLoad_Account, 39, -1, "", ""),
		new MenuEvent(163, 91, R.id.bICLoad_NotAccount, 40, -1, "", ""),
		// pboc sub menu
		new MenuEvent(170, 10, -1, -1, R.layout.fragment_menu_pboc, "借贷记", "MenuPBOC"),
		new MenuEvent(171, 170, R.id.bPBOC_Sale, 76, -1, "", ""),
		new MenuEvent(172, 170, R.id.bPBOC_Load, -1, R.layout.fragment_menu_ic_load, "圈存", "MenuICLoad"),
		new MenuEvent(173, 172, R.id.bICLoad_Cash, 37, -1, "", ""),
		new MenuEvent(174, 172, R.id.bICLoad_Void, 38, -1, "", ""),
		new MenuEvent(175, 172, R.id.bICLoad_Account, 39, -1, "", ""),
		new MenuEvent(176, 172, R.id.bICLoad_NotAccount, 40, -1, "", ""),
		// operator manage
		new MenuEvent(200, -1, -1, -1, R.layout.fragment_menu_operator, "柜员管理", "MenuOperator"),
		new MenuEvent(201, 200, R.id.bOperManage_AdminPass, 210, -1, "", ""),
		new MenuEvent(202, 200, R.id.bOperManage_OperPass, 212, -1, "", ""),
		new MenuEvent(203, 200, R.id.bOperManage_AddOper, 214, -1, "", ""),
		new MenuEvent(204, 200, R.id.bOperManage_DelOper, 216, -1, "", ""),
		new MenuEvent(205, 200, R.id.bOperManage_QueryOper, 218, -1, "", ""),
		new MenuEvent(206, 200, R.id.bOperManage_Download, 75, -1, "", ""),
		// param manage
		new MenuEvent(210, -1, -1, -1, R.layout.fragment_menu_param, "参数设置", "MenuParam"),
		new MenuEvent(211, 210, R.id.bParam_Merchant, 162, -1, "", ""),
		new MenuEvent(212, 210, R.id.bParam_Comm, 164, -1, "", ""),
		new MenuEvent(213, 210, R.id.bParam_System, 166, -1, "", ""),
		new MenuEvent(214, 210, R.id.bParam_Trans, -1, R.layout.fragment_menu_param_trans, "交易管理设置", "MenuParamTrans"),
		new MenuEvent(215, 210, R.id.bParam_Key, -1, R.layout.fragment_menu_param_key, "终端密钥管理", "MenuParamKey"),
		new MenuEvent(216, 210, R.id.bParam_Pass, -1, R.layout.fragment_menu_param_pass, "密码管理", "MenuParamPass"),
		new MenuEvent(217, 210, R.id.bParam_Others, -1, R.layout.fragment_menu_param_others, "其他功能设置", "MenuParamOthers"),
		// trans param
		new MenuEvent(220, 214, R.id.bTransParam_TransOnOff, -1, R.layout.fragment_menu_param_trans_switch, "交易开关控制", "MenuParamTransSwitch"),
		new MenuEvent(221, 214, R.id.bTransParam_PasswordOnOff, 182, -1, "", ""),
		new MenuEvent(222, 214, R.id.bTransParam_CardOnOff, 183, -1, "", ""),
		new MenuEvent(223, 214, R.id.bTransParam_Settle, 184, -1, "", ""),
		new MenuEvent(224, 214, R.id.bTransParam_Offline, 185, -1, "", ""),
		new MenuEvent(225, 214, R.id.bTransParam_Others, 186, -1, "", ""),
		// key param
		new MenuEvent(230, 215, R.id.bKeySet_ManualPlain, 192, -1, "", ""),
		new MenuEvent(231, 215, R.id.bKeySet_Index, 194, -1, "", ""),
		new MenuEvent(232, 215, R.id.bKeySet_ManualEncrypt, 195, -1, "", ""),
		new MenuEvent(233, 215, R.id.bKeySet_IC, 196, -1, "", ""),
		new MenuEvent(234, 215, R.id.bKeySet_Download, 75, -1, "", ""),
		// pass param
		new MenuEvent(240, 216, R.id.bPassParam_System, 201, -1, "", ""),
		new MenuEvent(241, 216, R.id.bPassParam_Secure, 202, -1, "", ""),
		// others param
		new MenuEvent(250, 217, R.id.bOthersParam_ClearTrans, 204, -1, "", ""),
		new MenuEvent(251, 217, R.id.bOthersParam_PrintParam, 206, -1, "", ""),
		new MenuEvent(252, 217, R.id.bOthersParam_DownParam, -1, R.layout.fragment_menu_param_down, "下载功能", "MenuParamDown"),

		// trans onoff switch menu
    	new MenuEvent(260, 220, R.id.bTransSwitch_Tradition, 171, -1, "", ""),
    	new MenuEvent(261, 220, R.id.bTransSwitch_Upcash, 172, -1, "", ""),
    	new MenuEvent(262, 220, R.id.bTransSwitch_Installment, 173, -1, "", ""),
    	new MenuEvent(263, 220, R.id.bTransSwitch_Bonus, 174, -1, "", ""),
    	new MenuEvent(264, 220, R.id.bTransSwitch_Mobile, 175, -1, "", ""),
    	new MenuEvent(265, 220, R.id.bTransSwitch_Reservation, 176, -1, "", ""),
    	new MenuEvent(266, 220, R.id.bTransSwitch_Moto, 177, -1, "", ""),
    	new MenuEvent(267, 220, R.id.bTransSwitch_Others, 178, -1, "", ""),

    	// down param menu
    	new MenuEvent(270, 252, R.id.bDownParam_Test, 70, -1, "", ""),
    	new MenuEvent(271, 252, R.id.bDownParam_Param, 69, -1, "", ""),
    	new MenuEvent(272, 252, R.id.bDownParam_UpStatus, 71, -1, "", ""),
    	new MenuEvent(273, 252, R.id.bDownParam_ICParam, 73, -1, "", ""),
    	new MenuEvent(274, 252, R.id.bDownParam_CAPK, 72, -1, "", ""),
    	new MenuEvent(275, 252, R.id.bDownParam_BlackList, 74, -1, "", ""),
	};
}
