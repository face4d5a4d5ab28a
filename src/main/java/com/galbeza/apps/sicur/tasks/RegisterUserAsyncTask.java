/*
 * Registers a new User on the server via RestJSONClient.userRegister on a worker thread and passes
 * the integer reply to a RegisterUserResponder. userRegistering is called on the UI thread before
 * the request and userRegistered after it.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;

public class RegisterUserAsyncTask extends AsyncTask<User, Void, Integer> {

    private RegisterUserResponder responder;

    public interface RegisterUserResponder{
        public void userRegistering();
        public void userRegistered(int result);
    }

    public RegisterUserAsyncTask(RegisterUserResponder responder) {
        super();
        this.responder = responder;
    }

    @Override
    protected Integer doInBackground(User... params) {
        User newUser = params[0];
        // Stays 0 if userRegister throws, because the exception is only printed, so the responder
        // sees 0 in that case.
        int result=0;
        try {

            result = RestJSONClient.userRegister(newUser);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        responder.userRegistered(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.userRegistering();
    }


}
