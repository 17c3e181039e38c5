package com.selnevia.magfind;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：填站点、Cookie、关键词、集数和后缀，搜索后给出最合适的文件和磁力链接。
 */
public class MainActivity extends Activity {
    static final int PAGES = 3;

    private EditText host, cookie, keywords, episode, suffixes;
    private CheckBox strict, rare, atEnd;
    private Button search;
    private TextView out;
    private volatile boolean stopped = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        host = findViewById(R.id.host);
        cookie = findViewById(R.id.cookie);
        keywords = findViewById(R.id.keywords);
        episode = findViewById(R.id.episode);
        suffixes = findViewById(R.id.suffixes);
        strict = findViewById(R.id.strict);
        rare = findViewById(R.id.rare);
        atEnd = findViewById(R.id.at_end);
        search = findViewById(R.id.search);
        out = findViewById(R.id.out);
        search.setOnClickListener(v -> startSearch());
        findViewById(R.id.stop).setOnClickListener(v -> stopped = true);
        // 没有通知权限，KeepService 的常驻通知就不显示。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /** 追加一行到输出（任何线程都可调用）。 */
    void log(String msg) {
        runOnUiThread(() -> out.append(msg + "\n"));
    }

    private void startSearch() {
        out.setText("");
        String kw = Algo.cleanKw(keywords.getText().toString(), true);
        if (kw.isEmpty()) { log(getString(R.string.no_kw)); return; }
        int ep;
        try { ep = Integer.parseInt(episode.getText().toString().trim()); }
        catch (NumberFormatException e) { log(getString(R.string.bad_ep)); return; }
        // suffixHit 按大写比较。
        List<String> sf = new ArrayList<>();
        for (String s : suffixes.getText().toString().toUpperCase().split("[\\s,，]+")) if (!s.isEmpty()) sf.add(s);
        String h = host.getText().toString().trim(), c = cookie.getText().toString().trim();
        boolean st = strict.isChecked(), ra = rare.isChecked();
        String anchor = atEnd.isChecked() ? "end" : "any";
        stopped = false;
        search.setEnabled(false);
        new Thread(() -> {
            try {
                run(h, c, kw.split("\n"), ep, sf, st, anchor, ra);
            } finally {
                runOnUiThread(() -> search.setEnabled(true));
            }
        }).start();
    }

    private void run(String h, String c, String[] kws, int ep, List<String> sf,
                     boolean st, String anchor, boolean ra) {
        KeepService.start(this, getString(R.string.searching));
        try {
            if (h.isEmpty() || !Site.reachable(h)) h = newHost();
            if (h == null) return;
            if (!SiteCm.isCm(h) && !Site.cookieWorks(h, c)) { log(getString(R.string.bad_cookie)); return; }
            List<Algo.Cand> pool = new ArrayList<>();
            int[] adv = {0};
            int opened = 0;
            Site.Stop stop = () -> stopped;
            try {
                for (int k = 0; k < kws.length && !stopped; k++) {
                    log(getString(R.string.kw_start, kws[k]));
                    KeepService.tick(this, getString(R.string.progress, k + 1, kws.length, opened));
                    List<Algo.Rec> recs;
                    try {
                        recs = Site.search(h, kws[k], PAGES, c, this::log, stop);
                    } catch (Site.NeedHost e) {
                        log(e.getMessage());
                        h = newHost();
                        if (h == null) return;
                        k--;
                        continue;
                    } catch (Site.Busy e) {
                        log(e.getMessage());
                        continue;
                    }
                    log(getString(R.string.found, recs.size()));
                    for (Algo.Rec r : recs) {
                        if (stopped) break;
                        try {
                            Site.fillDetail(r, h, Site.searchUrl(h, kws[k]), c);
                        } catch (Site.NeedAuth e) {
                            throw e;
                        } catch (IOException e) {
                            log(e.getMessage());
                            continue;
                        }
                        pool.addAll(Algo.candsFromResource(r, ep, false, sf, st, anchor, ra, adv));
                        KeepService.tick(this, getString(R.string.progress, k + 1, kws.length, ++opened));
                    }
                }
            } catch (IOException e) {
                // Site.NeedAuth：凭证失效，整次搜索到此为止。
                log(e.getMessage());
                return;
            }
            if (stopped) log(getString(R.string.stopped));
            Algo.Cand best = Algo.pickBest(pool);
            if (best == null) { log(getString(R.string.none_fit)); return; }
            log(getString(R.string.best, best.file));
            log(getString(R.string.size, Algo.mbText(best.sizeMB)));
            log(getString(R.string.res_title, best.resTitle));
            log(getString(R.string.magnet, best.magnet));
            log(getString(R.string.ads, adv[0]));
        } finally {
            KeepService.stop(this);
        }
    }

    /** 从发布页取第一个能打开的地址，填回地址栏；没有就返回 null。 */
    private String newHost() {
        for (String h : Site.publishHosts()) {
            if (Site.reachable(h)) {
                log(getString(R.string.host_used, h));
                runOnUiThread(() -> host.setText(h));
                return h;
            }
        }
        log(getString(R.string.no_host));
        return null;
    }
}
