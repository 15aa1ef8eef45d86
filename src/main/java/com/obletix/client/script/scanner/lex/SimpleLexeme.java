/*
 * Immutable lexeme holding a type, a start index in the source and an optional text value; the
 * scanner builds one for every token except quoted strings.
 */
package com.obletix.client.script.scanner.lex;

public final class SimpleLexeme implements ScriptLexeme {
    final ScriptLexType type;
    final String value;
    final int index;

    /**
     * Leaves value null, for lexeme types that carry no text.
     */
    public SimpleLexeme(ScriptLexType type, int index) {
        this(type, index, null);
    }

    public SimpleLexeme(ScriptLexType type, int index, String value) {
        this.type = type;
        this.index = index;
        this.value = value;
    }

    public ScriptLexType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public String toString() {
        return getClass().getSimpleName() + "[type: " + type + ", value: '"
                + value + "', index: '" + index + "']";
    }
}
