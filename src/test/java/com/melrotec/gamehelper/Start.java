package com.melrotec.gamehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start (not a test): Robolectric stands in for Android. It opens MainActivity as the
 * launcher does, grants overlay permission as the user does, presses start, hands the started
 * service intent to OverlayService and prints what the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() {
        ActivityController<MainActivity> main = Host.launch();
        ServiceController<OverlayService> svc = Host.startOverlay(main);
        System.out.println("主界面：" + Host.find(main.get().getWindow().getDecorView(), "悬浮窗：").getText());
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        System.out.println("通知：" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) System.out.println("  动作：" + a.title);
        for (View v : Host.overlays()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            System.out.println("悬浮窗：" + v.getClass().getSimpleName() + " " + lp.width + "x" + lp.height + " x=" + lp.x + " y=" + lp.y);
        }
    }
}
