// Stand-in for the security library's refusal: thrown when a guarded operation breaks its limits.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IAMSecurityException(String message) {
        super(message);
    }
}
