/*
 * Static helpers that test classes extend to drive whole flows through the real screens under
 * Robolectric. Most actions type or click in an activity and then idle the main looper, so queued
 * work and listeners finish before the next step. Results are read back from Firestore documents
 * or from the next activity a screen started. Higher helpers build on lower ones: customer signs
 * up and adds a car, post saves a job and reads its id from the user's jobs list, and bid saves
 * one through saveBid and reads its id from the job's bids list.
 */
package com.lanvevo.kanic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Drives the app's screens under Robolectric. The Firebase stand-ins keep one database and one
 * set of accounts for the whole run, so each test uses its own emails and zips.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test in the run, so the values unique returns never repeat within it.
     */
    private static int seq;

    static String unique(String name) {
        // Example: the third call with "c@" gives "c@3-" followed by the nanoTime reading; the
        // counter keeps two calls in the same nanosecond apart.
        return name + (++seq) + "-" + System.nanoTime();
    }

    static void idle() {
        // Runs every task queued on the main looper, where the screens' listeners and dialogs post
        // their work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen) {
        // setup takes the activity through create, start and resume, so onStart checks such as the
        // sign-in redirect have already run.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Class<?> next(Activity a) throws ClassNotFoundException {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Returns null when the activity started nothing, so a failed sign-in shows up as null
        // instead of an exception.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /** Lays the list out and returns its row at position. */
    static View row(View root, int position) {
        RecyclerView list = root.findViewById(R.id.recycleviewlist);
        // RecyclerView creates no child views until it is measured and laid out, so the list is
        // given a fixed 480 by 4000 pixel size before getChildAt is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    static Map<String, Object> doc(String collection, String id) {
        // getResult is read at once, so this relies on the get task being complete when it
        // returns.
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }

    /** Creates an account through LoginActivity; returns the screen it opened. */
    static Class<?> signUp(String email, String zip, boolean workshop) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The first press only reveals the account fields; they are filled next, and the second
        // press creates the account.
        click(login, R.id.createAccountBtn);
        type(login, R.id.emailEt, email);
        type(login, R.id.passwordEt, "secret");
        type(login, R.id.nameEt, email);
        type(login, R.id.zipEt, zip);
        type(login, R.id.phoneEt, "555-0101");
        type(login, R.id.addressEt, "1 Main St");
        ((CheckBox) login.findViewById(R.id.workshopCb)).setChecked(workshop);
        click(login, R.id.createAccountBtn);
        return next(login);
    }

    static Class<?> signIn(String email, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.emailEt, email);
        type(login, R.id.passwordEt, password);
        click(login, R.id.signInBtn);
        return next(login);
    }

    /** A customer with a car, signed in; returns the email. */
    static String customer(String zip) throws Exception {
        // Creating a Firebase account also signs it in, so the car screen that follows runs as
        // this new customer.
        String email = unique("c@");
        signUp(email, zip, false);
        AddCarActivity car = start(AddCarActivity.class);
        type(car, R.id.makeEt, "Mazda");
        type(car, R.id.modelEt, "3");
        type(car, R.id.yearEt, "2015");
        click(car, R.id.saveCarBtn);
        return email;
    }

    /** Posts a job for the first service as the signed-in customer; returns its id. */
    static String post() {
        AddJobActivity add = start(AddJobActivity.class);
        ((CheckBox) ((ViewGroup) add.findViewById(R.id.servicesLL)).getChildAt(0)).setChecked(true);
        type(add, R.id.description, "Squeaks");
        add.saveJob(null);
        idle();
        // The new job's id is taken as the last entry of the signed-in user's jobs array.
        List<?> jobs = (List<?>) doc("users", uid()).get("jobs");
        return (String) jobs.get(jobs.size() - 1);
    }

    /** The signed-in workshop fills in a bid on the job and saves it. */
    static AddBidActivity saveBid(Job job) {
        Globals.getInstance().selectedJob = job;
        AddBidActivity add = start(AddBidActivity.class);
        type(add, R.id.priceEt, "120.5");
        type(add, R.id.durationEt, "2 days");
        click(add, R.id.bidAppointment);
        // Clicking the appointment field opens the date dialog; month 0 is January because
        // DatePickerDialog counts months from 0.
        pick(2027, 0, 15, 9, 30);
        click(add, R.id.saveBidBtn);
        return add;
    }

    /** The signed-in workshop bids on the job; returns the bid id. */
    static String bid(String jobId) {
        saveBid(job(jobId));
        List<?> bids = (List<?>) doc("jobs", jobId).get("bids");
        return (String) bids.get(bids.size() - 1);
    }

    /** Answers the date dialog, then the time dialog that follows it. */
    static void pick(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        // The time dialog exists only after the looper runs, so idle comes before the second
        // getLatestDialog.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Job job(String id) {
        return Job.convert(FirebaseFirestore.getInstance().collection("jobs").document(id).get().getResult());
    }

    static Bid bidOf(String id) {
        return Bid.convert(FirebaseFirestore.getInstance().collection("bids").document(id).get().getResult());
    }

    /** The view of a home screen's tab, shown the way a tap on the tab shows it. */
    static View tab(FragmentActivity home, int i) {
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(i);
        // Measuring and laying out the whole window makes the ViewPager create the page for the
        // new position.
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        idle();
        // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager id and
        // position, so this finds tab i's fragment once the pager has added it.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i).getView();
    }

    static String uid() {
        // The uid of whoever the last signUp or signIn left signed in.
        return FirebaseAuth.getInstance().getUid();
    }
}
