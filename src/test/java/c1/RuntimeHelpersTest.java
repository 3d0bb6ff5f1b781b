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

import org.junit.Test;

public class RuntimeHelpersTest {

    @Test
    public void lazyValueIsComputedOnceOnFirstRead() {
        AtomicInteger runs = new AtomicInteger();
        d_2 lazy = e_2.a(() -> "value" + runs.incrementAndGet());

        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.getValue());
        assertEquals(1, runs.get());
    }

    @Test
    public void lazyNullValueCountsAsComputed() {
        AtomicInteger runs = new AtomicInteger();
        d_2 lazy = e_2.a(() -> { runs.incrementAndGet(); return null; });

        assertNull(lazy.getValue());
        assertNull(lazy.getValue());
        assertEquals(1, runs.get());
    }

    @Test
    public void lazyValueReadByManyThreadsAtOnceIsComputedOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        d_2 lazy = e_2.a(() -> {
            runs.incrementAndGet();
            LockSupport.parkNanos(50_000_000L);
            return new Object();
        });
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> reads = pool.invokeAll(Collections.nCopies(8, (Callable<Object>) lazy::getValue));
        pool.shutdown();

        assertEquals(1, runs.get());
        for (Future<Object> read : reads) {
            assertSame(lazy.getValue(), read.get());
        }
    }

    @Test
    public void pairsCompareAndHashByBothPartsInOrder() {
        Set<h_2> set = new HashSet<>();
        set.add(l_2.a("a", "b"));

        assertTrue(set.contains(l_2.a("a", "b")));
        assertFalse(set.contains(l_2.a("b", "a")));
        assertNotEquals(l_2.a("a", "b"), l_2.a("a", "c"));
        assertNotEquals(l_2.a("a", "b").hashCode(), l_2.a("b", "a").hashCode());
        assertEquals(l_2.a(null, null), l_2.a(null, null));
        assertNotEquals(l_2.a(null, "b"), l_2.a("a", "b"));
    }

    @Test
    public void resultTellsFailureFromSuccess() {
        Object failure = j_2.a(new IllegalStateException("x"));
        Object success = i_2.a("value");

        assertTrue(i_2.b(failure));
        assertFalse(i_2.c(failure));
        assertFalse(i_2.b(success));
        assertTrue(i_2.c(success));
    }

    @Test
    public void suppressedExceptionIsAttachedButNeverToItself() {
        Throwable target = new RuntimeException("target");
        Throwable extra = new IllegalArgumentException("extra");

        b_2.a(target, extra);
        b_2.a(target, target);

        assertArrayEquals(new Throwable[] {extra}, target.getSuppressed());
    }
}
