/*
 * Lists workshop users from Firestore in a RecyclerView, sorted by name and limited to the current
 * user's zip when a user is known. WorkshopAdapter runs the query and reports changes through
 * onDataChanged, which switches between the list and an empty-state text. The adapter listens for
 * updates only between onStart and onStop. Tapping a workshop stores it as a User in Globals and
 * opens WorkshopDetailsActivity. The host context must implement
 * OnListFragmentInteractionListener, or onAttach throws.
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

import com.lanvevo.kanic.adapter.WorkshopAdapter;
import com.lanvevo.kanic.models.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

/**
 * A fragment representing a list of workshops.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class WorkshopsFragment extends Fragment implements WorkshopAdapter.OnWorkshopSelectedListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 unless newInstance passed a column count in the arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private FirebaseFirestore mFirestore;
    private FirebaseAuth mAuth;
    private View rootView;
    private WorkshopAdapter mAdapter;
    private RecyclerView recyclerView;

    public WorkshopsFragment() {
    }

    @SuppressWarnings("unused")
    public static WorkshopsFragment newInstance(int columnCount) {
        WorkshopsFragment fragment = new WorkshopsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing; 0 falls under the linear layout below,
            // like 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workshops_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();
        recyclerView = rootView.findViewById(R.id.recycleviewlist);
        // A count of 1 or less gives a vertical list; 3 gives a grid with three columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // init runs after the layout manager is set, so the adapter is attached to a RecyclerView
        // that is ready to lay out.
        init();

        setHasOptionsMenu(true);
        return rootView;
    }

    private void init() {
        final TextView mEmptyView = rootView.findViewById(R.id.viewEmptyTv);
        // Enable Firestore logging
        FirebaseFirestore.setLoggingEnabled(true);

        // Firestore
        mFirestore = FirebaseFirestore.getInstance();

        // Auth
        mAuth = FirebaseAuth.getInstance();

        // The zip filter uses currentUser as it is when init runs. If currentUser is null, every
        // WORKSHOP user is listed by name, and a user loaded later does not change the query until
        // the view is created again.
        Query query = mFirestore.collection("users").whereEqualTo("type", "WORKSHOP");
        query = (Globals.getInstance().currentUser != null ? query.whereEqualTo("zip", Globals.getInstance().currentUser.zip) : query).orderBy("name", Query.Direction.ASCENDING);

        mAdapter = new WorkshopAdapter(query, this) {
            @Override
            protected void onDataChanged() {
                // Show/hide content if the query returns empty.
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
        // Sets the same visibility from the adapter's count right after it is built, before
        // onDataChanged has run.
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
        // Attaching to a context that does not implement the listener fails immediately with a
        // RuntimeException.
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
        // Clears the listener so the fragment keeps no reference to its host after detaching.
        mListener = null;
    }

    @Override
    public void onWorkshopSelected(DocumentSnapshot workshop) {
        // The converted user is stored in Globals before the details activity starts, because that
        // activity reads it in init.
        // Go to the details page for the selected workshop
        Globals.getInstance().selectedWorkshop = User.convert(workshop);
        startActivity(new Intent(getActivity(), WorkshopDetailsActivity.class));

    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(User workshop);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start listening for Firestore updates
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            // Stopping the listener in onStop pairs with startListening in onStart, so snapshot
            // updates arrive only while the fragment is started.
            mAdapter.stopListening();
        }
    }
}
