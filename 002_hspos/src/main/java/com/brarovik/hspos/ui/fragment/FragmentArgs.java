/*
 * Static builders that pack the argument Bundles the screens read, under the key names the
 * fragments look up. Most take "sTag", "sTitle" (which MainActivity puts in the title bar when it
 * shows the screen) and "sTransType". Each adds the fields of its own screen kind: entry bounds
 * and input type, lines of text, an image, list items, or menu node data. Every method only fills
 * a new Bundle and returns it, with no checking of the values.
 */
package com.brarovik.hspos.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.brarovik.hspos.bank.MenuEvent;
import com.brarovik.hspos.controller.ControllerProtocol;

/**
 * 常用的输入参数组合
 *
 */
public class FragmentArgs implements ControllerProtocol {
	public static Bundle menuNodeBundle(MenuEvent n) {
		Bundle bdl = new Bundle();
		// The key is spelled "iAdroidId" here and in MenuFragment, which inflates this layout;
		// iMenuNodeId is what its buttons send back with 201040.
		bdl.putInt("iAdroidId", n.androidId);
		bdl.putString("sTag", n.tag);
		bdl.putInt("iMenuNodeId", n.menuNodeId);
		bdl.putInt("iParentNodeId", n.parentNodeId);
		bdl.putString("sTitle", n.title);
		return bdl;
	}
	/** 包装输入界面需要的参数 */
	public static Bundle inputBundle(
			String tag,
			String caption,
			String fmtType,
			String smallBox,
			int minLen, 
			int maxLen, 
			int keyboard) {
		// Gives the same bundle as inputBundleWithDefault, with an empty default value.
		return inputBundleWithDefault(tag, caption, fmtType, smallBox, "", minLen, maxLen, keyboard);
	}
	
	/** 包装输入界面需要的参数 */
	public static Bundle inputBundleWithDefault(
			String tag,
			String caption,
			String fmtType,
			String smallBox,
			String defAns,
			int minLen, 
			int maxLen, 
			int keyboard) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", tag);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", fmtType);
		bdl.putString("sPrompt", smallBox);
		bdl.putString("sDefaultValue", defAns);
		// When iInputType has bit 0x100 set, BaseFragment reads the two lengths as numeric bounds:
		// keyboard 0x110 with minLen 1 and maxLen 500 rejects a typed 600.
		bdl.putInt("iMinLength", minLen);
		bdl.putInt("iMaxLength", maxLen);
		bdl.putInt("iInputType", keyboard);
		return bdl;
	}
	
	/** 包装修改框界面需要的参数 */
	public static Bundle editBundle(
			String tag, 
			String caption, 
			String transType, 
			String smallBox, 
			String currentText, 
			String defAns, 
			int minLen, 
			int maxLen, 
			int keyboard) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", tag);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", transType);
		bdl.putString("sPrompt", smallBox);
		// Carries the value being changed as sOldValue, beside the default.
		bdl.putString("sOldValue", currentText);
		bdl.putString("sDefaultValue", defAns);
		bdl.putInt("iMinLength", minLen);
		bdl.putInt("iMaxLength", maxLen);
		bdl.putInt("iInputType", keyboard);
		return bdl;
	}
	
	/** = editBundle (the name RequestAction and TextEntryAction call). */
	public static Bundle getBundle(String tag, String caption, String transType, String smallBox, String currentText,
			String defAns, int minLen, int maxLen, int keyboard) {
		return editBundle(tag, caption, transType, smallBox, currentText, defAns, minLen, maxLen, keyboard);
	}

	/**
	 * 包装多行文本界面需要的参数
	 * @param tag 整个文本的名字
	 * @param caption 界面标题
	 * @param formatType 数据类型
	 * @param lines 要显示的多个文本行
	 */
	public static Bundle lineBundle(
			String tag, 
			String caption, 
			String formatType, 
			String ...lines) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", tag);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", formatType);
		String[] pins = { "sLine1", "sLine2", "sLine3", "sLine4", "sLine5", "sLine6", "sLine7",
				"sLine8" };
		// At most eight lines are kept: with ten arguments, lines nine and ten are dropped. A null
		// line gets no key at all.
		int n = Math.min(lines.length, pins.length);
		while (--n >= 0) {
			if (lines[n] != null)
				bdl.putString(pins[n], lines[n]);
		}
		return bdl;
	}

	/**
	 * 包装图像界面需要的参数
	 * @param tag 整个文本的名字
	 * @param caption 界面标题
	 * @param formatType 数据类型
	 * @param smallBox 第一行文本
	 * @param btnLabel 第二行文本
	 * @param bmp 要显示的图像
	 */
	public static Bundle imageBundle(
			String tag, 
			String caption, 
			String formatType, 
			String smallBox, 
			String btnLabel,
			Bitmap bmp) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", tag);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", formatType);
		bdl.putString("sLine1", smallBox);
		bdl.putString("sLine2", btnLabel);
		// Read by ImageFragment, which shows smallBox and btnLabel as its two text lines.
		bdl.putParcelable("bitmap", bmp);
		return bdl;
	}

	/**
	 * 包装列表输入界面需要的参数
	 * @param ans 用户输入的文本的名字
	 * @param caption 界面标题
	 * @param transType 数据类型
	 * @param smallBox 提示文本
	 * @param defAns 默认值
	 * @param items 列表项
	 */
	public static Bundle listBundle(
			String ans, 
			String caption, 
			String transType, 
			String smallBox, 
			String defAns,
			String[] items) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", ans);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", transType);
		bdl.putString("sPrompt", smallBox);
		bdl.putString("sDefaultValue", defAns);
		// Items are numbered from 1: three items give sListItem1 to sListItem3 and iListNumber 3,
		// which KeyFragment walks.
		bdl.putInt("iListNumber", items.length);
		for (int i = 0; i < items.length; ++i)
			bdl.putString("sListItem" + (i + 1), items[i]);
		return bdl;
	}

	public static Bundle toggleInputBundle(
			String tag, 
			String caption, 
			String transType, 
			String smallBox, 
			boolean enable_input,
			int minLen, 
			int maxLen, 
			int keyboard) {
		Bundle bdl = new Bundle();
		bdl.putString("sTag", tag);
		bdl.putString("sTitle", caption);
		bdl.putString("sTransType", transType);
		bdl.putString("sPrompt", smallBox);
		// ScanFragment shows its entry field only when this is true.
		bdl.putBoolean("bEnableInput", enable_input);
		bdl.putInt("iMinLength", minLen);
		bdl.putInt("iMaxLength", maxLen);
		bdl.putInt("iInputType", keyboard);
		return bdl;
	}
}
