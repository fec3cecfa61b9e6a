package com.briredex.smarttv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebActivity extends Activity {

	String gotourl;
	String html;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
                
		/*
		 * Display HTML passed in the intent, or load a specific URL
		 */
		html = getIntent().getStringExtra("html");
		gotourl = getIntent().getStringExtra("gotourl");

		// Get the WebView and load it
		WebView wv = (WebView) findViewById(R.id.wv);
                
		if (html != null) {
			wv.loadData(html, "text/html", "UTF-8");
		} else if (gotourl != null) {
			wv.loadUrl(gotourl);
		}
	}
}
