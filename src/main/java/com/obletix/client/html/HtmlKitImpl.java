/*
 * Escapes text for HTML by handing it to the Commons Lang HTML 4 escaper.
 */
package com.obletix.client.html;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlKitImpl implements HtmlKit {

    @Override
    public String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
