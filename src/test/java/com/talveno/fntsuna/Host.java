/*
 * Helpers shared by the Robolectric tests. handle builds a service, calls its onHandleIntent by
 * reflection, then idles the main looper so that broadcasts it posted are delivered. record
 * registers a local receiver that collects those broadcasts, and actions reduces them to their
 * last name segment for comparison. runStartedServices drains the services the app started, and
 * Server answers fixed bodies on a loopback port while counting hits per path.
 */
package com.talveno.fntsuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs the services that the app starts, delivers the
 * main thread's messages, and serves HTTP on 127.0.0.1 at a port chosen at run time.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every message waiting on the main looper; the local broadcast stub posts deliveries
     * there, so receivers see nothing until this runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers main-thread messages until the condition holds, for work on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final check.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle so messages posted just as the condition became true are delivered too.
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Creates the service an intent names and hands the intent to its onHandleIntent. */
    static <T extends Service> T handle(Class<T> type, Intent intent) throws Exception {
        // create runs onCreate but not onStartCommand, so the intent goes straight to
        // onHandleIntent on the calling thread.
        T service = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod searches only the given class, so that class itself must declare
        // onHandleIntent.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // An exception thrown by onHandleIntent arrives wrapped in InvocationTargetException.
        onHandleIntent.invoke(service, intent);
        idle();
        return service;
    }

    /**
     * Runs each IntentService started so far, and those they start, with its intent; returns their
     * names. Robolectric records a bound service too: a test hands over its binder instead.
     */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices() throws Exception {
        List<String> ran = new ArrayList<>();
        // Idles first so starts posted to the main looper are recorded before the queue is read.
        idle();
        Intent intent;
        // Services run here may start others, which join the queue, so the loop ends only when
        // none remain.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Started services that are not IntentServices are taken off the queue but not run.
            if (IntentService.class.isAssignableFrom(type)) {
                ran.add(type.getSimpleName());
                handle(type, intent);
            }
        }
        return ran;
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry no categories still match a filter that has categories, so the added
        // category turns none of them away.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // For an action ending in .broadcast.ERROR this gives ERROR; an action with no dot is
            // kept whole, since lastIndexOf returns -1.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** An HTTP server on 127.0.0.1 that counts the requests for each path. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * A concurrent map, since the server's handler thread increments counts while the test
         * thread reads them.
         */
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        Server() throws Exception {
            // Port 0 asks the system for a free port, which url reads back; backlog 0 takes the
            // system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        /** Serves the body at the path; the hook, when given, runs before the answer. */
        Server serve(String path, int status, String contentType, byte[] body, Runnable hook) {
            // The counter is made before the context, so the first request finds it.
            hits.put(path, new AtomicInteger());
            http.createContext(path, exchange -> {
                hits.get(path).incrementAndGet();
                // The hook runs on the server thread before any header is sent, so the client is
                // still waiting for a response while it runs.
                if (hook != null) {
                    hook.run();
                }
                exchange.getResponseHeaders().add("Content-Type", contentType);
                // A positive length is sent as Content-Length; an empty body would give 0, which
                // makes the exchange use chunked encoding.
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return this;
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        int hits(String path) {
            // A path never passed to serve has no counter, so asking for its hits throws
            // NullPointerException.
            return hits.get(path).get();
        }

        @Override
        public void close() {
            // Delay 0 stops at once without waiting for exchanges in progress.
            http.stop(0);
        }
    }
}
