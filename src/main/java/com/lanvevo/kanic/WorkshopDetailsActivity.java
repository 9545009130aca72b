/*
 * Shows the workshop stored in Globals.selectedWorkshop in read-only fields, with its average
 * rating, job count and a list of review texts, each followed by a thin black divider.
 */
package com.lanvevo.kanic;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvevo.kanic.models.User;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class WorkshopDetailsActivity extends AppCompatActivity {
    private User workshop;
    private LinearLayout reviewsListHolder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workshop_details);
        init();
    }

    private void init() {
        workshop = Globals.getInstance().selectedWorkshop;
        setTitle(workshop.name);
        EditText name = findViewById(R.id.name);
        name.setText(workshop.name);

        EditText address = findViewById(R.id.wsAddress);
        // A null address shows "N/A"; phone and zip are shown as stored.
        address.setText(workshop.address == null ? "N/A" : workshop.address);

        EditText phone = findViewById(R.id.wsPhone);
        phone.setText(workshop.phone);

        MaterialRatingBar rating = findViewById(R.id.wsRating);
        rating.setRating(workshop.getAvgRatings());

        EditText jobs = findViewById(R.id.wsJobs);
        // The job count is the size of the workshop's jobs list, turned into a String so setText
        // shows it as text.
        jobs.setText(workshop.jobs.size() + "");

        EditText zip = findViewById(R.id.wsZip);
        zip.setText(workshop.zip);

        TextView reviewTV = findViewById(R.id.reviewsTv);
        // The header count and the loop below both use the size of the review list, so "Reviews
        // (0)" means no entries are added.
        reviewTV.setText("Reviews (" + workshop.review.size() + ")");
        reviewsListHolder = findViewById(R.id.reviewsLL);
        // Density stays fractional; each size is rounded to whole pixels, so 1dp at 0.75 is 1px.
        float dp = getResources().getDisplayMetrics().density;

        for (int i = 0; i < workshop.review.size(); i++) {
            String review = workshop.review.get(i);
            TextView v = new TextView(this.getApplicationContext());
            v.setTextColor(getResources().getColor(R.color.colorPrimary));
            v.setText(review);

            View splitter = new View(this);
            // At density 2.0 the divider is 2px tall, with left, top, right and bottom margins of
            // 8, 8, 16 and 64px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(1 * dp));
            params.setMargins(Math.round(4 * dp), Math.round(4 * dp), Math.round(8 * dp), Math.round(32 * dp));
            splitter.setLayoutParams(params);
            splitter.setBackgroundColor(Color.BLACK);

            reviewsListHolder.addView(v);
            // The review text is added before its divider, so each divider sits under its review.
            reviewsListHolder.addView(splitter);
        }
    }

    public void cancel(View view) {
        finish();
    }


}
