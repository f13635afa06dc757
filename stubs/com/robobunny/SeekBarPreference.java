// Stand-in for the robobunny SeekBarPreference (com.robobunny), a one-class snippet never served by a registry.
// An android.preference.Preference with a slider between "min" and "max" (XML attributes, any namespace)
// that keeps and persists its int value.
package com.robobunny;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int minValue = 0;
    private int maxValue = 100;
    private int currentValue;
    private TextView valueText;

    /**
     * Only "min" and "max" are read here; the robobunny class also takes its units text and step
     * interval from attributes, which this one ignores.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("min".equals(attrs.getAttributeName(i))) {
                    minValue = attrs.getAttributeIntValue(i, minValue);
                } else if ("max".equals(attrs.getAttributeName(i))) {
                    maxValue = attrs.getAttributeIntValue(i, maxValue);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        currentValue = restorePersistedValue ? getPersistedInt(currentValue) : (defaultValue instanceof Integer ? (Integer) defaultValue : minValue);
        if (!restorePersistedValue) {
            persistInt(currentValue);
        }
    }

    public int getValue() {
        return currentValue;
    }

    public void setValue(int value) {
        value = Math.max(minValue, Math.min(maxValue, value));
        if (value != currentValue && callChangeListener(value)) {
            currentValue = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }
        widgetFrame.removeAllViews();
        LinearLayout row = new LinearLayout(getContext());
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = new TextView(getContext());
        valueText.setText(String.valueOf(currentValue));
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(valueText);
        widgetFrame.addView(row, new ViewGroup.LayoutParams((int) (200 * getContext().getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
        widgetFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueText != null) {
            valueText.setText(String.valueOf(progress + minValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setValue(seekBar.getProgress() + minValue);
    }
}
