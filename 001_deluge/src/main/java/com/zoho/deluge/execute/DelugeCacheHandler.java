/*
 * Declares a per-library cache, keyed by library ID, for a TransactionLayer and a parsed workflow
 * CommonTree, with a flag reporting whether tree caching is enabled.
 */
package com.zoho.deluge.execute;

import org.antlr.runtime.tree.CommonTree;

public interface DelugeCacheHandler {
	
	public TransactionLayer getTransactionLayer(Long libraryID) throws Exception;
	
	public void setTransactionLayer(Long libraryID, TransactionLayer transactionLayer) throws Exception;

	public CommonTree getWorkflowTree(Long libraryID) throws Exception;

	public void setWorkflowTree(Long libraryID, CommonTree workflowTree) throws Exception;
	
	public boolean isCommonTreeCachingEnabled();
}
