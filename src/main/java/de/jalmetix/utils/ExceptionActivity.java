/*
 * Shows a crash report passed in through intent extras and offers two ways on: restarting at the
 * root view or sending feedback. The launching code must supply the main reason, recent messages
 * and stack trace under the three extra keys below. Missing extras leave the fields empty and read
 * as null in the feedback text.
 */
package de.jalmetix.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;

import java.io.File;
import java.util.HashMap;

public class ExceptionActivity extends RMActivity {
	
	static final String MES_TAG = "lastMessages";
	static final String MAIN_TAG = "mainReason";
	static final String STACK_TAG = "stacktrace";
	public static final boolean DEBUG = false;
	
	@Override
	public void initialize(Bundle savedState) {
		super.initialize(savedState);
		setContentView(R.layout.exception_activity);
		
		 ((TextView)findViewById(R.id.out_main)).setText(getIntent().getStringExtra(MAIN_TAG));
		 // One specific permission-denied message is replaced with the translated no-SD-card text;
		 // every other message is shown as received.
		 if (getIntent().getStringExtra(MES_TAG) != null &&
		     getIntent().getStringExtra(MES_TAG).equals("boost::filesystem::exists: Permission denied: \"/mnt/sdcard/jalmetix/Zugspitze Sommer/persistent/grainau/garmisch09-kern_tiled_iso1.fld\"")) {
				  ((TextView)findViewById(R.id.out_msg)).setText(CommonUtils.translateString("exception_nosd"));
		 } else {
			 ((TextView)findViewById(R.id.out_msg)).setText(getIntent().getStringExtra(MES_TAG));
		 }
	
		 HashMap <String, String> flurryParams = new HashMap<String, String>();
		 flurryParams.put("MAIN_TAG", getIntent().getStringExtra(MAIN_TAG));
		 flurryParams.put("STACK_TAG", getIntent().getStringExtra(STACK_TAG));
		 flurryParams.put("MES_TAG", getIntent().getStringExtra(MES_TAG));
				
		findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
			
	        public void onClick(View v) 
	        { 
	        	restartApp(v);
	        }
	    }); 
		findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
			
	        public void onClick(View v) 
	        { 
	        	sendFeedback(v);
	        }
	    });
		 
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	/**
	 * Finishes this screen, then ends the whole process rather than only this activity.
	 */
	public void exitApp(View v){
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public void restartApp(View v){
		// Opens the root view first, then closes this screen.
		QuickLinkFactory.showRootView(ExceptionActivity.this);
		finish();
	}
	
	public void sendFeedback(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
		String subject = "Feedback regarding an AndroidApp-crash of " + getPackageName();
		// The subject carries the package name, version code and version name to identify the
		// build.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject + " version " + ScarpedApp.getVersionCode() + " (" + ScarpedApp.getVersionName() + ")");
		File file = Utils.getLogFile();
		Uri uri = Uri.EMPTY;
		
		// The log is attached through the FileProvider authority from resources only when a log
		// file exists; otherwise only the text body is sent.
		if (file != null) {
			uri = FileProvider.getUriForFile(view.getContext(), view.getContext().getString(R.string.provider_authority), file);			
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		// The body joins the main reason, stack trace and messages on separate lines; absent
		// extras appear as null.
		intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(MAIN_TAG) + "\n" + getIntent().getStringExtra(STACK_TAG) + "\n" + getIntent().getStringExtra(MES_TAG));
		startActivity(intent);
	}
						
			
}
