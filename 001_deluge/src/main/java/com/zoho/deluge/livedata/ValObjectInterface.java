/*
 * Lets any implementing type expose its NViewComponent through one getter.
 */
package com.zoho.deluge.livedata;

import com.zoho.workengine.parser.symbolTable.NViewComponent;

public interface ValObjectInterface {
    NViewComponent getNViewComponent();
}
