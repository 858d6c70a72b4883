/*
 * Holds the device's SDK level, read once when the class loads.
 */
package com.evrarel.frame.device;

import android.os.Build;

public class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
