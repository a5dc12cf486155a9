package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.statements.AssignmentStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.ExecuteShellScriptTask;
import com.zoho.deluge.statements.InvokeApiTask;
import com.zoho.deluge.statements.InvokeIntegrationTask;
import com.zoho.deluge.statements.InvokeUrlTask;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import org.antlr.runtime.tree.CommonTree;

/**
 * Turns parse trees for invoke and shell-script tasks into statement objects. Each task has two
 * entry points. The plain one analyzes the argument expressions and wraps the raw tree. The
 * ForExprFlow one analyzes them the same way, then also converts each option into a
 * DelugeExpression and records the source line.
 */
public class ExpressionAnalyzer {
    /**
     * Passed to every tree-to-expression conversion in this class.
     */
    private DelugeReferencer reference = null;

    /**
     * Column references are attached only to assignment statements, and only when a referencer is
     * given. The cast assumes every AssignmentStatement is a StatementImpl.
     */
    private void addcolref(DelugeStatement statement, ColumnReferencer columnReferencer) {
        if (statement instanceof AssignmentStatement && columnReferencer != null) {
            ((StatementImpl) statement).setColrefs(columnReferencer);
        }
    }

    /**
     * When there is no type-231 child, nothing is analyzed and the task still wraps the tree.
     */
    public InvokeUrlTask analyzeInvokeUrlTask(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(231);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                // A type-244 child is analyzed twice: analyzeURLContent covers the first child of
                // each of its children, and the next line still analyzes the 244 node's own first
                // child.
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        return new InvokeUrlTask(variableName, statement);
    }

    /**
     * Analyzes exactly as analyzeInvokeUrlTask does, then builds an InvokeUrlInfo from the options
     * under the statement's first child.
     */
    public InvokeUrlTask analyzeInvokeUrlTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(231);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        CommonTree invokeUrlTree = (CommonTree) statement.getChild(0);
        // This is checked on the statement itself, not on the node read below, so any direct child
        // of type 230 sets the flag.
        boolean isSdpod = statement.getFirstChildWithType(230) != null;
        // Precondition: the statement's first child must have a type-244 child. Otherwise
        // urlContent is null and the next line throws a NullPointerException.
        CommonTree urlContent = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
        // Every optional option follows one pattern. If the option node is present, its first
        // child is the value. If it is absent, the field stays null or takes a default.
        CommonTree urlTree = urlContent.getFirstChildWithType(239) != null ? (CommonTree) urlContent.getFirstChildWithType(239).getChild(0) : null;
        DelugeExpression urlExpression = urlTree == null ? null : TreeToExpressionConverter.convertToExpression(urlTree, reference);

        CommonTree serviceNameTree = urlContent.getFirstChildWithType(275) != null ? (CommonTree) urlContent.getFirstChildWithType(275).getChild(0) : null;
        DelugeExpression serviceNameExpression = serviceNameTree == null ? null : TreeToExpressionConverter.convertToExpression(serviceNameTree,reference);
        CommonTree pathTree = urlContent.getFirstChildWithType(276) != null ? (CommonTree) urlContent.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeUrlTree.getFirstChildWithType(247) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(247).getChild(0) : null;
        // The method defaults to "GET" when no type-247 option is given. A given method is
        // upper-cased, so "post" becomes "POST".
        String typeString = typeTree == null ? "GET" : typeTree.getText().toUpperCase();
        CommonTree requestMapTree = invokeUrlTree.getFirstChildWithType(242) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree contentTypeTree = invokeUrlTree.getFirstChildWithType(253) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(253).getChild(0) : null;
        DelugeExpression contentTypeExpression = contentTypeTree == null ? null : TreeToExpressionConverter.convertToExpression(contentTypeTree,reference);
        CommonTree bodyTree = invokeUrlTree.getFirstChildWithType(246) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        CommonTree headerMapTree = invokeUrlTree.getFirstChildWithType(243) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(243).getChild(0) : null;
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree detailedTree = invokeUrlTree.getFirstChildWithType(249) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(249).getChild(0) : null;
        DelugeExpression detailedExpression = detailedTree == null ? null : TreeToExpressionConverter.convertToExpression(detailedTree,reference);
        CommonTree responseDecodingTree = invokeUrlTree.getFirstChildWithType(255) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(255).getChild(0) : null;
        DelugeExpression responseDecodingExpression = responseDecodingTree == null ? null : TreeToExpressionConverter.convertToExpression(responseDecodingTree,reference);
        CommonTree responseFormatTree = invokeUrlTree.getFirstChildWithType(254) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(254).getChild(0) : null;
        // Response format is kept as raw token text and is null when absent. The API task defaults
        // to "DEFAULT" instead, and the integration task to "NONE".
        String respFormat = responseFormatTree == null ? null : responseFormatTree.getText();
        CommonTree fileTree = invokeUrlTree.getFirstChildWithType(250) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(250).getChild(0) : null;
        DelugeExpression fileExpression = fileTree == null ? null : TreeToExpressionConverter.convertToExpression(fileTree,reference);
        CommonTree connectionTree = invokeUrlTree.getFirstChildWithType(60) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        InvokeUrlTask.InvokeUrlInfo invokeUrlInfo = new InvokeUrlTask.InvokeUrlInfo(isSdpod,urlExpression,serviceNameExpression,pathExpression,typeString,requestMapExpression,contentTypeExpression,bodyExpression,headerExpression,detailedExpression,responseDecodingExpression,respFormat,fileExpression,connectionExpression);
        // The line number comes from the statement tree, not from any option node.
        return new InvokeUrlTask(variableName, invokeUrlInfo,statement.getLine());
    }

    /**
     * Each child of the type-234 node is analyzed through its first child. There is no special
     * case for nested content.
     */
    public InvokeApiTask analyzeInvokeApiTask(String variableName, CommonTree statement) {
        CommonTree invokeApiContentTree = (CommonTree) statement.getFirstChildWithType(234);
        if (invokeApiContentTree != null) {
            for (int argInd = 0; argInd < invokeApiContentTree.getChildCount(); argInd++) {
                analyzeExpression((CommonTree) invokeApiContentTree.getChild(argInd).getChild(0));
            }
        }
        return new InvokeApiTask(variableName, statement);
    }

    /**
     * Analyzes as analyzeInvokeApiTask does, then builds an InvokeApiInfo.
     */
    public InvokeApiTask analyzeInvokeApiTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree invokeApiContentTree = (CommonTree) statement.getFirstChildWithType(234);
        if (invokeApiContentTree != null) {
            for (int argInd = 0; argInd < invokeApiContentTree.getChildCount(); argInd++) {
                analyzeExpression((CommonTree) invokeApiContentTree.getChild(argInd).getChild(0));
            }
        }
        CommonTree invokeApiTree = (CommonTree) statement.getChild(0);
        // The token text must be a decimal long. Text such as "12a" makes Long.parseLong throw
        // NumberFormatException. An absent option gives a null ID.
        Long serviceID = invokeApiTree.getFirstChildWithType(275) != null ? Long.valueOf(Long.parseLong(invokeApiTree.getFirstChildWithType(275).getChild(0).getText())) : null;
        CommonTree pathTree = invokeApiTree.getFirstChildWithType(276) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeApiTree.getFirstChildWithType(247) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(247).getChild(0) : null;
        // Unlike analyzeInvokeUrlTaskForExprFlow, an absent method stays null here rather than
        // defaulting to "GET".
        String typeString = typeTree == null ? null : typeTree.getText().toUpperCase();
        CommonTree requestMapTree = invokeApiTree.getFirstChildWithType(242) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree bodyTree = invokeApiTree.getFirstChildWithType(246) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        // Unlike the other options, the type-243 node itself is converted here rather than its
        // first child.
        CommonTree headerMapTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree responseDecodingTree = invokeApiTree.getFirstChildWithType(255) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(255).getChild(0) : null;
        DelugeExpression responseDecodingExpression = responseDecodingTree == null ? null : TreeToExpressionConverter.convertToExpression(responseDecodingTree,reference);
        CommonTree responseFormatTree = invokeApiTree.getFirstChildWithType(254) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(254).getChild(0) : null;
        String respFormat = responseFormatTree == null ? "DEFAULT" : responseFormatTree.getText();
        CommonTree connectionTree = invokeApiTree.getFirstChildWithType(60) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        InvokeApiTask.InvokeApiInfo invokeApiInfo = new InvokeApiTask.InvokeApiInfo(serviceID, pathExpression, typeString, requestMapExpression, bodyExpression, headerExpression, responseDecodingExpression, respFormat, connectionExpression);
        return new InvokeApiTask(variableName, invokeApiInfo,statement.getLine());
    }

    /**
     * Mirrors analyzeInvokeUrlTask but looks for a type-227 child.
     */
    public InvokeIntegrationTask analyzeInvokeIntegrationTask(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(227);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        return new InvokeIntegrationTask(variableName, statement);
    }

    /**
     * Analyzes as analyzeInvokeIntegrationTask does, then builds an InvokeIntegrationInfo. Unlike
     * the URL variant, it has no flag from type 230.
     */
    public InvokeIntegrationTask analyzeInvokeIntegrationTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(227);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        CommonTree invokeIntegTree = (CommonTree) statement.getChild(0);
        // Same precondition as the URL task: a missing type-244 child makes urlContent null and
        // the next line throws.
        CommonTree urlContent = (CommonTree) invokeIntegTree.getFirstChildWithType(244);
        CommonTree urlTree = urlContent.getFirstChildWithType(239) != null ? (CommonTree) urlContent.getFirstChildWithType(239).getChild(0) : null;
        DelugeExpression urlExpression = urlTree == null ? null : TreeToExpressionConverter.convertToExpression(urlTree, reference);
        CommonTree serviceNameTree = urlContent.getFirstChildWithType(275) != null ? (CommonTree) urlContent.getFirstChildWithType(275).getChild(0) : null;
        DelugeExpression serviceNameExpression = serviceNameTree == null ? null : TreeToExpressionConverter.convertToExpression(serviceNameTree,reference);
        CommonTree pathTree = urlContent.getFirstChildWithType(276) != null ? (CommonTree) urlContent.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeIntegTree.getFirstChildWithType(247) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(247).getChild(0) : null;
        // The method text is kept as written, without upper-casing, and is null when absent.
        String type = typeTree == null ? null : typeTree.getText();
        CommonTree requestMapTree = invokeIntegTree.getFirstChildWithType(242) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree bodyTree = invokeIntegTree.getFirstChildWithType(246) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        CommonTree bodyTypeTree = invokeIntegTree.getFirstChildWithType(245) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(245).getChild(0) : null;
        String bodyType = bodyTypeTree == null ? null : bodyTypeTree.getText();
        CommonTree headerMapTree = invokeIntegTree.getFirstChildWithType(243) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(243).getChild(0) : null;
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree responseFormatTree = invokeIntegTree.getFirstChildWithType(254) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(254).getChild(0) : null;
        // An absent response format becomes "NONE".
        String responseFormat = responseFormatTree == null ? "NONE" : responseFormatTree.getText();
        CommonTree connectionTree = invokeIntegTree.getFirstChildWithType(60) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        InvokeIntegrationTask.InvokeIntegrationInfo invokeIntegrationInfo = new InvokeIntegrationTask.InvokeIntegrationInfo(urlExpression, serviceNameExpression, pathExpression, type, requestMapExpression, bodyExpression, bodyType, headerExpression, responseFormat, connectionExpression);
        return new InvokeIntegrationTask(variableName,invokeIntegrationInfo,statement.getLine());
    }

    public ExecuteShellScriptTask analyzeExecuteShellScriptTask(String variableName, CommonTree statement) {
        // Precondition: a type-703 child must exist. A missing child fails with a
        // NullPointerException when file is dereferenced two lines below.
        CommonTree file = (CommonTree) statement.getFirstChildWithType(703);
        CommonTree argsTree = (CommonTree) statement.getFirstChildWithType(33);
        analyzeExpression((CommonTree) file.getChild(0));
        if(argsTree != null) {
            // Argument children are analyzed as they are, not through their first child as in the
            // invoke tasks.
            for (Object child : argsTree.getChildren()) {
                analyzeExpression((CommonTree) child);
            }
        }
        return new ExecuteShellScriptTask(variableName, statement);
    }

    /**
     * The same analysis as analyzeExecuteShellScriptTask, plus conversion of the file and argument
     * expressions.
     */
    public ExecuteShellScriptTask analyzeExecuteShellScriptTaskForExpFlow(String variableName, CommonTree statement) {
        CommonTree fileTree = (CommonTree) statement.getFirstChildWithType(703);
        CommonTree argsTree = (CommonTree) statement.getFirstChildWithType(33);
        analyzeExpression((CommonTree) fileTree.getChild(0));
        if(argsTree != null){
            for (Object child : argsTree.getChildren()) {
                analyzeExpression((CommonTree) child);
            }
        }
        DelugeExpression fileExpression = TreeToExpressionConverter.convertToExpression((CommonTree) fileTree.getChild(0),reference);
        // All argument children were analyzed above, but only the first one is converted into the
        // stored expression.
        DelugeExpression argsExpression = argsTree != null ? TreeToExpressionConverter.convertToExpression((CommonTree) argsTree.getChild(0),reference) : null;
        ExecuteShellScriptTask.ExecuteShellScriptTaskInfo executeShellScriptTaskInfo = new ExecuteShellScriptTask.ExecuteShellScriptTaskInfo(fileExpression,argsExpression);
        return new ExecuteShellScriptTask(variableName, executeShellScriptTaskInfo,statement.getLine());
    }

    /**
     * Analyzes the first child of each child of the given node, in child order.
     */
    public void analyzeURLContent(CommonTree urlContent) {
        for (int argInd = 0; argInd < urlContent.getChildCount(); argInd++) {
            analyzeExpression((CommonTree) urlContent.getChild(argInd).getChild(0));
        }
    }

}
