/*
 * Fixed-capacity first-in, first-out buffer backed by a linked list; a full queue drops its oldest
 * item on each add.
 */
package com.zoho.deluge.logger;

import java.util.Collection;
import java.util.LinkedList;

public class LoggerStoreQueue<T> {
	private final int maxSize;
	private final LinkedList<T> list;

	public LoggerStoreQueue(int maxSize) {
		this.maxSize = maxSize;
	    this.list = new LinkedList<>();
	}

	public void add(T item) {
		// With maxSize 3 and a, b, c stored, adding d removes a, leaving b, c, d.
		if(list.size() >= maxSize) {
	    	list.removeFirst();
	    }
		list.addLast(item);
	}
	
	public T getAndRemovefirst() {
		// Yields null on an empty queue.
		T firstElement = list.pollFirst();
		return firstElement;
	}

	public int size() {
		return list.size();
	}
	
	public boolean isNull() {
		if(list.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public void addAll(LoggerStoreQueue<? extends T> loggerStoreQueue) {
		Collection<? extends T> linkedListLogs = loggerStoreQueue.getList();
	    for (T log : linkedListLogs) {
	        this.add(log);
	    }
	}
	
	public LinkedList<T> getList(){
		return this.list;
	}
	
	public void traverseAndSetFuncName() {
		
	}
}
