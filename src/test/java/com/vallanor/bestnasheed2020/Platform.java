/*
 * Lets tests drive app services and observe their local broadcasts without a device. The
 * constructor registers one receiver that appends every matching broadcast to received. start
 * builds, creates and starts one service with a rising start id, and runStartedServices drains the
 * shadow application's queue of services the app asked to start. waitFor repeats that drain
 * together with the main looper until a condition holds, while find and actions read what has been
 * collected so far.
 */
package com.vallanor.bestnasheed2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the platform's part in the tests: starts each service that the app starts, and collects
 * the local broadcasts of the given actions.
 */
class Platform {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so iterating in find and actions does not throw if a broadcast is appended at
     * the same moment.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Pre-incremented, so the first start gets id 1 and each later start in the same Platform gets
     * the next id.
     */
    private int startId;

    Platform(String... actions) {
        // The broadcast manager is a process singleton: drop the one of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it contains every category the intent carries, so this admits
        // broadcasts tagged DEFAULT as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    <S extends Service> S start(Class<S> serviceClass, Intent intent) {
        // The started service instance is returned so the caller can inspect its fields.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId).get();
    }

    void runStartedServices() throws Exception {
        // Loops until the queue is empty, so services started by a service started here are also
        // run. Each queued intent must name a component or getComponent returns null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            start(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
        }
    }

    /** Runs started services and the main looper until done holds, for at most ten seconds. */
    void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any work, so a condition that already holds returns at
        // once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; received " + actions());
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives background threads time to post results before the next pass.
            Thread.sleep(10);
        }
    }

    Intent waitForBroadcast(String action) throws Exception {
        // find returns the first match in arrival order, so an older broadcast of the same action
        // wins unless received was cleared.
        waitFor(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent i : received) if (i.getAction().equals(action)) return i;
        return null;
    }

    List<String> actions() {
        // A snapshot of action names, used in the timeout message.
        List<String> actions = new CopyOnWriteArrayList<>();
        for (Intent i : received) actions.add(i.getAction());
        return actions;
    }
}
