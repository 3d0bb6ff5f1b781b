/*
 * Creates the Initializer classes named in the InitializationProvider's manifest meta-data, once
 * per process, and caches what each create returns. discoverComponents reads that meta-data and
 * hands it to discoverFromMetadata, which records matching classes and initializes them. get later
 * returns a cached result, or initializes a class on demand through resolve. doInitialize walks
 * dependencies depth-first, so each one is created before the class that lists it.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

public final class AppInitializer {

    /**
     * Guards singleton creation and every resolve call.
     */
    private static final Object lock = new Object();
    private static volatile AppInitializer instance;
    final Context context;
    final Set discoveredTypes;
    /**
     * Maps each class to the object its create returned; a present key means the class is not
     * created again.
     */
    final Map initializedMap;

    /**
     * inProgress holds the classes on the current dependency path. If A lists B and B lists A, the
     * walk reaches A while A is still on the path, and the cycle error is thrown; it reaches the
     * caller wrapped in StartupException.
     */
    private Object doInitialize(Class cls, Set inProgress) {
        boolean tracing = Trace.isEnabled();
        Object result;
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            if (inProgress.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            if (!this.initializedMap.containsKey(cls)) {
                inProgress.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Iterator it = dependencies.iterator(); it.hasNext(); ) {
                            Class dependency = (Class) it.next();
                            if (!initializedMap.containsKey(dependency)) {
                                doInitialize(dependency, inProgress);
                            }
                        }
                    }
                    result = initializer.create(context);
                    // Leaving the path before caching matters because the cycle check comes before
                    // the cache check. A finished class still in the set would look like a cycle
                    // to a later class that depends on it.
                    inProgress.remove(cls);
                    initializedMap.put(cls, result);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            } else {
                result = this.initializedMap.get(cls);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }

    /**
     * Double-checked locking: the volatile field makes the unlocked check see a fully built
     * instance, and the locked recheck stops two threads from each creating one.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    void discoverComponents() {
        try {
            Trace.beginSection("Startup");
            discoverFromMetadata(this.context.getPackageManager().getProviderInfo(new ComponentName(this.context.getPackageName(), InitializationProvider.class.getName()), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    void discoverFromMetadata(Bundle bundle) {
        // An entry counts only when its value equals this string resource; its key is then loaded
        // as a class name.
        String string = this.context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                Iterator it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    if (string.equals(bundle.getString(str, null))) {
                        Class<?> cls = Class.forName(str);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discoveredTypes.add(cls);
                        }
                    }
                }
                Iterator it2 = this.discoveredTypes.iterator();
                while (it2.hasNext()) {
                    doInitialize((Class) it2.next(), hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    Object resolve(Class cls) {
        Object obj;
        synchronized (lock) {
            obj = this.initializedMap.get(cls);
            if (obj == null) {
                obj = doInitialize(cls, new HashSet());
            }
        }
        return obj;
    }

    public Object get(Class cls) {
        return resolve(cls);
    }

    /**
     * True only for classes found in the meta-data, not for ones created as dependencies or
     * through get.
     */
    public boolean isDiscovered(Class cls) {
        return this.discoveredTypes.contains(cls);
    }

    AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discoveredTypes = new HashSet();
        this.initializedMap = new HashMap();
    }
}
