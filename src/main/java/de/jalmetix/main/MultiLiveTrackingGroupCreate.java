/*
 * Lets the user collect usernames in a list and send them as invitations to an existing tracking
 * group. Text typed or picked in the auto-complete field is resolved to a user id, and only
 * resolvable names are appended to the list adapter; tapping a list row removes it. onResume reads
 * the group id from the launching intent and loads the group, finishing unless the current user
 * owns it. It also registers for user-list updates that rebuild the suggestions until onPause
 * unregisters. actionCreate sends the collected names for the loaded group and then opens the
 * group view.
 */
package de.jalmetix.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IUsersRetrievedCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.MLTGroup;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TextWatcherForbidNewLine;
import de.jalmetix.utils.XLContentUtils;

import java.util.ArrayList;

public class MultiLiveTrackingGroupCreate extends MLTActivity implements
        IUsersRetrievedCallback {
    public static final String TAG = "de.jalmetix.main.MultiLiveTrackingGroupCreate";

    private AutoCompleteTextView mACTVUsernames;
    /**
     * Names picked so far, in the order added. addUsername keeps it free of duplicates, and
     * generateInviteUsers reads the invite list from it.
     */
    private ArrayAdapter<String> addedUsers;
    private Button mBCreate;
    private ListView mList;

    /**
     * Set in onResume only when the intent carries a valid gid. While it is null, actionCreate
     * does nothing.
     */
    private MLTGroup mGroup;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        setContentView(R.layout.multi_live_tracking_group_create);

        mList = (ListView) findViewById(android.R.id.list);
        mACTVUsernames = (AutoCompleteTextView) findViewById(R.id.actv_usernames);
        mBCreate = (Button) findViewById(R.id.b_create);

        // List
        addedUsers = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        mList.setAdapter(addedUsers);

        // Click on item removes it from list
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                // Removal is by value, which is unambiguous because the list never holds the same
                // name twice.
                addedUsers.remove(addedUsers.getItem(position));
            }

        });

        // AutoCompleteTextView item selected
        mACTVUsernames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Choosing a suggestion adds it at once. actionAdd ignores its View argument, so
                // null is passed.
                actionAdd(null);
            }
        });

        // Same deal, just that the user selected 'go' from the keyboard
        mACTVUsernames.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Returning true consumes the GO action. Any other action returns false and is
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionAdd(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Forbid newlines on single line edittext
        mACTVUsernames.addTextChangedListener(new TextWatcherForbidNewLine());
    }

    /**
     * The suggestion dropdown is closed first, then the soft keyboard is hidden using the field's
     * window token.
     */
    private void dismissKeyboard() {
        mACTVUsernames.dismissDropDown();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mACTVUsernames.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is emptied on every resume, so names picked before the activity was paused are
        // dropped.
        addedUsers.clear();

        Intent triggeringIntent = getIntent();
        // A missing extra yields the preference default. The value is then compared with the
        // invalid gid to choose between edit and invite mode.
        long gid = triggeringIntent.getLongExtra(
                "MULTI_LIVE_TRACKING_GID",
                PreferenceKeys.MultiLiveTrackingGIDDefaultValue);

        if (gid != scarpedAPI.getInvalidGID()) {
            mBCreate.setText(CommonUtils
                    .translateString("FriendTrackerGroupEdit"));
            mGroup = XLContentUtils.getGroup(gid);
            // finish() does not leave this method, so the adapter update and listener registration
            // below still run and are undone in onPause.
            if (mGroup != null) {
                long myUID = XLContentUtils.getOwnUID();
                if (!mGroup.isOwner(myUID))
                    finish();
            } else
                finish();
        } else {
            mBCreate.setText(CommonUtils
                    .translateString("FriendTrackerButtonInvite"));
        }

        updateUsernamesAdapter();
        // Paired with the unregister call in onPause, so suggestion refreshes only arrive while
        // the screen is in front.
        ScarpedApp.getInstance().registerUsersRetrievedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ScarpedApp.getInstance().unregisterUsersRetrievedListener(this);

    }

    /**
     * A fresh adapter is built from the current usernames on each call instead of changing the old
     * one.
     */
    private void updateUsernamesAdapter() {
        ArrayAdapter<String> mUsernameAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line,
                XLContentUtils.getUsernames());
        mACTVUsernames.setAdapter(mUsernameAdapter);
    }

    @Override
    public void onUsersRetrieved() {
        updateUsernamesAdapter();
    }

    /**
     * Copies the adapter's items in display order into a list presized to their count.
     */
    private ArrayList<String> generateInviteUsers() {
        ArrayList<String> res = new ArrayList<String>(addedUsers.getCount());

        for (int i = 0; i < addedUsers.getCount(); i++) {
            res.add(addedUsers.getItem(i));
        }

        return res;
    }

    /**
     * Invitations are sent only when the list is non-empty; otherwise a NothingToDo toast is shown
     * and the screen stays open. On success the gid is passed on, so the view activity opens the
     * same group, and this screen closes.
     */
    public void actionCreate(View target) {
        if (mGroup != null) {
            boolean did_something = false;

            if (addedUsers.getCount() > 0) {
                ArrayList<String> inviteUsers = generateInviteUsers();
                XLContentUtils.groupInviteStrings(mGroup.getGid(), inviteUsers);
                did_something = true;
            }

            if (!did_something) {
                CommonUtils.showStyledToast(this,
                        CommonUtils.translateString("NothingToDo"),
                        Toast.LENGTH_SHORT);
            } else {
                // Created - switch to view activity
                Bundle extras = new Bundle();
                extras.putLong("MULTI_LIVE_TRACKING_GID", mGroup.getGid());
                QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMLTGroup, "", extras);
                finish();
            }
        }
    }

    /**
     * Removing before adding moves a name that is already listed to the end instead of duplicating
     * it. For example, with [a, b], adding a gives [b, a].
     */
    private void addUsername(String username) {
        // Append username to adapter and clear AutoCompleteTextView
        addedUsers.remove(username);
        addedUsers.add(username);
        mACTVUsernames.setText("");

        // Scroll down list
        mList.smoothScrollToPosition(addedUsers.getCount() - 1);

        dismissKeyboard();
    }

    /**
     * The field text is looked up as a username or mail address. A name is added only when the
     * returned id differs from the invalid uid, and the added name is the string returned with the
     * id, not the raw text.
     */
    public void actionAdd(View target) {
        Pair<Long, String> uidInfo = XLContentUtils
                .getUIDFromUsernameOrMail(mACTVUsernames.getText().toString());
        if (!uidInfo.first.equals(scarpedAPI.getInvalidUID())) {
            addUsername(uidInfo.second);
        }
    }
}
