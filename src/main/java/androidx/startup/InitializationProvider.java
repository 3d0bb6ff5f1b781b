/*
 * Hooks component discovery onto the content provider lifecycle. onCreate asks the AppInitializer
 * for this context to discover components. Every data operation throws IllegalStateException,
 * except getType, which returns null.
 */
package androidx.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs component discovery when the provider is created at app start; it serves no data.
 */
public class InitializationProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        AppInitializer.getInstance(getContext()).discoverComponents();
        // Returning true reports the provider as loaded; an exception thrown by discovery
        // propagates out of onCreate instead.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
