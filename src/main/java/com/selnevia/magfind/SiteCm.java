package com.selnevia.magfind;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CM 站：搜索是表单 POST 到 /api/search（keyword、page），回 JSON {"rows":[{title, detail, size, count}]}；
 * 详情 GET 详情路径，回 JSON {"magnet":…, "files":[{name, size}]}。
 */
public final class SiteCm {
  private SiteCm() {}

  /** 主机名以 cm 开头的地址归 CM 站。 */
  public static boolean isCm(String host) {
    if (host == null) return false;
    int i = host.indexOf("://");
    return host.substring(i < 0 ? 0 : i + 3).toLowerCase(Locale.ROOT).startsWith("cm");
  }

  /** 首页能打开、内容够长且不是验证页，就算可达。 */
  public static boolean reachable(String host) {
    try {
      String h = Site.getCm(host + "/", host + "/", "");
      return h != null && h.length() > 600 && !Site.looksLikeVerifier(h);
    } catch (Exception e) {
      return false;
    }
  }

  /** 逐页取搜索结果，最多 maxPages 页，没有新条目就停。 */
  public static List<Algo.Rec> search(String host, String keyword, int maxPages,
                                      String cookie, Site.Log log, Site.Stop stop) throws IOException {
    List<Algo.Rec> all = new ArrayList<Algo.Rec>();
    Set<String> seen = new LinkedHashSet<String>();
    for (int p = 1; p <= maxPages; p++) {
      if (stop != null && stop.stopped()) break;
      String body;
      try {
        body = Site.postCm(host + "/api/search", host + "/", cookie,
            "keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + p);
      } catch (IOException e) {
        if (p == 1) throw new Site.NeedHost("这个域名打不开了");
        break;
      }
      JSONArray rows;
      try {
        rows = new JSONObject(body).getJSONArray("rows");
      } catch (JSONException e) {
        if (p == 1) {
          if (Site.looksLikeVerifier(body)) throw new Site.NeedAuth("凭证过期了");
          throw new Site.Busy("站点忙，这一条没拿到");
        }
        break;
      }
      int fresh = 0;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject o = rows.optJSONObject(i);
        if (o == null) continue;
        Algo.Rec r = new Algo.Rec();
        r.title = o.optString("title");
        r.detail = o.optString("detail");
        r.sizeText = o.optString("size");
        r.totalMB = Algo.sizeToMB(r.sizeText);
        r.countText = o.optString("count");
        r.count = o.optInt("count");
        if (!r.title.isEmpty() && seen.add(r.detail)) { all.add(r); fresh++; }
      }
      if (log != null) log.log("CM 第 " + p + " 页：新增 " + fresh + " 条");
      if (fresh == 0) break;
    }
    return all;
  }

  /** 开详情、拿磁力链接和文件列表。 */
  public static Algo.Rec fillDetail(Algo.Rec r, String host, String referer, String cookie) throws IOException {
    String body = Site.getRetryCm(host + r.detail, referer, cookie);
    r.magnet = Site.findMagnet(body);
    r.files = new ArrayList<Algo.FileItem>();
    JSONArray files;
    try {
      files = new JSONObject(body).optJSONArray("files");
    } catch (JSONException e) {
      files = null;
    }
    for (int i = 0; files != null && i < files.length(); i++) {
      JSONObject f = files.optJSONObject(i);
      if (f != null) r.files.add(new Algo.FileItem(f.optString("name"), f.optString("size")));
    }
    double sum = 0;
    for (Algo.FileItem f : r.files) sum += Algo.sizeToMB(f.size);
    if (sum > 0) r.totalMB = sum;
    if (r.count <= 0) r.count = r.files.size();
    return r;
  }
}
