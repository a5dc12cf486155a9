package com.zoho.deluge.v2.core.details;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * The tokens of the script that a function call's identifier spans, kept for validation reports.
 */
@DefaultQualifier(NonNull.class)
public class TokenRange implements Serializable {
    public final int startToken;
    public final int stopToken;

    public TokenRange(int startToken, int stopToken) {
        this.startToken = startToken;
        this.stopToken = stopToken;
    }
}
