package com.zoho.deluge.v2.core.limit;

import com.zoho.deluge.v2.core.memory.DelugeMemoryHandler;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Collection;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Maintains resource usage counters and enforces execution limits.
 *
 * <ul>
 *   <li>Statement execution</li>
 *   <li>Outgoing HTTP calls (webhooks)</li>
 *   <li>Email sending</li>
 *   <li>Database query execution</li>
 *   <li>Memory consumption of Deluge objects</li>
 *   <li>Cumulative statement execution time</li>
 * </ul>
 */

@DefaultQualifier(NonNull.class)
@SuppressWarnings("null")
public class UsageHolder {
    /**
     * All counters belong to one holder, and USAGE gives each thread its own, so counts accumulate
     * for as long as a thread keeps its holder.
     */
    private long statementCount = 0;
    private long mailCount = 0;
    private long webhookCalls = 0;
    private long functionCallDepth = 0;
    private long functionCallDepthMax = 0;
    private long queriesCount = 0;
    private int totalCalculateTimeNanos = 0;
    // Flag to indicate that memory recalculation is pending
    private boolean memoryRecalculateFlag = false;
    /**
     * Supplier to get all variables from the engine set for memory calculation.
     */
    private @Nullable Supplier<Collection<DelugeObject>> variableStoreSupplier;
    /** Pre-configured limit checker used to enforce execution resource limits. */
    private LimitationHandler limitationHandler = new LimitationHandler();
    /** Memory handler instance used to estimate runtime object sizes. */
    private DelugeMemoryHandler memoryHandler = new DelugeMemoryHandler();

    // CPU and IO Socket Time tracking fields
    /** Timestamp (nanoseconds) when expression execution started. */
    private final long executionStartedTimeNanos = System.nanoTime();
    private long rowsReadCount = 0;
    private long rowsWriteCount = 0;
    
    /** Total time spent in IO/Socket operations. */
    private long ioSocketTimeUsedNanos = 0;
    
    /** Flag indicating if a database transaction is active. */
    private boolean isTransactionActive = false;
    
    /** Interval for checking execution time limits (every 128 statements). */
    private static final int TIME_CHECK_INTERVAL = 128;

    /**
     * The count is raised before the check, so the statement that takes it to 500,001 throws, and
     * the count stays raised afterwards.
     */
    public void increamentStatement() {
        statementCount++;
        
        // Check if maximum statement limit is reached
        limitationHandler.checkMaxStatementAllowed(statementCount);
        
        // Check execution time limits every 128 statements using bitwise AND with 127
        if ((statementCount & (TIME_CHECK_INTERVAL - 1)) == 0) {
            long elapsedTimeNanos = getElapsedExecutionNanos();
            limitationHandler.checkMaxDelugeExecutionTimeLimit(elapsedTimeNanos);
            // CPU time is elapsed minus IO time: 15 s elapsed with 6 s in IO gives 9 s, which is
            // under the 10 s limit.
            limitationHandler.checkMaxCPUTimeLimit(elapsedTimeNanos - ioSocketTimeUsedNanos);
        }
    }

    /**
     * As with the other counters, the count stays raised when the check throws.
     */
    public void increamentWebhookCall() {
        webhookCalls++;
        limitationHandler.checkMaxOutgoingCallsAllowed(webhookCalls);
    }

    public void increamentMailCount() {
        mailCount++;
        limitationHandler.checkMaxMailsAllowed(mailCount);
    }

    public void incrementQueryCount() {
        queriesCount++;
        limitationHandler.checkMaxQueriesAllowed(queriesCount);
    }

    /**
     * Tracks the deepest nesting seen. Each call must be paired with decrementFunctionCallDepth,
     * or the depth drifts upward.
     */
    public long incrementFunctionCallDepth() {
        functionCallDepth++;
        if (functionCallDepth > functionCallDepthMax) {
            functionCallDepthMax = functionCallDepth;
        }
        return functionCallDepth;
    }

    public LimitationHandler getLimitationHandler() {
        return limitationHandler;
    }

    public void decrementFunctionCallDepth() {
        functionCallDepth--;
    }

    public long getFunctionCallDepthMax() {
        return functionCallDepthMax;
    }

    public long getCrudStatementCount() {
        return queriesCount;
    }

    /**
     * get() is overridden to create and store a holder on first use, so getInstance never returns
     * null and each thread gets its own holder.
     */
    public static final ThreadLocal<UsageHolder> USAGE = new ThreadLocal<UsageHolder>() {
        @Override
        public UsageHolder get() {
            UsageHolder rc = super.get();
            if (rc == null) {
                rc = new UsageHolder();
                set(rc);
            }
            return rc;
        }
    };

    /**
     * Checks if memory usage has reached the threshold that triggers garbage collection.
     * Returns false when the threshold is reached.
     * @return false if memory is at or above the threshold (should trigger GC), true if safe to continue
     */
    public boolean isMemoryReachedThreshold() {
        // True means usage is still under the 80% trigger; false means a recalculation is due.
        return limitationHandler.checkDelugeObjectsMemoryExceededThreshold(memoryHandler.getObjectsMemory());
    }

    /**
     * Sets the memory recalculate flag to indicate that memory should be recalculated.
     */
    public void setMemoryRecalculateFlag() {
        this.memoryRecalculateFlag = true;
    }

    /**
     * Resets the memory recalculate flag.
     */
    public void resetMemoryRecalculateFlag() {
        this.memoryRecalculateFlag = false;
    }

    public int getCreatedObjectsMemory() {
        return memoryHandler.getObjectsMemory();
    }

    public void recalculateMemoryUsage(Collection<DelugeObject> delugeObjects) {
        memoryHandler.recalculateUsedMemory(delugeObjects);
    }

    /**
     * Sets the supplier for getting all variables from the engine set.
     * @param supplier Supplier that returns all variables from the engine set
     */
    public void setVariableStoreSupplier(Supplier<Collection<DelugeObject>> supplier) {
        this.variableStoreSupplier = supplier;
    }

    public void setCreateObjectsMemory(int size) {
        memoryHandler.setObjectsMemory(size);
    }

    public void increaseObjectMemory(int size) {
        memoryHandler.increaseObjectMemory(size);
        // The recount runs first, so a stale total that a recount would shrink does not trip the
        // 1,000,000,000-byte hard limit.
        recalculateMemoryIfNeeded();
        limitationHandler.checkMaxDelugeObjectsMemory(memoryHandler.getObjectsMemory());
    }

    public void increaseRefereceMemoryByCount(int count) {
        memoryHandler.increaseRefereceMemoryByCount(count);
        recalculateMemoryIfNeeded();
    }
    /**
     * This is a no-op unless a recalculation was requested, a variable supplier is set, and usage
     * has reached 800,000,000 bytes.
     */
    public void recalculateMemoryIfNeeded() {
        if (!memoryRecalculateFlag ||
            variableStoreSupplier == null ||
            limitationHandler.checkDelugeObjectsMemoryExceededThreshold(memoryHandler.getObjectsMemory())) {
            return;
        }
        // The flag is cleared before recalculating, so one request yields at most one recount.
        memoryRecalculateFlag = false;
        recalculateMemoryUsage(variableStoreSupplier.get());
    }

    public long getTotalCalculateTime() {
        return totalCalculateTimeNanos;
    }

    public long getWebhookCalls() {
        return webhookCalls;
    }

    public long getStatementCount() {
        return statementCount;
    }

    /**
     * Increments the rows read count by the specified amount and checks if the limit is exceeded.
     * @param count the number of rows to add to the total rows read count
     * @return the new total rows read count
     */
    public long incrementRowsReadCount(long count) {
        rowsReadCount += count;
        limitationHandler.checkMaxRowsReadAllowed(rowsReadCount);
        return rowsReadCount;
    }

    /**
     * Increments the rows written count by the specified amount and checks if the limit is exceeded.
     * @param count the number of rows to add to the total rows written count
     * @return the new total rows written count
     */
    public long incrementRowsWriteCount(long count) {
        rowsWriteCount += count;
        limitationHandler.checkMaxRowsWriteAllowed(rowsWriteCount);
        return rowsWriteCount;
    }

    public static UsageHolder getInstance() {
        return USAGE.get();
    }

    // ==================== CPU and IO Socket Time Tracking Methods ====================

    /**
     * Computes elapsed execution time in nanoseconds since expression execution started.
     * @return elapsed execution time in nanoseconds
     */
    private long getElapsedExecutionNanos() {
        // Measured from when this holder was constructed, so the clock keeps running across
        // everything done on the thread with the same holder.
        return System.nanoTime() - executionStartedTimeNanos;
    }

    /**
     * Computes CPU time used (Expression execution duration - IO/Socket time).
     * CPU time = elapsed execution time - time spent in IO/Socket operations.
     * @return CPU time used so far in nanoseconds
     */
    private long getCPUTimeUsedNanos() {
        return getElapsedExecutionNanos() - ioSocketTimeUsedNanos;
    }

    /**
     * Gets the remaining IO/Socket time budget in milliseconds.
     * @return remaining IO/Socket time in milliseconds
     */
    public int getRemainingIOSocketTimeInMillis() {
        // Example: a 120 s budget with 30 s of IO used leaves 90,000 ms. The result is clamped to
        // 0 instead of going negative.
        long remainingNanos = limitationHandler.getMaxIOSocketTimeInNanos() - ioSocketTimeUsedNanos;
        if (remainingNanos <= 0) {
            return 0;
        }
        // With non-negative IO time this is at most 120,000 ms, which fits in an int.
        return (int) (remainingNanos / 1_000_000L);
    }

    /**
     * Adds IO/Socket time to the cumulative IO/Socket time counter.
     * @param timeUsedNanos time used in nanoseconds to be added
     */
    public void addIOSocketTimeUsedNanos(long timeUsedNanos) {
        // This total is subtracted from elapsed time in the CPU checks and from the 120 s IO
        // budget.
        this.ioSocketTimeUsedNanos += timeUsedNanos;
    }

    /**
     * Gets the remaining CPU time budget in milliseconds.
     * CPU time = elapsed execution time - time spent in IO/Socket operations.
     * @return remaining CPU time in milliseconds
     */
    public int getRemainingCPUTimeInMillis() {
        long cpuTimeUsedNanos = getCPUTimeUsedNanos();
        // Example: 4 s of CPU used leaves 6,000 ms of the 10 s budget; the result is 0 once the
        // budget is exhausted.
        long remainingNanos = limitationHandler.getMaxCPUTimeInNanos() - cpuTimeUsedNanos;
        if (remainingNanos <= 0) {
            return 0;
        }
        return (int) (remainingNanos / 1_000_000L);
    }

    /**
     * Returns the flag indicating if a transaction is active.
     * @return {@code true} if a transaction is active, {@code false} otherwise
     */
    public boolean isTransactionActive() {
        return isTransactionActive;
    }

    /**
     * Sets the transaction active flag.
     * @param isTransactionActive the new value for the transaction active flag
     */
    public void setTransactionActive(boolean isTransactionActive) {
        this.isTransactionActive = isTransactionActive;
    }

}
