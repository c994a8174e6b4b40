/*
 * Exercises OverlayService's windows directly: the notification actions, crosshair drawing, ball
 * gestures, crosshair dragging and the latency tile. Each test starts the service through a fresh
 * MainActivity launch via Host, then acts on windows found by view class name. It either replays
 * the notification's pending intents as start commands or dispatches synthetic touch events.
 * Host.idle advances the main looper so delayed work, such as the long press, the relock and the
 * ping result, gets run.
 */
package com.melrotec.gamehelper;

import static com.melrotec.gamehelper.OverlayService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final SharedPreferences sp = Host.app().getSharedPreferences(PREFS, 0);

    private ServiceController<OverlayService> start() { return Host.startOverlay(Host.launch()); }
    private static WindowManager.LayoutParams lp(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }
    /**
     * Down and event times are 0, and the event is recycled after dispatch.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0); v.dispatchTouchEvent(e); e.recycle();
    }
    /**
     * Sends a single move, so the view sees the whole displacement in one step before the up.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0); touch(v, MotionEvent.ACTION_MOVE, x1, y1); touch(v, MotionEvent.ACTION_UP, x1, y1);
    }
    /**
     * Replays the action's saved intent as a start command, then idles 300 ms for any work the
     * command posts.
     */
    private void send(ServiceController<OverlayService> s, PendingIntent pi) {
        s.withIntent(shadowOf(pi).getSavedIntent()).startCommand(0, 3); Host.idle(300);
    }

    @Test public void notificationOpensMainTogglesPanelAndCrosshair() {
        ServiceController<OverlayService> s = start();
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        // The first action toggles the panel: one send opens it and the next send closes it.
        send(s, n.actions[0].actionIntent);
        assertNotNull(Host.overlay("LinearLayout"));
        send(s, n.actions[0].actionIntent);
        assertNull(Host.overlay("LinearLayout"));
        send(s, n.actions[1].actionIntent);
        assertNull(Host.overlay("CrosshairView")); assertFalse(sp.getBoolean(KEY_CROSS_ON, true));
        send(s, n.actions[1].actionIntent);
        assertNotNull(Host.overlay("CrosshairView")); assertTrue(sp.getBoolean(KEY_CROSS_ON, false));
    }

    /** What the crosshair draws now, into a fresh canvas: "lines circles colour". */
    private String drawn() {
        // The view is laid out at 320×320 so its draw has a size to centre on.
        View v = Host.overlay("CrosshairView"); v.layout(0, 0, 320, 320);
        Canvas c = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)); v.draw(c);
        ShadowCanvas sc = shadowOf(c);
        Paint p = sc.getLinePaintHistoryCount() > 0 ? sc.getDrawnLine(0).paint : sc.getDrawnCircle(0).paint;
        // The result is "lines circles", then one "r<radius>" per circle, then the paint colour as
        // eight hex digits; "4 1 r1 …" means four lines and one circle of radius 1.
        StringBuilder b = new StringBuilder(sc.getLinePaintHistoryCount() + " " + sc.getCirclePaintHistoryCount());
        for (int i = 0; i < sc.getCirclePaintHistoryCount(); i++) b.append(" r").append((int) sc.getDrawnCircle(i).radius);
        return b.append(String.format(" %08X", p.getColor())).toString();
    }

    @Test public void crosshairDrawsEachStyleAndRedrawsOnChange() {
        ServiceController<OverlayService> s = start();
        View panel = Host.openPanel(s);
        // 十字 4 lines, 圆点 filled circle th+2, 圆环 ring of half the size, T 2 lines, X 4 lines; each with the dot
        assertEquals("4 1 r1 FFFFFFFF", drawn());
        // Only prefixes are compared, so colour is not checked per shape; the fifth tap goes past
        // X, and the result again starts like the cross.
        String[] want = {"0 2 r4 r1", "0 2 r23 r1", "2 1 r1", "4 1 r1", "4 1 r1"};
        for (String w : want) {
            Host.find(panel, "换形状").performClick();
            assertTrue(drawn(), drawn().startsWith(w));
        }
        View cross = Host.overlay("CrosshairView");
        // Clears the flag so the next assertion proves that the preference write alone triggered a
        // redraw.
        shadowOf(cross).clearWasInvalidated();
        sp.edit().putInt(KEY_DOT, 0).putInt(KEY_COLOR, 9).apply();
        assertTrue(shadowOf(cross).wasInvalidated());
        // A dot size of 0 removes the circle, so the circle count drops to 0.
        assertEquals("4 0 FFFF5252", drawn());
        sp.edit().putInt(KEY_COLOR, -3).apply();
        assertTrue(drawn().endsWith("FF4DD2FF"));
    }

    @Test public void ballTapTogglesLongPressOpensPanelDragSnaps() {
        sp.edit().putBoolean(KEY_SHOW_BALL, true).apply();
        start();
        View ball = Host.overlay("BallView");
        // A down followed at once by an up counts as a tap and toggles the crosshair off.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10); touch(ball, MotionEvent.ACTION_UP, 10, 10);
        assertNull(Host.overlay("CrosshairView"));
        // Holding for 500 ms before the release counts as a long press and opens the panel.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10); Host.idle(500); touch(ball, MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(Host.overlay("LinearLayout"));
        // screen 320 px wide, ball 54: centre right of 160 snaps to 266, left of it to 0
        drag(ball, 10, 10, 210, 70);
        // 266 is 320 minus the 54 px ball width, which is the right-edge snap position.
        assertEquals(266, lp(ball).x); assertEquals(266, sp.getInt(KEY_BALL_X, 0)); assertEquals(240, sp.getInt(KEY_BALL_Y, 0));
        // Starting from x 266, moving 140 px left puts the centre at 266 − 140 + 27 = 153, left of
        // 160, so the ball snaps to 0.
        drag(ball, 200, 10, 60, 10);
        assertEquals(0, sp.getInt(KEY_BALL_X, -1));
    }

    @Test public void dragTileUnlocksMovesSavesAndRelocks() {
        ServiceController<OverlayService> s = start();
        View cross = Host.overlay("CrosshairView");
        // When locked the crosshair window is not touchable, so touches fall through to the app
        // underneath.
        assertTrue((lp(cross).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        Host.find(Host.openPanel(s), "拖动准星").performClick();
        assertEquals(0, lp(cross).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        drag(cross, 100, 100, 130, 150);
        // The offset starts at 0, so a drag of (30, 50) places the window at exactly that offset
        // and saves both values.
        assertEquals(30, lp(cross).x); assertEquals(50, lp(cross).y);
        assertEquals(30, sp.getInt(KEY_CROSS_X, 0)); assertEquals(50, sp.getInt(KEY_CROSS_Y, 0));
        // After 1.2 s with no touch the crosshair relocks and announces it with a toast.
        Host.idle(1200);
        assertTrue((lp(cross).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals("准星已锁定", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        send(s, n.actions[1].actionIntent); send(s, n.actions[1].actionIntent);   // off and on keeps the drag
        assertEquals(30, lp(Host.overlay("CrosshairView")).x); assertEquals(50, lp(Host.overlay("CrosshairView")).y);
    }

    @Test public void pingShowsConnectTimeOrTimeout() throws Exception {
        TextView tile = Host.find(Host.openPanel(start()), "测延迟");
        // Port 0 takes any free port, and a backlog of 1 is enough for the single connect.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            sp.edit().putString(KEY_PING_HOST, "127.0.0.1").putInt(KEY_PING_PORT, server.getLocalPort()).apply();
            assertTrue(ping(tile).matches("延迟 \\d+ms"));
        }
        // The try block has closed the socket, so the refused connect is also shown as a timeout.
        assertEquals("延迟 超时", ping(tile));   // the port is closed now
    }

    /**
     * Polls up to 300 × 10 ms, about 3 s, idling the main looper each round so the result posted
     * from the worker is applied; the initial label "测延迟" does not start with "延迟", so the loop
     * waits for a real result.
     */
    private static String ping(TextView tile) throws InterruptedException {
        tile.performClick();
        for (int i = 0; i < 300 && !tile.getText().toString().startsWith("延迟"); i++) { Thread.sleep(10); Host.idle(0); }
        return tile.getText().toString();
    }
}
