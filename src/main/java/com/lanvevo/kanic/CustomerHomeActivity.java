/*
 * Builds the customer's tabbed home: SectionsPagerAdapter pairs the tab titles with a JobFragment
 * showing the customer's own jobs and a WorkshopsFragment, and the TabLayout follows the
 * ViewPager. The floating button opens AddJobActivity, and the menu opens ProfileActivity or signs
 * out back to LoginActivity. onStart sends a signed-out user to LoginActivity and otherwise titles
 * the screen from Globals.currentUser. The two list callbacks the fragments require do nothing
 * here.
 */
package com.lanvevo.kanic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvevo.kanic.models.Job;
import com.lanvevo.kanic.models.User;
import com.lanvevo.kanic.ui.main.SectionsPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The customer's home: the customer's own jobs and the workshops in the same zip, a button to post
 * a job, and a menu for the profile and logout.
 */
public class CustomerHomeActivity extends AppCompatActivity implements WorkshopsFragment.OnListFragmentInteractionListener, JobFragment.OnListFragmentInteractionListener {

    /**
     * Read in onStart, so it has to be set in onCreate, which always runs first.
     */
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_home);

        // Paired with tabs by index: position 0 is the JobFragment with mine set to true, which
        // for a customer lists jobs whose user.uid is the current user, and position 1 is the
        // workshops.
        Fragment[] fragments = new Fragment[]{
                new JobFragment(true),
                new WorkshopsFragment()};
        String[] tabs = {"My Jobs", "Workshops"};

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), tabs, fragments);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CustomerHomeActivity.this, AddJobActivity.class));
            }
        });

        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.action_logout) {
            // finish removes this screen after LoginActivity starts, so Back cannot return to a
            // signed-out home.
            FirebaseAuth.getInstance().signOut();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, not only in onCreate, so a return to this screen after sign-out
        // also goes to login; the title reads Globals.currentUser.name, so that object has to be
        // loaded whenever a Firebase user exists.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            setTitle(Globals.getInstance().currentUser.name);
        }
    }

    /**
     * JobFragment's onAttach throws unless the host implements its listener, so both methods exist
     * even though their bodies are empty.
     */
    @Override
    public void onListFragmentInteraction(Job item) {
    }

    @Override
    public void onListFragmentInteraction(User item) {
    }
}
