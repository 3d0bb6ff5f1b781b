/*
 * Checks the small runtime helpers in c1: lazy values, pairs, results and suppressed exceptions.
 * The lazy tests count initializer runs to show that a value, including null, is computed once,
 * even when eight threads read it at the same time.
 */
package c1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kotlin.Lazy;

import org.junit.Test;

public class RuntimeHelpersTest {

    @Test
    public void lazyValueIsComputedOnceOnFirstRead() {
        AtomicInteger runs = new AtomicInteger();
        Lazy lazy = LazyKt.lazy(() -> "value" + runs.incrementAndGet());

        // toString does not force the computation, as the run count of 0 right after it confirms.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.getValue());
        assertEquals(1, runs.get());
    }

    @Test
    public void lazyNullValueCountsAsComputed() {
        AtomicInteger runs = new AtomicInteger();
        Lazy lazy = LazyKt.lazy(() -> { runs.incrementAndGet(); return null; });

        assertNull(lazy.getValue());
        assertNull(lazy.getValue());
        assertEquals(1, runs.get());
    }

    @Test
    public void lazyValueReadByManyThreadsAtOnceIsComputedOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Lazy lazy = LazyKt.lazy(() -> {
            runs.incrementAndGet();
            // The 50 ms park holds the first reader inside the initializer, so the other threads
            // arrive while it is still running and must wait on the lock.
            LockSupport.parkNanos(50_000_000L);
            return new Object();
        });
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // invokeAll returns only after all eight reads have finished, so the run count checked
        // below is final.
        List<Future<Object>> reads = pool.invokeAll(Collections.nCopies(8, (Callable<Object>) lazy::getValue));
        pool.shutdown();

        assertEquals(1, runs.get());
        for (Future<Object> read : reads) {
            // Every thread saw the same instance that the single initializer run produced.
            assertSame(lazy.getValue(), read.get());
        }
    }

    @Test
    public void pairsCompareAndHashByBothPartsInOrder() {
        Set<Pair> set = new HashSet<>();
        set.add(TuplesKt.to("a", "b"));

        assertTrue(set.contains(TuplesKt.to("a", "b")));
        assertFalse(set.contains(TuplesKt.to("b", "a")));
        assertNotEquals(TuplesKt.to("a", "b"), TuplesKt.to("a", "c"));
        // For "a" (hash 97) and "b" (hash 98), the hashes are 97*31+98 = 3105 and 98*31+97 = 3135.
        assertNotEquals(TuplesKt.to("a", "b").hashCode(), TuplesKt.to("b", "a").hashCode());
        assertEquals(TuplesKt.to(null, null), TuplesKt.to(null, null));
        // A null first value equals only another null, so these pairs differ.
        assertNotEquals(TuplesKt.to(null, "b"), TuplesKt.to("a", "b"));
    }

    @Test
    public void resultTellsFailureFromSuccess() {
        Object failure = ResultKt.createFailure(new IllegalStateException("x"));
        // success returns the value unchanged, and since it is not a Failure it reads as a
        // success.
        Object success = Result.success("value");

        assertTrue(Result.isFailure(failure));
        assertFalse(Result.isSuccess(failure));
        assertFalse(Result.isFailure(success));
        assertTrue(Result.isSuccess(success));
    }

    @Test
    public void suppressedExceptionIsAttachedButNeverToItself() {
        Throwable target = new RuntimeException("target");
        Throwable extra = new IllegalArgumentException("extra");

        ExceptionsKt.addSuppressed(target, extra);
        // Adding the target to itself is skipped; Throwable.addSuppressed would otherwise throw
        // IllegalArgumentException for self-suppression.
        ExceptionsKt.addSuppressed(target, target);

        assertArrayEquals(new Throwable[] {extra}, target.getSuppressed());
    }
}
