/*
 * Static string helpers: blank checks, null-tolerant trimming and padding, snake-case to
 * camel-case conversion, UTF-8 length counting, truncation, a %s-only formatter and a joiner.
 * trim(String, Character...) builds its patterns with format and its character list with Sequence
 * and joiner, and the snake-case converters depend on that trim. Joiner wraps a single-use
 * iterator that turns each part into a string only while joinWith runs.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Function;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StringUtils {

    private static final String FORMAT_PLACEHOLDER = "%s";

    /**
     * True for null, empty, or only characters that String.trim removes (code points up to
     * U+0020).
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * A null container returns false before the blank check, so (null, null) is false while
     * ("abc", null) is true. Both sides are lowercased with the default locale.
     */
    public static boolean containsIgnoringCase(String container, String contained) {
        if (container == null) {
            return false;
        }
        if (isBlank(contained)) {
            return true;
        }
        return container.toLowerCase().contains(contained.toLowerCase());
    }

    /**
     * Outer underscores are stripped first: "_foo_bar_" becomes "foo_bar", then "fooBar".
     */
    public static String lowerSnakeCaseToCamelCase(String input) {
        return snakeCaseToCamelCase(trim(input, '_'));
    }

    /**
     * Lowercasing first means only letters after underscores end up upper: "FOO_BAR" becomes
     * "foo_bar", then "fooBar".
     */
    public static String upperSnakeCaseToCamelCase(String input) {
        return snakeCaseToCamelCase(trim(input, '_').toLowerCase());
    }

    /**
     * Removes the given characters from both ends of the input, using a regex character class.
     */
    public static String trim(String input, Character... characters) {
        // Blank input, including whitespace-only, returns an empty string.
        if (isBlank(input)) {
            return "";
        }

        // Null characters are dropped, and the rest are concatenated into the class.
        // trim("__a_b__", '_') uses "^[_]*" and "[_]*$" and gives "a_b".
        List<Character> charactersToTrim = Sequence.of(Arrays.asList(characters))
                .omitNulls().toList();

        String trimmable = joiner(charactersToTrim).joinWith("");
        return input
                .replaceAll(format("^[%s]*", trimmable), "")
                .replaceAll(format("[%s]*$", trimmable), "");
    }

    /**
     * Each pass replaces every occurrence of the first "_x" pair with uppercase x, then recurses
     * on the remaining underscores and finally lowers the first letter. "a_b_c" becomes "aB_c",
     * then "aBC".
     */
    private static String snakeCaseToCamelCase(String input) {
        if (!input.contains("_")) {
            return firstLower(input);
        }
        int indexOfUnderscore = input.indexOf('_');
        String toReplace = input.substring(indexOfUnderscore, indexOfUnderscore + 2);
        String replacement = toReplace.length() == 2 ? toReplace.substring(1).toUpperCase() : "";
        return snakeCaseToCamelCase(input.replaceAll(toReplace, replacement));
    }

    /**
     * Walks by code point, so a surrogate pair counts once as a single 4-byte character. For
     * "é€😀": U+00E9 gives 2, U+20AC gives 3, U+1F600 gives 4, total 9.
     */
    public static int getUTF8StringByteCount(@NotNull String str) {
        int n = str.length();
        int byteCount = 0;
        for (int i = 0; i < n; ) {
            int ch = str.codePointAt(i);
            i += Character.charCount(ch);
            if (ch < 0x80) {
                byteCount++;
            } else if (ch < 0x800) {
                byteCount += 2;
            } else if (ch < 0x10000) {
                byteCount += 3;
            } else if (ch < 0x200000) {
                byteCount += 4;
            } else if (ch < 0x4000000) {
                byteCount += 5;
            }
        }

        return byteCount;
    }

    /**
     * Blank input gives "". truncate("abcdefghij", 8) keeps "abcd" and appends "\n...", giving 8
     * characters.
     */
    public static String truncate(String description, int maxLength) {
        if (isBlank(description)) {
            return "";
        }
        if (description.length() > maxLength) {
            // The result is maxLength characters long including the 4-character "\n..." suffix;
            // maxLength below 4 makes substring throw.
            return description.substring(0, maxLength - 4).concat("\n...");
        }
        return description;
    }

    public static String firstUpper(String string) {
        return firstCasing(string, new Function<String, String>() {
            @Override
            public String apply(String s) {
                return s.toUpperCase();
            }
        });
    }

    public static String firstLower(String string) {
        return firstCasing(string, new Function<String, String>() {
            @Override
            public String apply(String s) {
                return s.toLowerCase();
            }
        });
    }

    /**
     * Only the first char changes case; null and blank strings come back as they were.
     */
    private static String firstCasing(String string, Function<String, String> caseTransformer) {
        if (!isBlank(string)) {
            return caseTransformer.apply(string.substring(0, 1)) + string.substring(1);
        }
        return string;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * False when every value is blank or none are given.
     */
    public static boolean oneNotBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return true;
            }
        }
        return false;
    }

    public static Maybe<String> firstNotBlank(String... strings) {
        return firstNotBlank(Arrays.asList(strings));
    }

    /**
     * Returns the first non-blank entry trimmed, so " a " yields "a".
     */
    public static Maybe<String> firstNotBlank(List<String> strings) {
        for (String s : strings) {
            if (!isBlank(s)) {
                return Maybe.of(s.trim());
            }
        }
        return Maybe.<String>empty();
    }

    /**
     * Throws when every input is null or none are given.
     */
    @Deprecated
    public static String firstNotNull(String... strings) {
        for (String string : strings) {
            if (string != null) {
                return string;
            }
        }
        throw new IllegalArgumentException("One input at least should be non-null");
    }

    /**
     * Removes the whole leading run of the char: trimLeft("000123", '0') gives "123". A blank
     * string is returned as is.
     */
    public static String trimLeft(String string, char charToTrim) {
        if (isBlank(string)) {
            return string;
        }
        return string.replaceFirst("^" + charToTrim + "+", "");
    }

    /**
     * Keeps null as null; when joined, StringBuilder.append then writes it as "null".
     */
    private static <T> Function<T, String> toStringFunction() {
        return new Function<T, String>() {
            @Override public String apply(T input) {
                if (input == null) {
                    return null;
                } else if (input instanceof String) {
                    return (String)input;
                } else {
                    return input.toString();
                }
            }
        };
    }

    /**
     * Parts are converted to strings lazily, one at a time, as joinWith reads them.
     */
    public static <T> Joiner joiner(List<T> parts) {
        return new Joiner(new AsStringIterator<>(parts.iterator(), StringUtils.<T>toStringFunction()));
    }

    @SafeVarargs
    public static <T> Joiner joiner(T... parts) {
        return new Joiner(new AsStringIterator<T>(Arrays.asList(parts).iterator(), toStringFunction()));
    }

    public static <T> Joiner joiner(Iterable<T> parts, Function<T, String> toString) {
        return new Joiner(new AsStringIterator<T>(parts.iterator(), toString));
    }

    public static String leftPad(String value, int length, char c) {
        return pad(value, length, c, false);
    }

    public static String rightPad(String value, int length, char c) {
        return pad(value, length, c, true);
    }

    /**
     * Null counts as "", and a value already at least length long is returned unchanged.
     * leftPad("7", 3, '0') gives "007".
     */
    private static String pad(String value, int length, char c, boolean shouldAppend) {
        if (value == null) {
            value = "";
        }
        if (value.length() >= length) {
            return value;
        }
        char[] padding = new char[length - value.length()];
        Arrays.fill(padding, c);
        return shouldAppend ? value + new String(padding) : new String(padding) + value;
    }

    /**
     * this is very naive implementation
     * placeholders can only be %s
     */
    public static String format(String source, Object... replacements) {
        // When Objects.isNullOrEmpty holds for the replacements, an empty array is used, so the
        // loop is skipped and any %s left in source throws below.
        if (Objects.isNullOrEmpty(replacements)) {
            replacements = new Object[0];
        }
        String result = source;
        // Each replacement fills the leftmost remaining %s: format("%s-%s", 1, 2) goes "1-%s",
        // then "1-2". More replacements than placeholders throws.
        for (Object replacement : replacements) {
            int indexOfPlaceholder = result.indexOf(FORMAT_PLACEHOLDER);
            if (indexOfPlaceholder == -1) {
                throw new IllegalArgumentException("Missing placeholder");
            }
            result = result.substring(0, indexOfPlaceholder) + replacement.toString() +
                    result.substring(indexOfPlaceholder + FORMAT_PLACEHOLDER.length());
        }
        if (result.contains(FORMAT_PLACEHOLDER)) {
            throw new IllegalArgumentException("At least one placeholder had no value, current state is " + result);
        }
        return result;
    }

    /**
     * addPrefixIfMissing("/", "a") gives "/a"; "/a" stays "/a".
     */
    public static String addPrefixIfMissing(String prefix, String input) {
        return input.startsWith(prefix) ? input : prefix + input;
    }

    public static class Joiner {

        private final Iterator<String> iterator;

        private Joiner(Iterator<String> iterator) {
            this.iterator = iterator;
        }

        /**
         * Consumes the iterator, so a second call on the same Joiner returns "". The separator
         * goes only between parts.
         */
        public String joinWith(String separator) {
            StringBuilder joined = new StringBuilder();
            if (iterator.hasNext()) {
                joined.append(iterator.next());
            }
            while (iterator.hasNext()) {
                joined.append(separator).append(iterator.next());
            }
            return joined.toString();
        }
    }

    private static class AsStringIterator<T> implements Iterator<String> {

        private final Iterator<T> wrappedIterator;
        private final Function<T, String> toString;

        AsStringIterator(Iterator<T> wrappedIterator, Function<T, String> toString) {
            this.wrappedIterator = wrappedIterator;
            this.toString = toString;
        }

        @Override
        public boolean hasNext() {
            return wrappedIterator.hasNext();
        }

        @Override
        public String next() {
            // The conversion function runs once per element, at the moment it is read.
            return toString.apply(wrappedIterator.next());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }
}
