package com.lanvevo.kanic.models;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The customer's car, stored as the "car" map of the user's document.
 */
@IgnoreExtraProperties
public class Car {
    public String make;
    public String model;
    public int year;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("make", make);
        result.put("model", model);
        result.put("year", year);
        return result;
    }
}
