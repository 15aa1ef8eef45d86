package com.obletix.client.html;

/**
 * HTML helpers.
 */
public interface HtmlKit {
    /**
     * Escapes text so that it can be placed in HTML markup.
     */
    String escape(String text);
}
