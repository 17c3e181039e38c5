package com.selnevia.magfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The text of KeepService's notification when the app stopped the service. */
    static String shownAtStop;

    @BeforeClass public static void stub() throws IOException { SiteStub.useAsProxy(); }

    /** Types into the screen's fields (id, text pairs), taps Search and waits for the end. */
    static String search(MainActivity a, Object... fields) throws InterruptedException {
        type(a, fields);
        a.findViewById(R.id.search).performClick();
        return finish(a);
    }

    static void type(MainActivity a, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    /** Runs the UI thread, and the services that the app starts and stops as Android would, until Search is enabled again. */
    static String finish(MainActivity a) throws InterruptedException {
        ShadowApplication app = shadowOf(a.getApplication());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        ServiceController<KeepService> sc = null;
        shownAtStop = null;
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Intent started = app.getNextStartedService();
            if (started != null) sc = Robolectric.buildService(KeepService.class, started).create().startCommand(0, 1);
            if (sc != null && app.getNextStoppedService() != null) {
                Notification n = shadowOf(nm).getNotification(KeepService.NID);
                shownAtStop = n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT);
                sc.destroy();
            }
        } while (!a.findViewById(R.id.search).isEnabled() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("notification left after the search", shadowOf(nm).getNotification(KeepService.NID));
        return ((TextView) a.findViewById(R.id.out)).getText().toString();
    }

    static String cookie() throws IOException {
        Site.get("http://skr.test/", "", "");
        return Site.takeSetCookie();
    }

    @Test public void searchShowsBestFileWhileKeepServiceRuns() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ((CheckBox) a.findViewById(R.id.strict)).setChecked(true);
        String out = search(a, R.id.host, "http://skr.test", R.id.cookie, cookie(),
            R.id.keywords, " 星河 \n\nABC-123", R.id.episode, "5", R.id.suffixes, "c");
        assertTrue(out, out.contains("最佳文件：XHMY-EP05-C.mp4\n大小：2.10 GB\n资源：星河漫游 EP05 中字 C\n"));
        assertTrue(out, out.matches("(?s).*磁力：magnet:\\?xt=urn:btih:[0-9a-f]{40}\n已剔除广告文件 1 个\n"));
        assertEquals("关键词 2/2，已打开 5 条", shownAtStop);
    }

    @Test public void emptyKeywordsStartNothing() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        type(a, R.id.keywords, " \n ", R.id.episode, "5");
        a.findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先填写关键词\n", ((TextView) a.findViewById(R.id.out)).getText().toString());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test public void stopEndsTheSearch() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        type(a, R.id.host, "http://skr.test", R.id.cookie, cookie(), R.id.keywords, "星河", R.id.episode, "5");
        a.findViewById(R.id.search).performClick();
        a.findViewById(R.id.stop).performClick();
        String out = finish(a);
        assertTrue(out, out.contains("已停止") && !out.contains("最佳文件"));
        assertEquals("正在搜索…", shownAtStop);
    }

    @Test public void deadAddressTakesThePublishedOneAndRefusedCookieStops() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        String out = search(a, R.id.host, "http://127.0.0.1:1", R.id.cookie, "fct=0",
            R.id.keywords, "星河", R.id.episode, "5");
        assertEquals("http://skr.test", ((EditText) a.findViewById(R.id.host)).getText().toString());
        assertTrue(out, out.endsWith("使用站点：http://skr.test\nCookie 不能用，请重新复制\n"));
    }
}
