package com.zaltefen.cyberscript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.activities.CyberFinal;
import com.zaltefen.cyberscript.activities.Login;
import com.zaltefen.cyberscript.activities.MainMenu;
import com.zaltefen.cyberscript.activities.base;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import pharmacyserver.PharmacyServer;

/**
 * Runs the app under Robolectric against the stand-in pharmacy server on the port that _URLBase names.
 * Requests run on AsyncTask's pool and post back to the paused main looper, so tests wait for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test in the JVM: started once on the port of _URLBase, then reset before
     * each test.
     */
    protected static PharmacyServer server;
    /** Requests handed to AsyncTask's pool and not yet finished, counted from the hand-over on. */
    private static final AtomicInteger requestsUnderWay = new AtomicInteger();

    @Before
    public void startServer() {
        if (server == null)
            server = PharmacyServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string._URLBase)).getPort());
        server.reset();
        // Every AsyncTask passes through here and is counted before it is queued. That way
        // finishRequests never sees zero while a task still waits for a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requestsUnderWay.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // This sits in finally so a task that throws still counts down and the wait
                    // does not time out.
                    requestsUnderWay.decrementAndGet();
                }
            });
        });
        // As in a new process: no settings loaded and no user cached from an earlier test.
        base.params = new Parameters();
        base.user = null;
        AccountMgr.currentUser = null;
        AccountMgr.updatePending = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS);
    }

    /** Lets the requests still under way finish inside the test that sent them, not in the next one. */
    @After
    public void finishRequests() {
        // Both checks are needed, because a finished task may have posted its result to the main
        // looper, and that result must run too.
        waitUntil("the requests under way", () -> requestsUnderWay.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // This uses wall-clock time, not Robolectric's clock, because requests run on real threads
        // against a real server.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // Gives the pool threads time to run between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible; idle() then runs whatever
        // those posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the screen that the activity starts next and returns its intent. */
    public static Intent waitForStart(Activity from) {
        waitUntil("the screen after " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second call returns the one after it.
        return nextStarted(from);
    }

    /** Opens the screen that the activity starts next, which must be of the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = waitForStart(from);
        // An intent without an explicit component fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    public static Dialog waitForDialog() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app, accepts the disclaimer and returns the login screen. */
    public static Login startApp() {
        CyberFinal start = launch(CyberFinal.class, null);
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        return follow(start, Login.class);
    }

    /** Signs in through the login screen and returns the main menu. */
    public static MainMenu signIn(String username, String password) {
        Login login = startApp();
        ((TextView) login.findViewById(R.id.UsernamePrompt)).setText(username);
        ((TextView) login.findViewById(R.id.LoginPrompt)).setText(password);
        click(login.findViewById(R.id.loginBtn));
        return follow(login, MainMenu.class);
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        // Invisible and gone subtrees are skipped whole, and empty texts are dropped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
