/*
 * Sends an updated User to the server through RestJSONClient.userUpdate on a worker thread and
 * hands the integer reply to a UserUpdateResponder. userUpdating is called before the request and
 * userUpdated after it, on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;

public class UpdateUserAsyncTask extends AsyncTask<User, Void, Integer> {

    private UserUpdateResponder responder;

    public interface UserUpdateResponder{
        public void userUpdating();
        public void userUpdated(int result);
    }

    public UpdateUserAsyncTask(UserUpdateResponder responder) {
        super();
        this.responder = responder;
    }

    @Override
    protected Integer doInBackground(User... params) {
        User updateUser = params[0];
        // Remains 0 when userUpdate throws, because the catch only prints the stack trace.
        int result=0;
        try {

            result = RestJSONClient.userUpdate(updateUser);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        responder.userUpdated(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.userUpdating();
    }


}
