package com.lanvevo.kanic.models;

import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * A repair service a job can ask for, from the "services" collection.
 */
@IgnoreExtraProperties
public class Service {
    public String name;
}
