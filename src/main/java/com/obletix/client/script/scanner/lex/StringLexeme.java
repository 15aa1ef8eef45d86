/*
 * Immutable quoted-string lexeme whose type is always QuotedString. value holds the content
 * without the enclosing quotes, and quote records which character opened the string.
 */
package com.obletix.client.script.scanner.lex;

public final class StringLexeme implements ScriptLexeme {
    final String value;
    /**
     * Null when the two-argument constructor is used; createStringLexeme always sets it from the
     * opening character.
     */
    final Character quote;
    final int index;

    public StringLexeme(String value, int index) {
        this(value, index, null);
    }

    public StringLexeme(String value, int index, Character quote) {
        this.value = value;
        this.index = index;
        this.quote = quote;
    }

    public String getValue() {
        return value;
    }
    
    public Character getQuote() {
        return quote;
    }
    
    public ScriptLexType getType() {
        return ScriptLexType.QuotedString;
    }

    public int getIndex() {
        return index;
    }
    
    public String toString() {
        return getClass().getSimpleName() + "[type: " + getType() + ", value: '"
                + value + "', index: '" + index + "']";
    }
}
