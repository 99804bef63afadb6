package com.app.inboxhr;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.EditText;

/**
 * Edit field that wraps text over several lines while the keyboard keeps showing its action key
 * instead of Enter. Newlines are stripped on every edit.
 */
public class EditTextImeMultiline extends EditText {

    public EditTextImeMultiline(Context context) {
        super(context);
        setupMultiline(); //this constructor will be called from code
    }

    public EditTextImeMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMultiline(); //this constructor will be called from XML without style
    }

    public EditTextImeMultiline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMultiline(); //this constructor will be called from XML with a defined style
    }



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextImeMultiline(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupMultiline(); // this constructor will be called from XML with styleable override
    }

    public void setupMultiline() {

        this.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // perform delete of newlines
                int i = s.length();
                // Scans from the end, so removing a character never shifts positions still to be
                // visited. Each replace re-enters this watcher, which then finds fewer newlines.
                while (i > 0 && i <= s.length()) {
                    String x = s.subSequence(i-1, i).toString();
                    if ( x.equals("\n") ) {
                        s.replace(i-1, i, "");
                    }
                    i--;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });

        // Single-line mode gives the keyboard an action key. Turning horizontal scrolling off lets
        // the text wrap anyway.
        this.setSingleLine();
        this.setHorizontallyScrolling(false);

        // Increase line count accordingly
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                // After each layout, the line count is set to the number of wrapped lines, so the
                // field grows with its text.
                setLines(getLineCount());
            }

        });


    }
}
