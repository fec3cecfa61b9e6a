/*
 * Shows a confirmation screen whose invitation text is HTML converted by Html.fromHtml, so the <b>
 * and <br> tags render as bold text and line breaks; its single button closes the screen.
 */
package com.briredex.smarttv;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AllDoneActivity extends Activity 
{

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alldone);
		TextView t = (TextView)findViewById(R.id.done_text);

		t.setText(Html.fromHtml("Now come to <b>Penn Station</b><br>and say hello to smart TV from<br><b>December 15-29th.</b> Once you<br>arrive at Penn Station, this app<br>will guide you to the event where you'll be personally welcomed<br>by smart TV in a unique way."));
		
		Button more = (Button)findViewById(R.id.moreButton);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_OK goes back to SetupActivity, whose onActivityResult then finishes
				// itself too, returning both screens at once.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
