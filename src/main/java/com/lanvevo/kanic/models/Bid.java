/*
 * Holds one bid as stored in Firestore, with the workshop and the job nested as whole objects.
 * convert maps a snapshot and copies the document id into uid, and toMap builds the field map for
 * writing it back.
 */
package com.lanvevo.kanic.models;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Bid {
    public String uid;
    public User workshop;
    public Job job;
    public Date timestamp;
    public Date appointment;
    public String status;
    public double price;
    public String duration;

    /**
     * _status is left out of toMap, so it is never written through that map.
     */
    public String _status;

    public static Bid convert(DocumentSnapshot snapshot) {
        Bid bid = snapshot.toObject(Bid.class);
        bid.uid = snapshot.getId();
        return bid;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("workshop", workshop);
        result.put("job", job);
        result.put("timestamp", timestamp);
        result.put("status", status);
        result.put("price", price);
        result.put("duration", duration);
        result.put("appointment", appointment);

        return result;
    }

}
