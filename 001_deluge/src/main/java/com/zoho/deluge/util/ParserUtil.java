/*
 * Builds ANTLR parsers over a case-insensitive lexer's token stream and runs one grammar entry
 * rule to get a syntax tree. Each parse method makes a fresh lexer, stream and parser with the
 * WorkflowAdaptor installed, then calls workflow, booleanExpression, functionDefinition or
 * htmlView. No state is kept between calls, so the methods need no call order.
 */
package com.zoho.deluge.util;

import com.zoho.deluge.execute.adaptor.WorkflowAdaptor;
import com.zoho.workengine.parser.grammar.ApplicationParser;
import com.zoho.workengine.parser.grammar.ExpressionLexer;
import com.zoho.workengine.parser.tool.ANTLRCaseInSensitiveStringStream;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

public class ParserUtil {
	
	public static CommonTokenStream getTokenStream(String script) {

		ExpressionLexer expLex = new ExpressionLexer(new ANTLRCaseInSensitiveStringStream(script));
		return new CommonTokenStream(expLex);

	}
	
	public static ApplicationParser getApplicationParser(String script, boolean  enableAdaptor) {
		return getApplicationParser(getTokenStream(script), enableAdaptor);
		
	}
	/**
	 * When enableAdaptor is false the parser keeps its default tree adaptor and builds trees
	 * without the WorkflowAdaptor.
	 */
	public static ApplicationParser getApplicationParser(CommonTokenStream tokenStream,boolean enableAdaptor) {
			ApplicationParser expParser = new ApplicationParser(tokenStream);
			if(enableAdaptor) {
				
				

				// The adaptor is given the same token stream that the parser consumes.
				WorkflowAdaptor adaptor = new WorkflowAdaptor(tokenStream );
				expParser.setTreeAdaptor(adaptor);				

				
			}
			
			return expParser;
		}

	/**
	 * Parses a whole workflow script; criteria, function definitions and pages use the methods
	 * below with their own entry rules.
	 */
	public static CommonTree parseWorkflow(String script) throws RecognitionException {
		ApplicationParser expParser = getApplicationParser(script, true);
		CommonTree workflowTree = expParser.workflow().getTree();
		return workflowTree;

	}

	public static CommonTree parseCriteria(String criteriaStr) throws RecognitionException {
		ApplicationParser expParser = getApplicationParser(criteriaStr, true);
		CommonTree criteriaTree = expParser.booleanExpression().getTree();
		return criteriaTree;

	}

	public static CommonTree parseUserDefinedWorkflow(String script) throws RecognitionException {
		ApplicationParser expParser = getApplicationParser(script, true);

		CommonTree functionTree = expParser.functionDefinition().getTree();
		return functionTree;

	}

	public static CommonTree parseWorkflowPage(String script) throws RecognitionException {
		ApplicationParser expParser = getApplicationParser(script, true);
		CommonTree pageTree = expParser.htmlView().getTree();
		return pageTree;

	}

}
