package com.zenvilia.slrcardboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// The start: runs the launcher under Robolectric, which stands for Android here, playing the user and the system.
// mvn -q test -Dtest=LauncherRun -Dslr.server=http://localhost:PORT [-Dpress=Install,Open] [-Dgrant=false] [-Dinstalled=APK]
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    boolean grant;
    volatile boolean closed;
    String screen = "";
    List<Intent> started = new ArrayList<>();
    SecurityManager oldSecurity;
    static final int[] BUTTONS = {R.id.buttonRetry, R.id.buttonInstall, R.id.buttonOpen, R.id.buttonClose};

    @Test
    public void run() throws Exception {
        List<String> press = new ArrayList<>(Arrays.asList(System.getProperty("press", "").split(",")));
        if (System.getProperty("installed") != null)
            install(System.getProperty("installed"));
        start(!"false".equals(System.getProperty("grant")));
        try {
            // Runs until the launcher closes, or its screen stays the same for 10 seconds
            long quiet = System.currentTimeMillis();
            while (!closed && System.currentTimeMillis() - quiet < 10000) {
                String last = screen;
                step();
                if (!press.isEmpty() && click(press.get(0)))
                    press.remove(0);
                if (!screen.equals(last))
                    quiet = System.currentTimeMillis();
                Thread.sleep(20);
            }
            step();
            if (closed)
                System.out.println("Launcher closed");
        } finally {
            finish();
        }
    }

    void start(boolean grant) {
        this.grant = grant;
        // The launcher closes itself with System.exit: trapped
        oldSecurity = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                closed = true;
                // The launcher's thread ends with the process: it stops here until the run ends
                try {
                    if (Looper.myLooper() != Looper.getMainLooper())
                        Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException ex) {
                }
                throw new SecurityException("Launcher closed");
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void finish() throws Exception {
        System.setSecurityManager(oldSecurity);
        Thread thread = activity == null ? null : activity.runThread;
        if (thread != null) {
            thread.interrupt();
            thread.join(5000);
        }
    }

    // Runs the launcher until the screen shows the text
    String until(String text) throws Exception {
        until(() -> screen.contains(text));
        return screen;
    }

    void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Not reached; the screen: " + screen);
            step();
        }
    }

    // Lets the launcher run, prints its screen when it changes and plays the user's and the system's parts
    void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (grant && shadowOf(activity).getLastRequestedPermission() != null)
            shadowOf(activity.getApplication()).grantPermissions(MainActivity.PERMISSIONS_STORAGE);

        String now = "";
        for (int id : new int[]{R.id.launcherTitle, R.id.textStep, R.id.textInfo, R.id.textError, R.id.textDownload})
            if (activity.findViewById(id).isShown())
                now += ((TextView) activity.findViewById(id)).getText() + " | ";
        for (int id : BUTTONS)
            if (activity.findViewById(id).isShown())
                now += "[" + ((TextView) activity.findViewById(id)).getText() + "] ";
        if (!now.equals(screen))
            System.out.println(screen = now);

        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                // The installer's screen covers the launcher while it installs
                controller.pause();
                install(intent.getData().getPath());
                controller.resume();
            } else if (intent.getComponent() != null) {
                started.add(intent);
                System.out.println("Started " + intent.getComponent().getPackageName() + " " + intent.getExtras());
            }
        }
    }

    // Presses the shown button with that label
    boolean click(String label) {
        for (int id : BUTTONS) {
            TextView button = activity.findViewById(id);
            if (button.isShown() && button.getText().toString().equals(label)) {
                System.out.println("Pressed " + label);
                try {
                    button.performClick();
                } catch (RuntimeException ex) {
                    if (!closed)
                        throw ex;
                }
                return true;
            }
        }
        return false;
    }

    // The system installer: installs the package with its launch activity
    void install(String apk) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
        ShadowPackageManager system = shadowOf(pm);
        system.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        system.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        system.addIntentFilterForActivity(main, filter);
        System.out.println("Installed " + info.packageName + " version " + info.versionCode);
    }
}
