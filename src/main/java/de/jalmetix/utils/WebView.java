/*
 * Platform WebView subclass that takes input focus when touched and always reports itself as a
 * text editor, so fields in the loaded page can get the soft keyboard. The constructors only
 * forward to the platform ones.
 */
package de.jalmetix.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

// Custom Webview
public class WebView extends android.webkit.WebView
{

  public WebView(Context context)
    {
      super(context);
    }

    public WebView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
      super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument platform constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
      super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      // Focus is requested on press and on release if the view lacks it. The event still goes to
      // the platform handler afterwards, so scrolling and link clicks keep working.
      switch (event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!this.hasFocus())
              {
                this.requestFocus();
              }
            break;
        }
      return super.onTouchEvent(event);
    }

    /**
     * Always reports a text editor so that the soft keyboard (IME) is shown
     * for input fields inside the loaded page.
     *
     * @return boolean
     */
    @Override
    public boolean onCheckIsTextEditor()
    {
      return true;
    }
}
