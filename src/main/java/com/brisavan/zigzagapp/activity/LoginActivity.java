/*
 * A tap on the login button hands both fields to a new LoginTask. The task shows the wait dialog,
 * calls the service's Login on a background thread and handles the answer back on the main thread.
 * On success it stores the login, the uid from the answer and the login time, starts MainActivity
 * and finishes itself; otherwise it shows a message and the screen stays.
 */
package com.brisavan.zigzagapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brisavan.zigzagapp.R;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;
import com.brisavan.zigzagapp.service.RequestsService;
import com.brisavan.zigzagapp.service.models.requests.LoginRequestModel;
import com.brisavan.zigzagapp.util.Logger;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * The launcher screen: signs the courier in and keeps login and uid for the other screens (the
 * password is not kept), then opens MainActivity.
 */
public class LoginActivity extends BaseActivity {
    private EditText etLogin;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etLogin = (EditText) findViewById(R.id.etLogin);
        etPassword = (EditText) findViewById(R.id.etPassword);
        // Prefilled with the last login that succeeded.
        etLogin.setText(mUserPreferences.userLogin());

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LoginTask().execute(new LoginRequestModel(etLogin.getText().toString(), etPassword.getText().toString()));
            }
        });
    }

    private class LoginTask extends AsyncTask<LoginRequestModel, Void, RequestsService.LoginResponse> {
        /**
         * Holds the request that was sent, so onPostExecute stores that login rather than whatever
         * the field holds by then.
         */
        private LoginRequestModel mRequest;

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.wait);
        }

        @Override
        protected RequestsService.LoginResponse doInBackground(LoginRequestModel... request) {
            mRequest = request[0];
            return mRequestsService.Login(mRequest);
        }

        @Override
        protected void onPostExecute(RequestsService.LoginResponse response) {
            hideAlertDialog();
            // A null answer is shown as a connection error.
            if (response == null) {
                showInfoDialog(R.string.connection_error);
            } else if (response.Status == ResponseStatusEnum.Ok && response.Context != null) {
                mUserPreferences.userLogin(mRequest.Login);
                mUserPreferences.userUid(response.Context.Uid);
                MainActivity.setLoginTime(new Date().getTime());
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so back from MainActivity does not return
                // here.
                finish();
            } else {
                // A null server message shows as an empty dialog text instead of failing.
                showInfoDialog(StringUtils.defaultString(response.Message));
                Logger.d("loginTaskResult", StringUtils.defaultString(response.Message));
            }
        }
    }
}
