/*
 * Gates fingerprint use on the platform level and on enrolment, stores a protection type as an int
 * in the default shared preferences, and shows a scanner dialog. showFingerprintDialogWithDismiss
 * builds the dialog view and wraps the caller's listener, so the state view turns to success (1)
 * or failure (2) before the call is forwarded. It then starts authentication and shows the dialog
 * only when createFingerprintAuth returns an instance. Dismissing the dialog cancels that
 * authentication and then calls the optional dismiss listener.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evrarel.widget.ConfirmDialog;

public class FingerprintUtils {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    /**
     * True only above LOLLIPOP_MR1, that is API 23 (M) and later, where FingerprintManager exists;
     * the TargetApi methods below check this first.
     */
    public static final boolean fingerprintSupported = sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1;

    /**
     * Reads "key_advance_protected_type" and returns 0 when nothing has been stored;
     * setProtectedType writes the same key.
     */
    public static int getProtectedType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getInt("key_advance_protected_type", 0);
    }

    /**
     * Returns null when the device is below API 23, has no fingerprint hardware or has no enrolled
     * fingerprint, so callers must check for null before using the result.
     */
    public static FingerprintAuth createFingerprintAuth(Context context, final FingerprintCallbacks.Listener listener) {
        return fingerprintSupported && hasEnrolledFingerprint(context)
                ? new FingerprintAuth(context, listener)
                : null;
    }

    public static ConfirmDialog showFingerprintDialog(final Activity activity, final FingerprintCallbacks.Listener callback) {
        // Same as the dismiss variant with no dismiss listener; returns null when no
        // authentication could be created.
        return showFingerprintDialogWithDismiss(activity, callback, null);
    }

    public static ConfirmDialog showFingerprintDialogWithDismiss(final Activity activity, final FingerprintCallbacks.Listener callback, final PopupWindow.OnDismissListener dismissListener) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint_scanner, null);
        final FingerPrintStateView stateView = (FingerPrintStateView) dialogView.findViewById(R.id.lib_protect_fingerprint_state_view);

        // The wrapper forwards errors unchanged; only success and failure also update the icon. A
        // null callback is allowed.
        final FingerprintAuth fingerprintAuth = createFingerprintAuth(activity, new FingerprintCallbacks.Listener() {

            @Override
            public void onSuccess() {
                // 修改图标为成功
                stateView.setState(1);
                // 执行原始动作
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(int errMsgId, CharSequence errString) {
                if (callback != null) callback.onError(errMsgId, errString);
            }

            @Override
            public void onFailed() {
                // 修改图标为失败
                stateView.setState(2);
                if (callback != null) callback.onFailed();
            }
        });

        // Stays null when fingerprint authentication is unavailable; nothing is then shown or
        // started, and none of the callbacks fire.
        ConfirmDialog dialog = null;
        if (fingerprintAuth != null) {
            // Authentication starts before the dialog is shown, and only the dialog's dismiss
            // listener cancels it, whether the dismiss comes from back, a touch outside or code.
            fingerprintAuth.start();

            dialog = new ConfirmDialog(activity, R.style.lib_protect_dialog_fingerprint_scanner);
            dialog.setView(dialogView, true);
            dialog
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    fingerprintAuth.cancel();
                    if (dismissListener != null) dismissListener.onDismiss();
                }
            }).show();
        }

        return dialog;
    }

    public static void setProtectedType(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and its boolean result is ignored.
        prefs.edit().putInt("key_advance_protected_type", type).commit();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasEnrolledFingerprint(Context context) {
        if (!fingerprintSupported) return false;
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        // Needs both hardware and at least one enrolled fingerprint; isFingerprintAvailable below
        // asks only for hardware.
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintAvailable(Context context) {

        if (!fingerprintSupported) return false;

        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected();
    }
}
