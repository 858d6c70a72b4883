package com.evrarel.frame.device;

import android.os.Build;

public class DisplayMetricsHolder {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
