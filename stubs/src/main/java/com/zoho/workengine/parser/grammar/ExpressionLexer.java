// Stand-in for the script grammar's lexer: splits script text into tokens, keeping whitespace and comments on a hidden channel.
package com.zoho.workengine.parser.grammar;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Every character of the input ends up in exactly one token, so a token stream over this lexer
 * prints the whole script back. Keywords are not token types of their own (the parser matches
 * them by text, ignoring case); only true/false, null and input are typed here. A character that
 * starts no token, or an unclosed quote, becomes a CHAR token, so HTML page text lexes without
 * errors; for the same reason a {@code //} right after a colon (as in {@code http://}) starts no
 * comment.
 */
public class ExpressionLexer extends Lexer implements DelugeTokenTypes
{
    public ExpressionLexer()
    {
    }

    public ExpressionLexer(CharStream input)
    {
        this(input, new RecognizerSharedState());
    }

    public ExpressionLexer(CharStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    @Override
    public String getGrammarFileName()
    {
        return "ExpressionLexer.g";
    }

    private int la(int i)
    {
        return input.LA(i);
    }

    private void consume(int n)
    {
        for (int i = 0; i < n; i++) {
            input.consume();
        }
    }

    private static boolean isIdentStart(int c)
    {
        return c == '_' || (c != CharStream.EOF && Character.isLetter(c));
    }

    private static boolean isIdentPart(int c)
    {
        return c == '_' || (c != CharStream.EOF && Character.isLetterOrDigit(c));
    }

    private static boolean isDigit(int c)
    {
        return c >= '0' && c <= '9';
    }

    @Override
    public void mTokens()
    {
        int c = la(1);
        state.type = CHAR;
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f') {
            while (la(1) == ' ' || la(1) == '\t' || la(1) == '\r' || la(1) == '\n' || la(1) == '\f') {
                input.consume();
            }
            state.type = WS;
            state.channel = HIDDEN;
        } else if (c == '/' && la(2) == '/' && la(-1) != ':') {
            while (la(1) != CharStream.EOF && la(1) != '\n' && la(1) != '\r') {
                input.consume();
            }
            state.type = SL_COMMENT;
            state.channel = HIDDEN;
        } else if (c == '/' && la(2) == '*') {
            consume(2);
            while (la(1) != CharStream.EOF && !(la(1) == '*' && la(2) == '/')) {
                input.consume();
            }
            consume(la(1) == CharStream.EOF ? 0 : 2);
            state.type = SL_COMMENT;
            state.channel = HIDDEN;
        } else if (c == '#' && la(2) == '#' && la(3) == '#' && hasClosingMarker()) {
            consume(3);
            while (!(la(1) == '#' && la(2) == '#' && la(3) == '#')) {
                input.consume();
            }
            consume(3);
            state.type = SL_COMMENT;
            state.channel = HIDDEN;
        } else if (c == '"' || c == '\'') {
            if (hasClosingQuote(c)) {
                input.consume();
                while (la(1) != c) {
                    if (la(1) == '\\') {
                        input.consume();
                    }
                    input.consume();
                }
                input.consume();
                state.type = c == '"' ? STRING : DATE;
            } else {
                input.consume();
            }
        } else if (c == '-' && idLength(0) > 0) {
            consume(idLength(0));
            state.type = ID;
        } else if (isDigit(c)) {
            while (isDigit(la(1))) {
                input.consume();
            }
            state.type = INTEGER;
            if (la(1) == '.' && isDigit(la(2))) {
                input.consume();
                while (isDigit(la(1))) {
                    input.consume();
                }
                state.type = DECIMAL;
            }
        } else if (isIdentStart(c)) {
            StringBuilder word = new StringBuilder();
            while (isIdentPart(la(1))) {
                word.append((char) la(1));
                input.consume();
            }
            String w = word.toString();
            if (w.equals("zc_input") && la(1) == '.' && la(2) == '-' && idLength(1) > 0) {
                // ZC_INPUT.-|-id-|- is one id token: a field of the form the script runs on.
                consume(1 + idLength(1));
                state.type = ID;
                return;
            }
            state.type = (w.equals("true") || w.equals("false")) ? BOOLEAN : w.equals("null") ? NULL : w.equals("input") ? INPUT : IDENTIFIER;
        } else {
            operator(c);
        }
    }

    private void operator(int c)
    {
        int c2 = la(2);
        int type;
        int len = 1;
        switch (c) {
            case '<':
                if (c2 == '%') { type = SCRIPT_OPEN; len = 2; }
                else { type = RELATIONAL; len = c2 == '=' ? 2 : 1; }
                break;
            case '>':
                type = RELATIONAL; len = c2 == '=' ? 2 : 1;
                break;
            case '%':
                if (c2 == '>') { type = SCRIPT_CLOSE; len = 2; }
                else { type = MOD; }
                break;
            case '=':
                if (c2 == '=') { type = RELATIONAL; len = 2; }
                else { type = ASSIGN; }
                break;
            case '!':
                if (c2 == '=') { type = RELATIONAL; len = 2; }
                else { type = NOT; }
                break;
            case '&':
                if (c2 == '&') { type = AND; len = 2; }
                else { type = CHAR; }
                break;
            case '|':
                if (c2 == '|') { type = OR; len = 2; }
                else { type = CHAR; }
                break;
            case '+': type = PLUS; break;
            case '-': type = MINUS; break;
            case '*': type = MUL; break;
            case '/': type = DIV; break;
            case '(': type = LPAREN; break;
            case ')': type = RPAREN; break;
            case '{': type = LBRACE; break;
            case '}': type = RBRACE; break;
            case '[': type = LBRACKET; break;
            case ']': type = RBRACKET; break;
            case ',': type = COMMA; break;
            case ';': type = SEMI; break;
            case '.': type = DOT; break;
            case ':': type = COLON; break;
            default: type = CHAR; break;
        }
        consume(len);
        state.type = type;
    }

    /** Length of an id reference such as -|-123-|- at the given offset from the current position, or 0 if none. */
    private int idLength(int offset)
    {
        if (la(offset + 1) != '-' || la(offset + 2) != '|' || la(offset + 3) != '-') {
            return 0;
        }
        int i = offset + 4;
        if (!isDigit(la(i))) {
            return 0;
        }
        while (isDigit(la(i))) {
            i++;
        }
        return (la(i) == '-' && la(i + 1) == '|' && la(i + 2) == '-') ? i + 2 - offset : 0;
    }

    /** Scans ahead, without consuming, for the quote that closes the literal starting here. */
    private boolean hasClosingQuote(int quote)
    {
        for (int i = 2; ; i++) {
            int c = la(i);
            if (c == CharStream.EOF) {
                return false;
            }
            if (c == '\\') {
                i++;
                if (la(i) == CharStream.EOF) {
                    return false;
                }
            } else if (c == quote) {
                return true;
            }
        }
    }

    private boolean hasClosingMarker()
    {
        for (int i = 4; la(i) != CharStream.EOF; i++) {
            if (la(i) == '#' && la(i + 1) == '#' && la(i + 2) == '#') {
                return true;
            }
        }
        return false;
    }
}
