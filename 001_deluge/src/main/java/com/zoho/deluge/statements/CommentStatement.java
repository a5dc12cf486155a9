/*
 * Executes a script comment. It does nothing unless the symbol table is generating visual-builder
 * beans; in that case a BlockID marker in the comment text sets the referencer's current visual
 * block.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.CommonTree;

public class CommentStatement extends StatementImpl {

	public CommentStatement(CommonTree statementTree) {
		super(statementTree);
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		if (referencer.getSymbolTable().isVisualBuilderBeanGeneration()) {
			// Only group 1, the quoted block ID, is used. It must be all digits, or parseInt
			// throws NumberFormatException; for example, BlockID: "12" selects block 12.
			String regex = "###BlockID:\\s*\"([^\"]*)\"(?:,\\s*Description:\\s*\"([^\"]*)\")?(?:,\\s*Summary:\\s*\"([^\"]*)\")?###";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(statementTree.getChild(0).getText());

			if (matcher.find()) {
				int id = Integer.parseInt(matcher.group(1));
				referencer.setCurrentVisualBlockName(id);
			}
		}
	}

}
