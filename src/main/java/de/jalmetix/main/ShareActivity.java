/*
 * Gathers image file paths from this activity's own intent extras, shows them in a list where the
 * user can remove or add pictures, and sends them all through a system chooser as one multi-image
 * share. The intent extras are the lasting state: a screenshot path array, a description path
 * array and the share text. onResume rebuilds imageFilePaths from the two arrays, and onPause
 * writes the text back. Adding a picture starts another activity and forwards the arrays and text
 * to it. Camera and gallery results are added to the screenshot array by handleActivityResult and
 * appear at the next onResume. The static mSharing flag drives the progress bar and is cleared by
 * the share callbacks.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.jalmetix.interfaces.IShareProgressCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.FileUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ScreenshotAdapter;
import de.jalmetix.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

public class ShareActivity extends RMActivity implements IShareProgressCallback {
    @SuppressWarnings("unused")
    private static final String TAG = ShareActivity.class.getSimpleName();
    /**
     * Static so that the static handleActivityResult can reach the content resolver; shareAction
     * also uses it to record the share event.
     */
    protected static final ScarpedApp scarpedApp = ScarpedApp.getInstance();
    public enum OpenGraphObjectType { TOUR, TRACK, PICTURE };
    private TrackManagerAPI trackManagerAPI;
    private ShapeDatabaseAPI shapeDatabaseAPI;
    protected EditText mTextField;
    protected ListView mListView;
    protected Button mAddPictureButton;
    protected Button mShareButton;
    protected ProgressBar mShareProgress;
    /**
     * Backing list for the list adapter, so a list position is an index into it. It is rebuilt on
     * every onResume as the screenshot paths followed by the description paths, without
     * duplicates.
     */
    protected ArrayList<String> imageFilePaths = new ArrayList<String>();
    /**
     * Static, so one value is shared by every instance of this activity. The code here only sets
     * it to false, and updateUI reads it to show or hide the progress bar.
     */
    private static boolean mSharing = false;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();

        setContentView(R.layout.rm_share_activity);
        mTextField = (EditText) findViewById(R.id.textField);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(new ScreenshotAdapter(this, android.R.layout.simple_list_item_1, imageFilePaths));

        mAddPictureButton = (Button) findViewById(R.id.addPictureButton);
        mShareButton = (Button) findViewById(R.id.shareButton);
        mShareProgress = (ProgressBar) findViewById(R.id.shareProgress);

        // Tapping a picture asks for confirmation, and then removes that path from the shown list
        // and from both extras arrays.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Builder builder = new Builder(ShareActivity.this);
                builder.setMessage(CommonUtils.translateString("RemoveThisPictureQ"))
                       .setTitle(CommonUtils.translateString("dialog_hint"))
                       .setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The path is read before the removal, because removing the entry
                                // shifts every later position down by one.
                                String filePath = (String)mListView.getItemAtPosition(position);
                                imageFilePaths.remove(position);
                                // The path must also leave the intent extras; otherwise the next
                                // onResume, which rebuilds the list from them, would bring the
                                // picture back.
                                ArrayList<String> filepaths = getIntent().getStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY");
                                if (filepaths != null && filepaths.contains(filePath)) {
                                    // removeAll drops every copy of the path. A path present in
                                    // both arrays is removed from each, matching the single entry
                                    // the deduplicated list showed.
                                    filepaths.removeAll(Collections.singleton(filePath));
                                    // The filtered list is written back into the extras, so the
                                    // stored array holds the removal.
                                    getIntent().putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", filepaths);
                                }
                                filepaths = getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY");
                                if (filepaths != null && filepaths.contains(filePath)) {
                                    filepaths.removeAll(Collections.singleton(filePath));
                                    getIntent().putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", filepaths);
                                }
                                // A new adapter over the changed list refreshes the rows.
                                mListView.setAdapter(new ScreenshotAdapter(ShareActivity.this, android.R.layout.simple_list_item_1, imageFilePaths));
                                dialog.cancel();
                                // Disables the share button once the last picture is gone.
                                updateUI();
                            }
                        })
                        .setNegativeButton(CommonUtils.translateString("abort"), null);
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first means each resume rebuilds the list from the extras instead of adding to
        // what is already there.
        imageFilePaths.clear();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Screenshots are added before description pictures, and a path already present is
            // skipped. For example, screenshots [a, b] and descriptions [b, c] give [a, b, c].
            ArrayList<String> screenshots = extras.getStringArrayList("SCREENSHOT_FILEPATH_STRING_ARRAY");
            if (screenshots != null) {
                for (String entry : screenshots) {
                    if (!imageFilePaths.contains(entry))
                        imageFilePaths.add(entry);
                }
            }
            ArrayList<String> descriptionPics = extras.getStringArrayList("DESCRIPTION_FILEPATH_STRING_ARRAY");
            if (descriptionPics != null) {
                for (String entry : descriptionPics) {
                    if (!imageFilePaths.contains(entry))
                        imageFilePaths.add(entry);
                }
            }
            mListView.setAdapter(new ScreenshotAdapter(this, android.R.layout.simple_list_item_1, imageFilePaths));
            // Scrolls the list to the last, most recently added picture.
            mListView.setSelection(imageFilePaths.size()-1);
        }

        // Restores the text saved by onPause, or the text passed in by the activity that started
        // this screen.
        if (getIntent().hasExtra("TEXT_FOR_FACEBOOK")) {
            mTextField.setText(getIntent().getStringExtra("TEXT_FOR_FACEBOOK"));
        }

        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Sharing is possible only when at least one picture is in the list.
        if (imageFilePaths.size() >= 1) {
            mAddPictureButton.setVisibility(View.VISIBLE);
            mShareButton.setEnabled(true);
        } else {
            mAddPictureButton.setVisibility(View.VISIBLE);
            mShareButton.setEnabled(false);
        }
        if (mSharing) {
            mShareProgress.setVisibility(View.VISIBLE);
        } else {
            mShareProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume has filled the list. The flag is removed before capturing, so later
        // resumes of this same intent don't start another screenshot.
        if (getIntent().getBooleanExtra("ADD_SCREENSHOT", false)) {
            getIntent().removeExtra("ADD_SCREENSHOT");
            addScreenshotAction(null);
        }
    }

    @Override
    protected void onPause() {
        // Saving the text into the intent lets onResume restore it. It also leaves the intent with
        // extras, so the extras != null branch in onResume installs the adapter again after it is
        // set to null here.
        getIntent().putExtra("TEXT_FOR_FACEBOOK", mTextField.getText().toString());
        mListView.setAdapter(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * True only when the description array exists and has at least one entry. addPictureAction
     * uses it to offer adding the description only while none is present.
     */
    private boolean containsDescription() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            ArrayList<String> filepaths = b.getStringArrayList("DESCRIPTION_FILEPATH_STRING_ARRAY");
            if (filepaths != null && filepaths.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void adjustActionBar() {
        super.adjustActionBar();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(CommonUtils.translateString("ActivityShare"));
        }
    }

    public void shareAction(View v) {
        // Each picture is copied under the app cache's screenshots folder and shared through
        // FileProvider content URIs. A file whose copy fails is skipped without notice, so
        // fileList can hold fewer entries than imageFilePaths.
        File cacheDir = new File(ScarpedApp.getInstance().getCacheDir().getAbsolutePath() + File.separator + "screenshots");
        ArrayList<Uri> fileList = new ArrayList<Uri>();
        for (String fP : imageFilePaths) {
            String targetPath = cacheDir.getAbsolutePath() + File.separator + new File(fP).getName();
            if (FileUtils.copyFile(fP, targetPath)) {
                // The authority comes from the app's string table and must match the authority of
                // the FileProvider, or getUriForFile cannot map the file.
                String authority = CommonUtils.translateString("provider_authority");
                fileList.add(FileProvider.getUriForFile(ScarpedApp.getInstance().getApplicationContext(), authority, new File(targetPath)));
            }
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, CommonUtils.translateString("screenshots_subject"));
        // The body is the user's text, a newline, and a line formatted from the app label and the
        // publisher URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, mTextField.getText().toString() + "\n" +
                            String.format(CommonUtils.translateString("SentWithApp"), ScarpedApp.getApplicationLabel(),
                            CommonUtils.translateString("publisher_url_app")));
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);
        sendIntent.setType("image/*");
        // Lets the app the user picks in the chooser read the content URIs.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, CommonUtils.translateString("ActivityShare")));
        // The event counts the listed pictures, not the files that were copied.
        scarpedApp.TrackEvent("Share", "Screenshots", Long.valueOf(imageFilePaths.size()));
    }

    public void addPictureAction(View v) {
        final Builder builder = new Builder(this);
        // The click handler below dispatches on list position, so these entries must stay in this
        // order. The description entry is added only as the fifth item (index 4), when no
        // description picture is present yet and a shape renderable or track id is given.
        ArrayList<String> options = new ArrayList<String>();
        options.add(CommonUtils.translateString("AddScreenshot") + " " + CommonUtils.translateString("ThreeDMap"));
        options.add(CommonUtils.translateString("AddScreenshot") + " " + CommonUtils.translateString("LauncherOSMTitle"));
        options.add(CommonUtils.translateString("AddPictureFromGallery"));
        options.add(CommonUtils.translateString("AddPictureFromCamera"));
	    if (!containsDescription() && (getIntent().hasExtra("SHAPE_RENDERABLE_ID") || getIntent().hasExtra("TRACK_ID"))) {
            options.add(CommonUtils.translateString("AddDescription"));
        }
        builder.setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            addScreenshotAction(null, false);
                        } else if (which == 1) {
                            addScreenshotAction(null, true);
                        } else if (which == 2) {
                            QuickLinkFactory.dispatchPickPictureIntent(ShareActivity.this);
                        } else if (which == 3) {
                            QuickLinkFactory.dispatchTakePhotoIntent(ShareActivity.this);
                        } else if (which == 4) {
                            addDescriptionAction(null);
                        }
                    }
               });
        builder.show();
    }

    /**
     * Without a flag, the screenshot is taken from the 3D map.
     */
    public void addScreenshotAction(View v) { addScreenshotAction(v, false); }
    /**
     * Builds the screenshot intent and passes along the screenshot array and the current text so
     * they can be forwarded back here. It then flies to the track or shape when one is given, or
     * starts the intent directly.
     */
    public void addScreenshotAction(View v, boolean useTopoMap) {
        Intent shareIntent;
        if (useTopoMap) {
            shareIntent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionShareScreenshotTopoMap, "", "");
        } else {
            shareIntent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionShareScreenshot, "", "");
        }
        shareIntent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY"));
        shareIntent.putExtra("TEXT_FOR_FACEBOOK", mTextField.getText().toString());

        // An invalid id is the default, so a missing TRACK_ID extra falls through to the shape and
        // plain cases.
        int trackId = getIntent().getIntExtra("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
        if (trackId != TrackManagerAPI.getInvalidTrackId()) {
            // Track rendering is switched on before flying there, so the track is shown on the map
            // being captured.
            ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().enableTrackRendering(trackId);
            ScarpedApp.getInstance().flyToTrack(this, trackId, shareIntent, false);
        } else if (getIntent().hasExtra("SHAPE_ID")) {
            BigInteger id = (BigInteger) getIntent().getExtras().get("SHAPE_ID");
            ShapeDatabaseAPI dbApi = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
            ScarpedApp.getInstance().setLastShapeObject(id);
            FlyToInformation info = dbApi.getFlyToInformation(id, ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().getCamera());
            // The fly-to information is stored only for a distance of zero or more; a negative
            // distance leaves it unset, while flyToShape is called in both cases.
            if (info.getDistance() >= 0)
                ScarpedApp.getInstance().setFlyToInfo(info);
            ScarpedApp.flyToShape(this, id, shareIntent);
        } else {
            startActivity(shareIntent);
        }
    }

    /**
     * Opens the track details screen when a valid track id is given, and otherwise the shape
     * description screen built from the SHAPE_RENDERABLE_ID, ACTIVITY_TITLE and URL extras. The
     * screenshot array and text go along in both cases.
     */
    public void addDescriptionAction(View v) {
        Intent descriptionActivityIntent;
        int trackId = getIntent().getIntExtra("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
        if (trackId != TrackManagerAPI.getInvalidTrackId()) {
            descriptionActivityIntent = QuickLinkFactory.generateGetTrackDetailsIntent(ShareActivity.this, trackId);
        } else {
            descriptionActivityIntent = QuickLinkFactory.generateGetShapeDescriptionIntent(ShareActivity.this, (BigInteger)getIntent().getExtras().get("SHAPE_RENDERABLE_ID"), getIntent().getStringExtra("ACTIVITY_TITLE"), getIntent().getStringExtra("URL"));
        }
        // pass some additional information as extras
        descriptionActivityIntent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY"));
        descriptionActivityIntent.putExtra("TEXT_FOR_FACEBOOK", mTextField.getText().toString());
        startActivity(descriptionActivityIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper only adds the new path to the intent's extras. onResume, which runs after
        // onActivityResult, then rebuilds the visible list from them.
        if (handleActivityResult(getIntent(), requestCode, resultCode, data)) {
            updateUI();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only when a result was OK, matched the camera or gallery request code, and gave
     * a path that was added to the given intent. Any other result returns false.
     */
    static boolean handleActivityResult(Intent intent, int requestCode, int resultCode, Intent data) {
            if (resultCode == RESULT_OK) {
                // 1: photo taken with the camera, 2: picture picked from the gallery
                if (requestCode == PreferenceKeys.REQUEST_TAKE_PHOTO) {
                    // The camera file path is read from a stored preference, not from the result
                    // data. The picture is added to the gallery before its path is recorded.
                    String filepath = PreferenceKeys.getStringPreference(PreferenceKeys.RequestTakePhotoFilepath);
                    if (filepath != null) {
                        File f = new File(filepath);
                        Utils.addPicToGallery(f);
                        addImageFilepathToIntent(intent, f.getAbsolutePath());
                        return true;
                    }
                } else if (requestCode == PreferenceKeys.REQUEST_PICK_IMAGE) {
                    Uri selectedImage = data.getData();
                    // The gallery result is a content URI. Querying its MediaStore DATA column
                    // turns it into a file path, and a query with no row leaves the path null and
                    // the method returns false.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = scarpedApp.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String filePath = null;
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    if (filePath != null) {
                        addImageFilepathToIntent(intent, filePath);
                        return true;
                    }
                }
            }
            return false;
    }

    private static void addImageFilepathToIntent(Intent intent, String imageFilepath) {
        // Strips a leading "/file:" prefix; for example "/file:/sdcard/a.jpg" becomes
        // "/sdcard/a.jpg". Other paths pass through unchanged.
        String purgedPath = imageFilepath.replaceFirst("^\\/file\\:", "");
        Bundle b = intent.getExtras();
        // If the intent has no extras at all, nothing is added, although the caller still returns
        // true.
        if (b != null) {
            ArrayList<String> filenames = b.getStringArrayList("SCREENSHOT_FILEPATH_STRING_ARRAY");
            if (filenames == null) {
                filenames = new ArrayList<String>();
            }
            // Appended at the end without a duplicate check; onResume drops repeats when it builds
            // the list.
            filenames.add(purgedPath);
            intent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", filenames);
        }
    }

    @Override
    public void onShareSuccess() {
        // On success the activity closes after the toast. On failure it stays open, so the user
        // can try again.
        mSharing = false;
        CommonUtils.showStyledToast(this, CommonUtils.translateString("shareSuccess"), Toast.LENGTH_LONG);
        updateUI();
        finish();
    }

    @Override
    public void onShareFailure() {
        mSharing = false;
        CommonUtils.showStyledToast(this, CommonUtils.translateString("shareFailure"), Toast.LENGTH_LONG);
        updateUI();
    }
}
