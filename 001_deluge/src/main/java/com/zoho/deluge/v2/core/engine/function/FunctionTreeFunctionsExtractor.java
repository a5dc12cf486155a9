/*
 * Takes a parsed function tree and a referencer but keeps neither, so parsing has no effect and
 * the interactor getter returns null.
 */
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.validate.statements.DelugeReferencer;

import org.antlr.runtime.tree.CommonTree;

public class FunctionTreeFunctionsExtractor {
  public FunctionTreeFunctionsExtractor(CommonTree functionTree, DelugeReferencer delugeReferencer) {

  }

  public void parseFunctionTree() {
  }

  public FunctionTreeInteractor<DelugeReferencer> getFunctionTreeInteractor() {
    return null;
  }
}
