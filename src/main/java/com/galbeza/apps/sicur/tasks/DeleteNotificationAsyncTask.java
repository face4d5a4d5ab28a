/*
 * Deletes one notification by id on a worker thread through RestJSONClient.deleteNotification and
 * reports the outcome to a DeleteNotificationResponder. NotificationDeleting is called before the
 * work and NotificationDeleted after it, both on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;

public class DeleteNotificationAsyncTask extends AsyncTask<String, Void, Integer>{

	private DeleteNotificationResponder responder;

	public interface DeleteNotificationResponder{
		public void NotificationDeleting();
		public void NotificationDeleted(int result);
	}

	public DeleteNotificationAsyncTask(DeleteNotificationResponder responder) {
		super();
		this.responder = responder;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String notificationId= params[0];
		int result=0;
		try {

			result = RestJSONClient.deleteNotification(notificationId);

		} catch (Exception e) {
			// Any exception turns into -1, while a normal call passes on whatever
			// deleteNotification returned.
			result=-1;
			e.printStackTrace();
		}
		return result;
		
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		responder.NotificationDeleted(result);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.NotificationDeleting();
	}


}
