package com.dalbetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fragments.BaseDialogFragment;
import pages.home.HomeFragment;
import standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would: the main looper runs on its own thread (the pages repost work on
 * every turn, so Robolectric's idle would never end), the device clock follows real time, and each
 * check runs on the main thread.
 */
public final class App {
    /** The activity whose window is drawn while waiting, as a device draws its frames. */
    public static MainActivity activity;
    public static ActivityController<MainActivity> controller;
    private static Bitmap frame;

    /**
     * Runs the call on the main thread and returns its result. Its exceptions and a timeout both
     * become AssertionError.
     */
    public static <T> T main(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Handler handler = new Handler(Looper.getMainLooper());
        // Already on the main thread, so the task runs inline. Posting it and waiting would block
        // forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
        try {
            // Device time goes on while the test waits, as delayed work on the main thread needs.
            // An empty message at the front wakes the looper: the main queue, kept from test to
            // test, may no longer hear of clock changes while it waits for a delayed message.
            for (long waited = 0; waited < 120000; waited += 50) {
                handler.postAtFrontOfQueue(() -> { });
                try {
                    // Each round waits 50 ms of real time, then moves device time on by 50 ms.
                    // 2400 rounds make the two-minute limit.
                    return task.get(50, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                }
            }
            throw new java.util.concurrent.TimeoutException();
        } catch (java.util.concurrent.TimeoutException e) {
            // The error carries the main thread's stack, to show where it is stuck.
            StringBuilder stack = new StringBuilder("the main thread is held up at:");
            for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
                stack.append("\n    ").append(frame);
            }
            throw new AssertionError(stack.toString(), e);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable action) {
        main(() -> {
            action.run();
            return null;
        });
    }

    /** Waits up to timeoutMs for the condition, checked on the main thread, as device time passes. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        // Real milliseconds from nanoTime, which the device clock advanced below does not affect.
        // The timeout is measured in real time.
        long start = System.nanoTime() / 1000000, last = start;
        while (!main(() -> {
            // A frame is drawn before each check, so conditions on pager animations can come true.
            drawFrame();
            return condition.getAsBoolean();
        })) {
            long now = System.nanoTime() / 1000000;
            if (now - start > timeoutMs) {
                throw new AssertionError("timed out waiting for " + what + (activity == null ? ""
                        : main(() -> " on " + page(activity) + " showing " + texts(activity.getWindow().getDecorView()))));
            }
            // Device time advances by the real time since the last check, and by at least 1 ms so
            // it always moves. For example, checks 12 ms apart advance it 12 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity with the device clock set to the real date (read outside the sandbox's clock). */
    public static ActivityController<MainActivity> launch() {
        RuntimeMXBean vm = ManagementFactory.getRuntimeMXBean();
        // Start time plus uptime is the real time now, and the difference is how far the device
        // clock lags it. The clock only moves forward, so a device clock that is ahead stays as it
        // is.
        long behind = vm.getStartTime() + vm.getUptime() - main(System::currentTimeMillis);
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
        controller = main(() -> Robolectric.buildActivity(MainActivity.class).setup());
        activity = controller.get();
        return controller;
    }

    /**
     * A configuration change: the steps of Robolectric's recreate(), less its wait for the looper to
     * go idle, which never comes here.
     */
    public static MainActivity recreate() {
        controller = main(() -> {
            MainActivity old = controller.get();
            // Makes isChangingConfigurations true during teardown, as on a real configuration
            // change, so retained fragments survive.
            ReflectionHelpers.setField(Activity.class, old, "mChangingConfigurations", true);
            controller.pause().stop();
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            // Taken before destroy, which tears down what it returns.
            Object retained = ReflectionHelpers.callInstanceMethod(Activity.class, old, "retainNonConfigurationInstances");
            Configuration config = old.getResources().getConfiguration();
            controller.destroy();
            // A new MainActivity that gets the old intent, then the saved state, retained objects
            // and configuration of the old one.
            ActivityController<MainActivity> next = ReflectionHelpers.callConstructor(ActivityController.class,
                    ReflectionHelpers.ClassParameter.from(Activity.class, new MainActivity()),
                    ReflectionHelpers.ClassParameter.from(Intent.class, old.getIntent()));
            ReflectionHelpers.callInstanceMethod(next, "attach", ReflectionHelpers.ClassParameter.from(Bundle.class, state),
                    ReflectionHelpers.ClassParameter.from(Object.class, retained),
                    ReflectionHelpers.ClassParameter.from(Configuration.class, config));
            // The lifecycle order a recreated activity goes through.
            return next.create(state).start().restoreInstanceState(state).postCreate(state).resume().postResume().visible();
        });
        activity = controller.get();
        return activity;
    }

    /** Draws the window once; the pager's page changes are animated by these frames. */
    private static void drawFrame() {
        View decor = activity != null && !activity.isDestroyed() ? activity.getWindow().getDecorView() : null;
        // A width of 0 means no layout yet, so there is nothing to draw.
        if (decor != null && decor.getWidth() > 0) {
            // The bitmap is reused and reallocated only when the window size changes.
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
    }

    public static Fragment page(MainActivity activity) {
        return activity.getFragment(activity.pagerAdapter.getPagePosition(activity.pager.getCurrentItem()));
    }

    public static void awaitPage(MainActivity activity, Class<?> type, long timeoutMs) {
        // The page is there once the pager has come to rest on it.
        await(type.getSimpleName(), () -> type.isInstance(page(activity)) && page(activity).getView() != null
                && activity.pager.getScrollX() == page(activity).getView().getLeft(), timeoutMs);
    }

    /** Starts the app and waits on Home, letting the launch message's ten seconds pass at once. */
    public static MainActivity startAtHome() {
        MainActivity activity = launch().get();
        // Waits up to 30 s of real time for locationSearch to be set.
        await("the launch message", () -> activity.taskFragment.locationSearch != null, 30000);
        skipAlertTime();
        awaitPage(activity, HomeFragment.class, 30000);
        return activity;
    }

    /** Ticks a filter option the way Apply in the filter dialog stores it, before the app starts. */
    public static void preselect(String option) {
        // Uses commit rather than apply, so the value is stored before the app reads it. For
        // example, "fleet" is stored under the key filterKeyfleet.
        RuntimeEnvironment.getApplication().getSharedPreferences("filtersharedprefs", 0).edit()
                .putBoolean("filterKey" + option, true).commit();
    }

    /** A view of the current page. */
    public static View find(MainActivity activity, int id) {
        // Searches the current page only. The result is null when the id is not in that page.
        return main(() -> page(activity).getView().findViewById(id));
    }

    /** Waits for the current page to show a dialog of the given type. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T awaitDialog(MainActivity activity, Class<T> type) {
        // Dialogs here are held by a BaseDialogFragment page, so both the page and its dialog type
        // are checked.
        await(type.getSimpleName(), () -> page(activity) instanceof BaseDialogFragment
                && type.isInstance(((BaseDialogFragment) page(activity)).dialog), 20000);
        return (T) main(() -> ((BaseDialogFragment) page(activity)).dialog);
    }

    /** Opens the menu from the current page's logo and picks an entry. */
    public static void menu(MainActivity activity, int logo, int entry) {
        click(find(activity, logo));
        Dialog menu = awaitDialog(activity, app.dialog.MenuDialog.class);
        click(main(() -> menu.findViewById(entry)));
    }

    /** A finger's tap: down and up on the view's middle. */
    public static void tap(View view) {
        run(() -> {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The middle of the view in window coordinates, dispatched from the root as input
            // would be.
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            View root = view.getRootView();
            // A touch puts the window in touch mode first, as the device's input stage does.
            ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "ensureTouchModeLocally",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            // Robolectric's activity answers getCurrentFocus from a field: keep it the window's focus.
            Shadows.shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // Up comes 50 ms after down at the same point, which makes a tap, not a long press.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        });
        View root = main(view::getRootView);
        // Waits for the layout the tap requested before the next step.
        await("the layout", () -> !root.isLayoutRequested(), 10000);
    }

    /** The stand-in server's log of requests. */
    public static List<String> requests() {
        try {
            return StandInServer.start().requests;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row of a list that shows the given text. */
    public static View row(ViewGroup list, String text) {
        return main(() -> {
            // Only direct children are searched, so a recycling list finds only the rows it has
            // laid out.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            throw new AssertionError("no row shows " + text + " in " + texts(list));
        });
    }

    public static String message(Dialog dialog) {
        return main(() -> ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Lets the launch alert's ten seconds pass at once. */
    public static void skipAlertTime() {
        // 11 s, one second past the ten.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
    }

    /** Clicks the view, then lets the window lay out again, as before a user's next touch. */
    public static void click(View view) {
        View root = main(() -> {
            view.performClick();
            return view.getRootView();
        });
        // A click that closes a dialog detaches its root, which also ends the wait.
        await("the layout", () -> !root.isAttachedToWindow() || !root.isLayoutRequested(), 10000);
    }

    /** The texts the user sees in the window (views on screen only). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is hidden or fully clipped is skipped along with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(View root, File file) throws Exception {
        // The root must be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
