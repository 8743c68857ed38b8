package com.elbelix.base;

import static com.elbelix.base.TestSupport.installLockScreen;
import static com.elbelix.base.TestSupport.runUntil;
import static com.elbelix.base.TestSupport.waitFor;
import static com.elbelix.base.ThemeMainTest.PKG;
import static com.elbelix.base.ThemeMainTest.start;
import static com.elbelix.base.ThemeMainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import com.dotool.flashlockscreen.theme.xingji.R;
import com.elbelix.common.ThemeConfig;
import com.elbelix.utils.AssetCopier;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeHelper;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ActionButtonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        new File(ThemeConfig.lockScreenApkPath).delete();
        UpdateServer.start();
    }

    private static String label(ThemeMain main) {
        main.onWindowFocusChanged(true);
        return text(main, R.id.theme_pb_text);
    }

    private static void click(ThemeMain main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void labelOnWindowFocusFollowsTheLockScreen() {
        ThemeMain main = start();
        assertEquals("Download", label(main));
        AssetCopier.copyLockScreenApk(ThemeConfig.lockScreenApkPath);
        assertEquals("Install", label(main));
        installLockScreen(1000, "other.theme");
        assertEquals("Install", label(main));
        installLockScreen(1001, "other.theme");
        assertEquals("Use", label(main));
        assertFalse(new File(ThemeConfig.lockScreenApkPath).exists());
        assertEquals(View.GONE, main.findViewById(R.id.used_img).getVisibility());
        installLockScreen(1001, PKG);
        assertEquals("In use", label(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.used_img).getVisibility());
    }

    @Test
    public void clickAppliesTheThemeOrOpensTheInstaller() {
        ThemeMain main = start();
        AssetCopier.copyLockScreenApk(ThemeConfig.lockScreenApkPath);
        label(main);
        click(main, R.id.theme_pb_container);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(ThemeConfig.lockScreenApkPath)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        installLockScreen(1001, "other.theme");
        label(main);
        click(main, R.id.theme_pb_container);
        Intent use = shadowOf(app).getNextStartedService();
        assertEquals("com.dotools.fls.BootInvoker", use.getComponent().getClassName());
        assertEquals("theme", use.getStringExtra("invoke_type"));
        assertEquals(PKG, use.getStringExtra("theme_pkg"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void downloadInChinaFetchesTheApkThenOpensTheInstaller() throws Exception {
        ThemeMain main = start();
        label(main);
        click(main, R.id.theme_pb_container);
        assertEquals(View.VISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(new File(ThemeConfig.lockScreenApkPath)), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(ThemeHelper.isApkValid(ThemeConfig.lockScreenApkPath));
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.theme_pb)).getProgress());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        assertTrue(DownloadManager.mMap.isEmpty());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void downloadFailureOrNoNetworkLeavesNoFile() throws Exception {
        ThemeMain main = start();
        System.setProperty("update.apk", "missing.apk");
        try {
            click(main, R.id.theme_pb_container);
            waitFor(() -> DownloadManager.mMap.isEmpty());
        } finally {
            System.clearProperty("update.apk");
        }
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.theme_pb_container);
        assertEquals(app.getString(R.string.theme_dl_net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadManager.mMap.isEmpty());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void cancelStopsTheDownload() throws Exception {
        ThemeMain main = start();
        label(main);
        click(main, R.id.theme_pb_container);
        // up to onStart: the rest of the download stays queued on the main looper
        runUntil(() -> app.getSharedPreferences("lockscreen_state", 0).contains("download_start"));
        click(main, R.id.theme_bt_cancel);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.theme_bt_cancel).getVisibility());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.theme_pb)).getProgress());
        assertTrue(DownloadManager.mMap.isEmpty() && DownloadManager.mDLProgressMap.isEmpty());
    }

    @Test
    public void googlePlayRegionOpensThePackageTheServerNames() throws Exception {
        ThemeMain main = start();
        label(main);
        click(main, R.id.theme_pb_container);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://play.google.com/store/apps/details?id=com.dotools.flashlockscreen",
                shadowOf(app).getNextStartedActivity().getDataString());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dotools.flashlockscreen"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        click(main, R.id.theme_pb_container);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), opened.getData());
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
    }
}
