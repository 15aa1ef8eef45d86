package com.obletix.client.script.parser.token;

/**
 * Kinds of parsed script tokens. Each documented constant names the source syntax it stands for.
 */
public enum ScriptTokenType
{
  /**
   * The token represents a reference to sibling or internal scope element. format: #[<uuid>]:<field_name>
   * optional: contain one child which is the INDEX token.
   */
  Reference,
  /**
   * The token represents a text for escaped string which can contain SCRIPT tokens.
   * format: "<value>"
   */
  String,
  /**
   * The token represents an index for an element inside a collection ( array).
   * format: [<index_number>]
   * contain one or more child of TEXT token type.
   */
  IndexReference,
  /**
   * The token represents a script method.
   * format: <method.name>(<parameter1>, <parameter2>, ...)
   */
  Method,
  /**
   * Used to mark tokens that represent a block within reference. In `{var1}`, `{` and `}` will become LegacyContext tokens.
   */
  LegacyContext,
  Expression,
  /**
   * The token represents a statement for the script.
   * format: {{...}}
   * contain one or more child of type token.
   */
  Statement,
  /**
   * The token represents free text.
   * format: plain text.
   */
  Text,
  /**
   * The token represents nothing but a number
   **/
  Number

}
