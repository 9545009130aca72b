/*
 * Shows one job taken from the shared Globals singleton, filling read-only fields with the
 * customer, numbered services, car, description and status, and with the review and rating once a
 * completed job has ratings. The viewer's user type and the job status decide what else appears. A
 * customer sees a bid list fragment while the job is New and the chosen bid after that; a workshop
 * sees the chosen bid once the job is past New. onStart sets one action button whose label and
 * visibility follow the status. bidJob moves the job through New, Allocated, Started and
 * Completed, either by opening another screen or by writing the new status to the job's Firestore
 * document.
 */
package com.lanvevo.kanic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ViewJobActivity extends ProgressBaseActivity implements BidFragment.OnListFragmentInteractionListener {

    LinearLayout serviceListHolder;
    private TextInputEditText custView;
    private ArrayList<CheckBox> servicesCB;
    /**
     * Holds the same object as Globals.selectedJob, so status changes written through Globals in
     * onStart and updateStatus are seen here too.
     */
    private Job job;
    private String TAG = "ViewJobActivity";
    private FirebaseFirestore mFirestore;
    private Context context;
    /**
     * Set only by openBidsFragment; cancel removes it from the fragment manager and clears it.
     */
    private BidFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_job);
        init();
    }

    private void init() {
        mFirestore = FirebaseFirestore.getInstance();
        context = this;
        // init reads selectedJob, its user and car, and Globals.currentUser without null checks,
        // so all of them are expected to be set before this activity starts.
        job = Globals.getInstance().selectedJob;
        servicesCB = new ArrayList<CheckBox>();
        serviceListHolder = findViewById(R.id.servicesLL);

        custView = findViewById(R.id.custEt);


        custView.setText(job.user.name);

        // Each service becomes its own TextView, numbered from 1 in list order; ["Oil", "Brakes"]
        // gives "1. Oil" then "2. Brakes" inside servicesLL.
        for (int i = 0; i < job.services.size(); i++) {
            String service = job.services.get(i);
            TextView v = new TextView(context);
            v.setTextColor(getResources().getColor(R.color.colorPrimary));
            v.setText((i + 1) + ". " + service);
            serviceListHolder.addView(v);
        }

        EditText description = findViewById(R.id.description);
        // A null or empty description shows the fixed placeholder text instead.
        description.setText(job.description == null || job.description.equals("") ? "No Description!" : job.description);

        EditText status = findViewById(R.id.jobStatus);
        status.setText(job.status);

        EditText carMake = findViewById(R.id.carMake);
        carMake.setText(job.user.car.make);

        EditText carModel = findViewById(R.id.carModel);
        carModel.setText(job.user.car.model);

        EditText carYear = findViewById(R.id.carYear);
        // Appending an empty string hands setText a String, whatever type the year field has.
        carYear.setText(job.user.car.year + "");

        // The ratings block stays hidden unless the status is exactly "Completed" and ratings is
        // non-null; a null or empty review shows "No review".
        if (job.status.equals("Completed") && job.ratings != null) {
            findViewById(R.id.viewJobRatingsContainer).setVisibility(View.VISIBLE);
            EditText review = findViewById(R.id.jobReview);
            review.setText(job.review == null || job.review.equals("") ? "No review" : job.review);
            MaterialRatingBar jobRating = findViewById(R.id.jobRating);
            jobRating.setRating(job.ratings);
        }

        // Only the exact type "CUSTOMER" takes this branch; every other type takes the workshop
        // path below.
        if (Globals.getInstance().currentUser.type.equals("CUSTOMER")) {
            // a new job shows all bids, otherwise the selected bid is shown
            if (job.status.equals("New"))
                openBidsFragment();
            else
                showSelectedBid();
        } else {
            // A workshop viewing a New job gets neither the bid list nor a selected bid; its bid
            // button is set up in onStart.
            if (!job.status.equals("New")) showSelectedBid();
        }

    }

    private void getSelectedBid() {
        showProgressDialog();
        mFirestore.collection("bids").document(job.selectedBid.uid)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                        }
                    }
                });
    }

    private void showSelectedBid() {
        // Reads selectedBid and its workshop directly, so init calls this only for jobs past New.
        // Appointment and address fall back to "N/A"; duration and phone are shown as stored.
        Bid b = job.selectedBid;

        findViewById(R.id.viewJobProgressContainer).setVisibility(View.VISIBLE);
        // hide bid buttons
        findViewById(R.id.bidButtons).setVisibility(View.GONE);

        EditText bidOwner = findViewById(R.id.bidOwner);
        bidOwner.setText(b.workshop.name);

        EditText bidDuration = findViewById(R.id.bidDuration);
        bidDuration.setText(b.duration);

        EditText bidAmount = findViewById(R.id.bidAmount);
        // The price goes through Globals.formatPrice rather than being shown raw.
        bidAmount.setText(Globals.formatPrice(b.price));

        EditText bidStatus = findViewById(R.id.bidStatus);
        bidStatus.setText(b.status);

        EditText bidAppointment = findViewById(R.id.bidAppointment);
        bidAppointment.setText(b.appointment == null ? "N/A" : b.appointment.toString());

        EditText wsAddress = findViewById(R.id.wsAddress);
        wsAddress.setText(b.workshop.address != null ? b.workshop.address : "N/A");

        EditText wsPhone = findViewById(R.id.wsPhone);
        wsPhone.setText(b.workshop.phone);
    }

    public void acceptBid(View view) {
    }

    /**
     * Replaces whatever is in bids_layout with a new BidFragment built with this activity, and
     * adds the transaction to the back stack so Back pops the fragment before leaving the
     * activity.
     */
    public void openBidsFragment() {
        fragment = new BidFragment(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.bids_layout, fragment);
        fragmentTransaction.addToBackStack(fragment.toString());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

    }

    @Override
    public void onStart() {
        // The button state is worked out on every start, so coming back from AddBidActivity or
        // RatingsActivity re-applies it. For a workshop: a New job it already bid on is disabled,
        // Allocated shows "Start Job", Started shows "Complete Job", and Completed hides the
        // button. For anyone else the button is hidden unless the job is Completed with no
        // ratings, where it reads "Rate Job".
        if (Globals.getInstance().currentUser.type.equals("WORKSHOP")) {
            Button btn = findViewById(R.id.bidJobBtn);
            btn.setVisibility(View.VISIBLE);
            // if job is still new && user has already bid on it - mute button
            if (job.status.equals("New") && Globals.getInstance().currentUser.hasBiddedJob(job.uid)) {
                // Only the in-memory _status marker is written; status and the Firestore document
                // stay unchanged.
                Globals.getInstance().selectedJob._status = "Bid";
            }

            // Calling equals on the literal avoids a NullPointerException when _status was never
            // set.
            if ("Bid".equals(Globals.getInstance().selectedJob._status))
                findViewById(R.id.bidJobBtn).setEnabled(false);
            else if (Globals.getInstance().selectedJob.status.equals("Allocated"))
                ((Button) findViewById(R.id.bidJobBtn)).setText("Start Job");
            else if (Globals.getInstance().selectedJob.status.equals("Started"))
                ((Button) findViewById(R.id.bidJobBtn)).setText("Complete Job");
            else if (Globals.getInstance().selectedJob.status.equals("Completed"))
                findViewById(R.id.bidJobBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bidJobBtn).setVisibility(View.GONE);
            if (Globals.getInstance().selectedJob.status.equals("Completed") && Globals.getInstance().selectedJob.ratings == null) {
                findViewById(R.id.bidJobBtn).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.bidJobBtn)).setText("Rate Job");
            }

        }
        super.onStart();
    }

    private void getBid() {
        showProgressDialog();
        mFirestore.collection("bids").document()
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (!document.exists()) {
                                Log.d(TAG, "No such document");
                            }
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                        }
                    }
                });
    }

    /**
     * Removes the bid list fragment, if one was opened, before finishing the activity.
     */
    public void cancel(View view) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit();
            fragment = null;
        }

        finish();
    }

    /**
     * Branches on the current status held in Globals. Allocated and Started write the next status
     * through updateStatus. The button label or visibility changes right away, not in the write
     * callback.
     */
    public void bidJob(View view) {
        if (Globals.getInstance().selectedJob.status.equals("New")) {
            startActivity(new Intent(this, AddBidActivity.class));
        } else if (Globals.getInstance().selectedJob.status.equals("Allocated")) {
            updateStatus("Started");
            ((Button) findViewById(R.id.bidJobBtn)).setText("Complete Job");
        } else if (Globals.getInstance().selectedJob.status.equals("Started")) {
            updateStatus("Completed");
            findViewById(R.id.bidJobBtn).setVisibility(View.GONE);
        } else if (Globals.getInstance().selectedJob.status.equals("Completed")) {
            // Only customers reach this branch, because onStart shows the button for a Completed
            // job only as "Rate Job".
            startActivity(new Intent(this, RatingsActivity.class));
        }
    }

    /**
     * The shared job and the status field are updated in the completion callback, only when the
     * write succeeded. The progress dialog closes there either way.
     */
    private void updateStatus(String status) {
        showProgressDialog();

        // Only the "status" field of the job's document, keyed by its uid, is changed.
        mFirestore.collection("jobs").document(Globals.getInstance().selectedJob.uid)
                .update("status", status)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Globals.getInstance().selectedJob.status = status;
                            ((EditText) findViewById(R.id.jobStatus)).setText(status);
                        }
                        hideProgressDialog();
                    }
                });
    }


    @Override
    public void onListFragmentInteraction(Bid item) {

    }

}
