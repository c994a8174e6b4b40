/*
 * Presses each tile of the control panel and checks the toast or label it produces and the device
 * state it changes, using Robolectric shadows for settings, app ops, audio, battery and the
 * activity manager. The @Before method starts the service and opens the panel before every test.
 * tap clicks a tile found by label prefix, idles the main looper once and returns the latest toast
 * text.
 */
package com.melrotec.gamehelper;

import static com.melrotec.gamehelper.OverlayService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private final SharedPreferences sp = Host.app().getSharedPreferences(PREFS, 0);
    private ServiceController<OverlayService> s;
    private View panel;

    @Before public void open() { s = Host.startOverlay(Host.launch()); panel = Host.openPanel(s); }

    /**
     * The tile is looked up again before each click because labels can change after a press; the
     * returned toast may be an earlier one if the tile shows no toast.
     */
    private String tap(String label, int times) {
        for (int i = 0; i < times; i++) Host.find(panel, label).performClick();
        Host.idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void crosshairTiles() {
        assertEquals("准星：关", tap("准星开关", 1)); assertNull(Host.overlay("CrosshairView"));
        assertEquals("准星：开", tap("准星开关", 1)); assertNotNull(Host.overlay("CrosshairView"));
        assertEquals("约 60 Hz", tap("刷新率", 1));
        assertEquals("准星 52dp", tap("准星变大", 1));
        // Thirty presses in either direction stop at the limits of 160 dp and 20 dp.
        assertEquals("准星 160dp", tap("准星变大", 30));
        assertEquals("准星 20dp", tap("准星变小", 30));
        assertEquals("颜色 2/8", tap("换颜色", 1));
        // Eight presses in all bring the colour back to index 0, which is shown as 1/8.
        assertEquals("颜色 1/8", tap("换颜色", 7)); assertEquals(0, sp.getInt(KEY_COLOR, -1));
        assertEquals("圆点", tap("换形状", 1));
        // Five presses in all return to the cross, so the shapes cycle with period five.
        assertEquals("十字", tap("换形状", 4));
    }

    @Test public void deviceTiles() {
        Context app = Host.app();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = android.os.Process.myUid();
        // With the write-settings app op refused, the tile only toasts and the brightness stays at
        // 250.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
        assertEquals("先在 App 里开「修改亮度权限」", tap("亮度 +", 1));
        assertEquals(250, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Plus stops at 255; one minus step is 24 (255 → 231); twelve more steps would go below
        // zero, but the value stops at 8.
        assertEquals("亮度 255", tap("亮度 +", 1));
        assertEquals("亮度 231", tap("亮度 −", 1));
        assertEquals("亮度 8", tap("亮度 −", 12));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tap("音量 +", 1); assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap("音量 −", 2); assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("已静音", tap("静音/恢复", 1)); assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("已恢复声音", tap("静音/恢复", 1)); assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

        assertEquals("常亮：开", tap("屏幕常亮", 1));
        View keep = null;
        // The keep-awake window is recognised as the overlay that is 1 px wide.
        for (View v : Host.overlays()) if (v.getLayoutParams().width == 1) keep = v;
        assertTrue((((WindowManager.LayoutParams) keep.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("常亮：关", tap("屏幕常亮", 1));
        assertFalse(Host.overlays().contains(keep));
    }

    @Test public void toolTiles() {
        tap("计时", 1); assertEquals("计时 00:01 ●", Host.find(panel, "计时").getText().toString());
        Host.idle(2000); assertEquals("计时 00:03 ●", Host.find(panel, "计时").getText().toString());
        // Stopping freezes the timer at 00:03 despite 3 s of idling, and restarting continues from
        // it rather than resetting; the dot marks a running timer.
        tap("计时", 1); Host.idle(3000); assertEquals("计时 00:03", Host.find(panel, "计时").getText().toString());
        tap("计时", 1); Host.idle(1000); assertEquals("计时 00:04 ●", Host.find(panel, "计时").getText().toString());

        // A level of 37 on a scale of 50 shows as 37 × 100 / 50 = 74%.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Host.idle(0);
        assertEquals("电量 74%", Host.find(panel, "电量").getText().toString());

        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        int cached = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Of the three processes, only the cached one from another package is killed: this app's
        // own process and the foreground one are skipped, hence "1".
        shadowOf(am).setProcesses(Arrays.asList(proc(Host.app().getPackageName(), cached), proc("com.fg",
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND), proc("com.cached", cached)));
        assertEquals("已清理 1 个后台", tap("清理后台", 1));
        assertEquals("com.cached", shadowOf(am).getBackgroundPackage());
        shadowOf(am).setProcesses(Arrays.asList(proc("com.fg", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertEquals("后台已经很干净", tap("清理后台", 1));

        // After the collapse tile, 300 ms of idling is allowed before checking that the panel
        // window is gone.
        tap("收起", 1); Host.idle(300);
        assertFalse(Host.overlays().contains(panel));
        panel = Host.openPanel(s);
        // The close tile stops the service itself rather than the activity stopping it.
        tap("关闭", 1);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    /**
     * Builds a process record with pid 1 whose only package has the same name as the process.
     */
    private static ActivityManager.RunningAppProcessInfo proc(String name, int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{name});
        p.importance = importance; return p;
    }
}
