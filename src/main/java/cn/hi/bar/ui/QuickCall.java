/*
 * A dial pad that builds a number of at most 20 digits, shows it as it grows, and hands it back to
 * the activity that started this screen. The activity is the click listener for every button and
 * tells them apart by comparing the clicked view against the stored fields. Call returns the
 * number under the key phoneNum with RESULT_OK; cancel returns RESULT_CANCELED with no data.
 */
package cn.hi.bar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.model.ContactStatus;

public class QuickCall extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "QuickCall";

    /**
     * Kept as fields so onClick can match the clicked view by identity.
     */
    private Button n1Btn, n2Btn, n3Btn, n4Btn, n5Btn;

    private Button n6Btn, n7Btn, n8Btn, n9Btn, n0Btn;

    private Button xingBtn, jinBtn, callBtn, delBtn, cancelBtn;

    private String phoneNum;

    private TextView numText;

    /**
     * Each digit branch appends only while the length is below this cap, so a 21st digit is
     * dropped while the label is still refreshed.
     */
    private final int MAXPHONENUM = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickcall);

        // Each new screen starts with an empty number and label.
        this.phoneNum = "";

        numText = (TextView) findViewById(R.id.num_label);
        numText.setText(phoneNum);

        n1Btn = (Button) findViewById(R.id.num1_btn);
        n2Btn = (Button) findViewById(R.id.num2_btn);
        n3Btn = (Button) findViewById(R.id.num3_btn);
        n4Btn = (Button) findViewById(R.id.num4_btn);
        n5Btn = (Button) findViewById(R.id.num5_btn);

        n6Btn = (Button) findViewById(R.id.num6_btn);
        n7Btn = (Button) findViewById(R.id.num7_btn);
        n8Btn = (Button) findViewById(R.id.num8_btn);
        n9Btn = (Button) findViewById(R.id.num9_btn);
        n0Btn = (Button) findViewById(R.id.num0_btn);

        xingBtn = (Button) findViewById(R.id.xing_btn);
        jinBtn = (Button) findViewById(R.id.jin_btn);
        callBtn = (Button) findViewById(R.id.call_btn);
        delBtn = (Button) findViewById(R.id.del_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);

        n1Btn.setOnClickListener(this);
        n2Btn.setOnClickListener(this);
        n3Btn.setOnClickListener(this);
        n4Btn.setOnClickListener(this);
        n5Btn.setOnClickListener(this);

        n6Btn.setOnClickListener(this);
        n7Btn.setOnClickListener(this);
        n8Btn.setOnClickListener(this);
        n9Btn.setOnClickListener(this);
        n0Btn.setOnClickListener(this);

        xingBtn.setOnClickListener(this);
        jinBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

    }

    /**
     * Only one branch runs per click; a view matching none of them leaves the number and the
     * result untouched.
     */
    public void onClick(View v) {
        if (v == n1Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "1";
            numText.setText(phoneNum);
        }
        else if (v == n2Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "2";
            numText.setText(phoneNum);
        }
        else if (v == n3Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "3";
            numText.setText(phoneNum);
        }
        else if (v == n4Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "4";
            numText.setText(phoneNum);
        }
        else if (v == n5Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "5";
            numText.setText(phoneNum);
        }
        else if (v == n6Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "6";
            numText.setText(phoneNum);
        }
        else if (v == n7Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "7";
            numText.setText(phoneNum);
        }
        else if (v == n8Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "8";
            numText.setText(phoneNum);
        }
        else if (v == n9Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "9";
            numText.setText(phoneNum);
        }
        else if (v == n0Btn) {
            if (phoneNum.length() < MAXPHONENUM)
                phoneNum += "0";
            numText.setText(phoneNum);
        }
        else if (v == delBtn) {
            // Removes the last digit, so "123" becomes "12"; on an empty number nothing changes.
            if (phoneNum.length() > 0) {
                phoneNum = phoneNum.substring(0, phoneNum.length() - 1);
            }
            numText.setText(phoneNum);
        }
        else if (v == callBtn) {
            // An empty number makes Call do nothing, leaving the screen open with no result set.
            if (phoneNum.length() > 0) {
                Intent mIntent = new Intent();
                Bundle params = new Bundle();
                // The caller reads the number from the returned intent's extras under this key.
                params.putString("phoneNum", phoneNum);
                mIntent.putExtras(params);
                setResult(RESULT_OK, mIntent);
                if (ContactStatus.debuging)
                    Log.i(LOG_TAG, "Back to Room Activity");
                finish();
            }
        }

        else if (v == cancelBtn) {
            if (ContactStatus.debuging)
                Log.d(LOG_TAG, "Quick Call Canceled");
            // Cancel closes the screen even when digits were entered, returning no number.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
