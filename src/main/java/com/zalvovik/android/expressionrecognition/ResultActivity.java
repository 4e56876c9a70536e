/*
 * Shows an outcome passed in through Intent extras: a success or failure animation chosen by
 * "flag", a main message, and optional extra lines. Its back control reopens HomeActivity on the
 * dashboard, passes the incoming "type" along, and closes this screen.
 */
package com.zalvovik.android.expressionrecognition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

public class ResultActivity extends Activity {
    ImageView img;
    TextView res, res1, res2;
    TextView back;
    String msg, msg1;
    String msg2 = null;
    boolean flag = false;
    String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_res);
        type = getIntent().getStringExtra("type");
        msg = getIntent().getStringExtra("msg");
        msg1 = getIntent().getStringExtra("msg1");
        msg2 = getIntent().getStringExtra("msg2");
        // If the extra is missing it defaults to false, so the failure image is shown.
        flag = getIntent().getBooleanExtra("flag", false);
        res = findViewById(R.id.result);
        back = findViewById(R.id.back);
        res1 = findViewById(R.id.result1);
        res2 = findViewById(R.id.result2);
        GifImageView gifImageView = findViewById(R.id.gifImageView);

        if (flag) {
            gifImageView.setImageResource(R.drawable.success);
        } else {
            gifImageView.setImageResource(R.drawable.failure);
        }
        // res1 gets text and is shown only when the msg1 extra is present; otherwise it is GONE
        // and takes up no layout space.
        if (msg1 != null) {
            res1.setText(msg1);
            res1.setVisibility(View.VISIBLE);
        } else {
            res1.setVisibility(View.GONE);
        }

        // res2 is shown or hidden only by whether the msg2 extra exists.
        if (msg2 != null) {
            res2.setVisibility(View.VISIBLE);
        } else {
            res2.setVisibility(View.GONE);
        }

        res.setText(msg);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", "dashboard");
                // Passes the type received by this screen on unchanged.
                intent.putExtra("type", type);
                startActivity(intent);
                // Closes this screen even when no HomeActivity below it is removed by CLEAR_TOP.
                finish();
            }
        });
    }
}
