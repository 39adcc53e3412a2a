/*
 * Shows HTML in a TextView. It strips the plain opening and closing forms of every default tag
 * other than b and i, then converts the rest with Html.fromHtml and an HtmlTagHandler. It also
 * installs LocalLinkMovementMethod so links can be tapped.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Arrays;

public class HtmlTextView extends TextView
{
//    HtmlTextView

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public HtmlTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HtmlTextView(Context context)
    {
        super(context);
    }

    public void setHtmlFromString(String html)
    {
        setText(Html.fromHtml(removeUnsupportedDefaultTags(html), null, new HtmlTagHandler()));
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

//    HtmlTextView

    public final static String TAG = "HtmlTextView";
    protected static final String[] DEFAULT_HTML_TAGS = new String[]{"p", "div", "b", "i", "strong", "em", "u", "tt","dfn", "sub", "sup", "blockquote", "cite", "big", "small"};
    protected static final String[] SUPPORTED_HTML_TAGS = new String[]{"b", "i"};

    /**
     * Only the exact <tag> and </tag> forms are removed; a tag with attributes, such as <p
     * class=x>, is left for fromHtml. For example, <p>Hi <b>there</b></p> becomes Hi <b>there</b>.
     * A null html throws NullPointerException.
     */
    protected String removeUnsupportedDefaultTags(String html)
    {
        for(String tag : DEFAULT_HTML_TAGS)
            if(!Arrays.asList(SUPPORTED_HTML_TAGS).contains(tag))
            {
                String tagStart = "<" + tag + ">";
                html = html.replaceAll(tagStart, "");
                String tagEnd = "</" + tag + ">";
                html = html.replaceAll(tagEnd, "");
            }

        return html;
    }
}
