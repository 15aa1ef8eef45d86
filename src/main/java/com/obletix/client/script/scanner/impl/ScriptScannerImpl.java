/*
 * Splits script source into lexemes with a character state machine. scan produces expression
 * tokens, text and whitespace, while findExpressionBegin skips ahead to the next `{` or `${` and
 * returns the text before it. Both methods read from the shared `index`, which moves only when a
 * lexeme is made: createLexeme adds the length of the emitted value, and a closed quoted string
 * sets it just past its closing quote. A text run that meets a delimiter is returned without that
 * delimiter, so the next call starts on the delimiter. setIndex lets a caller rewind or skip
 * ahead, and getSource reads raw slices without moving the position.
 */
package com.obletix.client.script.scanner.impl;

import com.obletix.client.script.scanner.ScriptScanner;
import com.obletix.client.script.scanner.lex.ScriptLexType;
import com.obletix.client.script.scanner.lex.ScriptLexeme;
import com.obletix.client.script.scanner.lex.SimpleLexeme;
import com.obletix.client.script.scanner.lex.StringLexeme;
import com.obletix.client.utils.StringUtils;

public class ScriptScannerImpl implements ScriptScanner {

    /**
     * States of the scan loop; findExpressionBegin uses only Initial and DollarExpression, and any
     * other state there throws.
     */
    enum State {
        DollarExpression, 
        QuotedString, 
        Identifier, 
        EscapedQuote, 
        Initial, Number
        
    }

    final String script;

    final char[] chars;

    /**
     * Start of the next lexeme. Neither scan nor findExpressionBegin advances it while looping; it
     * changes only through createLexeme, createStringLexeme, the reset after a closing quote, or
     * setIndex.
     */
    int index;

    public ScriptScannerImpl(String script) {
        this.script = script;
        this.index = 0;
        // A null script leaves chars null, which isEOF treats as end of input, so scan,
        // findExpressionBegin and close return null.
        this.chars = script != null ? script.toCharArray() : null;
    }

    /**
     * ASCII letters only; other letters, such as accented ones, fall into the Initial catch-all
     * and become part of a text lexeme.
     */
    final static boolean isAlpha(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    final static boolean isNumber(char ch) {
        return (ch >= '0' && ch <= '9');
    }

    final static boolean isAlphaNum(char ch) {
        return isAlpha(ch) || isNumber(ch);
    }

    /**
     * Whitespace here is space, carriage return, newline and tab; other Unicode spaces are
     * collected as text.
     */
    final static boolean isWS(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    /**
     * Returns one lexeme starting at index. For example, on `a.b` it returns Id `a`, because the
     * dot stops the identifier without being consumed. It then returns Dot, and then Id `b` from
     * the end-of-input switch.
     */
    public ScriptLexeme scan() {
        if (isEOF()) {
            // End of parse input
            return null;
        }
        State state = State.Initial;
        StringBuilder value = new StringBuilder();
        for (int i = index; i < chars.length; i++) {
            final char ch = chars[i];
            switch (state) {
            // A letter or underscore started this run. A delimiter ends it as Id, while any other
            // character, such as `-` in `a-b`, turns the whole run into text that continues in
            // Initial.
            case Identifier:
                if (isAlphaNum(ch) || ch == '_') {
                    value.append(ch);
                    break;
                } else if (isWS(ch) || ch == '.' || ch == '}' || ch == '{'
                        || ch == '(' || ch == ')' || ch == ']' || ch == '['
                        || ch == ',') {
                    return createLexeme(ScriptLexType.Id, value, index);
                } else {
                    value.append(ch);
                    state = State.Initial;
                    break;
                }
            // Digits only; a decimal point is a delimiter, so `3.5` scans as Number `3`, Dot,
            // Number `5`.
            case Number:
                if (isNumber(ch)){
                    value.append(ch);
                    break;
                } else if (isWS(ch) || ch == '.' || ch == '}' || ch == '{'
                        || ch == '(' || ch == ')' || ch == ']' || ch == '['
                        || ch == ',') {
                    return createLexeme(ScriptLexType.Number, value, index);
                } else {
                    value.append(ch);
                    state = State.Initial;
                    break;
                }
            // value.charAt(0) holds the opening quote, so only the same quote character closes the
            // string; the other kind of quote is kept as content.
            case QuotedString:
                if (value.charAt(0) == ch) {
                    // End of the string; the scan goes on after the closing quote, as an escaped
                    // backslash also dropped a character from the value.
                    value.append(ch);
                    // The lexeme keeps the index of the opening quote as its start, and its value
                    // is the content without quotes.
                    final ScriptLexeme stringLexeme = createStringLexeme(value, index);
                    index = i + 1;
                    return stringLexeme;
                } else if (ch == '\\') {
                    // The backslash itself is not appended; EscapedQuote decides what the next
                    // character becomes.
                    state = State.EscapedQuote;
                    break;
                } else {
                    value.append(ch);
                    break;
                }
            // Either no run is typed yet, or an identifier or number run has turned into text;
            // letters and digits start a typed run only while value is empty.
            case Initial:
                if (isAlpha(ch) || ch == '_') {
                    if (value.length() > 0) {
                        value.append(ch);
                    } else {
                        value.append(ch);
                        state = State.Identifier;
                    }
                    break;
                } else if (isNumber(ch)) {
                    if (value.length() > 0) {
                        value.append(ch);
                    } else {
                        value.append(ch);
                        state = State.Number;
                    }
                    break;
                } else if (ch == '"') {
                    // A quote first ends any pending text, and the quote is rescanned on the next
                    // call because index advanced only by the length of that text.
                    if (value.length() > 0) {
                        // End text
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    state = State.QuotedString;
                    break;
                } else if (ch == '\'') {
                    if (value.length() > 0) {
                        // End text
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    // A single quote opens a string the same way, and only another single quote
                    // closes it.
                    value.append(ch);
                    state = State.QuotedString;
                    break;
                } else if (ch == '.') {
                    // The single-character tokens below share one pattern. Pending text is flushed
                    // without consuming the character; otherwise the character is emitted as its
                    // own lexeme, and createLexeme advances index by one.
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.Dot, value, index);
                } else if (ch == ',') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.Comma, value, index);
                } else if (ch == '{') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.ExpressionBegin, value,
                            index);
                } else if (ch == '}') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.ExpressionEnd, value,
                            index);
                } else if (ch == '(') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.ParenthesesLeft, value,
                            index);
                } else if (ch == ')') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.ParenthesesRight, value,
                            index);
                } else if (ch == '$') {
                    // A `$` flushes pending text and then waits for the next character: `${`
                    // becomes ExpressionBegin, and anything else leaves the `$` as text.
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    state = State.DollarExpression;
                    break;
                } else if (ch == '[') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.BracketLeft, value, index);
                } else if (ch == ']') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.BracketRight, value,
                            index);
                } else if (isWS(ch)) {
                    // Consecutive whitespace is gathered while the collected value counts as blank
                    // and is returned once the next character is not whitespace. So `a  b` gives
                    // Id `a`, one two-character lexeme that createLexeme retypes as WhiteSpace,
                    // then Id `b`.
                    if (StringUtils.isBlank(value.toString())) {
                        value.append(ch);
                        if (i + 1 < chars.length && isWS(chars[i + 1])) {
                            break;
                        } else {
                            return createLexeme(ScriptLexType.Text, value, index);
                        }
                    } else {
                        // Whitespace after non-blank text ends that text and is left for the next
                        // call.
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                } else {
                    // Any other character, such as an operator, accumulates into a text run.
                    value.append(ch);
                    break;
                }
            case DollarExpression:
                if (ch == '{') {
                    value.append(ch);
                    return createLexeme(ScriptLexType.ExpressionBegin, value,
                            index);
                } else {
                    value.append(ch);
                    state = State.Initial;
                    break;
                }
            case EscapedQuote:
                // A doubled backslash keeps one backslash and ends the escape; there is no break
                // here, so control falls into default.
                if (ch == '\\') {
                    value.append('\\');
                    state = State.QuotedString;
                } else {
                    // A backslash before the string's own quote is dropped, so `\"` yields a
                    // quote. Before any other character, such as `\n`, both characters are kept.
                    if (value.charAt(0) != ch) {
                        value.append('\\');
                    }
                    value.append(ch);
                    state = State.QuotedString;
                    break;
                }
            default:
                break;
            }
        }

        // Create the final lexeme from what remains
        switch (state) {
        // The input ran out. A pending identifier or number keeps its type, and everything else
        // becomes text, including an unterminated quoted string or a lone trailing `$`.
        case Identifier:
            return createLexeme(ScriptLexType.Id, value, index);
        case Number:
            return createLexeme(ScriptLexType.Number, value, index);
        default:
            return createLexeme(ScriptLexType.Text, value, index);
        }

    }

    /**
     * Unlike scan, only braces and `${` matter here, and every other character, quotes included,
     * is copied into text. For `ab${x`, the first call returns Text `ab` and moves index to the
     * `$`; the next call returns ExpressionBegin `${`.
     */
    public ScriptLexeme findExpressionBegin() {
        if (isEOF()) {
            // End of parse input
            return null;
        }
        State state = State.Initial;
        StringBuilder value = new StringBuilder();
        for (int i = index; i < chars.length; i++) {
            final char ch = chars[i];
            switch (state) {
            case Initial:
                if (ch == '{') {
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append(ch);
                    return createLexeme(ScriptLexType.ExpressionBegin, value,
                            index);
                } else if (ch == '$') {
                    // Check if next is the start of a script expression
                    state = State.DollarExpression;
                    break;
                } else {
                    value.append(ch);
                }
                break;
            case DollarExpression:
                if (ch == '{') {
                    // Pending text is returned without the `$`, so index stops on the `$` and the
                    // next call meets `${` again.
                    if (value.length() > 0) {
                        return createLexeme(ScriptLexType.Text, value, index);
                    }
                    value.append('$');
                    value.append(ch);
                    return createLexeme(ScriptLexType.ExpressionBegin, value,
                            index);
                } else {
                    // The '$' was plain text, keep it
                    value.append('$');
                    // A `$` followed by another `$` is stored as plain text. So `$${` returns Text
                    // `$$` first and then ExpressionBegin `{`.
                    value.append(ch);
                    state = State.Initial;
                    break;
                }
            default:
                // Only Initial and DollarExpression are ever entered in this method.
                throw new IllegalStateException();
            }
        }
        // Reaching the end without a brace returns null and leaves index unchanged, so the
        // collected text is not consumed; close can return it afterwards.
        return null;
    }

    /**
     * Every lexeme except a quoted string passes through here. Text that StringUtils.isBlank
     * accepts is retyped as WhiteSpace, and index grows by the length of the value, which is why
     * callers flush text before appending the character that ended it.
     */
    final ScriptLexeme createLexeme(final ScriptLexType type,
            final StringBuilder value, final int startIndex) {
        ScriptLexeme lex = null;
        String stringValue = value.toString();
        if (ScriptLexType.Text.equals(type)
                && StringUtils.isBlank(stringValue)) {
            lex = new SimpleLexeme(ScriptLexType.WhiteSpace, startIndex, stringValue);
        } else {
            lex = new SimpleLexeme(type, startIndex, stringValue);
        }
        this.index += stringValue.length();
        return lex;
    }

    /**
     * Strips the enclosing quotes, so `""` gives an empty value and `"a"` gives `a`, and keeps the
     * quote character on the lexeme.
     */
    final ScriptLexeme createStringLexeme(final StringBuilder value,
            final int startIndex) {
        final String quotedString = value.toString();
        String stringValue = "";
        if (quotedString.length() > 2) {
            stringValue = quotedString.substring(1, quotedString.length() - 1);
        }
        StringLexeme lex = new StringLexeme(stringValue, startIndex, quotedString.charAt(0));

        // Escaped quotes lost their backslash, so count them into the index
        for (int i = stringValue.indexOf(lex.getQuote()); i != -1; i = stringValue.indexOf(
                lex.getQuote(), i + 1)) {
            this.index++;
        }
        // Example: the source `"a\"b"` is six characters, but the value `"a"b"` is five; the one
        // quote inside `a"b` adds one, giving six.
        this.index += quotedString.length();
        return lex;
    }

    /**
     * Also true for an empty script, so scan and close return null before any lexeme is made.
     */
    public final boolean isEOF() {
        return chars == null || chars.length == 0 || index >= chars.length;
    }

    /**
     * Takes everything from index to the end, which after a null from findExpressionBegin is the
     * trailing text. Afterwards index equals the length and isEOF turns true.
     */
    public ScriptLexeme close() {
        if (isEOF()) {
            return null;
        } else {
            StringBuilder value = new StringBuilder();
            value.append(chars, index, (chars.length - index));
            return createLexeme(ScriptLexType.Text, value, index);
        }
    }

    /**
     * Returns null for an empty or out-of-range span rather than throwing, and does not move
     * index. For the source `abc`, getSource(1, 3) gives `bc`.
     */
    public String getSource(int startIndex, int endIndex) {
        if (startIndex >= 0 && endIndex > 0 && startIndex < endIndex
                && startIndex < chars.length && endIndex <= chars.length) {
            return String.copyValueOf(chars, startIndex, endIndex - startIndex);
        } else {
            return null;
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * No bounds check: any index at or beyond the length makes isEOF true, so setting one also
     * ends scanning.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Zero when the script was null.
     */
    public int getLength() {
        return this.chars != null ? this.chars.length : 0;
    }
}
