// Stand-in for the host application's data API enums: the context a query runs for.
package com.zoho.creator.cpa.util;

public class CPAEnums {

    public enum DataContext {
        DELUGE
    }

    private CPAEnums() {
    }
}
