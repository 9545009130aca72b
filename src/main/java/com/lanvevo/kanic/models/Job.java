/*
 * Holds a job posted by a user, with the ids of bids it received and, once set, the chosen bid and
 * the workshop doing it. convert fills the job from a snapshot and sets uid to the document id.
 * toMap gives the map to store, and getServicesAsString formats the services for display.
 */
package com.lanvevo.kanic.models;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class Job {
    public String uid;
    public Date timestamp;
    public String zip;
    public User user;
    public User workshop;
    public String status;
    public String description;
    /**
     * Both lists start empty, so a new Job can be displayed or have its bids counted before any
     * services or bids are added.
     */
    public List<String> services = new ArrayList<>();
    public Float ratings;
    public String review;
    public List<String> bids = new ArrayList<>();
    public String id;
    public Bid selectedBid;

    /**
     * _status is left out of toMap, so it is never written through that map.
     */
    public String _status;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("workshop", workshop);
        result.put("user", user);
        result.put("zip", zip);
        result.put("timestamp", timestamp);
        result.put("status", status);
        result.put("description", description);
        result.put("services", services);
        result.put("ratings", ratings);
        result.put("review", review);
        result.put("bids", bids);
        result.put("id", id);
        result.put("selectedBid", selectedBid);

        return result;
    }

    public static Job convert(DocumentSnapshot snapshot) {
        Job job = snapshot.toObject(Job.class);
        job.uid = snapshot.getId();
        return job;
    }

    public String getServicesAsString(){
        StringBuilder str = new StringBuilder();
        // The separator is empty before the first item and ", " after it, so ["Oil", "Brakes"]
        // becomes "Oil, Brakes" and an empty list gives "".
        String prefix = "";

        for(String s : services){
            str.append(prefix);
            str.append(s);
            prefix = ", ";
        }
        return str.toString();
    }

}
