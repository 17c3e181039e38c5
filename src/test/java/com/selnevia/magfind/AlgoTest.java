package com.selnevia.magfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AlgoTest {
    static final List<String> C = Collections.singletonList("C");

    @Test public void episodeHitTiers() {
        assertEquals(100, Algo.episodeHit("星河 第5集", 5, false));
        assertEquals(100, Algo.episodeHit("星河 第005话", 5, false));
        assertEquals(90, Algo.episodeHit("Show.EP05.mkv", 5, false));
        assertEquals(90, Algo.episodeHit("Show E005", 5, false));
        assertEquals(85, Algo.episodeHit("Show.e5.mkv", 5, false));
        assertEquals(70, Algo.episodeHit("Show.05.mkv", 5, false));
        assertEquals(0, Algo.episodeHit("Show.105.050.mkv", 5, true));
        assertEquals(0, Algo.episodeHit("Show 5 end", 5, false));
        assertEquals(60, Algo.episodeHit("Show 5 end", 5, true));
        assertEquals(0, Algo.episodeHit("Show.x5.5p.mkv", 5, true));
        // ranges, version numbers and discs are no episode numbers
        assertEquals(0, Algo.episodeHit("Show 第1-24集", 1, true));
        assertEquals(0, Algo.episodeHit("App v1.0.5", 5, true));
        assertEquals(0, Algo.episodeHit("Show CD2", 2, true));
        // the season number in S01E05 is no episode number
        assertEquals(90, Algo.episodeHit("Show.S01E01.mkv", 1, false));
        assertEquals(0, Algo.episodeHit("Show.S01E05.mkv", 1, true));
    }

    @Test public void suffixHitAnyAndEnd() {
        assertEquals(1, Algo.suffixHit("ABC-123-C.mp4", C, "any"));
        assertEquals(1, Algo.suffixHit("ABC123C.mp4", C, "any"));
        assertEquals(1, Algo.suffixHit("星河C中字", C, "any"));
        assertEquals(0, Algo.suffixHit("ABC-123-CH.mp4", C, "any"));
        assertEquals(2, Algo.suffixHit("ABC-123-C.mp4", C, "end"));
        assertEquals(0, Algo.suffixHit("C.ABC-123.mp4", C, "end"));
        assertEquals(0, Algo.suffixHit("ABC-123-C.mp4", null, "any"));
    }

    @Test public void codeSuffixHitOrder() {
        List<String> sf = Arrays.asList("C", "CH");
        assertEquals("CH", Algo.codeSuffixHit("abc-123-ch.mp4", "ABC123", sf));
        assertEquals("C", Algo.codeSuffixHit("ABC-123-C-SUB-CH.mp4", "ABC123", sf));
        assertEquals("CH", Algo.codeSuffixHit("ABC-123-SUB-CH.mp4", "ABC123", sf));
        assertEquals("C", Algo.codeSuffixHit("ABC-123.1080P.C.HD.mp4", "ABC123", sf));
        assertEquals("", Algo.codeSuffixHit("ABC-123.1080PCHD.mp4", "ABC123", sf));
        assertEquals("", Algo.codeSuffixHit("XYZ-999-C.mp4", "ABC123", sf));
    }

    @Test public void adFiles() {
        assertTrue(Algo.looksLikeAdFile("最新地址发布页.txt"));
        assertTrue(Algo.looksLikeAdFile("www.abc123.com.mp4"));
        assertTrue(Algo.looksLikeAdFile("w w w . a b c . c o m.mp4"));
        assertTrue(Algo.looksLikeAdFile(".mp4"));
        assertFalse(Algo.looksLikeAdFile("XHMY-EP05-C.mp4"));
    }

    @Test public void textAndSizes() {
        assertEquals("a b c", Algo.cleanKw("  a\u200B b\u00A0\u00A0c  "));
        assertEquals("星河\nABC 123", Algo.cleanKw(" 星河 \n\n\r\n ABC \t 123 \n", true));
        assertEquals("ABC123", Algo.looseNorm("abc-123 "));
        assertEquals("ABC-1", Algo.normText(" abc -\u200B1"));
        assertEquals("ABC 123", Algo.squashSpaced("A B C 123"));
        assertEquals("007", Algo.epCode(7, 0, 12));
        assertEquals("0005", Algo.epCode(5, 0, 1500));
        assertEquals("05", Algo.epCode(5, 2, 1500));
        assertEquals(1536.0, Algo.sizeToMB("1.5 GB"), 0);
        assertEquals(0.5, Algo.sizeToMB("512kb"), 0);
        assertEquals(1.0, Algo.sizeToMB("1048576 B"), 0);
        assertEquals(2097152.0, Algo.sizeToMB("2 TB"), 0);
        assertEquals(0.0, Algo.sizeToMB("1.2.3 GB"), 0);
        assertEquals("512 KB", Algo.mbText(0.5));
        assertEquals("100.0 MB", Algo.mbText(100));
        assertEquals("1.50 GB", Algo.mbText(1536));
        assertEquals("2.00 TB", Algo.mbText(2097152));
        assertEquals("", Algo.mbText(0));
    }

    static Algo.Rec rec(String title, int count, double totalMB, String... files) {
        Algo.Rec r = new Algo.Rec();
        r.title = title;
        r.count = count;
        r.totalMB = totalMB;
        for (int i = 0; i < files.length; i += 2) r.files.add(new Algo.FileItem(files[i], files[i + 1]));
        return r;
    }

    static String best(Algo.Rec r, boolean fast, boolean strict, int[] adv) {
        Algo.Cand c = Algo.pickBest(Algo.candsFromResource(r, 5, fast, C, strict, "any", false, adv));
        return c == null ? null : c.file;
    }

    @Test public void candidatesAndPickBest() {
        Algo.Rec r = rec("Show 01-12", 0, 0, "Show.E05.C.mkv", "1 GB", "Show.E05.mkv", "2 GB",
            "Show.E06.mkv", "3 GB", "最新地址.txt", "1 KB");
        int[] adv = {0};
        // not strict: the larger file wins; strict drops the file without the suffix; fast keeps it below
        assertEquals("Show.E05.mkv", best(r, false, false, adv));
        assertEquals("Show.E05.C.mkv", best(r, false, true, adv));
        assertEquals("Show.E05.C.mkv", best(r, true, true, adv));
        assertEquals(3, adv[0]);
        assertEquals(2, Algo.candsFromResource(r, 5, true, C, true, "any", false, null).size());

        // the title's episode gives each file a candidate and the collection one more, files first
        Algo.Rec pack = rec("Show 第05集 Pack", 4, 4096, "Show.Pack.mkv", "100 MB");
        List<Algo.Cand> cs = Algo.candsFromResource(pack, 5, false, C, false, "any", false, null);
        assertEquals(2, cs.size());
        assertEquals(80.0, cs.get(0).score, 0);
        assertEquals("Show 第05集 Pack（合集，按 4 集均摊约 1.00 GB）", cs.get(1).file);
        assertEquals(1, cs.get(1).tier);
        assertEquals("Show.Pack.mkv", Algo.pickBest(cs).file);
        assertNull(best(pack, false, true, null));
        assertNull(Algo.pickBest(null));
    }
}
