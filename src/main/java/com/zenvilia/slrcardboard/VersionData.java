package com.zenvilia.slrcardboard;

import java.io.File;
import java.net.URL;

// What the server's version file says of an APK, and the APK once downloaded
public class VersionData {
    public String PackageName;
    public int VersionCode;
    public URL ApkURL;
    public File File;
    public byte[] OSIG;
}
