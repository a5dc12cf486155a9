/*
 * Marker interface with no methods; CollectionHolder implements it.
 */
package com.zoho.deluge.livedata;

public interface DynamicValue {
}
