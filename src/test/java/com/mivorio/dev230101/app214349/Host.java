/*
 * Does the Android side the tests need under Robolectric: the application context, a fresh
 * LocalBroadcastManager, recording and searching local broadcasts, running the services that code
 * started, draining loopers, and a local HTTP server. Tests call reset before record so that each
 * test's receiver sits on a new manager. runStartedServices and idleAll both finish by idling the
 * main looper, because that is where local broadcasts are delivered.
 */
package com.mivorio.dev230101.app214349;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Does the host's part under Robolectric, which only records the services that code starts. */
final class Host {
    /**
     * Body served for every non-.html path, and the bytes tests compare downloaded files against.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();

    private Host() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Full action string that AudioCacheService broadcasts for a short name.
     */
    static String cacheAction(String name) {
        return "com.mivorio.dev230101.app214349.AudioCache.broadcast." + name;
    }

    /** These actions, then every one that AudioCacheService broadcasts. */
    static String[] cacheActions(String... more) {
        // The caller's actions come first. The nine cache names are then appended as full action
        // strings.
        List<String> actions = new ArrayList<>(Arrays.asList(more));
        for (String name : new String[] {"ERROR", "LOADED", "SAVED", "DOWNLOADED", "DOWNLOADING", "DELETED",
                "CANCELLED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            actions.add(cacheAction(name));
        }
        return actions.toArray(new String[0]);
    }

    /** A fresh LocalBroadcastManager for the test's application: its instance is static. */
    static void reset() throws ReflectiveOperationException {
        // mInstance is private and static, so reflection nulls it. The next getInstance then
        // builds a manager for the current application rather than reusing the earlier test's
        // manager and receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records each local broadcast of these actions. */
    static List<Intent> record(String... actions) {
        // Iterators of a CopyOnWriteArrayList are snapshots, so a broadcast added while a test
        // loops over the list does not throw ConcurrentModificationException.
        final List<Intent> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries, so DEFAULT
        // lets broadcasts tagged with it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** The last broadcast of this action, or null. */
    static Intent find(List<Intent> seen, String action) {
        Intent found = null;
        for (Intent intent : seen) {
            // Each match overwrites found, so the last matching intent wins; with no match it
            // stays null.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /** Runs each service the code started, with the intent it built, as Android would. */
    static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Pending main-looper posts are delivered first, since they may start services.
        idleMain();
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            // The class comes from the intent's explicit component. An IntentService is handled
            // and destroyed at once; any other service only gets a start command.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            // Services started by the one just run are queued too, and the loop's next
            // getNextStartedService picks them up.
            idleMain();
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's worker threads finish, then delivers what they posted. */
    static void idleAll() {
        // Every looper except main is idled first, then main, so broadcasts the worker threads
        // posted are delivered last.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idleMain();
    }

    /** Idles the main looper until the condition holds, for work on AsyncTask's threads. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. The result is one final check of the
        // condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        return condition.getAsBoolean();
    }

    /** Serves AUDIO as audio/mpeg, a page under *.html and 404 under /missing, on 127.0.0.1. */
    static HttpServer server() throws IOException {
        // Port 0 asks the system for a free port; url() reads back the one it picked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing paths answer 404 but still send AUDIO as the body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
