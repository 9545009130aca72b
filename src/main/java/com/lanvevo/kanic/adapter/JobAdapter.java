/*
 * Lists jobs from a Firestore query in a RecyclerView, one fragment_job row for each snapshot the
 * FirestoreAdapter base supplies. Binding converts each snapshot with Job.convert, so the job
 * carries its document id. The row then shows the job's creation time, status, bid count, services
 * and, when present, its rating. For a workshop user, a new job that this user has already bid on
 * is relabelled so it stands apart from jobs still open to them. Tapping a row passes its snapshot
 * to the listener given to the constructor.
 */
package com.lanvevo.kanic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvevo.kanic.Globals;
import com.lanvevo.kanic.R;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class JobAdapter extends FirestoreAdapter<JobAdapter.ViewHolder> {
    public interface OnJobSelectedListener {
        void onJobSelected(DocumentSnapshot job);
    }

    private OnJobSelectedListener mListener;

    public JobAdapter(Query query, OnJobSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.fragment_job, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView statusView;
        TextView bidsCountView;
        TextView jobServicesView;
        MaterialRatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.job_name);
            ratingBar =  itemView.findViewById(R.id.job_ratings);
            statusView =  itemView.findViewById(R.id.job_status);
            bidsCountView =  itemView.findViewById(R.id.job_bids);
            jobServicesView =  itemView.findViewById(R.id.job_services);
        }

        public void bind(final DocumentSnapshot snapshot,
                         final OnJobSelectedListener listener) {

            Job job = Job.convert(snapshot);

            SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM, dd yyyy HH:mm");
            nameView.setText(dateFormat.format(job.timestamp));
            // The rating bar is hidden when ratings is null or exactly 0, so unrated jobs show no
            // empty stars. GONE also frees the bar's space in the layout. The else branch is
            // needed because a recycled row may have shown the bar for an earlier job.
            if (job.ratings != null && job.ratings != 0f) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(job.ratings);
            } else {
                ratingBar.setVisibility(View.GONE);
            }

            User currentUser = Globals.getInstance().currentUser;
            statusView.setText(job.status);
            // Counts the bid ids stored on the job, so three ids give "Bids: 3".
            bidsCountView.setText("Bids: " + job.bids.size());
            jobServicesView.setText(job.getServicesAsString());

            // The relabel applies only when status is exactly "New" and the document id appears in
            // the current user's bidded_jobs list. It overwrites the status text set just above.
            if (currentUser.type.equals(User.USER_WORKSHOP)) {
                String uid = snapshot.getId();
                if (job.status.equals("New") && Globals.getInstance().currentUser.hasBiddedJob(uid)) {
                    statusView.setText("My Bid Pending");
                    job._status = "Bid";
                }
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onJobSelected(snapshot);
                    }
                }
            });
        }

    }
}
