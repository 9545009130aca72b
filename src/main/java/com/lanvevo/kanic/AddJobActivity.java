/*
 * Lets the current user post a job by picking services from a checkbox list built from the
 * Firestore "services" collection. init starts that query, and each returned service adds one
 * checkbox to servicesCB, which validateForm and saveJob both read later. A save needs at least
 * one checked box. It builds a Job from the description, the cached user, the user's zip and the
 * checked service names, then one write batch creates the job document and appends its id to the
 * user's jobs array. Success closes the screen; failure shows an error status.
 */
package com.lanvevo.kanic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.Service;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Date;

public class AddJobActivity extends ProgressBaseActivity {

    private FirebaseFirestore mFirestore;

    private Context context;
    private TextView mStatusTextView;
    private FirebaseAuth mAuth;

    LinearLayout serviceListHolder;
    /**
     * Filled asynchronously, one checkbox per service document, so it stays empty until the query
     * returns.
     */
    private ArrayList<CheckBox> servicesCB;
    private String TAG = "AddJobActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_job);
        init();
    }

    private void init() {
        // An activity context is kept because the checkboxes are created from it.
        context = this;
        servicesCB = new ArrayList<>();
        serviceListHolder = findViewById(R.id.servicesLL);
        mStatusTextView = findViewById(R.id.status);

        mFirestore = FirebaseFirestore.getInstance();
        mFirestore.collection("services")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Service service = document.toObject(Service.class);
                                CheckBox serviceCB = new CheckBox(context);
                                servicesCB.add(serviceCB);
                                // The label is the service name, and saveJob later stores that
                                // same label text.
                                serviceCB.setText(service.name);
                                serviceListHolder.addView(serviceCB);
                            }
                        } else {
                            // On failure no checkboxes are added, so validateForm will reject
                            // every save.
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    public void saveJob(View v) {

        if (!validateForm()) {
            return;
        }

        showProgressDialog();
        final Job job = new Job();
        // The description is not validated and may be empty.
        job.description = ((EditText) findViewById(R.id.description)).getText().toString();
        job.user = Globals.getInstance().currentUser;
        job.timestamp = new Date();
        job.status = "New";
        // The job carries its own copy of the user's zip rather than only a user reference.
        job.zip = job.user.zip;

        // Get selected services
        for (CheckBox service : servicesCB) {
            if (service.isChecked()) {
                // The checked labels are stored as strings, so a checked "Oil change" box adds
                // "Oil change".
                job.services.add(service.getText().toString());
            }
        }

        // Create a write batch, to write Job and user actions atomically
        WriteBatch batch = mFirestore.batch();

        // The new id is generated on the client and reused both as the job's uid and in the user's
        // jobs array.
        DocumentReference jobRef = mFirestore.collection("jobs").document();
        job.uid = jobRef.getId();
        batch.set(jobRef, job.toMap());

        // Update user with Job information
        // Add job uid to user's jobs
        DocumentReference currentUserRef = mFirestore.collection("users").document(Globals.getInstance().currentUser.uid);
        // arrayUnion skips the id if the array already holds it.
        batch.update(currentUserRef, "jobs",
                FieldValue.arrayUnion(jobRef.getId()));

        // Write to db
        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressDialog();
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgressDialog();
                        Log.w(TAG, "Error adding document", e);
                        TextView mStatusTextView = findViewById(R.id.status);
                        mStatusTextView.setText("Error saving!");
                    }
                });
    }

    /**
     * Passes only when at least one checkbox is checked; with no checkboxes at all, for example
     * before the services load, it fails with the same message.
     */
    private boolean validateForm() {
        boolean result = true;

        TextView mStatusTextView = findViewById(R.id.status);
        // The status is cleared first, so an earlier error disappears when the form passes.
        mStatusTextView.setText("");

        if(servicesCB.size() > 0) {
            result = false;
            for (CheckBox service : servicesCB) {
                if (service.isChecked()) {
                    result = true;
                    break;
                }
            }

            if(!result) {
                mStatusTextView = findViewById(R.id.status);
                mStatusTextView.setText("Select a service!");
            }
        } else  {
            mStatusTextView = findViewById(R.id.status);
            mStatusTextView.setText("Select a service!");
            result = false;
        }

        return result;
    }

}
