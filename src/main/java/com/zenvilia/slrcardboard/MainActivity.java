package com.zenvilia.slrcardboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public class MainActivity extends Activity implements Runnable {

    String logApplicationName = "SLR Launcher";

    // Storage Permissions variables
    static final int REQUEST_EXTERNAL_STORAGE = 1;
    static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Persistent variables
    Network network;
    Settings settings;
    String CID;
    Thread runThread;
    File installApk;

    // State Variables
    Boolean visible = true;
    Boolean waitResume = false;
    Boolean debugUrls = false;

    // Checks whether the file storage permission is granted
    Boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermission() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    // Get cid of user
    String getCID() {
        String res = null;
        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            res = prefs.getString("CID", null);
            if (res != null) {
                Log.d("CID from parameters", res);
            } else {

                res = "";

                String launcherPrefix = settings.LauncherAPKPrefix.toLowerCase();
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File last = null;
                for (File f : dir.listFiles()) {
                    String fileName = f.getName().toLowerCase();
                    if (fileName.startsWith(launcherPrefix) &&
                            fileName.endsWith(".apk") &&
                            fileName.length() > launcherPrefix.length() + ".apk".length()) {
                        if (last == null || last.lastModified() < f.lastModified())
                            last = f;
                    }
                }

                // CID is the part of the newest file name between the prefix and the first space
                if (last != null)
                    res = last.getName().substring(launcherPrefix.length(), last.getName().length() - ".apk".length()).split(" ")[0];

                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("CID", res);
                ed.commit();
                Log.d("CID from folder", res);
            }
        } catch (Exception ex) {
            Log.d("CID get error", ex.toString());
            res = null;
        }
        return res;
    }

    // Overridden Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize Network
        network = new Network(this);

        // Get Settings
        try {
            settings = Settings.GetSettings(getPackageName());
        } catch (Exception ex) {
            closeApplication();
            return;
        }

        // Change Urls
        if (debugUrls) {
            settings.LauncherVersionURL = settings.LauncherVersionURL.replace("/launcher", "/test/launcher");
            settings.ApplicationVersionURL = settings.ApplicationVersionURL.replace("/launcher", "/test/launcher");
        }
        Log.d("URL1", settings.LauncherVersionURL);
        Log.d("URL2", settings.ApplicationVersionURL);

        // Set launcher title
        TextView titleView = findViewById(R.id.launcherTitle);
        titleView.setText(settings.LauncherTitle);

        // Start process
        startThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        waitResume = false;
    }

    // Forced application closing
    void closeApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    void startThread() {
        hideInfoText();
        hideError();
        hideButtons();
        setDownloadProgressVisible(false);

        try {
            if (runThread != null && runThread.isAlive()) {
                runThread.interrupt();
                runThread.join();
            }
        } catch (Exception ex) {}

        runThread = new Thread(this);
        runThread.start();
    }

    void deleteTempFile(File f) {
        try {
            if (f != null && f.exists())
                f.delete();
        } catch (Exception ex) {
            Log.e(logApplicationName, "Error deleting temp file! " + f.getName());
        }
    }

    @Override
    public void run() { // Update and launch process, runs on a background thread
        Boolean errorRetry = false,
                requestStorage = false;

        // Downloading and installing new APK file
        try {
            network.Initialize();

            // Check storage permission
            if (!checkStoragePermission()) {
                requestPermission();
                requestStorage = true;
                throw new Exception("You have to grant access to proceed.");
            }

            // Android version check
            if (Build.VERSION.SDK_INT < settings.MinimumAPILevel)
                throw new Exception("Your OS is not up to date!\n\nMinimum required version " + settings.MinimumAPIName + ".");
            errorRetry = true;

            // Step: Downloading data
            setStepText("Checking for updates...");

            // Get CID
            CID = getCID();

            // Retrieve Launcher Version Data
            VersionData vdata = network.GetVersionData(settings.LauncherVersionURL, getPackageName(), false);

            // Update launcher if newer version available
            if (vdata.VersionCode > getLauncherVersion()) {
                // Step: Downloading update
                setStepText("Downloading update...");
                network.DownloadApk(vdata, "Downloading update...", null);

                // Validate downloaded APK
                checkApkVersion(vdata);

                // Show install screen
                showInstallScreen(true, vdata, true);
                return;
            }

            // Clear temp file
            deleteTempFile(vdata.File);

            // Retrieve Application Version Data
            vdata = network.GetVersionData(settings.ApplicationVersionURL, settings.ApplicationPackageName, settings.IsOSIG);

            // Check if update required
            int ver = getApplicationVersion();
            if (ver >= vdata.VersionCode || (ver >= 0 && !network.CheckServerNotBusy())) {
                deleteTempFile(vdata.File);

                // Launch Application
                setStepText("Starting VR application...");
                launchApplication();
                closeApplication();
                return;
            }

            // Step: Requesting OSIG file from server
            setStepText("Requesting signature...");

            byte[] osig = null;
            String deviceid = null;
            OculusCredentials creds = null;
            if (settings.IsOSIG) {
                // Get DeviceId
                deviceid = getDeviceSerial();

                // Try getting osig from server
                String osigFileName = "oculussig_" + deviceid;
                try {
                    if (!network.CheckOSIGOnServer(deviceid)) {
                        // Check local osig
                        osig = findOSIG(osigFileName);
                        if (osig != null && osig.length != 256)
                            osig = null;

                        // Request osig if not found on local station
                        if (osig == null) {
                            for (int i = 1; i <= 5; i++) {
                                // Step: Downloading OSIG file
                                setStepText("Downloading OSIG file...");

                                // Wait beetween requests
                                if (i > 1)
                                    Thread.sleep(1500);

                                // Retrieve new credentials
                                creds = network.GetCredentials();
                                // And load osig file
                                try {
                                    osig = network.LoadOSIG(deviceid, osigFileName, creds);
                                } finally {
                                    hideDownloadProgress();
                                }

                                if (osig != null)
                                    break;
                            }
                        }

                        if (osig == null)
                            throw new Exception("Failed to get OSIG file!", new Exception(network.OSIGErrorMessage));
                    }
                } catch (Exception ex) {
                    setInfoText("DeviceId: " + deviceid);
                    throw ex;
                }

                // Step: Signing APK on server
                setStepText("Signing APK on server...");

                // Signing APK on server
                try {
                    setInfoText("It might take a minute or two...");
                    vdata.OSIG = osig;
                    network.DownloadApk(vdata, "Downloading APK file...", deviceid);
                    hideInfoText();
                } catch (Exception ex) {
                    setInfoText("DeviceId: " + deviceid);
                    throw ex;
                }
            } else {
                // Step: Downloading update
                setStepText("Downloading update...");
                network.DownloadApk(vdata, "Downloading update...", null);
            }

            // Check APK
            checkApkVersion(vdata);

            // Show install screen
            showInstallScreen(false, vdata, ver >= 0);
        } catch (Exception ex) {
            Log.e(logApplicationName, Network.exToString(ex));

            // Hide progress bars
            hideDownloadProgress();
            hideCircleBar();

            // Show error message
            setErrorText(Network.exToString(ex));

            // Show buttons
            if (errorRetry) {
                setStepText("Press \"Retry\" to restart...");
                setButtonsVisible(ButtonState.Retry);
            } else {
                setStepText(null);
                setButtonsVisible(ButtonState.Close);
            }

            try {
                if (requestStorage) {
                    while (!checkStoragePermission()) {
                        Thread.sleep(100);
                        System.gc();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startThread();
                        }
                    });
                }
            } catch (Exception ex2) {
            }
        } finally {
            runThread = null;
        }
    }

    void showInstallScreen(Boolean update, VersionData vdata, Boolean newVersion) throws Exception {
        // Show install screen
        hideInfoText();
        hideDownloadProgress();
        hideCircleBar();
        installApk = vdata.File;

        if (!newVersion) {
            setStepText("Press \"Install\" to start installation...");
            setInstallButtonText("Install");
            setButtonsVisible(ButtonState.Install);
        } else {
            setStepText("Press \"Update\" to start installation...");
            setInstallButtonText("Update");
            setButtonsVisible(ButtonState.Install);
        }

        // Wait for update
        if (!update) {
            while (getApplicationVersion() < vdata.VersionCode) {
                // Wait for application to show
                waitResume = true; // Used to wait until application will be visible
                while (waitResume || !visible) {
                    Thread.sleep(100);
                    System.gc();
                }
            }
            // Show open button
            setStepText("Press \"Open\" to proceed...");
            setButtonsVisible(ButtonState.Open);

            // Clean
            deleteTempFile(vdata.File);
        }
    }

    public void SetProgress(String status, double percent, double downloaded, double total) {
        // Set step message to status
        if (status != null) {
            hideInfoText();
            setStepText(status);
            setDownloadProgressVisible(true);
        }

        // Set progress
        setDownloadProgress((int) percent, String.format("%.1f / %.1f MB", downloaded, total));
    }

    // Menu Buttons
    public void onClickRetry(View view) {
        startThread();
    }
    public void onClickInstall(View view) {
        installApk(installApk);
    }
    public void onClickOpen(View view) {
        launchApplication();
        closeApplication();
    }
    public void onClickClose(View view) {
        closeApplication();
    }

    void checkApkVersion(VersionData vdata) throws Exception {
        if (vdata.File == null)
            throw new Exception("VersionData.File variable was not initialized!");

        PackageInfo info = null;
        try {
            PackageManager pm = getPackageManager();
            info = pm.getPackageArchiveInfo(vdata.File.getPath(), 0);
        } catch (Exception ex) {
            throw new Exception("Error checking version of " + vdata.File.getName() + "!", ex);
        }

        // Check package name
        if (!vdata.PackageName.equals(info.packageName))
            throw new Exception("Downloaded update has diffirent package name!");

        // Chech version code
        if (vdata.VersionCode != info.versionCode)
            throw new Exception("Downloaded update has diffirent version code!");
    }

    int getLauncherVersion() {
        return 19;
    }
    int getApplicationVersion() {
        int ver = -1;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(settings.ApplicationPackageName, 0);
            ver = pInfo.versionCode;
        } catch (Exception ex) {
        }
        return ver;
    }

    String getDeviceSerial() throws Exception {
        try {
            // Read serial number from system properties
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method method = sp.getMethod("get", String.class);
            String val = (String)method.invoke(sp, "ro.serialno");
            if (val == null || val.length() == 0)
                val = Build.SERIAL;
            if (val == null || val.length() == 0)
                throw new Exception("System returned no serial number!");
            return val;
        } catch (Exception ex) {
            throw new Exception("Error getting DeviceId!", ex);
        }
    }

    /* Install APK file */
    void installApk(File file) {
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(installIntent);
            }
        });
    }

    // Launch Application
    Boolean launchApplication() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(settings.ApplicationPackageName);
        if (launchIntent == null)
            return false;
        if (settings.ProjectId >= 0)
            launchIntent.putExtra("ProjectId", settings.ProjectId);
        if (!TextUtils.isEmpty(CID))
            launchIntent.putExtra("CID", CID);
        startActivity(launchIntent);
        return true;
    }

    // UI functions
    enum ButtonState {Retry, Install, Open, Close, None}

    void setInfoText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView info = findViewById(R.id.textInfo);
                info.setText(text);
            }
        });
        setVisible(findViewById(R.id.textInfo), true);
    }

    void hideInfoText() {
        setVisible(findViewById(R.id.textInfo), false);
    }

    void setStepText(String text) {
        final String step = text == null ? "" : text;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView data = findViewById(R.id.textStep);
                data.setText(step);
            }
        });
    }

    void setErrorText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView data = findViewById(R.id.textError);
                data.setText(text);
            }
        });
        setVisible(findViewById(R.id.textError), true);
    }

    void hideError() {
        setVisible(findViewById(R.id.textError), false);
    }

    void hideCircleBar() {
        setVisible(findViewById(R.id.progressCircle), false);
    }

    void setDownloadProgressVisible(Boolean visible) {
        setVisible(findViewById(R.id.panelDownload), visible);
        setVisible(findViewById(R.id.progressCircle), !visible);
    }

    void hideDownloadProgress() {
        setVisible(findViewById(R.id.panelDownload), false);
    }

    void setButtonsVisible(ButtonState state) {
        setActive(findViewById(R.id.buttonRetry), state == ButtonState.Retry);
        setActive(findViewById(R.id.buttonOpen), state == ButtonState.Open);
        setActive(findViewById(R.id.buttonInstall), state == ButtonState.Install);
        setActive(findViewById(R.id.buttonClose), state == ButtonState.Close);
    }

    void setInstallButtonText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button button = findViewById(R.id.buttonInstall);
                button.setText(text);
            }
        });
    }

    void hideButtons() {
        setButtonsVisible(ButtonState.None);
    }

    void setVisible(final View view, final Boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!visible)
                    view.setVisibility(View.INVISIBLE);
                else
                    view.setVisibility(View.VISIBLE);
            }
        });
    }

    void setActive(final View view, final Boolean active) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!active)
                    view.setVisibility(View.GONE);
                else
                    view.setVisibility(View.VISIBLE);
            }
        });
    }

    void setDownloadProgress(final int progress, final String text) {
        final int ps = progress > 100 ? 100 : (progress < 0 ? 0 : progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setProgress(ps);
                TextView textbar = findViewById(R.id.textDownload);
                textbar.setText(text);
            }
        });
    }

    byte[] findOSIG(String fileName) throws Exception {
        try {
            for (File f : network.DownloadPath.listFiles()) {
                if (f.getName().equals(fileName)) {
                    byte[] buffer = new byte[(int) f.length()];
                    DataInputStream stream = new DataInputStream(new FileInputStream(f));
                    stream.readFully(buffer);
                    stream.close();
                    return buffer;
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
}
