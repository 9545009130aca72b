/*
 * Home screen with three tabs, each backed by a fragment that SectionsPagerAdapter receives
 * together with its title. onStart checks Firebase Auth each time the activity becomes visible.
 * With no signed-in user it opens the login screen and finishes. With a signed-in user but no
 * Globals.currentUser it loads the profile from the Firestore "users" document keyed by the auth
 * uid; otherwise it only sets the title to the user's name. The options menu offers logout, which
 * signs out and returns to login.
 */
package com.lanvevo.kanic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvevo.kanic.models.Bid;
import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;
import com.lanvevo.kanic.ui.main.SectionsPagerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

public class WorkshopHomeActivity extends AppCompatActivity implements WorkshopsFragment.OnListFragmentInteractionListener, JobFragment.OnListFragmentInteractionListener, BidFragment.OnListFragmentInteractionListener {
    private String TAG = "WorkshopHomeActivity";
    private Context context;

    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workshop_home);


        // The fragments array and the tabs array are matched by position, so index i of tabs
        // titles index i of fragments; both must keep the same length and order.
        Fragment[] fragments = new Fragment[]{
                new JobFragment(),
                new JobFragment(true),
                new BidFragment()};
        String[] tabs = {"Available Jobs", "My Jobs", "My Bids"};

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), tabs, fragments);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // init assigns mAuth, which onStart uses right after onCreate.
        init();

        // The notification service is started with the application context each time the activity
        // is created.
        Globals.getInstance().startNotificationService(getApplicationContext());
    }

    private void init() {
        // The application context is kept for starting AddCarActivity from the Firestore callback
        // in setUser.
        context = getApplicationContext();

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            logout();
        }

        // super still runs after logout, and its result is what gets returned for every item.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        FirebaseAuth.getInstance().signOut();
        startActivity(new Intent(WorkshopHomeActivity.this, LoginActivity.class));
        // finish ends this activity, so Back from the login screen does not come back here.
        finish();

    }

    @Override
    public void onListFragmentInteraction(Job item) {
        Log.e(TAG, "Override!!");
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (Globals.getInstance().currentUser == null) {
            // The profile loads asynchronously; the title is set in setUser's callback once it
            // arrives.
            setUser();
        } else {
            setNameAsTitle();
        }
    }

    private void setNameAsTitle() {
        if (Globals.getInstance().currentUser != null)
            setTitle(Globals.getInstance().currentUser.name);
    }

    private void setUser() {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // onStart calls setUser only after a non-null getCurrentUser check, and this call repeats
        // that lookup.
        mFirestore.collection("users").document(currentUser.getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                                // add to user obj
                                Map doc = document.getData();
                                // toObject maps the document fields onto User; when the document
                                // has no uid field, the auth uid is filled in.
                                Globals.getInstance().currentUser = document.toObject(User.class);
                                if (Globals.getInstance().currentUser.uid == null) {
                                    Globals.getInstance().currentUser.uid = currentUser.getUid();
                                }
                                setNameAsTitle();
                                // A CUSTOMER document with no "car" field sends the user to
                                // AddCarActivity and ends this screen; any other type, or a
                                // customer with a car, stays here.
                                if (doc.get("type").equals("CUSTOMER")) {
                                    if (doc.get("car") == null) {
                                        // customer without a car has to add one first
                                        startActivity(new Intent(context, AddCarActivity.class));
                                        finish();
                                    }
                                }
                            } else {
                                // currentUser stays null when the document is missing or the read
                                // fails, so the next onStart calls setUser again.
                                Log.d(TAG, "No such document");
                            }
                        } else {
                            Log.d(TAG, "get failed with ", task.getException());
                        }
                    }
                });
    }

    @Override
    public void onListFragmentInteraction(Bid item) {

    }

    @Override
    public void onListFragmentInteraction(User item) {

    }
}
