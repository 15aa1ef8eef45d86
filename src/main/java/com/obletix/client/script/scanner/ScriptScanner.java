package com.obletix.client.script.scanner;

import com.obletix.client.script.scanner.lex.ScriptLexeme;

/**
 * Scanner for script source code.
 * 
 */
public interface ScriptScanner {
    /**
     * Scan next lexeme from the source string.
     * 
     * @return Next lexeme. Null if we have reached the end of the source code.
     */
    ScriptLexeme scan();

    /**
     * Scans forward to the next
     * {@link com.obletix.client.script.scanner.lex.ScriptLexType#ExpressionBegin}
     * lexeme. Any text in front of it is returned first as a text lexeme.
     * 
     * @return Preceding text lexeme, the expression start lexeme, or null if no
     *         expression start is found until the end of the script.
     */
    ScriptLexeme findExpressionBegin();

    /**
     * Returns scripts source as string. Start index and end index are limiting
     * values. Start index must be less than the end index.
     * 
     * @param startIndex
     *            Lower limit of the source string.
     * @param endIndex
     *            Upper limit of the source string.
     * @return Script souce code as string between given limits.
     */
    String getSource(int startIndex, int endIndex);

    /**
     * Returns the rest of the script as a single text lexeme.
     * 
     * @return Next lexeme.
     */
    ScriptLexeme close();

    /**
     * Returns the next position to scan in the source code.
     * 
     * @return Index of source code string.
     */
    int getIndex();

    /**
     * Force setting next position to scan in the source code.
     * 
     * @param index
     *            New index to use.
     */
    void setIndex(int index);

    /**
     * Returns the length of the source code string.
     * 
     * @return Length of the source code string.
     */
    int getLength();

    /**
     * Returns if we have reached the end of the source code.
     * 
     * @return true of the end, false otherwise.
     */
    boolean isEOF();
}
