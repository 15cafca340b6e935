/*
 * Lets the signed-in user change the account password through UserService.modifyUserPassword. The
 * CircularProgressButton's progress value doubles as the screen's state: 0 is idle, 70 shows the
 * spinner while a request runs, and -1 shows error text until a Handler puts it back to 0.
 * attemptSubmit validates the three fields in order and sends only the old and new passwords. On a
 * zero result code, a success dialog appears whose button closes the activity.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.api2.UserService;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.custom.BaseTitleBar;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModifyPWActivity extends BasicActivity {

  private BaseTitleBar titleBar;
  private EditText pwOld;
  private EditText pwNew;
  private EditText pwVerify;
  private CircularProgressButton mSubmit;
  private static final String TAG = "ModifyPWActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_modify_pw);
    init();
  }

  private void init() {
    titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
    titleBar.setText(getString(R.string.bpa_modify_pw));
    titleBar.setActivity(this);
    pwOld = (EditText) findViewById(R.id.modify_pw_old);
    pwNew = (EditText) findViewById(R.id.modify_pw_new);
    pwVerify = (EditText) findViewById(R.id.modify_pw_verify);
    mSubmit = (CircularProgressButton) findViewById(R.id.modify_pw_submit);
    mSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptSubmit();
      }
    });
    // Indeterminate mode makes any progress between 0 and 100, such as the 70 used below, show a
    // spinning animation instead of a partial bar.
    mSubmit.setIndeterminateProgressMode(true);
  }

  private void attemptSubmit() {

    // Reset errors.
    pwOld.setError(null);
    pwNew.setError(null);
    pwVerify.setError(null);

    // Only act while the button is idle
    if (mSubmit.getProgress() == 0) {

      if (!NetWork.isNetworkAvailable(this)) {

        // Goes to 70 and then straight to -1 so the button shows the error state with the
        // no-network text. The delayed reset to 0 after 2000 ms makes the button usable again.
        mSubmit.setProgress(70);
        mSubmit.setProgress(-1);
        mSubmit.setErrorText(getResources().getString(R.string.network_inavailable));
        new Handler().postDelayed(new Runnable() {
          public void run() {
            mSubmit.setProgress(0);
          }
        }, 2000);

      } else if (pwOld.getText().length() < 1) {
        pwOld.setError(getString(R.string.bpa_input_pw_old));
        pwOld.requestFocus();
      } else if (pwNew.getText().length() < 1) {
        pwNew.setError(getString(R.string.bpa_input_pw_new));
        pwNew.requestFocus();
      } else if (pwVerify.getText().length() < 1) {
        pwVerify.setError(getString(R.string.bpa_input_pw_verify));
        pwVerify.requestFocus();
      } else if (!pwNew.getText().toString().equals(pwVerify.getText().toString())) {
        pwVerify.setError(getString(R.string.bpa_input_pw));
        pwVerify.requestFocus();
      } else {

        mSubmit.setProgress(70);
        // The confirmation field is not sent; it only guards against typing mistakes.
        UserService.modifyUserPassword(ServerParameter.API_BASE,
            !GlobalParameter.isDebugMode,
            GlobalParameter.userInfo.userToken,
            GlobalParameter.userInfo.userId,
            pwOld.getText().toString(),
            pwNew.getText().toString(),
            new Callback<ResponseBody>() {

              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                  String responseData = response.body().string();
                  JSONObject jsonObject = new JSONObject(responseData);
                  int code = jsonObject.getInt("code");
                  String message = jsonObject.getString("message");
                  Logger.t(TAG).json(responseData);

                  if (code == 0) {
                    // Progress returns to 0 before the dialog shows, so the button is idle behind
                    // the dialog.
                    mSubmit.setProgress(0);
                    Msgboxutils.ShowRightDialog(ModifyPWActivity.this, null,
                        getString(R.string.bpa_modify_pw_success),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            finish();
                          }
                        });
                  } else {

                    // The server's message is shown on the button. After 4000 ms the button goes
                    // back to idle so the user can retry.
                    mSubmit.setProgress(-1);
                    mSubmit.setErrorText("" + message);
                    new Handler().postDelayed(new Runnable() {
                      public void run() {
                        mSubmit.setProgress(0);
                      }
                    }, 4000);
                  }

                } catch (Exception e) {
                  // A missing body, a body that is not JSON, or a missing code or message all end
                  // here with the generic error text.
                  Logger.t(TAG).e(e, TAG);
                  mSubmit.setProgress(-1);
                  mSubmit.setErrorText(getString(R.string.bpa_modify_pw_error));
                  new Handler().postDelayed(new Runnable() {
                    public void run() {
                      mSubmit.setProgress(0);
                    }
                  }, 4000);
                }

              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or transport failures show the same generic error and the same 4000 ms
                // reset as a bad response.
                Logger.t(TAG).e(t, TAG);
                mSubmit.setProgress(-1);
                mSubmit.setErrorText(getString(R.string.bpa_modify_pw_error));
                new Handler().postDelayed(new Runnable() {
                  public void run() {
                    mSubmit.setProgress(0);
                  }
                }, 4000);
              }

            });
      }
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }
}
