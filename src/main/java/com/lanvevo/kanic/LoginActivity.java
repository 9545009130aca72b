/*
 * Runs sign-in and sign-up against Firebase Auth and the Firestore users collection, with
 * ProgressBaseActivity's dialog covering each request. Sign-in hides the account fields, validates
 * what is visible and signs in. The first create-account press only reveals those fields; a second
 * press validates them, creates the Auth account and writes users/{uid}. Both paths end in
 * loadUser, which stores the read-back user in Globals.currentUser and starts the fitting home
 * screen. Every failure goes to showError, which hides the dialog and writes the message into the
 * status text.
 */
package com.lanvevo.kanic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevo.kanic.models.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The launcher: signs a user in, or creates a customer or workshop account, loads the user into
 * Globals and opens the home screen that fits.
 */
public class LoginActivity extends ProgressBaseActivity implements View.OnClickListener {

    private EditText emailEt, passwordEt, nameEt, zipEt, phoneEt, addressEt;
    private CheckBox workshopCb;
    /**
     * fields holds all six inputs in the order validateForm checks them; accountViews holds the
     * views that showAccountFields shows or hides together.
     */
    private EditText[] fields;
    private View[] accountViews;
    private TextView mStatusTextView;
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Views
        mStatusTextView = findViewById(R.id.status);
        emailEt = findViewById(R.id.emailEt);
        passwordEt = findViewById(R.id.passwordEt);
        nameEt = findViewById(R.id.nameEt);
        zipEt = findViewById(R.id.zipEt);
        phoneEt = findViewById(R.id.phoneEt);
        addressEt = findViewById(R.id.addressEt);
        workshopCb = findViewById(R.id.workshopCb);

        // The account fields are shown, and so required, only while creating an account.
        fields = new EditText[]{emailEt, passwordEt, nameEt, zipEt, phoneEt, addressEt};
        accountViews = new View[]{nameEt, zipEt, phoneEt, addressEt, workshopCb};

        // Buttons
        findViewById(R.id.signInBtn).setOnClickListener(this);
        findViewById(R.id.createAccountBtn).setOnClickListener(this);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
    }

    /**
     * Checks every visible field instead of stopping at the first empty one, so all errors show at
     * once, and filled fields have old errors cleared. It returns true only when no visible field
     * is empty; with the account fields hidden, only email and password count.
     */
    private boolean validateForm() {
        boolean result = true;
        for (EditText et : fields) {
            if (et.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(et.getText().toString())) {
                    et.setError("Required.");
                    result = false;
                } else {
                    et.setError(null);
                }
            }
        }
        return result;
    }

    private void showAccountFields(int visibility) {
        for (View v : accountViews) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.signInBtn) {
            // Hiding the account fields first means a half-filled sign-up form cannot block
            // sign-in, because validateForm skips views that are GONE.
            showAccountFields(View.GONE);
            if (validateForm()) {
                showProgressDialog();
                mAuth.signInWithEmailAndPassword(emailEt.getText().toString(), passwordEt.getText().toString())
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // getResult is read only after isSuccessful, so it holds the
                                    // signed-in user.
                                    loadUser(task.getResult().getUser().getUid());
                                } else {
                                    showError(task.getException());
                                }
                            }
                        });
            }
        } else if (i == R.id.createAccountBtn) {
            // The name field stands for the whole group, since showAccountFields always changes
            // them together; hidden means this is the first press.
            if (nameEt.getVisibility() != View.VISIBLE) {
                showAccountFields(View.VISIBLE);
                mStatusTextView.setText("Fill in your details to create an account.");
            } else if (validateForm()) {
                createAccount();
            }
        }
    }

    private void createAccount() {
        showProgressDialog();
        // The Auth account is created first because its uid becomes the id of the users document
        // written after it.
        mAuth.createUserWithEmailAndPassword(emailEt.getText().toString(), passwordEt.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            showError(task.getException());
                            return;
                        }
                        final User user = new User();
                        user.uid = task.getResult().getUser().getUid();
                        user.email = task.getResult().getUser().getEmail();
                        user.name = nameEt.getText().toString();
                        user.zip = zipEt.getText().toString();
                        user.phone = phoneEt.getText().toString();
                        user.address = addressEt.getText().toString();
                        // An unchecked box makes a customer account.
                        user.type = workshopCb.isChecked() ? User.USER_WORKSHOP : User.USER_CUSTOMER;
                        // set writes the whole document users/{uid} from the map that toMap
                        // returns.
                        mFirestore.collection("users").document(user.uid).set(user.toMap())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // Reading the stored document back means currentUser
                                            // holds what Firestore has, not just the form values.
                                            loadUser(user.uid);
                                        } else {
                                            showError(task.getException());
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Replaces Globals.currentUser with users/{uid} and opens the home screen that fits: a
     * customer without a car adds one first.
     */
    private void loadUser(String uid) {
        mFirestore.collection("users").document(uid).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        // A missing document counts as a failure too; that task carries no
                        // exception, so showError prints "No such user!".
                        if (!task.isSuccessful() || !task.getResult().exists()) {
                            showError(task.getException());
                            return;
                        }
                        hideProgressDialog();
                        User user = User.convert(task.getResult());
                        Globals.getInstance().currentUser = user;
                        // A workshop always goes to WorkshopHomeActivity; a customer whose stored
                        // document has no car goes to AddCarActivity, and a customer with a car
                        // goes to CustomerHomeActivity.
                        Class<?> home = User.USER_WORKSHOP.equals(user.type) ? WorkshopHomeActivity.class
                                : user.car == null ? AddCarActivity.class : CustomerHomeActivity.class;
                        startActivity(new Intent(LoginActivity.this, home));
                        // Closing the login screen keeps Back on the home screen from returning to
                        // it.
                        finish();
                    }
                });
    }

    private void showError(Exception e) {
        hideProgressDialog();
        // A null exception comes from the case where the read succeeded but the users document did
        // not exist.
        mStatusTextView.setText(e != null ? e.getMessage() : "No such user!");
    }
}
