// Stand-in for rarepebble ColorPreference (com.rarepebble.colorpicker), which no registry serves.
// An android.preference.Preference that keeps and persists an ARGB colour (int), shows it as a swatch,
// and on a click asks for a new colour as #RRGGBB or #AARRGGBB text.
package com.rarepebble.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Clicking opens only a text field, not the graphical colour picker of the rarepebble library, and
 * text that Color.parseColor rejects is dropped without any message.
 */
public class ColorPreference extends Preference {
    private Integer defaultColor;

    public ColorPreference(Context context) {
        this(context, null);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        return value == null ? null : Color.parseColor(value);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            defaultColor = (Integer) defaultValue;
        }
        if (!restorePersistedValue && defaultColor != null) {
            persistInt(defaultColor);
        }
    }

    public Integer getColor() {
        if (getSharedPreferences() == null || !getSharedPreferences().contains(getKey())) {
            return defaultColor;
        }
        return getPersistedInt(Color.GRAY);
    }

    public void setColor(Integer color) {
        if (color == null) {
            getEditor().remove(getKey()).commit();
        } else {
            persistInt(color);
        }
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            widgetFrame.removeAllViews();
            View swatch = new View(getContext());
            int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            Integer color = getColor();
            swatch.setBackgroundColor(color == null ? Color.TRANSPARENT : color);
            widgetFrame.addView(swatch, new ViewGroup.LayoutParams(size, size));
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        Integer color = getColor();
        if (color != null) {
            input.setText(String.format("#%08X", color));
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int picked;
                        try {
                            picked = Color.parseColor(input.getText().toString().trim());
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        if (callChangeListener(picked)) {
                            setColor(picked);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
