/*
 * Checks the error paths and model rules the user jobs rest on: required fields, refused
 * credentials, a job without a service, a rating without stars, and writes that fail because a
 * user or job document doesn't exist. Failing writes come from withoutDocument, which signs in a
 * new auth account that never gets a users document, and from job ids with no document.
 * completedJob puts a job straight into the store and rate rates the selected job through its
 * screen, so rating rules need no full job flow.
 */
package com.lanvevo.kanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules and error paths the jobs rest on.
 */
public class RulesTest extends AppTest {

    /** A signed-in user with no users/{uid} document, so every update of it fails. */
    static User withoutDocument(String type) {
        User user = new User();
        // getResult is read without waiting, which works because createUserWithEmailAndPassword
        // here returns a task that is already complete.
        user.uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(unique("ghost@"), "secret")
                .getResult().getUser().getUid();
        user.type = type;
        // Only Globals gets the user, so screens act for it while no document exists.
        Globals.getInstance().currentUser = user;
        return user;
    }

    /** A completed job of the workshop, written straight to the store. */
    static Job completedJob(String workshopUid) {
        // document() gives a new random id before anything is written.
        DocumentReference ref = FirebaseFirestore.getInstance().collection("jobs").document();
        Map<String, Object> job = new HashMap<>();
        job.put("status", "Completed");
        // Only a status and a workshop map with its uid are stored, which is enough for the rating
        // cases here.
        job.put("workshop", Collections.singletonMap("uid", workshopUid));
        ref.set(job);
        return job(ref.getId());
    }

    /**
     * Rates Globals.selectedJob through RatingsActivity, so the caller must set that job first.
     */
    static void rate(float stars, String review) {
        RatingsActivity rate = start(RatingsActivity.class);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(stars);
        type(rate, R.id.jobReview, review);
        click(rate, R.id.saveRatings);
    }

    @Test
    public void emptyFieldsAreRequired() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.emailEt, "someone@example.com");
        // Signing in with only an email flags the empty password, not the email.
        click(login, R.id.signInBtn);
        assertNull(((EditText) login.findViewById(R.id.emailEt)).getError());
        assertEquals("Required.", ((EditText) login.findViewById(R.id.passwordEt)).getError());
        // Creating an account also needs a name: once the password is typed, the name field is
        // flagged.
        click(login, R.id.createAccountBtn);
        type(login, R.id.passwordEt, "secret");
        click(login, R.id.createAccountBtn);
        assertEquals("Required.", ((EditText) login.findViewById(R.id.nameEt)).getError());
        // None of the refused attempts started another screen.
        assertNull(next(login));
    }

    @Test
    public void wrongPasswordOrUnknownEmailIsRefused() throws Exception {
        String email = unique("pw@");
        signUp(email, "30001", false);
        // Signing out makes the refused sign-in start with no current user.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.emailEt, email);
        type(login, R.id.passwordEt, "wrong!");
        click(login, R.id.signInBtn);
        assertNull(next(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Some error text is shown; its wording isn't checked.
        assertFalse(text(login, R.id.status).isEmpty());
        // An unknown email is refused too, and signIn then gives null for the next screen.
        assertNull(signIn(unique("nobody@"), "secret"));
    }

    @Test
    public void emailAlreadyTakenIsRefused() throws Exception {
        String email = unique("twice@");
        signUp(email, "30002", false);
        // The second sign-up with a taken email fails and the earlier customer stays the shared
        // user.
        assertNull(signUp(email, "30002", true));
        assertEquals(User.USER_CUSTOMER, Globals.getInstance().currentUser.type);
    }

    @Test
    public void aJobNeedsAService() throws Exception {
        customer("30003");
        AddJobActivity add = start(AddJobActivity.class);
        add.saveJob(null);
        idle();
        assertEquals("Select a service!", text(add, R.id.status));
        assertFalse(add.isFinishing());
        // The customer's jobs list exists and stays empty.
        assertEquals(Collections.emptyList(), doc("users", uid()).get("jobs"));
    }

    @Test
    public void aRatingNeedsStars() {
        // Any workshop uid will do here, since the save never gets past the missing rating.
        Globals.getInstance().selectedJob = completedJob("ws");
        RatingsActivity rate = start(RatingsActivity.class);
        click(rate, R.id.saveRatings);
        assertEquals("Please select a rating!", text(rate, R.id.status));
        assertFalse(rate.isFinishing());
    }

    @Test
    public void carOfAUserWithoutDocumentIsNotSaved() throws Exception {
        withoutDocument(User.USER_CUSTOMER);
        AddCarActivity add = start(AddCarActivity.class);
        type(add, R.id.makeEt, "Ford");
        type(add, R.id.modelEt, "Ka");
        type(add, R.id.yearEt, "2009");
        // Without a user document the car update fails, so the screen stays open with its error
        // and starts nothing.
        click(add, R.id.saveCarBtn);
        assertEquals("Error saving!", text(add, R.id.status));
        assertFalse(add.isFinishing());
        assertNull(next(add));
    }

    /** A failed write keeps the screen open with its error and leaves the shared state alone. */
    @Test
    public void failedWritesKeepTheScreenAndTheSharedState() throws Exception {
        withoutDocument(User.USER_CUSTOMER);
        AddJobActivity addJob = start(AddJobActivity.class);
        ((CheckBox) ((ViewGroup) addJob.findViewById(R.id.servicesLL)).getChildAt(0)).setChecked(true);
        addJob.saveJob(null);
        idle();
        assertEquals("Error saving!", text(addJob, R.id.status));
        assertFalse(addJob.isFinishing());

        // A second account without a document, now a workshop, bids on a job id with no document.
        User workshop = withoutDocument(User.USER_WORKSHOP);
        Job missing = new Job();
        missing.uid = "no-such-job";
        AddBidActivity addBid = saveBid(missing);
        assertEquals("Error saving!", text(addBid, R.id.status));
        assertFalse(addBid.isFinishing());
        // After the failed bid, the in-memory bidded_jobs stays empty and the job's _status is
        // untouched.
        assertEquals(Collections.emptyList(), workshop.bidded_jobs);
        assertNull(missing._status);

        signUp(unique("ws@"), "30004", true);
        // The missing job is credited to a real workshop, so only the job write fails; the rating
        // must then reach neither the job object nor the workshop's ratings.
        missing.workshop = Globals.getInstance().currentUser;
        rate(5, "Fine");
        assertNull(missing.ratings);
        assertEquals(Collections.emptyList(), doc("users", uid()).get("ratings"));
    }

    @Test
    public void everyRatingAndReviewIsKept() throws Exception {
        signUp(unique("ws@"), "30005", true);
        String workshop = uid();
        // Three completed jobs of the same workshop, rated 4, 5 and 4 with the same review.
        for (float stars : new float[]{4, 5, 4}) {
            Globals.getInstance().selectedJob = completedJob(workshop);
            rate(stars, "Good");
        }
        // The workshop is read straight from its stored document, not from Globals.
        User stored = User.convert(
                FirebaseFirestore.getInstance().collection("users").document(workshop).get().getResult());
        assertEquals(Arrays.asList("Good", "Good", "Good"), stored.review);
        // Nothing is merged: three Good reviews, and the average is (4 + 5 + 4) / 3 = 13/3, about
        // 4.333.
        assertEquals(13 / 3f, stored.getAvgRatings(), 0.001);
    }

    @Test
    public void onlyACompletedUnratedJobCanBeRated() throws Exception {
        customer("30006");
        Job job = new Job();
        job.user = Globals.getInstance().currentUser;
        // The job carries its customer and a selected bid with an empty workshop, enough for the
        // screen to open.
        job.selectedBid = new Bid();
        job.selectedBid.workshop = new User();
        Globals.getInstance().selectedJob = job;
        for (String status : new String[]{"Allocated", "Started", "Completed"}) {
            job.status = status;
            View button = start(ViewJobActivity.class).findViewById(R.id.bidJobBtn);
            // For the customer, the button is visible only when the job is Completed; Allocated
            // and Started hide it.
            assertEquals(status.equals("Completed"), button.getVisibility() == View.VISIBLE);
        }
        job.ratings = 3f;
        // Once ratings is set, even a Completed job hides the button, so a job is rated once.
        assertEquals(View.GONE, start(ViewJobActivity.class).findViewById(R.id.bidJobBtn).getVisibility());
    }

    @Test
    public void modelRules() {
        User user = new User();
        // An empty ratings list averages to 0 instead of dividing by zero.
        assertEquals(0f, user.getAvgRatings(), 0);
        user.ratings.addAll(Arrays.asList(4f, 5f, 3f));
        // (4 + 5 + 3) / 3 = 4.
        assertEquals(4f, user.getAvgRatings(), 0);
        Job job = new Job();
        // No services gives an empty string; otherwise they are joined with a comma and space, in
        // list order.
        assertEquals("", job.getServicesAsString());
        job.services.addAll(Arrays.asList("Oil", "Brakes"));
        assertEquals("Oil, Brakes", job.getServicesAsString());
    }
}
