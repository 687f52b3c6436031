package com.brarovik.hspos.ui.fragment;

/**
 * Base of the screens that show the steps of a transaction (prompt lines, list choice, scan, QR
 * image).
 */
public abstract class ScreenFragment extends BaseFragment {
}
