// Stand-in for the security library's regex guard: matches with java.util.regex and stops a match that runs past its time or its count of character reads.
package com.zoho.security.api.wrapper;

import com.adventnet.iam.security.IAMSecurityException;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PatternMatcherWrapper {
    private static final Logger LOGGER = Logger.getLogger(PatternMatcherWrapper.class.getName());

    /**
     * ERROR (the default) throws IAMSecurityException when a limit is passed; LOGGING logs it once
     * and lets the match finish.
     */
    public enum PatternMatcherMode {
        ERROR, LOGGING
    }

    private final Pattern pattern;
    private final long timeoutNanos;
    private final long maxIterations;
    private PatternMatcherMode mode = PatternMatcherMode.ERROR;

    /**
     * Compiles the regex (PatternSyntaxException when it is invalid). An iteration is one read of
     * a character of the input by the matcher.
     */
    public PatternMatcherWrapper(String regex, int timeoutMillis, int maxIterations) {
        this.pattern = Pattern.compile(regex);
        this.timeoutNanos = timeoutMillis * 1_000_000L;
        this.maxIterations = maxIterations;
    }

    public void setMode(PatternMatcherMode mode) {
        this.mode = mode;
    }

    public boolean matches(CharSequence text) {
        return pattern.matcher(new GuardedText(text)).matches();
    }

    public String replaceFirst(CharSequence text, String replacement) {
        return pattern.matcher(new GuardedText(text)).replaceFirst(replacement);
    }

    public String replaceAll(CharSequence text, String replacement) {
        return pattern.matcher(new GuardedText(text)).replaceAll(replacement);
    }

    /**
     * The input as the matcher sees it: every character read is counted and the clock checked.
     */
    private final class GuardedText implements CharSequence {
        private final CharSequence text;
        private final long deadline = System.nanoTime() + timeoutNanos;
        private long reads;
        private boolean reported;

        GuardedText(CharSequence text) {
            this.text = text;
        }

        @Override
        public char charAt(int index) {
            if (!reported && (++reads > maxIterations || System.nanoTime() > deadline)) {
                String message = "Regex " + pattern.pattern() + " passed its limit of " + timeoutNanos / 1_000_000
                        + " ms or " + maxIterations + " iterations";
                if (mode == PatternMatcherMode.ERROR) {
                    throw new IAMSecurityException(message);
                }
                reported = true;
                LOGGER.log(Level.WARNING, message);
            }
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
