/*
 * Shows a live query over the jobs collection in a RecyclerView through a JobAdapter, and swaps in
 * an empty-text view whenever the query has no rows. onCreateView builds the views and calls init,
 * which picks the filter from the mine flag and Globals.currentUser. onStart and onStop then start
 * and stop the adapter's snapshot listener. A tapped row is converted, stored in
 * Globals.selectedJob, and ViewJobActivity is started.
 */
package com.lanvevo.kanic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvevo.kanic.adapter.JobAdapter;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

/**
 * A live list of jobs, newest first: the new jobs in the current user's zip, or with mine set the
 * customer's own jobs or the jobs allocated to the workshop. Tapping a job opens ViewJobActivity.
 */
public class JobFragment extends Fragment implements JobAdapter.OnJobSelectedListener {

    /**
     * Set only by the one-argument constructor; the empty constructor leaves it false, which
     * selects the new jobs in the user's zip.
     */
    private boolean mine;
    private OnListFragmentInteractionListener mListener;
    private View rootView;
    private JobAdapter mAdapter;
    private RecyclerView recyclerView;
    private TextView mEmptyView;

    public JobFragment() {
    }

    public JobFragment(boolean mine) {
        this.mine = mine;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_list, container, false);
        recyclerView = rootView.findViewById(R.id.recycleviewlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        mEmptyView = rootView.findViewById(R.id.viewEmptyTv);
        init();
        return rootView;
    }

    private void init() {
        // currentUser must already be loaded when the view is created, because its zip, type and
        // uid choose the filter.
        User user = Globals.getInstance().currentUser;
        Query query = FirebaseFirestore.getInstance().collection("jobs");
        // Example: a workshop with mine set gets jobs whose workshop.uid equals its uid, and a
        // customer with mine set gets jobs whose user.uid equals its uid.
        if (!mine) {
            query = query.whereEqualTo("status", "New").whereEqualTo("zip", user.zip);
        } else if (user.type.equals(User.USER_WORKSHOP)) {
            query = query.whereEqualTo("workshop.uid", user.uid);
        } else {
            query = query.whereEqualTo("user.uid", user.uid);
        }
        // The ordering is added after the branch, so every variant of the list shows the newest
        // timestamp at the top.
        query = query.orderBy("timestamp", Query.Direction.DESCENDING);

        // The anonymous subclass sends each new snapshot's row count to showEmpty and reports
        // listener errors as a Snackbar on the root view.
        mAdapter = new JobAdapter(query, this) {
            @Override
            protected void onDataChanged() {
                showEmpty(getItemCount() == 0);
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                Snackbar.make(rootView,
                        "Error: check logs for info.", Snackbar.LENGTH_LONG).show();
            }
        };
        // The list stays hidden behind the empty text until the first snapshot arrives and
        // onDataChanged counts its rows.
        showEmpty(true);
        recyclerView.setAdapter(mAdapter);
    }

    private void showEmpty(boolean empty) {
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time unless the host implements the listener, instead of failing later.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * ViewJobActivity reads the job from Globals, so it is stored before the activity starts.
     */
    @Override
    public void onJobSelected(DocumentSnapshot job) {
        Globals.getInstance().selectedJob = Job.convert(job);
        startActivity(new Intent(getActivity(), ViewJobActivity.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter exists only once onCreateView has run, so a start without a view does
        // nothing.
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the Firestore listener stops updates while the fragment is not visible; the
        // next onStart registers it again.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Job item);
    }
}
