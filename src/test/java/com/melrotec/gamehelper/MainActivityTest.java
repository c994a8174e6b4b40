/*
 * Drives MainActivity through its on-screen widgets and checks the resulting preference values,
 * the system intents it launches and the overlay windows OverlayService attaches. JUnit makes a
 * new instance for each test, so the field initializer launches a fresh activity every time.
 * Widgets are found by label prefix through Host.find, the service is started as Host.startOverlay
 * does it, and Host.idle advances the main looper so the heartbeat and foreground-app checks
 * actually run.
 */
package com.melrotec.gamehelper;

import static com.melrotec.gamehelper.OverlayService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mode 0 is MODE_PRIVATE, the same file the activity and the service use.
     */
    private final SharedPreferences sp = Host.app().getSharedPreferences(PREFS, 0);
    /**
     * The launch happens before the test body, so preferences written in a test reach the service
     * when it starts, but not the sliders, which are already built.
     */
    private final ActivityController<MainActivity> main = Host.launch();

    private View screen() { return main.get().getWindow().getDecorView(); }
    private String status() { return Host.find(screen(), "悬浮窗：").getText().toString(); }
    /**
     * Relies on seek adding the label and then its SeekBar as the next sibling in root; matching
     * is by prefix because the label text ends with the current value.
     */
    private SeekBar bar(String label) {
        View t = Host.find(screen(), label); ViewGroup p = (ViewGroup) t.getParent();
        return (SeekBar) p.getChildAt(p.indexOfChild(t) + 1);
    }
    /**
     * Clicks the widget and returns the intent the shadow application recorded as the next started
     * activity.
     */
    private Intent opened(String label) {
        Host.find(screen(), label).performClick();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /**
     * With Robolectric's default density of 1.0, the 40 dp offset shows up as lp.y == 40 px.
     */
    @Test public void startPutsCrosshairAtCentreMovedByOffsetWithNotification() {
        sp.edit().putInt(KEY_OFF_Y, 40).apply();
        ServiceController<OverlayService> s = Host.startOverlay(main);
        View cross = Host.overlay("CrosshairView");
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cross.getLayoutParams();
        assertEquals(android.view.Gravity.CENTER, lp.gravity);
        assertEquals(0, lp.x); assertEquals(40, lp.y);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("gh", n.getChannelId());
        assertEquals("控制中心", n.actions[0].title); assertEquals("准星开/关", n.actions[1].title);
        assertEquals("悬浮窗：运行中", status());
    }

    @Test public void withoutPermissionOpensItsPageAndServiceStopsItself() {
        Intent i = opened("开启悬浮窗权限");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:com.melrotec.gamehelper", i.getDataString());
        // Only create is run, without a start command, to show that the service checks the
        // permission and stops itself on creation.
        ServiceController<OverlayService> s = Robolectric.buildService(OverlayService.class).create();
        assertEquals("没有悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertTrue(Host.overlays().isEmpty());
        // the other system pages that the service needs
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened("使用情况访问权限").getAction());
        i = opened("修改亮度权限");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, i.getAction());
        assertEquals("package:com.melrotec.gamehelper", i.getDataString());
    }

    @Test public void heartbeatKeepsStatusOnAndStopClearsEverything() {
        sp.edit().putBoolean(KEY_SHOW_BALL, true).apply();
        ServiceController<OverlayService> s = Host.startOverlay(main);
        // With the ball on and keep-awake pressed, the test expects four overlays: crosshair,
        // ball, panel and the keep-awake window.
        Host.find(Host.openPanel(s), "屏幕常亮").performClick();
        assertEquals(4, Host.overlays().size());
        // Ten seconds is past the 5 s window in running(), so a status still showing running
        // proves the service kept rewriting KEY_TS.
        Host.idle(10_000);
        assertEquals("悬浮窗：运行中", status());
        Host.find(screen(), "停止悬浮窗").performClick();
        assertNotNull(shadowOf(Host.app()).getNextStoppedService());
        // Robolectric only records stopService, so destroy is called by hand to run the service's
        // teardown.
        s.destroy();
        assertTrue(Host.overlays().isEmpty());
        // The defaults are the opposite of the expected values, so a missing key fails the
        // assertion rather than passing by default.
        assertFalse(sp.getBoolean(KEY_RUNNING, true)); assertEquals(0, sp.getLong(KEY_TS, -1));
        assertEquals("悬浮窗：未运行", status());
        assertEquals("启动悬浮窗", Host.find(screen(), "启动悬浮窗").getText().toString());
    }

    @Test public void settingsApplyAtOnceToRunningOverlay() {
        Host.startOverlay(main);
        Switch ball = (Switch) Host.find(screen(), "悬浮球");
        ball.setChecked(true);
        View b = Host.overlay("BallView");
        // 54 px is the slider's 54 dp default at density 1.0.
        assertEquals(54, b.getLayoutParams().width);
        bar("小球大小").setProgress(80); bar("小球透明度").setProgress(50);
        assertEquals(80, b.getLayoutParams().width); assertEquals(0.5f, b.getAlpha(), 0.001);
        bar("准星透明度").setProgress(40);
        assertEquals(0.4f, Host.overlay("CrosshairView").getAlpha(), 0.001);
        // KEY_CROSS_Y is seeded first so that its removal by the offset slider can be observed.
        sp.edit().putInt(KEY_CROSS_Y, 7).apply(); bar("上下偏移").setProgress(-50);
        assertEquals(-50, ((WindowManager.LayoutParams) Host.overlay("CrosshairView").getLayoutParams()).y); assertFalse(sp.contains(KEY_CROSS_Y));
        assertTrue(Host.find(screen(), "上下偏移").getText().toString().contains("-50"));
        bar("准星粗细").setProgress(5); bar("中心间隙").setProgress(9); bar("中心圆点").setProgress(0);
        assertEquals(5, sp.getInt(KEY_THICK, 0)); assertEquals(9, sp.getInt(KEY_GAP, 0)); assertEquals(0, sp.getInt(KEY_DOT, 1));
        ball.setChecked(false);
        assertNull(Host.overlay("BallView"));
    }

    @Test public void scopeHidesOverlayOutsideChosenGames() {
        // Registers a fake launcher app with the shadow package manager so that the picker lists
        // it.
        ResolveInfo ri = new ResolveInfo(); ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.game.a"; ri.activityInfo.name = "Main"; ri.nonLocalizedLabel = "GameA";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        ServiceController<OverlayService> s = Host.startOverlay(main);
        ((Switch) Host.find(screen(), "悬浮球")).setChecked(true);
        ((Switch) Host.find(screen(), "仅指定游戏显示")).setChecked(true);
        assertEquals("list", sp.getString(KEY_SCOPE, ""));
        // no game checked: everything stays shown
        AlertDialog d = choose(-1);
        foreground("com.other");
        assertEquals(View.VISIBLE, Host.overlay("CrosshairView").getVisibility());
        // Looks GameA up by its label, since other launcher entries can come before it in the
        // list.
        choose(Arrays.asList(shadowOf(d).getItems()).indexOf("GameA"));
        assertNotNull(Host.openPanel(s));
        assertEquals(java.util.Collections.singleton("com.game.a"), sp.getStringSet(KEY_APPS, null));
        foreground("com.other");
        assertEquals(View.GONE, Host.overlay("CrosshairView").getVisibility());
        assertEquals(View.GONE, Host.overlay("BallView").getVisibility());
        // The panel window is removed outright, while the crosshair and ball are only set to GONE.
        assertNull(Host.overlay("LinearLayout"));
        foreground("com.game.a");
        assertEquals(View.VISIBLE, Host.overlay("CrosshairView").getVisibility());
        assertEquals(View.VISIBLE, Host.overlay("BallView").getVisibility());
        Host.idle(9000);   // the game stays in front past the 8 s of events read
        assertEquals(View.VISIBLE, Host.overlay("CrosshairView").getVisibility());
    }

    /**
     * A negative item confirms without ticking anything; the dialog is returned so the caller can
     * read its items, and idle(0) lets the saved set reach the service.
     */
    private AlertDialog choose(int item) {
        Host.find(screen(), "选择游戏").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (item >= 0) shadowOf(d).clickOnItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle(0);
        return d;
    }

    /**
     * Adds a foreground event stamped now, then idles 2 s, longer than the 1.5 s scope tick, so
     * the service checks at least once.
     */
    private void foreground(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) Host.app().getSystemService(android.content.Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Host.idle(2000);
    }
}
