/*
 * Lets the current user put a bid on the job held in Globals, with the appointment chosen through
 * chained date and time dialogs that store the result in the shared date field. On save, the
 * visible fields are validated and a Bid is built from the form, the current user and the selected
 * job. One Firestore write batch then creates the bid document and appends its id to the user's
 * and the job's arrays. Only after that commit succeeds are the same changes mirrored into the
 * cached Globals objects and the activity closed; saveBid reads date, so a full date-and-time pick
 * must come first.
 */
package com.lanvevo.kanic;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.lanvevo.kanic.models.Bid;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AddBidActivity extends ProgressBaseActivity implements View.OnClickListener {

    private static final String TAG = "AddBidActivty";
    private FirebaseFirestore mFirestore;

    private Context context;
    private EditText priceEt, durationEt, appointmentEt, commentEt;
    /**
     * Only these three inputs are checked by validateForm, so the comment input is never required.
     */
    private EditText[] fields;
    private TextView mStatusTextView;
    private FirebaseAuth mAuth;

    /**
     * Assigned only in onTimeSet, and saveBid turns it into the stored appointment time.
     */
    Calendar date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bid);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views
        context = getApplicationContext();
        mStatusTextView = findViewById(R.id.status);
        durationEt = findViewById(R.id.durationEt);
        priceEt = findViewById(R.id.priceEt);

        appointmentEt = findViewById(R.id.bidAppointment);
        // Tapping the appointment field opens the pickers rather than relying on typed text.
        appointmentEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        fields = new EditText[]{priceEt, durationEt,appointmentEt};

        // Buttons
        findViewById(R.id.saveBidBtn).setOnClickListener(this);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
    }

    /**
     * Chains a date dialog into a time dialog; date and the appointment text are set only after
     * both are picked, so cancelling keeps the earlier appointment in both.
     */
    public void showDateTimePicker() {
        // Supplies the starting values for both dialogs, so each opens at the current date and
        // time.
        final Calendar currentDate = Calendar.getInstance();
        final Calendar picked = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar months are zero-based like the picker's monthOfYear, so both pass
                // through unchanged; seconds and milliseconds keep the values from when picked was
                // created.
                picked.set(year, monthOfYear, dayOfMonth);
                // The false argument opens the time dialog in 12-hour mode.
                new TimePickerDialog(AddBidActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        // date now refers to this same Calendar object rather than a copy.
                        date = picked;
                        Log.v(TAG, "The choosen one " + date.getTime());
                        appointmentEt.setText(date.getTime().toString());
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private boolean validateForm() {
        boolean result = true;
        for (EditText et : fields) {
            // Hidden fields are skipped, and every visible field is checked so that all empty ones
            // get flagged at once.
            if (et.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(et.getText().toString())) {
                    et.setError("Required.");
                    result = false;
                } else {
                    // Clears an earlier "Required." mark once the field has text.
                    et.setError(null);
                }
            }
        }
        return result;
    }

    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        mStatusTextView.setText("Error saving!");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.saveBidBtn) {
            saveBid();
        }
    }

    private void saveBid() {

        if (!validateForm()) {
            return;
        }
        showProgressDialog();

        FirebaseUser user = mAuth.getCurrentUser();

        final Bid bid = new Bid();
        bid.duration = durationEt.getText().toString();
        // The price text is parsed as a double, so "12.5" is stored as 12.5.
        bid.price = Double.parseDouble(priceEt.getText().toString());
        bid.status = "New";
        bid.timestamp = new Date();
        bid.appointment = date.getTime();
        bid.workshop = Globals.getInstance().currentUser;
        bid.job = Globals.getInstance().selectedJob;

        Map<String, Object> bidMap = bid.toMap();

        // Create a write batch, to write Bid and user actions atomically
        WriteBatch batch = mFirestore.batch();

        // document() with no path makes a new id on the client, so the id is known before the
        // batch commits.
        DocumentReference bidRef = mFirestore.collection("bids").document();
        bid.uid = bidRef.getId();
        // Rebuilt after uid is set so that the stored map carries the document's own id.
        bidMap = bid.toMap();

        batch.set(bidRef, bidMap);

        // Record the bid on the workshop user and on the job
        DocumentReference currentWorkshopRef = mFirestore.collection("users").document(user.getUid());

        // arrayUnion adds the id only if it is not already in the array.
        batch.update(currentWorkshopRef, "bids",
                FieldValue.arrayUnion(bidRef.getId()));

        batch.update(currentWorkshopRef, "bidded_jobs",
                FieldValue.arrayUnion(bid.job.uid));

        DocumentReference jobRef = mFirestore.collection("jobs").document(bid.job.uid);
        batch.update(jobRef, "bids",
                FieldValue.arrayUnion(bidRef.getId()));

        // Write to db; the cached lists in Globals are updated once the commit succeeded.
        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressDialog();
                        // These updates mirror what the batch wrote, so screens reading Globals
                        // match Firestore without a reload.
                        Globals.getInstance().currentUser.bids.add(bid.uid);
                        Globals.getInstance().currentUser.bidded_jobs.add(bid.job.uid);
                        Globals.getInstance().selectedJob.bids.add(bid.uid);
                        // The status and the jobs entry below are changed only in the cache; the
                        // batch writes neither of them.
                        Globals.getInstance().selectedJob._status = "Bid";
                        Globals.getInstance().currentUser.jobs.add(bid.job.uid);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The progress dialog is hidden first so that the error text is visible.
                        hideProgressDialog();
                        Log.w(TAG, "Error adding document", e);
                        TextView mStatusTextView = findViewById(R.id.status);
                        mStatusTextView.setText("Error saving!");
                    }
                });


    }


    public void cancel(View v) {
        finish();
    }

}
