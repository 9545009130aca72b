/*
 * Collects a car's make, model and year and writes them as a map into the "car" field of the
 * signed-in user's Firestore document. If every visible field has text, the update runs. Success
 * caches the Car in Globals, opens CustomerHomeActivity and closes this screen; failure shows a
 * toast and an error status.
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

public class AddCarActivity extends ProgressBaseActivity implements View.OnClickListener {

    private static final String TAG = "EmailPassword";
    private FirebaseFirestore mFirestore;
    private EditText makeEt, modelEt, yearEt;
    private EditText[] fields;
    private TextView mStatusTextView;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);

        // Views
        mStatusTextView = findViewById(R.id.status);
        makeEt = findViewById(R.id.makeEt);
        modelEt = findViewById(R.id.modelEt);
        yearEt = findViewById(R.id.yearEt);

        fields = new EditText[]{makeEt, modelEt, yearEt};

        // Buttons
        findViewById(R.id.saveCarBtn).setOnClickListener(this);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
    }

    /**
     * Returns false if any visible field is empty, marking each empty one and clearing the marks
     * on the rest.
     */
    private boolean validateForm() {
        boolean result = true;
        for (EditText et : fields) {
            if (et.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(et.getText().toString())) {
                    et.setError("Required.");
                    result = false;
                } else { et.setError(null); }
            }
        }
        return result;
    }

    /**
     * Given a user, it shows their email and whether it is verified, using a format string; given
     * null, it shows the error text.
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
        if (i == R.id.saveCarBtn) {
            saveCar();
        }
    }

    private void saveCar() {
        if (!validateForm()) {
            return;
        }

        showProgressDialog();


        FirebaseUser user = mAuth.getCurrentUser();

        Car car = new Car();
        car.make = makeEt.getText().toString();
        car.model = modelEt.getText().toString();
        // The year text becomes an int, so "2015" is stored as 2015.
        car.year =  Integer.parseInt(yearEt.getText().toString());
        Map<String, Object> carMap = car.toMap();

        // The user document is keyed by the auth uid.
        DocumentReference userRef = mFirestore.collection("users").document(user.getUid());
        // update changes only the "car" field and fails if the user document does not exist.
        userRef.update("car", carMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressDialog();
                        // The cache holds the same Car that was written, so later screens can see
                        // it without a fetch.
                        Globals.getInstance().currentUser.car = car;
                        // Starting the home screen before finish leaves it in place of this
                        // activity on the back stack.
                        startActivity(new Intent(AddCarActivity.this, CustomerHomeActivity.class));
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(AddCarActivity.this, "Error saving!",
                                Toast.LENGTH_SHORT).show();
                        // updateUI(null) already hides the progress dialog and sets the error
                        // status; the later hide call repeats that.
                        updateUI(null);
                        hideProgressDialog();
                    }
                });
    }

}
