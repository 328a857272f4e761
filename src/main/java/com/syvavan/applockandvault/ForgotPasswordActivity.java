package com.syvavan.applockandvault;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavan.applockandvault.pattern.SetPatternActivity;

/**
 * Forgotten pattern: the right answer to the stored security question lets a new pattern be set,
 * then the lock screen opens on the pattern.
 */
public class ForgotPasswordActivity extends BaseActivity {
    private static final int REQUEST_SET_PATTERN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle(R.string.forgot_password);
        TextView tvQuestion = (TextView) findViewById(R.id.tvQuestion);
        final EditText etAnswer = (EditText) findViewById(R.id.etAnswer);
        Button btnOk = (Button) findViewById(R.id.btnOk);

        String question = settings.getSecurityQuestion();
        if (TextUtils.isEmpty(question)) {
            tvQuestion.setText(R.string.no_security_question);
            etAnswer.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);
            return;
        }
        tvQuestion.setText(question);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etAnswer.getText().toString().equals(settings.getSecurityQuestionAnswer())) {
                    startActivityForResult(new Intent(ForgotPasswordActivity.this, SetPatternActivity.class),
                            REQUEST_SET_PATTERN);
                } else {
                    etAnswer.setError(getString(R.string.wrong_answer));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PATTERN && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MyLockActivity.class)
                    .putExtra("packageName", getPackageName())
                    .putExtra("fromReset", true));
            finish();
        }
    }
}
