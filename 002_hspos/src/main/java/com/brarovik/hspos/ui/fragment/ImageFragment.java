package com.brarovik.hspos.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.brarovik.hspos.R;

/**
 * 图像界面: a QR code image ("bitmap") between two lines of text, as FragmentArgs.imageBundle
 * packs them.
 * 
 */

public class ImageFragment extends ScreenFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_image;
	}

	@Override
	protected void show(Bundle b) {
		setText(R.id.Line1, b.getString("sLine1"));
		setText(R.id.Line2, b.getString("sLine2"));
		((ImageView) rootView.findViewById(R.id.image)).setImageBitmap((Bitmap) b.getParcelable("bitmap"));
	}
}
