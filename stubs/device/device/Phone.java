/* Stand-in for the phone: the Android device and its system (activity and service manager,
 * permission and VPN consent dialogs) that run the app here under Robolectric. */
package device;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone (host part, under Robolectric): starts the app from its launcher activity as a fresh
 * install and, while {@link #pump} runs, does what a phone does: runs the main looper with the
 * clock going on in real time (so background threads and the API server on 127.0.0.1 can answer),
 * starts each activity the app asks for and keeps the back stack (pause, stop, results of
 * startActivityForResult), creates, starts, binds, unbinds and stops the app's services, answers
 * runtime permission requests and the VPN consent as a user who agrees, and prints each new
 * screen it reaches (activity, visible texts, dialogs) and each toast.
 */
public class Phone {

    /** The phone now running; {@link ShadowPhoneContext} hands it the service calls. */
    static Phone active;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The task's back stack, top last. */
    private final List<Page> stack = new ArrayList<>();
    private final Map<ComponentName, Running> services = new ConcurrentHashMap<>();
    private final Map<ServiceConnection, Running> connections = new ConcurrentHashMap<>();
    /** Connections asked for whose service is not connected yet. */
    private final Set<ServiceConnection> binding = ConcurrentHashMap.newKeySet();
    /** What the app asked to open outside itself (another app, a browser, the installer). */
    public final List<Intent> outside = new ArrayList<>();
    private int toasts = ShadowToast.shownToastCount();
    private String shown = "";

    /** An activity on the back stack. */
    private static class Page {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        /** The activity that waits for this one's result, or null. */
        final Page caller;
        final Intent request;
        boolean started, resumed;

        Page(ActivityController<? extends Activity> controller, Page caller, Intent request) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.request = request;
        }
    }

    /** A created service of the app. */
    private static class Running {
        final ComponentName name;
        final ServiceController<? extends Service> controller;
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = ConcurrentHashMap.newKeySet();
        boolean started;
        int startId;

        Running(ComponentName name, ServiceController<? extends Service> controller) {
            this.name = name;
            this.controller = controller;
            this.service = controller.get();
        }
    }

    /** Starts the app from its launcher activity, as a tap on its icon after installing it. */
    public static Phone start() {
        Phone phone = new Phone();
        active = phone;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(phone.app, SplashActivity.class);
        phone.open(launch, null);
        phone.show();
        return phone;
    }

    /** Lets the phone run for about {@code ms} milliseconds of real time. */
    public void pump(long ms) {
        long last = System.nanoTime();
        long end = last + ms * 1_000_000L;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started(intent);
            }
            finishActivities();
            stopsBySelf();
            show();
            if (now >= end) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Pumps until the foreground activity is a {@code cls}, at most {@code ms}; null if not. */
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cls.isInstance(current()) && System.currentTimeMillis() < end) {
            pump(50);
        }
        return cls.isInstance(current()) ? cls.cast(current()) : null;
    }

    /** The foreground activity, or null once the app has closed all of them. */
    public Activity current() {
        Page top = top();
        return top == null ? null : top.activity;
    }

    /** The running instance of one of the app's services, or null. */
    public <T extends Service> T service(Class<T> cls) {
        Running running = services.get(new ComponentName(app, cls));
        return running == null ? null : cls.cast(running.service);
    }

    /** What the phone shows now: see {@link #screen(Activity)}. */
    public String screen() {
        Activity activity = current();
        return activity == null ? "== (no activity: the app is closed)" : screen(activity);
    }

    /** The activity's simple name, its visible texts and those of its dialogs, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = dialog.getOwnerActivity();
            if (dialog.isShowing() && (owner == null || owner == activity)) {
                out.append("\n   [dialog]");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
            String line = text.toString().trim().replace('\n', ' ');
            if (!line.isEmpty()) {
                out.append("\n    ").append(line);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the latest toast and the screen when they are new. */
    private void show() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
        String now = screen();
        if (!now.equals(shown)) {
            shown = now;
            System.out.println(now);
        }
    }

    private static void log(String event) {
        System.out.println("   [phone] " + event);
    }

    private Page top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // ---- activities ----

    /** An activity start that the app asked for: one of its own, the VPN consent, or another app. */
    private void started(Intent intent) {
        ShadowActivity.IntentForResult request = ReflectionHelpers.callInstanceMethod(
                Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                "getNextStartedActivityForResult");
        Page caller = request != null && request.intent == intent && request.requestCode >= 0 ? top() : null;
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Intent consent = VpnService.prepare(app);
        if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
            open(intent, caller);
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // Activity.requestPermissions: the user allows all
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            shadowOf(app).grantPermissions(names);
            log("permissions allowed: " + String.join(", ", names));
            if (caller != null) {
                answer(caller, intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        } else if (consent != null && consent.filterEquals(intent)) {
            log("VPN consent: the user agrees");
            ShadowVpnService.setPrepareResult(null);
            if (caller != null) {
                answer(caller, intent, Activity.RESULT_OK, null);
            }
        } else {
            log("opens outside the app and comes back: " + intent);
            outside.add(intent);
            if (caller != null) {
                answer(caller, intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /** A system screen in front of {@code caller} (permissions, consent, another app) replies at once. */
    private void answer(Page caller, Intent request, int resultCode, Intent data) {
        boolean wasResumed = caller.resumed;
        if (wasResumed) {
            pause(caller);
        }
        shadowOf(caller.activity).receiveResult(request, resultCode, data);
        if (wasResumed && !caller.activity.isFinishing()) {
            resume(caller);
        }
    }

    /** Creates and shows one of the app's activities on top of the stack. */
    private void open(Intent request, Page caller) {
        Intent intent = new Intent(request);
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Page below = top();
        if (below != null && below.resumed) {
            pause(below);
        }
        Page page = new Page(Robolectric.buildActivity(cls, intent), caller, request);
        if (caller != null) {
            shadowOf(page.activity).setCallingActivity(caller.activity.getComponentName());
        }
        stack.add(page);
        page.controller.create();
        if (page.activity.isFinishing()) {
            return;
        }
        page.controller.start().postCreate(null);
        page.started = true;
        resume(page);
        page.controller.visible().windowFocusChanged(true);
        if (below != null && below.started) {
            below.controller.stop();
            below.started = false;
        }
    }

    private void pause(Page page) {
        page.controller.pause();
        page.resumed = false;
    }

    private void resume(Page page) {
        page.controller.resume().postResume();
        page.resumed = true;
    }

    /** Takes finished activities off the stack; the one below comes back and gets the result. */
    private void finishActivities() {
        for (Page page = finishing(); page != null; page = finishing()) {
            boolean wasTop = page == top();
            if (page.resumed) {
                pause(page);
            }
            stack.remove(page);
            Page next = wasTop ? top() : null;
            if (next != null && !next.started) {
                next.controller.restart();
                next.started = true;
            }
            if (page.caller != null && stack.contains(page.caller)) {
                ShadowActivity result = shadowOf(page.activity);
                shadowOf(page.caller.activity).receiveResult(page.request, result.getResultCode(),
                        result.getResultIntent());
            }
            if (next != null && !next.resumed && !next.activity.isFinishing()) {
                resume(next);
            }
            if (page.started) {
                page.controller.stop();
            }
            page.controller.destroy();
        }
    }

    private Page finishing() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.isFinishing()) {
                return stack.get(i);
            }
        }
        return null;
    }

    // ---- services (called by ShadowPhoneContext, on any thread; the work runs on the main thread) ----

    /** The app's own service that the intent names, or null for another app's. */
    private ComponentName serviceName(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null) {
                name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
        }
        return name != null && app.getPackageName().equals(name.getPackageName()) ? name : null;
    }

    ComponentName startService(Intent intent) {
        ComponentName name = serviceName(intent);
        if (name != null) {
            main.post(() -> {
                Running running = running(name, intent);
                if (!running.started) {
                    running.started = true;
                    runningServicesChanged();
                }
                running.controller.withIntent(intent).startCommand(0, ++running.startId);
            });
        }
        return name;
    }

    boolean stopService(Intent intent) {
        ComponentName name = serviceName(intent);
        if (name == null || !services.containsKey(name)) {
            return false;
        }
        main.post(() -> {
            Running running = services.get(name);
            if (running != null) {
                running.started = false;
                runningServicesChanged();
                release(running);
            }
        });
        return true;
    }

    boolean bindService(Intent intent, ServiceConnection conn) {
        ComponentName name = serviceName(intent);
        if (name == null) {
            return false;
        }
        binding.add(conn);
        main.post(() -> {
            if (!binding.remove(conn)) {
                return; // unbound before it was connected
            }
            Running running = running(name, intent);
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            if (!running.binders.containsKey(key)) {
                running.binders.put(key, running.service.onBind(intent));
            }
            running.connections.add(conn);
            connections.put(conn, running);
            IBinder binder = running.binders.get(key);
            if (binder != null) {
                conn.onServiceConnected(name, binder);
            } else {
                conn.onNullBinding(name);
            }
        });
        return true;
    }

    boolean unbindService(ServiceConnection conn) {
        if (binding.remove(conn)) {
            return true;
        }
        Running running = connections.remove(conn);
        if (running == null) {
            return false;
        }
        running.connections.remove(conn);
        main.post(() -> release(running));
        return true;
    }

    /** The running service, created first if it is not. */
    private Running running(ComponentName name, Intent intent) {
        Running running = services.get(name);
        if (running == null) {
            Class<? extends Service> cls;
            try {
                cls = Class.forName(name.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running = new Running(name, Robolectric.buildService(cls, intent));
            services.put(name, running);
            log("service created: " + cls.getSimpleName());
            running.controller.create();
            runningServicesChanged();
        }
        return running;
    }

    /** Unbinds a service without connections and destroys it when it is not started either. */
    private void release(Running running) {
        if (!running.connections.isEmpty() || services.get(running.name) != running) {
            return;
        }
        for (Intent.FilterComparison key : running.binders.keySet()) {
            running.service.onUnbind(key.getIntent());
        }
        running.binders.clear();
        if (!running.started) {
            services.remove(running.name);
            log("service destroyed: " + running.service.getClass().getSimpleName());
            running.controller.destroy();
            runningServicesChanged();
        }
    }

    /** A service's stopSelf is only recorded by Robolectric: the phone stops it. */
    private void stopsBySelf() {
        for (Running running : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(running.service);
            if (shadow.isStoppedBySelf()) {
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                running.started = false;
                runningServicesChanged();
                release(running);
            }
        }
    }

    /** Keeps ActivityManager.getRunningServices in step with the created services. */
    private void runningServicesChanged() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Running running : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = running.name;
            info.process = app.getPackageName();
            info.pid = Process.myPid();
            info.uid = Process.myUid();
            info.started = running.started;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }
}
