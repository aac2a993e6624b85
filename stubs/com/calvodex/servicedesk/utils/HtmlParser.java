// Stand-in for the help desk's HTML parser: the plain text of an HTML fragment.
package com.calvodex.servicedesk.utils;

public class HtmlParser {

    private static final HtmlParser INSTANCE = new HtmlParser();

    public static HtmlParser getInstance() {
        return INSTANCE;
    }

    /**
     * Line breaks for br, p and div ends, tags dropped, the common entities decoded.
     */
    public String getPlainTextFromHtml(String html) {
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }
}
