/*
 * Shows the PIN layout and waits for the OK button. The check itself is done by UnlockHelper
 * against the stored PIN.
 */
package com.evrarel.unlock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrarel.mixnote.R;

/** Asks for the app-lock PIN; the right one finishes with RESULT_OK, a wrong one shows an error. */
public class UnlockActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText pinInput;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        pinInput = (EditText) findViewById(R.id.unlock_pin_input);
        errorView = (TextView) findViewById(R.id.unlock_error);
        findViewById(R.id.unlock_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When no PIN is stored, no input matches, so the screen stays open.
        if (UnlockHelper.isPinRight(this, pinInput.getText().toString())) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The input is cleared so the next attempt starts empty, and the error stays visible
            // through later wrong tries.
            pinInput.setText("");
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
