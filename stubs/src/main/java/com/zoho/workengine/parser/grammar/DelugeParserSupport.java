// Stand-in for the script grammar's generated parser plumbing: token matching, tree building through the caller's TreeAdaptor, syntax errors.
package com.zoho.workengine.parser.grammar;

import com.zoho.workengine.parser.exception.PopulateException;

import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Base of the two parser classes. Trees are built bottom-up the way a generated ANTLR parser
 * builds them: a node is finished (children added, token range set) before it is handed to
 * {@code adaptor.addChild} under its parent, so an adaptor that rewrites children sees them
 * complete. Keywords are matched by their text, ignoring case.
 */
public abstract class DelugeParserSupport extends Parser implements DelugeTokenTypes
{
    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

    DelugeParserSupport(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    public void setTreeAdaptor(TreeAdaptor adaptor)
    {
        this.adaptor = adaptor;
    }

    public TreeAdaptor getTreeAdaptor()
    {
        return adaptor;
    }

    // ---------------------------------------------------------------- tokens

    final Token LT(int k)
    {
        return input.LT(k);
    }

    final int LA(int k)
    {
        return input.LA(k);
    }

    /** True when token k is a word (identifier-like token) spelled w, in any case. */
    final boolean isWord(int k, String w)
    {
        Token t = LT(k);
        return t != null && isWordType(t.getType()) && t.getText().equalsIgnoreCase(w);
    }

    static boolean isWordType(int type)
    {
        return type == IDENTIFIER || type == INPUT || type == BOOLEAN || type == NULL;
    }

    /** Identifier, id reference or the input keyword: what may name a variable, form or field. */
    static boolean isNameType(int type)
    {
        return type == IDENTIFIER || type == ID || type == INPUT;
    }

    final String lower(int k)
    {
        Token t = LT(k);
        return t == null || t.getText() == null ? "" : t.getText().toLowerCase();
    }

    final Token consume()
    {
        Token t = LT(1);
        input.consume();
        return t;
    }

    final Token match(int type, String expected)
    {
        if (LA(1) != type) {
            throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting " + expected);
        }
        return consume();
    }

    final Token matchWord(String word)
    {
        if (!isWord(1, word)) {
            throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting '" + word + "'");
        }
        return consume();
    }

    final Token matchName(String expected)
    {
        if (!isNameType(LA(1))) {
            throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting " + expected);
        }
        return consume();
    }

    /** The last on-channel token consumed, or null before the first one. */
    final Token last()
    {
        return input.LT(-1);
    }

    // ---------------------------------------------------------------- trees

    /** A leaf for a real token. An id reference keeps only its digits as node text. */
    final Object leaf(Token t)
    {
        if (t.getType() == ID) {
            return retyped(t, ID, idDigits(t.getText()));
        }
        return adaptor.create(t);
    }

    /** A leaf for a copy of the token with another type (and text, when given). */
    final Object retyped(Token t, int type, String text)
    {
        CommonToken copy = new CommonToken(t);
        copy.setType(type);
        if (text != null) {
            copy.setText(text);
        }
        return adaptor.create(copy);
    }

    /** An imaginary node placed at the anchor token's line and index. */
    final Object node(int type, Token anchor, String text)
    {
        return adaptor.create(type, anchor, text);
    }

    final void add(Object parent, Object child)
    {
        if (child != null) {
            adaptor.addChild(parent, child);
        }
    }

    final Object bounds(Object tree, Token start, Token stop)
    {
        if (tree != null) {
            adaptor.setTokenBoundaries(tree, start, stop == null ? start : stop);
        }
        return tree;
    }

    /** Sets the range from start to the last consumed token. */
    final Object close(Object tree, Token start)
    {
        Token stop = last();
        if (stop == null || stop.getTokenIndex() < start.getTokenIndex()) {
            stop = start;
        }
        return bounds(tree, start, stop);
    }

    static String idDigits(String text)
    {
        int start = text.indexOf("-|-");
        return start >= 0 && text.endsWith("-|-") && text.length() > start + 6 ? text.substring(start + 3, text.length() - 3) : text;
    }

    // ---------------------------------------------------------------- comments

    /**
     * Comment tokens on the hidden channel between the last consumed token and the next one that
     * have not been returned before.
     */
    final List<Token> pendingComments(List<Token> into)
    {
        Token prev = last();
        int from = Math.max(prev == null ? 0 : prev.getTokenIndex() + 1, nextCommentIndex());
        int to = LT(1).getTokenIndex();
        if (to < 0) {
            to = input.size();
        }
        for (int i = from; i < to && i < input.size(); i++) {
            Token t = input.get(i);
            if (t.getType() == SL_COMMENT) {
                into.add(t);
            }
        }
        setNextCommentIndex(Math.max(nextCommentIndex(), to));
        return into;
    }

    abstract int nextCommentIndex();

    abstract void setNextCommentIndex(int index);

    // ---------------------------------------------------------------- errors

    static String describe(Token t)
    {
        if (t == null || t.getType() == Token.EOF) {
            return "<EOF>";
        }
        return "'" + t.getText() + "'";
    }

    /**
     * A syntax error as the engine reports it: a PopulateException whose message has the
     * detail on its third line.
     */
    final PopulateException syntaxError(Token at, String detail)
    {
        int line = at == null ? -1 : at.getLine();
        if (at != null && at.getType() == Token.EOF && last() != null) {
            line = last().getLine();
        }
        int column = at == null ? 0 : at.getCharPositionInLine();
        String message = "Syntax error in script\nline " + line + ":" + column + "\n" + detail;
        return new PopulateException(message, new String[0], line);
    }
}
