/*
 * Drives each user job end to end through the real activities: creating an account, signing in,
 * posting a job, bidding, accepting a bid, starting and completing the job, rating it,
 * notifications and logout. Each test makes its own users with unique emails and its own zip code,
 * from 10001 to 10016, so lists filtered by zip show only what that test made, even though auth
 * accounts from other tests stay in the shared in-memory instance. Screens pass state through the
 * Globals singleton: tests set or read currentUser, selectedJob and selectedBid, start the next
 * activity, and check where a screen leads by comparing the class next returns.
 */
package com.lanvevo.kanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.lanvevo.kanic.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One test for each job in shared/JOBS.md, run the way a user runs it.
 */
public class JobsTest extends AppTest {

    /**
     * Reads the text of the view with this id inside a list row; a missing id ends in a
     * NullPointerException and a view that is not a TextView in a ClassCastException.
     */
    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void createAccount() throws Exception {
        // The expected list below shows that sign-up stores the email as the name too, and fixed
        // phone and address values.
        String email = unique("new@");
        // A customer with no car is sent to add one, while a workshop goes straight to its own
        // home.
        assertEquals(AddCarActivity.class, signUp(email, "10001", false));
        Map<String, Object> user = doc("users", uid());
        assertEquals(Arrays.asList(email, email, "10001", "555-0101", "1 Main St", User.USER_CUSTOMER),
                Arrays.asList(user.get("name"), user.get("email"), user.get("zip"), user.get("phone"),
                        user.get("address"), user.get("type")));
        // uid() now names the workshop, since signing up switches the signed-in user.
        assertEquals(WorkshopHomeActivity.class, signUp(unique("ws@"), "10001", true));
        assertEquals(User.USER_WORKSHOP, doc("users", uid()).get("type"));
    }

    @Test
    public void signIn() throws Exception {
        // Three accounts cover the three landing screens: a customer with no car, a customer with
        // a car (customer() returns its email) and a workshop.
        String carless = unique("nocar@");
        signUp(carless, "10002", false);
        String withCar = customer("10002");
        String workshop = unique("ws@");
        signUp(workshop, "10002", true);
        assertEquals(AddCarActivity.class, signIn(carless, "secret"));
        // Sign-in also loads the shared Globals user, checked by email here and by the auth uid
        // below.
        assertEquals(carless, Globals.getInstance().currentUser.email);
        assertEquals(CustomerHomeActivity.class, signIn(withCar, "secret"));
        assertEquals(uid(), Globals.getInstance().currentUser.uid);
        assertEquals(WorkshopHomeActivity.class, signIn(workshop, "secret"));
    }

    @Test
    public void addCar() throws Exception {
        signUp(unique("car@"), "10003", false);
        AddCarActivity add = start(AddCarActivity.class);
        type(add, R.id.makeEt, "Honda");
        type(add, R.id.modelEt, "Civic");
        type(add, R.id.yearEt, "2012");
        click(add, R.id.saveCarBtn);
        // The car is a nested map on the user document; year is compared with the Integer 2012, so
        // the text is stored as a number, not a string.
        Map<?, ?> car = (Map<?, ?>) doc("users", uid()).get("car");
        assertEquals(Arrays.asList("Honda", "Civic", 2012), Arrays.asList(car.get("make"), car.get("model"), car.get("year")));
        assertEquals(CustomerHomeActivity.class, next(add));
        // The shared user carries the car the next screens read.
        assertEquals("Honda", Globals.getInstance().currentUser.car.make);
    }

    @Test
    public void customerHome() throws Exception {
        customer("10004");
        // post() returns the new job's id, which must match the job selected by tapping the first
        // My Jobs row.
        String job = post();
        CustomerHomeActivity home = start(CustomerHomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals("My Jobs", tabs.getTabAt(0).getText());
        assertEquals("Workshops", tabs.getTabAt(1).getText());
        // Tapping a row sets Globals.selectedJob before ViewJobActivity opens, so the next screen
        // knows which job to show.
        row(tab(home, 0), 0).performClick();
        assertEquals(job, Globals.getInstance().selectedJob.uid);
        assertEquals(ViewJobActivity.class, next(home));
        click(home, R.id.fab);
        assertEquals(AddJobActivity.class, next(home));
        // clickMenuItem runs the options menu handler without the menu being shown.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class, next(home));
    }

    @Test
    public void postJob() throws Exception {
        customer("10005");
        AddJobActivity add = start(AddJobActivity.class);
        ViewGroup services = add.findViewById(R.id.servicesLL);
        // Five service check boxes; ticking children 1 and 3 must store exactly Brakes and
        // Battery, in that order.
        assertEquals(5, services.getChildCount());
        ((CheckBox) services.getChildAt(1)).setChecked(true);
        ((CheckBox) services.getChildAt(3)).setChecked(true);
        type(add, R.id.description, "Squeaks");
        // saveJob is called with a null View and still succeeds, so it doesn't use its argument;
        // idle() lets queued work finish before isFinishing is checked.
        add.saveJob(null);
        idle();
        assertTrue(add.isFinishing());
        // The job id is read from the first entry of the user's jobs list, so saving a job also
        // adds its id there.
        Map<String, Object> job = doc("jobs", (String) ((List<?>) doc("users", uid()).get("jobs")).get(0));
        assertEquals(Arrays.asList("Brakes", "Battery"), job.get("services"));
        // The job takes the customer's zip, starts as New and embeds its customer as a map holding
        // the uid.
        assertEquals(Arrays.asList("Squeaks", "10005", "New", uid()), Arrays.asList(job.get("description"),
                job.get("zip"), job.get("status"), ((Map<?, ?>) job.get("user")).get("uid")));
    }

    @Test
    public void browseWorkshops() throws Exception {
        // Workshops prefixed b and a in 10006 plus one in 20006: the a one must come first and be
        // shown by its email as name, so the list is ordered by name.
        signUp("b" + unique("@"), "10006", true);
        String first = "a" + unique("@");
        signUp(first, "10006", true);
        signUp(unique("far@"), "20006", true);
        customer("10006");
        CustomerHomeActivity home = start(CustomerHomeActivity.class);
        View list = tab(home, 1);
        // No third row, because the workshop in 20006 is left out by zip.
        assertNull(row(list, 2));
        row(list, 0).performClick();
        assertEquals(WorkshopDetailsActivity.class, next(home));
        WorkshopDetailsActivity details = start(WorkshopDetailsActivity.class);
        assertEquals(first, text(details, R.id.name));
        assertEquals("1 Main St", text(details, R.id.wsAddress));
        assertEquals("555-0101", text(details, R.id.wsPhone));
        // A new workshop has no jobs and no reviews, shown as 0 and Reviews (0).
        assertEquals("0", text(details, R.id.wsJobs));
        assertEquals("Reviews (0)", text(details, R.id.reviewsTv));
    }

    @Test
    public void editCar() throws Exception {
        customer("10007");
        ProfileActivity profile = start(ProfileActivity.class);
        // customer() stores a Mazda, and the profile form is prefilled with it.
        assertEquals("Mazda", text(profile, R.id.makeEt));
        type(profile, R.id.modelEt, "6");
        click(profile, R.id.saveBtn);
        assertEquals("6", ((Map<?, ?>) doc("users", uid()).get("car")).get("model"));
        assertEquals(CustomerHomeActivity.class, next(profile));
        // A freshly started profile shows the saved model.
        assertEquals("6", text(start(ProfileActivity.class), R.id.modelEt));
    }

    @Test
    public void workshopHome() throws Exception {
        customer("10008");
        String job = post();
        // The workshop signs up in the job's zip, which is what puts the job under Available Jobs.
        signUp(unique("ws@"), "10008", true);
        WorkshopHomeActivity home = start(WorkshopHomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Available Jobs", "My Jobs", "My Bids"), Arrays.asList(
                tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        View available = tab(home, 0);
        // One available job, whose row shows the job's own status New while this workshop has no
        // bid on it.
        assertEquals("New", rowText(row(available, 0), R.id.job_status));
        assertNull(row(available, 1));
        row(available, 0).performClick();
        assertEquals(job, Globals.getInstance().selectedJob.uid);
        // With no allocation and no bid, My Jobs and My Bids have no rows.
        assertNull(row(tab(home, 1), 0));
        assertNull(row(tab(home, 2), 0));
    }

    @Test
    public void viewJob() throws Exception {
        customer("10009");
        // The selected job is loaded from the store and set directly, rather than by tapping a
        // row.
        Globals.getInstance().selectedJob = job(post());
        ViewJobActivity view = start(ViewJobActivity.class);
        // Services are listed one TextView each, numbered from 1.
        assertEquals("1. Oil change", ((TextView) ((ViewGroup) view.findViewById(R.id.servicesLL)).getChildAt(0)).getText());
        assertEquals("Squeaks", text(view, R.id.description));
        assertEquals("New", text(view, R.id.jobStatus));
        assertEquals("Mazda", text(view, R.id.carMake));
        assertTrue(view.getSupportFragmentManager().findFragmentById(R.id.bids_layout) instanceof BidFragment);
        // The progress container is hidden once the job has loaded.
        assertEquals(View.GONE, view.findViewById(R.id.viewJobProgressContainer).getVisibility());
    }

    @Test
    public void bidOnJob() throws Exception {
        customer("10010");
        String job = post();
        signUp(unique("ws@"), "10010", true);
        WorkshopHomeActivity home = start(WorkshopHomeActivity.class);
        View available = tab(home, 0);
        // Tapping the available row selects the job for the ViewJobActivity started next.
        row(available, 0).performClick();
        ViewJobActivity view = start(ViewJobActivity.class);
        assertEquals("Bid", text(view, R.id.bidJobBtn));
        click(view, R.id.bidJobBtn);
        assertEquals(AddBidActivity.class, next(view));
        AddBidActivity add = start(AddBidActivity.class);
        type(add, R.id.priceEt, "99.9");
        type(add, R.id.durationEt, "1 day");
        click(add, R.id.bidAppointment);
        // pick answers the date and time pickers the appointment field opens; the text shown
        // afterwards is kept to compare with the stored bid.
        pick(2027, 5, 1, 14, 45);
        String shown = text(add, R.id.bidAppointment);
        // Opened again and cancelled, the picker leaves the appointment as shown.
        click(add, R.id.bidAppointment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(add, R.id.saveBidBtn);
        assertTrue(add.isFinishing());
        List<?> bids = (List<?>) doc("jobs", job).get("bids");
        Map<String, Object> bid = doc("bids", (String) bids.get(0));
        // Price comes back as the Double 99.9; the bid starts New and embeds both the workshop and
        // the job as maps holding their uids.
        assertEquals(Arrays.asList(99.9, "1 day", "New", uid(), job), Arrays.asList(bid.get("price"),
                bid.get("duration"), bid.get("status"), ((Map<?, ?>) bid.get("workshop")).get("uid"),
                ((Map<?, ?>) bid.get("job")).get("uid")));
        // The stored appointment's toString must equal the field text, which the cancelled second
        // picker left unchanged.
        assertEquals(shown, bidOf(bids.get(0).toString()).appointment.toString());
        Map<String, Object> workshop = doc("users", uid());
        // The workshop's bids list equals the job's, and bidded_jobs records the job once.
        assertEquals(bids, workshop.get("bids"));
        assertEquals(Arrays.asList(job), workshop.get("bidded_jobs"));
        // The same row view, fetched before bidding, now reads My Bid Pending, so the available
        // list updates itself after the bid.
        assertEquals("My Bid Pending", rowText(row(available, 0), R.id.job_status));
        // A fresh ViewJobActivity disables the Bid button once this workshop has bid.
        assertFalse(start(ViewJobActivity.class).findViewById(R.id.bidJobBtn).isEnabled());
    }

    @Test
    public void seeBids() throws Exception {
        String customer = customer("10011");
        String job = post();
        String workshop = unique("ws@");
        signUp(workshop, "10011", true);
        // Two bids by the same workshop, older first.
        String older = bid(job);
        String newer = bid(job);
        View myBids = tab(start(WorkshopHomeActivity.class), 2);
        // Row 1 exists and shows New, so both bids are listed in My Bids.
        assertEquals("New", rowText(row(myBids, 1), R.id.bid_status));
        signIn(customer, "secret");
        Globals.getInstance().selectedJob = job(job);
        ViewJobActivity view = start(ViewJobActivity.class);
        View bids = view.getSupportFragmentManager().findFragmentById(R.id.bids_layout).getView();
        // In the job's bid list row 0 is the newer bid and row 1 the older, so bids are shown
        // newest first; each tap sets Globals.selectedBid and opens ViewBidActivity.
        row(bids, 1).performClick();
        assertEquals(older, Globals.getInstance().selectedBid.uid);
        assertEquals(ViewBidActivity.class, next(view));
        row(bids, 0).performClick();
        assertEquals(newer, Globals.getInstance().selectedBid.uid);
        // Only the two bids are listed.
        assertNull(row(bids, 2));
    }

    @Test
    public void acceptBid() throws Exception {
        String customer = customer("10012");
        String job = post();
        signUp(unique("ws@"), "10012", true);
        // The workshop's uid is taken while it is still signed in, before switching back to the
        // customer.
        String workshop = uid();
        String bid = bid(job);
        signIn(customer, "secret");
        Globals.getInstance().selectedJob = job(job);
        Globals.getInstance().selectedBid = bidOf(bid);
        ViewBidActivity view = start(ViewBidActivity.class);
        assertEquals("2 days", text(view, R.id.bidDuration));
        click(view, R.id.acceptBidBtn);
        assertTrue(view.isFinishing());
        assertEquals("Accepted", doc("bids", bid).get("status"));
        Map<String, Object> allocated = doc("jobs", job);
        assertEquals("Allocated", allocated.get("status"));
        // Accepting stores the bid on the job as selectedBid and its workshop as the job's
        // workshop, and adds the job to that workshop's jobs list.
        assertEquals(bid, ((Map<?, ?>) allocated.get("selectedBid")).get("uid"));
        assertEquals(workshop, ((Map<?, ?>) allocated.get("workshop")).get("uid"));
        assertEquals(Arrays.asList(job), doc("users", workshop).get("jobs"));
        // The shared selected job changes too, so screens that read it see Allocated without
        // reloading.
        assertEquals("Allocated", Globals.getInstance().selectedJob.status);
    }

    /** A job allocated to a new workshop in zip, which is signed in; returns the job id. */
    static String allocated(String zip, String[] customer) throws Exception {
        // The one-slot array is an out parameter that hands the customer's email back beside the
        // returned job id.
        customer[0] = customer(zip);
        String job = post();
        signUp(unique("ws@"), zip, true);
        String bid = bid(job);
        // The workshop's email is read while it is the current user, so the helper can sign back
        // in as it at the end.
        String workshop = Globals.getInstance().currentUser.email;
        signIn(customer[0], "secret");
        Globals.getInstance().selectedJob = job(job);
        Globals.getInstance().selectedBid = bidOf(bid);
        // The bid is accepted as the customer; the helper then leaves the workshop signed in.
        click(start(ViewBidActivity.class), R.id.acceptBidBtn);
        signIn(workshop, "secret");
        return job;
    }

    @Test
    public void startAndCompleteJob() throws Exception {
        String job = allocated("10013", new String[1]);
        // The allocated job is the only row of the workshop's My Jobs tab; tapping it selects it.
        row(tab(start(WorkshopHomeActivity.class), 1), 0).performClick();
        ViewJobActivity view = start(ViewJobActivity.class);
        // bidOwner shows the name of the workshop that won the job.
        assertEquals(Globals.getInstance().currentUser.name, text(view, R.id.bidOwner));
        assertEquals("Start Job", text(view, R.id.bidJobBtn));
        // A write that fails leaves the shown and the shared status as stored.
        Globals.getInstance().selectedJob.uid = "no-such-job";
        // With the selected job pointing at an id that has no document, the status write fails.
        click(view, R.id.bidJobBtn);
        assertEquals("Allocated", text(view, R.id.jobStatus));
        assertEquals("Allocated", Globals.getInstance().selectedJob.status);
        // With the real id back, the same button moves the job from Allocated to Started and
        // relabels itself Complete Job, then reaches Completed.
        Globals.getInstance().selectedJob.uid = job;
        click(view, R.id.bidJobBtn);
        assertEquals("Started", doc("jobs", job).get("status"));
        assertEquals("Complete Job", text(view, R.id.bidJobBtn));
        click(view, R.id.bidJobBtn);
        assertEquals("Completed", doc("jobs", job).get("status"));
        assertEquals("Completed", text(view, R.id.jobStatus));
    }

    @Test
    public void rateJob() throws Exception {
        String[] customer = new String[1];
        String job = allocated("10014", customer);
        String workshop = uid();
        Globals.getInstance().selectedJob = job(job);
        ViewJobActivity progress = start(ViewJobActivity.class);
        // Two clicks as the workshop take the job from Allocated through Started to Completed.
        click(progress, R.id.bidJobBtn);
        click(progress, R.id.bidJobBtn);
        signIn(customer[0], "secret");
        // The job is reloaded as the customer so the screen sees Completed and offers Rate Job.
        Globals.getInstance().selectedJob = job(job);
        ViewJobActivity view = start(ViewJobActivity.class);
        assertEquals("Rate Job", text(view, R.id.bidJobBtn));
        click(view, R.id.bidJobBtn);
        assertEquals(RatingsActivity.class, next(view));
        RatingsActivity rate = start(RatingsActivity.class);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        type(rate, R.id.jobReview, "Quick and fair");
        click(rate, R.id.saveRatings);
        assertTrue(rate.isFinishing());
        // The job keeps the rating as the Float 4 and the review text; the workshop gains one
        // entry in each of its ratings and review lists.
        assertEquals(Arrays.asList(4f, "Quick and fair"), Arrays.asList(doc("jobs", job).get("ratings"), doc("jobs", job).get("review")));
        assertEquals(Arrays.asList(4f), doc("users", workshop).get("ratings"));
        assertEquals(Arrays.asList("Quick and fair"), doc("users", workshop).get("review"));
    }

    @Test
    public void bidNotifications() throws Exception {
        String customer = customer("10015");
        String job = post();
        signUp(unique("ws@"), "10015", true);
        WorkshopHomeActivity home = start(WorkshopHomeActivity.class);
        // The service intent started while the workshop home opened is built into a Robolectric
        // service and given a start command, so it is listening before the bid is accepted.
        Robolectric.buildService(NotificationService.class, shadowOf(home.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        String bid = bid(job);
        signIn(customer, "secret");
        Globals.getInstance().selectedJob = job(job);
        Globals.getInstance().selectedBid = bidOf(bid);
        click(start(ViewBidActivity.class), R.id.acceptBidBtn);
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, for the accepted bid; its text is the posted job's service.
        assertEquals(1, shown.size());
        assertEquals("Bid Accepted", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oil change", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void logout() throws Exception {
        String customer = customer("10016");
        signUp(unique("ws@"), "10016", true);
        WorkshopHomeActivity home = start(WorkshopHomeActivity.class);
        // Logout from either home clears the Firebase Auth user and leads to LoginActivity; the
        // customer signs in between the two to reach the customer home.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class, next(home));
        signIn(customer, "secret");
        assertEquals(customer, Globals.getInstance().currentUser.email);
        CustomerHomeActivity customerHome = start(CustomerHomeActivity.class);
        shadowOf(customerHome).clickMenuItem(R.id.action_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class, next(customerHome));
    }
}
