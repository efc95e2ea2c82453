package com.zenvilia.slrcardboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

// The launcher's jobs against the server stand-in (stubs/UpdateServer.java) on a free port of this machine
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    int port;
    File folder;
    LauncherRun run = new LauncherRun();

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        port = freePort();
        Class.forName("UpdateServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{"" + port, folder.getPath()});
        System.setProperty("slr.server", "http://localhost:" + port);
        Files.writeString(new File(folder, "accounts").toPath(), "tester secret\n");
        publish("launcher", 19, "com.zenvilia.slrcardboard", 19);
        publish("slr", 2, "com.zenvilia.slr", 2);
    }

    @After
    public void tearDown() throws Exception {
        run.finish();
    }

    // A version file and its APK, which aapt packages from a manifest
    File publish(String name, int version, String packageName, int apkVersion) throws Exception {
        File dir = new File(folder, "launcher");
        dir.mkdirs();
        Files.writeString(new File(dir, name + ".json").toPath(), "{\"VersionCode\": " + version + ", \"File\": \"" + name + ".apk\"}");
        File manifest = new File(folder, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + apkVersion + "\"/>");
        File apk = new File(dir, name + ".apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        return apk;
    }

    File download(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return new File(dir, name);
    }

    // Starts without the storage permission, so that the settings can change before it is granted
    void startOSIG() throws Exception {
        run.start(false);
        run.until("You have to grant access to proceed.");
        run.activity.settings.IsOSIG = true;
        run.grant = true;
    }

    @Test
    public void startShowsTitleOfOwnPackage() throws Exception {
        run.start(false);
        assertTrue(run.until("[Close]").startsWith("SLR Cardboard | "));
        assertThrows(Exception.class, () -> Settings.GetSettings("com.example.other"));
    }

    @Test
    public void asksStoragePermissionThenChecksOs() throws Exception {
        run.start(false);
        run.until("You have to grant access to proceed. | [Close]");
        run.activity.settings.MinimumAPILevel = 99;
        run.activity.settings.MinimumAPIName = "Android 99";
        run.grant = true;
        run.until("Minimum required version Android 99. | [Close]");
        run.click("Close");
        assertTrue(run.closed);
    }

    @Test
    public void startsInstalledApplicationWithCidOfNewestLauncherApk() throws Exception {
        run.install(publish("slr", 2, "com.zenvilia.slr", 2).getPath());
        download("SLRCardboard_old.apk").createNewFile();
        download("SLRCardboard_old.apk").setLastModified(1000);
        download("SLRCardboard_abc123 (1).apk").createNewFile();
        run.start(true);
        run.until("Starting VR application...");
        run.until(() -> run.closed);
        run.step();
        Intent started = run.started.get(0);
        assertEquals("com.zenvilia.slr", started.getComponent().getPackageName());
        assertEquals("abc123", started.getStringExtra("CID"));
        assertEquals("abc123", run.activity.getPreferences(Context.MODE_PRIVATE).getString("CID", null));
    }

    @Test
    public void startsOlderApplicationWhileServerBusy() throws Exception {
        run.install(publish("slr", 1, "com.zenvilia.slr", 1).getPath());
        publish("slr", 2, "com.zenvilia.slr", 2);
        new File(folder, "busy").createNewFile();
        run.start(true);
        run.until(() -> run.closed);
        run.step();
        assertEquals(1, run.started.size());
    }

    @Test
    public void updatesLauncher() throws Exception {
        publish("launcher", 20, "com.zenvilia.slrcardboard", 20);
        run.start(true);
        run.until("Press \"Update\" to start installation... | [Update]");
        run.click("Update");
        run.step();
        assertEquals(20, RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.zenvilia.slrcardboard", 0).versionCode);
    }

    @Test
    public void installsAndOpensApplication() throws Exception {
        run.start(true);
        run.until("Press \"Install\" to start installation... | [Install]");
        // It sleeps until the launcher shows again, not asking the system on and on
        run.until(() -> run.activity.runThread.getState() == Thread.State.TIMED_WAITING);
        run.click("Install");
        run.until("Press \"Open\" to proceed... | [Open]");
        assertFalse(download("slr.apk").exists());
        run.click("Open");
        run.step();
        assertTrue(run.closed);
        assertEquals("com.zenvilia.slr", run.started.get(0).getComponent().getPackageName());
    }

    @Test
    public void signsApplicationWithGeneratedOsigInsteadOfWrongSizedLocalOne() throws Exception {
        Files.write(download("oculussig_unknown").toPath(), new byte[255]);
        startOSIG();
        run.until("[Install]");
        run.click("Install");
        run.until("[Open]");
        byte[] osig = Files.readAllBytes(download("oculussig_unknown").toPath());
        assertEquals(256, osig.length);
        assertArrayEquals(osig, Files.readAllBytes(new File(folder, "launcher/osig/unknown").toPath()));
    }

    @Test
    public void signsApplicationWithLocalOsig() throws Exception {
        byte[] osig = new byte[256];
        osig[0] = 7;
        Files.write(download("oculussig_unknown").toPath(), osig);
        startOSIG();
        run.until("[Install]");
        assertArrayEquals(osig, Files.readAllBytes(new File(folder, "launcher/osig/unknown").toPath()));
        run.click("Install");
        run.until("[Open]");
    }

    @Test
    public void osigFailsAfterFiveTries() throws Exception {
        download("oculussig_unknown").mkdir();
        startOSIG();
        String screen = run.until("[Retry]");
        assertTrue(screen, screen.contains("DeviceId: unknown | Failed to get OSIG file!\n"));
    }

    @Test
    public void osigGeneratorRefusesUnknownAccount() throws Exception {
        run.start(false);
        run.until("[Close]");
        OculusCredentials creds = new OculusCredentials();
        creds.Login = "nobody";
        creds.Password = "secret";
        assertNull(run.activity.network.LoadOSIG("unknown", "oculussig_unknown", creds));
        assertTrue(run.activity.network.OSIGErrorMessage, run.activity.network.OSIGErrorMessage.contains("Unknown account nobody!"));
    }

    @Test
    public void exToStringJoinsCauses() {
        assertEquals("outer\ninner", Network.exToString(new Exception("outer", new Exception("inner"))));
    }

    @Test
    public void errorsOfferRetry() throws Exception {
        Files.writeString(new File(folder, "launcher/slr.json").toPath(), "not json");
        run.start(true);
        run.until("Bad answer from http://localhost:" + port + "/launcher/slr.json!");
        publish("slr", 2, "com.example.other", 2);
        run.click("Retry");
        run.until("Downloaded update has diffirent package name! | [Retry]");
        publish("slr", 2, "com.zenvilia.slr", 3);
        run.click("Retry");
        run.until("Downloaded update has diffirent version code! | [Retry]");
        run.activity.settings.LauncherVersionURL = "http://localhost:" + freePort() + "/launcher/launcher.json";
        run.click("Retry");
        run.until("Connection refused | [Retry]");
    }
}
