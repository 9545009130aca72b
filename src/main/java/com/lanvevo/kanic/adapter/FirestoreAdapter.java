/*
 * Acts as a RecyclerView adapter and as the EventListener of its own Query. While registered, each
 * QuerySnapshot replaces the whole row list, then RecyclerView and the subclass hook are told it
 * changed. Subclasses read rows through getSnapshot and may override onError and onDataChanged,
 * which do nothing by default.
 */
package com.lanvevo.kanic.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

/**
 * RecyclerView adapter whose rows are the current documents of a Firestore query, kept up to date
 * by a snapshot listener between startListening and stopListening.
 */
public abstract class FirestoreAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements EventListener<QuerySnapshot> {

    private Query mQuery;
    private ListenerRegistration mRegistration;
    /**
     * Rebuilt in full from every snapshot; it starts empty, so getItemCount is 0 until the first
     * event.
     */
    private ArrayList<DocumentSnapshot> mSnapshots = new ArrayList<>();

    public FirestoreAdapter(Query query) {
        mQuery = query;
    }

    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        // After an error the rows from the last good snapshot stay in place.
        if (e != null) {
            onError(e);
            return;
        }
        mSnapshots.clear();
        for (DocumentSnapshot snapshot : documentSnapshots) {
            mSnapshots.add(snapshot);
        }
        // onDataChanged runs after the redraw is requested, so a subclass reading getItemCount
        // there sees the new size.
        notifyDataSetChanged();
        onDataChanged();
    }

    public void startListening() {
        // A second start is a no-op, so at most one listener is registered; stopListening nulls
        // the field so the next start can register again.
        if (mRegistration == null) {
            mRegistration = mQuery.addSnapshotListener(this);
        }
    }

    public void stopListening() {
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    protected DocumentSnapshot getSnapshot(int index) {
        return mSnapshots.get(index);
    }

    protected void onError(FirebaseFirestoreException e) {
    }

    protected void onDataChanged() {
    }
}
