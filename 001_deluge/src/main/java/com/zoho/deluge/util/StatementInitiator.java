/*
 * Picks and builds the validator for one parsed Deluge statement, either from the parser token
 * type of an ANTLR tree or from a task name. Task names are looked up case-insensitively in a
 * static registry. Each public entry point (validation, template generation, JSON generation,
 * analysis, label generation) works in three steps. It first prepares the shared DelugeReferencer
 * from its caller's view and service interfaces, then loads that caller's dependencies into it,
 * and only then dispatches, so the chosen validator is built around a fully loaded referencer. The
 * referencer lives in a field and is reused across calls on one instance, while the symbol table
 * is fixed when the instance is built. Both getStatementInstance overloads read that field as it
 * stands, so one of the preparing methods must run first for them to get a prepared referencer.
 */
package com.zoho.deluge.util;

import com.zoho.deluge.analyzer.TreeOptimizerReferrals;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.generator.MetaDataTemplateByID;
import com.zoho.deluge.generator.NewFlowGenerator;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.generator.WorkflowGeneratorAsJSON;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.deluge.validate.statements.AssignmentStatementValidator;
import com.zoho.deluge.validate.statements.AsyncFunctionValidator;
import com.zoho.deluge.validate.statements.BranchingStatementValidator;
import com.zoho.deluge.validate.statements.BreakStatementValidator;
import com.zoho.deluge.validate.statements.CallFunctionValidator;
import com.zoho.deluge.validate.statements.ClientTaskValidator;
import com.zoho.deluge.validate.statements.CommentTaskValidator;
import com.zoho.deluge.validate.statements.ContinueStatementValidator;
import com.zoho.deluge.validate.statements.CustomStatementValidator;
import com.zoho.deluge.validate.statements.DebuggerStatementValidator;
import com.zoho.deluge.validate.statements.DeleteStatementValidator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.deluge.validate.statements.ElseIFStatementValidator;
import com.zoho.deluge.validate.statements.ElseStatementValidator;
import com.zoho.deluge.validate.statements.ExecuteShellScriptValidator;
import com.zoho.deluge.validate.statements.FtpValidator;
import com.zoho.deluge.validate.statements.IFStatementValidator;
import com.zoho.deluge.validate.statements.InsertRecordValidator;
import com.zoho.deluge.validate.statements.InvokeApiValidator;
import com.zoho.deluge.validate.statements.InvokeIntegrationTaskValidator;
import com.zoho.deluge.validate.statements.InvokeUrlValidator;
import com.zoho.deluge.validate.statements.ListIndexIteratorValidator;
import com.zoho.deluge.validate.statements.MailStatementValidator;
import com.zoho.deluge.validate.statements.PageExprValidator;
import com.zoho.deluge.validate.statements.PushNotificationValidator;
import com.zoho.deluge.validate.statements.RecordIteratorValidator;
import com.zoho.deluge.validate.statements.RecoverStatementValidator;
import com.zoho.deluge.validate.statements.SMSValidator;
import com.zoho.deluge.validate.statements.ShareTaskValidator;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.deluge.validate.statements.StatementValidatorImpl;
import com.zoho.deluge.validate.statements.TerminateStatementValidator;
import com.zoho.deluge.validate.statements.ThrowsTaskValidator;
import com.zoho.deluge.validate.statements.TriggerAIAgentValidator;
import com.zoho.deluge.validate.statements.UpdateMultiColumnValidator;
import com.zoho.deluge.validate.statements.UpdateStatementValidator;
import com.zoho.deluge.validate.statements.ZiaValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.antlr.runtime.tree.CommonTree;

public class StatementInitiator {

    /**
     * Symbol table handed to every referencer setup. It is set only by the constructor, and it is
     * null when the instance comes from the no-argument getInstance.
     */
    SymbolTable         appBean     = null;
    /**
     * Null until the first preparing call creates it. Later calls on the same instance reset and
     * reuse it instead of replacing it, and getDelugeReferencer and both getStatementInstance
     * overloads return or pass on whatever it currently holds.
     */
    DelugeReferencer    referencer  = null;

    /**
     * Maps lowercased task names to factories that build a validator around a given referencer
     * with no statement tree. Some names share one validator class: for example, ShareTask and
     * UnShareTask both build a ShareTaskValidator, and recover and tryStatement both build a
     * RecoverStatementValidator.
     */
    private static final Map<String, Function<DelugeReferencer, StatementValidator>> TASK_NAME_REGISTRY;
    static {
        Map<String, Function<DelugeReferencer, StatementValidator>> map = new HashMap<>();
        register(map, "Assignment",           r -> new AssignmentStatementValidator(r, null));
        register(map, "If",                   r -> new IFStatementValidator(r, null));
        register(map, "ElseIf",               r -> new ElseIFStatementValidator(r, null));
        register(map, "Else",                 r -> new ElseStatementValidator(r, null));
        register(map, "CallFunction",         r -> new CallFunctionValidator(r, null));
        register(map, "MailStatement",        r -> new MailStatementValidator(r, null));
        register(map, "break",                r -> new BreakStatementValidator(r, null));
        register(map, "continue",             r -> new ContinueStatementValidator(r, null));
        register(map, "return",               r -> new BranchingStatementValidator(r, null));
        register(map, "info",                 r -> new DebuggerStatementValidator(r, null));
        register(map, "CancelSubmit",         r -> new TerminateStatementValidator(r, null));
        register(map, "clientTask",           r -> new ClientTaskValidator(r, null));
        register(map, "EachRecordIteration",  r -> new RecordIteratorValidator(r, null));
        register(map, "EachElementIteration", r -> new RecordIteratorValidator(r, null));
        register(map, "EachIndexIteration",   r -> new ListIndexIteratorValidator(r, null));
        register(map, "recover",              r -> new RecoverStatementValidator(r, null));
        register(map, "tryStatement",         r -> new RecoverStatementValidator(r, null));
        register(map, "Comment",              r -> new CommentTaskValidator(r, null));
        register(map, "invokeurl",            r -> new InvokeUrlValidator(r, null));
        register(map, "invokeintegration",    r -> new InvokeIntegrationTaskValidator(r, null));
        register(map, "executeShellScript",   r -> new ExecuteShellScriptValidator(r, null));
        register(map, "throws",               r -> new ThrowsTaskValidator(r, null));
        register(map, "PushNotification",     r -> new PushNotificationValidator(r, null));
        register(map, "invokeapi",            r -> new InvokeApiValidator(r, null));
        register(map, "async",                r -> new AsyncFunctionValidator(r, null));
        register(map, "ftp",                  r -> new FtpValidator(r, null));
        register(map, "ZiaComplete",          r -> new ZiaValidator(r, null));
        register(map, "triggerAIAgent",       r -> new TriggerAIAgentValidator(r, null));
        register(map, "ShareTask",            r -> new ShareTaskValidator(r, null));
        register(map, "UnShareTask",          r -> new ShareTaskValidator(r, null));
        register(map, "DeleteRecords",        r -> new DeleteStatementValidator(r, null));
        register(map, "UpdateRecord",         r -> new UpdateStatementValidator(r, null));
        register(map, "UpdateMultiColumn",    r -> new UpdateMultiColumnValidator(r, null));
        register(map, "SendSMS",              r -> new SMSValidator(r, null));
        // Added without register, so no lowercasing happens here. The key is already lowercase, so
        // a lookup of "AddRecord" is lowercased to "addrecord" and still finds it.
        map.put("addrecord", r -> new InsertRecordValidator(r, null));
        // Wrapped unmodifiable once filled, so the registry cannot gain or lose entries after
        // class initialisation.
        TASK_NAME_REGISTRY = Collections.unmodifiableMap(map);
    }

    private static void register(Map<String, Function<DelugeReferencer, StatementValidator>> map,
                                 String key,
                                 Function<DelugeReferencer, StatementValidator> factory) {
        // Lowercasing here matches the toLowerCase done on lookup. Two keys that differ only in
        // case would collapse into one entry, with the later factory replacing the earlier one.
        map.put(key.toLowerCase(), factory);
    }



    /**
     * Package-private, so code outside this package creates instances through getInstance.
     */
    StatementInitiator (SymbolTable appBean) {
        this.appBean = appBean;
    }

    /**
     * Returns a new instance on every call, so callers of getInstance never share a referencer.
     */
    public static StatementInitiator getInstance(SymbolTable appBean) {
        return new StatementInitiator(appBean);
    }

    public static StatementInitiator getInstance() {
        return getInstance(null);
    }

    /**
     * May return null if no preparing method has run on this instance yet.
     */
    public DelugeReferencer getDelugeReferencer() {
        return referencer;
    }

    // Dispatches on the parser token type of the statement tree
    public StatementValidator getStatementInstance(CommonTree statementTree) {
        // Each branch compares this value with a fixed token type and builds one validator around
        // the current referencer and the tree. Types that match no branch fall through to
        // StatementValidatorImpl at the end.
        int treeType = statementTree.getType();
        // This type splits between an update validator and an assignment validator. The choice
        // depends on the detail tree's first child, that child's own first child, and whether the
        // grandchild's id or name resolves to a group or users field in the referencer's view.
        if(treeType == 7) {
            CommonTree detailTree = (CommonTree) statementTree.getChild(0);
            // Stays false when there is no grandchild or the referencer has no view. In those
            // cases only the node types checked below decide the result.
            boolean isGroupComp                = false;
            // A grandchild of type 815 is read as a numeric component id: its text goes through
            // Long.valueOf, which throws on non-numeric text, and the component is then fetched
            // from the view by that id. Both group fields and users fields count here.
            if(detailTree.getChild(0).getChild(0) != null && detailTree.getChild(0).getChild(0).getType() == 815 && getDelugeReferencer().getNView() != null) {
                NViewComponent nviewcomp        = getDelugeReferencer().getNView().getNViewCompDetail(Long.valueOf(detailTree.getChild(0).getChild(0).getText()));
                isGroupComp                     = nviewcomp.isGroupField() || nviewcomp.isUsersField();
            } else if(detailTree.getChild(0).getChild(0) != null && !detailTree.getChild(0).getChild(0).getText().equalsIgnoreCase("INPUT") && getDelugeReferencer().getNView() != null) {
               // Any other grandchild whose text is not INPUT (in any case) is looked up by name.
               // Only a group field counts on this path, not a users field, and a name the view
               // does not know leaves the flag false.
               isGroupComp                     = getDelugeReferencer().getNView().hasNViewComp(detailTree.getChild(0).getChild(0).getText()) ? getDelugeReferencer().getNView().getNViewCompDetail(detailTree.getChild(0).getChild(0).getText()).isGroupField() : isGroupComp;
            }
            
            // Example: a first child of type 28 always gives an update. A first child of type 191
            // whose grandchild reads "Input" gives an assignment, because the INPUT match ignores
            // case. A type-191 child whose grandchild names a non-group field gives an update, and
            // one naming a group field gives an assignment.
            if (detailTree.getChild(0).getType() == 28 || (detailTree.getChild(0).getType() == 191 && !detailTree.getChild(0).getChild(0).getText().equalsIgnoreCase("INPUT") && !isGroupComp)) {
                return new UpdateStatementValidator(referencer, statementTree);
            }
            // Reached for every other first-child type, for INPUT grandchildren, and for group or
            // users components.
            return new AssignmentStatementValidator(referencer, statementTree);
        }
        else if(treeType == 5) {
            return new IFStatementValidator(referencer, statementTree);
        }
        else if(treeType == 9) {
            return new ElseIFStatementValidator(referencer, statementTree);
        }
        else if(treeType == 10){
            return new ElseStatementValidator(referencer, statementTree);
        }
        else if(treeType == 47 || treeType == 20) {
            // Two token types share the record iterator validator.
            return new RecordIteratorValidator(referencer, statementTree);
        }
        else if(treeType == 32) {
            // Split further on the called function's name; see clientCallFunctionValidator.
            return clientCallFunctionValidator(referencer, statementTree);
        }
        else if(treeType == 14) {
            return new InsertRecordValidator(referencer, statementTree);
        }
        else if(treeType == 23) {
            // Split further on the statement's first child; see clientDebuggerValidator.
            return clientDebuggerValidator(referencer, statementTree);
        }
        else if(treeType == 210) {
            return new MailStatementValidator(referencer, statementTree);
        }
        else if(treeType == 480) {
            return new SMSValidator(referencer, statementTree);
        }
        else if(treeType == 781) {
            return new BreakStatementValidator(referencer, statementTree);
        }
        else if(treeType == 782) {
            return new ContinueStatementValidator(referencer, statementTree);
        }
        else if(treeType == 676) {
            return new BranchingStatementValidator(referencer, statementTree);
        }
        else if(treeType == 113) {
            return new TerminateStatementValidator(referencer, statementTree);
        }
        else if(treeType == 22) {
            return new DeleteStatementValidator(referencer, statementTree);
        }
        else if(treeType == 650) {
            return new ShareTaskValidator(referencer, statementTree);
        } 
        else if (treeType == 21) {
            return new ListIndexIteratorValidator(referencer, statementTree);
        }
        else if(treeType == 192) {
            return new RecoverStatementValidator(referencer, statementTree);
        }
        else if(treeType == 45 || treeType == 46) {
            // Two token types share the comment validator.
            return new CommentTaskValidator(referencer, statementTree);
        }
        else if(treeType == 225) {
            return new InvokeUrlValidator(referencer, statementTree);
        }
        else if(treeType == 226) {
            return new InvokeIntegrationTaskValidator(referencer, statementTree);
        }
        else if(treeType == 310) {
            return new ExecuteShellScriptValidator(referencer, statementTree);
        }
        else if(treeType == 240) {
            return new ThrowsTaskValidator(referencer, statementTree);
        }
        else if(treeType == 287) {
            return new PushNotificationValidator(referencer, statementTree);
        }
        else if(treeType == 233) {
            return new InvokeApiValidator(referencer, statementTree);
        }
        else if(treeType == 211) {
            return new CustomStatementValidator(referencer, statementTree);
        }
        else if(treeType == 228) {
            return new FtpValidator(referencer, statementTree);
        }
        else if(treeType == 15) {
            return new UpdateMultiColumnValidator(referencer, statementTree);
        }
        else if(treeType == 235) {
            return new ZiaValidator(referencer,statementTree);
        }
        else if (treeType == 237) {
            return new TriggerAIAgentValidator(referencer, statementTree);
        }
        else if (treeType == 320) {
            return new AsyncFunctionValidator(referencer, statementTree);
        }
        else if (treeType == 91 || treeType == 92 || treeType == 732) {
            // For 732 the parameter is reassigned to its first child of type 91, so the page
            // expression validator receives that child rather than the wrapping node. Types 91 and
            // 92 pass through unchanged.
            if(treeType == 732) {
                statementTree = (CommonTree)statementTree.getFirstChildWithType(91);
            }
            return new PageExprValidator(referencer, statementTree);
        }
        // Fallback for any token type not matched above, so this method returns a validator for
        // every tree it is given.
        return new StatementValidatorImpl(referencer, statementTree);
    }

    public StatementValidator getStatementInstance(String taskName) {
        // A null name returns null here rather than failing on toLowerCase below.
        if (taskName == null) {
            return null;
        }
        // Lowercasing the lookup makes names case-insensitive. An unregistered name yields null,
        // so callers must handle a null validator. Validators built here get a null tree, unlike
        // those from the tree-based overload.
        Function<DelugeReferencer, StatementValidator> factory = TASK_NAME_REGISTRY.get(taskName.toLowerCase());
        return factory != null ? factory.apply(referencer) : null;
    }

    public StatementValidator getStatementTemplateInstance(WorkflowGenerator workflowGenerator, String taskName, DelugeSyntaxes template, WorkFlowSymbolTable wfSymTable,ClientInterface external, NewFlowGenerator newFlowGenerator) {
        // Prepares the referencer from the generator's view and interfaces before its template
        // dependencies are loaded, so the validator from the name lookup is built around a loaded
        // referencer.
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowGenerator.getNView(), workflowGenerator.getConnectionInterface(), workflowGenerator.getSpecialVariableFactory(), workflowGenerator.getTriggerAIAgentInterface(), workflowGenerator.getInvokeActionInterface());
        referencer.loadTemplateDependencies(workflowGenerator, wfSymTable, template, external, newFlowGenerator);
        StatementValidator statementValidator = getStatementInstance(taskName);
        return statementValidator;
    }

    public void loadVisualBeanGenerationInstance(WorkflowGenerator workflowGenerator, WorkflowValidator workflowValidator, DelugeSyntaxes template, WorkFlowSymbolTable wfSymTable, ClientInterface external, NewFlowGenerator newFlowGenerator) {
        // Prepares and loads the referencer for visual bean generation but builds no validator.
        // The loaded referencer stays in the field, where getDelugeReferencer and later lookups
        // read it.
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowGenerator.getNView(), workflowGenerator.getConnectionInterface(), workflowGenerator.getSpecialVariableFactory(), workflowGenerator.getTriggerAIAgentInterface(), workflowGenerator.getInvokeActionInterface());
       referencer.loadDependenciesForVisualBean(workflowValidator, workflowGenerator, wfSymTable, template, external, newFlowGenerator);
    }
    public StatementValidator clientDebuggerValidator(DelugeReferencer referencer, CommonTree commonTree) {
        CommonTree clientTree = (CommonTree) commonTree.getChild(0);
        // Only a first child of type 675 yields a debugger validator; any other child yields a
        // client task validator. Both validators receive the child node, not the wrapping
        // statement.
        if(clientTree.getType() == 675) {
            return new DebuggerStatementValidator(referencer, clientTree);
        }
        return new ClientTaskValidator(referencer, clientTree);
    }

    public StatementValidator clientCallFunctionValidator(DelugeReferencer referencer, CommonTree commonTree) {
        // The decision rests on the text of the first child, checked against the built-in list of
        // client call functions. Unlike the debugger split, the whole statement tree is passed on
        // in both cases.
        if(BuiltInFunctions.isClientCallFunction(commonTree.getChild(0).getText())) {
            return new ClientTaskValidator(referencer, commonTree);
        }
        return new CallFunctionValidator(referencer, commonTree);
    }

    private SymbolTable getSymbolTable() {
        return appBean;
    }

    /**
     * Creates the referencer once and afterwards only resets its symbol table and view, so every
     * validator from this instance is given the same object. The four setters run on every call,
     * also with the nulls passed by the analyzer and label paths. The expression generator
     * is not touched here, so one set by the label path stays in place.
     */
    private DelugeReferencer initDelugeReferencer(SymbolTable symTable, NView nview, ConnectionInterface connectionInterface, SpecialVariableFactory specialVariableFactory, TriggerAIAgentInterface triggerAIAgentInterface, InvokeActionInterface invokeActionInterface){
        if( referencer == null ) {
            referencer = new DelugeReferencer(symTable, nview);
        } else {
            referencer.setSymTableNView(symTable, nview);
        }
        referencer.setConnectionInterface(connectionInterface);
        referencer.setSpecialVariableFactory(specialVariableFactory);
        referencer.setTriggerAIAgentInterface(triggerAIAgentInterface);
        referencer.setInvokeActionInterface(invokeActionInterface);
        return referencer;
    }

    private DelugeReferencer initiDelugeReferencerWithLabelGen(SymbolTable symTable, NView nview){
        // The four service interfaces are passed as null, so any connection, special variable, AI
        // agent or invoke action interface set by an earlier call on this instance is cleared.
        referencer = initDelugeReferencer(symTable, nview, null, null, null, null);
        // The metadata template and the expression generator are both built around the referencer
        // just prepared, and the generator is assigned only after the reset above, so it is tied
        // to that reset object.
        referencer.setExpGenerator(ExpressionGenerator.getInstance(referencer, MetaDataTemplateByID.getInstance(referencer)));
        return referencer;
    }



    public StatementValidator getStatementValidator(WorkflowValidator workflowValidator, CommonTree commonTree, WorkFlowSymbolTable wfSymTable,ClientInterface external) {
        // Shorthand for the full overload with no function engine, webhook engine or datatype
        // factory; nulls are passed for all three.
        return getStatementValidator(workflowValidator, commonTree, wfSymTable, external, null, null, null);
    }

    public StatementValidator getStatementValidator(WorkflowValidator workflowValidator, CommonTree commonTree, WorkFlowSymbolTable wfSymTable,ClientInterface external,FunctionEngine functionEngine, WebhookEngine webHookEngine, DatatypeFactory datatypeFactory) {    
        // View and service interfaces come from the workflow validator on this path.
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowValidator.getNView(), workflowValidator.getConnectionInterface(), workflowValidator.getSpecialVariableFactory(), workflowValidator.getTriggerAIAgentInterface(), workflowValidator.getInvokeActionInterface());
        // The engines and the datatype factory are passed straight to the referencer and may be
        // null when called through the shorter overload.
        this.referencer.loadValidatorDependencies(workflowValidator, wfSymTable, external, functionEngine, webHookEngine, datatypeFactory);
        StatementValidator statementValidator = getStatementInstance(commonTree);
        return statementValidator;
    }

    public StatementValidator getStatementTemplateInstance(WorkflowGenerator workflowGenerator, CommonTree commonTree, DelugeSyntaxes template, WorkFlowSymbolTable wfSymTable,ClientInterface external, NewFlowGenerator newFlowGenerator) {   
        // Same preparation as the name-based template method, but dispatch happens on the tree's
        // token type.
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowGenerator.getNView(), workflowGenerator.getConnectionInterface(), workflowGenerator.getSpecialVariableFactory(), workflowGenerator.getTriggerAIAgentInterface(), workflowGenerator.getInvokeActionInterface());
        this.referencer.loadTemplateDependencies(workflowGenerator, wfSymTable, template, external, newFlowGenerator);
        StatementValidator statementValidator = getStatementInstance(commonTree);
        return statementValidator;
    }

    public StatementValidator getStatementJSONInstance(WorkflowGeneratorAsJSON workflowGeneratorASJSON, CommonTree commonTree, WorkFlowSymbolTable wfSymTable, DelugeSyntaxes template,ClientInterface external) {   
        // The view comes from the JSON generator itself, while the four service interfaces come
        // from the workflow generator it wraps.
        WorkflowGenerator workflowGenerator = workflowGeneratorASJSON.getWorkflowGenerator();
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowGeneratorASJSON.getNView(), workflowGenerator.getConnectionInterface(), workflowGenerator.getSpecialVariableFactory(), workflowGenerator.getTriggerAIAgentInterface(), workflowGenerator.getInvokeActionInterface());
        // The plain template dependencies load first, through the overload without a flow
        // generator, and the JSON-specific ones load second.
        this.referencer.loadTemplateDependencies(workflowGenerator, wfSymTable, template, external);
        this.referencer.loadTemplateAsJSONDependencies(workflowGeneratorASJSON, wfSymTable, template, external);
        StatementValidator statementValidator = getStatementInstance(commonTree);
        return statementValidator;
    }
    
    public StatementValidator getStatementAnalyzer(WorkflowAnalyzer workflowAnalayzer, CommonTree commonTree, TreeOptimizerReferrals optimizer, SystemProperties sysProp, ExternalInterface external, boolean isCPA, boolean isLooping) {
        // The connection interface is passed as null on the analysis path, while the other three
        // interfaces come from the analyzer.
        this.referencer = initDelugeReferencer(getSymbolTable(), workflowAnalayzer.getNView(), null, workflowAnalayzer.getSpecialVariableFactory(), workflowAnalayzer.getTriggerAIAgentInterface(), workflowAnalayzer.getInvokeActionInterface());
        // isCPA and isLooping are only handed to the referencer; nothing in this class reads them.
        this.referencer.loadAnalyzerDependencies(workflowAnalayzer,optimizer,sysProp, external, isCPA, isLooping);
        StatementValidator statementValidator = getStatementInstance(commonTree);
        return statementValidator;
    }

    // Label generation
    public StatementValidator getStatementTemplateInstanceByName(WorkflowGenerator workflowGenerator, CommonTree commonTree, DelugeSyntaxes template, WorkFlowSymbolTable wfSymTable,ClientInterface external) {
        // Uses the label variant of the preparation, which also sets an expression generator bound
        // to this referencer.
        this.referencer = initiDelugeReferencerWithLabelGen(getSymbolTable(), workflowGenerator.getNView());
        // No flow generator is passed on the label path.
        this.referencer.loadTemplateDependencies(workflowGenerator, wfSymTable, template, external, null);
        StatementValidator statementValidator = getStatementInstance(commonTree);
        return statementValidator;
    }

   
}
