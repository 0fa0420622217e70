/*
 * Stand-in, host side: the system's part in running the app, which Robolectric only records. It
 * starts the app's own activities that the app opens, on top of the one that opened them, and when
 * they finish hands their result back to the one that asked for it. The user allows screen capture
 * when the system asks, and picks "copy" when the app shares a text (it goes to the clipboard). It
 * runs the services the app starts as Android does: created once, every start intent to
 * onStartCommand, destroyed after stopSelf or stopService, though a VPN service that stopped itself
 * only once its interface is closed, as the system stays bound to it till then. Screen calls run()
 * while it lets the main thread work.
 */
package com.welsaro.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.VpnService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

public final class Phone {
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Activity first;

    public Phone(Activity first) { this.first = first; }

    /** The activity in front: the last one started, else the first. */
    public Activity front() { return stack.isEmpty() ? first : stack.peek().get(); }

    /** One round of the system's work; true when something was started, finished or stopped. */
    public boolean run() {
        boolean changed = false;
        Activity top = front();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        Intent started = shadow.peekNextStartedActivity();
        if (request != null && request.intent.getComponent() != null && request.intent.getComponent().equals(
            top.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent())) {
            shadow.getNextStartedActivityForResult();
            if (started == request.intent) shadow.getNextStartedActivity();
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
            changed = true;
        } else if (request != null && own(top, request.intent)) {
            shadow.getNextStartedActivityForResult();
            if (started == request.intent) shadow.getNextStartedActivity();
            open(top, request.intent, true);
            changed = true;
        } else if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
            shadow.getNextStartedActivity();
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (shared != null && shared.getStringExtra(Intent.EXTRA_TEXT) != null)
                top.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", shared.getStringExtra(Intent.EXTRA_TEXT)));
            changed = true;
        } else if (started != null && own(top, started) && (request == null || request.intent != started)) {
            shadow.getNextStartedActivity();
            open(top, started, false);
            changed = true;
        } else if (!stack.isEmpty() && top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Intent asked = requests.remove(top);
            if (asked != null) shadowOf(front()).receiveResult(asked, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            done.pause().stop().destroy();
            changed = true;
        }
        return services(top.getApplication()) || changed;
    }

    private static boolean own(Activity top, Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName());
    }

    private void open(Activity top, Intent intent, boolean forResult) {
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type(top, intent, Activity.class), intent);
        if (forResult) requests.put(next.get(), intent);
        stack.push(next);
        next.setup();
    }

    private static synchronized boolean services(Application app) {
        if (app != application) { services.clear(); application = app; }
        boolean changed = false;
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; changed = true) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) services.put(name, service = Robolectric.buildService(type(app, intent, Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> all = services.values().iterator(); all.hasNext(); ) {
            ServiceController<? extends Service> service = all.next();
            if (((ShadowService) Shadow.extract(service.get())).isStoppedBySelf() && !(service.get() instanceof VpnService && ShadowVpnBuilder.up())) {
                all.remove(); service.destroy(); changed = true;
            }
        }
        return changed;
    }

    private static <T> Class<? extends T> type(android.content.Context context, Intent intent, Class<T> kind) {
        try { return Class.forName(intent.getComponent().getClassName(), true, context.getClassLoader()).asSubclass(kind); }
        catch (ClassNotFoundException missing) { throw new IllegalStateException(missing); }
    }
}
