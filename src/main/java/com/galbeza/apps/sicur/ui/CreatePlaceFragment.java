/*
 * Form for creating a place from a name, optional address, city, state, zip and phone, and a
 * category picked from a spinner. The Create button builds a Place from the fields and, if a name
 * was given, hands it to an AddNewPlaceAsyncTask. Cancel finishes the host activity. The task's
 * callbacks show a progress dialog and then attach the new place to the pending event that UIUtils
 * holds.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.Place;
import com.galbeza.apps.sicur.data.PlaceCategory;
import com.galbeza.apps.sicur.tasks.AddNewPlaceAsyncTask;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;

public class CreatePlaceFragment extends Fragment implements View.OnClickListener,
        AddNewPlaceAsyncTask.CreatePlaceResponder {

    /**
     * Read only by createPlaceFromData when Create is pressed.
     */
    EditText et_Name, et_Address, et_City, et_State, et_Zip, et_Phone;
    /**
     * Set by the spinner listener; while null, the place is stored with a null category.
     */
    PlaceCategory selectedCategory;
    ProgressDialog mProgress;
    /**
     * Set on Create and read later by newPlaceAdded; it is null when the name was empty.
     */
    Place newPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the next statement gives the root full-size layout params.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.create_place, null);

        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        et_Name = (EditText) root.findViewById(R.id.create_place_name);
        et_Address = (EditText) root.findViewById(R.id.create_place_address);
        et_City = (EditText) root.findViewById(R.id.create_place_city);
        et_State = (EditText) root.findViewById(R.id.create_place_state);
        et_Zip = (EditText) root.findViewById(R.id.create_place_zip);
        et_Phone = (EditText) root.findViewById(R.id.create_place_phone);

        // The fragment handles both buttons itself, telling them apart by id in onClick.
        root.findViewById(R.id.create_place_create).setOnClickListener(CreatePlaceFragment.this);
        root.findViewById(R.id.create_place_cancel).setOnClickListener(CreatePlaceFragment.this);



        /** Categories Spinner */
        Spinner categoriesSpinner = (Spinner) root.findViewById(R.id.create_place_spinner);

        // Category list comes from UIUtils; the adapter keeps this same list.
        ArrayList<PlaceCategory> categories = UIUtils.getPlacesCategories();
        CategoriesAdapter categoriesAdapter = new CategoriesAdapter(categories);

        categoriesSpinner.setAdapter(categoriesAdapter);

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                selectedCategory = (PlaceCategory) (parent.getItemAtPosition(pos));

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return root;
    }

    /**
     * Hand-written SpinnerAdapter whose item ids are positions. Observers are not kept, so changes
     * to data are not pushed to the spinner.
     */
    private class CategoriesAdapter implements SpinnerAdapter {

        ArrayList<PlaceCategory> data;

        public CategoriesAdapter(ArrayList<PlaceCategory> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final PlaceCategory _category = (PlaceCategory) getItem(position);

            View v = convertView;

            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.category_list_item, null);
            }


            final TextView tv = (TextView) v.findViewById(R.id.category_list_item_name);
            tv.setText(_category.getName());


            return v;

        }

        @Override
        public int getViewTypeCount() {

            return 1;
        }

        @Override
        public boolean hasStableIds() {

            return false;
        }

        @Override
        public boolean isEmpty() {

            // Reports non-empty even when data has no categories.
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {


        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // The drop-down rows use the same layout and binding as the closed spinner.
            return getView(position, convertView, parent);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_place_create:
                // Each press starts from a new Place; createPlaceFromData returns it filled, or
                // null after showing an error.
                newPlace = new Place();
                newPlace = createPlaceFromData(newPlace);

                //Disparar task de añadir nuevo lugar
                if(newPlace!=null){
                    // Runs only when a name was entered; results return through newPlaceAdding and
                    // newPlaceAdded.
                    new AddNewPlaceAsyncTask(this).execute(newPlace);
                }

                break;
            case R.id.create_place_cancel:

                // Nothing is saved; the host activity is closed.
                getActivity().finish();

                break;
        }


    }
    /**Funcion que crea el objeto de lugar con los datos del usuario, o muestra un error*/
    private Place createPlaceFromData(Place _newPlace){


        // Stays null when the name is empty, which tells onClick not to start the task.
        Place newPlace = null;

        if(TextUtils.isEmpty(et_Name.getText().toString())){
            UIUtils.showErrorDialog(getString(R.string.create_place_name_null),getActivity());
        }else{
            _newPlace.setName(et_Name.getText().toString());
            // Blank optional fields are stored as null rather than as empty strings, and the same
            // holds for the next four fields.
            _newPlace.setAddress(!TextUtils.isEmpty(et_Address.getText().toString()) ? et_Address.getText().toString() : null);
            _newPlace.setCity(!TextUtils.isEmpty(et_City.getText().toString()) ? et_City.getText().toString() : null);
            _newPlace.setState(!TextUtils.isEmpty(et_State.getText().toString()) ? et_State.getText().toString() : null);
            _newPlace.setZip(!TextUtils.isEmpty(et_Zip.getText().toString()) ? et_Zip.getText().toString() : null);
            _newPlace.setPhone(!TextUtils.isEmpty(et_Phone.getText().toString()) ? et_Phone.getText().toString() : null);
            // Stores the selected category's id, or null if none was picked.
            _newPlace.setCategory(selectedCategory != null ? selectedCategory.getId() : null);

            newPlace = _newPlace;
        }

        return newPlace;
    }

    @Override
    public void newPlaceAdding() {
        // Kept in mProgress so newPlaceAdded can dismiss it.
        mProgress = UIUtils.showProgressDialog(getActivity(), getString(R.string.loading));
        mProgress.show();
    }

    @Override
    public void newPlaceAdded(int result) {
        // The result code is not read; the place is set on the pending event from UIUtils, and
        // that event is stored back.
        Event newEvent = UIUtils.getNewEvent();
        newEvent.setPlace(newPlace);
        UIUtils.setNewEvent(newEvent);
        mProgress.dismiss();


    }
}
