package com.elbelix.base;

import static com.elbelix.base.TestSupport.installLockScreen;
import static com.elbelix.base.TestSupport.runUntil;
import static com.elbelix.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.dotool.flashlockscreen.theme.xingji.R;
import com.dotools.storage.StoragePaths;
import com.dotools.themes.PackageUtils;
import com.elbelix.common.ThemeConfig;
import com.elbelix.utils.ThemeHelper;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeCenterTest {
    static final String THEMES = "https://update.example:16070/themes";
    static final String SAMPLE = "com.dotool.flashlockscreen.theme.sample";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ThemeWebViewController controller = ThemeWebViewController.getInstance();

    @Before
    public void setUp() throws Exception {
        new File(ThemeConfig.lockScreenApkPath).delete();
        new File(StoragePaths.themeDir, SAMPLE + ".zip").delete();
        UpdateServer.start();
    }

    /** ThemeCenter, opened from ThemeMain's title icon. */
    private ActivityController<ThemeCenter> openCenter() {
        ThemeMainTest.start().findViewById(R.id.theme_title_icon).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ThemeCenter.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ThemeCenter.class, intent).setup();
    }

    private void download(String file) {
        controller.download(THEMES + "/" + file, "theme", SAMPLE, file, "dl-0", SAMPLE);
    }

    @Test
    public void centerPageLinksOpenInTheDetailPageAndBackClosesItFirst() {
        ThemeCenter center = openCenter().get();
        assertEquals(THEMES, shadowOf(controller.mCenterWebView).getLastLoadedUrl());
        WebView centerView = controller.mCenterWebView;
        assertTrue(shadowOf(centerView).getWebViewClient().shouldOverrideUrlLoading(centerView, THEMES + "?name=x"));
        assertEquals(THEMES + "?name=x", shadowOf(controller.mDetailWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, controller.mDetailWebView.getVisibility());
        assertTrue(controller.isChildOpen);
        center.onBackPressed();
        assertEquals(View.GONE, controller.mDetailWebView.getVisibility());
        assertFalse(controller.isChildOpen || center.isFinishing());
        center.onBackPressed();
        assertTrue(center.isFinishing());
    }

    @Test
    public void pageDownloadSavesAndBindsTheThemeAndTellsTheFrontPage() throws Exception {
        openCenter();
        download(SAMPLE + ".zip");
        waitFor(() -> shadowOf(controller.mCenterWebView).getLastLoadedUrl().startsWith("javascript:statDownload"));
        assertEquals("javascript:statDownload('dl\\u002d0','theme')", shadowOf(controller.mCenterWebView).getLastLoadedUrl());
        File saved = new File(StoragePaths.themeDir, SAMPLE + ".zip");
        assertTrue(saved.isFile());
        assertEquals(saved.getAbsolutePath(), PackageUtils.getPackageDir(SAMPLE));
        assertTrue(ThemeHelper.buildStatusJson(app).contains(SAMPLE));
        saved.delete();
        controller.isChildOpen = true;
        download(SAMPLE + ".zip");
        waitFor(() -> String.valueOf(shadowOf(controller.mDetailWebView).getLastLoadedUrl()).startsWith("javascript:statDownload"));
        download("missing.zip");
        waitFor(() -> !controller.isDownloading);
        assertFalse(new File(StoragePaths.themeDir, "missing.zip").exists());
    }

    @Test
    public void leavingTheCenterCancelsItsDownloads() throws Exception {
        ActivityController<ThemeCenter> center = openCenter();
        download(SAMPLE + ".zip");
        runUntil(() -> controller.isDownloading);
        assertTrue(shadowOf(controller.mCenterWebView).getWebViewClient()
                .shouldOverrideUrlLoading(controller.mCenterWebView, THEMES + "?name=x"));
        assertTrue(controller.isWebViewChange);
        center.pause().stop().destroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isDownloading);
        assertEquals("", PackageUtils.getPackageDir(SAMPLE));
    }

    @Test
    public void pageUseAppliesTheThemeWhenTheLockScreenIsReady() {
        openCenter();
        installLockScreen(1001, "other.theme");
        controller.use(SAMPLE);
        shadowOf(Looper.getMainLooper()).idle();
        Intent use = shadowOf(app).getNextStartedService();
        assertEquals("com.dotools.fls.BootInvoker", use.getComponent().getClassName());
        assertEquals(SAMPLE, use.getStringExtra("theme_pkg"));
    }

    /** A page's use call with no lock screen installed, answered with button. */
    private void press(int button) {
        controller.use(SAMPLE);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.theme_active_lockscreen), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pageUseWithoutTheLockScreenOffersToInstallIt() throws Exception {
        openCenter();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // OK, the download is no APK: the bundled one takes its place. First, as Robolectric
        // keeps what it read of a path as an APK for the rest of the JVM.
        System.setProperty("update.apk", "src/main/assets/theme.xml");
        try {
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> new File(ThemeConfig.lockScreenApkPath).length() > new File("src/main/assets/theme.xml").length());
        } finally {
            System.clearProperty("update.apk");
        }
        assertTrue(ThemeHelper.isApkValid(ThemeConfig.lockScreenApkPath));
        assertNull(shadowOf(app).getNextStartedActivity());
        // OK, a valid APK on disk: installs at once
        press(DialogInterface.BUTTON_POSITIVE);
        Uri apk = Uri.fromFile(new File(ThemeConfig.lockScreenApkPath));
        assertEquals(apk, shadowOf(app).getNextStartedActivity().getData());
        // OK, nothing on disk: downloads the APK, then installs it
        new File(ThemeConfig.lockScreenApkPath).delete();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(apk, shadowOf(app).getNextStartedActivity().getData());
    }
}
