/*
 * When a finger lifts, the touch point is mapped to a text offset, and the URL of the first
 * URLSpan there goes to the listener. If the listener returns true, the event is consumed.
 * Otherwise the default link handling runs.
 */
package vlib;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class WsmLinkMovementMethod extends LinkMovementMethod {
    OnLinkClickedListner listner;
    public WsmLinkMovementMethod(OnLinkClickedListner listner){
        this.listner = listner;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. With x = 50, left padding 16 and scrollX 0, x becomes 34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            try {
                // An exception here is printed, and the event then falls through to the default
                // handling.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if(link.length!=0) {
                    String url = link[0].getURL();
                    boolean consumed = listner.onLinkClicked(url);
                    if (consumed)
                        return true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(widget,buffer,event);
    }

    public interface OnLinkClickedListner{
        boolean onLinkClicked(String url);
    }
}
