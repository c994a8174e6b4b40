/*
 * Shows a crosshair overlay, an optional draggable ball and a tile control panel on top of other
 * apps from a foreground service. Most settings live in the preferences file named by PREFS. A
 * change listener pushes them into the live windows, and the crosshair reads them again on every
 * draw. onCreate checks the overlay permission and stops without adding views if it is missing;
 * otherwise it adds the crosshair and starts a loop that refreshes a heartbeat timestamp and hides
 * the overlays outside a chosen app list. The notification actions and the ball open the panel or
 * switch the crosshair, and onDestroy detaches the windows and clears every pending handler task.
 */
package com.melrotec.gamehelper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OverlayService extends Service {
    /**
     * The keys are public constants, so any class in the package can address the same preference
     * entries this service reads and writes.
     */
    public static final String PREFS = "gh";
    public static final String KEY_SIZE = "size", KEY_COLOR = "color";
    public static final String KEY_THICK = "thick", KEY_GAP = "gap", KEY_DOT = "dot";
    public static final String KEY_STYLE = "style", KEY_OFF_X = "off_x", KEY_OFF_Y = "off_y";
    /**
     * KEY_RUNNING and KEY_TS act as a heartbeat: onCreate sets them to true and the current time,
     * scopeTick refreshes the time about every 1.5 s, and onDestroy writes false and 0.
     */
    public static final String KEY_OPACITY = "opacity", KEY_TS = "last_seen", KEY_RUNNING = "running";
    public static final String KEY_BALL_X = "ball_x", KEY_BALL_Y = "ball_y", KEY_BALL_OP = "ball_op", KEY_BALL_SIZE = "ball_size";
    /**
     * FG is the panel text colour and ACCENT the ball outline and refresh-rate label colour, both
     * opaque ARGB.
     */
    static final int FG = 0xFFE8EEF5, ACCENT = 0xFF3DDC97;

    private WindowManager wm;
    private SharedPreferences sp;
    /**
     * Each of these is null exactly when its window is not attached, and the code tests for null
     * to decide whether to add or remove it.
     */
    private View cross, ball;
    private WindowManager.LayoutParams crossLp, ballLp;

    /**
     * KEY_SCOPE holds "list" to limit the overlays to the packages in the KEY_APPS string set; any
     * other value, default "all", shows them everywhere.
     */
    public static final String KEY_CROSS_ON = "cross_on", KEY_SCOPE = "scope", KEY_APPS = "apps", KEY_SHOW_BALL = "show_ball";
    // 测延迟的目标，默认 223.5.5.5:443
    public static final String KEY_PING_HOST = "ping_host", KEY_PING_PORT = "ping_port";
    /**
     * Null while the panel is hidden; hidePanel clears it at once, before the fade-out removes the
     * window.
     */
    private LinearLayout panel;
    /**
     * Tracks only this service's own mute toggles and starts as false whatever the stream's real
     * state.
     */
    private boolean muted = false;
    /**
     * These point into the current panel so the battery receiver, the ping thread and the timer
     * tick can update them; hidePanel clears pingTv and timerTv.
     */
    private TextView batteryTv, timerTv, pingTv;
    private View keepOn;
    /**
     * Bound to the main looper, so tick, scopeTick, lockCross and the ping result all touch views
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver batteryRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            int lv = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int sc = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Level is scaled to a percentage with integer division, e.g. level 37 of scale 50
            // gives 74%; the sc > 0 check keeps a zero scale from dividing by zero.
            if (lv >= 0 && sc > 0 && batteryTv != null) batteryTv.setText("电量 " + (lv * 100 / sc) + "%");
        }
    };
    /**
     * timerSec keeps its count across pauses; nothing in this class resets it.
     */
    private boolean timerRunning = false; private int timerSec = 0;
    /**
     * Reposts itself every 1000 ms and stops the chain on its next run once timerRunning is false.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!timerRunning) return;
        timerSec++;
        if (timerTv != null) timerTv.setText("计时 " + fmt(timerSec) + (timerRunning ? " ●" : ""));
        handler.postDelayed(this, 1000);
    }};

    private final SharedPreferences.OnSharedPreferenceChangeListener pl =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Runs for every key written to this preferences file, including writes made by this
        // service itself.
        @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            // 悬浮球开关：即时添加/移除
            if (KEY_SHOW_BALL.equals(key)) {
                if (p.getBoolean(key, false)) {
                    // Adding only when ball is null keeps a repeated true write from attaching a
                    // second ball window.
                    if (ball == null) addBall();
                } else if (ball != null) {
                    try { wm.removeView(ball); } catch (Exception ignored) {}
                    ball = null;
                }
            }
            // 看点/透明度改变：就地更新准星
            if (cross != null) {
                if (KEY_OFF_Y.equals(key) && crossLp != null) {
                    // Converts the stored dp offset to pixels and moves the centred window;
                    // addCross still prefers a dragged y stored under KEY_CROSS_Y when it next
                    // builds the crosshair.
                    crossLp.y = dp(p.getInt(KEY_OFF_Y, 0));
                    try { wm.updateViewLayout(cross, crossLp); } catch (Exception ignored) {}
                }
                // Runs for any key, e.g. opacity 60 gives alpha 0.6; the invalidate makes onDraw
                // reread size, colour, style and the other drawing keys.
                cross.setAlpha(p.getInt(KEY_OPACITY, 100) / 100f);
                cross.invalidate();
            }
            // 小球样式：改参数原地更新
            if (ball != null) {
                ball.setAlpha(p.getInt(KEY_BALL_OP, 100) / 100f);
                int bs = dp(p.getInt(KEY_BALL_SIZE, 54));
                // Updates the layout only when the size really changed, so unrelated keys cause no
                // window relayout.
                if (ballLp != null && (ballLp.width != bs || ballLp.height != bs)) {
                    ballLp.width = bs; ballLp.height = bs;
                    try { wm.updateViewLayout(ball, ballLp); } catch (Exception ignored) {}
                }
            }
        }
    };

    // ===== 可拖准星 + 即时开关 =====
    private boolean crossEdit = false;
    /**
     * Ends drag mode and restores FLAG_NOT_TOUCHABLE so touches pass through the crosshair again.
     */
    private final Runnable lockCross = new Runnable() { @Override public void run() {
        crossEdit = false; setCrossTouchable(false); toast("准星已锁定");
    }};

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(pl);
        // 标记在线并记录时间戳
        sp.edit().putBoolean(KEY_RUNNING, true).putLong(KEY_TS, System.currentTimeMillis()).apply();
        // Registering here lets battery changes update the panel tile whenever it exists.
        try { registerReceiver(batteryRx, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); } catch (Exception ignored) {}
        // Foreground promotion comes before the permission check, so even a run that stops at once
        // has posted its notification.
        startForegroundSafe();
        if (!Settings.canDrawOverlays(this)) { toast("没有悬浮窗权限"); stopSelf(); return; }
        // 悬浮球：默认关闭
        if (sp.getBoolean(KEY_SHOW_BALL, false)) addBall();
        // Each new service run marks the crosshair as on, matching the addCross call that follows.
        sp.edit().putBoolean(KEY_CROSS_ON, true).apply();
        addCross();
        // The scope loop first runs 2 s after creation, then every 1.5 s.
        handler.postDelayed(scopeTick, 2000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Both actions are checked on their own; a null intent, as a sticky restart can deliver,
        // only returns START_STICKY.
        if (intent != null && ACTION_PANEL.equals(intent.getAction())) {
            try { togglePanel(); } catch (Exception ignored) {}
        }
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            try { toggleCross(); } catch (Exception ignored) {}
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        super.onDestroy();
        try {
            sp.unregisterOnSharedPreferenceChangeListener(pl);
            sp.edit().putBoolean(KEY_RUNNING, false).putLong(KEY_TS, 0).apply();
            if (ball != null) wm.removeView(ball);
            if (cross != null) wm.removeView(cross);
            if (panel != null) wm.removeView(panel);
            if (keepOn != null) wm.removeView(keepOn);
            unregisterReceiver(batteryRx);
        } catch (Exception ignored) {}
        cross = null; ball = null; panel = null;
        handler.removeCallbacks(scopeTick);
        // Drops every pending runnable on this handler, including tick, lockCross and the 5 s lock
        // fallback.
        handler.removeCallbacksAndMessages(null);
    }

    private void startForegroundSafe() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "gh" must match the one given to the builder below; recreating an
        // existing channel leaves it unchanged.
        NotificationChannel ch = new NotificationChannel("gh", "悬浮助手", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        // 点通知 → 打开主界面；动作1打开控制中心，动作2直接开关准星
        PendingIntent openMain = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request codes 0, 1 and 2 keep the three pending intents distinct, and FLAG_IMMUTABLE
        // fixes their contents.
        PendingIntent panelPI = PendingIntent.getService(this, 1,
                new Intent(this, OverlayService.class).setAction(ACTION_PANEL), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent togPI = PendingIntent.getService(this, 2,
                new Intent(this, OverlayService.class).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "gh")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("辞权游戏助手")
                .setContentText("准星已就位，点这里打开控制中心")
                .setContentIntent(openMain)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_menu_view), "控制中心", panelPI).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_menu_view), "准星开/关", togPI).build())
                .setOngoing(true).build();
        startForeground(1001, n);
    }

    // ===== 悬浮小球（可拖动，点按开关准星，长按打开面板）=====
    private void addBall() {
        // Position defaults to 6 dp from the left and 180 dp from the top until a snap saves one.
        ball = new BallView(this);
        int bs = dp(sp.getInt(KEY_BALL_SIZE, 54));
        ball.setAlpha(sp.getInt(KEY_BALL_OP, 100) / 100f);
        ballLp = overlayLp(bs, bs);
        ballLp.gravity = Gravity.TOP | Gravity.START;
        ballLp.x = sp.getInt(KEY_BALL_X, dp(6)); ballLp.y = sp.getInt(KEY_BALL_Y, dp(180));
        ball.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy; int sx, sy; boolean moved; long downT;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the raw finger position and the window origin so each move is
                        // computed from the gesture start, not step by step.
                        dx = e.getRawX(); dy = e.getRawY(); sx = ballLp.x; sy = ballLp.y; downT = System.currentTimeMillis(); moved = false; return true;
                    case MotionEvent.ACTION_MOVE: {
                        // E.g. start x 100 and a finger 30 px further right gives nx 130.
                        int nx = sx + (int) (e.getRawX() - dx), ny = sy + (int) (e.getRawY() - dy);
                        // Once the finger has strayed more than 6 dp, moved stays true for the
                        // rest of the gesture, so the release counts as a drag.
                        if (Math.abs(nx - sx) > dp(6) || Math.abs(ny - sy) > dp(6)) moved = true;
                        ballLp.x = nx; ballLp.y = ny; wm.updateViewLayout(ball, ballLp); return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            // A long press is judged only at release: more than 450 ms held
                            // without moving opens the panel, a shorter tap switches the
                            // crosshair.
                            if (System.currentTimeMillis() - downT > 450) togglePanel();
                            else toggleCross();
                        } else snapBall();
                        return true;
                }
                return false;
            }
        });
        // Attached last, after the params and touch listener are ready.
        wm.addView(ball, ballLp);
    }

    // ===== 准星（默认不抢触摸）=====
    private void addCross() {
        // A second call while the crosshair exists does nothing, so no duplicate window is added.
        if (cross != null) return;
        cross = new CrosshairView(this);
        cross.setAlpha(sp.getInt(KEY_OPACITY, 100) / 100f);
        // A fixed 320 dp square; the largest size bump allows, 160 dp, gives 80 dp arms that stay
        // inside it.
        crossLp = overlayLp(dp(320), dp(320));
        // With CENTER gravity, x and y are offsets from the screen centre. A dragged position is
        // stored in pixels; without one, KEY_OFF_Y (stored in dp) sets y.
        crossLp.gravity = Gravity.CENTER; crossLp.x = sp.getInt(KEY_CROSS_X, 0); crossLp.y = sp.getInt(KEY_CROSS_Y, dp(sp.getInt(KEY_OFF_Y, 0)));
        crossLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wm.addView(cross, crossLp);
        // Starts untouchable so taps reach the app underneath; only editCross makes it touchable.
        setCrossTouchable(false);
        cross.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy; int sx, sy;
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Outside drag mode the event is declined.
                if (!crossEdit) return false;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: dx = e.getRawX(); dy = e.getRawY(); sx = crossLp.x; sy = crossLp.y; return true;
                    case MotionEvent.ACTION_MOVE:
                        crossLp.x = sx + (int) (e.getRawX() - dx); crossLp.y = sy + (int) (e.getRawY() - dy);
                        try { wm.updateViewLayout(cross, crossLp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        // 拖完：保存位置，1.2 秒后自动锁定
                        sp.edit().putInt(KEY_CROSS_X, crossLp.x).putInt(KEY_CROSS_Y, crossLp.y).apply();
                        // Each finished drag restarts the 1.2 s lock, so a second drag within that
                        // time delays locking.
                        handler.removeCallbacks(lockCross); handler.postDelayed(lockCross, 1200);
                        return true;
                }
                return false;
            }
        });
    }
    private void setCrossTouchable(boolean on) {
        if (crossLp == null) return;
        // The whole flag set is rebuilt each time, so any other flags set on crossLp are replaced.
        crossLp.flags = on
                ? (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                : (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        try { if (cross != null) wm.updateViewLayout(cross, crossLp); } catch (Exception ignored) {}
    }
    private void editCross() {
        // Drag mode needs an attached crosshair window to receive touches.
        if (cross == null) { toast("先打开准星"); return; }
        crossEdit = true; setCrossTouchable(true);
        toast("拖动准星，5 秒后自动锁定");
        handler.removeCallbacks(lockCross);
        // This fallback locks after 5 s if no drag happened; after a drag lockCross has already
        // cleared crossEdit, so it finds nothing to do.
        handler.postDelayed(new Runnable(){ @Override public void run(){ if (crossEdit){ crossEdit=false; setCrossTouchable(false);} } }, 5000);
    }

    private void snapBall() {
        if (ballLp == null || ball == null) return;
        int sw = getResources().getDisplayMetrics().widthPixels;
        // Chooses an edge by the ball centre: at screen width 1080, ball width 149 and x 400 the
        // centre is 474 < 540, so target is 0; at x 700 it is 774, so target is 931.
        int target = (ballLp.x + ballLp.width / 2 < sw / 2) ? 0 : sw - ballLp.width;
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofInt(ballLp.x, target);
        a.setDuration(180);
        a.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(android.animation.ValueAnimator an) {
                try { ballLp.x = (Integer) an.getAnimatedValue(); wm.updateViewLayout(ball, ballLp); } catch (Exception ignored) {}
            }
        });
        a.start();
        // The animator already captured the start value, so setting the final x now lets the save
        // below and any reader see the end position while the animation plays.
        ballLp.x = target;
        sp.edit().putInt(KEY_BALL_X, target).putInt(KEY_BALL_Y, ballLp.y).apply();
    }
    private void toggleCross() {
        if (cross == null) {
            addCross();
            if (cross != null) {
                // The new crosshair spins in from -90°, 55% scale and zero alpha to its configured
                // opacity over 230 ms; turning it off removes the window without animation.
                cross.setAlpha(0f); cross.setRotation(-90f); cross.setScaleX(0.55f); cross.setScaleY(0.55f);
                cross.animate().alpha(sp.getInt(KEY_OPACITY, 100) / 100f).rotation(0f).scaleX(1f).scaleY(1f)
                        .setDuration(230).start();
            }
            toast("准星：开");
            sp.edit().putBoolean(KEY_CROSS_ON, true).apply();
        } else {
            wm.removeView(cross);
            cross = null; sp.edit().putBoolean(KEY_CROSS_ON, false).apply(); toast("准星：关");
        }
    }

    // ===== 控制面板：准星开关/大小/颜色/形状、刷新率、亮度、音量、静音/常亮、测延迟、计时、电量、清理 =====
    private void togglePanel() {
        // Calling while a panel is shown hides it, which makes this a toggle for the ball and
        // notification.
        if (panel != null) { hidePanel(); return; }
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(10), dp(12), dp(12));
        GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF2141B24, 0xF20D131A});
        pg.setCornerRadius(dp(18)); pg.setStroke(dp(1), 0x33FFFFFF);
        panel.setBackground(pg);
        // 标题（同时显示屏幕刷新率）
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText("辞权游戏助手");
        title.setTextSize(13); title.setTextColor(FG); title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The refresh rate is read once when the panel opens.
        TextView hz = new TextView(this); hz.setText(String.format("%.0f Hz", refreshHz()));
        hz.setTextSize(11); hz.setTextColor(ACCENT); head.addView(hz);
        panel.addView(head);
        // 磁贴网格
        panel.addView(gridRow(tile("准星开关", new View.OnClickListener() { public void onClick(View v) { toggleCross(); } }),
                tile("刷新率", new View.OnClickListener() { public void onClick(View v) { toast("约 " + String.format("%.0f", refreshHz()) + " Hz"); } })));
        panel.addView(gridRow(tile("准星变大", new View.OnClickListener() { public void onClick(View v) { bump(KEY_SIZE, 6, 20, 160); } }),
                tile("准星变小", new View.OnClickListener() { public void onClick(View v) { bump(KEY_SIZE, -6, 20, 160); } })));
        panel.addView(gridRow(tile("换颜色", new View.OnClickListener() { public void onClick(View v) {
            // Cycles through COLORS and wraps, e.g. from index 7 back to 0.
            int n = (sp.getInt(KEY_COLOR, 0) + 1) % COLORS.length; sp.edit().putInt(KEY_COLOR, n).apply();
            toast("颜色 " + (n + 1) + "/" + COLORS.length); } }),
                tile("换形状", new View.OnClickListener() { public void onClick(View v) { int n = (sp.getInt(KEY_STYLE, 0) + 1) % 5;
                    sp.edit().putInt(KEY_STYLE, n).apply(); String[] shapes = {"十字","圆点","圆环","T 形","X 形"}; toast(shapes[n]); } })));
        // With no second tile the single weighted tile spans the whole row.
        panel.addView(gridRow(tile("拖动准星", new View.OnClickListener() { public void onClick(View v) { editCross(); } }), null));
        panel.addView(gridRow(tile("亮度 +", new View.OnClickListener() { public void onClick(View v) { bright(24); } }),
                tile("亮度 −", new View.OnClickListener() { public void onClick(View v) { bright(-24); } })));
        panel.addView(gridRow(tile("音量 +", new View.OnClickListener() { public void onClick(View v) { volume(+1); } }),
                tile("音量 −", new View.OnClickListener() { public void onClick(View v) { volume(-1); } })));
        panel.addView(gridRow(tile("静音/恢复", new View.OnClickListener() { public void onClick(View v) { toggleMute(); } }),
                tile("屏幕常亮", new View.OnClickListener() { public void onClick(View v) { toggleKeepOn(); } })));
        pingTv = tile("测延迟", new View.OnClickListener() { public void onClick(View v) { ping(); } });
        timerTv = tile("计时 00:00", new View.OnClickListener() { public void onClick(View v) { toggleTimer(); } });
        panel.addView(gridRow(pingTv, timerTv));
        batteryTv = tile("电量 --", null);
        // Passing a null receiver returns the current sticky battery intent without registering,
        // so the tile shows a level at once instead of waiting for the next broadcast.
        Intent bi = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bi != null) batteryRx.onReceive(this, bi);
        panel.addView(gridRow(batteryTv, tile("清理后台", new View.OnClickListener() { public void onClick(View v) { clean(); } })));
        // 收起 / 关闭
        panel.addView(gridRow(tile("收起", new View.OnClickListener() { public void onClick(View v) { hidePanel(); } }),
                tile("关闭", new View.OnClickListener() { public void onClick(View v) { hidePanel(); stopSelf(); } })));

        // Fixed at 236 dp wide and as tall as its rows; the flags are set again to NOT_FOCUSABLE
        // alone.
        WindowManager.LayoutParams lp = overlayLp(dp(236), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 没有小球或小球在右半边时，面板靠右
        boolean right = ballLp == null || (ballLp.x + ballLp.width / 2) > dm.widthPixels / 2;
        lp.x = right ? (dm.widthPixels - dp(236) - dp(8)) : dp(8);
        // Clamps the top edge, e.g. at density 2.75, height 2400 and ball y 600: min(600 − 110,
        // 2400 − 1540) = 490, then max(22, 490) = 490.
        lp.y = Math.max(dp(8), Math.min(ballLp == null ? dp(200) : ballLp.y - dp(40), dm.heightPixels - dp(560)));
        wm.addView(panel, lp);
        // 交错滑入：每一行依次淡入+上移
        for (int i = 0; i < panel.getChildCount(); i++) {
            View v = panel.getChildAt(i); v.setAlpha(0f); v.setTranslationY(dp(10));
            v.animate().alpha(1f).translationY(0f).setStartDelay(i * 45L).setDuration(240).start();
        }
        // The panel slides in from the side it is docked to.
        panel.setAlpha(0f); panel.setTranslationX(right ? dp(28) : -dp(28));
        panel.animate().alpha(1f).translationX(0f).setDuration(260).start();
    }

    private void hidePanel() {
        if (panel == null) return;
        // Fields are cleared before the fade so a new togglePanel during the 140 ms fade builds a
        // fresh panel, and the captured local still lets the end action remove the old window.
        final View p = panel; panel = null; pingTv = null; timerTv = null;
        p.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(140)
                .withEndAction(new Runnable() { @Override public void run() { try { wm.removeView(p); } catch (Exception ignored) {} } })
                .start();
    }

    /**
     * Builds a full-width 40 dp text row with a 6 dp bottom margin and a translucent rounded
     * background.
     */
    private TextView row(String text, View.OnClickListener l) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(12.5f); t.setTextColor(FG);
        t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable g = new GradientDrawable(); g.setColor(0x1AFFFFFF); g.setCornerRadius(dp(10));
        t.setBackground(g); t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40)); lp.bottomMargin = dp(6);
        t.setLayoutParams(lp); return t;
    }

    private void bright(int delta) {
        // Writing system brightness needs the WRITE_SETTINGS grant, checked first.
        if (!Settings.System.canWrite(this)) { toast("先在 App 里开「修改亮度权限」"); return; }
        try {
            int cur = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
            // Clamps to 8–255, e.g. 250 + 24 gives 255 and 20 − 24 gives 8; 128 is assumed when no
            // value is stored.
            int v = Math.max(8, Math.min(255, cur + delta));
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, v);
            toast("亮度 " + v);
        } catch (Exception e) { toast("改亮度失败"); }
    }

    private void volume(int dir) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Moves the media stream one step and shows the system volume UI.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    private void clean() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) { toast("清理失败"); return; }
        int n = 0;
        try {
            java.util.List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            if (ps != null) for (ActivityManager.RunningAppProcessInfo p : ps) {
                // Only processes whose importance number is at or above IMPORTANCE_CACHED count,
                // and this app's own process is skipped.
                if (p.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED && !p.processName.equals(getPackageName())) {
                    // n counts kill requests made, not processes confirmed gone; an exception
                    // part-way keeps the count reached so far.
                    am.killBackgroundProcesses(p.processName); n++;
                }
            }
        } catch (Exception ignored) {}
        toast(n > 0 ? "已清理 " + n + " 个后台" : "后台已经很干净");
    }

    private void ping() {
        if (pingTv == null) return;
        pingTv.setText("测速中");
        // The socket work runs on a new thread, and the result is posted back to the main handler.
        new Thread(new Runnable() { @Override public void run() {
            long t = System.currentTimeMillis(); String r = "延迟 超时";
            try { java.net.Socket s = new java.net.Socket();
                  // Measures the TCP connect time with a 1500 ms timeout; resolving a host name
                  // happens after t is taken, so it is included in the figure.
                  s.connect(new java.net.InetSocketAddress(sp.getString(KEY_PING_HOST, "223.5.5.5"), sp.getInt(KEY_PING_PORT, 443)), 1500); s.close();
                  r = "延迟 " + (System.currentTimeMillis() - t) + "ms"; } catch (Exception ignored) {}
            final String fr = r;
            // pingTv is checked again because the panel may have closed while the connect ran.
            handler.post(new Runnable() { @Override public void run() { if (pingTv != null) pingTv.setText(fr); } });
        }}).start();
    }

    private void toggleTimer() {
        timerRunning = !timerRunning;
        // Starting from zero posts tick at once, so the display shows 00:01 immediately; resuming
        // waits a full second first.
        if (timerRunning) { if (timerSec == 0) handler.post(tick); else handler.postDelayed(tick, 1000); }
        else handler.removeCallbacks(tick);
        if (timerTv != null) timerTv.setText("计时 " + fmt(timerSec) + (timerRunning ? " ●" : ""));
    }
    /**
     * 125 s shows as "02:05"; minutes do not wrap at an hour, so 3600 s shows as "60:00".
     */
    private String fmt(int s) { return String.format("%02d:%02d", s / 60, s % 60); }

    // 仅指定游戏显示：前台不是勾选的游戏就藏起准星+小球
    private final Runnable scopeTick = new Runnable() { @Override public void run() {
        // Exceptions are swallowed so the repost below always runs and the loop keeps going.
        try { sp.edit().putLong(KEY_TS, System.currentTimeMillis()).apply(); applyScope(); } catch (Exception ignored) {}
        handler.postDelayed(this, 1500);
    }};
    private void applyScope() {
        boolean show = true;
        if ("list".equals(sp.getString(KEY_SCOPE, "all"))) {
            String fg = foregroundPackage();
            java.util.Set<String> allowed = sp.getStringSet(KEY_APPS, null);
            // In list mode an absent or empty set hides nothing, while an unknown foreground
            // package hides the overlays.
            if (allowed != null && !allowed.isEmpty() && (fg == null || !allowed.contains(fg))) show = false;
        }
        int vis = show ? View.VISIBLE : View.GONE;
        // Visibility is set only when it differs, avoiding a needless change every 1.5 s.
        if (ball != null && ball.getVisibility() != vis) ball.setVisibility(vis);
        if (cross != null && cross.getVisibility() != vis) cross.setVisibility(vis);
        // Leaving a listed app also closes the panel.
        if (!show && panel != null) hidePanel();
    }
    /**
     * Caches the last foreground package seen, since the 8 s window often holds no foreground
     * event.
     */
    private String fgPkg;
    private String foregroundPackage() {
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Only the last 8 s of events are read, and the last MOVE_TO_FOREGROUND wins. With no
            // such event in that span the app seen last stays in front. An exception, such as
            // missing usage access, gives null.
            UsageEvents e = usm.queryEvents(now - 8000, now);
            if (e == null) return null;
            UsageEvents.Event ev = new UsageEvents.Event(); String last = null;
            // One Event object is reused and refilled for each record.
            while (e.hasNextEvent()) { e.getNextEvent(ev); if (ev.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) last = ev.getPackageName(); }
            if (last != null) fgPkg = last;
            return fgPkg;
        } catch (Exception e) { return null; }
    }

    private float refreshHz() { return wm.getDefaultDisplay().getRefreshRate(); }
    private void bump(String key, int delta, int min, int max) {
        // 46 matches the default size in CrosshairView; e.g. 46 + 6 gives 52, and 158 + 6 is
        // clamped to 160.
        int v = Math.max(min, Math.min(max, sp.getInt(key, 46) + delta));
        sp.edit().putInt(key, v).apply(); toast("准星 " + v + "dp");
    }
    private TextView tile(String text, View.OnClickListener l) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(12); t.setTextColor(FG);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x1AFFFFFF); g.setCornerRadius(dp(12)); t.setBackground(g);
        // 按下缩放动效
        t.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent e) {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70).start();
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
            return false;
        }});
        t.setOnClickListener(l);
        return t;
    }
    private LinearLayout gridRow(TextView a, TextView b) {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(8); h.setLayoutParams(rlp);
        // Equal weights on zero widths split the row evenly, 44 dp tall with an 8 dp gap before
        // the second tile.
        a.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1)); h.addView(a);
        if (b != null) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.leftMargin = dp(8); b.setLayoutParams(lp); h.addView(b); }
        return h;
    }
    private String overflowText() {
        float hz = refreshHz();
        return String.format("刷新率：%.0f Hz", hz);
    }
    private void toggleMute() { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); if (am == null) return;
        // The flag flips before the call, so each tap alternates mute and unmute on the media
        // stream.
        muted = !muted; am.setStreamMute(AudioManager.STREAM_MUSIC, muted); toast(muted ? "已静音" : "已恢复声音"); }
    private void toggleKeepOn() {
        if (keepOn != null) { try { wm.removeView(keepOn); } catch (Exception ignored) {} keepOn = null; toast("常亮：关"); return; }
        // A 1×1 untouchable overlay with FLAG_KEEP_SCREEN_ON keeps the display awake for as long
        // as it is attached; onDestroy removes it too.
        keepOn = new View(this); WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START; wm.addView(keepOn, lp); toast("常亮：开"); }

    private WindowManager.LayoutParams overlayLp(int w, int h) {
        // Base params for the overlays; callers change gravity, position and flags afterwards.
        return new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Rounds to the nearest pixel, negative offsets too: 54 dp at density 2.75 is 148.5, which gives 149.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // 悬浮小球：半透明深色圆 + accent 描边 + 中心小点
    private class BallView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BallView(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            // The radius is inset by 2 dp so the outline stroke is not clipped, e.g. a 149 px ball
            // at density 2.75 gets r = 74.5 − 6 = 68.5.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 2f - dp(2);
            p.setStyle(Paint.Style.FILL); p.setColor(0xE6101620); cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.5f)); p.setColor(ACCENT); cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL); p.setColor(ACCENT); cv.drawCircle(cx, cy, dp(4.5f), p);
        }
    }

    // 自定义准星：按偏好里的大小/粗细/形状/间隙/圆点/颜色绘制
    public static final String KEY_CROSS_X = "cross_x", KEY_CROSS_Y = "cross_y";
    public static final String ACTION_TOGGLE = "com.melrotec.gamehelper.TOGGLE";
    public static final int[] COLORS = {0xFFFFFFFF, 0xFFFF5252, 0xFF3DDC97, 0xFF4DD2FF, 0xFFB388FF, 0xFFFFB300, 0xFFFFFF00, 0xFF448AFF};
    public static final String ACTION_PANEL = "com.melrotec.gamehelper.PANEL";
    private class CrosshairView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        CrosshairView(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            // Preferences are read on every draw, which is why an invalidate after a preference
            // change is enough to restyle it.
            int size = sp.getInt(KEY_SIZE, 46), th = sp.getInt(KEY_THICK, 2);
            int style = sp.getInt(KEY_STYLE, 0), gap = sp.getInt(KEY_GAP, 6), dot = sp.getInt(KEY_DOT, 1);
            // abs and modulo keep any stored index inside COLORS, e.g. −3 gives 3 and 9 gives 1.
            int color = COLORS[Math.abs(sp.getInt(KEY_COLOR, 0)) % COLORS.length];
            // The arm length is half the size. Size 46 dp puts the arm tips 23 dp from the centre,
            // with the gap (6 dp by default) left empty around it.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, pxs = dp(size), gp = dp(gap), arm = pxs * 0.5f;
            p.setColor(color); p.setStrokeCap(Paint.Cap.ROUND);
            if (style == 1) { // 圆点
                // The dot style ignores size and draws a filled circle of thickness + 2 dp, 4 dp
                // with the defaults.
                p.setStyle(Paint.Style.FILL); cv.drawCircle(cx, cy, dp(th + 2), p);
            } else if (style == 2) { // 圆环
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(th)); cv.drawCircle(cx, cy, arm, p);
            } else if (style == 3) { // T 形：横线 + 竖上
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(th));
                cv.drawLine(cx - arm, cy, cx + arm, cy, p);
                // The T has a continuous horizontal bar and only an upper arm, which starts at the
                // gap.
                cv.drawLine(cx, cy - gp, cx, cy - arm, p);
            } else if (style == 4) { // X 形
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(th));
                // A corner offset of a lies a·√2 ≈ 1.02·arm from the centre, so X arms reach about
                // as far as the straight arms.
                float a = arm * 0.72f, g = gp * 0.72f;
                // Each diagonal is split into two segments that leave the scaled gap clear around
                // the centre.
                cv.drawLine(cx - a, cy - a, cx - g, cy - g, p); cv.drawLine(cx + g, cy + g, cx + a, cy + a, p);
                cv.drawLine(cx - a, cy + a, cx - g, cy + g, p); cv.drawLine(cx + g, cy - g, cx + a, cy - a, p);
            } else { // 0 十字
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(th));
                // The four straight arms each run from the gap to the arm length, leaving the
                // centre empty for the dot.
                cv.drawLine(cx, cy - arm, cx, cy - gp, p); cv.drawLine(cx, cy + gp, cx, cy + arm, p);
                cv.drawLine(cx - arm, cy, cx - gp, cy, p); cv.drawLine(cx + gp, cy, cx + arm, cy, p);
            }
            // The centre dot, dot dp in radius, is drawn over whichever shape was chosen; 0 or
            // less turns it off.
            if (dot > 0) { p.setStyle(Paint.Style.FILL); cv.drawCircle(cx, cy, dp(dot), p); }
        }
    }
}
