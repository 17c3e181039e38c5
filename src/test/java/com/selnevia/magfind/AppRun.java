package com.selnevia.magfind;

import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

/**
 * Runs the app once against the site stub, as a user would (see README): not one of the tests.
 * Settings: -Dmagfind.host (blank: the publish page), -Dmagfind.keywords (lines split by |),
 * -Dmagfind.episode, -Dmagfind.suffixes, -Dmagfind.strict, -Dmagfind.rare, -Dmagfind.end.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test public void run() throws Exception {
        SiteStub.useAsProxy();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ((CheckBox) a.findViewById(R.id.strict)).setChecked(Boolean.getBoolean("magfind.strict"));
        ((CheckBox) a.findViewById(R.id.rare)).setChecked(Boolean.getBoolean("magfind.rare"));
        ((CheckBox) a.findViewById(R.id.at_end)).setChecked(Boolean.getBoolean("magfind.end"));
        String out = MainActivityTest.search(a,
            R.id.host, System.getProperty("magfind.host", ""),
            R.id.cookie, MainActivityTest.cookie(),
            R.id.keywords, System.getProperty("magfind.keywords", "星河|ABC-123").replace('|', '\n'),
            R.id.episode, System.getProperty("magfind.episode", "5"),
            R.id.suffixes, System.getProperty("magfind.suffixes", "C"));
        System.out.println("== 地址栏：" + ((android.widget.EditText) a.findViewById(R.id.host)).getText());
        System.out.println("== 屏幕：\n" + out);
        System.out.println("== 通知（服务停止前）：" + MainActivityTest.shownAtStop);
    }
}
