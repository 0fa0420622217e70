/*
 * Stand-in, host side: the system's part in running the app, which Robolectric only records. It
 * starts the app's own activities that the app opens for a result, on top of the one that asked,
 * and hands their result back when they finish. It runs the services the app starts as Android
 * does: created once, every start intent to onStartCommand, destroyed after stopSelf or
 * stopService. Screen calls run() while it lets the main thread work.
 */
package com.welsaro.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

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

    /** The activity in front: the last one started for a result, else the first. */
    public Activity front() { return stack.isEmpty() ? first : stack.peek().get(); }

    /** One round of the system's work; true when something was started, finished or stopped. */
    public boolean run() {
        boolean changed = false;
        Activity top = front();
        ShadowActivity.IntentForResult request = shadowOf(top).peekNextStartedActivityForResult();
        if (request != null && request.intent.getComponent() != null
            && request.intent.getComponent().getPackageName().equals(top.getPackageName())) {
            shadowOf(top).getNextStartedActivityForResult();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type(top, request.intent, Activity.class), request.intent);
            requests.put(next.get(), request.intent);
            stack.push(next);
            next.setup();
            changed = true;
        } else if (!stack.isEmpty() && top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            shadowOf(front()).receiveResult(requests.remove(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            done.pause().stop().destroy();
            changed = true;
        }
        return services(top.getApplication()) || changed;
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
            if (((ShadowService) Shadow.extract(service.get())).isStoppedBySelf()) { all.remove(); service.destroy(); changed = true; }
        }
        return changed;
    }

    private static <T> Class<? extends T> type(android.content.Context context, Intent intent, Class<T> kind) {
        try { return Class.forName(intent.getComponent().getClassName(), true, context.getClassLoader()).asSubclass(kind); }
        catch (ClassNotFoundException missing) { throw new IllegalStateException(missing); }
    }
}
