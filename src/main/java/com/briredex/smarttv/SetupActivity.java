/*
 * Collects a visitor's name, an optional email and six interest toggles, saving each edit at once
 * to the default SharedPreferences, then posts them as a form to a registration endpoint. onCreate
 * must build the parallel lists m_rows and httpArgs before wiring any view, because each view's
 * numeric tag minus 5000 indexes those lists and each row title is the preference key. Enter
 * validates the input and calls postData. On success it opens AllDoneActivity, and when that
 * returns this activity also finishes with RESULT_OK. On failure a dialog appears whose OK closes
 * this activity.
 */
package com.briredex.smarttv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends Activity implements View.OnClickListener, View.OnKeyListener
{

	/**
	 * Paired with httpArgs by index: entry i's title is the preference key and httpArgs entry i is
	 * the POST field name. Index 2 is a heading with an empty field name.
	 */
	private ArrayList<SmartRow> m_rows = null;
	private ArrayList<String> httpArgs = null;
	private Vector<View> views = null;
	private Button enterButton;

	private Drawable yes_toggle;
	private Drawable no_toggle;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup1);

		m_rows = new ArrayList<SmartRow>();
		httpArgs = new ArrayList<String>();
		// Must run before setupButtons and setupTextFields, which look rows up in m_rows by view
		// tag.
		getRows();

		// Toggle images are loaded before setupButtons, which sets each button's first image from
		// them.
		int resId = getResources().getIdentifier("yes_toggle", "drawable", "com.briredex.smarttv");		
		yes_toggle = this.getResources().getDrawable(resId);		
		resId = getResources().getIdentifier("no_toggle", "drawable", "com.briredex.smarttv");
		no_toggle = this.getResources().getDrawable(resId);

		setupButtons();
		setupTextFields();

		views = new Vector<View>();
		views.setSize(6);

		enterButton = (Button)findViewById(R.id.enterButton);
		enterButton.setOnClickListener(this);

		Button privacy = (Button)findViewById(R.id.setup_privacy_button);
		privacy.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{ 
				Uri uri = Uri.parse("http://www.sponsor.example/privacy/privacy.htm");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

	}

	public void onClick(View v) 
	{
		if (v == enterButton) 
		{
			EditText e = (EditText) findViewById(R.id.emailText);
			EditText n = (EditText) findViewById(R.id.nameText);
			AlertDialog.Builder alertbox;

			// An empty email is allowed, but a non-empty one must pass containsValidEmail before
			// the name is checked.
			if( !"".equals(e.getText().toString()) && containsValidEmail(e) == false )
			{
				alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Invalid Email").setMessage("Please enter a valid email address.");
				alertbox.setNegativeButton("OK", null);
				alertbox.show();
			}

			// User must supply a name.
			else if( "".equals(n.getText().toString()))
			{
				alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Name required");
				alertbox.setMessage("Please enter your name.");
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
			}

			else
			{
				// Disabled so a second tap cannot start another post. It is not re-enabled, since
				// both outcomes leave this screen.
				enterButton.setEnabled(false);

				if( postData() )
				{
					Intent myIntent = new Intent(v.getContext(), AllDoneActivity.class);
					startActivityForResult(myIntent, 0);
				}
				else
				{
					alertbox = new AlertDialog.Builder(this);
					alertbox.setTitle("Registration failed");
					alertbox.setMessage("We were unable to register you at this time.  Please try again later.");
					alertbox.setCancelable(false);
					alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() 
					{
				        public void onClick(DialogInterface arg0, int arg1) 
				        {
				        	SetupActivity.this.finish();
						}	
					});

					alertbox.show();
				}
			}

		}
	}

	/**
	 * Runs when AllDoneActivity returns with any result, including a back press. This screen then
	 * closes and reports RESULT_OK to its own caller.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		setResult(RESULT_OK);
		finish();
	}	

	/**
	 * Returning false leaves every key event to normal handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		return false;
	}

	/**
	 * Builds the form from stored preferences, not from the on-screen fields, and sends it with a
	 * synchronous HTTP call. It returns true only when the server answers 200 with a JSON body
	 * holding method, success and a non-empty uniqueID.
	 */
	public boolean postData()
	{		
		boolean postSuccess = false;

		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setTitle("Submitting");
		dialog.setMessage("Please wait.");
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(m_rows.size());

				// Reads the key that the name field's watcher writes and splits it on single
				// spaces. "Jane Q Doe" gives firstName "Jane" and lastInitial "D", and one word
				// leaves lastInitial empty. split drops trailing empty parts, so when there are
				// two or more parts the last is non-empty and substring(0, 1) is in range.
				String name = settings.getString(m_rows.get(0).getRowTitle(), "");
				String firstName = "";
				String lastInitial = "";
				String parts[] = name.split(" ");
				
				if( parts.length > 0 )
					firstName = parts[0];
				if( parts.length > 1 )
					lastInitial = parts[parts.length - 1].substring(0, 1).toUpperCase();	

				nameValuePairs.add(new BasicNameValuePair("firstName", firstName));
				nameValuePairs.add(new BasicNameValuePair("lastInitial", lastInitial));
				nameValuePairs.add(new BasicNameValuePair("emailAddress", settings.getString(m_rows.get(1).getRowTitle(), "")));

			// Starts at 3 to skip the name, email and heading rows. Each interest is sent as "1"
			// or "0" under its httpArgs name, so a stored true for "Sports" becomes likesSports=1.
			for(int i = 3; i < m_rows.size(); i++)
			{
				nameValuePairs.add(new BasicNameValuePair(httpArgs.get(i), settings.getBoolean(m_rows.get(i).getRowTitle(), false) ? "1" : "0"));
			}
			
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			nameValuePairs.add(new BasicNameValuePair("deviceID", telephonyManager.getDeviceId()));
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://registration.example/Register.ashx");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Shown just before the request and dismissed after the try, so success and caught
			// failures both close it.
			dialog.show();
			
			HttpResponse resp = httpclient.execute(httppost);
			String response = EntityUtils.toString(resp.getEntity());

			if( resp.getStatusLine().getStatusCode() == 200 )
			{
				try 
				{
					JSONObject obj = new JSONObject(response);

					// These fields must be present in the response
					obj.getString("method");
					// getString throws JSONException when a key is missing, so a reply lacking any
					// of these three keys counts as failure. Only the presence of method and
					// success is checked.
					obj.getString("success");

					String uniqueID = obj.getString("uniqueID");

					// Store our uniqueID in settings
					if( !"".equals(uniqueID) )
					{
						// Only a non-empty uniqueID marks registration as done. The ID and the
						// registered flag are committed before success is reported.
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("uniqueID", uniqueID);
						editor.putBoolean("registered", true);
						editor.commit();

						postSuccess = true;					
					}
				}
				catch( JSONException e )
				{
					Log.w("Registration", "Registration answer unreadable.", e);
				}		
			}
		}
		catch( ClientProtocolException e )
		{
			// Network or protocol errors leave postSuccess false, so onClick shows the failure
			// dialog.
			Log.w("Registration", "Registration post failed.", e);
		}
		catch( IOException e )
		{
			Log.w("Registration", "Registration post failed.", e);
		}

		dialog.dismiss();
		
		return postSuccess;
	}

	/**
	 * Fills m_rows and httpArgs in the same order, so an index pairs a row title with its POST
	 * field. That order must match the view tags minus 5000; a tag of "5003" would select Sports.
	 */
	private void getRows()
	{
		try
		{
			m_rows = new ArrayList<SmartRow>();
			httpArgs = new ArrayList<String>();

			SmartRow sr = new SmartRow();
			sr.setRowTitle("First Name & Last Initial");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("firstName");

			sr = new SmartRow();
			sr.setRowTitle("Email");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("emailAddress");

			sr = new SmartRow();
			sr.setRowTitle("What do you watch on TV?");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("");

			sr = new SmartRow();
			sr.setRowTitle("Sports");
			m_rows.add(sr);
			httpArgs.add("likesSports");

			sr = new SmartRow();
			sr.setRowTitle("Comedy");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("likesComedies");

			sr = new SmartRow();
			sr.setRowTitle("Movies");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("likesMovies");

			sr = new SmartRow();
			sr.setRowTitle("Music");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("likesMusic");

			sr = new SmartRow();
			sr.setRowTitle("TV Shows");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("likesTV");

			sr = new SmartRow();
			sr.setRowTitle("Food");
			sr.setRowImageName("");
			m_rows.add(sr);
			httpArgs.add("likesFood");
		}
		catch (Exception e) 
		{
			Log.e("BACKGROUND_PROC", e.getMessage());
		}
	}

	/**
	 * Restores each text field from its saved preference, then attaches a watcher that saves every
	 * later edit under the same row title. That keeps the text available for postData to read
	 * back.
	 */
	private void setupTextFields()
	{
		int[] editFields = { R.id.nameText, R.id.emailText };

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		for (int i = 0; i < editFields.length; i++)
		{			
			EditText et = (EditText)findViewById(editFields[i]);
			// The tag must be a numeric string; a missing or non-numeric tag makes parseInt throw
			// here.
			int tag = Integer.parseInt((String)et.getTag());

			SmartRow ir = m_rows.get( tag - 5000);

			String tmpText = settings.getString(ir.getRowTitle(), "");
			if( tmpText != "" )
				et.setText(tmpText);	

			et.addTextChangedListener(new MyTextWatcher( tag - 5000, getApplicationContext()));

		}
	}

	/**
	 * Each interest button shows yes_toggle or no_toggle from its stored boolean, which defaults
	 * to false. A tap flips both the preference and the image.
	 */
	private void setupButtons()
	{
		int[] buttons = { R.id.sportsButton, R.id.comedyButton, R.id.moviesButton, R.id.musicButton, R.id.tvshowsButton, R.id.foodButton };			

		for( int i = 0; i < buttons.length; i++ )
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			ImageButton ib = (ImageButton)findViewById(buttons[i]);

			int tag = Integer.parseInt((String)ib.getTag());
			SmartRow ir = m_rows.get( tag - 5000);

			boolean checked = settings.getBoolean(ir.getRowTitle(), false);

			if (checked)
				ib.setImageDrawable(yes_toggle);					
			else
				ib.setImageDrawable(no_toggle);

			ib.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{ 
					ImageButton ib = (ImageButton)v;

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(v.getContext());

					// Toggle the stored preference and the button image
					if( settings.getBoolean(m_rows.get( Integer.parseInt((String)ib.getTag()) - 5000).getRowTitle(), false) )
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(m_rows.get( Integer.parseInt((String)v.getTag()) - 5000).getRowTitle(), false);
						editor.commit();

						ib.setImageDrawable(no_toggle);
					}
					else
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(m_rows.get( Integer.parseInt((String)v.getTag()) - 5000).getRowTitle(), true);
						editor.commit();

						ib.setImageDrawable(yes_toggle);
					}
				}
			});
		}
	}
	
	public boolean containsValidEmail(EditText t)
	{
		boolean emailOK = false;
		String s = t.getText().toString();
		String[] components = s.split("@");
		// Must have one and only one @ sign..
		if (components.length != 2)
		{
			;
		}
		// ..And the email must have a period
		else 
		{  
			String domain = components[1];
			if (!domain.contains("."))
				;
			else
				emailOK = true;
		}
		
		return emailOK;
	}
	

	// Stores the edited text in shared preferences under the row's title
	private class MyTextWatcher implements TextWatcher
	{
		private Context context;
		/**
		 * Index into m_rows whose title is the preference key this field writes.
		 */
		private int position;
		
	    public MyTextWatcher(int position, Context context)
	    {
	        this.position = position;
	        this.context = context;
	    }

	    public  void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	    }
	    /**
	     * Runs after every change and commits the whole current text, so emptying the field stores
	     * an empty string rather than removing the key.
	     */
	    public  void  afterTextChanged(Editable s)
	    {    	
	    	String text = s.toString();
					
	    	// Store the text in shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString(m_rows.get(position).getRowTitle(), text);
		    editor.commit();    	
	    }
	    public  void  beforeTextChanged(CharSequence s, int start, int count, int after)
	    {
	    }
	}    
}
