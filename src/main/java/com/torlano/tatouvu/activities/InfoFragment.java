package com.torlano.tatouvu.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlano.tatouvu.BuildConfig;
import com.torlano.tatouvu.R;

/**
 * Fragment showing a few fixed lines about the club and the app, with the app's version.
 */
public final class InfoFragment extends ParentFragment {

	private ScrollView scrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.info_fragment, container, false);
		actionbar_setTitle(view, getString(R.string.menu_item_info));

		scrollView = view.findViewById(R.id.info_scroll);
		((TextView) view.findViewById(R.id.info_text)).setText(getString(R.string.info_text, BuildConfig.VERSION_NAME));

		return view;
	}

	/**
	 * Called by MainActivity when its menu asks again for the fragment already shown.
	 */
	public void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}
}
