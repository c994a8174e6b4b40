/*
 * Builds a scrolling settings screen entirely in code, where each slider, switch and app choice
 * writes straight into the preference file named by OverlayService.PREFS instead of messaging the
 * service. The status line and start button are derived from the KEY_RUNNING flag and the KEY_TS
 * heartbeat. refresh runs on every resume and on every preference write, through a listener
 * registered in onCreate and removed in onDestroy. The start button opens the overlay-permission
 * page, stops the service, or starts it in the foreground, depending on the permission and that
 * heartbeat check.
 */
package com.melrotec.gamehelper;

import static com.melrotec.gamehelper.OverlayService.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 主界面：运行状态 + 启停 + 准星/小球设置 + 系统权限入口（界面全部代码构建）
public class MainActivity extends Activity {
    /**
     * Holds every setting and the service's running flag and heartbeat; it must be assigned before
     * any widget helper runs, because the helpers read their initial values from it.
     */
    private SharedPreferences sp;
    /**
     * Vertical column that button, toggle and seek append to, so the widgets appear in the order
     * onCreate calls the helpers.
     */
    private LinearLayout root;
    /**
     * Kept so that refresh can rewrite their text and colour; startBtn is created with empty text
     * and gets its label on the first refresh.
     */
    private TextView status, startBtn;
    // 服务写 KEY_RUNNING / KEY_TS（每 1.5 s）时即时刷新状态行
    private final SharedPreferences.OnSharedPreferenceChangeListener pl =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Ignores which key changed, so any write reruns refresh, including the activity's own
        // slider writes. The listener is held in a field because SharedPreferences keeps only a
        // weak reference to registered listeners.
        @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) { refresh(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(14), dp(16), dp(16));
        status = new TextView(this); status.setTextSize(13); status.setPadding(0, dp(6), 0, dp(10)); root.addView(status);
        // The label is left empty here and is filled by refresh in onResume.
        startBtn = button("", new View.OnClickListener() { public void onClick(View v) { startStop(); } });
        // 准星外观（大小/颜色/形状在面板里调）
        seek("准星粗细", KEY_THICK, 1, 12, 2, " dp");
        seek("中心间隙", KEY_GAP, 0, 40, 6, " dp");
        seek("中心圆点", KEY_DOT, 0, 8, 1, " dp");
        seek("上下偏移", KEY_OFF_Y, -300, 300, 0, " dp");
        seek("准星透明度", KEY_OPACITY, 10, 100, 100, "%");
        // 悬浮球
        toggle("悬浮球", sp.getBoolean(KEY_SHOW_BALL, false), new CompoundButton.OnCheckedChangeListener() {
            // Starts from the stored value, which is false when absent, and writes each flip with
            // apply, which saves asynchronously.
            public void onCheckedChanged(CompoundButton c, boolean on) { sp.edit().putBoolean(KEY_SHOW_BALL, on).apply(); } });
        seek("小球透明度", KEY_BALL_OP, 20, 100, 100, "%");
        seek("小球大小", KEY_BALL_SIZE, 36, 96, 54, " dp");
        // 仅指定游戏显示（需要「使用情况访问权限」读前台应用）
        toggle("仅指定游戏显示", "list".equals(sp.getString(KEY_SCOPE, "all")), new CompoundButton.OnCheckedChangeListener() {
            // The scope is stored as the string "list" or "all"; the switch above shows on only
            // for "list", so an absent key counts as "all".
            public void onCheckedChanged(CompoundButton c, boolean on) { sp.edit().putString(KEY_SCOPE, on ? "list" : "all").apply(); } });
        button("选择游戏", new View.OnClickListener() { public void onClick(View v) { pickApps(); } });
        // false: the general settings list is opened, with no package Uri attached.
        button("使用情况访问权限", new View.OnClickListener() { public void onClick(View v) { open(Settings.ACTION_USAGE_ACCESS_SETTINGS, false); } });
        // true: the intent carries this app's package Uri, so the page opens for this app.
        button("修改亮度权限", new View.OnClickListener() { public void onClick(View v) { open(Settings.ACTION_MANAGE_WRITE_SETTINGS, true); } });
        // The ScrollView wraps root so the long column still fits on short screens.
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(0xFF0D131A); sv.addView(root); setContentView(sv);
        // Paired with the unregister in onDestroy.
        sp.registerOnSharedPreferenceChangeListener(pl);
    }

    /**
     * Rechecks on return, so a permission granted in system settings relabels the button without a
     * restart.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }
    /**
     * Unregisters before super so no refresh reaches a destroyed activity.
     */
    @Override protected void onDestroy() { sp.unregisterOnSharedPreferenceChangeListener(pl); super.onDestroy(); }

    // scopeTick 每 1.5 s 续写 KEY_TS；超过 5 s 没续就当服务已不在
    private boolean running() {
        // The flag alone is not trusted. With KEY_RUNNING true and KEY_TS written 4,000 ms ago
        // this returns true; at 6,000 ms it returns false. A missing KEY_TS defaults to 0, which
        // always reads as stale.
        return sp.getBoolean(KEY_RUNNING, false) && System.currentTimeMillis() - sp.getLong(KEY_TS, 0) < 5000;
    }
    private void refresh() {
        boolean on = running();
        status.setText(on ? "悬浮窗：运行中" : "悬浮窗：未运行"); status.setTextColor(on ? ACCENT : 0xFFFF5252);
        // The permission is checked before the running state, so without it the button always asks
        // for the permission.
        startBtn.setText(!Settings.canDrawOverlays(this) ? "开启悬浮窗权限" : on ? "停止悬浮窗" : "启动悬浮窗");
    }
    private void startStop() {
        // Without the permission the press only opens the permission page; starting needs a second
        // press after onResume has relabelled the button.
        if (!Settings.canDrawOverlays(this)) { open(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true); return; }
        Intent i = new Intent(this, OverlayService.class);
        // After startForegroundService the system requires the service to call startForeground
        // promptly.
        if (running()) stopService(i); else startForegroundService(i);
        // This runs before the service has written its flag, so a fresh start still reads as
        // stopped here; the listener refreshes again when the service writes KEY_RUNNING.
        refresh();
    }
    private void open(String action, boolean forPackage) {
        Intent i = new Intent(action);
        if (forPackage) i.setData(Uri.parse("package:" + getPackageName()));
        // Any failure to launch, such as no activity handling the action, becomes a short toast
        // instead of a crash.
        try { startActivity(i); } catch (Exception e) { Toast.makeText(this, "打不开系统设置", Toast.LENGTH_SHORT).show(); }
    }

    // 列出可启动的应用，勾选的包名存进 KEY_APPS
    private void pickApps() {
        final PackageManager pm = getPackageManager();
        // One entry per launcher activity, so a package with two launcher entries is listed twice;
        // the HashSet saved on confirm collapses such duplicates.
        List<ResolveInfo> ris = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        final String[] pkgs = new String[ris.size()], names = new String[ris.size()]; final boolean[] on = new boolean[ris.size()];
        // The returned set is only read; confirm stores a fresh HashSet, as Android requires for
        // sets returned by getStringSet.
        Set<String> chosen = sp.getStringSet(KEY_APPS, new HashSet<String>());
        for (int i = 0; i < pkgs.length; i++) {
            pkgs[i] = ris.get(i).activityInfo.packageName; names[i] = ris.get(i).loadLabel(pm).toString(); on[i] = chosen.contains(pkgs[i]);
        }
        new AlertDialog.Builder(this).setTitle("选择游戏")
                .setMultiChoiceItems(names, on, new DialogInterface.OnMultiChoiceClickListener() {
                    // w is the row index; ticks change only the local array, so the negative
                    // button discards them without touching preferences.
                    public void onClick(DialogInterface d, int w, boolean c) { on[w] = c; } })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Confirm replaces KEY_APPS with exactly the ticked packages; confirming with
                    // nothing ticked stores an empty set.
                    Set<String> s = new HashSet<>(); for (int i = 0; i < pkgs.length; i++) if (on[i]) s.add(pkgs[i]);
                    sp.edit().putStringSet(KEY_APPS, s).apply(); } })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Returns the view so a caller can keep it, as onCreate does for startBtn.
     */
    private TextView button(String text, View.OnClickListener l) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(13); t.setTextColor(FG); t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x1AFFFFFF); g.setCornerRadius(dp(12)); t.setBackground(g);
        t.setOnClickListener(l);
        // Full width, 44 dp high, 8 dp above each button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)); lp.topMargin = dp(8);
        root.addView(t, lp); return t;
    }
    private void toggle(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this); s.setText(label); s.setTextSize(13); s.setTextColor(FG); s.setChecked(on);
        s.setOnCheckedChangeListener(l); s.setPadding(0, dp(10), 0, dp(4)); root.addView(s);
    }
    // 一行标签（带当前值）+ 一条滑杆；拖动即写偏好，运行中的悬浮窗马上生效
    private void seek(final String label, final String key, int min, int max, int def, final String unit) {
        final TextView t = new TextView(this); t.setTextSize(12.5f); t.setTextColor(FG); t.setPadding(0, dp(10), 0, 0);
        // ProgressBar clamps the stored value into [min, max], so an out-of-range saved value
        // shows clamped.
        SeekBar s = new SeekBar(this); s.setMin(min); s.setMax(max); s.setProgress(sp.getInt(key, def));
        // Built from getProgress rather than the stored value, so the label matches the clamped
        // position.
        t.setText(label + "  " + s.getProgress() + unit);
        // The listener is attached after the initial setProgress, so restoring the stored value
        // writes nothing.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int v, boolean user) {
                // The user flag is ignored, so programmatic setProgress calls also write; the
                // offset key also drops KEY_CROSS_Y in the same apply.
                t.setText(label + "  " + v + unit);
                // 改了上下偏移，拖动时存下的高度就不再用
                SharedPreferences.Editor e = sp.edit().putInt(key, v); if (KEY_OFF_Y.equals(key)) e.remove(KEY_CROSS_Y); e.apply();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
        root.addView(t); root.addView(s);
    }
    /**
     * Rounds to the nearest pixel; at density 2.0, dp(16) returns 32 and dp(12.3f) returns 25.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
