/*
 * Fragment that shows a fixed web page in a WebView with JavaScript enabled.
 */
package com.quamevan.hhc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.quamevan.hhc.databinding.FragmentWebBinding;

public class WebFragment extends Fragment {

	private static final String url = "https://m.taobao.com";

	/**
	 * Suppresses the lint warning about enabling JavaScript below.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		FragmentWebBinding binding = FragmentWebBinding.inflate(inflater, container, false);
		WebView webView = binding.webView;
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		webView.setWebViewClient(new WebViewClient());
		// Enable JavaScript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Loads the fixed URL each time the view is created.
		webView.loadUrl(url);
		return binding.getRoot();
	}
}
