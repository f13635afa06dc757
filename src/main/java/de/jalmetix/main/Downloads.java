/*
 * Lists region archive files that can be downloaded, and lets the user start or stop a download
 * for each one. On resume, the html category registers this activity as a network listener and
 * requests file info for every activatable region's .zip file. Each result arrives in
 * onFileUpdateCheckComplete, which adds the name to the collator-sorted set behind the list
 * adapter or removes it. Tapping an entry opens a dialog whose text depends on the download state
 * and on a checksum comparison; confirming stops or starts the download. Any other category
 * finishes the activity, and onPause unregisters the listener.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.jalmetix.interfaces.INetworkRequestCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.NetworkFileUpdateCheckResult;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.DownloadsAdapter;
import de.jalmetix.utils.NetworkDownloads;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class Downloads 
	extends RMActivity
	implements INetworkRequestCallback
{
	private static final String TAG = "de.jalmetix.main.Downloads";
	
	/**
	 * Both static paths are read from the application singleton when the class is first
	 * initialized, so the app instance must already exist then. getURL and getFilePath build every
	 * download location from them.
	 */
	private static final String baseURL = ScarpedApp.getInstance().getScarpedApp().getHtmlBaseUrl();
	private static final String tempPath = ScarpedApp.getInstance().getTempPath();

	private ListView mListView;
	private DownloadsAdapter mListViewAdapter;
	/**
	 * Ordered by the default locale's collation rules; names the collator treats as equal are
	 * stored once. The adapter is created over this set and notified after each change.
	 */
	private TreeSet<String> mFileNames = new TreeSet<String>( Collator.getInstance() );
	/**
	 * True only while the html category is shown; item taps do nothing otherwise. It is reset on
	 * every resume.
	 */
	private boolean categoryHTML = false;	
	
	
	
	@Override
	public void initialize(Bundle savedInstanceState) 
	{
		super.initialize(savedInstanceState);
		
		setContentView( R.layout.rm_downloads );

		mListView = (ListView) findViewById( android.R.id.list );

		mListViewAdapter = new DownloadsAdapter(this, mFileNames);

		mListView.setAdapter( mListViewAdapter );	
        
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
            {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					final String filepath = (String) mListViewAdapter.getItem(position);
					
					
					if (categoryHTML) 
					{
						final String filename = new File(filepath).getName();
						
						// Both checksums are looked up under the same list entry, so the dialog
						// can tell a current copy from a missing or outdated one.
						final String localMd5 = PreferenceKeys.get(PreferenceKeys.FileMD5SumLocal, filepath);
						final String onlineMd5 = PreferenceKeys.get(PreferenceKeys.FileMD5SumOnline, filepath);
						final boolean currentlyDownloading = NetworkDownloads.isDownloading(filepath);
						Builder alertDialogBuilder = new Builder( Downloads.this );
						if (currentlyDownloading) {
							alertDialogBuilder.setMessage( String.format(CommonUtils.translateString("downloads_dialog_message_currently_downloading"), filename) );
						}
						else if (localMd5.isEmpty() || onlineMd5.isEmpty() || !localMd5.equals(onlineMd5)) {
							alertDialogBuilder.setMessage( String.format(CommonUtils.translateString("downloads_dialog_message"), filename) );
						} else {
							alertDialogBuilder.setMessage( String.format(CommonUtils.translateString("downloads_dialog_message_already_downloaded"), filename) );
						}

						alertDialogBuilder.setPositiveButton( CommonUtils.translateString("Yes"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// The choice uses the download state read when the dialog was
								// built, not the state at the moment the button is pressed.
								if (currentlyDownloading) {
									NetworkDownloads.stopDownload(filepath);
								} else {
									// Example: entry name X.zip downloads from baseURL +
									// "../X.zip" into tempPath + "/X.zip".
									NetworkDownloads.downloadFile(Downloads.getURL(filename), Downloads.getFilePath(filename));
								}
								mListViewAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton( CommonUtils.translateString("No"), new DialogInterface.OnClickListener() 
						{

							public void onClick(DialogInterface dialog, int which) 
							{
								// close
							}

						}).show();						
					}
				}
			});		
	}
	
	
	

	@Override
	protected void onResume()
	{
		super.onResume();

		// Cleared before the extras are read, so a category other than html never inherits tap
		// handling from an earlier resume.
		categoryHTML = false;

		Bundle extras = getIntent().getExtras();
		
		String downloadCategory = extras.getString( PreferenceKeys.DownloadsCategory.key, PreferenceKeys.DownloadsCategory.defaultValue );
		
		// Empties the list before new checks start, so entries from an earlier resume do not
		// linger; files that exist are added back as results arrive.
		mFileNames.clear();
		mListViewAdapter.notifyDataSetChanged();

		DynamicRegionsAPI dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
 
		if ( downloadCategory.equals("html") ) 
		{
			categoryHTML = true;
			// Registering before the checks are issued lets this activity receive their callbacks;
			// onPause undoes it.
			NetworkDownloads.registerRequestListener(this);

			Iterator<ArrayList<Long>> lists = Utils.getSortedRegionLists().values().iterator();	

			for ( Iterator<ArrayList<Long>> iter = lists; iter.hasNext(); ) 
			{
				Iterator<Long> reg_iter = iter.next().iterator();

				for ( ; reg_iter.hasNext(); ) 
				{
					long id = reg_iter.next().longValue();

					// Only activatable regions get a file check; the file name is the region name
					// from the dynamic regions API plus .zip.
					if ( ScarpedApp.getInstance().isRegionActivateable(id) )
					{						
						String filename = dynamicRegionsAPI.getName(id) + ".zip";
						
						NetworkDownloads.getFileInfoAsync( getURL(filename), getFilePath(filename), 60*60 );
					} 
				}
			}
		} 
		else 
		{
			// invalid download category
			finish();
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops download and check callbacks from reaching the activity while it is paused.
		NetworkDownloads.unregisterRequestListener(this);
	}
	

	@Override
	public void onDownloadSuccess(String filename) 
	{	
		mListViewAdapter.notifyDataSetChanged();
	}
	

	@Override
	public void onDownloadFailure(String filename) 
	{
		mListViewAdapter.notifyDataSetChanged();
	}


	@Override
	public void onDownloadProgressUpdate(String filename, float progress) 
	{
		// Progress goes straight to the adapter by file name instead of rebuilding the whole list.
		mListViewAdapter.updateProgress(filename, true, progress);
	}


	@Override
	public void onFileUpdateCheckComplete(final String filename, final NetworkFileUpdateCheckResult checkresult) 
	{
		// The change is posted to the UI thread because the set backs a list adapter, and Android
		// views may only be changed there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				// Any result other than FileDoesNotExist keeps or adds the entry; a missing file
				// removes it.
				if (checkresult != NetworkFileUpdateCheckResult.FileDoesNotExist) 
					mFileNames.add(filename);
				else
					mFileNames.remove(filename);
				
				mListViewAdapter.notifyDataSetChanged();
			}			
			
		});		
	}
	
	
    
    public static String getURL(String filename)
    {
    	URL url;
		try {
			// Example: base B and X.zip give B + "../X.zip". The URL object only checks syntax,
			// and toString keeps the dot segment unresolved. A malformed string returns an empty
			// result.
			url = new URL( baseURL + "../" + filename );
	    	return url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return "";
    }

    
    
    public static String getFilePath(String filename)
    {
    	// Example: temp path T and X.zip give T/X.zip; nothing checks that the directory exists.
    	return tempPath + "/" + filename;
    }
	
}
