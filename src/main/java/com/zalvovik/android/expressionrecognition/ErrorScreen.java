/*
 * Inflates the error layout and wires back to start HomeActivity with only the dashboard extra, so
 * the dashboard gets a null type, then finishes so the error screen does not stay on the stack.
 */
package com.zalvovik.android.expressionrecognition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shown by AppController.handleOnFailure when a request gets no usable answer. Back returns to the
 * dashboard.
 */
public class ErrorScreen extends Activity {
    TextView back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                // CLEAR_TOP returns to an existing HomeActivity and closes whatever is above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", "dashboard");
                startActivity(intent);
                finish();
            }
        });
    }
}
