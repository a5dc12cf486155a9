/*
 * Flattens a field reference, given as a parse tree or a DelugeExpression, into an ordered list of
 * path parts. Numeric reference ids are stored as Long and other names as String. The constructors
 * run the matching formfcids overload once and keep the result. Criterion formers use it as a left
 * operand or as a field-to-field right operand.
 */
package com.zoho.deluge.query;

import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class FCIDContainer {

	private List<Object> fcids = null;
	public FCIDContainer(CommonTree fieldTree) {
		fcids = formfcids(fieldTree); 
	}
	
	public FCIDContainer(DelugeExpression fieldExpression) {
		fcids = formfcids(fieldExpression); 
	}
	
	public FCIDContainer(List<Object> fcids) {
		this.fcids = fcids;
	}
	
	public List<Object> getFcids() {
		return fcids;
	}

	/**
	 * Walks the tree depth-first in child order. Types 191, 28 and 48 add only their children,
	 * type 815 adds its text parsed as a Long, and any other node adds its text, each followed by
	 * its children. For example, a 191 node over 815 nodes "12" and "34" gives [12L, 34L]; a null
	 * tree gives an empty list.
	 */
	public List<Object> formfcids(CommonTree fieldTree) {
		List<Object> fcids = new ArrayList<>();
		CommonTree tempTree = fieldTree;
		if (tempTree != null) {
			// node types 191, 28 and 48 only contribute their children
			if ((tempTree.getType() == 191) || (tempTree.getType() == 28) || (tempTree.getType() == 48)) {
				int count = tempTree.getChildCount();
				for (int i = 0; i < count; i++) {
					fcids.addAll(formfcids((CommonTree) tempTree.getChild(i)));
				}
			}
			// 815: reference id
			else if (tempTree.getType() == 815) {
				fcids.add(Long.parseLong(tempTree.getText()));
				int count = tempTree.getChildCount();
				for (int i = 0; i < count; i++) {
					fcids.addAll(formfcids((CommonTree) tempTree.getChild(i)));
				}
			}
			else {
				fcids.add(tempTree.getText());
				int count = tempTree.getChildCount();
				for (int i = 0; i < count; i++) {
					fcids.addAll(formfcids((CommonTree) tempTree.getChild(i)));
				}
			}
		}
		return fcids;
	}
	
	private List<Object> formfcids(DelugeExpression fieldExpression) {
		List<Object> fcids = new ArrayList<>();
		// A FirstNodeExpression is unwrapped once, before the type checks.
		fieldExpression = fieldExpression instanceof FunctionExpression.FirstNodeExpression ? 
							((FunctionExpression.FirstNodeExpression)fieldExpression).getExpression() : fieldExpression;
		// Only dot and reference-id expressions contribute; any other type yields an empty list.
		if (fieldExpression!= null) {
			if (fieldExpression instanceof DotExpression) {
				DotExpression dotExpression = ((DotExpression)fieldExpression);
				int count = dotExpression.getChildCount();
				for (int i = 0; i < count; i++) {
					fcids.addAll(formfcids( dotExpression.getChild(i)));
				}
			} 
			else if (fieldExpression instanceof ReferenceIDExpression) {
				ReferenceIDExpression referenceIDExpression = ((ReferenceIDExpression)fieldExpression);
				fcids.add(Long.parseLong(referenceIDExpression.getText()));
			}
		}
		return fcids;
	}
	
	private List<Object> formfcids(DotExpression.Member member) {
		List<Object> fcids = new ArrayList<>();
		// Reference-id members add a Long and others add their text, followed by each child member
		// in order.
		if(member.isReferenceID()) {
			fcids.add(Long.parseLong(member.getText()));
		}
		else {
			fcids.add(member.getText());
		}
		int count = member.getChildCount();
		for (int i = 0; i < count; i++) {
			fcids.addAll(formfcids(member.getChild(i)));
		}
		return fcids;
	}
}
