/*
 * Shows the signed-in user's profile from the shared `Globals` user and lets them edit and save
 * their car's make, model and year. `init` wires the views and prefills every field after the
 * layout is set. `saveCar` runs `validateForm` and then writes the car map into the user's
 * Firestore document. On success it updates the shared current user and opens
 * `CustomerHomeActivity`; on failure it stays on screen and shows an error.
 */
package com.lanvevo.kanic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.kanic.models.Car;
import com.lanvevo.kanic.models.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

public class ProfileActivity extends ProgressBaseActivity implements
        View.OnClickListener {

    private EditText makeEt;
    private EditText modelEt;
    private EditText yearEt;
    private TextView mStatusTextView;
    /**
     * The three car inputs that `validateForm` checks. Built in `init`, so validation before
     * `init` has run would meet a null array.
     */
    private EditText fields[];

    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // `init` must follow `setContentView`, since every `findViewById` in it looks in the
        // layout inflated here.
        init();
    }

    /**
     * Checks only visible fields and walks all of them instead of stopping at the first empty one,
     * so each empty field gets its own "Required." mark. For example, with make filled and model
     * empty, make's error is cleared, model is marked, and false is returned.
     */
    private boolean validateForm() {
        boolean valid = true;

        for(EditText et: fields) {
            if(et.getVisibility() == View.VISIBLE) {
                String text = et.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    et.setError("Required.");
                    valid = false;
                } else {
                    et.setError(null);
                }
            }
        }

        return valid;
    }

    /**
     * Hides the progress dialog, then shows the email and verification flag for a user, or "Error
     * saving!" for null.
     */
    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        if (user != null) {
            mStatusTextView.setText(getString(R.string.emailpassword_status_fmt,
                    user.getEmail(), user.isEmailVerified()));
        } else {
            mStatusTextView.setText("Error saving!");
        }
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.saveBtn) {
            saveCar();
        }
    }

    private void saveCar() {
        if (!validateForm()) {
            return;
        }
        showProgressDialog();

        // The Firestore document below is keyed by this user's uid.
        FirebaseUser user = mAuth.getCurrentUser();

        Car car = new Car();
        // The new Car is sent to Firestore; the shared current user takes it once the write
        // succeeded.
        car.make = makeEt.getText().toString();
        car.model = modelEt.getText().toString();
        // Only non-emptiness is checked before this; year text that is not a whole number makes
        // `parseInt` throw `NumberFormatException` here, before any write starts.
        car.year = Integer.parseInt(yearEt.getText().toString());

        Map<String, Object> carMap = car.toMap();

        // `update` replaces only the `car` field of `users/<uid>`, leaving name, email and zip
        // untouched. Firestore fails an update on a document that does not exist, which lands in
        // the failure listener.
        mFirestore.collection("users")
                .document(user.getUid()).update("car", carMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void documentReference) {
                hideProgressDialog();
                Globals.getInstance().currentUser.car = car;
                Intent i = new Intent(ProfileActivity.this, CustomerHomeActivity.class);
                startActivity(i);
                // Finishing removes the profile screen from the back stack, so Back from the home
                // screen does not reopen it.
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(ProfileActivity.this, "Error saving!",
                        Toast.LENGTH_SHORT).show();
                // `updateUI(null)` writes "Error saving!" into the status view and already hides
                // the dialog.
                updateUI(null);
                hideProgressDialog();
            }
        });
    }


    private void init() {
        mStatusTextView = findViewById(R.id.status);
        makeEt = findViewById(R.id.makeEt);
        modelEt = findViewById(R.id.modelEt);
        yearEt = findViewById(R.id.yearEt);

        fields = new EditText[] {makeEt, modelEt, yearEt};
        findViewById(R.id.saveBtn).setOnClickListener(this);
        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
        setTitle("My Profile");
        // Prefills from the shared current user; `year+""` turns the int into text, e.g. 2015
        // becomes "2015".
        User user = Globals.getInstance().currentUser;
        ((EditText)findViewById(R.id.nameEt)).setText(user.name);
        ((EditText)findViewById(R.id.emailEt)).setText(user.email);
        ((EditText)findViewById(R.id.zipEt)).setText(user.zip);
        ((EditText)findViewById(R.id.makeEt)).setText(user.car.make);
        ((EditText)findViewById(R.id.modelEt)).setText(user.car.model);
        ((EditText)findViewById(R.id.yearEt)).setText(user.car.year+"");
    }

    /**
     * Closes the screen without saving; nothing edited is written anywhere.
     */
    public void cancel(View view) {
        finish();
    }
}
