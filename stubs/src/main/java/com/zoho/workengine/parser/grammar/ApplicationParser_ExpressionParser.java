// Stand-in for the expression part of the script grammar (the delegate ANTLR generates for an imported ExpressionParser grammar): expressions, calls, collections, record fetches, criteria and inline HTML.
package com.zoho.workengine.parser.grammar;

import com.adventnet.workengine.service.ClientServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;

/**
 * Operator precedence, loosest first: && and || (see {@link #expression()}), !, relational (== != &lt; &gt; &lt;= &gt;= = in,
 * not in, is, is not and the date filters "in last 7 days"), + -, * / %, unary - and !.
 * <p>
 * Calls are built as FUNCTIONNODE(name, receiver, ARGUMENTS) inside a FUNCTION node; the
 * receiver is an APPNAME_VAR(head, NAMESPACE(segments with their dots)) for a dotted name
 * ({@code a.b.f()}), an empty APPNAME_VAR for a plain call ({@code f()}), or the receiver
 * expression itself ({@code "s".length()}). A dotted name that is not called is
 * FETCH_ENDLESS_VALUE(head(segments)), an application variable read aside (see nameChain).
 */
public class ApplicationParser_ExpressionParser extends DelugeParserSupport
{
    public ApplicationParser gApplicationParser;

    public static class booleanExpression_return extends ParserRuleReturnScope
    {
        CommonTree tree;

        @Override
        public CommonTree getTree()
        {
            return tree;
        }
    }

    public static class inlineHtmlExpr_return extends ParserRuleReturnScope
    {
        CommonTree tree;

        @Override
        public CommonTree getTree()
        {
            return tree;
        }
    }

    public ApplicationParser_ExpressionParser(TokenStream input, ApplicationParser gApplicationParser)
    {
        this(input, new RecognizerSharedState(), gApplicationParser);
    }

    public ApplicationParser_ExpressionParser(TokenStream input, RecognizerSharedState state, ApplicationParser gApplicationParser)
    {
        super(input, state);
        this.gApplicationParser = gApplicationParser;
    }

    @Override
    public String getGrammarFileName()
    {
        return "ExpressionParser.g";
    }

    @Override
    int nextCommentIndex()
    {
        return gApplicationParser.nextCommentIndex();
    }

    @Override
    void setNextCommentIndex(int index)
    {
        gApplicationParser.setNextCommentIndex(index);
    }

    // ================================================================ entry rules

    /** A criteria or plain expression; the whole input must be used (a final ';' is allowed). */
    public booleanExpression_return booleanExpression() throws RecognitionException
    {
        booleanExpression_return retval = new booleanExpression_return();
        retval.start = LT(1);
        Object tree = expression();
        if (LA(1) == SEMI) {
            consume();
        }
        if (LA(1) != EOF) {
            throw syntaxError(LT(1), "extraneous input " + describe(LT(1)) + " expecting <EOF>");
        }
        retval.stop = last();
        retval.tree = (CommonTree) adaptor.rulePostProcessing(tree);
        return retval;
    }

    /**
     * Page text with inline {@code <%=expr%>} scriptlets, up to the end of input. The tree is the
     * single part, a nil node holding the parts (tokens and SCRIPTLET nodes) or nil when empty;
     * its token range covers the text.
     */
    public inlineHtmlExpr_return inlineHtmlExpr() throws RecognitionException
    {
        inlineHtmlExpr_return retval = new inlineHtmlExpr_return();
        retval.start = LT(1);
        Object tree = htmlRun(true);
        retval.stop = last();
        if (tree != null && input.size() > 1) {
            // The text is the whole input, whitespace at either end included.
            bounds(tree, input.get(0), input.get(input.size() - 2));
        }
        retval.tree = (CommonTree) (tree == null ? adaptor.nil() : tree);
        return retval;
    }

    // ================================================================ expressions

    /**
     * The two logical operators bind as the engine prints them (DelugeSyntaxes.isBracketNeeded):
     * in DRE mode && binds tighter than ||, otherwise || binds tighter than &&.
     */
    private static final int LOOSE_LOGICAL = ClientServiceFactory.getInstance().isDRESpecific() ? OR : AND;
    private static final int TIGHT_LOGICAL = LOOSE_LOGICAL == OR ? AND : OR;

    Object expression()
    {
        return looseLogical();
    }

    private Object looseLogical()
    {
        Token start = LT(1);
        Object left = tightLogical();
        while (LA(1) == LOOSE_LOGICAL) {
            Token op = consume();
            Object right = tightLogical();
            left = binary(op, left, right, start);
        }
        return left;
    }

    private Object tightLogical()
    {
        Token start = LT(1);
        Object left = notExpr();
        while (LA(1) == TIGHT_LOGICAL) {
            Token op = consume();
            Object right = notExpr();
            left = binary(op, left, right, start);
        }
        return left;
    }

    private Object notExpr()
    {
        if (LA(1) == NOT) {
            Token op = consume();
            Object operand = notExpr();
            Object not = adaptor.create(op);
            add(not, operand);
            return close(not, op);
        }
        return relExpr();
    }

    private Object binary(Token op, Object left, Object right, Token start)
    {
        Object root = adaptor.create(op);
        add(root, left);
        add(root, right);
        return close(root, start);
    }

    private static final String[] FILTER_UNITS = { "day", "days", "week", "weeks", "month", "months", "year", "years" };

    private boolean isFilterUnit(int k)
    {
        for (String unit : FILTER_UNITS) {
            if (isWord(k, unit)) {
                return true;
            }
        }
        return false;
    }

    private Object relExpr()
    {
        Token start = LT(1);
        Object left = addExpr();
        int type = LA(1);
        if (type == RELATIONAL || type == ASSIGN) {
            Token op = consume();
            return binary(op, left, addExpr(), start);
        }
        if (isWord(1, "in")) {
            if ((isWord(2, "last") || isWord(2, "next") || isWord(2, "this"))
                    && (isFilterUnit(3) || isFilterUnit(4))) {
                return filterCriteria(start, left);
            }
            if ((LA(2) == INTEGER || LA(2) == IDENTIFIER) && isFilterUnit(3) && isWord(4, "ago")) {
                return filterCriteria(start, left);
            }
            Token op = consume();
            return binary(retypedToken(op, IN, null), left, addExpr(), start);
        }
        if (isWord(1, "not") && isWord(2, "in")) {
            Token not = consume();
            consume();
            Object root = node(NOT_IN, not, "NOT_IN");
            add(root, left);
            add(root, addExpr());
            return close(root, start);
        }
        if (isWord(1, "is")) {
            Token is = consume();
            Object root;
            if (isWord(1, "not")) {
                consume();
                root = node(IS_NOT, is, "IS_NOT");
            } else {
                root = retyped(is, IS, null);
            }
            add(root, left);
            add(root, addExpr());
            return close(root, start);
        }
        return left;
    }

    private Token retypedToken(Token t, int type, String text)
    {
        CommonToken copy = new CommonToken(t);
        copy.setType(type);
        if (text != null) {
            copy.setText(text);
        }
        return copy;
    }

    /**
     * {@code f in last 7 days}, {@code f in this week}, {@code f in 3 days ago}:
     * FILTER(last|this|next|ago, unit, ARGUMENTS(FIELD(f), COUNT(n)?)).
     */
    private Object filterCriteria(Token start, Object field)
    {
        Token fieldStop = last();
        Token in = consume();
        Object root = node(FILTER, in, "FILTER");
        Object keyword;
        Object count = null;
        Token countStart = null;
        Token unit;
        if (isWord(1, "last") || isWord(1, "next") || isWord(1, "this")) {
            keyword = leaf(consume());
            if (!isFilterUnit(1)) {
                countStart = LT(1);
                count = addExpr();
            }
            unit = consume();
        } else {
            countStart = LT(1);
            count = addExpr();
            unit = consume();
            keyword = retyped(matchWord("ago"), AGO, null);
        }
        Object args = node(ARGUMENTS, in, "ARGUMENTS");
        Object fieldNode = node(FIELD, start, "FIELD");
        add(fieldNode, field);
        bounds(fieldNode, start, fieldStop);
        add(args, fieldNode);
        if (count != null) {
            Object countNode = node(COUNT, countStart, "COUNT");
            add(countNode, count);
            bounds(countNode, countStart, unit);
            add(args, countNode);
        }
        bounds(args, start, last());
        add(root, keyword);
        add(root, leaf(unit));
        add(root, args);
        return close(root, start);
    }

    private Object addExpr()
    {
        Token start = LT(1);
        Object left = mulExpr();
        while (LA(1) == PLUS || LA(1) == MINUS) {
            Token op = consume();
            left = binary(op, left, mulExpr(), start);
        }
        return left;
    }

    private Object mulExpr()
    {
        Token start = LT(1);
        Object left = unary();
        while (LA(1) == MUL || LA(1) == DIV || LA(1) == MOD) {
            Token op = consume();
            left = binary(op, left, unary(), start);
        }
        return left;
    }

    /**
     * A minus before a number gives NEGATIVE('-', number), which the engine folds into one
     * literal; before anything else it gives -1 * operand.
     */
    private Object unary()
    {
        if (LA(1) == MINUS) {
            Token minus = consume();
            if (LA(1) == INTEGER || LA(1) == DECIMAL) {
                Object neg = node(NEGATIVE, minus, "NEGATIVE");
                add(neg, adaptor.create(minus));
                add(neg, leaf(consume()));
                return close(neg, minus);
            }
            Object operand = unary();
            Object neg = node(NEGATIVE, minus, "NEGATIVE");
            add(neg, adaptor.create(minus));
            add(neg, node(INTEGER, minus, "1"));
            bounds(neg, minus, minus);
            Object times = node(MUL, minus, "*");
            add(times, neg);
            add(times, operand);
            return close(times, minus);
        }
        if (LA(1) == NOT) {
            Token op = consume();
            Object not = adaptor.create(op);
            add(not, unary());
            return close(not, op);
        }
        return postfix(false).finish();
    }

    // ================================================================ postfix chains

    /** A partly built operand: a finished tree, a call not yet wrapped, or a pending fetch. */
    final class Operand
    {
        Token start;
        Object tree;        // finished tree, or the FUNCTIONNODE of a raw call
        boolean rawCall;
        Object doNode;      // pending record fetch: DO(form, COND(criteria))
        Object field;       // pending field fetch: the field, and an optional lookup field
        Object lookup;
        Object sortRange;
        boolean fetchAll;

        Operand(Token start, Object tree)
        {
            this.start = start;
            this.tree = tree;
        }

        boolean isFetch()
        {
            return doNode != null;
        }

        /** The tree as an operand: calls get their FUNCTION wrapper, fetches their node. */
        Object finish()
        {
            if (rawCall) {
                Object function = node(FUNCTION, start, "FUNCTION");
                add(function, tree);
                tree = close(function, start);
                rawCall = false;
            } else if (doNode != null) {
                Object fetch;
                if (field == null) {
                    fetch = node(FETCHSTATMENT, start, "FETCHSTATMENT");
                    add(fetch, doNode);
                } else {
                    fetch = node(FETCH_FIELD_DATA, start, "FETCHFIELDDATA");
                    add(fetch, doNode);
                    add(fetch, field);
                    add(fetch, lookup);
                }
                add(fetch, sortRange);
                if (fetchAll) {
                    add(fetch, node(FETCHALL, last(), "FETCHALL"));
                }
                tree = close(fetch, start);
                doNode = null;
            }
            return tree;
        }

        /** For a statement: a call stays a bare FUNCTIONNODE. */
        Object finishStatement()
        {
            return rawCall ? tree : finish();
        }
    }

    /**
     * A primary followed by member calls, field fetches, getAll() and sort/range clauses. At
     * statement level a final call is returned unwrapped (see {@link Operand#finishStatement}).
     */
    Operand postfix(boolean statementLevel)
    {
        Operand operand = primary(statementLevel);
        while (true) {
            if (LA(1) == DOT && isNameType(LA(2)) && LA(3) == LPAREN) {
                Token name = LT(2);
                if (operand.isFetch() && isWord(2, "getall") && LA(4) == RPAREN) {
                    consume();
                    consume();
                    consume();
                    consume();
                    operand.fetchAll = true;
                } else if (operand.isFetch() && operand.field == null && isAggregate(name.getText())) {
                    aggregate(operand);
                } else if (!operand.isFetch() && !operand.rawCall && isFetchTree(operand.tree) && isWord(2, "getall") && LA(4) == RPAREN) {
                    consume();
                    consume();
                    consume();
                    Token close = consume();
                    add(operand.tree, node(FETCHALL, close, "FETCHALL"));
                    close(operand.tree, operand.start);
                } else {
                    consume();
                    Token nameToken = consume();
                    Object receiver = operand.finish();
                    Object call = node(FUNCTIONNODE, nameToken, "FUNCTIONNODE");
                    add(call, leaf(nameToken));
                    add(call, receiver);
                    add(call, arguments());
                    operand = new Operand(operand.start, close(call, operand.start));
                    operand.rawCall = true;
                }
            } else if (LA(1) == DOT && operand.isFetch() && operand.lookup == null && operand.sortRange == null
                    && !operand.fetchAll && isNameType(LA(2))) {
                consume();
                Object name = leaf(consume());
                if (operand.field == null) {
                    operand.field = name;
                } else {
                    operand.lookup = name;
                }
            } else if (operand.isFetch() && operand.sortRange == null && !operand.fetchAll
                    && ((isWord(1, "sort") && isWord(2, "by")) || (isWord(1, "range") && (isWord(2, "from") || isWord(2, "to"))))) {
                operand.sortRange = sortRange();
            } else {
                break;
            }
        }
        if (!statementLevel) {
            operand.finish();
        }
        return operand;
    }

    private static boolean isFetchTree(Object tree)
    {
        if (!(tree instanceof CommonTree)) {
            return false;
        }
        int type = ((CommonTree) tree).getType();
        return type == FETCHSTATMENT || type == FETCH_FIELD_DATA;
    }

    private static final String[] AGGREGATES = { "count", "sum", "avg", "max", "min", "distinct", "median" };

    private static boolean isAggregate(String name)
    {
        for (String aggregate : AGGREGATES) {
            if (aggregate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** {@code Form[c].sum(f)}: AGGREGATERECORD(sum(DO, ARGUMENTS(f))); count is type 677. */
    private void aggregate(Operand operand)
    {
        consume();
        Token name = consume();
        Object function = retyped(name, name.getText().equalsIgnoreCase("count") ? AGGREGATE_COUNT : AGGREGATE_FUNCTION, null);
        add(function, operand.doNode);
        add(function, arguments());
        close(function, operand.start);
        Object aggregate = node(AGGREGATERECORD, operand.start, "AGGREGATERECORD");
        add(aggregate, function);
        operand.tree = close(aggregate, operand.start);
        operand.doNode = null;
    }

    /** {@code sort by f desc, g range from a to b}: SORT_RANGE(SORT(f(desc), g), RANGE(FROM(a), TO(b))). */
    Object sortRange()
    {
        Token start = LT(1);
        Object sortRange = node(SORT_RANGE, start, "SORT_RANGE");
        if (isWord(1, "sort")) {
            Token sort = consume();
            matchWord("by");
            Object sortNode = node(SORT, sort, "SORT");
            do {
                if (LA(1) == COMMA) {
                    consume();
                }
                Token field = matchName("a field name");
                Object fieldNode = leaf(field);
                if (isWord(1, "asc") || isWord(1, "desc")) {
                    add(fieldNode, leaf(consume()));
                }
                add(sortNode, close(fieldNode, field));
            } while (LA(1) == COMMA);
            add(sortRange, close(sortNode, sort));
        }
        if (isWord(1, "range")) {
            Token range = consume();
            Object rangeNode = node(RANGE, range, "RANGE");
            if (isWord(1, "from")) {
                Token from = consume();
                Object fromNode = node(FROM, from, "FROM");
                add(fromNode, addExpr());
                add(rangeNode, close(fromNode, from));
            }
            if (isWord(1, "to")) {
                Token to = consume();
                Object toNode = node(TO, to, "TO");
                add(toNode, addExpr());
                add(rangeNode, close(toNode, to));
            }
            add(sortRange, close(rangeNode, range));
        }
        return close(sortRange, start);
    }

    /** {@code ( args )}: ARGUMENTS(expr | KEY_VALUE(key, value), ...), or null for {@code ()}. */
    Object arguments()
    {
        Token open = match(LPAREN, "'('");
        if (LA(1) == RPAREN) {
            consume();
            return null;
        }
        Object args = node(ARGUMENTS, open, "ARGUMENTS");
        do {
            if (LA(1) == COMMA) {
                consume();
            }
            add(args, argument(true));
        } while (LA(1) == COMMA);
        match(RPAREN, "')'");
        return close(args, open);
    }

    /** An expression or a {@code key : value} pair. */
    private Object argument(boolean connectionKey)
    {
        Token start = LT(1);
        Object value = expression();
        if (LA(1) == COLON) {
            Token colon = consume();
            Object pair = node(KEY_VALUE, colon, "KEY_VALUE");
            // A named "connection" argument keeps the connection keyword's token type.
            if (connectionKey && start == last() && start.getType() == IDENTIFIER && start.getText().equalsIgnoreCase("connection")) {
                value = retyped(start, CONNECTION_KEY, null);
            }
            add(pair, value);
            add(pair, expression());
            return close(pair, start);
        }
        return value;
    }

    // ================================================================ primaries

    private static boolean isLiteral(int type)
    {
        return type == INTEGER || type == DECIMAL || type == STRING || type == DATE || type == BOOLEAN || type == NULL;
    }

    Operand primary(boolean statementLevel)
    {
        Token start = LT(1);
        int type = LA(1);
        if (isLiteral(type)) {
            return new Operand(start, leaf(consume()));
        }
        if (type == LPAREN) {
            consume();
            Object inner = expression();
            match(RPAREN, "')'");
            return new Operand(start, inner);
        }
        if (type == LBRACE) {
            return new Operand(start, braceLiteral());
        }
        if (type == IDENTIFIER) {
            Object task = gApplicationParser.taskExpression();
            if (task != null) {
                return new Operand(start, task);
            }
            if ((isWord(1, "list") && (LA(2) == LPAREN || LA(2) == COLON))) {
                return new Operand(start, listDeclaration());
            }
            if (isWord(1, "map") && (LA(2) == LPAREN || LA(2) == COLON)) {
                return new Operand(start, mapDeclaration());
            }
            if (isWord(1, "collection") && LA(2) == LPAREN) {
                return new Operand(start, collectionDeclaration());
            }
        }
        if (isNameType(type)) {
            return nameChain(statementLevel);
        }
        throw syntaxError(LT(1), "no viable alternative at input " + describe(LT(1)));
    }

    /**
     * A name with its dotted segments: a call ({@code f(..)}, {@code a.b.f(..)}), a record fetch
     * ({@code Form[c]}, {@code rec.Sub[c]}), a dotted value ({@code a.b.c}) or a single name. An
     * application variable read ({@code thisapp.variables.g.x}, not at statement start) is
     * APPNAME_VAR(thisapp, NAMESPACE(variables.g.x)).
     */
    private Operand nameChain(boolean statementLevel)
    {
        Token start = LT(1);
        Token head = consume();
        if (LA(1) == LPAREN) {
            Object call = node(FUNCTIONNODE, head, "FUNCTIONNODE");
            add(call, leaf(head));
            add(call, bounds(node(APPNAME_VAR, head, "APPNAME_VAR"), head, head));
            add(call, arguments());
            Operand operand = new Operand(start, close(call, start));
            operand.rawCall = true;
            return operand;
        }
        if (LA(1) == LBRACKET) {
            Operand operand = new Operand(start, null);
            Object doNode = node(DO, head, "DO");
            add(doNode, leaf(head));
            add(doNode, criteria());
            operand.doNode = close(doNode, start);
            return operand;
        }
        List<Token> segments = new ArrayList<>();
        List<Token> dots = new ArrayList<>();
        while (LA(1) == DOT && isNameType(LA(2))) {
            if (LA(3) == LPAREN) {
                return chainCall(start, head, segments, dots);
            }
            dots.add(consume());
            segments.add(consume());
        }
        if (segments.isEmpty()) {
            return new Operand(start, leaf(head));
        }
        Object base = leaf(head);
        for (Token segment : segments) {
            add(base, leaf(segment));
        }
        close(base, start);
        if (LA(1) == LBRACKET) {
            Operand operand = new Operand(start, null);
            Object doNode = node(DO, head, "DO");
            add(doNode, base);
            add(doNode, criteria());
            if ((isWord(1, "sort") && isWord(2, "by")) || (isWord(1, "range") && isWord(2, "from"))) {
                add(doNode, sortRange());
            }
            operand.tree = close(doNode, start);
            return operand;
        }
        if (!statementLevel && head.getText().equalsIgnoreCase("thisapp") && segments.get(0).getText().equalsIgnoreCase("variables")) {
            StringBuilder name = new StringBuilder();
            for (Token segment : segments) {
                name.append(name.length() == 0 ? "" : ".").append(segment.getText());
            }
            Object appName = node(APPNAME_VAR, head, "APPNAME_VAR");
            add(appName, leaf(head));
            Object namespace = node(NAMESPACE, segments.get(0), "NAMESPACE");
            add(namespace, retyped(segments.get(0), segments.get(0).getType(), name.toString()));
            add(appName, close(namespace, segments.get(0)));
            return new Operand(start, close(appName, start));
        }
        Object path = node(FETCH_ENDLESS_VALUE, head, "FETCH_ENDLESS_VALUE");
        add(path, base);
        return new Operand(start, close(path, start));
    }

    /** {@code head.seg1.seg2.name(args)}: FUNCTIONNODE(name, APPNAME_VAR(head, NAMESPACE(seg1 . seg2)), ARGUMENTS). */
    private Operand chainCall(Token start, Token head, List<Token> segments, List<Token> dots)
    {
        consume();
        Token name = consume();
        Object appName = node(APPNAME_VAR, head, "APPNAME_VAR");
        add(appName, leaf(head));
        if (!segments.isEmpty()) {
            Token nsStart = segments.get(0);
            Object namespace = node(NAMESPACE, nsStart, "NAMESPACE");
            for (int i = 0; i < segments.size(); i++) {
                if (i > 0) {
                    add(namespace, leaf(dots.get(i)));
                }
                add(namespace, leaf(segments.get(i)));
            }
            add(appName, bounds(namespace, nsStart, segments.get(segments.size() - 1)));
        }
        Token appEnd = segments.isEmpty() ? head : segments.get(segments.size() - 1);
        bounds(appName, head, appEnd);
        Object call = node(FUNCTIONNODE, name, "FUNCTIONNODE");
        add(call, leaf(name));
        add(call, appName);
        add(call, arguments());
        Operand operand = new Operand(start, close(call, start));
        operand.rawCall = true;
        return operand;
    }

    /** {@code [criteria]}: COND(criteria). */
    Object criteria()
    {
        Token open = match(LBRACKET, "'['");
        Object cond = node(COND, open, "COND");
        add(cond, expression());
        match(RBRACKET, "']'");
        return close(cond, open);
    }

    /** {@code {a, b}} is LIST(a, b); {@code {k:v}} is MAP(KEY_VALUE(k, v)); {@code {}} is an empty LIST. */
    private Object braceLiteral()
    {
        Token open = consume();
        if (LA(1) == RBRACE) {
            consume();
            return close(node(LIST, open, "LIST"), open);
        }
        List<Object> items = new ArrayList<>();
        boolean isMap = false;
        do {
            if (LA(1) == COMMA) {
                consume();
            }
            if (LA(1) == RBRACE) {
                break;
            }
            Object item = argument(false);
            isMap = isMap || ((CommonTree) item).getType() == KEY_VALUE;
            items.add(item);
        } while (LA(1) == COMMA);
        match(RBRACE, "'}'");
        Object literal = node(isMap ? MAP : LIST, open, isMap ? "MAP" : "LIST");
        for (Object item : items) {
            add(literal, item);
        }
        return close(literal, open);
    }

    /** Type name such as {@code List}, {@code List:String}: one node holding the whole text. */
    private Object typeName(int type)
    {
        Token first = consume();
        StringBuilder text = new StringBuilder(first.getText());
        if (LA(1) == COLON && isNameType(LA(2))) {
            consume();
            text.append(':').append(consume().getText());
        }
        return retyped(first, type, text.toString());
    }

    /** {@code List:String(arg)}: LIST_DECL(List:String, arg?). */
    private Object listDeclaration()
    {
        Token start = LT(1);
        Object decl = node(LIST_DECL, start, "LIST_DECL");
        Object type = typeName(IDENTIFIER);
        close(type, start);
        add(decl, type);
        match(LPAREN, "'('");
        if (LA(1) != RPAREN) {
            add(decl, expression());
        }
        match(RPAREN, "')'");
        return close(decl, start);
    }

    /** {@code Map(m)} is MAP_DECL(Map(m)); {@code Map:String(..)} uses a MAP:STRING type node. */
    private Object mapDeclaration()
    {
        Token start = LT(1);
        Object decl = node(MAP_DECL, start, "MAP_DECL");
        Token first = consume();
        Object type;
        if (LA(1) == COLON && isNameType(LA(2))) {
            consume();
            consume();
            type = retyped(first, MAP_STRING_TYPE, "MAP:STRING");
        } else {
            type = retyped(first, MAP_TYPE, null);
        }
        match(LPAREN, "'('");
        if (LA(1) != RPAREN) {
            add(type, expression());
        }
        match(RPAREN, "')'");
        add(decl, close(type, start));
        return close(decl, start);
    }

    /** {@code Collection(a, k:v)}: COLLECTION(ARGUMENTS(..)). */
    private Object collectionDeclaration()
    {
        Token start = consume();
        Object decl = node(COLLECTION, start, "COLLECTION");
        add(decl, arguments());
        return close(decl, start);
    }

    // ================================================================ page text

    /**
     * Page text up to a {@code <%} that opens code (or the end of input). The parts are the
     * tokens and the {@code <%=expr%>} scriptlets (SCRIPTLET(expr)). Returns null when empty,
     * the part itself when there is one, else a nil node holding the parts; the range covers the
     * whole text.
     */
    Object htmlRun(boolean inline)
    {
        Object list = adaptor.nil();
        Token first = null;
        Token lastPart = null;
        Object single = null;
        int count = 0;
        while (LA(1) != EOF) {
            Object part;
            Token partStart = LT(1);
            if (LA(1) == SCRIPT_OPEN) {
                if (LA(2) == ASSIGN) {
                    Token open = consume();
                    consume();
                    Object scriptlet = node(SCRIPTLET, open, "SCRIPTLET");
                    add(scriptlet, expression());
                    match(SCRIPT_CLOSE, "'%>'");
                    part = close(scriptlet, open);
                } else if (inline) {
                    part = leaf(consume());
                } else {
                    break;
                }
            } else {
                part = leaf(consume());
            }
            if (first == null) {
                first = partStart;
            }
            lastPart = last();
            single = part;
            count++;
            adaptor.addChild(list, part);
        }
        if (count == 0) {
            return null;
        }
        Object result = count == 1 ? single : list;
        return bounds(result, first, lastPart);
    }
}
