/*
 * Kinds of lexeme the scanner produces; quoted strings report QuotedString through StringLexeme.
 */
package com.obletix.client.script.scanner.lex;

/**
 * All possible lexeme types.
 * 
 */
public enum ScriptLexType {
    QuotedString, 
    Id, Dot, ExpressionBegin, ExpressionEnd, 
    Text, WhiteSpace, ParenthesesLeft, ParenthesesRight, BracketLeft, BracketRight, Comma, Number;
}
