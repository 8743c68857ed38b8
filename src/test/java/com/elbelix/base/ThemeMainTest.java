/*
 * Robolectric tests that start the ThemeMain activity and check what it shows, what it unpacks to
 * disk and the JSON events it logs under the tag "theme_event". Every test goes through start(),
 * which drives the activity through setup and then drains the main looper, so work the activity
 * posts has run before any assertion. Tests that change shared input restore it or move it aside
 * first: the previews list of the loaded theme bean, the assets folder under AppConfig.basePath,
 * and the files in StoragePaths.themeDir.
 */
package com.elbelix.base;

import static com.elbelix.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dotool.flashlockscreen.theme.xingji.R;
import com.dotools.config.AppConfig;
import com.dotools.storage.StoragePaths;
import com.dotools.themes.PackageUtils;
import com.elbelix.bean.ThemeBean;
import com.elbelix.utils.ThemeHelper;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThemeMainTest {
    /**
     * Must match the package of the imported R class, since it builds both the unpacked assets
     * path and the key passed to PackageUtils.getPackageDir.
     */
    static final String PKG = "com.dotool.flashlockscreen.theme.xingji";

    /**
     * setup() runs create, start and resume. Robolectric's paused main looper holds posted
     * messages until idle() is called, so a view that is filled by a posted task would still be
     * empty without that call.
     */
    static ThemeMain start() {
        ThemeMain main = Robolectric.buildActivity(ThemeMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Throws if the id is not a TextView in the current layout, so a wrong id fails the test
     * rather than comparing an empty string.
     */
    static String text(ThemeMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsThemeXmlInEnglish() {
        ThemeMain main = start();
        // Robolectric's default locale is English, which is why the English texts are expected
        // here and the Chinese ones only under the zh-rCN qualifier below.
        assertEquals("Star Trail", text(main, R.id.theme_title_text));
        assertEquals("A lock-screen theme under the stars.", text(main, R.id.theme_brief_detail));
        // Three tiles in the preview row.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.theme_imgs_container)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.theme_title).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.theme_pb_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void screenShowsChineseTextsInAChineseLocale() {
        ThemeMain main = start();
        assertEquals("星迹", text(main, R.id.theme_title_text));
        assertEquals("星空下的锁屏主题。", text(main, R.id.theme_brief_detail));
    }

    @Test
    public void noPreviewsNamedShowsThreePlaceholderTiles() {
        ThemeBean bean = ThemeHelper.loadThemeConfig();
        List<String> previews = bean.previews;
        // The change is made on the bean object that loadThemeConfig returned. The finally block
        // puts the list back even when an assertion fails, so later tests in the same run still
        // see the original previews.
        bean.previews = null;
        try {
            ViewGroup row = start().findViewById(R.id.theme_imgs_container);
            assertEquals(3, row.getChildCount());
            ImageView tile = (ImageView) row.getChildAt(0);
            // getCreatedFromResId gives the resource the drawable was loaded from, so this checks
            // that the first tile holds the failure image.
            assertEquals(R.drawable.theme_failure_img, shadowOf(tile.getDrawable()).getCreatedFromResId());
        } finally {
            bean.previews = previews;
        }
    }

    @Test
    public void firstStartUnpacksAssetsAndBindsThePackageLaterStartsDont() throws Exception {
        File assets = new File(AppConfig.basePath + PKG + "/assets");
        // Moves any assets folder left by an earlier run aside under a unique suffix, so this
        // start finds none and must unpack. The result of renameTo is ignored, so a missing folder
        // is fine, and assets still names the original path, which is now free.
        assets.renameTo(new File(assets.getPath() + System.nanoTime()));
        start();
        // Waits for the package to be bound before checking the files.
        waitFor(() -> !PackageUtils.getPackageDir(PKG).isEmpty());
        assertEquals(AppConfig.basePath + PKG, PackageUtils.getPackageDir(PKG));
        assertTrue(new File(assets, "theme.xml").isFile());
        assertTrue(new File(assets, "flashlockscreen.apk").isFile());
        assertTrue(new File(StoragePaths.storageDir).isDirectory());
        new File(assets, "theme.xml").delete();
        start();
        // The second start is given a fixed 200 ms. theme.xml must still be missing afterwards,
        // which shows that a start with the assets folder present does not unpack again.
        Thread.sleep(200);
        assertFalse(new File(assets, "theme.xml").exists());
    }

    @Test
    public void statusJsonReportsThemeFilesAndScreenAtStart() throws Exception {
        new File(StoragePaths.themeDir).mkdirs();
        // com.a.theme has both a zip and an apk, so the check that the list has no duplicates
        // covers the case of one package with two files.
        for (String name : new String[] {"com.a.theme.zip", "com.a.theme.apk", "com.b.theme.zip"}) {
            new File(StoragePaths.themeDir, name).createNewFile();
        }
        // Clears the log so that index 0 is the first event of this start.
        ShadowLog.clear();
        start();
        JSONObject status = JSON.parseObject(ShadowLog.getLogsForTag("theme_event").get(0).msg);
        List<Object> pkgs = status.getJSONArray("packageNames");
        assertTrue(pkgs.contains("com.a.theme") && pkgs.contains("com.b.theme"));
        assertEquals(pkgs.size(), pkgs.stream().distinct().count());
        assertEquals("default", status.get("usedTheme"));
        assertEquals("480p", status.get("screenSize"));
        assertEquals("en", status.get("deviceLang"));
        assertEquals("googleplay", status.get("market"));
        assertEquals("320", status.get("screenDP"));
        // The expected values follow Robolectric's default device configuration. versionCode must
        // arrive as a JSON number that parses to an Integer, whereas screenDP is compared as a
        // string.
        assertEquals(1, status.get("versionCode"));
    }

    @Test
    public void lockScreenStateIsReportedAtTheNextStartThenReset() {
        ActivityController<ThemeMain> first = Robolectric.buildActivity(ThemeMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        first.get().findViewById(R.id.theme_title_icon).performClick();
        // Runs the first activity through to destroy before the second start, so whatever the
        // click recorded is already in place when the next start reports it.
        first.pause().stop().destroy();
        ShadowLog.clear();
        start();
        // The click is reported in the second event of the next start, with a count of 1.
        assertTrue(ShadowLog.getLogsForTag("theme_event").get(1).msg.contains("\"theme_center_click\":1"));
        // Mode 0 is MODE_PRIVATE. An empty preferences file shows that the state was cleared once
        // it had been reported.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lockscreen_state", 0).getAll().isEmpty());
    }
}
