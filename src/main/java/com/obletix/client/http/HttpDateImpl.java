/*
 * Parses a date string by trying the Apache HTTP date formats first and falling back to ISO 8601,
 * giving null for null or unparseable text.
 */
package com.obletix.client.http;

import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.obletix.client.net.http.HttpDate;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

import org.apache.http.client.utils.DateUtils;

public class HttpDateImpl implements HttpDate {

    @Override
    public Date valueOf(String text) {
        if (text == null) {
            return null;
        }
        try {

            Date date = DateUtils.parseDate(text);
            // DateUtils.parseDate returns null rather than throwing when no HTTP pattern matches,
            // which is what lets the ISO 8601 parser run next.
            if (date != null) {
                return date;
            }
            return ISO8601Utils.parse(text, new ParsePosition(0));

        } catch (ParseException e) {
            return null;
        }
    }

}
