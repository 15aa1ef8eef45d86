/*
 * Splits a slash-delimited expression such as "/pattern/flags" into pattern text and a flag
 * string. Problems are added to errors instead of being thrown, so a result always comes back.
 * Input without a leading slash is taken whole as the pattern with flag g, and flags are kept only
 * if they appear in FLAGS.
 */
package com.obletix.client.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegularExpression {

    private static final char FLAG_GLOBAL = 'g';
    private static final char FLAG_IGNORE_CASE = 'i';
    private static final char FLAG_MULTILINE = 'm';
    private static final char FLAG_UNICODE = 'u';
    private static final char FLAG_STICKY = 'y';
    /**
     * Flags are emitted in this order whatever order the input uses, so "ig" becomes "gi".
     */
    private static final List<Character> FLAGS = Arrays.asList(FLAG_GLOBAL, FLAG_IGNORE_CASE, FLAG_MULTILINE, FLAG_UNICODE, FLAG_STICKY);

    public final String flags;
    public final String regex;
    public final ArrayList<String> errors;

    private RegularExpression(String regex, String flags, ArrayList<String> errors) {
        this.regex = regex;
        this.flags = flags;
        this.errors = errors;
    }

    public static RegularExpression parse(String regex) {
        ArrayList<String> errors = new ArrayList<>();

        // Example: "abc" gives regex "abc", flags "g" and no errors.
        if (!regex.startsWith("/")) {
            return new RegularExpression(regex, String.valueOf(FLAG_GLOBAL), errors);
        }

        String withoutLeadingSlash = regex.substring(1);
        // Using the last slash keeps inner slashes in the pattern: "/a/b/i" gives regex "a/b" and
        // flags "i".
        int indexOfLastSlash = withoutLeadingSlash.lastIndexOf('/');

        // Example: "/abc" gives regex "abc", flags "g" and one error; "/" alone gives an empty
        // regex and the same error.
        if (indexOfLastSlash == -1) {
            errors.add("Invalid regular expression, missing trailing '/'.");
            return new RegularExpression(withoutLeadingSlash, String.valueOf(FLAG_GLOBAL), errors);
        }

        // Only an empty flag part defaults to g; "/x/i" gets flags "i" with no g.
        String flags = indexOfLastSlash == withoutLeadingSlash.length() - 1 ? String.valueOf(FLAG_GLOBAL) : parseFlags(withoutLeadingSlash.substring(indexOfLastSlash + 1), errors);
        String regexWithoutFlags = withoutLeadingSlash.substring(0, indexOfLastSlash);
        return new RegularExpression(regexWithoutFlags, flags, errors);
    }

    private static String parseFlags(String flagSequence, ArrayList<String> errors) {
        List<Character> sanitizedFlags = new ArrayList<>(flagSequence.length());
        List<Character> originalFlags = ListUtils.split(flagSequence);
        for (Character flag : FLAGS) {
            if (originalFlags.contains(flag)) {
                sanitizedFlags.add(flag);
                // remove(Object) drops one occurrence, so a repeated flag such as "gg" leaves one
                // g behind and is reported below.
                originalFlags.remove(flag);
            }
        }
        if (!originalFlags.isEmpty()) {
            // Lists every character not taken, covering both unknown and repeated flags; the
            // sanitized flags are still returned.
            errors.add("The following flags are not supported or duplicated: '" + StringUtils.joiner(originalFlags).joinWith(",") + "'.");
        }
        return StringUtils.joiner(sanitizedFlags).joinWith("");
    }

}
