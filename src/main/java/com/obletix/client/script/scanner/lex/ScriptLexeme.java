package com.obletix.client.script.scanner.lex;

/**
 * A scanned lexeme. Lexemes are scanned by
 * {@link com.obletix.client.script.scanner.ScriptScanner}.
 * 
 */
public interface ScriptLexeme {
    /**
     * Returns the type of lexeme
     * 
     * @return Type of lexeme.
     */
    ScriptLexType getType();

    /**
     * Returns the source code index value for the lexeme.
     * 
     * @return Index of the lexeme.
     */
    int getIndex();

    /**
     * Returns this lexeme's value as string if applicable to the type of
     * lexeme. Return set value or null depending on the type of the lexeme.
     * 
     * @return String value or null
     */
    String getValue();
}
