/*
 * Shows a live, newest-first list of bids read through BidAdapter. Customers see the bids on the
 * job in Globals.selectedJob, while any other user type sees the bids whose workshop uid is their
 * own. The adapter listens only between onStart and onStop, and its onDataChanged hook switches
 * between the list and an empty-state view. Tapping a bid stores its converted Bid in Globals and
 * opens ViewBidActivity. The host context must implement OnListFragmentInteractionListener, or
 * onAttach throws.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvevo.kanic.adapter.BidAdapter;
import com.lanvevo.kanic.models.Bid;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

public class BidFragment extends Fragment implements BidAdapter.OnBidSelectedListener{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column means a vertical list; more than one means a grid.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private FirebaseFirestore mFirestore;
    private Query mQuery;
    private FirebaseAuth mAuth;
    private BidAdapter mAdapter;
    private RecyclerView recyclerView;
    private Context context;
    private View rootView;
    private static FloatingActionButton fab;

    public BidFragment() {
    }

    /**
     * onAttach replaces this listener with the host context anyway.
     */
    public BidFragment(OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * The column count goes through the arguments Bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static BidFragment newInstance(int columnCount) {
        BidFragment fragment = new BidFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bid_list, container, false);
        rootView = view;

        Context context = view.getContext();
        recyclerView = rootView.findViewById(R.id.recycleviewlist);
        // For example, a count of 3 gives a three-column grid, while 0 or 1 gives a vertical list.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }


        // init must run after rootView and recyclerView are set, because it uses both.
        init();
        setHasOptionsMenu(true);
        return view;
    }

    private void init() {
        // getActivity is not null during onCreateView, since the fragment is attached by then.
        context = getActivity().getApplicationContext();
        final TextView mEmptyView = rootView.findViewById(R.id.viewEmptyTv);

        FirebaseFirestore.setLoggingEnabled(true);
        mFirestore = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        String uid = mAuth.getUid();

        // Any type other than "CUSTOMER" takes the workshop branch.
        if(Globals.getInstance().currentUser.type.equals("CUSTOMER")) {
            // Filtering on one field while ordering by another typically needs a composite index
            // in Firestore.
            mQuery = mFirestore.collection("bids")
                    .whereEqualTo("job.uid", Globals.getInstance().selectedJob.uid)
                    .orderBy("timestamp", Query.Direction.DESCENDING);
        } else
        {
            mQuery = mFirestore.collection("bids")
                    .whereEqualTo("workshop.uid", uid)
                    .orderBy("timestamp", Query.Direction.DESCENDING);
        }

        // The anonymous subclass supplies the hooks that keep the empty view in step with each
        // change to the data.
        mAdapter = new BidAdapter(mQuery, BidFragment.this) {
            @Override
            protected void onDataChanged() {
                if (getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                // Show a snackbar on errors
                Snackbar.make(rootView,
                        "Error: check logs for info.", Snackbar.LENGTH_LONG).show();
            }
        };

        // Sets the starting visibility before listening begins; onDataChanged updates it
        // afterwards.
        if (mAdapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(mAdapter);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive list interactions.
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
        // Dropping the reference keeps the detached fragment from holding on to its former host.
        mListener = null;
    }

    @Override
    public void onBidSelected(DocumentSnapshot bid) {
        // The selected bid is passed through Globals, since the intent carries no extras.
        Globals.getInstance().selectedBid = Bid.convert(bid);
        Intent intent = new Intent(getActivity(), ViewBidActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // mAdapter is null until onCreateView has run init.
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            // Stopping the listener ends snapshot updates while the fragment is not visible.
            mAdapter.stopListening();
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Bid item);
    }

}
