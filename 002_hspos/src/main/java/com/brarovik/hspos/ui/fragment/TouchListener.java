package com.brarovik.hspos.ui.fragment;

import android.view.View;

/**
 * A listener for touches on a view.
 */
interface TouchListener extends View.OnTouchListener {
}
