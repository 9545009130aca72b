/*
 * Backs a RecyclerView of bids from a Firestore query. The FirestoreAdapter base supplies one
 * DocumentSnapshot per row, onCreateViewHolder inflates the fragment_bid row, and onBindViewHolder
 * passes that snapshot and the constructor's listener to ViewHolder.bind. Binding maps the
 * snapshot into a Bid and fills the row's text views. For customers the row also shows an accept
 * button, and both that button and a tap on the row report the same snapshot through
 * onBidSelected. The current user's type, read from Globals, decides this in both the holder
 * constructor and bind.
 */
package com.lanvevo.kanic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvevo.kanic.Globals;
import com.lanvevo.kanic.R;
import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.User;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;

public class BidAdapter extends FirestoreAdapter<BidAdapter.ViewHolder> {
    /**
     * The hosting screen implements this callback and receives the raw snapshot, so it can read
     * the document id and fields itself.
     */
    public interface OnBidSelectedListener {
        void onBidSelected(DocumentSnapshot bid);
    }

    /**
     * One listener is shared by every row and may be null; each click handler checks for null
     * before calling it.
     */
    private OnBidSelectedListener mListener;

    public BidAdapter(Query query, OnBidSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public BidAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new BidAdapter.ViewHolder(inflater.inflate(R.layout.fragment_bid, parent, false));
    }

    @Override
    public void onBindViewHolder(BidAdapter.ViewHolder holder, int position) {
        holder.bind(getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView statusView;
        TextView priceView;
        TextView durationView;
        private Button acceptBtn;

        public ViewHolder(View itemView) {
            super(itemView);

            statusView = itemView.findViewById(R.id.bid_status);
            nameView = itemView.findViewById(R.id.bid_name);
            priceView = itemView.findViewById(R.id.bid_price);
            durationView =  itemView.findViewById(R.id.bid_duration);
            // acceptBtn is looked up and made visible only for customers, so for other users it
            // stays null. That is why bind repeats the same type check before touching it.
            if (Globals.getInstance().currentUser.type.equals(User.USER_CUSTOMER)) {
                acceptBtn = itemView.findViewById(R.id.acceptBtn);
                acceptBtn.setVisibility(View.VISIBLE);
            }
        }

        public void bind(final DocumentSnapshot snapshot,
                         final OnBidSelectedListener listener) {
            Bid bid = snapshot.toObject(Bid.class);

            // The timestamp is shown as abbreviated weekday and month, day, year and 24-hour time,
            // formatted in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM, dd yyyy HH:mm");
            nameView.setText(dateFormat.format(bid.timestamp));
            statusView.setText(bid.status);
            priceView.setText(Globals.formatPrice(bid.price));
            durationView.setText(bid.duration);

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBidSelected(snapshot);
                    }
                }
            });

            if (Globals.getInstance().currentUser.type.equals(User.USER_CUSTOMER)) {
                acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onBidSelected(snapshot);
                        }
                    }
                });
            }
        }
    }
}
