package com.selnevia.magfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SiteStub;

/** Site and SiteCm against the site stub. */
public class SiteTest {
    static final String SKR = "http://skr.test", CM = "http://cm.test";

    @BeforeClass public static void stub() throws IOException { SiteStub.useAsProxy(); }

    static String cookie() throws IOException {
        assertTrue(Site.get(SKR + "/", "", "").contains("home-hotwords"));
        return Site.takeSetCookie();
    }

    @Test public void getParsesListAndDetailAndReadsSetCookieOnce() throws IOException {
        String c = cookie();
        assertTrue(c, c.matches("fct=[0-9a-f]{32}"));
        assertEquals("", Site.takeSetCookie());
        assertEquals(SKR + "/search?keyword=ABC+123%E9%AB%98", Site.searchUrl(SKR, "ABC 123高"));

        List<Algo.Rec> rows = Site.parseList(Site.getRetry(Site.searchUrl(SKR, "abc-123"), SKR + "/", c));
        assertEquals(1, rows.size());
        Algo.Rec r = rows.get(0);
        assertEquals(Arrays.asList("ABC-123 高清 中文字幕", "/detail/5", "8.9 GB", 3),
            Arrays.asList(r.title, r.detail, r.sizeText, r.count));

        String detail = Site.get(SKR + r.detail, SKR + "/", c);
        assertTrue(Site.findMagnet(detail).matches("magnet:\\?xt=urn:btih:[0-9a-f]{40}"));
        List<Algo.FileItem> files = Site.parseFiles(detail);
        assertEquals(3, files.size());
        assertEquals("最新地址发布页.txt", files.get(2).name);
        assertEquals("1 KB", files.get(2).size);
        assertEquals("a&b <i> c", Site.clean("<b>a&amp;b</b>&nbsp;&lt;i&gt;\n c"));
    }

    @Test public void postSendsTheForm() throws IOException {
        String json = Site.post(CM + "/api/search", CM + "/", "", "keyword=%E5%B1%B1%E6%B5%B7&page=1");
        assertTrue(json, json.startsWith("{\"rows\":[{\"title\":\"山海之间 第12集\""));
    }

    @Test public void cookieWorksOnlyForAnIssuedToken() throws IOException {
        String c = cookie();
        assertTrue(Site.cookieWorks(SKR, c));
        assertTrue(Site.cookieWorks(SKR, "lang=zh; " + c));
        assertFalse(Site.cookieWorks(SKR, null));
        assertFalse(Site.cookieWorks(SKR, "fct=0"));
        try {
            Site.search(SKR, "星河", 2, "fct=0", null, null);
            fail("a refused cookie must stop the search");
        } catch (Site.NeedAuth expected) {
        }
    }

    @Test public void searchesAndFillsFromTheCmSite() throws IOException {
        assertTrue(SiteCm.isCm(CM) && SiteCm.isCm("https://CM2.example.org") && !SiteCm.isCm("http://skr.cm"));
        assertTrue(Site.reachable(CM));
        StringBuilder log = new StringBuilder();
        List<Algo.Rec> rows = Site.search(CM, "abc", 3, "", m -> log.append(m).append('\n'), null);
        assertEquals("CM 第 1 页：新增 1 条\nCM 第 2 页：新增 0 条\n", log.toString());
        Algo.Rec r = Site.fillDetail(rows.get(0), CM, Site.searchUrl(CM, "abc"), "");
        assertEquals("ABC-123 高清 中文字幕", r.title);
        assertTrue(r.magnet.matches("magnet:\\?xt=urn:btih:[0-9a-f]{40}"));
        assertEquals(3, r.count);
        assertEquals("ABC-123-C.mp4", r.files.get(1).name);
        assertEquals(4.5 * 1024 + 4.4 * 1024 + 1 / 1024.0, r.totalMB, 1e-6);
        assertTrue(Site.search(CM, "无此资源", 3, "", null, null).isEmpty());
    }

    @Test public void repeated503sMakeTheSiteBusy() throws Exception {
        // another thread's good pages meanwhile must not count as this thread's status
        Thread other = new Thread(() -> {
            try { while (true) { Site.get(SKR + "/", "", ""); Thread.sleep(150); } } catch (Exception e) { }
        });
        other.start();
        try {
            Site.getSoft("http://busy.test/", "", "");
            fail("503 four times must give Busy");
        } catch (Site.Busy expected) {
            assertEquals("站点忙（HTTP 503），这一条先跳过", expected.getMessage());
        } finally {
            other.interrupt();
            other.join();
        }
    }
}
