// Stand-in for the script grammar's parser (ANTLR 3 composite grammar ApplicationParser importing ExpressionParser): statements, tasks, functions and html pages.
package com.zoho.workengine.parser.grammar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Entry rules: {@link #workflow()} (a statement list, STATEMENTS root), {@link #booleanExpression()},
 * {@link #functionDefinition()} (FUNCTION(name(NAMESPACE?, PARAMS?, RETURNTYPE, STATEMENTS)), or
 * an html page), {@link #htmlView()} (HTMLVIEW(FUNCTION(name(PARAMS?, STATEMENTS)), ATTRIBUTES?))
 * and {@link #inlineHtmlExpr()}. A syntax error is thrown as a PopulateException.
 * <p>
 * Comments are hidden tokens; those standing between statements become COMMENT(token)
 * statements, and those just before an else or catch are kept as COMMENTS on that branch.
 */
public class ApplicationParser extends DelugeParserSupport
{
    public ApplicationParser_ExpressionParser gExpressionParser;

    private int nextCommentIndex = 0;

    public static class workflow_return extends ParserRuleReturnScope
    {
        CommonTree tree;

        @Override
        public CommonTree getTree()
        {
            return tree;
        }
    }

    public static class functionDefinition_return extends ParserRuleReturnScope
    {
        CommonTree tree;

        @Override
        public CommonTree getTree()
        {
            return tree;
        }
    }

    public static class htmlView_return extends ParserRuleReturnScope
    {
        CommonTree tree;

        @Override
        public CommonTree getTree()
        {
            return tree;
        }
    }

    public ApplicationParser(TokenStream input)
    {
        this(input, new RecognizerSharedState());
    }

    public ApplicationParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
        gExpressionParser = new ApplicationParser_ExpressionParser(input, state, this);
    }

    @Override
    public void setTreeAdaptor(TreeAdaptor adaptor)
    {
        super.setTreeAdaptor(adaptor);
        gExpressionParser.setTreeAdaptor(adaptor);
    }

    @Override
    public String getGrammarFileName()
    {
        return "ApplicationParser.g";
    }

    @Override
    int nextCommentIndex()
    {
        return nextCommentIndex;
    }

    @Override
    void setNextCommentIndex(int index)
    {
        nextCommentIndex = index;
    }

    // ================================================================ entry rules

    /** The statements of a script, up to the end of input: STATEMENTS(statement...). */
    public workflow_return workflow() throws RecognitionException
    {
        workflow_return retval = new workflow_return();
        retval.start = LT(1);
        Object statements = statementList();
        if (LA(1) != EOF) {
            throw syntaxError(LT(1), "extraneous input " + describe(LT(1)) + " expecting <EOF>");
        }
        retval.stop = last();
        retval.tree = (CommonTree) statements;
        return retval;
    }

    public ApplicationParser_ExpressionParser.booleanExpression_return booleanExpression() throws RecognitionException
    {
        return gExpressionParser.booleanExpression();
    }

    public ApplicationParser_ExpressionParser.inlineHtmlExpr_return inlineHtmlExpr() throws RecognitionException
    {
        return gExpressionParser.inlineHtmlExpr();
    }

    /**
     * {@code <returntype> [ns.]name(<type> <name> [as <default>], ...) { statements }}, built as
     * FUNCTION(name(NAMESPACE?, PARAMS?, RETURNTYPE, STATEMENTS)). Input starting with
     * {@code htmlpage} is parsed as a page (see {@link #htmlView()}).
     */
    public functionDefinition_return functionDefinition() throws RecognitionException
    {
        functionDefinition_return retval = new functionDefinition_return();
        retval.start = LT(1);
        if (isWord(1, "htmlpage")) {
            retval.tree = htmlView().getTree();
            retval.stop = last();
            return retval;
        }
        Token start = LT(1);
        Object returnType = node(RETURNTYPE, start, "RETURNTYPE");
        add(returnType, close(typeName("a return type"), start));
        close(returnType, start);

        List<Token> path = new ArrayList<>();
        List<Token> dots = new ArrayList<>();
        path.add(matchName("a function name"));
        while (LA(1) == DOT) {
            dots.add(consume());
            path.add(matchName("a function name"));
        }
        Token name = path.get(path.size() - 1);
        Object nameNode = leaf(name);
        if (path.size() > 1) {
            Object namespace = node(NAMESPACE, path.get(0), "NAMESPACE");
            for (int i = 0; i < path.size() - 1; i++) {
                if (i > 0) {
                    add(namespace, leaf(dots.get(i - 1)));
                }
                add(namespace, leaf(path.get(i)));
            }
            add(nameNode, bounds(namespace, path.get(0), path.get(path.size() - 2)));
        }
        add(nameNode, parameters(true));
        add(nameNode, returnType);
        add(nameNode, block());
        close(nameNode, start);
        Object function = node(FUNCTION, start, "FUNCTION");
        add(function, nameNode);
        close(function, start);
        if (LA(1) != EOF) {
            throw syntaxError(LT(1), "extraneous input " + describe(LT(1)) + " expecting <EOF>");
        }
        retval.stop = last();
        retval.tree = (CommonTree) function;
        return retval;
    }

    /**
     * {@code htmlpage name(params) displayname="..." content <%{ statements }%>}, built as
     * HTMLVIEW(FUNCTION(name(PARAMS?, STATEMENTS)), ATTRIBUTES(DISPLAYNAME(value))?). Inside the
     * statements, {@code %> text <%} is an HTML_EXPR statement holding the text and its
     * {@code <%=expr%>} scriptlets.
     */
    public htmlView_return htmlView() throws RecognitionException
    {
        htmlView_return retval = new htmlView_return();
        retval.start = LT(1);
        Token start = matchWord("htmlpage");
        Token name = matchName("a page name");
        Object nameNode = leaf(name);
        add(nameNode, parameters(false));
        Object attributes = null;
        while (!isWord(1, "content") && LA(1) != EOF) {
            Token attribute = LT(1);
            if (!isWord(1, "displayname")) {
                throw syntaxError(attribute, "mismatched input " + describe(attribute) + " expecting 'content'");
            }
            consume();
            match(ASSIGN, "'='");
            Object displayName = retyped(attribute, DISPLAYNAME, null);
            add(displayName, gExpressionParser.expression());
            close(displayName, attribute);
            if (attributes == null) {
                attributes = node(ATTRIBUTES, attribute, "ATTRIBUTES");
            }
            add(attributes, displayName);
            close(attributes, attribute);
        }
        matchWord("content");
        Token open = match(SCRIPT_OPEN, "'<%'");
        match(LBRACE, "'{'");
        Object statements = statementList();
        match(RBRACE, "'}'");
        match(SCRIPT_CLOSE, "'%>'");
        bounds(statements, open, last());
        add(nameNode, statements);
        close(nameNode, name);
        Object function = node(FUNCTION, name, "FUNCTION");
        add(function, nameNode);
        close(function, name);
        if (LA(1) != EOF) {
            throw syntaxError(LT(1), "extraneous input " + describe(LT(1)) + " expecting <EOF>");
        }
        Object page = node(HTMLVIEW, start, "HTMLVIEW");
        add(page, function);
        add(page, attributes);
        close(page, start);
        retval.stop = last();
        retval.tree = (CommonTree) page;
        return retval;
    }

    /** A type name, {@code string} or {@code list:string}: one node with the whole text. */
    private Object typeName(String expected)
    {
        Token first = matchName(expected);
        if (LA(1) == COLON && isNameType(LA(2))) {
            consume();
            return retyped(first, IDENTIFIER, first.getText() + ":" + consume().getText());
        }
        return leaf(first);
    }

    /** {@code (int a, string b as "x")}: PARAMS(PARAM(type, name, default?), ...); untyped names stay bare. */
    private Object parameters(boolean typed)
    {
        Token open = match(LPAREN, "'('");
        if (LA(1) == RPAREN) {
            consume();
            return null;
        }
        Object params = node(PARAMS, open, "PARAMS");
        do {
            if (LA(1) == COMMA) {
                consume();
            }
            Token start = LT(1);
            Object type = typeName("a parameter");
            if (isNameType(LA(1))) {
                Object param = node(PARAM, start, "PARAM");
                add(param, type);
                add(param, leaf(consume()));
                if (isWord(1, "as")) {
                    consume();
                    add(param, gExpressionParser.expression());
                }
                add(params, close(param, start));
            } else {
                add(params, type);
            }
        } while (LA(1) == COMMA);
        match(RPAREN, "')'");
        return close(params, open);
    }

    // ================================================================ statements

    /** Statements up to a closing brace, a page's {@code <%} or the end: STATEMENTS(...). */
    private Object statementList()
    {
        Token start = LT(1);
        Object statements = node(STATEMENTS, start, "STATEMENTS");
        while (true) {
            for (Token comment : pendingComments(new ArrayList<>())) {
                add(statements, commentStatement(comment));
            }
            if (LA(1) == EOF || LA(1) == RBRACE) {
                break;
            }
            if (LA(1) == SEMI) {
                consume();
                continue;
            }
            add(statements, statement());
        }
        Token stop = last();
        if (stop == null || stop.getTokenIndex() < start.getTokenIndex()) {
            stop = start;
        }
        return bounds(statements, start, stop);
    }

    private Object commentStatement(Token comment)
    {
        Object statement = node(COMMENT, comment, "COMMENT");
        add(statement, adaptor.create(comment));
        return bounds(statement, comment, comment);
    }

    /** COMMENTS(COMMENT(token)...) for comments just before the next token, or null. */
    private Object commentsBefore()
    {
        List<Token> comments = pendingComments(new ArrayList<>());
        if (comments.isEmpty()) {
            return null;
        }
        Object container = node(COMMENTS, comments.get(0), "COMMENTS");
        for (Token comment : comments) {
            add(container, commentStatement(comment));
        }
        return bounds(container, comments.get(0), comments.get(comments.size() - 1));
    }

    /** {@code { statements }}: STATEMENTS. */
    private Object block()
    {
        Token open = match(LBRACE, "'{'");
        Object statements = statementList();
        match(RBRACE, "'}'");
        return bounds(statements, open, last());
    }

    private Object statement()
    {
        Object statement = null;
        if (LA(1) == SCRIPT_CLOSE) {
            return htmlStatement();
        }
        if (LA(1) == IDENTIFIER) {
            String word = lower(1);
            switch (word) {
                case "if":
                    if (LA(2) == LPAREN) {
                        return ifStatement();
                    }
                    break;
                case "for":
                    if (isWord(2, "each")) {
                        return forEach();
                    }
                    break;
                case "try":
                    if (LA(2) == LBRACE) {
                        return tryCatch();
                    }
                    break;
                case "return":
                    statement = returnStatement();
                    break;
                case "break":
                    statement = retyped(consume(), BREAK, null);
                    break;
                case "continue":
                    statement = retyped(consume(), CONTINUE, null);
                    break;
                case "info":
                case "alert":
                    if (LA(2) != ASSIGN && LA(2) != DOT && LA(2) != SEMI) {
                        statement = debug();
                    }
                    break;
                case "throws":
                    if (LA(2) != ASSIGN && LA(2) != DOT) {
                        Token kw = consume();
                        statement = retyped(kw, THROWS, null);
                        add(statement, gExpressionParser.expression());
                        close(statement, kw);
                    }
                    break;
                case "cancel":
                    if (isWord(2, "submit") || isWord(2, "delete")) {
                        Token kw = consume();
                        statement = node(TERMINATE, kw, "TERMINATE");
                        add(statement, leaf(kw));
                        add(statement, leaf(consume()));
                        close(statement, kw);
                    }
                    break;
                case "update":
                    if (isNameType(LA(2)) && LA(3) == LBRACKET) {
                        statement = update();
                    }
                    break;
                case "delete":
                    if (isWord(2, "from")) {
                        statement = delete();
                    }
                    break;
                case "sendmail":
                    if (LA(2) == LBRACKET) {
                        statement = sendMail();
                    }
                    break;
                case "share":
                case "unshare":
                    if (LA(2) == IDENTIFIER && LA(3) == LPAREN) {
                        statement = share();
                    }
                    break;
                case "hide":
                case "show":
                case "enable":
                case "disable":
                case "focus":
                case "clear":
                    if (isNameType(LA(2)) && LA(3) != ASSIGN && LA(3) != LPAREN && LA(3) != COLON) {
                        statement = fieldTask();
                    }
                    break;
                case "reload":
                    if (LA(2) == SEMI || LA(2) == RBRACE || LA(2) == EOF) {
                        Token kw = consume();
                        statement = clientStatement(kw, retyped(kw, RELOAD, null));
                    }
                    break;
                case "success":
                    if (isWord(2, "message")) {
                        statement = successMessage();
                    }
                    break;
                default:
                    break;
            }
            if (statement == null) {
                Object task = taskExpression();
                if (task != null) {
                    statement = task;
                }
            }
        }
        if (statement == null && isNameType(LA(1)) && LA(2) == COLON && isWord(3, "ui") && LA(4) == DOT) {
            statement = uiTask();
        }
        if (statement == null) {
            statement = assignmentOrCall();
        }
        if (LA(1) == SEMI) {
            consume();
        } else if (last().getType() != RBRACKET && last().getType() != RBRACE) {
            throw syntaxError(LT(1), "missing ';' at " + describe(LT(1)));
        }
        return statement;
    }

    /** {@code x = e}: ASSIGNMENT(=(x, e)); a call alone is CALL(FUNCTIONNODE ...). */
    private Object assignmentOrCall()
    {
        Token start = LT(1);
        ApplicationParser_ExpressionParser.Operand target = gExpressionParser.postfix(true);
        if (LA(1) == ASSIGN) {
            Token eq = consume();
            Object assign = adaptor.create(eq);
            add(assign, target.finish());
            add(assign, gExpressionParser.expression());
            close(assign, start);
            Object statement = node(ASSIGNMENT, start, "ASSIGNMENT");
            add(statement, assign);
            return close(statement, start);
        }
        if (target.rawCall) {
            Object statement = node(CALL, start, "CALL");
            add(statement, target.finishStatement());
            return close(statement, start);
        }
        throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting '='");
    }

    /** {@code if(c) {..} else if(c) {..} else {..}}: IF(COND(c), STATEMENTS, ELSEIF(COND, STATEMENTS, COMMENTS?)*, ELSE(STATEMENTS, COMMENTS?)?). */
    private Object ifStatement()
    {
        Token ifToken = consume();
        Object ifNode = retyped(ifToken, IF, null);
        add(ifNode, condition());
        add(ifNode, block());
        while (true) {
            int resume = nextCommentIndex;
            Object comments = commentsBefore();
            if (!isWord(1, "else")) {
                nextCommentIndex = resume;
                break;
            }
            Token elseToken = consume();
            if (isWord(1, "if") && LA(2) == LPAREN) {
                consume();
                Object elseIf = node(ELSEIF, elseToken, "ELSEIF");
                add(elseIf, condition());
                add(elseIf, block());
                add(elseIf, comments);
                add(ifNode, close(elseIf, elseToken));
            } else {
                Object elseNode = retyped(elseToken, ELSE, null);
                add(elseNode, block());
                add(elseNode, comments);
                add(ifNode, close(elseNode, elseToken));
                break;
            }
        }
        return close(ifNode, ifToken);
    }

    /** {@code (criteria)}: COND(criteria). */
    private Object condition()
    {
        Token open = match(LPAREN, "'('");
        Object cond = node(COND, open, "COND");
        add(cond, gExpressionParser.expression());
        match(RPAREN, "')'");
        return close(cond, open);
    }

    /**
     * {@code for each [lookup] v in e {..}}: FOREACH(details(v, e, lookup?), STATEMENTS), or
     * FOREACHRECORD when e is a record fetch; {@code for each index i in e}: FOREACHINDEX.
     */
    private Object forEach()
    {
        Token forToken = consume();
        matchWord("each");
        boolean isIndex = false;
        if (isWord(1, "index") && isNameType(LA(2))) {
            consume();
            isIndex = true;
        }
        Token variable = matchName("a variable");
        Token lookup = null;
        if (!isIndex && isNameType(LA(1)) && !isWord(1, "in")) {
            lookup = variable;
            variable = consume();
        }
        matchWord("in");
        Object details = node(FOREACH_DETAILS, variable, "FOREACH_DETAILS");
        add(details, leaf(variable));
        Object collection = gExpressionParser.expression();
        add(details, collection);
        if (lookup != null) {
            add(details, leaf(lookup));
        }
        close(details, forToken);
        int type = isIndex ? FOREACHINDEX : ((CommonTree) collection).getType() == FETCHSTATMENT ? FOREACHRECORD : FOREACH;
        Object loop = node(type, forToken, type == FOREACHINDEX ? "FOREACHINDEX" : type == FOREACHRECORD ? "FOREACHRECORD" : "FOREACH");
        add(loop, details);
        add(loop, block());
        return close(loop, forToken);
    }

    /** {@code try {..} catch (e) {..}}: TRY_CATCH(TRY(STATEMENTS), CATCH(CATCH_VAR(e), CATCH_BLOCK(STATEMENTS)), COMMENTS?). */
    private Object tryCatch()
    {
        Token tryToken = consume();
        Object tryNode = retyped(tryToken, TRY, null);
        add(tryNode, block());
        close(tryNode, tryToken);
        Object comments = commentsBefore();
        Token catchToken = matchWord("catch");
        match(LPAREN, "'('");
        Token variable = matchName("a variable");
        match(RPAREN, "')'");
        Object catchVar = node(CATCH_VAR, variable, "CATCH_VAR");
        add(catchVar, leaf(variable));
        bounds(catchVar, variable, variable);
        Object catchBlock = node(CATCH_BLOCK, LT(1), "CATCH_BLOCK");
        Token blockStart = LT(1);
        add(catchBlock, block());
        close(catchBlock, blockStart);
        Object catchNode = retyped(catchToken, CATCH, null);
        add(catchNode, catchVar);
        add(catchNode, catchBlock);
        close(catchNode, catchToken);
        Object statement = node(TRY_CATCH, tryToken, "TRY_CATCH");
        add(statement, tryNode);
        add(statement, catchNode);
        add(statement, comments);
        return close(statement, tryToken);
    }

    /** {@code return e}: return(e?). */
    private Object returnStatement()
    {
        Token kw = consume();
        Object statement = retyped(kw, RETURN, null);
        if (LA(1) != SEMI && LA(1) != RBRACE && LA(1) != EOF) {
            add(statement, gExpressionParser.expression());
        }
        return close(statement, kw);
    }

    /** {@code info e} / {@code alert e}: CLIENT(info, e), the keyword typed DEBUG. */
    private Object debug()
    {
        Token kw = consume();
        Object statement = node(CLIENT, kw, "CLIENT");
        add(statement, retyped(kw, DEBUG, null));
        add(statement, gExpressionParser.expression());
        return close(statement, kw);
    }

    private Object clientStatement(Token start, Object task)
    {
        Object statement = node(CLIENT, start, "CLIENT");
        add(statement, task);
        return close(statement, start);
    }

    /** {@code hide f, row.g}: CLIENT(hide(f, FETCHFIELD(row(g)))). */
    private Object fieldTask()
    {
        Token kw = consume();
        int type;
        switch (kw.getText().toLowerCase()) {
            case "hide": type = HIDE; break;
            case "show": type = SHOW; break;
            case "enable": type = ENABLE; break;
            case "disable": type = DISABLE; break;
            case "focus": type = FOCUS; break;
            default: type = CLEAR; break;
        }
        Object task = retyped(kw, type, null);
        do {
            if (LA(1) == COMMA) {
                consume();
            }
            add(task, clientField());
        } while (LA(1) == COMMA);
        close(task, kw);
        return clientStatement(kw, task);
    }

    /** A field in a client task: a name, or FETCHFIELD(base(field, ...)) for a dotted one. */
    private Object clientField()
    {
        Token head = matchName("a field name");
        if (LA(1) != DOT) {
            return leaf(head);
        }
        Object base = leaf(head);
        while (LA(1) == DOT && isNameType(LA(2))) {
            consume();
            add(base, leaf(consume()));
        }
        close(base, head);
        Object field = node(FETCHFIELD, head, "FETCHFIELD");
        add(field, base);
        return close(field, head);
    }

    /** {@code success message e}: CLIENT(SUCCESS_MESSAGE(e)). */
    private Object successMessage()
    {
        Token kw = consume();
        consume();
        Object task = retyped(kw, SUCCESS_MESSAGE, null);
        add(task, gExpressionParser.expression());
        close(task, kw);
        return clientStatement(kw, task);
    }

    /** {@code f:ui.add(v)}: CLIENT(UI_ADD(add(f, v))). */
    private Object uiTask()
    {
        Token start = LT(1);
        Object field = leaf(consume());
        consume();
        consume();
        consume();
        Token function = LT(1);
        if (!isWord(1, "add") && !isWord(1, "append")) {
            throw syntaxError(function, "mismatched input " + describe(function) + " expecting 'add'");
        }
        consume();
        match(LPAREN, "'('");
        Object functionNode = leaf(function);
        add(functionNode, field);
        add(functionNode, gExpressionParser.expression());
        match(RPAREN, "')'");
        close(functionNode, start);
        Object task = node(UI_ADD, start, "UI_ADD");
        add(task, functionNode);
        close(task, start);
        return clientStatement(start, task);
    }

    /** {@code share form("name", email)}: share(form("name", email)). */
    private Object share()
    {
        Token kw = consume();
        Object statement = retyped(kw, SHARE, null);
        Token type = consume();
        Object typeNode = leaf(type);
        match(LPAREN, "'('");
        do {
            if (LA(1) == COMMA) {
                consume();
            }
            add(typeNode, gExpressionParser.expression());
        } while (LA(1) == COMMA);
        match(RPAREN, "')'");
        add(statement, close(typeNode, type));
        return close(statement, kw);
    }

    /** {@code %> text <%}: HTML_EXPR(text), or null for empty text. */
    private Object htmlStatement()
    {
        Token close = consume();
        Object content = gExpressionParser.htmlRun(false);
        if (LA(1) == SCRIPT_OPEN) {
            consume();
        } else if (LA(1) != EOF) {
            throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting '<%'");
        }
        if (content == null) {
            return null;
        }
        Object statement = node(HTML_EXPR, close, "HTML_EXPR");
        add(statement, content);
        return close(statement, close);
    }

    // ================================================================ record tasks

    /** A form reference with optional criteria: DO(form, COND(criteria)?). */
    private Object formReference(boolean withCriteria)
    {
        Token form = matchName("a form name");
        Object doNode = node(DO, form, "DO");
        add(doNode, leaf(form));
        if (withCriteria) {
            add(doNode, gExpressionParser.criteria());
        }
        return close(doNode, form);
    }

    /** {@code insert into F [ f = v ... ]}: INSERT(F, FIELDS(=(f, v)...)). */
    private Object insert()
    {
        Token kw = consume();
        matchWord("into");
        Object statement = retyped(kw, INSERT, null);
        add(statement, leaf(matchName("a form name")));
        add(statement, fieldValues());
        return close(statement, kw);
    }

    /** {@code update F[c] sort by .. range from .. to .. [ f = v ]}: UPDATE(DO(F, COND, SORT_RANGE?), FIELDS). */
    private Object update()
    {
        Token kw = consume();
        Object statement = retyped(kw, UPDATE, null);
        Token form = LT(1);
        Object doNode = formReference(hasCriteria());
        if ((isWord(1, "sort") && isWord(2, "by")) || (isWord(1, "range") && isWord(2, "from"))) {
            add(doNode, gExpressionParser.sortRange());
            close(doNode, form);
        }
        add(statement, doNode);
        add(statement, fieldValues());
        return close(statement, kw);
    }

    /**
     * After {@code update F}: whether the bracket that follows is a criteria, that is, whether
     * another bracket or a sort/range clause comes after its closing one.
     */
    private boolean hasCriteria()
    {
        int depth = 0;
        for (int k = 2; LA(k) != EOF; k++) {
            if (LA(k) == LBRACKET) {
                depth++;
            } else if (LA(k) == RBRACKET && --depth == 0) {
                return LA(k + 1) == LBRACKET || isWord(k + 1, "sort") || isWord(k + 1, "range");
            }
        }
        return false;
    }

    /** {@code delete from F[c]}: DELETE(DO(F, COND?)). */
    private Object delete()
    {
        Token kw = consume();
        matchWord("from");
        Object statement = retyped(kw, DELETE, null);
        add(statement, formReference(LA(2) == LBRACKET));
        return close(statement, kw);
    }

    /** {@code [ f = v  g.h = w ]}: FIELDS(=(f, v), =(g(h), w)). */
    private Object fieldValues()
    {
        Token open = match(LBRACKET, "'['");
        Object fields = node(FIELDS, open, "FIELDS");
        while (LA(1) != RBRACKET) {
            if (LA(1) == COMMA || LA(1) == SEMI) {
                consume();
                continue;
            }
            Token start = LT(1);
            Object field = leaf(matchName("a field name"));
            while (LA(1) == DOT) {
                consume();
                add(field, leaf(matchName("a field name")));
            }
            close(field, start);
            Token eq = match(ASSIGN, "'='");
            Object pair = adaptor.create(eq);
            add(pair, field);
            add(pair, gExpressionParser.expression());
            add(fields, close(pair, start));
        }
        match(RBRACKET, "']'");
        return close(fields, open);
    }

    // ================================================================ bracketed tasks

    /** A property of a bracketed task: its words (as written) and its node type. */
    private static final class Key
    {
        final String[] words;
        final int type;

        Key(int type, String... words)
        {
            this.words = words;
            this.type = type;
        }
    }

    private static final Key[] INVOKEURL_KEYS = {
        new Key(URL, "url"), new Key(SERVICE, "service"), new Key(PATH, "path"), new Key(TYPE, "type"),
        new Key(PARAMETERS, "parameters"), new Key(BODY, "body"), new Key(HEADERS, "headers"),
        new Key(DETAILED, "detailed"), new Key(FILES, "files"), new Key(CONNECTION, "connection"),
        new Key(CONTENT_TYPE_URL, "content", "-", "type"), new Key(RESPONSE_DECODING, "response", "-", "decoding"),
        new Key(RESPONSE_FORMAT, "response", "-", "format") };

    private static final Key[] INVOKEAPI_KEYS = {
        new Key(SERVICE, "service"), new Key(PATH, "path"), new Key(TYPE, "type"), new Key(PARAMETERS, "parameters"),
        new Key(BODY, "body"), new Key(HEADERS, "headers"), new Key(CONNECTION, "connection"),
        new Key(RESPONSE_FORMAT, "response", "-", "format"), new Key(RESPONSE_DECODING, "response", "-", "decoding") };

    private static final Key[] INVOKEINTEGRATION_KEYS = {
        new Key(URL, "url"), new Key(SERVICE, "service"), new Key(PATH, "path"), new Key(TYPE, "type"),
        new Key(PARAMETERS, "parameters"), new Key(HEADERS, "headers"), new Key(BODY_TYPE, "body", "-", "type"),
        new Key(BODY, "body"), new Key(RESPONSE_FORMAT, "response", "-", "format"), new Key(CONNECTION, "connection") };

    private static final Key[] FTP_KEYS = {
        new Key(ACTION, "action"), new Key(HOST, "host"), new Key(PORT, "port"), new Key(PATH, "path"),
        new Key(FILES, "files"), new Key(CONNECTION, "connection") };

    private static final Key[] ZIA_KEYS = {
        new Key(MESSAGE, "message"), new Key(MESSAGE, "prompt"), new Key(ZIA_ACTION, "action"), new Key(FILES, "files"),
        new Key(CONTEXT, "context"), new Key(ZIA_PARAMETERS, "parameters"), new Key(VENDOR, "vendor"), new Key(MODEL, "model") };

    private static final Key[] TRIGGER_AI_AGENT_KEYS = {
        new Key(NAME, "name"), new Key(QUERY, "query"), new Key(PARAMETERS, "parameters"), new Key(FILES, "files") };

    private static final Key[] SENDSMS_KEYS = {
        new Key(FROM, "from"), new Key(TO, "to"), new Key(MESSAGE, "message"), new Key(CONNECTION, "connection") };

    private static final Key[] PUSH_NOTIFICATION_KEYS = {
        new Key(TO, "to"), new Key(TITLE, "title"), new Key(MESSAGE, "message") };

    private static final Key[] EXECUTE_SHELL_SCRIPT_KEYS = {
        new Key(FILE, "file"), new Key(ARGUMENTS, "arguments") };

    private static final Key[] ASYNC_KEYS = { new Key(CALL, "function"), new Key(TAG, "tag") };

    private static final Key[] SENDMAIL_KEYS = {
        new Key(FROM, "from"), new Key(TO, "to"), new Key(CC, "cc"), new Key(BCC, "bcc"), new Key(REPLY_TO, "reply", "to"),
        new Key(SUBJECT, "subject"), new Key(MESSAGE, "message"), new Key(LANGUAGE, "language"),
        new Key(CONTENT_TYPE, "content", "type"), new Key(TRIM_TAGS, "trim", "tags"), new Key(ATTACHMENTS, "attachments") };

    /** The key at the current position (the longest match), or null. */
    private Key key(Key[] keys)
    {
        Key found = null;
        for (Key key : keys) {
            boolean matches = true;
            for (int i = 0; i < key.words.length && matches; i++) {
                Token t = LT(i + 1);
                matches = t.getText() != null && t.getText().equalsIgnoreCase(key.words[i]) && t.getType() != STRING && t.getType() != DATE;
            }
            if (matches && LA(key.words.length + 1) == COLON && (found == null || key.words.length > found.words.length)) {
                found = key;
            }
        }
        return found;
    }

    /**
     * A bracketed task used as a statement or a value ({@code invokeurl [..]},
     * {@code insert into F [..]}, ...), or null (nothing consumed) when the input does not start
     * one.
     */
    Object taskExpression()
    {
        if (LA(1) != IDENTIFIER) {
            return null;
        }
        String word = lower(1);
        if (word.equals("insert") && isWord(2, "into")) {
            return insert();
        }
        if (word.equals("zoho") && LA(2) == DOT && isWord(3, "sdp") && LA(4) == DOT && isWord(5, "invokeurl") && LA(6) == LBRACKET) {
            Token start = consume();
            consume();
            consume();
            consume();
            Token kw = consume();
            return invokeTask(start, kw, INVOKEURL, INVOKEURL_CONTENT, INVOKEURL_KEYS, true, true);
        }
        if (LA(2) != LBRACKET) {
            return null;
        }
        Token kw = LT(1);
        switch (word) {
            case "invokeurl":
                consume();
                return invokeTask(kw, kw, INVOKEURL, INVOKEURL_CONTENT, INVOKEURL_KEYS, true, false);
            case "invokeapi":
                consume();
                return invokeTask(kw, kw, INVOKEAPI, INVOKEAPI_CONTENT, INVOKEAPI_KEYS, false, false);
            case "invokeintegration":
                consume();
                return invokeTask(kw, kw, INVOKEINTEGRATION, INVOKEINTEGRATION_CONTENT, INVOKEINTEGRATION_KEYS, true, false);
            case "ftp":
            case "sftp": {
                consume();
                Object task = invokeTask(kw, kw, FTP, FTP_CONTENT, FTP_KEYS, false, false);
                if (word.equals("sftp")) {
                    add(task, bounds(node(SFTP, kw, "SFTP"), kw, kw));
                }
                return task;
            }
            case "zia":
                consume();
                return invokeTask(kw, kw, ZIA, ZIA_CONTENT, ZIA_KEYS, false, false);
            case "triggeraiagent":
                consume();
                return invokeTask(kw, kw, TRIGGER_AI_AGENT, TRIGGER_AI_AGENT_CONTENT, TRIGGER_AI_AGENT_KEYS, false, false);
            case "sendsms":
                consume();
                return invokeTask(kw, kw, SENDSMS, -1, SENDSMS_KEYS, false, false);
            case "pushnotification":
                consume();
                return invokeTask(kw, kw, PUSH_NOTIFICATION, -1, PUSH_NOTIFICATION_KEYS, false, false);
            case "executeshellscript":
                consume();
                return invokeTask(kw, kw, EXECUTE_SHELL_SCRIPT, -1, EXECUTE_SHELL_SCRIPT_KEYS, false, false);
            case "async":
                consume();
                return invokeTask(kw, kw, ASYNC, ASYNC_QUEUE, ASYNC_KEYS, false, false);
            default:
                return null;
        }
    }

    /**
     * {@code kw [ key : value ... ]}: kw(content(key(value)...)) or, without a content type,
     * kw(key(value)...). With urlGroup, url, service and path go into one URL_CONTENT node.
     */
    private Object invokeTask(Token start, Token kw, int taskType, int contentType, Key[] keys, boolean urlGroup, boolean sdpod)
    {
        Token open = match(LBRACKET, "'['");
        List<Object> properties = new ArrayList<>();
        Object urlContent = null;
        while (LA(1) != RBRACKET) {
            if (LA(1) == COMMA || LA(1) == SEMI) {
                consume();
                continue;
            }
            Key key = key(keys);
            if (key == null) {
                throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting a " + kw.getText() + " attribute");
            }
            Token keyToken = LT(1);
            for (int i = 0; i < key.words.length; i++) {
                consume();
            }
            consume();
            Object property = node(key.type, keyToken, keyToken.getText());
            if (key.type == CALL) {
                ApplicationParser_ExpressionParser.Operand call = gExpressionParser.postfix(true);
                if (!call.rawCall) {
                    throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting '('");
                }
                add(property, call.finishStatement());
            } else {
                add(property, gExpressionParser.expression());
                while (key.type == TO && LA(1) == COMMA && keyAfterComma(keys) == null && LA(2) != RBRACKET) {
                    consume();
                    add(property, gExpressionParser.expression());
                }
            }
            close(property, keyToken);
            if (urlGroup && (key.type == URL || key.type == SERVICE || key.type == PATH)) {
                if (urlContent == null) {
                    urlContent = node(URL_CONTENT, keyToken, "URL_CONTENT");
                    properties.add(urlContent);
                }
                add(urlContent, property);
                close(urlContent, keyToken);
            } else if (key.type == CALL) {
                properties.add(0, property);
            } else {
                properties.add(property);
            }
        }
        match(RBRACKET, "']'");
        Object task = node(taskType, kw, kw.getText());
        Object container = task;
        if (contentType >= 0) {
            container = node(contentType, open, "CONTENT");
        }
        for (Object property : properties) {
            add(container, property);
        }
        if (container != task) {
            add(task, close(container, open));
        }
        if (sdpod) {
            add(task, bounds(node(SDPOD, start, "SDPOD"), start, kw));
        }
        return close(task, start);
    }

    /**
     * {@code sendmail [ from : a to : b, c subject : s message : m content type : html ... ]}:
     * SENDMAIL(FROM(a), TO(b, c), CC?, BCC?, REPLY_TO?, MESSAGE(SUBJECT(s), m, CONTENT_TYPE(html, TRIM_TAGS?)?),
     * LANGUAGE?, ATTACHMENTS?).
     */
    private Object sendMail()
    {
        Token kw = consume();
        Token open = match(LBRACKET, "'['");
        Map<Integer, Object> parts = new LinkedHashMap<>();
        Token messageKey = null;
        Object subject = null;
        Object message = null;
        Object contentType = null;
        Object trimTags = null;
        while (LA(1) != RBRACKET) {
            if (LA(1) == COMMA || LA(1) == SEMI) {
                consume();
                continue;
            }
            Key key = key(SENDMAIL_KEYS);
            if (key == null) {
                throw syntaxError(LT(1), "mismatched input " + describe(LT(1)) + " expecting a sendmail attribute");
            }
            Token keyToken = LT(1);
            for (int i = 0; i < key.words.length; i++) {
                consume();
            }
            consume();
            Object property = node(key.type, keyToken, keyToken.getText());
            switch (key.type) {
                case TO:
                case CC:
                case BCC:
                case REPLY_TO:
                    add(property, gExpressionParser.expression());
                    while (LA(1) == COMMA && LA(2) != RBRACKET && keyAfterComma(SENDMAIL_KEYS) == null) {
                        consume();
                        add(property, gExpressionParser.expression());
                    }
                    break;
                case CONTENT_TYPE:
                    add(property, leaf(consume()));
                    if (LA(1) == IDENTIFIER && LA(2) != COLON && key(SENDMAIL_KEYS) == null && !isMailKeyWord(1)) {
                        add(property, leaf(consume()));
                    }
                    break;
                case ATTACHMENTS:
                    do {
                        if (LA(1) == COMMA) {
                            consume();
                        }
                        add(property, attachment());
                    } while (LA(1) == COMMA && keyAfterComma(SENDMAIL_KEYS) == null);
                    break;
                default:
                    add(property, gExpressionParser.expression());
                    break;
            }
            close(property, keyToken);
            switch (key.type) {
                case SUBJECT:
                    subject = property;
                    break;
                case MESSAGE:
                    messageKey = keyToken;
                    message = ((CommonTree) property).getChild(0);
                    break;
                case CONTENT_TYPE:
                    contentType = property;
                    break;
                case TRIM_TAGS:
                    trimTags = property;
                    break;
                default:
                    parts.put(key.type, property);
                    break;
            }
        }
        match(RBRACKET, "']'");
        Object statement = retyped(kw, SENDMAIL, null);
        for (int type : new int[] { FROM, TO, CC, BCC, REPLY_TO }) {
            add(statement, parts.get(type));
        }
        if (subject != null || message != null) {
            Token anchor = messageKey != null ? messageKey : open;
            Object messageNode = node(MESSAGE, anchor, "message");
            add(messageNode, subject);
            add(messageNode, message);
            if (contentType != null) {
                add(contentType, trimTags);
                trimTags = null;
            }
            add(messageNode, contentType);
            add(statement, close(messageNode, anchor));
        }
        add(statement, parts.get(LANGUAGE));
        add(statement, parts.get(ATTACHMENTS));
        add(statement, trimTags);
        return close(statement, kw);
    }

    private boolean isMailKeyWord(int k)
    {
        for (Key key : SENDMAIL_KEYS) {
            if (isWord(k, key.words[0])) {
                return true;
            }
        }
        return false;
    }

    /** The task key right after a comma, if any (a comma may also separate attributes). */
    private Key keyAfterComma(Key[] keys)
    {
        if (LA(1) != COMMA) {
            return null;
        }
        int mark = input.mark();
        consume();
        Key key = key(keys);
        input.rewind(mark);
        return key;
    }

    /**
     * One mail attachment: {@code view:V[c]}, {@code report:R}, {@code file:e},
     * {@code template:T[:Form record]}, each with an optional {@code as PDF}.
     */
    private Object attachment()
    {
        Token kindToken = matchName("an attachment type");
        match(COLON, "':'");
        String kind = kindToken.getText().toLowerCase();
        Object attachment;
        Object fileType = null;
        switch (kind) {
            case "view":
            case "report": {
                Token name = matchName("a name");
                Object detail = node(DO, name, "DO");
                add(detail, leaf(name));
                if (kind.equals("view") && LA(1) == LBRACKET) {
                    add(detail, gExpressionParser.criteria());
                }
                close(detail, name);
                attachment = node(kind.equals("view") ? VIEW_ATTACHMENT : REPORT_ATTACHMENT, kindToken, kind);
                add(attachment, detail);
                if (isWord(1, "as")) {
                    consume();
                    add(attachment, leaf(consume()));
                }
                break;
            }
            case "template": {
                Token name = matchName("a template name");
                attachment = node(TEMPLATE, kindToken, kind);
                add(attachment, leaf(name));
                Object form = null;
                Object record = null;
                if (LA(1) == COLON) {
                    consume();
                    form = leaf(matchName("a form name"));
                    record = gExpressionParser.postfix(false).finish();
                }
                if (isWord(1, "as")) {
                    consume();
                    fileType = leaf(consume());
                } else if (form != null) {
                    fileType = node(IDENTIFIER, name, "PDF");
                }
                add(attachment, fileType);
                add(attachment, form);
                add(attachment, record);
                break;
            }
            default: {
                attachment = node(FILE, kindToken, kind);
                add(attachment, gExpressionParser.postfix(false).finish());
                if (isWord(1, "as")) {
                    consume();
                    add(attachment, leaf(consume()));
                }
                break;
            }
        }
        return close(attachment, kindToken);
    }
}
