package com.brarovik.hspos.ui.fragment;

import android.view.View.OnKeyListener;

/**
 * Implements OnKeyListener, so the fragment itself can take key events.
 */
public class KeyFragment extends ScreenFragment implements OnKeyListener {
}
