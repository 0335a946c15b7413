/*
 * Shows the stack trace of a Throwable passed in the "throwable" intent extra and lets the user
 * share it as text. The trace is rendered into a string once in onCreate and kept in a field so
 * the button's click listener can send it. If the extra is missing or no trace can be built, the
 * activity finishes at once without showing anything.
 */
package com.quavinia.prince.ex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReportActivity extends Activity {

    private String stackTrace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exception_report_activity);
        Intent intent = getIntent();
        Throwable throwable = (Throwable) intent.getSerializableExtra("throwable");
        if (throwable != null) {
            // Any failure while rendering the trace is swallowed, leaving stackTrace null so the
            // empty check below closes the activity.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                stackTrace = sw.toString();
                pw.close();
            } catch (Throwable t) {
            }
        }
        if (TextUtils.isEmpty(stackTrace)) {
            finish();
            return;
        }
        TextView tvInfo = findViewById(R.id.info);
        if (tvInfo != null) {
            tvInfo.setText(stackTrace);
        }
        TextView tv = findViewById(R.id.btn);
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UiUtils.shareText(ExceptionReportActivity.this, "Make the world a better place...", stackTrace);
                    finish();
                }
            });
        }
    }
}
