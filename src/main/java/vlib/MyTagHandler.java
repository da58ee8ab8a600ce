package vlib;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Renders the tags Html leaves to a TagHandler in article HTML: ul/ol/li as bullet or numbered
 * lines, and s/strike/del as strike-through.
 */
public class MyTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: 0 for ul, else the next number of the ol.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase(Locale.US)) {
            case "ul":
            case "ol":
                if (opening) {
                    lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
                } else if (!lists.isEmpty()) {
                    lists.pop();
                }
                newLine(output);
                break;
            case "li":
                newLine(output);
                if (opening) {
                    Integer n = lists.poll();
                    if (n != null && n > 0) {
                        output.append(String.valueOf(n)).append(". ");
                        lists.push(n + 1);
                    } else {
                        output.append("\u2022 ");
                        if (n != null) lists.push(n);
                    }
                }
                break;
            case "s":
            case "strike":
            case "del":
                int len = output.length();
                if (opening) {
                    output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
                } else {
                    StrikethroughSpan[] marks = output.getSpans(0, len, StrikethroughSpan.class);
                    for (int i = marks.length - 1; i >= 0; i--) {
                        if (output.getSpanFlags(marks[i]) != Spanned.SPAN_MARK_MARK) continue;
                        int start = output.getSpanStart(marks[i]);
                        output.removeSpan(marks[i]);
                        if (start < len) {
                            output.setSpan(new StrikethroughSpan(), start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                }
                break;
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
