package com.lanvevo.kanic;

import android.content.Context;
import android.content.Intent;

import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;

import java.text.NumberFormat;

/**
 * The app's shared state, which the screens hand to each other.
 */
public class Globals {
    private static Globals instance;

    public User currentUser;
    public Job selectedJob;
    public Bid selectedBid;
    public User selectedWorkshop;

    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    /**
     * The price as money text in the device's currency, with two decimals.
     */
    public static String formatPrice(double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(price);
    }

    public void startNotificationService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }
}
