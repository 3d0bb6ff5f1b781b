package androidx.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that AppInitializer creates once, after the Initializer classes it depends on.
 */
public interface Initializer {

    /**
     * The returned value may be null.
     */
    Object create(Context context);

    /**
     * The Initializer classes to create first; an empty list when there are none.
     */
    List dependencies();
}
