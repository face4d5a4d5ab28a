/*
 * Loads the place categories on a worker thread via JSONParser.parseCategoriesList, which receives
 * the Context given as the task's first parameter. The categories go to a CategoriesListResponder
 * on the UI thread after a categoriesUpdating call.
 */
package com.galbeza.apps.sicur.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.PlaceCategory;

import java.util.ArrayList;

public class ParsePlacesCategoriesAsyncTask extends AsyncTask<Context, Void, ArrayList<PlaceCategory>>{
	
	JSONParser myJSONParser;
	
    private CategoriesListResponder responder;
    
    public interface CategoriesListResponder{
		public void categoriesUpdating();
		public void categoriesUpdated(ArrayList<PlaceCategory> categories);
	}
	
	public ParsePlacesCategoriesAsyncTask(CategoriesListResponder responder) {
		super();
		this.responder = responder;
	}
    
    @Override
	protected ArrayList<PlaceCategory> doInBackground(Context... params) {
    	
    	// The Context comes from execute rather than the constructor, so callers must pass one, as
    	// in execute(activity).
    	Context ctx=params[0];
		return JSONParser.parseCategoriesList(ctx);
	}
    
    @Override
	protected void onPostExecute(ArrayList<PlaceCategory> categories) {
		super.onPostExecute(categories);
		responder.categoriesUpdated(categories);
	    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.categoriesUpdating();
	}

}
