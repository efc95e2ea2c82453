package com.zenvilia.slrcardboard;

import android.os.Build;

// Launcher settings of each package that the launcher is built as
public class Settings {
    public String LauncherTitle;
    public String LauncherAPKPrefix;
    public String LauncherVersionURL;
    public String ApplicationVersionURL;
    public String ApplicationPackageName;
    public int MinimumAPILevel;
    public String MinimumAPIName;
    public boolean IsOSIG;
    public int ProjectId;

    public static Settings GetSettings(String packageName) throws Exception {
        if (!"com.zenvilia.slrcardboard".equals(packageName))
            throw new Exception("No settings for package " + packageName + "!");

        // Update server address
        String server = System.getProperty("slr.server", "http://localhost:8080");

        Settings settings = new Settings();
        settings.LauncherTitle = "SLR Cardboard";
        settings.LauncherAPKPrefix = "SLRCardboard_";
        settings.LauncherVersionURL = server + "/launcher/launcher.json";
        settings.ApplicationVersionURL = server + "/launcher/slr.json";
        settings.ApplicationPackageName = "com.zenvilia.slr";
        settings.MinimumAPILevel = Build.VERSION_CODES.KITKAT;
        settings.MinimumAPIName = "Android 4.4 KitKat";
        settings.IsOSIG = false;
        settings.ProjectId = -1;
        return settings;
    }
}
