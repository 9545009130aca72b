/*
 * Holds an app user, either a customer or a workshop as set by type, with id lists that link the
 * user to bids and jobs, plus ratings and reviews. convert reads a snapshot and sets uid to its
 * document id, and toMap gives the map to store. The has methods test list membership with a
 * linear scan, and getAvgRatings averages the ratings list.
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
public class User {
    /**
     * type is compared against these two values with equals, so stored strings must match exactly,
     * including case.
     */
    public static final String USER_CUSTOMER = "CUSTOMER";
    public static final String USER_WORKSHOP = "WORKSHOP";

    public String uid;
    public String name;
    public String email;
    public String zip;
    public Date dob;
    public Car car;
    public String phone;
    public String address;
    public String type;
    public String id;

    public List<String> bids = new ArrayList<>();
    public List<String> jobs = new ArrayList<>();
    /**
     * Holds the ids of jobs this user has bid on; JobAdapter checks this list to relabel jobs for
     * workshops.
     */
    public List<String> bidded_jobs = new ArrayList<>();
    public List<Float> ratings = new ArrayList<>();
    public List<String> review = new ArrayList<>();

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("name", name);
        result.put("email", email);
        result.put("zip", zip);
        result.put("dob", dob);
        result.put("car", car);
        result.put("phone", phone);
        result.put("address", address);
        result.put("type", type);
        result.put("bids", bids);
        result.put("jobs", jobs);
        result.put("bidded_jobs", bidded_jobs);
        result.put("ratings", ratings);
        result.put("review", review);
        return result;
    }

    /**
     * A null uuid never matches, since equals on a non-null id returns false.
     */
    public boolean hasBid(String uuid) {
        for (String id : bids) {
            if (id.equals(uuid))
                return true;
        }
        return false;
    }

    public boolean hasBiddedJob(String uuid) {
        for (String id : bidded_jobs) {
            if (id.equals(uuid))
                return true;
        }
        return false;
    }

    public boolean hasJob(String uuid) {
        for (String id : jobs) {
            if (id.equals(uuid))
                return true;
        }
        return false;
    }

    public float getAvgRatings(){
        float avg = 0;

        // An empty list returns 0 directly, which avoids a 0/0 float division that would give NaN.
        if (ratings.size() == 0)
            return avg;

        for (Float rating : ratings) {
            avg += rating;
        }
        // The sum is divided by the count, so ratings of 4, 5 and 3 give 12/3 = 4.0.
        return avg/ratings.size();
    }

    public static User convert(DocumentSnapshot snapshot) {
        User user = snapshot.toObject(User.class);
        user.uid = snapshot.getId();
        return user;
    }
}
