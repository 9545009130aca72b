/*
 * Keeps a Firestore snapshot listener on the bids whose workshop.uid is the signed-in Firebase
 * user, and posts a notification for each bid document modified after the listener's first
 * snapshot. onStartCommand registers a new listener only when the signed-in uid differs from the
 * one last used, removing the old registration first. onDestroy removes the registration.
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.lanvevo.kanic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanvevo.kanic.models.Bid;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Tells the signed-in workshop when one of its bids changes, e.g. when a customer accepts it.
 */
public class NotificationService extends Service {

    private static final String CHANNEL_ID = "bids";
    /**
     * The current registration and the uid it listens for; onStartCommand always changes them
     * together.
     */
    private ListenerRegistration mRegistration;
    private String mUid;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Listens to the bids of the user signed in now; Globals.currentUser may not be loaded yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uid = FirebaseAuth.getInstance().getUid();
        // A repeat start for the same user keeps the existing listener, and with nobody signed in
        // nothing changes.
        if (uid != null && !uid.equals(mUid)) {
            if (mRegistration != null) {
                mRegistration.remove();
            }
            mUid = uid;
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O; on older versions
                // NotificationCompat accepts the channel id without one.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Bids",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            mRegistration = FirebaseFirestore.getInstance().collection("bids")
                    .whereEqualTo("workshop.uid", uid)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        // The first snapshot holds the bids as they are; only later changes count.
                        private boolean first = true;

                        @Override
                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                            // An error is dropped without any notification.
                            if (e != null || first) {
                                first = false;
                                return;
                            }
                            for (DocumentChange change : snapshots.getDocumentChanges()) {
                                // Only MODIFIED changes notify; bids added or removed for this
                                // workshop post nothing.
                                if (change.getType() == DocumentChange.Type.MODIFIED) {
                                    Bid bid = Bid.convert(change.getDocument());
                                    // The notification id is the hash of the bid's uid, so a later
                                    // change to the same bid replaces its notification instead of
                                    // adding another.
                                    manager.notify(bid.uid.hashCode(), new NotificationCompat.Builder(
                                            NotificationService.this, CHANNEL_ID)
                                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                                            .setContentTitle("Bid " + bid.status)
                                            .setContentText(bid.job.getServicesAsString())
                                            .setAutoCancel(true)
                                            .build());
                                }
                            }
                        }
                    });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mRegistration != null) {
            mRegistration.remove();
        }
        super.onDestroy();
    }
}
