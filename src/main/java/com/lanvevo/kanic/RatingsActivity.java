/*
 * Lets a customer rate and review the shared selected job. `saveRatings` first requires a star
 * rating, then queues updates to the job document in a Firestore `WriteBatch`. It then reads the
 * workshop's user document, appends the new rating and review to its lists, and adds those writes
 * to the same batch. The job and workshop documents are then stored together in one commit. One
 * failure listener serves both the read and the commit, and success copies the values into the
 * shared job and closes the screen.
 */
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
import com.lanvevo.kanic.models.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

public class RatingsActivity extends ProgressBaseActivity implements
        View.OnClickListener {

    /**
     * Log tag used when a read or commit fails.
     */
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

        // Cleared first so an earlier "Please select a rating!" does not linger once a rating is
        // chosen.
        mStatusTextView.setText("");
        boolean valid = true;
        // A bar with no star chosen reports 0, which is rejected, while 3.5 passes. The review
        // text may stay empty.
        if (ratingBar.getRating() <= 0) {
            valid = false;
            mStatusTextView.setText("Please select a rating!");
        }

        return valid;
    }


    /**
     * Ignores its argument and shows "Error saving!" whatever is passed.
     */
    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        mStatusTextView.setText("Error saving!");
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.saveRatings) {
            saveRatings();
        }
    }

    private void saveRatings() {

        if (!validateForm()) {
            return;
        }

        showProgressDialog();

        // Read once and held final so the async callbacks below use these values even if the
        // inputs change meanwhile.
        final String review = reviewEt.getText().toString();
        final float ratings = ratingBar.getRating();
        final Job job = Globals.getInstance().selectedJob;
        // A failure in either the workshop read or the batch commit hides the dialog and puts
        // "Error saving!" into the status view.
        final OnFailureListener failure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.w(TAG, "Error adding document", e);
                TextView textView = findViewById(R.id.status);
                textView.setText("Error saving!");
            }
        };
        // Nothing queued in the batch is sent until `commit`. If the workshop read fails, the job
        // document stays unchanged as well.
        final WriteBatch batch = mFirestore.batch();
        DocumentReference jobRef = mFirestore.collection("jobs").document(job.uid);
        // These overwrite the job's single rating and review; the rating is stored as the bar's
        // float value.
        batch.update(jobRef, "ratings", ratings);
        batch.update(jobRef, "review", review);
        final DocumentReference  workshopRef = mFirestore.collection("users").document(job.workshop.uid);
        // Each rating and review is a new entry, even one the workshop's lists already hold, so
        // the lists are read, appended to and written whole.
        workshopRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot snapshot) {
                User workshop = User.convert(snapshot);
                // For example, stored ratings [4.0, 5.0] with a new 3.0 become [4.0, 5.0, 3.0],
                // and that whole list replaces the field.
                workshop.ratings.add(ratings);
                workshop.review.add(review);
                batch.update(workshopRef, "ratings", workshop.ratings);
                batch.update(workshopRef, "review", workshop.review);
                // The screen closes, and the shared selected job gets the new review and rating,
                // only once the batch is stored.
                batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        job.review = review;
                        job.ratings = ratings;
                        // Returns to the previous screen, which sees the updated job through the
                        // shared `Globals` instance.
                        finish();
                    }
                }).addOnFailureListener(failure);
            }
        }).addOnFailureListener(failure);
    }


    public void cancel(View view) {
        finish();
    }
}
