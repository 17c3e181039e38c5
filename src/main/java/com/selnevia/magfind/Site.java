/*
 * Fetches pages from a search site over HttpURLConnection and turns them into result records,
 * magnet links and file lists. Each request stores its status code and Set-Cookie pairs in
 * thread-local slots. getSoft reads the status code to decide whether to retry, and callers read
 * the cookies through takeSetCookie. getSoft also uses one pacing gap shared by all threads, which
 * grows when the site is busy and shrinks when requests succeed. search and fillDetail run the
 * flow: fetch a page, classify it as normal, challenge or home page, then parse it with regular
 * expressions. Hosts that SiteCm recognises are passed to SiteCm, and failures surface as
 * NeedHost, NeedAuth or Busy.
 */
package com.selnevia.magfind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 抓取站点页面，并解析出搜索结果、详情和文件列表。
 */
public final class Site {
  private Site() {}

  public static final String UA =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";

  /**
   * Can be overridden with the system property magfind.publish; otherwise the built-in publish
   * page is used.
   */
  public static final String PUBLISH = System.getProperty("magfind.publish", "https://skrfabu.org");

  // 全局节流：站点忙时拉大请求间隔，请求成功时逐步缩小。
  private static final Object PACE = new Object();
  /**
   * Extra milliseconds getSoft waits between requests. It starts at 0, and every access goes
   * through the PACE lock.
   */
  private static long paceGap = 0;
  /**
   * Time of the last paced request, in System.currentTimeMillis terms.
   */
  private static long paceAt = 0;
  /**
   * Adds 250 while the gap is below 1400, so from 0 it climbs 250, 500, … 1250, 1500 and then
   * stays at 1500.
   */
  static void noteBusy() { synchronized (PACE) { if (paceGap < 1400) paceGap += 250; } }
  /**
   * Each success takes off 40 while the gap is positive, so a gap of 1500 needs about 38 successes
   * to drain.
   */
  static void noteOk()   { synchronized (PACE) { if (paceGap > 0)    paceGap -= 40; } }
  /**
   * Sleeps while holding PACE, so concurrent callers queue and are released one at a time, each at
   * least gap ms after the previous one.
   */
  static void pace(long gap) {
    synchronized (PACE) {
      // Example: paceAt=1000, gap=500, now=1200 gives w=300, so the call sleeps 300 ms.
      long w = paceAt + gap - System.currentTimeMillis();
      if (w > 0) sleep(w);
      // Recorded after the sleep, so the next caller measures its gap from when this request was
      // actually released.
      paceAt = System.currentTimeMillis();
    }
  }

  // 最近一次响应的状态码，按线程保存。只供重试判断“这次是不是撞上了忙”，不参与解析。
  private static final ThreadLocal<Integer> lastCode = new ThreadLocal<Integer>() {
    // A thread that has made no request yet reads 200.
    @Override protected Integer initialValue() { return 200; }
  };

  // 最近一次响应带回的 Set-Cookie（只保留 name=value），按线程保存，取出后清空。
  private static final ThreadLocal<String> SET_COOKIE = new ThreadLocal<String>();
  /**
   * Returns the pairs from the most recent response on this thread, or "" if there are none, and
   * clears the slot so the same cookies are not read twice.
   */
  public static String takeSetCookie() {
    String v = SET_COOKIE.get();
    SET_COOKIE.remove();
    return v == null ? "" : v;
  }
  /**
   * Keeps only the name=value part of each Set-Cookie header and joins the pairs with "; ".
   * Example: "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2". When there are no such headers
   * it stores "", which replaces older cookies. If an exception is thrown, the previous value is
   * left as it was.
   */
  private static void grabSetCookie(HttpURLConnection c) {
    try {
      StringBuilder b = new StringBuilder();
      for (java.util.Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
        if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase(e.getKey()) || e.getValue() == null) continue;
        for (String v : e.getValue()) {
          if (v == null) continue;
          int semi = v.indexOf(';');
          String pair = (semi > 0 ? v.substring(0, semi) : v).trim();
          if (pair.isEmpty() || pair.indexOf('=') < 0) continue;
          if (b.length() > 0) b.append("; ");
          b.append(pair);
        }
      }
      SET_COOKIE.set(b.toString());
    } catch (Exception ignore) {}
  }

  /**
   * Thrown by search when the first page cannot be fetched at all, meaning the host no longer
   * answers.
   */
  public static class NeedHost extends IOException {
    public NeedHost(String m) { super(m); }
  }

  /**
   * Thrown when the site sends back its home page or a verification page instead of results,
   * meaning the cookie is no longer accepted.
   */
  public static class NeedAuth extends IOException {
    public NeedAuth(String m) { super(m); }
  }

  /** 站点忙或被限流，这一次没拿到。 */
  public static class Busy extends IOException {
    public Busy(String m) { super(m); }
  }

  /**
   * Polled by search before each page, so a stop request takes effect between pages.
   */
  public interface Stop { boolean stopped(); }
  /**
   * In this class a Log is only forwarded to SiteCm.
   */
  public interface Log { void log(String msg); }

  public static String get(String url, String referer, String cookie) throws IOException {
    return get(url, referer, cookie, 25000);
  }

  /**
   * A status of 400 or above does not throw; the error body is read and returned instead. Callers
   * tell the cases apart through lastCode, and getSoft relies on this.
   */
  public static String get(String url, String referer, String cookie, int readMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    InputStream in = null;
    try {
      c.setRequestMethod("GET");
      c.setConnectTimeout(15000);
      c.setReadTimeout(readMs);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", UA);
      c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
      if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
      if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);

      int code = c.getResponseCode();
      lastCode.set(code);
      // Runs before the body is read, so the cookies are captured even when the body turns out to
      // be empty.
      grabSetCookie(c);
      in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      try { if (in != null) in.close(); } catch (Exception ignore) {}
    }
  }

  /**
   * Same request as get but with its own default read timeout of 12 s. getCm is the fetch used by
   * getRetryCm.
   */
  public static String getCm(String url, String referer, String cookie, int readMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    InputStream in = null;
    try {
      c.setRequestMethod("GET");
      c.setConnectTimeout(15000);
      c.setReadTimeout(readMs);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", UA);
      c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
      if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
      if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
      int code = c.getResponseCode();
      lastCode.set(code);
      grabSetCookie(c);
      in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      try { if (in != null) in.close(); } catch (Exception ignore) {}
    }
  }

  public static String getCm(String url, String referer, String cookie) throws IOException {
    return getCm(url, referer, cookie, 12000);
  }

  /** 以 XMLHttpRequest 方式提交表单，期望返回 JSON。 */
  public static String postCm(String url, String referer, String cookie, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    InputStream in = null;
    try {
      c.setRequestMethod("POST");
      c.setConnectTimeout(15000);
      c.setReadTimeout(12000);
      c.setDoOutput(true);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", UA);
      c.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
      c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
      if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
      if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
      byte[] b = body.getBytes("UTF-8");
      c.setFixedLengthStreamingMode(b.length);
      OutputStream os = null;
      try { os = c.getOutputStream(); os.write(b); os.flush(); }
      finally { if (os != null) try { os.close(); } catch (Exception e) {} }
      int code = c.getResponseCode();
      lastCode.set(code);
      grabSetCookie(c);
      in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      try { if (in != null) in.close(); } catch (Exception e) {}
    }
  }

  /** 出错后等 600ms 再试一次。 */
  public static String getRetryCm(String url, String referer, String cookie) throws IOException {
    try {
      return getCm(url, referer, cookie);
    } catch (IOException e) {
      sleep(600);
      return getCm(url, referer, cookie);
    }
  }

  /** 出错 → 退一下再试。  */
  public static String getRetry(String url, String referer, String cookie) throws IOException {
    try {
      return get(url, referer, cookie);
    } catch (IOException first) {
      sleep(1000);
      return get(url, referer, cookie);
    }
  }

  /**
   * 按全局节奏抓页面；站点忙、出错或页面过短时退避重试，最多四次，仍不行就抛 Busy。
   */
  public static String getSoft(String url, String referer, String cookie) throws IOException {
    // Wait per attempt: 800*i+800 ms gives 800, 1600, 2400, and then 3200 after the fourth attempt
    // before Busy is thrown.
    for (int i = 0; i < 4; i++) {
      pace(paceGap);
      String html;
      try {
        html = get(url, referer, cookie);
      } catch (IOException e) {
        noteBusy();
        // On the fourth attempt the network error itself is rethrown, not wrapped in Busy.
        if (i == 3) throw e;
        sleep(800 * i + 800);
        continue;
      }
      int code = lastCode.get();
      // Only a 200 response with at least 300 characters counts as success and narrows the pacing
      // gap.
      if (code == 200 && html != null && html.length() >= 300) {
        noteOk();
        return html;
      }
      boolean retry = code == 429 || code == 502 || code == 503 || code == 504
            || code == 0 || code == 408;
      // Any page shorter than 300 characters is retried whatever its status, e.g. a 200 with 100
      // characters or a short 403.
      if (!retry && (html == null || html.length() < 300)) retry = true;
      // A non-retry status with a long body is handed back as it is. For example, a 404 page of
      // 2000 characters is returned and left for the caller to classify.
      if (!retry) return html == null ? "" : html;
      noteBusy();
      sleep(800 * i + 800);
    }
    throw new Busy("站点忙（HTTP " + lastCode.get() + "），这一条先跳过");
  }

  public static String post(String url, String referer, String cookie, String body) throws IOException {
    return post(url, referer, cookie, body, 20000);
  }

  /**
   * Unlike get, this closes the connection with disconnect when it finishes. The response code is
   * read straight from the connection and not kept in lastCode.
   */
  public static String post(String url, String referer, String cookie, String body, int readMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setRequestMethod("POST");
      c.setConnectTimeout(15000);
      c.setReadTimeout(readMs);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", UA);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty("Accept", "application/json,text/plain,*/*");
      c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
      if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
      if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
      c.setDoOutput(true);
      // 不复用连接。
      c.setRequestProperty("Connection", "close");
      byte[] b = body.getBytes("UTF-8");
      c.setFixedLengthStreamingMode(b.length);
      OutputStream os = c.getOutputStream();
      os.write(b);
      os.flush();
      os.close();
      InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      try { c.disconnect(); } catch (Exception ignore) {}
    }
  }

  public static boolean cookieWorks(String host, String cookie) {
    // A cookie without an "fct=" pair is rejected without any request being made.
    if (cookie == null || !cookie.contains("fct=")) return false;
    try {
      String html = get(host + "/search?keyword=test", host + "/", cookie);
      // A search that comes back as a challenge page or the home page means the site did not
      // accept the cookie.
      return !isChallenge(html) && !isHome(html);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * 页面是否被拦截：过短视为拦截；有搜索框或详情链接视为正常；否则看有没有验证页标记。
   */
  public static boolean isChallenge(String html) {
    // Pages under 300 characters count as blocked before any marker is checked.
    if (html == null || html.length() < 300) return true;
    // Normal-page markers are checked first, so a results page that happens to contain "rdata" is
    // not flagged.
    if (html.contains("name=\"keyword\"") || html.contains("/detail/")) return false;
    return html.contains("rdata") || html.contains("Recaptcha") || html.contains("Bot Challenge") || html.contains("人机验证");
  }

  public static boolean isHome(String html) {
    if (html == null) return false;
    // A search answered with the home page, with no detail links, is how search and fillDetail
    // detect an expired credential.
    return html.contains("home-hotwords") && !html.contains("/detail/");
  }

  /** 页面是否带有人机验证的标记。 */
  static boolean looksLikeVerifier(String html) {
    // Unlike isChallenge, short pages do not count, and lower-case reCAPTCHA spellings are also
    // matched. search uses this to tell an expired credential apart from other blocks.
    if (html == null) return false;
    return html.contains("rdata") || html.contains("Recaptcha") || html.contains("reCaptcha")
        || html.contains("recaptcha") || html.contains("Bot Challenge") || html.contains("人机验证");
  }

  // === 搜索 ===
  public static String searchUrl(String host, String kw) throws IOException {
    return host + "/search?keyword=" + URLEncoder.encode(kw, "UTF-8");
  }

  /** 从发布页的 data-href 里解出当前可用的站点地址，拿不到时返回空列表。 */
  public static List<String> publishHosts() {
    List<String> out = new ArrayList<String>();
    try {
      // Any failure here, including parsing, ends in the catch and yields whatever hosts were
      // collected so far.
      String html = get(PUBLISH + "/", PUBLISH + "/", "", 12000);
      java.util.regex.Matcher m = P_DATAHREF.matcher(html == null ? "" : html);
      while (m.find()) {
        String h = b64(m.group(1));
        int i = h.indexOf("://");
        if (i < 0) continue;
        // Cuts the decoded value at the first '/' after "://", leaving only the scheme and host.
        int j = h.indexOf('/', i + 3);
        if (j > 0) h = h.substring(0, j);
        h = h.trim();
        // 只留协议加主机，排除发布页自身和重复项。
        if (h.startsWith("http") && h.length() > 10 && !h.contains("skrfabu") && !out.contains(h)) out.add(h);
      }
    } catch (Exception ignore) {}
    return out;
  }

  static final java.util.regex.Pattern P_DATAHREF = java.util.regex.Pattern.compile("data-href=\"([^\"]+)\"");

  /**
   * Decodes base64 by hand and accepts both the standard and the URL-safe alphabet. '=' padding
   * and any other character are skipped. Every 8 bits collected produce one char, so four input
   * characters give 24 bits and three chars. Each char holds one byte value and multi-byte UTF-8
   * is not combined.
   */
  public static String b64(String s) {
    if (s == null) return "";
    s = s.trim();
    StringBuilder o = new StringBuilder();
    int val = 0, bits = 0;
    for (int i = 0; i < s.length(); i++) {
      int c = s.charAt(i), v;
      if (c >= 'A' && c <= 'Z') v = c - 'A';
      else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
      else if (c >= '0' && c <= '9') v = c - '0' + 52;
      else if (c == '+' || c == '-') v = 62;
      else if (c == '/' || c == '_') v = 63;
      else continue;
      val = (val << 6) | v;
      bits += 6;
      // Only the low bits below bits+8 are read, so the int overflowing after many shifts does not
      // change the output.
      if (bits >= 8) { bits -= 8; o.append((char) ((val >> bits) & 0xFF)); }
    }
    return o.toString();
  }

  /** 首页能打开、内容够长且不是验证页，就算可达。 */
  public static boolean reachable(String host) {
    if (host == null || !host.startsWith("http")) return false;
    // SiteCm hosts use SiteCm's own check.
    if (SiteCm.isCm(host)) return SiteCm.reachable(host);
    try {
      String h = get(host + "/", host + "/", "", 9000);
      // A home page over 600 characters without the "rdata" marker counts as reachable.
      return h != null && h.length() > 600 && !h.contains("rdata");
    } catch (Exception e) {
      return false;
    }
  }

  /** 逐页抓搜索结果，最多 maxPages 页，没有新条目就停。 */
  public static List<Algo.Rec> search(String host, String keyword, int maxPages,
                                      String cookie, Log log, Stop stop) throws IOException {
    if (SiteCm.isCm(host)) return SiteCm.search(host, keyword, maxPages, cookie, log, stop);
    List<Algo.Rec> all = new ArrayList<Algo.Rec>();
    java.util.Set<String> seen = new java.util.LinkedHashSet<String>();
    String first = searchUrl(host, keyword);
    for (int p = 1; p <= maxPages; p++) {
      if (stop != null && stop.stopped()) break;
      // Later pages reuse the first URL with "&p=N" appended.
      String url = p == 1 ? first : (first + "&p=" + p);
      String html;
      try {
        html = getSoft(url, host + "/", cookie);
      } catch (Busy e) {
        throw e;
      } catch (IOException e) {
        // Only a failure on page 1 means the host is gone. Later failures keep the results
        // collected so far.
        if (p == 1) throw new NeedHost("这个域名打不开了");
        break;
      }
      if (p == 1 && isHome(html)) throw new NeedAuth("凭证过期了");
      if (isChallenge(html)) {
        if (p == 1) {
          // 验证页说明凭证失效，其它拦截按站点忙处理。
          if (looksLikeVerifier(html)) throw new NeedAuth("凭证过期了");
          throw new Busy("站点忙，这一条没拿到");
        }
        // A block on a later page just ends the paging, and the earlier pages are kept.
        break;
      }
      List<Algo.Rec> rows = parseList(html);
      if (rows.isEmpty()) break;
      int fresh = 0;
      // Results are deduplicated by detail path, so a site that keeps serving the same last page
      // stops the loop through fresh == 0.
      for (Algo.Rec r : rows) if (seen.add(r.detail)) { all.add(r); fresh++; }
      if (fresh == 0) break;
      if (p < maxPages) sleep(400);
    }
    return all;
  }

  /** 开详情、拿磁力链接和文件列表。  */
  public static Algo.Rec fillDetail(Algo.Rec r, String host, String referer, String cookie) throws IOException {
    if (SiteCm.isCm(host)) return SiteCm.fillDetail(r, host, referer, cookie);
    // The detail path is relative and is appended to host.
    String html = getSoft(host + r.detail, referer, cookie);
    String mag = isChallenge(html) ? "" : findMagnet(html);
    // A missing magnet is treated as an expired credential only when the page is the home page. A
    // challenge page leaves the magnet and file list empty without throwing.
    if (mag.isEmpty() && isHome(html)) throw new NeedAuth("凭证过期了");
    r.magnet = mag == null ? "" : mag;
    r.files = isChallenge(html) ? new ArrayList<Algo.FileItem>() : parseFiles(html);
    double sum = 0;
    for (Algo.FileItem f : r.files) sum += Algo.sizeToMB(f.size);
    // The total from the list page is overwritten only when the file sizes add up to more than 0.
    if (sum > 0) r.totalMB = sum;
    // The file count from the list page is kept when it was parsed as positive.
    if (r.count <= 0) r.count = r.files.size();
    return r;
  }

  static String findMagnet(String html) {
    if (html == null) return "";
    java.util.regex.Matcher m = P_MAG.matcher(html);
    // The anchor with id "magnet" is preferred, and only its href is returned. Otherwise the first
    // magnet URI found anywhere in the page is used, up to a quote, whitespace or angle bracket.
    if (m.find()) return m.group(1);
    m = P_MAG_ANY.matcher(html);
    if (m.find()) return m.group(0);
    return "";
  }

  // === 解析 ===
  static final java.util.regex.Pattern P_UL =
      java.util.regex.Pattern.compile("(?s)<ul class=\"list-unstyled\"[^>]*>(.*?)</ul>");
  static final java.util.regex.Pattern P_RRT =
      java.util.regex.Pattern.compile("(?s)<a class=\"rrt[^\"]*\"[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>");
  static final java.util.regex.Pattern P_SIZE =
      java.util.regex.Pattern.compile("文件大小:?&nbsp;?\\s*<span class=\"rrmiv\">([^<]+)</span>");
  static final java.util.regex.Pattern P_CNT =
      java.util.regex.Pattern.compile("文件数量:?&nbsp;?\\s*<span class=\"rrmiv\">([^<]+)</span>");
  static final java.util.regex.Pattern P_MAG =
      java.util.regex.Pattern.compile("id=\"magnet\"\\s+href=\"(magnet:\\?xt=urn:btih:[^\"]+)\"");
  static final java.util.regex.Pattern P_MAG_ANY =
      java.util.regex.Pattern.compile("magnet:\\?xt=[^\"'\\s<>]+");
  static final java.util.regex.Pattern P_FILEBLOCK =
      java.util.regex.Pattern.compile("(?s)文件列表</h3>.*?<ul class=\"list-unstyled\">(.*?)</ul>");
  static final java.util.regex.Pattern P_FILELI =
      java.util.regex.Pattern.compile("(?s)<li>\\s*<span>(.*?)</span>\\s*<span[^>]*>([^<]*)</span>");

  /**
   * Each list-unstyled <ul> is one result, and only its first "rrt" anchor is used. Size and count
   * are optional, and entries without a usable detail path or title are dropped.
   */
  public static List<Algo.Rec> parseList(String html) {
    List<Algo.Rec> out = new ArrayList<Algo.Rec>();
    if (html == null) return out;
    java.util.regex.Matcher u = P_UL.matcher(html);
    while (u.find()) {
      String ul = u.group(1);
      java.util.regex.Matcher a = P_RRT.matcher(ul);
      if (!a.find()) continue;
      Algo.Rec r = new Algo.Rec();
      r.detail = a.group(1);
      r.title = clean(a.group(2));
      if (r.detail == null || r.detail.isEmpty()) continue;
      int k = r.detail.indexOf("/detail/");
      // Detail links are normalised to start with "/detail/". For example, an absolute URL ending
      // in "/detail/abc" becomes "/detail/abc", "detail/abc" becomes "/detail/abc", and any other
      // link skips the entry.
      if (k < 0) { if (r.detail.startsWith("detail/")) r.detail = "/" + r.detail; else continue; }
      else r.detail = r.detail.substring(k);

      java.util.regex.Matcher ms = P_SIZE.matcher(ul);
      if (ms.find()) { r.sizeText = ms.group(1).trim(); r.totalMB = Algo.sizeToMB(r.sizeText); }
      java.util.regex.Matcher mc = P_CNT.matcher(ul);
      if (mc.find()) {
        r.countText = mc.group(1).trim();
        // Only digits are kept, so "1,234" gives 1234. Text with no digits fails to parse and the
        // count keeps its default.
        try { r.count = Integer.parseInt(r.countText.replaceAll("[^0-9]", "")); } catch (Exception e) {}
      }
      if (!r.title.isEmpty()) out.add(r);
    }
    return out;
  }

  public static List<Algo.FileItem> parseFiles(String html) {
    List<Algo.FileItem> out = new ArrayList<Algo.FileItem>();
    if (html == null) return out;
    java.util.regex.Matcher b = P_FILEBLOCK.matcher(html);
    if (!b.find()) return out;
    // Rows are read only from the first list after the "文件列表" heading. Each row's first span is
    // the name and the second is the size text.
    java.util.regex.Matcher li = P_FILELI.matcher(b.group(1));
    while (li.find()) {
      String name = clean(li.group(1));
      if (name.isEmpty() || name.length() > 190) continue;
      out.add(new Algo.FileItem(name, li.group(2).trim()));
      // The check comes after the add, so the list can hold up to 4001 files.
      if (out.size() > 4000) break;
    }
    return out;
  }

  public static String clean(String s) {
    if (s == null) return "";
    // Tags are removed before entities are decoded, so "&lt;b&gt;" stays in the text as "<b>".
    s = s.replaceAll("<[^>]+>", "");
    // "&nbsp;" must be replaced before the form without a semicolon, or a stray ";" would be left.
    s = s.replace("&nbsp;", " ").replace("&nbsp", " ")
         .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
         .replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'");
    // Char 160 is the non-breaking space. It becomes an ordinary space, and then runs of
    // whitespace collapse to one space.
    return s.replace((char) 160, ' ').replaceAll("\\s+", " ").trim();
  }

  static void sleep(long ms) {
    // An interrupt ends the wait early; the interrupt status is not restored.
    try { Thread.sleep(ms); } catch (InterruptedException e) {}
  }
}
