/*
 * Scores the files of a magnet resource against a requested episode number and an optional list of
 * release suffixes, then picks one candidate. The text helpers normalise names by removing
 * invisible characters, joining spaced-out letters and upper-casing. looksLikeAdFile drops
 * placeholder files and VIDEO_RE narrows the rest to video files. suffixHit and episodeHit score
 * each file name and the resource title, candsFromResource turns those hits into Cand objects, and
 * pickBest orders them. The methods are static, keep no state between calls and share only the
 * read-only compiled patterns.
 */
package com.selnevia.magfind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 磁力搜索 - 纯算法内核（与安卓框架无关）。
 */
public final class Algo {

    private Algo() {}

    /** 视频后缀判定（支持 .strm） */
    public static final Pattern VIDEO_RE = Pattern.compile(
            "\\.(mp4|mkv|avi|rmvb|ts|m2ts|mov|wmv|iso|mpg|flv|rm|strm|webm)$",
            Pattern.CASE_INSENSITIVE);

    // ---------- 文本工具 ----------

    /** 清洗关键词：零宽/BOM/NBSP→空格；单行合并空白变单空格，多行保留换行 */
    public static String cleanKw(String t) { return cleanKw(t, false); }

    public static String cleanKw(String t, boolean multiline) {
        if (t == null) return "";
        t = INVIS.matcher(t).replaceAll(" ");
        if (!multiline) return SPACES.matcher(t).replaceAll(" ").trim();
        // The -1 limit keeps trailing empty lines. The final trim and the \n{2,} collapse then
        // remove the empty lines left by whitespace-only input lines, so "a\n \nb" ends as "a\nb".
        String[] lines = t.split("[\\r\\n]+", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(SPACES.matcher(lines[i]).replaceAll(" ").trim());
        }
        return out.toString().trim().replaceAll("\\n{2,}", "\n");
    }

    static final Pattern INVIS = Pattern.compile("[\\u00A0\\u200B-\\u200F\\u2028\\u2029\\uFEFF\\u3000]");
    static final Pattern SPACES = Pattern.compile("\\s+");
    /**
     * Only upper-case A-Z is kept, so callers upper-case first; CJK characters count as separators
     * and are removed.
     */
    static final Pattern NON_ALNUM = Pattern.compile("[^0-9A-Z]+");   // 无 CJK 区分
    static final Pattern DIGITS = Pattern.compile("\\d+");
    static final Pattern EXT_TAIL = Pattern.compile("\\.[A-Za-z0-9]{2,5}$");

    /** normText：转大写、去不可见字符、再去全部空白 */
    public static String normText(String t) {
        if (t == null) return "";
        t = INVIS.matcher(t.toUpperCase()).replaceAll("");
        return SPACES.matcher(t).replaceAll("");
    }

    /** looseNorm：转大写，去非字母数字（含空白） */
    public static String looseNorm(String t) {
        if (t == null) return "";
        // Punctuation and CJK go too, e.g. "ab-12 c" gives "AB12C".
        return NON_ALNUM.matcher(t.toUpperCase()).replaceAll("");
    }

    /** 缝隙英文字母拼合：>=3 个由空白相隔的字母数字组成的紧凑段，去掉段内空白。
     * 运行在大小写原文上。 */
    static final Pattern SPACED = Pattern.compile("\\b(?:[A-Za-z0-9]\\s+){2,}[A-Za-z0-9]\\b");

    /**
     * The pattern needs at least three single characters bounded by word breaks. So "A B C 1"
     * becomes "ABC1", while "A B" and "AB C D" are left as they are. quoteReplacement stops
     * appendReplacement from reading $ or \ specially.
     */
    public static String squashSpaced(String t) {
        if (t == null) return "";
        Matcher m = SPACED.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(SPACES.matcher(m.group()).replaceAll("")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 疑似占位/广告文件名。
     * 先把缝隙英文拼合并去掉全部空白，再剥扩展名后做域名尾/广告词两层检测
     * → 不被空格骗过。空名或只剩扩展名也视作广告。
     */
    public static boolean looksLikeAdFile(String name) {
        String sq = SPACES.matcher(squashSpaced(name)).replaceAll("");
        if (sq.isEmpty()) return true;
        String base = EXT_TAIL.matcher(sq).replaceAll("");
        if (base.isEmpty()) return true;
        return AD_DOMAIN_TAIL.matcher(base).find() || AD_WORDS.matcher(base).find();
    }

    // 域名尾：基名末尾"片段.后缀"
    static final Pattern AD_DOMAIN_TAIL = Pattern.compile(
            "(?:^|[^A-Za-z0-9])[A-Za-z0-9][A-Za-z0-9-]{0,62}"
            + "\\.(?:com|net|org|xyz|cc|top|vip|la|info|tv|me|cn|io|online|site|app|biz|club|live|fun|pro|space|store|tech|wang|work|link|click|icu|ag|ml|ga|cf|gq|tk|chm|html?|txt|url|apk|zip|jpg|png)$",
            Pattern.CASE_INSENSITIVE);
    // 广告词锚定任意位置：语义词无需紧贴后缀
    static final Pattern AD_WORDS = Pattern.compile(
            "最新地址|最新网址|最新位址|獲取地址|获取地址|地址發布|地址发布|发布页|發布頁|永久地址|防走失"
          + "|導航發布|导航发布|回家指南|最新情報|最新情报|社區最新|社区最新|網址發布|网址发布|網址獲取|网址获取"
          + "|全網直播|全网直播|网址发布器|磁力搜索");

    // ---------- 后缀命中 ----------

    /** CJK 字符与全角标点归并为空格 */
    static final Pattern CJK = Pattern.compile("[\\u4e00-\\u9fff\\u3000-\\u303f\\uff00-\\uffef]+");

    /**
     * Returns 2 only in "end" mode, when a suffix ends the stem; 1 in any other mode when a whole
     * word, glued or separated match exists; otherwise 0. Matching is case-sensitive against
     * upper-cased text, so sf entries must be upper case.
     */
    public static int suffixHit(String txt, List<String> sf, String anchor) {
        if (sf == null || sf.isEmpty() || txt == null) return 0;
        String norm = squashSpaced(CJK.matcher(txt.toUpperCase()).replaceAll(" "));
        // 完整词整体相等（区分 C 与 CH）
        String[] words = NON_ALNUM.split(norm);
        boolean whole = false;
        for (String w : words) { if (sf.contains(w)) { whole = true; break; } }
        // 紧跟在 ≥2 位数字之后的后缀，如 01C / 123CH
        boolean glued = false;
        for (String s : sf) {
            // Matches "ABC-123C.MP4", where 123C is followed by a dot. A pattern is compiled for
            // each suffix on every call.
            Pattern g = Pattern.compile("\\d{2,}" + Pattern.quote(s) + "(?![0-9A-Z])");
            if (g.matcher(norm).find()) { glued = true; break; }
        }
        // 独立分隔段（边界 = 非[0-9A-Z]），如 ".C." / "-CH-"
        boolean word = false;
        for (String s : sf) {
            Pattern w = Pattern.compile("(^|[^0-9A-Z])" + Pattern.quote(s) + "([^0-9A-Z]|$)");
            if (w.matcher(norm).find()) { word = true; break; }
        }
        // In "end" mode only these tail checks decide the result; the whole, glued and separated
        // flags are not consulted.
        if ("end".equals(anchor)) {
            String stem = EXT_TAIL.matcher(norm).replaceAll("");
            List<String> segs = new ArrayList<>();
            for (String p : NON_ALNUM.split(stem)) { if (!p.isEmpty()) segs.add(p); }
            // Example: "ABC-123-CH.mp4" with [CH] has stem "ABC-123-CH", whose last segment is CH,
            // so it returns 2.
            if (!segs.isEmpty() && sf.contains(segs.get(segs.size() - 1))) return 2;
            for (String s : sf) {
                // Covers a glued tail such as "ABC-123CH", whose last segment is "123CH" rather
                // than the suffix alone.
                Pattern tail = Pattern.compile("(?:[^0-9A-Z]|\\d{2,})" + Pattern.quote(s) + "\\s*$");
                if (tail.matcher(stem).find()) return 2;
            }
            return 0;
        }
        return (whole || glued || word) ? 1 : 0;
    }

    // ---------- 番号后缀精确命中 ----------

    /**
     * 番号后缀精确命中：
     * 返回文件名中"紧跟在番号 code 之后"的那个后缀（C / CH …），无则 ""。
     * 剥扩展名后转大写并去掉全部非字母数字；找不到 code 则返回 ""。
     * 按后缀长度降序优先（CH 先于 C）。
     */
    public static String codeSuffixHit(String name, String code, List<String> sf) {
        // code is compared against upper-cased letters and digits, so it must already be in that
        // form; only its first occurrence is used.
        if (name == null || code == null || code.isEmpty() || sf == null || sf.isEmpty()) return "";
        // Copying keeps the caller's list order untouched while it is sorted longest first.
        List<String> ordered = new ArrayList<>(sf);
        Collections.sort(ordered, new Comparator<String>() {
            public int compare(String a, String b) { return b.length() - a.length(); }
        });
        String base = EXT_TAIL.matcher(name).replaceAll("");   // 剥扩展名（.mp4），保留 -CH 尾后缀
        // Example: "abc-123-ch.mp4" with code "ABC123" gives base "abc-123-ch", up "ABC123CH" and
        // tail "CH". CH is then tried before C and returned.
        String up = NON_ALNUM.matcher(base.toUpperCase()).replaceAll("");  // 全字母数字（去点）
        int idx = up.indexOf(code);          // 番号位置
        if (idx < 0) return "";
        String tail = up.substring(idx + code.length());
        // There are three passes of falling strictness: the suffix starts the tail, it ends the
        // tail, or it appears anywhere in the tail and suffixHit confirms it as a real token in
        // the base name.
        for (String s : ordered) if (tail.startsWith(s)) return s;
        for (String s : ordered) if (tail.endsWith(s)) return s;
        for (String s : ordered) if (tail.contains(s) && suffixHit(base, Collections.singletonList(s), "any") > 0) return s;
        return "";
    }

    // ---------- 选集识别 ----------

    /** 版本号段：≥2 段 数字.数字…（如 1.0.3.8），每段 ≤2 位 → 视作版本 → 不当集号 */
    static final Pattern VER_SEG = Pattern.compile("\\d+(?:\\.\\d+)+");
    /** 分卷/分盘段（CD2/DVD1/part2/碟1/盘2）→ 压平避免裸数当集号 */
    static final Pattern VOL_SEG = Pattern.compile(
            "(?:CD|DISC|DVD|PART|VOL|碟|盘)\\s*\\d{1,2}(?![0-9])", Pattern.CASE_INSENSITIVE);
    /** 范围段（1-24/01~12/第1-24集…）。连接符 -–—―~～/至/到 */
    static final Pattern RANGE_SEG = Pattern.compile(
            "(?:第)?\\s*\\d{1,4}\\s*(?:[-–—―~～]|至|到|--)\\s*\\d{1,4}\\s*(?:集|话|期|回)?");
    /** 季号段（S01E05 里的 S01）→ 压平，季号不当集号 */
    static final Pattern SEASON_SEG = Pattern.compile("S\\d+(?=E)", Pattern.CASE_INSENSITIVE);

    /** 选集文本净化：删范围段、版本号整段、分卷段、季号段（避范围/版本号首项裸数误当集号） */
    public static String cleanForEpisode(String txt) {
        // Ranges are removed first, so the digits of "1-24" never reach the later scans. Example:
        // "第1-24集 v1.0 CD2 S01E05" loses the range, "1.0", "CD2" and "S01", which leaves "E05".
        if (txt == null) return "";
        String t = RANGE_SEG.matcher(txt).replaceAll(" ");
        // 版本号：≥2 段数字.数字，每段 ≤2 位 → 压平；含 >2 位段则保留原样
        Matcher m = VER_SEG.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String[] segs = m.group().split("\\.");
            boolean allSmall = true;
            for (String s : segs) if (s.length() > 2) { allSmall = false; break; }
            m.appendReplacement(sb, Matcher.quoteReplacement(allSmall ? " " : m.group()));
        }
        m.appendTail(sb);
        t = sb.toString();
        // Volume and season segments are flattened last, so "CD2" cannot supply a bare 2, nor "S01E05"
        // a bare 01.
        t = VOL_SEG.matcher(t).replaceAll(" ");
        return SEASON_SEG.matcher(t).replaceAll(" ");
    }

    /** 选集命中 0~100（第N集/话100、EP/E+pad90、EP/E+无pad85、裸相邻70、裸独立60） */
    public static int episodeHit(String txt, int ep, boolean rare) {
        // For ep 5: "Show.E05" scores 90, "Show.EP5" scores 85, "Show.05.mkv" scores 70 because
        // the run "05" equals p2, and "Show 5" scores 60 only when rare is set.
        String text = cleanForEpisode(txt);
        // pad never truncates, so for ep 123 both p2 and p3 are "123".
        String p2 = pad(ep, 2), p3 = pad(ep, 3);
        // 最强锚：第N集/话（无pad + 2/3 位补零）
        if (text.contains("第" + ep + "集") || text.contains("第" + ep + "话")
         || text.contains("第" + p2 + "集") || text.contains("第" + p2 + "话")
         || text.contains("第" + p3 + "集") || text.contains("第" + p3 + "话")) return 100;
        // EP/E + 补零（兼分隔符 -_. / 空格）
        if (Pattern.compile("(?:^|[^0-9A-Za-z])(?:EP|E)[-_. ]?" + p2 + "(?![0-9])", Pattern.CASE_INSENSITIVE).matcher(text).find()) return 90;
        if (Pattern.compile("(?:^|[^0-9A-Za-z])(?:EP|E)[-_. ]?" + p3 + "(?![0-9])", Pattern.CASE_INSENSITIVE).matcher(text).find()) return 90;
        // EP/E + 无 pad
        if (Pattern.compile("(?:^|[^0-9A-Za-z])(?:EP|E)[-_. ]?" + ep + "(?![0-9])", Pattern.CASE_INSENSITIVE).matcher(text).find()) return 85;
        // 裸数字：与 2/3 位补零完全相等时为相邻层（.04. / -05.，70）
        Matcher dm = DIGITS.matcher(text);
        while (dm.find()) {
            if (dm.group().equals(p2) || dm.group().equals(p3)) return 70;
        }
        if (rare) {
            dm = DIGITS.matcher(text);
            while (dm.find()) {
                int v;
                // Digit runs too long for an int throw on parsing and are skipped.
                try { v = Integer.parseInt(dm.group()); } catch (Exception e) { continue; }
                if (v != ep) continue;
                int s = dm.start(), en = dm.end();
                String pre = s > 0 ? text.substring(s - 1, s) : "";
                String post = text.substring(en, Math.min(text.length(), en + 2));
                // Skips resolution-style numbers, for example ep 720 inside "720p" or ep 1080
                // inside "1080i".
                if (post.matches("^[pPiI].*")) continue;
                // A number right after a letter is skipped, so ep 4 never matches the "4" in
                // "mp4".
                if (pre.matches(".*[A-Za-z]$")) continue;
                return 60;
            }
        }
        return 0;
    }

    /** 左侧补零到指定宽度 */
    public static String pad(int n, int width) {
        // pad(7, 3) gives "007"; a value already at or above the width is returned unchanged.
        StringBuilder r = new StringBuilder(String.valueOf(n));
        while (r.length() < width) r.insert(0, '0');
        return r.toString();
    }

    /** epPad < 1 时宽度自适应：至少 3 位，且不短于 max(epLen, ep) 的位数 */
    public static String epCode(int ep, int epPad, int epLen) {
        // Example: ep 7 with epPad 0 and epLen 1200 takes width max(3, 4) = 4, giving "0007"; with
        // epPad 2 it gives "07".
        return pad(ep, epPad < 1 ? Math.max(3, String.valueOf(Math.max(epLen, ep)).length()) : epPad);
    }

    // ---------- 大小口径 ----------

    /** 返回 MB（浮点）；B→/1048576 KB→/1024 MB GB*1024 TB*1048576 */
    public static double sizeToMB(String s) {
        // Only the first number-and-unit pair counts. "1.5 GB" gives 1536.0, and "1.2.3 GB" fails
        // parsing and gives 0.
        if (s == null || s.isEmpty()) return 0.0;
        Matcher m = Pattern.compile("([\\d.]+)\\s*(B|KB|MB|GB|TB)", Pattern.CASE_INSENSITIVE).matcher(s);
        if (!m.find()) return 0.0;
        double val;
        try { val = Double.parseDouble(m.group(1)); } catch (Exception e) { return 0.0; }
        String u = m.group(2).toUpperCase();
        if ("B".equals(u)) return val / 1048576.0;
        if ("KB".equals(u)) return val / 1024.0;
        if ("MB".equals(u)) return val;
        if ("GB".equals(u)) return val * 1024.0;
        if ("TB".equals(u)) return val * 1048576.0;
        return 0.0;
    }

    /**
     * mbText(1536) gives "1.50 GB" and mbText(0.5) gives "512 KB"; zero or negative input gives
     * "".
     */
    public static String mbText(double mb) {
        if (mb <= 0) return "";
        if (mb >= 1024.0 * 1024.0) return String.format(Locale.US, "%.2f TB", mb / 1048576.0);
        if (mb >= 1024.0) return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        if (mb >= 1.0) return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.0f KB", mb * 1024.0);
    }

    // ---------- 候选构造 ----------
    // 后缀在文件名与磁力标题上各自独立查。

    public static class FileItem {
        public String name = "";
        /**
         * Raw size text as listed, such as "700 MB", which sizeToMB parses later.
         */
        public String size = "";
        public FileItem() {}
        public FileItem(String n, String s) { this.name = n; this.size = s; }
    }

    /**
     * One search result; totalMB and count are used to spread the size of a collection over its
     * episodes.
     */
    public static class Rec {
        public String title = "";
        public String detail = "";
        public String magnet = "";
        public String sizeText = "";
        public String countText = "";
        public double totalMB = 0.0;
        /**
         * When positive, this is preferred over files.size() as the episode count for collection
         * candidates.
         */
        public int count = 0;
        public List<FileItem> files = new ArrayList<>();
    }

    public static class Cand {
        public int tier = 0;          // 0=文件，1=合集
        public int sfLevel = 1;       // 1 容许，2 后缀命中（或非 strict）
        public String sfHit = "";
        /**
         * The episode hit plus 20 per suffix level; hits taken from the title alone are scaled by
         * 0.8.
         */
        public double score = 0;
        public String file = "";
        public double sizeMB = 0;
        public String sizeText = "";
        public String magnet = "";
        public String resTitle = "";
        public String detail = "";
    }

    /**
     * Only strict mode with no suffix hit yields level 1, so unmatched candidates still compete
     * but sort after every level-2 candidate.
     */
    static int sfLevelOf(int bestHit, boolean strict) {
        if (strict && bestHit == 0) return 1;   // strict 下未命中→容许参与（降级到末档）
        return 2;                               // strict 下命中才进此档；非strict 一律2
    }

    /** 后缀命中时返回后缀字面，未命中返回空 */
    static String sfWord(List<String> sfx, String anchor, String... info) {
        // Returns the first suffix, in list order, that hits the first info string it can,
        // checking info strings left to right; unlike codeSuffixHit there is no length ordering.
        if (sfx == null || sfx.isEmpty()) return "";
        for (String x : info) {
            if (x == null || x.isEmpty()) continue;
            for (String s : sfx) {
                if (suffixHit(x, Collections.singletonList(s), anchor) > 0) return s;
            }
        }
        return "";
    }

    /**
     * advOut[0], when given, is increased by the number of ad files dropped. Each file yields at
     * most one tier-0 candidate, and the title may add one tier-1 collection candidate.
     */
    public static List<Cand> candsFromResource(Rec res, int ep, boolean fast,
            List<String> suffixes, boolean strict, String anchor, boolean rare, int[] advOut) {
        List<Cand> out = new ArrayList<>();
        if (res == null) return out;
        List<FileItem> cleaned = new ArrayList<>();
        for (FileItem f : res.files) if (!looksLikeAdFile(f.name)) cleaned.add(f);
        if (advOut != null && advOut.length > 0) advOut[0] += res.files.size() - cleaned.size();
        List<FileItem> vids = new ArrayList<>();
        for (FileItem f : cleaned) if (VIDEO_RE.matcher(f.name).find()) vids.add(f);
        // When no file looks like a video, all non-ad files are scored instead.
        List<FileItem> target = vids.isEmpty() ? cleaned : vids;
        int titleMarker = suffixHit(res.title, suffixes, anchor);
        for (FileItem f : target) {
            // A suffix found only in the title still counts for every file in the resource.
            int marker = Math.max(suffixHit(f.name, suffixes, anchor), titleMarker);
            // In strict mode, files without any suffix are dropped unless fast is set.
            if (strict && marker == 0 && !fast) continue;
            int hit = episodeHit(f.name, ep, rare);
            int titleHit = episodeHit(res.title, ep, rare);
            String word = (marker > 0) ? sfWord(suffixes, anchor, f.name, res.title) : "";
            if (hit > 0) {
                Cand c = new Cand();
                c.tier = 0;
                c.sfLevel = sfLevelOf(marker, strict);
                c.sfHit = word;
                // Example: an episode hit of 90 with marker 1 scores 110.
                c.score = hit + marker * 20;
                c.file = f.name; c.sizeMB = sizeToMB(f.size); c.sizeText = f.size;
                c.magnet = res.magnet; c.resTitle = res.title; c.detail = res.detail;
                out.add(c);
            } else if (titleHit > 0) {
                Cand c = new Cand();
                c.tier = 0;
                c.sfLevel = sfLevelOf(marker, strict);
                c.sfHit = word;
                c.score = titleHit * 0.8 + marker * 20;
                c.file = f.name; c.sizeMB = sizeToMB(f.size); c.sizeText = f.size;
                c.magnet = res.magnet; c.resTitle = res.title; c.detail = res.detail;
                out.add(c);
            }
        }
        // 合集候选：标题选集命中 ≥70 才进
        int titleHit = episodeHit(res.title, ep, rare);
        // A collection needs a title hit of at least 70, the strongest tiers; in strict mode it
        // also needs a title suffix unless fast is set.
        if (titleHit >= 70 && (!strict || titleMarker != 0 || fast)) {
            // With count 0 and no files the divisor falls back to 1. Example: totalMB 2400 over 12
            // files gives a share of 200 MB, shown as "200.0 MB".
            int fileCount = res.count > 0 ? res.count : Math.max(1, res.files.size());
            double shareMB = res.totalMB / fileCount;
            Cand c = new Cand();
            c.tier = 1;
            c.sfLevel = sfLevelOf(titleMarker, strict);
            c.sfHit = (titleMarker > 0) ? sfWord(suffixes, anchor, res.title) : "";
            c.score = titleHit + titleMarker * 20;
            c.file = res.title + ((fileCount > 1)
                ? ("（合集，按 " + fileCount + " 集均摊约 " + mbText(shareMB) + "）")
                : "");
            c.sizeMB = shareMB; c.sizeText = res.sizeText;
            c.magnet = res.magnet; c.resTitle = res.title; c.detail = res.detail;
            out.add(c);
        }
        return out;
    }

    /** 多档决策：档位↓ → 文件优先 → 大小↓ → 分数↓ */
    public static Cand pickBest(List<Cand> cands) {
        if (cands == null || cands.isEmpty()) return null;
        // The copy leaves the caller's list order unchanged.
        List<Cand> arr = new ArrayList<>(cands);
        Collections.sort(arr, new Comparator<Cand>() {
            public int compare(Cand a, Cand b) {
                if (b.sfLevel != a.sfLevel) return b.sfLevel - a.sfLevel;
                if (a.tier != b.tier) return a.tier - b.tier;
                // Size outranks score: within the same level and tier, a larger file wins even
                // with a lower score.
                if (b.sizeMB != a.sizeMB) return Double.compare(b.sizeMB, a.sizeMB);
                return Double.compare(b.score, a.score);
            }
        });
        return arr.get(0);
    }
}
