/*
 * Splits a template script into a flat list of tokens made of plain text runs and brace-delimited
 * expressions. parse moves the scanner from one expression start to the next and hands each one to
 * parseExpression. That method first tries a structured statement through the recursive
 * parseStatement, then falls back to parseLegacyContext, which keeps the raw body up to the
 * closing brace. All helpers share one scanner, and on failure each resets the scanner index to a
 * saved position so the caller can retry or record the characters as text. A script in which no
 * expression parses yields null.
 */
package com.obletix.client.script.parser.impl;

import com.obletix.client.script.parser.ScriptParser;
import com.obletix.client.script.parser.token.ScriptToken;
import com.obletix.client.script.parser.token.ScriptTokenImpl;
import com.obletix.client.script.parser.token.ScriptTokenType;
import com.obletix.client.script.scanner.ScriptScanner;
import com.obletix.client.script.scanner.impl.ScriptScannerImpl;
import com.obletix.client.script.scanner.lex.ScriptLexType;
import com.obletix.client.script.scanner.lex.ScriptLexeme;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScriptParserImpl implements ScriptParser {

  private static final char EXPRESSION_START_CHARACTER = '{';

  private static final char EXPRESSION_END_CHARACTER = '}';

  /**
   * Returns an Expression token with one child, either a Statement or a LegacyContext, or returns
   * null. For "{ user.name }" the child is a Statement whose children are the References user and
   * name.
   */
  private static ScriptToken parseExpression(ScriptLexeme lex, ScriptScanner scanner, List<ScriptToken> tokens) {
    if (lex == null || !ScriptLexType.ExpressionBegin.equals(lex.getType())) {
      return null;
    }
    ScriptTokenImpl token = new ScriptTokenImpl();
    token.setType(ScriptTokenType.Expression);
    token.setSourceIndex(lex.getIndex());

    // Skip all whitespaces.
    int scannerIndex = scanner.getIndex();
    // The index saved just before this scan is the position right after the brace. Every failure
    // path returns to it, so the caller's text range covers only the brace.
    lex = scanner.scan();
    while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
      lex = scanner.scan();
    }

    // Check for EOF
    if (lex == null) {
      // Invalid expression. Return source.
      scanner.setIndex(scannerIndex);
      return null;
    }

    ScriptTokenImpl declToken = new ScriptTokenImpl();
    declToken.setType(ScriptTokenType.Statement);
    declToken.setSourceIndex(scannerIndex);

    // Check for statement.
    ScriptToken decl = parseStatement(declToken, lex, scanner);
    // A statement counts only if the next lexeme after optional whitespace is the closing brace. A
    // body such as "{a b}" therefore falls through to the legacy attempt.
    if (decl != null) {

      // Scan for end of expression
      lex = scanner.scan();
      while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
        lex = scanner.scan();
      }
      if (lex != null) {
        switch (lex.getType()) {
          case ExpressionEnd:
            declToken.setSource(scanner.getSource(scannerIndex, lex.getIndex()));
            token.append(decl);
            token.setSource(scanner.getSource(token.getSourceIndex(), scanner.getIndex()));
            return token;
          default:
            break;
        }
      }
    }

    // Rewinding discards whatever the statement attempt consumed, so the legacy reader sees the
    // body from its start.
    scanner.setIndex(scannerIndex);
    ScriptToken legacy = parseLegacyContext(scanner);
    if (legacy != null) {
      // parseLegacyContext leaves the scanner on the closing brace, so this scan reads that brace
      // to confirm the expression.
      lex = scanner.scan();
      if (lex != null) {
        switch (lex.getType()) {
          case ExpressionEnd:
            token.append(legacy);
            token.setSource(scanner.getSource(token.getSourceIndex(), scanner.getIndex()));
            return token;
          default:
            break;
        }
      }
      scanner.setIndex(scannerIndex);
    }

    // No legacy , no statement: fail
    return null;
  }

  /**
   * Parses one dotted chain such as a.b[0].f(x) into declToken, appending one child per segment.
   * On success the scanner is put back onto the lexeme that ended the chain. On failure it returns
   * null with the scanner at sourceIndex. Only Id, Number and QuotedString can start a segment,
   * and only an Id can take brackets or parentheses.
   */
  private static ScriptToken parseStatement(ScriptTokenImpl declToken, ScriptLexeme lex, ScriptScanner scanner) {
    if (lex == null) {
      return null;
    }
    ScriptTokenImpl refToken = new ScriptTokenImpl();
    switch (lex.getType()) {
      case Id:
        refToken.setType(ScriptTokenType.Reference);
        break;
      case Number:
        refToken.setType(ScriptTokenType.Number);
        break;
      case QuotedString:
        refToken.setType(ScriptTokenType.String);
        break;
      default:
        // Fail, return null.
        return null;
    }
    boolean id = ScriptLexType.Id.equals(lex.getType());
    refToken.setValue(lex.getValue());
    refToken.setSourceIndex(lex.getIndex());
    declToken.append(refToken);

    // The position just after this segment's first lexeme is the point every failure below rewinds
    // to.
    int sourceIndex = scanner.getIndex();

    lex = scanner.scan();
    // Input that ends right after a single-lexeme segment is accepted as it stands.
    if (lex == null) {
      refToken.setSource(scanner.getSource(refToken.getSourceIndex(), scanner.getIndex()));
      scanner.setIndex(sourceIndex);
      return declToken;
    }

    switch (lex.getType()) {
      case BracketLeft:
        // Each bracket pair holds exactly one statement, with no comma handling, and consecutive
        // groups such as a[0][1] are gathered into one list. A missing closing bracket or an
        // argument that fails to parse rewinds and fails the whole segment.
        if (id) {
          ScriptTokenImpl argsToken = new ScriptTokenImpl();
          while (true) {
            lex = scanner.scan();
            while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
              lex = scanner.scan();
            }
            if (lex != null && !ScriptLexType.BracketRight.equals(lex.getType())) {
              ScriptTokenImpl argToken = new ScriptTokenImpl();
              argToken.setType(ScriptTokenType.Statement);
              argToken.setSourceIndex(lex.getIndex());

              ScriptToken arg = parseStatement(argToken, lex, scanner);
              // A successful argument leaves the scanner on its terminating lexeme, and this scan
              // picks that lexeme up. On failure lex stays on the unparsed first lexeme, which
              // cannot be a closing bracket, so the segment fails below.
              if (arg != null) {
                lex = scanner.scan();
              }
              argToken.setSource(scanner.getSource(argToken.getSourceIndex(), scanner.getIndex() - 1));
              argsToken.append(argToken);

              while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
                lex = scanner.scan();
              }
            }

            if (lex != null && ScriptLexType.BracketRight.equals(lex.getType())) {
              lex = scanner.scan();
              while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
                lex = scanner.scan();
              }

              if (lex != null && ScriptLexType.BracketLeft.equals(lex.getType())) {
                // Another index group follows.
                continue;
              }
              // "a[]" stays a plain Reference. Otherwise the bracket arguments become the
              // reference's children, so a[0][1] gives an IndexReference with two Statement
              // children.
              if (argsToken.getChildren() == null || argsToken.getChildren().isEmpty()) {
                refToken.setType(ScriptTokenType.Reference);
              } else {
                for (ScriptToken tk : argsToken.getChildren()) {
                  refToken.append(tk);
                }
                refToken.setType(ScriptTokenType.IndexReference);
              }
              break;
            }

            scanner.setIndex(sourceIndex);
            return null;
          }
        }
        break;
      case ParenthesesLeft:
        // Method arguments are statements separated by commas, with whitespace allowed around
        // them, and the list must end in a closing parenthesis. "f()" gives a Method with no
        // children, and "f(1, x)" gives one with two Statement children.
        if (id) {
          lex = scanner.scan();
          while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
            lex = scanner.scan();
          }

          ScriptTokenImpl argsToken = new ScriptTokenImpl();

          boolean success = true;
          while (true) {
            if (lex == null || ScriptLexType.ParenthesesRight.equals(lex.getType())) {
              break;
            }

            ScriptTokenImpl argToken = new ScriptTokenImpl();
            argToken.setType(ScriptTokenType.Statement);
            argToken.setSourceIndex(lex.getIndex());

            ScriptToken arg = parseStatement(argToken, lex, scanner);
            if (arg != null) {
              lex = scanner.scan();
            }
            argToken.setSource(scanner.getSource(argToken.getSourceIndex(), scanner.getIndex() - 1));
            argsToken.append(argToken);

            while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
              lex = scanner.scan();
            }
            if (lex == null || !ScriptLexType.Comma.equals(lex.getType())) {
              break;
            }

            lex = scanner.scan();
            while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
              lex = scanner.scan();
            }
          }

          if (lex == null || !ScriptLexType.ParenthesesRight.equals(lex.getType())) {
            success = false;
          }
          if (!success) {
            scanner.setIndex(sourceIndex);
            return null;
          }

          if (argsToken.getChildren() != null && !argsToken.getChildren().isEmpty()) {
            for (ScriptToken tk : argsToken.getChildren()) {
              refToken.append(tk);
            }
          }
          refToken.setType(ScriptTokenType.Method);

          // Reads the lexeme after the closing parenthesis, so lex ends on the lexeme that follows
          // the group, as on the bracket path.
          lex = scanner.scan();
        }
        break;
    }

    // Something must still follow a bracket or parenthesis group. Running out of input here fails
    // the segment.
    if (lex == null) {
      scanner.setIndex(sourceIndex);
      return null;
    }

    // When chaining, this is the dot's position, which marks where this segment's source ends.
    int endIndex = lex.getIndex();

    switch (lex.getType()) {
      case Dot:
        // Continue reading statement.
        lex = scanner.scan();
        // The next segment is appended to the same declToken, so a chain is stored flat rather
        // than nested. A dot that is not followed by a valid segment fails the whole chain.
        ScriptToken nextToken = parseStatement(declToken, lex, scanner);
        if (nextToken != null) {
          refToken.setSource(scanner.getSource(refToken.getSourceIndex(), endIndex));
          return declToken;
        } else {
          scanner.setIndex(sourceIndex);
          return null;
        }
      default:
        // Any other lexeme ends the chain. The scanner is set back onto it so that parseExpression
        // or the argument loops read it next.
        refToken.setSource(scanner.getSource(refToken.getSourceIndex(), lex.getIndex()));
        scanner.setIndex(lex.getIndex());
        return declToken;
    }
  }

  /**
   * Reads the rest of an expression body as raw text up to the next closing brace. It returns null
   * for an empty body such as "{}", when the scanner finds another expression start from here, or
   * when input ends without a closing brace.
   */
  private static ScriptToken parseLegacyContext(ScriptScanner scanner) {
    ScriptLexeme lex = scanner.scan();
    if (lex == null || ScriptLexType.ExpressionEnd.equals(lex.getType())) {
      return null;
    }
    ScriptTokenImpl legacy = new ScriptTokenImpl();
    legacy.setType(ScriptTokenType.LegacyContext);
    legacy.setSourceIndex(lex.getIndex());

    scanner.setIndex(lex.getIndex());

    ScriptLexeme nextExpressionBegin = scanner.findExpressionBegin();
    if (nextExpressionBegin != null) {
      scanner.setIndex(lex.getIndex());
      return null;
    }

    // Skip whitespaces.
    lex = scanner.scan();
    while (lex != null && ScriptLexType.WhiteSpace.equals(lex.getType())) {
      lex = scanner.scan();
    }
    while (lex != null) {
      if (ScriptLexType.ExpressionEnd.equals(lex.getType())) {
        legacy.setSource(scanner.getSource(legacy.getSourceIndex(), lex.getIndex()));
        // The value is the raw body text, and the scanner stays on the brace so parseExpression
        // can confirm it.
        legacy.setValue(legacy.getSource());
        scanner.setIndex(lex.getIndex());
        return legacy;
      } else if (ScriptLexType.ExpressionBegin.equals(lex.getType())) {
        scanner.setIndex(lex.getIndex());
        return null;
      }
      lex = scanner.scan();
    }

    // Not expression end.
    return null;
  }

  /**
   * Adds a text range as a Text token, merging it into a preceding Text token so adjacent pieces
   * become one. An existing "x" followed by the range "{" becomes "x{". The merged token's source
   * index moves to the start of the newest piece.
   */
  private static void addTextLex(List<ScriptToken> tokens, ScriptScanner scanner, int start, int end) {
    if (!tokens.isEmpty() && ScriptTokenType.Text.equals(tokens.get(tokens.size() - 1).getType())) {
      ScriptTokenImpl token = (ScriptTokenImpl) tokens.get(tokens.size() - 1);
      String source = scanner.getSource(start, end);
      if (token.getSource() != null) {
        token.setSource(token.getSource().concat(source));
      } else {
        token.setSource(source);
      }
      token.setSourceIndex(start);
    } else {
      ScriptTokenImpl token = new ScriptTokenImpl();
      token.setType(ScriptTokenType.Text);
      token.setSource(scanner.getSource(start, end));
      token.setSourceIndex(start);
      tokens.add(token);
    }
  }

  @Override
  public List<ScriptToken> parse(String script) {
    // Blank input gives null, and so does input where no expression parsed, so plain text alone is
    // never returned as tokens.
    if (StringUtils.isBlank(script)) {
      return null;
    }

    ScriptScanner scanner = new ScriptScannerImpl(script);
    List<ScriptToken> tokens = new ArrayList<>();

    // Read until Expression Begin character
    ScriptLexeme lex = scanner.findExpressionBegin();
    boolean foundExpression = false;

    while (lex != null) {
      switch (lex.getType()) {
        case ExpressionBegin:
          ScriptToken token = parseExpression(lex, scanner, tokens);
          if (token != null) {
            foundExpression = foundExpression
                || ScriptTokenType.Expression.equals(token.getType());
            tokens.add(token);
          } else {
            // After a failed expression the scanner usually sits just after the brace, so only the
            // brace is recorded as text and the search resumes past it. For "{}" the failed legacy
            // attempt has already consumed the closing brace, so both braces become text.
            addTextLex(tokens, scanner, lex.getIndex(), scanner.getIndex());
          }
          break;
        default:
          // Any other lexeme that the search returns is also kept as text.
          addTextLex(tokens, scanner, lex.getIndex(), scanner.getIndex());
          break;
      }

      lex = scanner.findExpressionBegin();
    }
    if (!foundExpression || tokens.isEmpty()) {
      return null;
    }

    // Text after the last expression is appended so the tokens cover the whole script.
    if (!scanner.isEOF()) {
      addTextLex(tokens, scanner, scanner.getIndex(), scanner.getLength());
    }

    return tokens.isEmpty() ? null : tokens;
  }
}
