package com.lanvevo.kanic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvevo.kanic.models.Job;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

public class RatingsActivity extends ProgressBaseActivity implements
        View.OnClickListener {

    private static final String TAG = "AddBidActivty";
    private Context context;
    private EditText reviewEt;
    private RatingBar ratingBar;
    private TextView mStatusTextView;

    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = getApplicationContext();
        mStatusTextView = findViewById(R.id.status);
        reviewEt = findViewById(R.id.jobReview);
        ratingBar = findViewById(R.id.ratingBar);
        findViewById(R.id.saveRatings).setOnClickListener(this);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
    }

    private boolean validateForm() {

        // Clears any earlier message so only this check's result is shown.
        mStatusTextView.setText("");
        boolean valid = true;
        // A rating of zero means no star was chosen, so a rating is required to save.
        if (ratingBar.getRating() <= 0) {
            valid = false;
            mStatusTextView.setText("Please select a rating!");
        }

        return valid;
    }


    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        mStatusTextView.setText("Error saving!");
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.saveRatings) {
            saveBid();
        }
    }

    private void saveBid() {

        if (!validateForm()) {
            return;
        }

        showProgressDialog();

        mAuth.getCurrentUser();

        // The shared selected job gets the new review and rating before the write, so it already
        // holds them while the batch runs.
        Globals.getInstance().selectedJob.review = reviewEt.getText().toString();
        Globals.getInstance().selectedJob.ratings = ratingBar.getRating();
        Job job = Globals.getInstance().selectedJob;
        // The batch applies all four updates together or none of them.
        WriteBatch batch = mFirestore.batch();
        DocumentReference jobRef = mFirestore.collection("jobs").document(job.uid);
        batch.update(jobRef, "ratings", job.ratings);
        batch.update(jobRef, "review", job.review);
        DocumentReference  workshopRef = mFirestore.collection("users").document(job.workshop.uid);
        // arrayUnion adds a value only if the array lacks it. If ratings is [4.0], adding 4.0
        // leaves [4.0], and an identical review text is stored once.
        batch.update(workshopRef, "ratings", FieldValue.arrayUnion(job.ratings));
        batch.update(workshopRef, "review", FieldValue.arrayUnion(job.review));
        // onComplete runs after success and after failure, so the screen closes in both cases.
        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.w(TAG, "Error adding document", e);
                TextView textView = findViewById(R.id.status);
                textView.setText("Error saving!");
            }
        });
    }


    public void cancel(View view) {
        finish();
    }
}
