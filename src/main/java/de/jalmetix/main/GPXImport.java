/*
 * Imports GPX tracks from files the user picks with the system content picker. On the first resume
 * with nothing imported yet, it opens the picker for any number of files and records that it did
 * so. onActivityResult gathers the chosen URIs, reads each one as text, and hands it to the track
 * manager, which marks every resulting track as a GPX import and stores it. The following resume
 * shows a success or failure message that finishes the activity when dismissed; if nothing was
 * imported, for example on cancel, the activity simply finishes.
 */
package de.jalmetix.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GPXImport
	extends RMActivity
{
    private static final String TAG = "de.jalmetix.main.GPXImport";

    private TrackManagerAPI trackManagerAPI;
    
    /**
     * performedImports counts selected files, not tracks. failedImports counts files that could
     * not be read or yielded no track. Both are set in onActivityResult, which Android calls
     * before the following onResume.
     */
    private int performedImports = 0;
    private int failedImports = 0;
    
    /**
     * Keeps the picker from opening again on later resumes.
     */
    private boolean pickerShown = false;
    

    
    public void initialize(Bundle savedInstanceState) 
    {
        super.initialize(savedInstanceState);

        trackManagerAPI = scarpedApp.getScarpedApp().getTrackManagerAPI();
    }
    
    
    protected void onResume() 
    {
        super.onResume();

        // all done - show result message box

        if (performedImports > 0) 
        {
        	// Each message dialog finishes the activity once it is dismissed, which ends the
        	// import flow.
        	if (failedImports > 0) 
        	{
        		// With failures, at most one selected file means that file failed, so the
        		// single-file text is used. Otherwise the failed and total counts fill the text;
        		// for example, 3 files with 1 failure give (1, 3).
        		if (performedImports <= 1) 
        		{
        			CommonUtils.presentMessage( CommonUtils.translateString("gpx_import_failed"), true, new IOperationDone()
						{
							@Override
							public void operationDone() 
							{
								finish();		
							}
						});
        		} 
        		else 
        		{
        			CommonUtils.presentMessage( String.format( CommonUtils.translateString("gpx_import_failed_multiple"), failedImports, performedImports ), true, new IOperationDone()
						{
							@Override
							public void operationDone() 
							{
								finish();		
							}
						});
        		}
        	}
        	else 
        	{
    			// all imports were successful
    			CommonUtils.presentMessage( String.format( CommonUtils.translateString("gpx_import_success_multiple"), performedImports ), false, new IOperationDone()
				{
					@Override
					public void operationDone() 
					{
						finish();		
					}
				});
    		}
        }
        else if (!pickerShown)
        {
        	// display file picker right now (on first resume)
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted; the content is checked only by the import itself.
            intent.setType("*/*");
            // Lets the user choose several files; the extra items arrive in the result's clip
            // data.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PreferenceKeys.REQUEST_PICK_GPX_FILE);
            
            pickerShown = true;
        }
        else
        {
        	// Reached when the picker returned without any import, so the screen closes.
        	finish();
        }
    }
    

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == PreferenceKeys.REQUEST_PICK_GPX_FILE)
        {
            if (resultCode == RESULT_OK) 
            {
                ContentResolver cr = scarpedApp.getContentResolver();

                ArrayList<Uri> allData = new ArrayList<Uri>();

                // add first data item if present
                if (data.getDataString() != null)
                	allData.add(Uri.parse(data.getDataString()));
                
                // add following items
                if (ScarpedApp.AndroidAPILevel() >= 16 && data.getClipData() != null)
                {
	            	// Clip data exists from API level 16. Items already taken from the data string
	            	// are skipped, so a file reported in both places is imported once.
	            	for (int i = 0; i < data.getClipData().getItemCount(); i++)
	            		if (!allData.contains(data.getClipData().getItemAt(i).getUri()))
	            			allData.add(data.getClipData().getItemAt(i).getUri());
                }
                    
	            // The counts are reset for each picker result; one file holding several tracks
	            // still counts as one import.
	            performedImports = allData.size();
	            failedImports = 0;

                for (Uri datauri : allData) 
                {
	                // try to extract file data
	            	
	            	String filecontent = null;
	            	
	                InputStream inputStream;
					try {
						inputStream = cr.openInputStream(datauri);
						// A read error leaves filecontent null, which is counted below as a
						// failure.
						filecontent = Utils.inputStreamToString(inputStream);
					} catch (IOException e) {
						e.printStackTrace();
					}

	                // An item that cannot be read counts as one failure.
	                if (filecontent == null) 
	                {
	                	failedImports++;
	                }
	                else 
	                {
		            	IntArray importedTracks = trackManagerAPI.importGPXTrack(filecontent);
		                
	                	// A file that yields no tracks counts as failed.
	                	if (importedTracks.size() == 0) {
	                		failedImports++;
	                	}
	                	else 
	                	{
	                		for (int i = 0; i < importedTracks.size(); i++) {
	                			// Each track is tagged with the GPX-import origin before it is
	                			// stored.
	                			trackManagerAPI.setOrigin(importedTracks.get(i), TrackManagerAPI.getOriginGPXImport());	
	                			trackManagerAPI.store(importedTracks.get(i));
	                		}
	                	}
	                }
                }
            }
        }
        else 
        {
            // Results of other requests go to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    
    protected void onPause()
    {    	
        super.onPause();
    }
}
