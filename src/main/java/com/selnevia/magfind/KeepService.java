/*
 * A foreground service that keeps the process alive while a search runs. start() sends the intent,
 * onCreate takes a partial wake lock capped at WL_MAX, and onStartCommand posts the notification
 * and enters the foreground. tick() swaps the notification text, and stop() stops the service,
 * whose onDestroy releases the lock. The static live flag is set only when start() delivered its
 * intent, so tick and stop do nothing otherwise.
 */
package com.selnevia.magfind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 搜索期间的前台保活服务。
 * 常驻通知 = 前台保活；WakeLock 带 45 分钟硬超时（到点自释放，抗漏发 stop）。
 */
public class KeepService extends Service {
    static final String CH_ID = "magfind_keep";
    /**
     * The same id is used by startForeground and by tick's notify, so tick replaces the existing
     * notification rather than adding another.
     */
    static final int NID = 2026;
    /**
     * 45 minutes in milliseconds, i.e. 2,700,000.
     */
    static final long WL_MAX = 45L * 60L * 1000L;
    static PowerManager.WakeLock wl;
    /**
     * Written by start and stop and read by tick, which may run on other threads; volatile makes
     * each change visible to them.
     */
    static volatile boolean live = false;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // 安全网 WakeLock：带硬超时，万一漏发 stop 也不会无限耗电
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "magfind:keep");
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wl.setReferenceCounted(false);
                wl.acquire(WL_MAX);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "t" extra is written by start().
        String txt = intent != null ? intent.getStringExtra("t") : null;
        Notification n = build(this, txt != null ? txt : "正在搜索\u2026");
        // From Android Q on, the service type is passed explicitly, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NID, n);
        return START_NOT_STICKY;   // 跟随搜索，不自动重启
    }


    @Override
    public void onDestroy() {
        // Clearing the field lets a later onCreate start with a fresh lock.
        if (wl != null) { try { wl.release(); } catch (Throwable ignored) {} wl = null; }
        super.onDestroy();
    }

    /** 启动前台通知（搜索开始时调起） */
    static void start(Context ctx, String txt) {
        try {
            Intent i = new Intent(ctx, KeepService.class);
            i.putExtra("t", txt != null ? txt : "正在搜索\u2026");
            // From Android O on, a background start must use startForegroundService, and the
            // service must then call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
            // 命令已成功投递 → 记为 live
            live = true;
        } catch (Throwable ignored) {
            // 投递失败 → 服务没起 → 记未 live
            live = false;
        }
    }

    /** 刷新进度文字（不重启，只换文） */
    static void tick(Context ctx, String txt) {
        if (!live) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NID, build(ctx, txt != null ? txt : "正在搜索\u2026"));
        } catch (Throwable ignored) {}
    }

    /** 停止（搜索结束时调起）— 只对成功投递过的服务才下令 */
    static void stop(Context ctx) {
        if (!live) return;   // 没真投递过：不碰（避免对未起的服务 stopService）
        // The flag is cleared first, so repeated stop calls become no-ops.
        live = false;
        try { ctx.stopService(new Intent(ctx, KeepService.class)); } catch (Throwable ignored) {}
    }

    static Notification build(Context ctx, String txt) {
        // The channel is created on every build; the platform accepts repeated creation with the
        // same id.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "搜索进行中",
                NotificationManager.IMPORTANCE_LOW);   // LOW：保活但不扰
            ch.setDescription("搜索期间常驻，防止系统把任务掐了");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The app icon is looked up by name, and the system download icon is used when it is
        // missing.
        int icon = ctx.getResources().getIdentifier("ic_launcher", "drawable", ctx.getPackageName());
        if (icon == 0) icon = android.R.drawable.stat_sys_download;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CH_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(icon)
         .setContentTitle("权限管家 · 搜索进行中")
         .setContentText(txt)
         .setOngoing(true).setOnlyAlertOnce(true)
         .setContentIntent(pi);
        return b.build();
    }

}
