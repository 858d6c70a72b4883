/*
 * Reads the stored protection type, checks the matching radio button and only then starts
 * listening, so showing the stored choice writes nothing. Choosing none or fingerprint stores the
 * type at once. App lock opens a PIN panel: the first entry is kept in firstPin, and the second
 * must equal it before UnlockHelper.savePin runs and type 2 is stored.
 */
package com.evrarel.lib_protect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.unlock.UnlockHelper;

/** Choose the protection of locked notes: 0 none, 1 fingerprint, 2 app lock (PIN entered twice). */
public class AdvanceProtectActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private View pinLayout;
    private TextView pinPrompt;
    private EditText pinInput;
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_protect_activity_advance_protect);
        RadioGroup typeGroup = (RadioGroup) findViewById(R.id.lib_protect_type_group);
        pinLayout = findViewById(R.id.lib_protect_pin_layout);
        pinPrompt = (TextView) findViewById(R.id.lib_protect_pin_prompt);
        pinInput = (EditText) findViewById(R.id.lib_protect_pin_input);
        findViewById(R.id.lib_protect_pin_ok).setOnClickListener(this);
        // Fingerprint can be chosen only when FingerprintUtils reports an enrolled fingerprint.
        findViewById(R.id.lib_protect_type_fingerprint).setEnabled(FingerprintUtils.hasEnrolledFingerprint(this));

        int type = FingerprintUtils.getProtectedType(this);
        // Any stored type other than 0 or 1 shows as app lock.
        typeGroup.check(type == 0 ? R.id.lib_protect_type_none
                : type == 1 ? R.id.lib_protect_type_fingerprint : R.id.lib_protect_type_applock);
        // Set after check(), so showing the stored choice does not fire onCheckedChanged.
        typeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.lib_protect_type_applock) {
            // The app lock is stored only once the PIN has been entered twice.
            firstPin = null;
            pinInput.setText("");
            pinPrompt.setText(R.string.lib_protect_pin_enter);
            pinLayout.setVisibility(View.VISIBLE);
            return;
        }
        pinLayout.setVisibility(View.GONE);
        // Leaving app lock hides the PIN panel; choosing app lock again starts from the first
        // entry.
        FingerprintUtils.setProtectedType(this, checkedId == R.id.lib_protect_type_fingerprint ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        String pin = pinInput.getText().toString();
        // Cleared after each entry, so the second entry starts empty.
        pinInput.setText("");
        // An empty entry is ignored and keeps the current step.
        if (pin.length() == 0) return;
        if (firstPin == null) {
            firstPin = pin;
            pinPrompt.setText(R.string.lib_protect_pin_again);
        } else if (firstPin.equals(pin)) {
            UnlockHelper.savePin(this, pin);
            FingerprintUtils.setProtectedType(this, 2);
            pinLayout.setVisibility(View.GONE);
            Toast.makeText(this, R.string.lib_protect_pin_saved, Toast.LENGTH_SHORT).show();
        } else {
            // A mismatch starts over from the first entry; for example, 1234 followed by 1243
            // clears firstPin and asks again.
            firstPin = null;
            pinPrompt.setText(R.string.lib_protect_pin_mismatch);
        }
    }
}
