/*
 * A TextView that renders HTML and can pass touches that miss every link on to its parent views.
 * setTextViewHTML turns the HTML into spans. When LinkTouchMovementMethod is this view's movement
 * method, it finds the ClickableSpan under a touch, selects the span on press and fires it on
 * release. It also raises linkClicked on the view, and onTouchEvent reads that flag after the
 * movement method has run. With suppressTouch set, the view reports a touch as handled only if it
 * landed on a link.
 */
package com.app.inboxhr;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    protected HtmlTextView() {
        super(null);
    }

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean suppressTouch;
    boolean linkClicked;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Reset before super runs, because super hands the event to the movement method, which is
        // the only code here that sets the flag to true.
        linkClicked = false;
        boolean handled = super.onTouchEvent(e);
        // With suppressTouch set, a touch that misses every link returns false, so the parent can
        // handle it even if super consumed it.
        if (suppressTouch){
            return linkClicked;
        }
        return handled;
    }

    public void setTextViewHTML(String html)
    {
        // Html.fromHtml turns tags such as anchors into spans; anchors become URLSpans, which are
        // ClickableSpans the movement method can find.
        Spanned sequence = Html.fromHtml(html);
        // The spans are copied into a mutable builder so the text is Spannable and Selection can
        // place and clear selection spans on it.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }

    public static class  LinkTouchMovementMethod extends LinkMovementMethod {
        /**
         * Created on the first getInstance call and shared after that, so one instance can serve
         * many views.
         */
        static LinkTouchMovementMethod lmm;

        public static LinkTouchMovementMethod getInstance() {
            if (lmm == null) {
                lmm = new LinkTouchMovementMethod();
            }
            return lmm;
        }

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only press and release are checked for links; moves and cancels go straight to Touch
            // at the end.
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch from view coordinates to layout coordinates. For example, a
                // touch at x=120 with 20 px of total left padding and scrollX 40 becomes x=140 in
                // the layout.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                // The character offset nearest the touch on that line; getSpans(off, off) then
                // returns the spans that cover that offset.
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // Only the first span found is used if several overlap.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On press the whole link is selected, which highlights it until the
                        // release or a touch off the link.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof  HtmlTextView){
                        HtmlTextView txt = (HtmlTextView) widget;
                        // Tells HtmlTextView.onTouchEvent that a link took this touch, which
                        // matters when suppressTouch is set.
                        txt.linkClicked = true;
                    }

                    return true;
                } else {
                    // A touch that misses clears any earlier link highlight and still lets Touch
                    // scroll the text, but it returns false whatever Touch reports.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
