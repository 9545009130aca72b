/*
 * Shows workshop users from a Firestore query as RecyclerView rows built from fragment_workshops.
 * User.convert turns each snapshot the FirestoreAdapter base supplies into a User. The row then
 * gets that user's name, phone, average rating and the number of job ids on record. A tap on the
 * row reports the snapshot to the listener passed to the constructor, if one was given.
 */
package com.lanvevo.kanic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvevo.kanic.R;
import com.lanvevo.kanic.models.User;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class WorkshopAdapter extends FirestoreAdapter<WorkshopAdapter.ViewHolder> {

    public interface OnWorkshopSelectedListener {

        void onWorkshopSelected(DocumentSnapshot workshop);

    }

    private OnWorkshopSelectedListener mListener;

    public WorkshopAdapter(Query query, OnWorkshopSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.fragment_workshops, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView contactView;
        TextView numJobsView;
        MaterialRatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            numJobsView = itemView.findViewById(R.id.jobs_done);
            ratingBar = itemView.findViewById(R.id.rating);
            contactView = itemView.findViewById(R.id.contact);
        }

        public void bind(final DocumentSnapshot snapshot,
                         final OnWorkshopSelectedListener listener) {

            User user = User.convert(snapshot);

            nameView.setText(user.name);
            // getAvgRatings returns 0 for a user with no ratings, so such rows show an empty bar
            // rather than hiding it.
            ratingBar.setRating(user.getAvgRatings());
            contactView.setText(user.phone);
            // Counts entries in the user's jobs list, so two ids give "Jobs: 2".
            numJobsView.setText("Jobs: " + user.jobs.size());
            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onWorkshopSelected(snapshot);
                    }
                }
            });
        }

    }
}
