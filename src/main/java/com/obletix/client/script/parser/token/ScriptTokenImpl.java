/*
 * Holds one parse token: its type, value, source text, source index and child tokens. The parser
 * fills it through the setters, and children only grow through append. getChildren hands out the
 * same list, so a caller that edits it edits the token.
 */
package com.obletix.client.script.parser.token;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable token built by the parser; getChildren returns the live list that append adds to.
 */
public class ScriptTokenImpl implements ScriptToken {

    private ScriptTokenType type;
    private String value;
    private String source;
    private int sourceIndex;
    /**
     * Created with the token, so getChildren is never null, even for a leaf.
     */
    private final List<ScriptToken> children = new ArrayList<>();

    @Override
    public ScriptTokenType getType() {
        return type;
    }

    public void setType(ScriptTokenType type) {
        this.type = type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public List<ScriptToken> getChildren() {
        return children;
    }

    public void append(ScriptToken child) {
        children.add(child);
    }

    @Override
    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
