/*
 * Stands in for the system under Robolectric: builds the activities and services the app starts,
 * keeps them on a back stack and passes results back. launch and push put an entry on the stack.
 * After each looper step, pump drains the intents the app started and builds entries or services
 * for them. It also tears down finishing activities, delivers their results and resumes the one
 * below, repeating until a pass changes nothing. settle and until mix looper steps with short real
 * sleeps, so network threads can post their replies to the main looper.
 */
package com.baidu.bdg.rehab.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start: creates the activities and services that the app
 * starts, keeps the back stack, hands results back, lets the main looper and the network threads run.
 */
public class Host {
    /** One activity on the back stack. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * The activity on top when this one started; it receives this one's result.
         */
        Entry parent;
        Intent intent;
        /**
         * Launched entries get -1; only entries with a code of 0 or more hand back a result.
         */
        int requestCode;
    }

    private final List<Entry> stack = new ArrayList<>();
    /**
     * Services the app started, in start order; tests call into them directly.
     */
    public final List<Service> services = new ArrayList<>();
    /** Intents that no activity of the app answers (installer, camera, browser ...). */
    public final List<Intent> outside = new ArrayList<>();

    public void launch(Class<? extends Activity> activity, Intent intent) {
        Entry entry = new Entry();
        // setClass points the intent at the given activity so resolve can find it; the caller's
        // intent is changed as well.
        entry.intent = intent.setClass(RuntimeEnvironment.getApplication(), activity);
        entry.requestCode = -1;
        push(entry);
        settle();
    }

    public Activity top() {
        // Null when the stack is empty, for example once the app has finished every activity.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The newest activity of that class on the stack, or null. */
    public <T extends Activity> T find(Class<T> activity) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (activity.isInstance(stack.get(i).controller.get())) {
                return activity.cast(stack.get(i).controller.get());
            }
        }
        return null;
    }

    /** Runs the looper a little, starting and finishing what the app asked for. */
    public void step(long millis) {
        // Runs main looper tasks due within the given virtual time, then starts and ends whatever
        // those tasks asked for.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        pump();
    }

    /** Lets the app run until nothing more comes within a short while. */
    public void settle() {
        // Ten rounds of 100 ms looper time and 30 ms real sleep: about one second for the app and
        // at least 300 ms for its threads.
        for (int i = 0; i < 10; i++) {
            step(100);
            sleep(30);
        }
    }

    /** Runs until the condition holds, or fails after the timeout. */
    public void until(String what, BooleanSupplier condition) {
        // Thirty seconds of wall time, since background replies arrive in real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            step(50);
            sleep(10);
        }
        // Settles after success, so work set off by the change also finishes.
        settle();
    }

    /** Runs until an activity of that class is on top and returns it. */
    public <T extends Activity> T until(Class<T> activity) {
        until(activity.getSimpleName(), () -> activity.isInstance(top()));
        return activity.cast(top());
    }

    /** Makes the top activity again from its saved state, as a rotation does. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** Presses back on the top activity. */
    public void back() {
        // pump notices the finishing activity during settle, then pops it and resumes the one
        // below.
        top().onBackPressed();
        settle();
    }

    private void pump() {
        boolean changed = true;
        // Repeats while a pass changed something, since a new or resumed activity may start or
        // finish others.
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                Class<?> type = resolve(started.intent);
                // Intents with no component, or naming no activity class, go to outside for tests
                // to inspect.
                if (type == null || !Activity.class.isAssignableFrom(type)) {
                    outside.add(started.intent);
                    continue;
                }
                Entry entry = new Entry();
                entry.intent = started.intent;
                entry.requestCode = started.requestCode;
                entry.parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                push(entry);
                changed = true;
            }
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> type = resolve(service);
                if (type != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceType = (Class<? extends Service>) type;
                    // Each service is created, then started with flags 0 and a start id one above
                    // the count so far: 1, 2 and so on. Services that do not resolve are dropped.
                    services.add(Robolectric.buildService(serviceType, service).create().startCommand(0, services.size() + 1).get());
                }
            }
            // Walks from the top down, so removing at i leaves the rest of the walk untouched.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.controller.get().isFinishing()) {
                    // Noted before removal: only a finished top activity resumes the one below it.
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    entry.controller.pause().stop().destroy();
                    Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                    // A result goes only to a parent still on the stack, and only when one was
                    // asked for.
                    if (entry.requestCode >= 0 && entry.parent != null && stack.contains(entry.parent)) {
                        ShadowActivity child = shadowOf(entry.controller.get());
                        shadowOf(entry.parent.controller.get()).receiveResult(entry.intent, child.getResultCode(), child.getResultIntent());
                    }
                    if (wasTop && below != null) {
                        below.controller.restart().resume();
                    }
                    changed = true;
                }
            }
            // Runs what the lifecycle calls posted before the next pass.
            ShadowLooper.idleMainLooper();
        }
    }

    private void push(Entry entry) {
        if (!stack.isEmpty()) {
            // The old top is paused and stopped first, as when a new screen covers it.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) resolve(entry.intent);
        entry.controller = Robolectric.buildActivity(type, entry.intent);
        // Added before setup, so top() already returns the new activity while it is created and
        // resumed.
        stack.add(entry);
        entry.controller.setup();
    }

    private static Class<?> resolve(Intent intent) {
        // Implicit intents resolve to null, as do class names not found.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
