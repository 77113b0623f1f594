package com.valtelin.jp.gum.common.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's shared library class GumApplication (the app's Application), which links
 * the app to the toothbrush attachment over Bluetooth, streams its readings and updates its
 * firmware. The attachment is a plain device stand-in (GPAttachment). Bluetooth itself is the
 * device's BluetoothAdapter; the rest is set as the attachment's user would, in the default shared
 * preferences (any value type; read as text):
 * <ul>
 * <li>gp_attachment_paired: the paired attachment's name; unset or empty: none is paired.</li>
 * <li>gp_attachment_link_fails: true when the paired attachment cannot be linked (off, away).</li>
 * <li>gp_attachment_battery: its battery level in percent (default 80).</li>
 * <li>gp_attachment_firmware: the firmware version on it (default 1.0); an update writes it.</li>
 * <li>gp_firmware_server: URL (file: or a loopback http:) of the newest firmware image the
 * firmware server offers, an image being a first line "GPFW &lt;version&gt;" and then its body;
 * unset: the firmware is up to date.</li>
 * <li>gp_stroke_rate, gp_stroke_force: the simulated brushing stroke, in strokes per second
 * (default 3) and g (default 1.2; above 1 presses too hard).</li>
 * </ul>
 * Every answer comes later, posted on the main looper, as from a radio.
 */
public class GumApplication extends Application {

    public interface OnBluetoothListener {
        void onDisableBluetooth();
        void onConnectFail();
        void onConnectTimeout();
        void onConnect(GPAttachment attachment);
        void onUpdateValue(GPAttachment attachment);
        void onReConnect();
        void onFirmwareUpdate(String url, int battery);
        void didGetFirmwareUploadResult(float percent);
        void onFirmwareFail(String errorId);
    }

    public static final String PAIRED = "gp_attachment_paired";
    public static final String LINK_FAILS = "gp_attachment_link_fails";
    public static final String BATTERY = "gp_attachment_battery";
    public static final String FIRMWARE = "gp_attachment_firmware";
    public static final String FIRMWARE_SERVER = "gp_firmware_server";
    public static final String STROKE_RATE = "gp_stroke_rate";
    public static final String STROKE_FORCE = "gp_stroke_force";
    static final String FIRMWARE_FAILED = "gp_firmware_failed";

    /** onFirmwareFail ids: the file is missing, empty or unreadable; it is no firmware image. */
    public static final String FAIL_UNREADABLE = "13";
    public static final String FAIL_UNUSABLE = "14";

    static final long BLUETOOTH_MS = 200;
    static final long LINK_MS = 1000;
    static final long TIMEOUT_MS = 5000;
    static final long READING_MS = 100;
    static final long UPLOAD_STEP_MS = 100;
    static final int UPLOAD_STEPS = 10;

    private final List<OnBluetoothListener> mListeners = new CopyOnWriteArrayList<OnBluetoothListener>();
    private Handler mHandler;
    private SharedPreferences mPreferences;
    private final GPAttachment mAttachment = new GPAttachment();
    private boolean mConnecting;
    private boolean mConnected;
    private boolean mStreaming;
    private boolean mReconnect;
    private boolean mUploading;
    /** Bumped by disconnect, so a late answer of an abandoned attempt is dropped. */
    private int mAttempt;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void addBluetoothListener(OnBluetoothListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeBluetoothListener(OnBluetoothListener listener) {
        mListeners.remove(listener);
    }

    public boolean isConnect() {
        return mConnected;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public GPAttachment getGPAttachment() {
        return mAttachment;
    }

    public void setReconnect(boolean reconnect) {
        mReconnect = reconnect;
    }

    public void connect() {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        final int attempt = mAttempt;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bluetoothOn()) {
                    mConnecting = false;
                    for (OnBluetoothListener l : mListeners) l.onDisableBluetooth();
                } else if (setting(PAIRED, "").isEmpty()) {
                    // Nothing paired answers: the search runs out.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mConnecting = false;
                            for (OnBluetoothListener l : mListeners) l.onConnectTimeout();
                        }
                    }, TIMEOUT_MS);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            link(attempt);
                        }
                    }, LINK_MS);
                }
            }
        }, BLUETOOTH_MS);
    }

    private void link(final int attempt) {
        if (Boolean.parseBoolean(setting(LINK_FAILS, "false"))) {
            mConnecting = false;
            for (OnBluetoothListener l : mListeners) l.onConnectFail();
            return;
        }
        mAttachment.deviceInfo.batteryLevel = battery();
        final String server = setting(FIRMWARE_SERVER, "");
        if (server.isEmpty()) {
            connected();
            return;
        }
        // Asks the firmware server (it may be http:) away from the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String offered = offeredVersion(server);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (attempt != mAttempt) {
                            return;
                        }
                        if (offered != null && compareVersions(offered, setting(FIRMWARE, "1.0")) > 0) {
                            mConnecting = false;
                            for (OnBluetoothListener l : mListeners) l.onFirmwareUpdate(server, battery());
                        } else {
                            connected();
                        }
                    }
                });
            }
        }).start();
    }

    private void connected() {
        mConnecting = false;
        mConnected = true;
        for (OnBluetoothListener l : mListeners) l.onConnect(mAttachment);
    }

    /** Goes on connecting without the offered firmware update. */
    public void debugFirmwareConecct() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                connected();
            }
        });
    }

    public void disconnect() {
        mAttempt++;
        mHandler.removeCallbacksAndMessages(null);
        if (mUploading) {
            // An update cut off midway leaves the attachment's firmware unfinished.
            mPreferences.edit().putBoolean(FIRMWARE_FAILED, true).commit();
            mUploading = false;
        }
        mConnecting = false;
        mConnected = false;
        mStreaming = false;
    }

    public void startStreaming() {
        if (!mConnected || mStreaming) {
            return;
        }
        mStreaming = true;
        mHandler.postDelayed(mReading, READING_MS);
    }

    public void stopStreaming() {
        mStreaming = false;
        mHandler.removeCallbacks(mReading);
    }

    private final Runnable mReading = new Runnable() {
        @Override
        public void run() {
            if (!mStreaming) {
                return;
            }
            if (!linkHolds()) {
                // The link dropped.
                mConnected = false;
                mStreaming = false;
                if (mReconnect) {
                    for (OnBluetoothListener l : mListeners) l.onReConnect();
                    connect();
                } else {
                    for (OnBluetoothListener l : mListeners) l.onConnectFail();
                }
                return;
            }
            mAttachment.deviceInfo.batteryLevel = battery();
            mAttachment.takeReading(Float.parseFloat(setting(STROKE_RATE, "3")),
                    Float.parseFloat(setting(STROKE_FORCE, "1.2")));
            for (OnBluetoothListener l : mListeners) l.onUpdateValue(mAttachment);
            if (mStreaming) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, READING_MS);
            }
        }
    };

    public boolean IsFirmwareFail() {
        return Boolean.parseBoolean(setting(FIRMWARE_FAILED, "false"));
    }

    /**
     * Sends the firmware image at path to the attachment, reporting the percent sent. A missing,
     * empty or unreadable file reports onFirmwareFail(FAIL_UNREADABLE), one that is no image
     * FAIL_UNUSABLE, and a link lost midway -1. When it is done the attachment restarts and links
     * again (onConnect).
     */
    public void startFirmwareUpdate(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] image = readFile(path);
                if (image == null || image.length == 0) {
                    failUpdate(FAIL_UNREADABLE);
                    return;
                }
                String version = imageVersion(image);
                int body = image.length - headerLength(image);
                if (version == null || body <= 0) {
                    failUpdate(FAIL_UNUSABLE);
                    return;
                }
                mUploading = true;
                sendPart(version, body, 0);
            }
        });
    }

    private void sendPart(final String version, final int body, final int sent) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!linkHolds()) {
                    // The link dropped midway: the update failed.
                    failUpdate(null);
                    return;
                }
                int now = Math.min(body, sent + (body + UPLOAD_STEPS - 1) / UPLOAD_STEPS);
                for (OnBluetoothListener l : mListeners) l.didGetFirmwareUploadResult(100f * now / body);
                if (now < body) {
                    sendPart(version, body, now);
                    return;
                }
                // Done: the attachment restarts on the new firmware and links again.
                mUploading = false;
                mPreferences.edit().putString(FIRMWARE, version).putBoolean(FIRMWARE_FAILED, false).commit();
                mConnected = false;
                mStreaming = false;
                connect();
            }
        }, UPLOAD_STEP_MS);
    }

    /** Reports errorId to onFirmwareFail, or with null -1 (cut off) to didGetFirmwareUploadResult. */
    private void failUpdate(String errorId) {
        mUploading = false;
        mPreferences.edit().putBoolean(FIRMWARE_FAILED, true).commit();
        // The attachment restarts on its old firmware.
        mConnected = false;
        mStreaming = false;
        for (OnBluetoothListener l : mListeners) {
            if (errorId == null) {
                l.didGetFirmwareUploadResult(-1);
            } else {
                l.onFirmwareFail(errorId);
            }
        }
    }

    private boolean linkHolds() {
        return bluetoothOn() && !setting(PAIRED, "").isEmpty()
                && !Boolean.parseBoolean(setting(LINK_FAILS, "false"));
    }

    private boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private int battery() {
        return Integer.parseInt(setting(BATTERY, "80"));
    }

    private String setting(String key, String defaultValue) {
        Object value = mPreferences.getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value).trim();
    }

    /** The version on the first line of the image the server offers, or null when unreadable. */
    static String offeredVersion(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                byte[] head = new byte[64];
                int n = 0;
                int r;
                while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                    n += r;
                }
                byte[] got = new byte[n];
                System.arraycopy(head, 0, got, 0, n);
                return imageVersion(got);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int r;
                while ((r = in.read(buffer)) > 0) {
                    out.write(buffer, 0, r);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static int headerLength(byte[] image) {
        for (int i = 0; i < image.length; i++) {
            if (image[i] == '\n') {
                return i + 1;
            }
        }
        return image.length;
    }

    static String imageVersion(byte[] image) {
        int end = headerLength(image);
        if (end == image.length && (end == 0 || image[end - 1] != '\n')) {
            return null;
        }
        String first = new String(image, 0, end - 1, StandardCharsets.US_ASCII).trim();
        if (!first.startsWith("GPFW ") || first.length() == 5) {
            return null;
        }
        return first.substring(5).trim();
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = number(i < pa.length ? pa[i] : "0") - number(i < pb.length ? pb[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
