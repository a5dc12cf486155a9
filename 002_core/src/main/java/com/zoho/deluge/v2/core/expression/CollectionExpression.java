/*
 * Collection literal node. The constructor classifies the elements as a map (every element a
 * KeyValuePairExpression) or a list (none are) and rejects mixtures. Execute then builds a
 * DelugeCollection backed by a hash map or an array list from the evaluated elements. Validation
 * checks every element but always reports DelugeCollection as the only result class.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.KeyValueObject;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class CollectionExpression implements DelugeExpression {
	
	DelugeExpression[] valueExpression;
	/**
	 * Both flags stay false for an empty literal; otherwise the constructor sets exactly one of
	 * them.
	 */
	boolean isMap = false, isList = false;
	Range range;
	
	public CollectionExpression(DelugeExpression[] valueExpression, Range range) {
		this.valueExpression = valueExpression;
		// Range is assigned before classification so that an INVALID_COLLECTION_EXPRESSION thrown
		// from the validators carries it.
		this.range = range;
		
		if (valueExpression.length > 0)
			determineCollectionType(valueExpression);
	}

	private void determineCollectionType(DelugeExpression[] valueExpression) {
		// The first element decides the kind: for example, a pair followed by a plain value makes
		// validateAllKeyValuePairs throw on the second element.
		if (valueExpression[0] instanceof KeyValuePairExpression) {
			isMap = true;
			validateAllKeyValuePairs(valueExpression);
		} 
		else {
			isList = true;
			validateAllListElements(valueExpression);
		}
	}

	private void validateAllKeyValuePairs(DelugeExpression[] valueExpression) {
		for (DelugeExpression eachExpression : valueExpression) {
			if (!(eachExpression instanceof KeyValuePairExpression)) {
				throw new ExpressionException(ExpressionException.Type.INVALID_COLLECTION_EXPRESSION, new Object[] {}, range);
			}
		}
	}

	private void validateAllListElements(DelugeExpression[] valueExpression) {
		for (DelugeExpression eachExpression : valueExpression) {
			if (eachExpression instanceof KeyValuePairExpression) {
				throw new ExpressionException(ExpressionException.Type.INVALID_COLLECTION_EXPRESSION, new Object[] {}, range);
			}
		}
	}

	@Override
	public Range getRange() {
		return range;
	}
	
	@Override
	public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
		try {
			if (isList) {
				return executeListCollection(executionDetails, engineSet);
			} else if (isMap) {
				return executeMapCollection(executionDetails, engineSet);
			} else {
				// An empty literal evaluates to a DelugeCollection made with the no-argument
				// constructor, not a list-backed or map-backed one.
				return new DelugeCollection();
			}
		} catch (SuperDelugeException ex) {
			if (ex.getRange() == null) 
				ex.setRange(range);
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}

	private DelugeCollection executeListCollection(ExecutionDetails executionDetails, EngineSet engineSet) {
		DelugeCollection output = new DelugeCollection(DelugeArrayList.class);
		for (DelugeExpression eachExpression : valueExpression) {
			DelugeObject value = eachExpression.execute(executionDetails, engineSet);
			// Elements that evaluate to DelugeObject.NULL are dropped, so a literal of three
			// values where one is NULL yields a two-element list.
			if (value != DelugeObject.NULL)
				output.cInsert(value);
		}
		return output;
	}
	
	private DelugeCollection executeMapCollection(ExecutionDetails executionDetails, EngineSet engineSet) {
		DelugeCollection output = new DelugeCollection(DelugeHashMap.class);
		KeyValuePairExpression keyValueExpression;
		KeyValueObject keyValObject;
		for (DelugeExpression eachExpression : valueExpression) {
			// These casts rely on the constructor having checked that every element is a
			// KeyValuePairExpression, and the second cast assumes such an expression evaluates to
			// a KeyValueObject.
			keyValueExpression = (KeyValuePairExpression) eachExpression;
			keyValObject = (KeyValueObject) keyValueExpression.execute(executionDetails, engineSet);
			// Pairs are inserted in literal order, and any handling of duplicate keys happens
			// inside cInsert.
			output.cInsert(keyValObject);
		}
		return output;
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
		Set<Class<? extends DelugeObject>> returnClass = new HashSet<Class<? extends DelugeObject>>();
		
		for (DelugeExpression exp : valueExpression) {
			// Element result types are discarded; only exceptions from the elements matter here,
			// and they propagate without this node's range.
			exp.validateExpression(statementFactory, vd);
		}
		
		returnClass.add(DelugeCollection.class);
		return returnClass;
	}
	
	public DelugeExpression[] getValueExpressions() {
		return valueExpression;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitCollectionExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		return transformer.transformCollectionExpression(this);
	}
}
