/*
 * Html.TagHandler that Html.fromHtml calls for tags it does not recognise. It turns the text
 * between an opening and closing tag whose name starts with "tag" into a coloured, underlined
 * ClickableSpan. That span reports the caller's position and the number after "tag".
 */
package com.zenraren.aperider.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zenraren.aperider.R;

import org.xml.sax.XMLReader;

/**
 * 把 Html 文本中的 &lt;tag0&gt;…&lt;/tag0&gt;、&lt;tag1&gt;… 变成可点击的文字，点击时回调 tagClick(view, position, 标签序号)
 */
public class MyTagHandler implements Html.TagHandler {

    public interface TagClickCallback {
        void tagClick(View view, int position, int tagIndex);
    }

    private Context context;
    private TagClickCallback callback;
    /**
     * Caller-supplied value, returned unchanged with every click.
     */
    private int position;
    /**
     * Output offset where the last opening tag began; it is a single field, so tags must not nest.
     */
    private int start;

    public MyTagHandler(Context context, TagClickCallback callback, int position) {
        this.context = context;
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The prefix test is case-insensitive; other unrecognised tags are skipped and their text
        // stays plain.
        if (!tag.toLowerCase().startsWith("tag")) {
            return;
        }
        if (opening) {
            start = output.length();
        } else {
            // The digits after the first three characters become the index: "tag12" gives 12.
            final int tagIndex = Integer.parseInt(tag.substring(3));
            // The span runs from the recorded start to the current end, which is exactly the tag's
            // inner text. Clicks reach onClick only if the TextView uses a movement method such as
            // LinkMovementMethod.
            output.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    callback.tagClick(widget, position, tagIndex);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(context, R.color.main_colors));
                    ds.setUnderlineText(true);
                }
            }, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
