/*
 * Parsed script token with a type, a mutable value, child tokens and source text.
 */
package com.obletix.client.script.parser.token;

import java.util.List;

public interface ScriptToken
{

  ScriptTokenType getType();

  String getValue();

  void setValue(String value);

  List<ScriptToken> getChildren();

  String getSource();
}
