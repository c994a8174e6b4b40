package com.melrotec.gamehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Android's part, done the way the system does it: the launcher, the permission page, the service start. */
class Host {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Opens the launcher activity from the launcher's intent. */
    static ActivityController<MainActivity> launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /** The user grants overlay permission, comes back and presses start; the system hands the intent on. */
    static ServiceController<OverlayService> startOverlay(ActivityController<MainActivity> main) {
        ShadowSettings.setCanDrawOverlays(true);
        main.pause().resume();
        find(main.get().getWindow().getDecorView(), "启动悬浮窗").performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<OverlayService> s = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        idle(0);
        return s;
    }

    /** Sends the notification's 「控制中心」 intent and returns the panel window. */
    static View openPanel(ServiceController<OverlayService> s) {
        s.withIntent(new Intent(app(), OverlayService.class).setAction(OverlayService.ACTION_PANEL)).startCommand(0, 2);
        return overlay("LinearLayout");
    }

    /** The first TextView under root whose text starts with label, or null. */
    static TextView find(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(label)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    /** The windows attached as overlays (type TYPE_APPLICATION_OVERLAY). */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Application.WINDOW_SERVICE);
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        return out;
    }

    /** The overlay window whose view class is named cls, or null. */
    static View overlay(String cls) {
        for (View v : overlays()) if (v.getClass().getSimpleName().equals(cls)) return v;
        return null;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); }
}
