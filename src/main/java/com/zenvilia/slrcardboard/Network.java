package com.zenvilia.slrcardboard;

import android.os.Environment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Talks to the update server and the OSIG generator
public class Network {

    MainActivity activity;
    public File DownloadPath;
    public String OSIGErrorMessage;

    public Network(MainActivity activity) {
        this.activity = activity;
    }

    public void Initialize() {
        DownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadPath.mkdirs();
    }

    // Messages of an exception and of each of its causes
    public static String exToString(Throwable ex) {
        StringBuilder res = new StringBuilder();
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (res.length() > 0)
                res.append("\n");
            res.append(t.getMessage() != null ? t.getMessage() : t.toString());
        }
        return res.toString();
    }

    // Address on the server, relative to the application's version file
    URL serverURL(String path) throws Exception {
        return new URL(new URL(activity.settings.ApplicationVersionURL), path);
    }

    // Sends a request, a POST where there is a body
    HttpURLConnection connect(URL url, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(15000);
        if (body != null) {
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
        }
        return con;
    }

    // The answer's body, where the server answered OK
    InputStream answer(HttpURLConnection con) throws Exception {
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            InputStream err = con.getErrorStream();
            throw new Exception("Server error " + con.getResponseCode() + " at " + con.getURL() + "!" +
                    (err == null ? "" : "\n" + new String(readAll(err), "UTF-8")));
        }
        return con.getInputStream();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            res.write(buffer, 0, n);
        in.close();
        return res.toByteArray();
    }

    JSONObject getJson(URL url) throws Exception {
        String text = new String(readAll(answer(connect(url, null))), "UTF-8");
        try {
            return new JSONObject(text);
        } catch (Exception ex) {
            throw new Exception("Bad answer from " + url + "!", ex);
        }
    }

    static final double MB = 1048576.0;

    // Downloads into a file, reporting the progress
    void download(URL url, byte[] body, File file, String status) throws Exception {
        HttpURLConnection con = connect(url, body);
        InputStream in = answer(con);
        long length = con.getContentLength();
        activity.SetProgress(status, 0, 0, length / MB);

        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[65536];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                activity.SetProgress(null, 100.0 * done / length, done / MB, length / MB);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    public VersionData GetVersionData(String url, String packageName, boolean isOSIG) throws Exception {
        URL versionURL = new URL(url);
        JSONObject json = getJson(versionURL);

        VersionData vdata = new VersionData();
        vdata.PackageName = packageName;
        try {
            vdata.VersionCode = json.getInt("VersionCode");
            // An OSIG application comes signed for the device
            vdata.ApkURL = new URL(versionURL, (isOSIG ? "sign/" : "") + json.getString("File"));
        } catch (Exception ex) {
            throw new Exception("Bad version file " + url + "!", ex);
        }
        return vdata;
    }

    public void DownloadApk(VersionData vdata, String status, String deviceid) throws Exception {
        URL url = vdata.ApkURL;
        byte[] body = null;
        if (deviceid != null) {
            // Server signs the APK with the OSIG, or with the one it holds
            url = new URL(url + "?deviceid=" + URLEncoder.encode(deviceid, "UTF-8"));
            body = vdata.OSIG == null ? new byte[0] : vdata.OSIG;
        }
        vdata.File = new File(DownloadPath, new File(vdata.ApkURL.getPath()).getName());
        download(url, body, vdata.File, status);
    }

    public boolean CheckServerNotBusy() throws Exception {
        return !getJson(serverURL("status")).getBoolean("Busy");
    }

    public boolean CheckOSIGOnServer(String deviceid) throws Exception {
        HttpURLConnection con = connect(serverURL("osig/" + URLEncoder.encode(deviceid, "UTF-8")), null);
        if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            return false;
        answer(con).close();
        return true;
    }

    public OculusCredentials GetCredentials() throws Exception {
        JSONObject json = getJson(serverURL("credentials"));
        OculusCredentials creds = new OculusCredentials();
        creds.Login = json.getString("Login");
        creds.Password = json.getString("Password");
        return creds;
    }

    // Gets the OSIG from the OSIG generator and saves it; null on failure
    public byte[] LoadOSIG(String deviceid, String fileName, OculusCredentials creds) {
        try {
            String form = "login=" + URLEncoder.encode(creds.Login, "UTF-8") +
                    "&password=" + URLEncoder.encode(creds.Password, "UTF-8") +
                    "&deviceid=" + URLEncoder.encode(deviceid, "UTF-8");
            download(serverURL("/oculus/osig"), form.getBytes("UTF-8"), new File(DownloadPath, fileName), "Downloading OSIG file...");
            return activity.findOSIG(fileName);
        } catch (Exception ex) {
            OSIGErrorMessage = exToString(ex);
            return null;
        }
    }
}
