package fr.aldalio.app.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.accueil.ActualitesFragment;
import fr.aldalio.app.controller.accueil.PersonalMessageDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app under Robolectric: starts activities that the app asks for, keeps their stack, hands
 * back results, plays the splash video to its end, loads web views from the replacement server, runs the main looper
 * until the app is idle, and does what a user or the device does (tap, type, menu, back, permission, location, scan,
 * push, link). Used by the start command (StartDriver) and by the tests.
 */
public class Host {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for screens outside the app (browser, dialer, share, the scanner), the newest last. */
    public final List<Intent> external = new ArrayList<>();
    private final List<String> webLoaded = new ArrayList<>();
    /** Screens started with startActivityForResult (a request code of 0 or more): only they hand a result back. */
    private final List<Activity> forResult = new ArrayList<>();
    private boolean webHeld;
    private final List<View> preparedVideos = new ArrayList<>();
    private String lastToast;
    private boolean closesHomeMessage = true;
    /** While it exists, the replacement server cuts this device's connections (stubs/server/server.py). */
    private static final java.io.File OFFLINE = new java.io.File(System.getProperty("server.dir", "target/server"), "offline");
    private android.net.NetworkInfo network;

    public Host() {
        // frames come with the clock, as a display's vsync does: a screen that lays itself out again on every frame
        // (an app bar that invalidates its menu on each offset) does not keep the looper busy for ever
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // a new host is a new process of the app, but Robolectric keeps the app classes' static fields from one test
        // to the next: the once-per-process voucher offer starts unanswered again
        fr.aldalio.app.Aldalio.dematAlertShown = false;
        // the device starts with its network
        OFFLINE.delete();
    }

    /** The home's message stays for the user to close (the start, the tests of the message itself). */
    public Host keepsHomeMessage() {
        closesHomeMessage = false;
        return this;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---------------------------------------------------------------- activities

    /** Starts the app from its launcher activity, as the manifest declares it, and runs until idle. */
    public Host launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return open(launcher);
    }

    /** Opens an intent as the system would (a link, a notification's intent) and runs until idle. */
    public Host open(Intent intent) {
        intent.setPackage(app().getPackageName());
        startActivity(intent, -1, null);
        idle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen is "
                    + (activity == null ? "none" : activity.getClass().getSimpleName()));
        }
        return (T) activity;
    }

    private void startActivity(Intent intent, int requestCode, Activity caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<android.content.pm.ResolveInfo> infos = app().getPackageManager().queryIntentActivities(intent, 0);
            for (android.content.pm.ResolveInfo info : infos) {
                if (app().getPackageName().equals(info.activityInfo.packageName)) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }
        Class<? extends Activity> type = null;
        if (component != null && component.getClassName().startsWith("fr.aldalio.")) {
            try {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (type == null) {
            external.add(intent);
            return;
        }
        int flags = intent.getFlags();
        // the screens that the flags clear: as on a device, the one on show pauses first, and they stop only once the
        // screen that replaces them has started (the app never sees all its screens stopped, a return from background)
        ActivityController<? extends Activity> visible = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                cleared.add(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing()) {
                    while (stack.size() - 1 > i) {
                        cleared.add(stack.remove(stack.size() - 1));
                    }
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(component) != 0) {
                        ActivityController<? extends Activity> existing = stack.get(i);
                        pauseCleared(cleared, visible);
                        existing.newIntent(intent);
                        if (existing != visible) {
                            existing.restart();
                        }
                        existing.resume();
                        finishCleared(cleared, visible);
                        return;
                    }
                    // the default launch mode: the old instance is finished and a new one gets the intent
                    cleared.add(stack.remove(i));
                    break;
                }
            }
        }
        pauseCleared(cleared, visible);
        Activity top = current();
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        if (requestCode >= 0) {
            forResult.add(controller.get());
        }
        controller.setup();
        if (top != null && !top.isFinishing()) {
            stack.get(stack.indexOf(controller) - 1).stop();
        }
        finishCleared(cleared, visible);
    }

    private static void pauseCleared(List<ActivityController<? extends Activity>> cleared,
            ActivityController<? extends Activity> visible) {
        try {
            if (cleared.contains(visible) && !visible.get().isDestroyed()) {
                visible.pause();
            }
        } catch (RuntimeException e) {
            // an activity already half torn down by the app itself
        }
    }

    /** Stops and destroys the screens that a launch flag cleared; the one on show was paused already. */
    private static void finishCleared(List<ActivityController<? extends Activity>> cleared,
            ActivityController<? extends Activity> visible) {
        for (ActivityController<? extends Activity> controller : cleared) {
            try {
                if (!controller.get().isDestroyed()) {
                    if (controller != visible) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                }
            } catch (RuntimeException e) {
                // an activity already half torn down by the app itself
            }
        }
    }

    private int launchMode(ComponentName component) {
        try {
            return app().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** One pass over what the app asked for: started activities, finished activities, results. */
    private boolean dispatch() {
        boolean changed = false;
        // Robolectric hands the started activities back newest first: they are started in the order the app asked
        // (a main screen with CLEAR_TOP, then the screen to show on top of it)
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while (current() != null && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            asked.add(0, started);
        }
        // the same starts, also listed for the application: each is started once, whichever list it came from
        List<Intent> others = new ArrayList<>();
        Intent other;
        while ((other = shadowOf(app()).getNextStartedActivity()) != null) {
            boolean listed = false;
            for (ShadowActivity.IntentForResult next : asked) {
                listed |= next.intent == other;
            }
            if (!listed) {
                others.add(0, other);
            }
        }
        for (ShadowActivity.IntentForResult next : asked) {
            startActivity(next.intent, next.requestCode, current());
            changed = true;
        }
        for (Intent next : others) {
            startActivity(next, -1, null);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                ShadowActivity shadow = shadowOf(activity);
                ActivityController<? extends Activity> controller = stack.remove(i);
                try {
                    if (!activity.isDestroyed()) {
                        controller.pause();
                    }
                } catch (RuntimeException ignored) {
                    // torn down already
                }
                if (wasTop && current() != null) {
                    Activity below = current();
                    Intent request = activity.getIntent();
                    try {
                        if (forResult.remove(activity)) {
                            shadowOf(below).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                        }
                    } catch (RuntimeException ignored) {
                        // it was not started for a result
                    }
                    // a stopped screen comes back through onRestart, as on a device
                    stack.get(stack.size() - 1).restart().resume();
                }
                try {
                    // as Android does: the screen below is started before the finished one stops, so the app
                    // never sees all its screens stopped (a return from the background) in between
                    if (!activity.isDestroyed()) {
                        controller.stop().destroy();
                    }
                } catch (RuntimeException ignored) {
                    // torn down already
                }
                changed = true;
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- time

    /** Runs the main looper, with real and virtual time going on, until nothing happens for a while. */
    public Host idle() {
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 15000;
        int quietRounds = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            busy |= dispatch();
            busy |= playVideos();
            busy |= loadWebViews();
            busy |= requestsInFlight() || ionLoading();
            busy |= runAnimations();
            busy |= closeHomeMessage();
            if (busy) {
                quietSince = System.currentTimeMillis();
                quietRounds = 0;
            } else if (++quietRounds > 3 && System.currentTimeMillis() - quietSince > 700) {
                // a few rounds of virtual time too, so that the frames asked for last are drawn
                break;
            }
            sleep(40);
            ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return this;
    }

    /**
     * So that a test sees the same main screen each run: on it, the home's answer is awaited and the message that it
     * shows once per main screen, whenever that answer came (under another screen too), is closed as a user would.
     */
    private boolean closeHomeMessage() {
        if (!closesHomeMessage || !(current() instanceof MainActivityKT)) {
            return false;
        }
        for (Fragment fragment : ((MainActivityKT) current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActualitesFragment && fragment.isAdded()
                    && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(fragment, "actusObtained")) {
                return true;
            }
            Dialog dialog = fragment instanceof PersonalMessageDialog ? ((PersonalMessageDialog) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
                return true;
            }
        }
        return false;
    }

    /** A request of the app's HTTP client (loopj) or an AsyncTask's background part still runs on a worker thread. */
    private static boolean requestsInFlight() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : trace) {
                if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")
                        || frame.getMethodName().equals("doInBackground")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ion still loads a picture (its download, its decoding, or the hand-over to the view on the main looper). */
    private static boolean ionLoading() {
        java.util.Map<String, ?> instances = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.koushikdutta.ion.Ion.class, "instances");
        for (Object ion : instances.values()) {
            if (org.robolectric.util.ReflectionHelpers.<com.koushikdutta.async.util.HashList<?>>getField(ion,
                    "bitmapsPending").size() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Lets virtual time pass (timers, delays) and then runs until idle. */
    public Host waitFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        return idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the screen each frame as a display does: Animations move on and Ion's image loads start only when drawn. */
    private boolean runAnimations() {
        View root = current() == null ? null : root();
        if (root == null || root.getWidth() == 0) {
            return false;
        }
        boolean animating = false;
        for (View view : views(root)) {
            animating |= view.getAnimation() != null && !view.getAnimation().hasEnded();
        }
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // the time the frame is drawn at, as the view system would set it for each frame
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root,
                "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
        root.draw(new Canvas(frame));
        return animating;
    }

    private Bitmap frame;

    /** The splash video plays to its end; any other video is prepared and starts (the device's media player). */
    private boolean playVideos() {
        Activity activity = current();
        if (activity == null) {
            return false;
        }
        if (!activity.getClass().getSimpleName().equals("SplashScreenActivity")) {
            for (View view : views(activity.getWindow().getDecorView())) {
                if (view instanceof VideoView && !preparedVideos.contains(view)) {
                    ShadowVideoView shadow = shadowOf((VideoView) view);
                    if (shadow.getVideoPath() != null && shadow.getOnPreparedListener() != null) {
                        preparedVideos.add(view);
                        shadow.getOnPreparedListener().onPrepared(null);
                        return true;
                    }
                }
            }
            return false;
        }
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof VideoView) {
                ShadowVideoView shadow = shadowOf((VideoView) view);
                if (shadow.getCurrentVideoState() == ShadowVideoView.START && shadow.getOnCompletionListener() != null) {
                    shadow.getOnCompletionListener().onCompletion(null);
                    return true;
                }
            }
        }
        return false;
    }

    /** The device part: the video on screen plays to its end. */
    public Host videoEnds() {
        for (View view : views(current().getWindow().getDecorView())) {
            if (view instanceof VideoView && shadowOf((VideoView) view).getOnCompletionListener() != null) {
                shadowOf((VideoView) view).getOnCompletionListener().onCompletion(null);
                return idle();
            }
        }
        throw new AssertionError("no video on " + current().getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- web views (the renderer's part)

    /** While held, web views keep the address they were sent to without loading it (a network that hangs). */
    public Host holdWebViews(boolean hold) {
        webHeld = hold;
        return idle();
    }

    private boolean loadWebViews() {
        Activity activity = current();
        if (activity == null || webHeld) {
            return false;
        }
        boolean changed = false;
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof WebView) {
                ShadowWebView shadow = shadowOf((WebView) view);
                String url = shadow.getLastLoadedUrl();
                String key = System.identityHashCode(view) + " " + url;
                if (url != null && !webLoaded.contains(key)) {
                    webLoaded.add(key);
                    load((WebView) view, url, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Sends the web view to a URL as a page would: the client is asked first, then the page loads. */
    public void load(WebView view, String url, boolean followed) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int hops = 0; hops < 5; hops++) {
            if (followed && client != null && client.shouldOverrideUrlLoading(view, url)) {
                return;
            }
            followed = true;
            if (client != null) {
                client.onPageStarted(view, url, null);
            }
            String next = redirectOf(url);
            if (next == null) {
                break;
            }
            url = next;
        }
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    private static String redirectOf(String url) {
        if (!url.startsWith("http")) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return code / 100 == 3 ? location : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The device part: the web view on screen goes to a URL. */
    public Host web(String url) {
        for (View view : views(current().getWindow().getDecorView())) {
            if (view instanceof WebView) {
                load((WebView) view, url, true);
                return idle();
            }
        }
        throw new AssertionError("no web view on " + current().getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- the user's part

    public View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    public Dialog dialog() {
        // the newest dialog still shown (one closed on top of another uncovers it); a dialog of a screen below the
        // top one is hidden by it
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Activity owner = ownerOf(dialog);
            if (dialog.isShowing() && (owner == null || owner == current())) {
                return dialog;
            }
        }
        return null;
    }

    /** The screen a dialog belongs to: its owner, else the activity it was made with. */
    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** A view of the screen by its id name (name#k: the k-th shown one, from 1), or by its text. */
    public View find(String target) {
        View root = root();
        int hash = target.lastIndexOf('#');
        if (hash > 0 && target.substring(hash + 1).matches("\\d+")) {
            int id = app().getResources().getIdentifier(target.substring(0, hash), "id", app().getPackageName());
            int k = Integer.parseInt(target.substring(hash + 1));
            for (View view : views(root)) {
                if (id != 0 && view.getId() == id && view.isShown() && --k == 0) {
                    return view;
                }
            }
        }
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        if (id == 0) {
            id = app().getResources().getIdentifier(target, "id", "android");
        }
        for (View view : views(root)) {
            if (id != 0 && view.getId() == id && view.isShown()) {
                return view;
            }
        }
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown()
                    && target.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                return view;
            }
        }
        throw new AssertionError("nothing called '" + target + "' on " + describe());
    }

    public Host tap(String target) {
        return tap(find(target));
    }

    public Host tap(View view) {
        View clickable = view;
        while (clickable != null && !clickable.hasOnClickListeners()) {
            ViewGroup parent = clickable.getParent() instanceof ViewGroup ? (ViewGroup) clickable.getParent() : null;
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                return idle();
            }
            clickable = parent;
        }
        if (clickable != null) {
            clickable.performClick();
        } else if (view instanceof Checkable || view.isClickable()) {
            view.performClick();
        } else {
            touch(view, false);
        }
        return idle();
    }

    public Host longTap(String target) {
        View view = find(target);
        View row = view;
        while (row != null && !(row.getParent() instanceof AdapterView) && !row.hasOnLongClickListeners()) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row != null && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
            if (listener != null) {
                listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        } else if (row != null) {
            row.performLongClick();
        } else {
            touch(view, true);
        }
        return idle();
    }

    /** A finger on the view's centre: down then up (or held for a long press). */
    private void touch(View view, boolean hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A row of a list (ListView, GridView, RecyclerView), a page of a ViewPager or a child of a layout, by position. */
    public Host row(String list, int position) {
        View view = find(list);
        if (view instanceof android.support.v4.view.ViewPager) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view;
            pager.setCurrentItem(position, false);
            idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getLeft() - pager.getScrollX() == 0) {
                    return tap(page);
                }
            }
            throw new AssertionError("no page " + position + " in " + list);
        }
        if (view instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) view;
            scroll(list, position);
            View child = adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(child, position, adapterView.getItemIdAtPosition(position));
            return idle();
        }
        if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView recycler = (android.support.v7.widget.RecyclerView) view;
            recycler.scrollToPosition(position);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            View child = recycler.getLayoutManager().findViewByPosition(position);
            if (child.hasOnClickListeners()) {
                child.performClick();
                return idle();
            }
            touch(child, false);
            return idle();
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > position) {
            return tap(((ViewGroup) view).getChildAt(position));
        }
        throw new AssertionError(list + " is not a list");
    }

    /** Types a text; on a date picker (e.g. type datePicker 1985-04-12) it sets the date. */
    /** Scrolls a list (ListView, GridView) until its row n shows, as a user's swipe would. */
    public Host scroll(String list, int position) {
        AdapterView<?> adapterView = (AdapterView<?>) find(list);
        int steps = 0;
        for (; steps < 500 && adapterView instanceof android.widget.AbsListView && adapterView.getHeight() > 0; steps++) {
            int dy = position > adapterView.getLastVisiblePosition() ? 1 : position < adapterView.getFirstVisiblePosition() ? -1 : 0;
            if (dy == 0 || dy > 0 && adapterView.getLastVisiblePosition() >= adapterView.getCount() - 1) {
                break;
            }
            // each step draws the rows it brings in, as a swipe does (lists that load more on the way see them)
            ((android.widget.AbsListView) adapterView).scrollListBy(dy * adapterView.getHeight() / 3);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return steps > 0 ? idle() : this;
    }

    public Host type(String target, String text) {
        View view = find(target);
        if (view instanceof android.widget.DatePicker) {
            String[] ymd = text.trim().split("-");
            ((android.widget.DatePicker) view).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                    Integer.parseInt(ymd[2]));
            return idle();
        }
        ((TextView) view).setText(text);
        return idle();
    }

    public Host back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return idle();
    }

    /** The user leaves the app (the home button): its screen is paused and stopped. */
    public Host leave() {
        stack.get(stack.size() - 1).pause().stop();
        return idle();
    }

    /** The user comes back to the app left with leave(): its screen starts again. */
    public Host comeBack() {
        stack.get(stack.size() - 1).restart().resume();
        return idle();
    }

    /** The options menu of the screen, as the app builds it. */
    public Menu menu() {
        Activity activity = current();
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks an item of the options menu (or a bottom-navigation tab) by id name or title. */
    public Host menu(String target) {
        Menu menu = menu();
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ((id != 0 && item.getItemId() == id) || target.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return idle();
            }
        }
        if (id == android.R.id.home || "home".equals(target) || "up".equals(target)) {
            MenuItem home = menu.add(0, android.R.id.home, 0, "up");
            Activity activity = current();
            boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
            Intent up = handled && !activity.isFinishing()
                    ? android.support.v4.app.NavUtils.getParentActivityIntent(activity) : null;
            if (up != null) {
                // the system's part of navigateUpTo (NavUtils): the screens above the parent close, and the parent
                // gets the intent (singleTop) or is made again
                activity.finish();
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), -1, null);
            }
            return idle();
        }
        for (View view : views(current().getWindow().getDecorView())) {
            if (view instanceof android.support.design.widget.BottomNavigationView) {
                Menu tabs = ((android.support.design.widget.BottomNavigationView) view).getMenu();
                for (int i = 0; i < tabs.size(); i++) {
                    MenuItem item = tabs.getItem(i);
                    if ((id != 0 && item.getItemId() == id) || target.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                        ((android.support.design.widget.BottomNavigationView) view).setSelectedItemId(item.getItemId());
                        return idle();
                    }
                }
            }
        }
        throw new AssertionError("no menu item '" + target + "' on " + current().getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- the device's part

    /** Grants (or refuses) the permissions the screen asked for, and tells the screen. */
    public Host permission(boolean grant) {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission asked on " + activity.getClass().getSimpleName());
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return idle();
    }

    public Host grantAll(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
        return this;
    }

    /**
     * The device loses its network: Android reports no active network and the app's requests to every server fail
     * (the replacement server cuts them and keeps its data for when the device comes back).
     */
    public Host offline() throws java.io.IOException {
        OFFLINE.createNewFile();
        return network(false);
    }

    /** The device has its network again. */
    public Host online() {
        OFFLINE.delete();
        return network(true);
    }

    private Host network(boolean on) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setDefaultNetworkActive(on);
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
        return idle();
    }

    /** The device's position fix, from the GPS and the network alike. */
    public Host location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(fix);
        }
        return idle();
    }

    /** From now on the device's geocoder turns any position into this address (a null country: into none). */
    public Host geocoder(String postalCode, String locality, String countryCode) {
        DeviceGeocoder.answer(postalCode, locality, countryCode);
        return this;
    }

    /** The device's location is turned off (GPS and network providers disabled). */
    public Host locationOff() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        return idle();
    }

    /** The barcode scanner returns a code to the screen that asked for a scan. */
    public Host scan(String code) {
        Intent result = new Intent("com.google.zxing.client.android.SCAN");
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", code.matches("[0-9]{13}") ? "EAN_13" : "QR_CODE");
        Intent request = null;
        for (int i = external.size() - 1; i >= 0 && request == null; i--) {
            if (external.get(i).getAction() != null && external.get(i).getAction().contains("SCAN")
                    || external.get(i).getComponent() != null
                    && external.get(i).getComponent().getClassName().contains("barcodescanner")) {
                request = external.remove(i);
            }
        }
        if (request == null) {
            throw new AssertionError("no scan was asked for");
        }
        shadowOf(current()).receiveResult(request, Activity.RESULT_OK, result);
        return idle();
    }

    /** The push service delivers a message to the app's receiver. */
    public Host push(Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app().getPackageName());
        intent.putExtras(data);
        intent.setPackage(app().getPackageName());
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(service.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                android.app.IntentService instance = Robolectric.buildIntentService(
                        (Class<? extends android.app.IntentService>) type, service).create().get();
                java.lang.reflect.Method handle = android.app.IntentService.class
                        .getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, service);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return idle();
    }

    public List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The user opens a notification: its intent is sent. */
    public Host openNotification(int index) {
        PendingIntent pending = notifications().get(index).contentIntent;
        return open(shadowOf(pending).getSavedIntent());
    }

    /** A link opened from outside the app. */
    public Host link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open(intent);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public void screenshot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The map on screen (the Google Maps stand-in of a SupportMapFragment), or null. */
    public com.google.android.gms.maps.GoogleMap map() {
        if (!(current() instanceof android.support.v4.app.FragmentActivity)) {
            return null;
        }
        List<android.support.v4.app.Fragment> fragments = new ArrayList<>(
                ((android.support.v4.app.FragmentActivity) current()).getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            android.support.v4.app.Fragment fragment = fragments.get(i);
            if (fragment instanceof com.google.android.gms.maps.SupportMapFragment && fragment.isVisible()) {
                return ((com.google.android.gms.maps.SupportMapFragment) fragment).getGoogleMap();
            }
            if (fragment != null && fragment.isAdded()) {
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    /** A marker of the map on screen, by its title. */
    public com.google.android.gms.maps.model.Marker marker(String title) {
        com.google.android.gms.maps.GoogleMap map = map();
        if (map == null) {
            throw new AssertionError("no map on " + current().getClass().getSimpleName());
        }
        for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
            if (title.equalsIgnoreCase(String.valueOf(marker.getTitle()))) {
                return marker;
            }
        }
        throw new AssertionError("no marker '" + title + "' on the map");
    }

    /** A tap on a marker of the map on screen (its info window opens unless the app takes the tap). */
    public Host tapMarker(String title) {
        map().clickMarker(marker(title));
        return idle();
    }

    /** A tap on the info window of a marker of the map on screen. */
    public Host tapInfoWindow(String title) {
        map().clickInfoWindow(marker(title));
        return idle();
    }

    // ---------------------------------------------------------------- what is on screen

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), all);
            }
        }
    }

    /** All visible texts of the screen, joined by new lines. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
        }
        return out.toString();
    }

    /** The screen: activity, dialog, then each visible text or control with its id name. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("== ").append(activity == null ? "(no screen)" : activity.getClass().getSimpleName());
        if (activity != null && activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        if (activity == null) {
            return out.toString();
        }
        String toast = toast();
        if (toast != null && !toast.equals(lastToast)) {
            out.append("toast: ").append(toast).append('\n');
            lastToast = toast;
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
        }
        for (View view : views(root())) {
            if (!view.isShown() || insideTabs(view)) {
                continue;
            }
            String id = idName(view);
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                String hint = view instanceof EditText && ((EditText) view).getHint() != null
                        ? " (" + ((EditText) view).getHint() + ")" : "";
                if (text.length() > 0 || view instanceof EditText || view.hasOnClickListeners()) {
                    String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "";
                    out.append(id == null ? "" : id + ": ").append(text.toString().replace('\n', ' '))
                            .append(hint).append(state).append('\n');
                }
            } else if (id != null && (view.hasOnClickListeners() || view instanceof AdapterView
                    || view instanceof android.support.v7.widget.RecyclerView || view instanceof WebView
                    || view instanceof ImageView && view.isClickable())) {
                String extra = view instanceof AdapterView ? " (" + ((AdapterView<?>) view).getCount() + " rows)"
                        : view instanceof android.support.v7.widget.RecyclerView
                        ? " (" + ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount() + " rows)"
                        : view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
                out.append('[').append(id).append(']').append(extra).append('\n');
            }
        }
        com.google.android.gms.maps.GoogleMap map = dialog == null ? map() : null;
        if (map != null) {
            for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
                out.append("marker: ").append(marker.getTitle()).append(marker.getIcon() == null ? ""
                        : " (" + app().getResources().getResourceEntryName(marker.getIcon().getResourceId()) + ")")
                        .append('\n');
            }
        }
        for (View view : views(current().getWindow().getDecorView())) {
            if (view instanceof android.support.design.widget.BottomNavigationView && view.isShown()) {
                Menu tabs = ((android.support.design.widget.BottomNavigationView) view).getMenu();
                out.append("tabs:");
                for (int i = 0; i < tabs.size(); i++) {
                    out.append(tabs.getItem(i).isChecked() ? " *" : " ").append(tabs.getItem(i).getTitle());
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static boolean insideTabs(View view) {
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof android.support.design.widget.BottomNavigationView) {
                return true;
            }
        }
        return false;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) {
            return null;
        }
        try {
            return app().getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
