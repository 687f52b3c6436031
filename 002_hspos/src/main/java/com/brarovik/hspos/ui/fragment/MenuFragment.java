package com.brarovik.hspos.ui.fragment;

/**
 * 主菜单
 * 
 */

public class MenuFragment extends ScreenFragment {
}
