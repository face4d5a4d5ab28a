/*
 * Runs a login check off the main thread and reports its integer outcome to a UserLoginResponder:
 * userLoginChecking before the work starts, userLoginChecked after it ends. The outcome is -1 for
 * a negative id or a failed request, 0 when a zero id comes with an empty username or password,
 * and otherwise whatever RestJSONClient.userLogin returns.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galbeza.apps.sicur.data.RestJSONClient;

public class UserLoginAsyncTask extends
        AsyncTask<String, Void, Integer> {
   
        /**
         * Both callbacks run on the UI thread through this reference, so it must be non-null.
         */
        private UserLoginResponder responder;

        public interface UserLoginResponder {
            public void userLoginChecking();

            public void userLoginChecked(int result);
        }

        public UserLoginAsyncTask(UserLoginResponder responder) {
            this.responder = responder;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result;
            // Expects four strings in this order: username, password, user id as a decimal
            // integer, locale.
            String username = params[0];
            String password = params[1];
            String userId = params[2];
            String locale = params[3];
            int id = Integer.valueOf(userId);
            // A positive id tries the login even with empty credentials. A zero id first checks
            // them and returns 0 without a request if either is empty.
            if (id > 0) {
                try {
                    result = RestJSONClient.userLogin(username, password, locale);
                } catch (Exception e) {
                    result = -1;
                    e.printStackTrace();
                }
            } else if (id == 0) {
                if (TextUtils.isEmpty(username)
                        || TextUtils.isEmpty(password)) {
                    result = 0;
                } else {
                    try {
                        result = RestJSONClient.userLogin(username, password, locale);
                    } catch (Exception e) {
                        result = -1;
                        e.printStackTrace();
                    }
                }
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer userId) {
            super.onPostExecute(userId);
            responder.userLoginChecked(userId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            responder.userLoginChecking();
        }
    }
