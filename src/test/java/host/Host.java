/*
 * Works through step(). Each round takes the intents Robolectric recorded from startService and
 * startActivity and builds real controllers for them. It keeps a stack of activities, with the
 * last on top, and one controller per service class. It destroys services that stopped themselves
 * and activities that are finishing. run repeats rounds until four quiet ones or a timeout. tap,
 * click, menu and back act on the top activity and then run. close tears everything down and
 * clears the app's statics by reflection, so the next Host starts fresh.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import pvr.PvrService;

/**
 * The app's host under Robolectric, as a phone's system would be: it sets the device state (a
 * charged battery, wifi, mounted storage), opens the launcher activity, and then opens each
 * activity and runs each service that the app starts or binds, in order, until none is pending,
 * printing each screen as it opens. Nothing of the app is created here but what the manifest and
 * the app's own calls name.
 */
public class Host {
    /**
     * The limit, 90 seconds, on how long run and waitFor keep going.
     */
    private static final long TIMEOUT_MS = 90000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PvrService pvr;
    /**
     * Intents for activities outside this app. They are recorded instead of opened, so tests can
     * check them.
     */
    public final List<Intent> handedOff = new ArrayList<>();
    /**
     * Every service intent started, in order, repeats included.
     */
    public final List<Intent> servicesStarted = new ArrayList<>();
    /**
     * The stack of open activities. The last element is the top one.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * A LinkedHashMap keeps creation order, which close follows. Keying by class means a second
     * start of the same service reuses its instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Connections that have already been given a binder, so each gets onServiceConnected only
     * once.
     */
    private final Set<ServiceConnection> connected = new HashSet<>();
    /**
     * Service classes that have handed a binder to some connection. isBound reads this set.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Remembers the last dialog printed, so a dialog that stays open is printed only once.
     */
    private Dialog lastDialog;
    /**
     * Counts across all services and rises with each startCommand.
     */
    private int startId;

    public Host() throws Exception {
        // Runs before anything else, so statics left over from an earlier session don't leak into
        // this one.
        resetProcessState();
        pvr = PvrService.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);   // 8 GB, half free
        // Sticky, so a receiver registered later gets this battery state at once, as from the
        // system.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_PRESENT, true));
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The loopback address stands in as the wifi address the app reads.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** Puts the phone on a network of this type (wifi or mobile), connected or not, and announces it as the system does. */
    public void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Clearing first leaves exactly one network, the one added below.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), network);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Broadcasts, then runs, so the app's receivers have reacted before setNetwork returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run();
    }

    /** Opens the launcher activity and runs the app until it settles. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher activity that the manifest declares for this package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity.
        main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(main);
        return run();
    }

    /** Runs what the app has started until nothing is pending; returns the activity on top. */
    public Activity run() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        // Stops after four quiet rounds in a row, each followed by a 25 ms sleep; any busy round
        // resets the count. Reaching the deadline just ends the loop, and the current top is still
        // returned.
        while (quiet < 4 && System.currentTimeMillis() < deadline) {
            // The main looper is idled before each step, so posted work runs and can start more
            // activities or services.
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                sleep(25);
            }
        }
        return top();
    }

    /** Runs until the condition holds, as a person would wait for the screen to show it. */
    public void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // Throws only between rounds. A single run can itself take up to TIMEOUT_MS, so the
            // total wait can be longer.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            run();
            sleep(25);
        }
    }

    public Activity top() {
        // Null until the first activity has opened.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // Null for a class that was never started or that step has already destroyed.
        return controller == null ? null : (T) controller.get();
    }

    public void click(int viewID) {
        top().findViewById(viewID).performClick();
        run();
    }

    /** Taps the shown view whose text this is, as a person would. */
    public void tap(String text) {
        // Searches the top activity's views depth-first and takes the first shown match.
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + top().getClass().getSimpleName());
        view.performClick();
        run();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text still matches. isShown requires every
        // ancestor to be visible too.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view of this class under the given view. */
    public static <T extends View> T find(View view, Class<T> cls) {
        if (view.isShown() && cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A new install registered through Welcome, Registration and Getting Started; returns the main screen. */
    public Activity register(String email) {
        launch();
        tap("Continue");
        ((TextView) top().findViewById(com.solvolia.droidtv2.R.id.reg_email)).setText(email);
        tap("Register");
        // Register may need several run rounds before GettingStarted is on top, so this polls
        // instead of tapping at once.
        waitFor(() -> top() instanceof com.solvolia.ui.GettingStarted);
        tap("Skip");
        return run();
    }

    /** Presses the back key on the screen on top. */
    public Activity back() {
        top().onBackPressed();
        return run();
    }

    public void menu(int itemID) {
        // Goes through Robolectric's activity shadow, which calls the activity's option-item
        // handling for this ID.
        shadowOf(top()).clickMenuItem(itemID);
        run();
    }

    /** Ends the session: the app's singletons are dropped, as they are when its process ends. */
    public void close() throws Exception {
        // Tears down from the top of the stack. RuntimeExceptions are ignored so one failing
        // teardown doesn't stop the rest.
        for (int i = activities.size() - 1; i >= 0; i--) {
            try { activities.get(i).pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try { controller.destroy(); } catch (RuntimeException ignored) { }
        }
        // The casting controller's web server is stopped before its instance is dropped below.
        Object casting = field("com.solvolia.casting.CastingController", "_instance").get(null);
        if (casting != null) casting.getClass().getMethod("stopWebServer").invoke(casting);
        for (String[] f : new String[][] { { "com.solvolia.casting.CastingController", "_instance" },
                { "com.connectsdk.discovery.DiscoveryManager", "instance" } }) {
            field(f[0], f[1]).set(null, null);
        }
        while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) sleep(25);
        // Runs after the unbounded wait for AsyncTask workers, so no task is still using these
        // statics while they are cleared.
        resetProcessState();
    }

    /**
     * Drops the app's process-wide state. Also done as a session starts, since a background thread of
     * the previous session may have made it again for the process that ended.
     */
    private static void resetProcessState() throws Exception {
        // Pending transactions finish and the database closes before the instance is dropped, so
        // no open handle outlives the session.
        Object dal = field("com.solvolia.database.DAL", "_instance").get(null);
        if (dal != null) {
            dal.getClass().getMethod("waitUntilTransactionsComplete").invoke(dal);
            dal.getClass().getMethod("close").invoke(dal);
        }
        for (String[] f : new String[][] { { "com.solvolia.database.DAL", "_instance" },
                { "com.solvolia.core.SharedContext", "mThisInstance" }, { "com.solvolia.core.SharedContext", "mBroadcastListener" } }) {
            field(f[0], f[1]).set(null, null);
        }
        // Sets the audit flag back to false, because a dropped process would start with it unset.
        field("com.solvolia.service.AuditMedia", "_performingAudit").set(null, false);
        ((Map<?, ?>) field("com.solvolia.utils.Utilities", "cachedSettings").get(null)).clear();
        ((List<?>) field("com.solvolia.core.SDCard", "mAllSDFiles").get(null)).clear();
    }

    private static Field field(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, not inherited ones.
        // setAccessible allows private statics.
        Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private boolean step() {
        boolean busy = false;
        // Robolectric hands the newest start first; they are run in the order they were made.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(0, intent);
        // Within a round, services start before activities open.
        for (Intent service : started) startService(service);
        busy |= !started.isEmpty();
        started.clear();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) started.add(0, intent);
        for (Intent activity : started) open(activity);
        busy |= !started.isEmpty();
        // Iterates over a copy, because destroyed services are removed from the map during the
        // loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            Service service = controller.get();
            if (service instanceof IntentService) {
                // Idles the IntentService's own worker looper, so its queued intents are handled
                // within this round.
                drain((IntentService) service);
            }
            // A service that stopped itself and is not bound is destroyed and forgotten. One still
            // started and unbound, other than an IntentService, marks every round busy, so run
            // goes on until it stops or the deadline passes.
            if (shadowOf(service).isStoppedBySelf() && !isBound(service)) {
                controller.destroy();
                services.remove(service.getClass());
                busy = true;
            } else if (!shadowOf(service).isStoppedBySelf() && !isBound(service) && !(service instanceof IntentService)) {
                busy = true;
            }
        }
        // Any running AsyncTask also counts as busy, so run waits for background work.
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            busy = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                // Checked before removal: the activity below is restarted and resumed only when
                // the removed one was on top.
                boolean wasTop = controller.get() == top();
                // An activity the app finished is taken through pause, stop and destroy here. One
                // already destroyed is only removed.
                if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
                activities.remove(controller);
                if (wasTop && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
                busy = true;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compared by identity, so each newly shown dialog is printed once.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        return busy;
    }

    private boolean isBound(Service service) {
        // True when the class has handed out a binder and any recorded connection remains,
        // whichever service that connection is for.
        return bound.contains(service.getClass()) && !shadowOf(app).getBoundServiceConnections().isEmpty();
    }

    private void drain(IntentService service) {
        try {
            // Reads the framework's private worker-looper field by reflection. A missing field
            // becomes IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            // Skipped once the worker thread has ended, as after the service is destroyed.
            if (looper != null && looper.getThread().isAlive()) shadowOf(looper).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The intent must name an explicit component, and its class is loaded by name.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        servicesStarted.add(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // Created only the first time. Later starts of the same class only call startCommand.
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
            System.out.println("-- service " + cls.getSimpleName());
        }
        // Each start gets flags 0 and the next startId, as the system would deliver it.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Every recorded connection not yet served gets this service's onBind result. It is then
        // marked connected, and this class marked bound.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connected.add(connection)) {
                bound.add(cls);
                IBinder binder = controller.get().onBind(intent);
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        }
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved through the package manager, and it gets a component
            // only if the match is in this app.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // Anything without a component in this app is recorded in handedOff and never opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            handedOff.add(intent);
            System.out.println("-- hands off to another app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = top();
        // The covered activity is paused and stopped, as when a new screen opens over it. An
        // activity already finishing is left for step.
        if (below != null && !below.isFinishing()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent.setComponent(component));
        activities.add(controller);
        // setup drives the new activity through create, start, postCreate, resume and visible.
        controller.setup();
        // Idles so the activity's posted UI work has run before its texts are printed.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("== " + cls.getSimpleName() + " \"" + activity.getTitle() + "\" " + texts(activity.getWindow().getDecorView()));
    }

    /** The texts a person sees on a view: every shown TextView's text. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Empty TextViews are skipped, so the printed list holds only visible words.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
