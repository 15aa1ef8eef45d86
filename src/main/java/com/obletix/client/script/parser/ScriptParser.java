package com.obletix.client.script.parser;

import com.obletix.client.script.parser.token.ScriptToken;

import java.util.List;

/**
 * Splits a script into text and expression tokens.
 */
public interface ScriptParser {

    /**
     * The tokens of the script, or null when it holds no expression.
     */
    List<ScriptToken> parse(String script);
}
