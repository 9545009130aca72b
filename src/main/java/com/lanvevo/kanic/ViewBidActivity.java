/*
 * Fills read-only fields from Globals.selectedBid and shows the accept button only to a customer
 * whose selected job is still "New". acceptBid writes the acceptance as one Firestore batch. Once
 * it commits, the same changes are copied onto the Bid and Job objects held in Globals, so screens
 * that read them later see the new state without a reload. cancel closes the screen.
 */
package com.lanvevo.kanic;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.Map;

/**
 * Shows the bid held in Globals.selectedBid. A customer whose job is still "New" can accept it.
 */
public class ViewBidActivity extends ProgressBaseActivity {

    private static final String TAG = "ViewBidActivity";
    private FirebaseFirestore mFirestore;
    private Bid bid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bid);
        mFirestore = FirebaseFirestore.getInstance();
        // The screen that opens this one has to set both selectedBid and selectedJob in Globals;
        // they are read here without a null check.
        bid = Globals.getInstance().selectedBid;

        ((EditText) findViewById(R.id.bidOwner)).setText(bid.workshop.name);
        ((EditText) findViewById(R.id.bidAmount)).setText(Globals.formatPrice(bid.price));
        ((EditText) findViewById(R.id.bidDuration)).setText(bid.duration);
        ((EditText) findViewById(R.id.bidAppointment)).setText(bid.appointment == null ? "N/A" : bid.appointment.toString());
        ((EditText) findViewById(R.id.bidStatus)).setText(bid.status);
        ((EditText) findViewById(R.id.wsAddress)).setText(bid.workshop.address != null ? bid.workshop.address : "N/A");
        ((EditText) findViewById(R.id.wsPhone)).setText(bid.workshop.phone);

        Job job = Globals.getInstance().selectedJob;
        // Otherwise the button keeps the visibility its layout gives it.
        if (Globals.getInstance().currentUser.type.equals(User.USER_CUSTOMER) && job.status.equals("New")) {
            findViewById(R.id.acceptBidBtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * In one batch: the bid is accepted, the job is allocated to the bid's workshop, and the job is
     * added to that workshop's jobs.
     */
    public void acceptBid(View view) {
        showProgressDialog();
        final Job job = Globals.getInstance().selectedJob;
        // The copy embedded in the job already says "Accepted", while the bid object keeps its old
        // status until the commit succeeds.
        Map<String, Object> acceptedBid = bid.toMap();
        acceptedBid.put("status", "Accepted");

        // A batch applies all of its writes or none, so the job cannot end up allocated while its
        // bid is still unaccepted.
        WriteBatch batch = mFirestore.batch();
        batch.update(mFirestore.collection("bids").document(bid.uid), "status", "Accepted");
        DocumentReference jobRef = mFirestore.collection("jobs").document(job.uid);
        batch.update(jobRef, "status", "Allocated");
        batch.update(jobRef, "selectedBid", acceptedBid);
        batch.update(jobRef, "workshop", bid.workshop);
        // arrayUnion adds the job id to the workshop's jobs array only if it is not already there.
        batch.update(mFirestore.collection("users").document(bid.workshop.uid), "jobs",
                FieldValue.arrayUnion(job.uid));

        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressDialog();
                        // These repeat the batch's changes on the shared objects, so anything that
                        // reads Globals.selectedJob afterwards sees it allocated to this workshop.
                        bid.status = "Accepted";
                        job.status = "Allocated";
                        job.selectedBid = bid;
                        job.workshop = bid.workshop;
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open with the error in its status text, and
                        // the local objects keep their old values.
                        hideProgressDialog();
                        Log.w(TAG, "Error accepting bid", e);
                        ((TextView) findViewById(R.id.status)).setText("Error saving!");
                    }
                });
    }

    public void cancel(View view) {
        finish();
    }
}
