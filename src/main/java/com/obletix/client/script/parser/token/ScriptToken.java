/*
 * A parsed script token: its type, a value that can be changed, child tokens, and its position and
 * text in the source.
 */
package com.obletix.client.script.parser.token;

import java.util.List;

public interface ScriptToken
{
    ScriptTokenType getType();

    String getValue();

    void setValue( String value );

    List<ScriptToken> getChildren();

    int getSourceIndex();

    String getSource();

}
