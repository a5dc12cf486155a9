/*
 * Immutable node of the binary page-template tree that PageExpr walks: inner nodes link one or two
 * children, HTML leaves carry a String and SCRIPT_LET nodes carry a DelugeExpression.
 */
package com.zoho.deluge.statements;

public class PageSnippet {

    public enum SnippetType {
        HTML,
        SCRIPT_LET,
        BLOCK;
    }

    private PageSnippet child1;
    private PageSnippet child2;
    /**
     * Typed as Object because what it holds depends on type.
     */
    private Object content;
    private SnippetType type;

    protected PageSnippet() {
    }

    public PageSnippet(PageSnippet child1, PageSnippet child2, SnippetType type, Object content) {
        this.child1 = child1;
        this.child2 = child2;
        this.type = type;
        this.content = content;
    }

    public PageSnippet getChild1() {
        return child1;
    }

    public PageSnippet getChild2() {
        return child2;
    }

    public Object getContent() {
        return content;
    }

    public SnippetType getType() {
        return type;
    }
}
