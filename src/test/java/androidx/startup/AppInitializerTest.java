/*
 * Exercises AppInitializer under Robolectric. It checks creation in dependency order with caching,
 * wrapping of failures into StartupException, and discovery from a metadata bundle filtered by the
 * startup marker string. It also checks discovery triggered when InitializationProvider is set up.
 * Each test starts from a cleared created list and checks both the returned values and the order
 * of create calls.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppInitializer is a process-wide singleton that Robolectric does not reset, so every test uses
 * its own Initializer classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Authority under which the test expects the manifest to register InitializationProvider.
     */
    private static final String AUTHORITY = "com.fenvetia.terksignalfinder.androidx-startup";
    /**
     * Every Recording subclass appends to this one list, the synchronized wrapper lets creation on
     * any thread append to it, and setUp clears it before each test.
     */
    static final List<String> created = Collections.synchronizedList(new ArrayList<>());

    /** Records its creation and depends on nothing unless overridden. */
    abstract static class Recording implements Initializer {
        @Override public Object create(Context context) {
            created.add(getClass().getSimpleName());
            // The value is the simple name plus -value, so Top yields Top-value, which the tests
            // compare with what get returns.
            return getClass().getSimpleName() + "-value";
        }

        @Override public List dependencies() { return Collections.emptyList(); }
    }

    public static class Leaf extends Recording {}
    public static class Middle extends Recording {
        @Override public List dependencies() { return Arrays.asList(Leaf.class); }
    }
    public static class Top extends Recording {
        /**
         * Top names Leaf both directly and through Middle, so the test expects Leaf to be created
         * only once, and before Middle.
         */
        @Override public List dependencies() { return Arrays.asList(Middle.class, Leaf.class); }
    }
    public static class NullValue extends Recording {
        /**
         * Records the creation but yields null, to check that a null result is cached and not
         * treated as absent.
         */
        @Override public Object create(Context context) { super.create(context); return null; }
    }
    public static class CycleA extends Recording {
        @Override public List dependencies() { return Arrays.asList(CycleB.class); }
    }
    public static class CycleB extends Recording {
        @Override public List dependencies() { return Arrays.asList(CycleA.class); }
    }
    public static class Failing extends Recording {
        /**
         * Throws before it records anything, so a failed create leaves created empty.
         */
        @Override public Object create(Context context) { throw new UnsupportedOperationException("boom"); }
    }
    public static class Discovered extends Recording {}
    public static class NotMarked extends Recording {}
    public static class FromProvider extends Recording {}

    private Context context;
    private String marker;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The marker is read from resources so the bundles below carry exactly the value that
        // discovery accepts.
        marker = context.getString(R.string.androidx_startup);
        created.clear();
    }

    @Test
    public void getCreatesComponentOnceAfterItsDependencies() {
        AppInitializer initializer = AppInitializer.getInstance(context);

        assertEquals("Top-value", initializer.get(Top.class));
        assertEquals("Top-value", initializer.get(Top.class));
        assertEquals("Leaf-value", initializer.get(Leaf.class));

        // The expected order is Leaf, then Middle, then Top, each once; the second get of Top and
        // the get of Leaf reuse cached values.
        assertEquals(Arrays.asList("Leaf", "Middle", "Top"), created);
    }

    @Test
    public void nullResultIsCachedNotRecreated() {
        AppInitializer initializer = AppInitializer.getInstance(context);

        assertNull(initializer.get(NullValue.class));
        assertNull(initializer.get(NullValue.class));

        assertEquals(Arrays.asList("NullValue"), created);
    }

    @Test
    public void cycleFailingCreateAndMissingClassThrowStartupException() {
        AppInitializer initializer = AppInitializer.getInstance(context);
        Bundle missing = new Bundle();
        missing.putString("no.such.Initializer", marker);

        // The test expects the cycle to surface as an IllegalStateException nested inside the
        // StartupException.
        Throwable cycle = rootCauseOf(() -> initializer.get(CycleA.class));
        assertTrue(cycle instanceof IllegalStateException);
        assertTrue(cycle.getMessage().contains("Cycle detected"));
        assertEquals("boom", rootCauseOf(() -> initializer.get(Failing.class)).getMessage());
        // A metadata key that names no class is expected to fail with a ClassNotFoundException at
        // the root.
        assertTrue(rootCauseOf(() -> initializer.discoverFromMetadata(missing)) instanceof ClassNotFoundException);
        // Nothing is recorded: the test expects the cycle to fail before any create runs, and
        // Failing throws before it adds itself.
        assertTrue(created.isEmpty());
    }

    private static Throwable rootCauseOf(Runnable action) {
        try {
            action.run();
        } catch (StartupException e) {
            // Follows getCause to the innermost throwable, because the wrapping may be nested more
            // than one level deep.
            Throwable root = e;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            return root;
        }
        // Reached only when action returns normally; any exception other than StartupException
        // propagates out unchanged.
        throw new AssertionError("no StartupException");
    }

    @Test
    public void discoveryCreatesOnlyMarkedInitializers() {
        Bundle bundle = new Bundle();
        bundle.putString(Discovered.class.getName(), marker);
        bundle.putString(NotMarked.class.getName(), "something else");
        // String carries the marker but is not an Initializer, so the test expects discovery to
        // skip it without failing.
        bundle.putString(String.class.getName(), marker);
        AppInitializer initializer = AppInitializer.getInstance(context);

        initializer.discoverFromMetadata(bundle);

        assertTrue(initializer.isDiscovered(Discovered.class));
        assertFalse(initializer.isDiscovered(NotMarked.class));
        assertFalse(initializer.isDiscovered(String.class));
        assertEquals(Arrays.asList("Discovered"), created);
    }

    @Test
    public void providerStartedWithTheAppRunsDiscoveryOfItsMetaData() throws Exception {
        PackageManager pm = context.getPackageManager();
        assertNotNull(pm.resolveContentProvider(AUTHORITY, 0));
        assertTrue(context.getContentResolver().acquireContentProviderClient(AUTHORITY)
                .getLocalContentProvider() instanceof InitializationProvider);

        ProviderInfo info = pm.getProviderInfo(
                new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA);
        // Replacing metaData and re-registering the provider info makes the next provider setup
        // see FromProvider as marked.
        info.metaData = new Bundle();
        info.metaData.putString(FromProvider.class.getName(), marker);
        shadowOf(pm).addOrUpdateProvider(info);
        // Setting up the provider runs its onCreate, which starts discovery.
        Robolectric.setupContentProvider(InitializationProvider.class, AUTHORITY);

        assertTrue(AppInitializer.getInstance(context).isDiscovered(FromProvider.class));
        assertEquals(Arrays.asList("FromProvider"), created);
    }
}
