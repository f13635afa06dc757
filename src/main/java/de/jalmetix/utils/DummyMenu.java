/*
 * Implements Menu by keeping every added item in a list, in insertion order, so that menu code can
 * run against it and the titles can be read back through getItemTitle. Each add overload ends in
 * the four-argument add, which creates an Item; title resource ids are turned into strings through
 * ScarpedApp's instance. findItem scans the list for the first item with the id, and getItemTitle,
 * removeItem and the id lookups all build on it. Group calls change every item of the group.
 * Sub-menus throw, and shortcut or action calls do nothing and report false.
 */
package de.jalmetix.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A Menu that only keeps its items, so that a menu resource can be inflated into it to read the
 * items' titles (getItemTitle).
 */
public class DummyMenu implements Menu {

	/**
	 * Ids need not be unique, and items sharing an id all stay; lookups by id only ever reach the
	 * first of them.
	 */
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public DummyMenu() {
	}

	/**
	 * Title of the item with the id; "" when there is none.
	 */
	public String getItemTitle(int itemId) {
		MenuItem item = findItem(itemId);
		// An absent item and an item without a title both give "", and toString drops any styling
		// of the title.
		return (item == null || item.getTitle() == null) ? "" : item.getTitle().toString();
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Menu.NONE is 0, so items added without ids share group 0 and id 0, and findItem(0)
		// returns the earliest of them.
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(NONE, NONE, NONE, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		Item item = new Item(groupId, itemId, order, title);
		mItems.add(item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The resource is read once, when the item is added, through the application instance, so
		// that instance must exist before any resource-id add.
		return add(groupId, itemId, order, ScarpedApp.getInstance().getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		// Sub-menus are refused outright, so inflating a menu resource that nests a menu into this
		// one throws.
		throw new UnsupportedOperationException("DummyMenu keeps no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException("DummyMenu keeps no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException("DummyMenu keeps no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException("DummyMenu keeps no sub-menus");
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		// No items are added for intents, and the 0 tells the caller that none were.
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// Only the first item carrying the id is removed; later duplicates remain.
		MenuItem item = findItem(id);
		if (item != null) {
			mItems.remove(item);
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// Walking backwards keeps the unvisited indexes stable when one is removed; e.g. groups
		// [1,1,2] with group 1: i=2 stays, i=1 and then i=0 go, leaving [2].
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).getGroupId() == groupId) {
				mItems.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// The exclusive flag is not kept; only checkable is set on each item of the group.
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (Item item : mItems) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		// Items start visible, so any item that was never hidden makes this true; an empty menu
		// gives false.
		for (Item item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		for (Item item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// The index is the position in insertion order, not the order value, and one outside
		// 0..size()-1 throws from the list.
		return mItems.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	/**
	 * An item that keeps what is set on it.
	 */
	private static class Item implements MenuItem {
		private final int mGroupId;
		private final int mItemId;
		/**
		 * Kept only to be returned; the list is never sorted by it.
		 */
		private final int mOrder;
		private CharSequence mTitle;
		private CharSequence mTitleCondensed;
		private Drawable mIcon;
		private Intent mIntent;
		private char mNumericShortcut;
		private char mAlphabeticShortcut;
		private boolean mCheckable;
		private boolean mChecked;
		/**
		 * Items start visible and enabled until a setter or a group call changes them.
		 */
		private boolean mVisible = true;
		private boolean mEnabled = true;
		private View mActionView;
		private ActionProvider mActionProvider;

		Item(int groupId, int itemId, int order, CharSequence title) {
			mGroupId = groupId;
			mItemId = itemId;
			mOrder = order;
			mTitle = title;
		}

		@Override public int getItemId() { return mItemId; }

		@Override public int getGroupId() { return mGroupId; }

		@Override public int getOrder() { return mOrder; }

		@Override public MenuItem setTitle(CharSequence title) { mTitle = title; return this; }

		@Override public MenuItem setTitle(int title) { return setTitle(ScarpedApp.getInstance().getString(title)); }

		@Override public CharSequence getTitle() { return mTitle; }

		@Override public MenuItem setTitleCondensed(CharSequence title) { mTitleCondensed = title; return this; }

		/**
		 * Without a condensed title the full title is returned.
		 */
		@Override public CharSequence getTitleCondensed() { return mTitleCondensed != null ? mTitleCondensed : mTitle; }

		@Override public MenuItem setIcon(Drawable icon) { mIcon = icon; return this; }

		/**
		 * Resource 0 clears the icon; any other id is loaded from the application's resources at
		 * once.
		 */
		@Override public MenuItem setIcon(int iconRes) { mIcon = iconRes == 0 ? null : ScarpedApp.getInstance().getResources().getDrawable(iconRes); return this; }

		@Override public Drawable getIcon() { return mIcon; }

		@Override public MenuItem setIntent(Intent intent) { mIntent = intent; return this; }

		@Override public Intent getIntent() { return mIntent; }

		@Override public MenuItem setShortcut(char numericChar, char alphaChar) { mNumericShortcut = numericChar; mAlphabeticShortcut = alphaChar; return this; }

		@Override public MenuItem setNumericShortcut(char numericChar) { mNumericShortcut = numericChar; return this; }

		@Override public char getNumericShortcut() { return mNumericShortcut; }

		@Override public MenuItem setAlphabeticShortcut(char alphaChar) { mAlphabeticShortcut = alphaChar; return this; }

		@Override public char getAlphabeticShortcut() { return mAlphabeticShortcut; }

		@Override public MenuItem setCheckable(boolean checkable) { mCheckable = checkable; return this; }

		@Override public boolean isCheckable() { return mCheckable; }

		@Override public MenuItem setChecked(boolean checked) { mChecked = checked; return this; }

		@Override public boolean isChecked() { return mChecked; }

		@Override public MenuItem setVisible(boolean visible) { mVisible = visible; return this; }

		@Override public boolean isVisible() { return mVisible; }

		@Override public MenuItem setEnabled(boolean enabled) { mEnabled = enabled; return this; }

		@Override public boolean isEnabled() { return mEnabled; }

		@Override public boolean hasSubMenu() { return false; }

		@Override public SubMenu getSubMenu() { return null; }

		/**
		 * The listener is not stored, so no click ever reaches it.
		 */
		@Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { return this; }

		@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }

		@Override public void setShowAsAction(int actionEnum) { }

		@Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }

		@Override public MenuItem setActionView(View view) { mActionView = view; return this; }

		/**
		 * The layout id is ignored and any action view set before stays.
		 */
		@Override public MenuItem setActionView(int resId) { return this; }

		@Override public View getActionView() { return mActionView; }

		@Override public MenuItem setActionProvider(ActionProvider actionProvider) { mActionProvider = actionProvider; return this; }

		@Override public ActionProvider getActionProvider() { return mActionProvider; }

		@Override public boolean expandActionView() { return false; }

		@Override public boolean collapseActionView() { return false; }

		@Override public boolean isActionViewExpanded() { return false; }

		@Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
	}
}
