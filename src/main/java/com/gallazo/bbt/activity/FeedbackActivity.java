/*
 * Collects feedback text and a contact from the user and posts them to the server. The commit
 * button checks that both fields are filled, content first, before it calls requestFeedback. The
 * reply arrives in postExecute, which closes the screen on success. On any failure the screen
 * stays open with a toast, so the user can try again.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "FeedbackActivity";

    private EditText mContentEdt = null;
    private EditText mContactEdt = null;
    private Button mCommitBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mContentEdt = (EditText)findViewById(R.id.edt_feedback_content);
        mContactEdt = (EditText)findViewById(R.id.edt_feedback_contact);

        mCommitBtn = (Button)findViewById(R.id.btn_commit);
        // Content is checked before contact, so when both fields are empty only the content hint
        // appears.
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mContentEdt.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this,
                            R.string.feedback_content_hint,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String contact = mContactEdt.getText().toString();
                    if (TextUtils.isEmpty(contact)) {
                        Toast.makeText(FeedbackActivity.this,
                                R.string.feedback_contact_hint,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        requestFeedback(content, contact);
                    }
                }
            }
        });
    }

    /**
     * Sends the feedback content and contact to the server.
     */
    private void requestFeedback(String content, String contact) {
        // Builds the body from the logged-in account's uid, the two texts and a fixed devtype of
        // 0, then sends it with this activity as the callback.
        showLoading(true);

        JSONObject body = new JSONObject();
        try {
            // The account uid goes under the key "id".
            body.put("id", AccountManager.instance(FeedbackActivity.this).getAccountInfo().uid);
            body.put("contact", contact);
            body.put("content", content);
            body.put("devtype", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_FEEDBACK, body);

        RequestTask task = new RequestTask(this, "https://api.example:15000/service", "POST", postContent, this);
        task.execute(new String[0]);
    }

    /**
     * Reads retcode from the reply's "body" object. Success shows a toast and finishes. A server
     * error shows the errCode2String text, or the generic feedback failure when that is empty. An
     * empty result or malformed JSON shows the server-exception toast.
     */
    @Override
    public void postExecute(String result) {
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject bodyJsonObj = new JSONObject(result).getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    Toast.makeText(getApplicationContext(),
                            R.string.request_feedback_success,
                            Toast.LENGTH_SHORT).show();
                    // Finishing only on success keeps the typed text on screen after any failure.
                    finish();
                } else {
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_feedback_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
