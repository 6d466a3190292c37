package com.evrarex.swae.lee.aslamdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: hands each intent that the app starts a service with to that
 * service (created once, as Android keeps a running service), lets IntentService workers finish and
 * idles the main looper, so that local broadcasts arrive.
 */
final class ServiceHost {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /**
     * LocalBroadcastManager is a static singleton: a new one keeps the receivers of earlier tests'
     * services and activities from hearing this test's broadcasts. Make the host before them.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** A service the test made itself (started or bound by the test) receives its intents too. */
    <T extends Service> T add(T service) {
        services.put(service.getClass().getName(), service);
        return service;
    }

    /** Runs every started service, and what they start in turn, until nothing more is started. */
    void runAll() {
        do {
            idle();
        } while (deliverStarted());
    }

    /** Hands every intent started so far to its service without waiting for any worker. */
    boolean deliverStarted() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Lets every worker looper finish its work, then delivers what it posted to the main looper. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for work on threads of its own; fails after five seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            idle();
        }
    }
}
