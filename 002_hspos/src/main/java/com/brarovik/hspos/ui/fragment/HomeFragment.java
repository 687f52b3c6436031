package com.brarovik.hspos.ui.fragment;

/**
 * 菜单首页
 * 
 */

public class HomeFragment extends InputFragment {
}
