package com.zoho.deluge.v2.core.limit;

import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.DelugeHttpException;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.exception.MailException;

/**
 * Manages and enforces execution limits for a single Deluge expression.
 *
 * <p>This class centralizes resource constraint enforcement such as string size limits,
 * collection sizes, memory usage, execution time, CPU time, and external call limits.
 * It ensures that expression execution remains within defined boundaries and throws
 * appropriate exceptions when limits are exceeded.</p>
 */
public class LimitationHandler {

    // Maximum number of characters allowed in a single string
    private final int maxStringCharacterAllowed = 50000;
    // Maximum number of items allowed in a collection
    private final int maxItemsInCollectionAllowed = 100000;

    // Maximum number of items allowed when converting String to collections
    private final int maxStringToCollectionLimit = 1000000;

    /**
     * Row and query limits apply to cumulative counts passed in by the caller, not to a single
     * query.
     */
    private final int maxRowsReadAllowed = 1000;
    private final int maxRowsWriteAllowed = 200;
    private final int maxQueriesAllowed = 100;

    // Maximum memory allowed for Deluge objects (1GB in bytes)
    private final int maxDelugeObjectsMemory = 1_000_000_000;

    // Percentage threshold for triggering mark-and-sweep garbage collection (80%)
    private final double markAndSweepTriggerPercentage = 0.80;

    /**
     * Wall-clock budget that includes IO waits; the CPU limit below excludes IO time.
     */
    private final long maxExecutionTimeInNanos = 600_000_000_000L; // 600 seconds

    /**
     * A count of statements, not a time limit.
     */
    private final long maxStatementAllowed = 500_000;
    /**
     * Maximum CPU time allowed: 10 seconds.
     */
    private final long maxCPUTimeInNanos = 10_000_000_000L;
    /**
     * Maximum IO/Socket time allowed: 120 seconds.
     */
    private final long maxIOSocketTimeInNanos = 120_000_000_000L;
    private final int maxOutgoingCallsAllowed = 100;

    private final int maxMailsCountAllowed = 10;

    /**
     * Package-private, so instances come only from this package, such as the one each UsageHolder
     * creates.
     */
    LimitationHandler() {
    }

    /**
     * Validates that a string-to-collection conversion does not exceed its length limit.
     * @param length the string length
     * @throws BuiltInFunctionException if the length exceeds the maximum allowed
     */
    public void checkStringToCollectionLimit(int length) {
        // Every check here uses a strict greater-than, so the limit itself still passes: a length
        // of exactly 1,000,000 is accepted and 1,000,001 throws.
        if (length > maxStringToCollectionLimit) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.STRING_TO_COLLECTION_LIMIT,
                    new Object[] { maxStringToCollectionLimit });
        }

    }

    /**
     * Validates that a string does not exceed character limits.
     * @param length the string length
     * @throws ConstantException if the string exceeds the maximum allowed length
     */
    public void checkMaxStringCharacterAllowed(int length) {
        if (length > maxStringCharacterAllowed) {
            throw new ConstantException(ConstantException.Type.STRING_SIZE_EXECEEDED,
                    new Object[] { maxStringCharacterAllowed });
        }
    }

    /**
     * Validates that a collection does not exceed size limits.
     * @param size the number of items in the collection
     * @throws ConstantException if the collection exceeds the maximum allowed size
     */
    public void checkMaxItemsInCollectionAllowed(int size) {
        if (size > maxItemsInCollectionAllowed) {
            throw new ConstantException(ConstantException.Type.LIST_SIZE_EXCEEDED,
                    new Object[] { maxItemsInCollectionAllowed });
        }
    }

    /**
     * Validates that the total rows read does not exceed the allowed limit.
     * @param rowsReadCount cumulative count of rows read across all queries
     * @throws ConstantException if the rows read limit is exceeded
     */
    public void checkMaxRowsReadAllowed(long rowsReadCount) {
        if (rowsReadCount > maxRowsReadAllowed) {
            throw new ConstantException(ConstantException.Type.ROWS_READ_LIMIT_EXCEEDED,
                    new Object[] { maxRowsReadAllowed });
        }
    }

    /**
     * Validates that the total rows written does not exceed the allowed limit.
     * @param rowsWriteCount cumulative count of rows written across all queries
     * @throws ConstantException if the rows write limit is exceeded
     */
    public void checkMaxRowsWriteAllowed(long rowsWriteCount) {
        if (rowsWriteCount > maxRowsWriteAllowed) {
            throw new ConstantException(ConstantException.Type.ROWS_WRITE_LIMIT_EXCEEDED,
                    new Object[] { maxRowsWriteAllowed });
        }
    }

    /**
     * Validates that memory usage does not exceed the maximum allowed for Deluge objects.
     * @param currentMemoryUsage current memory usage in bytes
     * @throws DelugeException if the maximum memory is exceeded
     */
    public void checkMaxDelugeObjectsMemory(int currentMemoryUsage) {
        // An int can hold up to 2,147,483,647, so values above this 1,000,000,000 cap are
        // representable and reach the throw.
        if (currentMemoryUsage > maxDelugeObjectsMemory) {
            throw new DelugeException(DelugeException.Type.MAX_DELUGE_OBJECT_MEMORY_REACHED,
                    new String[] { String.valueOf(maxDelugeObjectsMemory) });
        }
    }

    /**
     * Checks if memory usage exceeds the threshold for triggering garbage collection.
     * This is a non-throwing check that can be used to determine when to trigger GC.
     * @param currentMemoryUsage current memory usage in bytes
     * @return true if memory usage is below the threshold (safe), false if it should trigger GC
     */
    public boolean checkDelugeObjectsMemoryExceededThreshold(int currentMemoryUsage) {
        // True while usage is still below the trigger: 1,000,000,000 * 0.80 = 800,000,000, so
        // 799,999,999 returns true and 800,000,000 returns false.
        return currentMemoryUsage < maxDelugeObjectsMemory * markAndSweepTriggerPercentage;
    }

    /**
     * Validates cumulative execution time does not exceed the limit.
     * @param executionTime cumulative execution time in nanoseconds
     * @throws FunctionException if the execution time exceeds the threshold
     */
    public void checkMaxDelugeExecutionTimeLimit(long executionTime) {
        if (executionTime > maxExecutionTimeInNanos) {
            // The message carries the limit in nanoseconds, 600,000,000,000, not in seconds.
            throw new FunctionException(FunctionException.Type.EXECUTION_TIME_LIMIT_EXCEEDED,
                    new String[] { String.valueOf(maxExecutionTimeInNanos) });
        }
    }

    /**
     * Validates that the statement count does not exceed the allowed limit.
     * @param statementCount cumulative count of statements executed
     * @throws DelugeException if the statement count exceeds the threshold
     */
    public void checkMaxStatementAllowed(long statementCount) {
        if (statementCount > maxStatementAllowed) {
            throw new DelugeException(DelugeException.Type.MAX_STATEMENT_LIMIT_EXCEEDED,
                    new String[] { String.valueOf(maxStatementAllowed) });
        }

    }

    /**
     * Returns the maximum execution time allowed in nanoseconds.
     * @return maximum execution time in nanoseconds
     */
    public long getMaxExecutionTimeInNanos() {
        return maxExecutionTimeInNanos;
    }

    /**
     * Returns the maximum CPU time allowed in nanoseconds (10 seconds).
     * @return maximum CPU time in nanoseconds
     */
    public long getMaxCPUTimeInNanos() {
        return maxCPUTimeInNanos;
    }

    /**
     * Returns the maximum IO/Socket time allowed in nanoseconds (120 seconds).
     * @return maximum IO/Socket time in nanoseconds
     */
    public long getMaxIOSocketTimeInNanos() {
        return maxIOSocketTimeInNanos;
    }

    /**
     * Validates that outgoing calls do not exceed limits.
     * @param outgoingCallsCount cumulative number of outgoing calls
     * @throws DelugeHttpException if the outgoing calls exceed the threshold
     */
    public void checkMaxOutgoingCallsAllowed(long outgoingCallsCount) {
        if (outgoingCallsCount > maxOutgoingCallsAllowed) {
            // Unlike most checks here, this one and the mail check pass no limit value to the
            // exception.
            throw new DelugeHttpException(DelugeHttpException.Type.MAX_OUTGOING_CALLS_EXCEEDED);
        }

    }

    /**
     * Validates that mails sent do not exceed limits.
     * @param mailCount cumulative number of mails sent
     * @throws MailException if the mail count exceeds the threshold
     */
    public void checkMaxMailsAllowed(long mailCount) {
        if (mailCount > maxMailsCountAllowed) {
            throw new MailException(MailException.Type.MAX_MAILS_EXCEEDED);
        }
    }

    /**
     * Validates that database queries executed do not exceed limits.
     * @param queriesCount cumulative number of queries executed
     * @throws DelugeException if the query count exceeds the threshold
     */
    public void checkMaxQueriesAllowed(long queriesCount) {
        if (queriesCount > maxQueriesAllowed) {
            throw new DelugeException(DelugeException.Type.MAX_QUERIES_LIMIT_EXCEEDED,
                    new String[] { String.valueOf(maxQueriesAllowed) });
        }
    }

    /**
     * Validates that CPU time (execution time minus IO/socket wait time) does not exceed the limit.
     * @param maxCPUTimeInNanos CPU time in nanoseconds
     * @throws FunctionException if the CPU time exceeds the maximum allowed limit
     */
    public void checkMaxCPUTimeLimit(long maxCPUTimeInNanos) {
        // The parameter shadows the field: the bare name is the measured CPU time, and this.
        // selects the 10,000,000,000 ns limit.
        if (maxCPUTimeInNanos > this.maxCPUTimeInNanos) {
            throw new FunctionException(FunctionException.Type.CPU_TIME_LIMIT_EXCEEDED,
                    new String[] { String.valueOf(this.maxCPUTimeInNanos) });
        }
    }

}
