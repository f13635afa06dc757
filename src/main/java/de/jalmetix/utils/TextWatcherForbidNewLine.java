package de.jalmetix.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a text field on one line: typed or pasted line breaks are removed.
 */
public class TextWatcherForbidNewLine implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (i >= s.length()) {
				continue;
			}
			char c = s.charAt(i);
			if (c == '\n' || c == '\r') {
				s.delete(i, i + 1);
			}
		}
	}
}
