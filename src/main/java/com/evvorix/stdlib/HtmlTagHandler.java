package com.evvorix.stdlib;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the list tags that Html.fromHtml leaves out: each item on its own line with a bullet.
 */
public class HtmlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Each item starts on a new line with a bullet. Nested lists get the same bullet and no
        // indent.
        if (tag.equalsIgnoreCase("li") && opening) {
            newLine(output);
            output.append("\u2022 ");
        } else if ((tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) && !opening) {
            newLine(output);
        }
    }

    /**
     * Adds a break only when the text does not already end with one, so empty output or a list
     * closing after an item gets no blank line.
     */
    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
