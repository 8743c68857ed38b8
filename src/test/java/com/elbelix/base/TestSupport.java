package com.elbelix.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The lock-screen app as Robolectric's shadows show it, and waiting for the app's background work. */
final class TestSupport {
    static final String LOCKSCREEN = "com.dotools.flashlockscreen";

    /** Installs the lock-screen app at versionCode; its provider names usedTheme as the theme in use. */
    static void installLockScreen(int versionCode, String usedTheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = LOCKSCREEN;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ShadowContentResolver.registerProviderInternal(LOCKSCREEN, new ContentProvider() {
            @Override
            public String getType(Uri uri) {
                return uri.getPath().equals("/version") ? "" + versionCode : usedTheme;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String s, String[] a) {
                return 0;
            }
        });
    }

    /** Runs the main looper's tasks one at a time until done holds, leaving the rest queued. */
    static void runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Runs the main looper until done holds, while background threads work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
