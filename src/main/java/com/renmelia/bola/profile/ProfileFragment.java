/*
 * Shows either an email/Google sign-in and registration form or, once a user is signed in, a paged
 * list of that user's posts from Firestore. onCreateView picks the screen from the current
 * Firebase user and wires every form button. A successful sign-in, or a Google registration, ends
 * in initPostList, which loads a first page of five posts, pulls further pages through
 * loadMorePosts when the list reaches its bottom, and attaches a snapshot listener that inserts,
 * removes and updates posts live. The posts list, the lastVisibleSnapshot cursor, postQuery and
 * the isInitialLoad and firstListenerSnapshot flags are shared between these callbacks; a
 * SessionUpdateStatus event without a user resets them and returns to the sign-in form.
 */
package com.renmelia.bola.profile;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.renmelia.bola.R;
import com.renmelia.bola.adapters.PostAdapter;
import com.renmelia.bola.models.Post;
import com.renmelia.bola.models.SessionUpdateStatus;
import com.renmelia.bola.utils.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.daimajia.androidanimations.library.Techniques.FadeIn;
import static com.daimajia.androidanimations.library.Techniques.FadeInUp;
import static com.daimajia.androidanimations.library.Techniques.FadeOutLeft;
import static com.daimajia.androidanimations.library.Techniques.Wobble;

/**
 * The sign-in form, the registration form and the post list are sibling views in one layout,
 * switched through their visibility rather than by moving to other screens.
 */
public class ProfileFragment extends Fragment {

    /**
     * Log tag used by every Log call in this class, including the per-document fetch logs.
     */
    private static final String TAG = "Posts";
    /**
     * Request code for the Google sign-in intent, matched in onActivityResult. The storage
     * permission request also uses 1, but its answer arrives through onRequestPermissionsResult,
     * so the two do not collide.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Request code that onActivityResult matches before reading the result with
     * CropImage.getActivityResult.
     */
    private static final int CROP_PIC = 203;

    /**
     * True until the first page from initPostList has been fully added. While it holds, the
     * snapshot listener puts no ADDED post at the top, and the first-page reply clears posts only
     * while it is true; initPostList sets it back to true each time it sets up the list.
     */
    private boolean isInitialLoad = true;
    /**
     * True until the posts listener's first snapshot has passed. That snapshot lists every post of
     * the user as ADDED, and those are not put at the top, whether it comes before or after the
     * first page.
     */
    private boolean firstListenerSnapshot = true;
    /**
     * Spinner shown while an auth, storage or Firestore call runs; the form it covers is made
     * INVISIBLE meanwhile and VISIBLE again on the failure paths.
     */
    private ProgressBar progressBar;
    private RecyclerView postRecycler;
    /**
     * The most recent page query. Replies are compared with it by identity, so reassigning it (a
     * newer page, a new setup, or null on sign-out) makes replies to older queries be dropped.
     */
    private Query postQuery;
    /**
     * Built anew in initPostList and set to null on sign-out; page loads and the snapshot listener
     * call its notify methods after changing posts.
     */
    private PostAdapter postAdapter;
    /**
     * Cropped picture chosen for registration; while it is null, registration skips both uploads
     * and writes no image fields.
     */
    private Uri imageUri;
    /**
     * Paging cursor: the last document of the newest page, passed to startAfter. loadMorePosts
     * does nothing while it is null, which is the case before the first non-empty page and after
     * sign-out.
     */
    private DocumentSnapshot lastVisibleSnapshot;
    /**
     * Live listener on all of the user's posts; kept so it can be removed before a new one is
     * attached, on sign-out and in onDetach.
     */
    private ListenerRegistration postsListener;
    /**
     * Non-cancelable dialog shown during registration; it is dismissed after the profile write
     * succeeds, in showRegistrationForm on failure, and in onDetach.
     */
    private AlertDialog loadingDialog;

    /**
     * Each screen switch shows one of these three containers and hides the others, or fades them
     * out with FadeOutLeft, which sets them GONE when the animation ends.
     */
    private ScrollView signInScroll, registrationScroll;
    private RelativeLayout profileParent;
    /**
     * The first two inputs belong to the sign-in form and the rest to the registration form; each
     * is validated when its form's button is clicked.
     */
    private TextInputEditText
            signInEmailInput,
            signInPasswordInput,
            firstNameInput,
            lastNameInput,
            emailInput,
            passwordInput,
            confirmPasswordInput;

    /**
     * Wrappers that display the validation errors of the inputs above; each validation starts by
     * resetting them to null.
     */
    private TextInputLayout
            signInEmailLayout,
            signInPasswordLayout,
            firstNameLayout,
            lastNameLayout,
            emailLayout,
            passwordLayout,
            confirmPasswordLayout;

    private CircleImageView profileImage;
    private AppCompatCheckBox policyCheckbox;

    /**
     * Formats the upload time, down to milliseconds, into the name given to both the full image
     * and its thumbnail, so the two uploads of one registration share one name. Day and month
     * names follow the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Backing list for the adapter, changed in place and then reported with notify calls. Every
     * notify call in this class treats the adapter position as the list index plus one: appends
     * notify posts.size(), an insert at index 0 notifies 1, and removals and updates notify i + 1.
     */
    private final List<Post> posts = new ArrayList<>();
    /**
     * Built in onCreateView to launch Google sign-in; it is signed out once the Firebase sign-in
     * and profile check have gone through.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Created anew by each initPostList; onDetach asks it to recycle its children when it is
     * detached.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Shown when the first page comes back empty or the last loaded post is removed; hidden when a
     * non-empty first page or a live new post arrives.
     */
    private AppCompatTextView noContentText;

    public ProfileFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates the layout, configures Google sign-in, chooses between the post list and the
     * sign-in form, and attaches every click listener. The listeners capture view and container,
     * so their Snackbars and Toasts rely on those staying valid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
        // credential; without requestIdToken, acct.getIdToken() would return null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.default_web_client_id))
                .requestServerAuthCode(getResources().getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(container.getContext(), gso);

        progressBar = view.findViewById(R.id.progress);

        signInEmailLayout = view.findViewById(R.id.emailTL);
        signInPasswordLayout = view.findViewById(R.id.passTL);
        firstNameLayout = view.findViewById(R.id.firstName);
        lastNameLayout = view.findViewById(R.id.lastName);
        emailLayout = view.findViewById(R.id.emailAddress);
        passwordLayout = view.findViewById(R.id.password);
        confirmPasswordLayout = view.findViewById(R.id.confirmPassword);

        signInScroll = view.findViewById(R.id.linearSignIn);
        registrationScroll = view.findViewById(R.id.scrollRegistration);
        profileParent = view.findViewById(R.id.profileParent);

        signInEmailInput = view.findViewById(R.id.cEmail);
        signInPasswordInput = view.findViewById(R.id.cPass);
        firstNameInput = view.findViewById(R.id.fname);
        lastNameInput = view.findViewById(R.id.lname);
        emailInput = view.findViewById(R.id.email);
        passwordInput = view.findViewById(R.id.passTxt);
        confirmPasswordInput = view.findViewById(R.id.confirmPass);

        AppCompatButton signUpGmailButton = view.findViewById(R.id.signUpGmailBtn);
        AppCompatButton signUpButton = view.findViewById(R.id.signUpBtn);
        AppCompatButton signInButton = view.findViewById(R.id.signInBtn);
        AppCompatButton registerButton = view.findViewById(R.id.signUnBtn1);

        profileImage = view.findViewById(R.id.userSampleImage);
        postRecycler = view.findViewById(R.id.postRecycler);

        noContentText = view.findViewById(R.id.noContent);

        TextView loginText = view.findViewById(R.id.logIn);
        TextView policyText = view.findViewById(R.id.policy);
        TextView forgotPasswordText = view.findViewById(R.id.forgotPass);
        policyCheckbox = view.findViewById(R.id.policyCheckbox);

        // Underlines the two text links so they read as links.
        loginText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Opens the policy link from resources in whatever app handles ACTION_VIEW; any exception
        // from startActivity, such as no app being able to handle it, becomes a Toast instead of a
        // crash.
        policyText.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.policyLink))));
            } catch (Exception e) {
                Toast.makeText(container.getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The post list is shown only when there is a current user whose email is non-empty;
        // otherwise the sign-in form appears. If building the list throws, the code
        // also falls back to the sign-in form so the screen is never left blank.
        if (firebaseAuth.getCurrentUser() != null && firebaseAuth.getCurrentUser().getEmail() != null && !firebaseAuth.getCurrentUser().getEmail().isEmpty()) {
            try {
                initPostList();
            } catch (Exception e) {
                Toast.makeText(container.getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                // The exception is also sent to Crashlytics, so the fallback to the sign-in form
                // does not hide it.
                Crashlytics.logException(e);
                progressBar.setVisibility(View.GONE);
                registrationScroll.setVisibility(View.GONE);
                profileParent.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);

                // show sign in form with animation
                animateView(signInScroll, FadeInUp);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);

            // show sign in form with animation
            animateView(signInScroll, FadeInUp);
        }

        // Validates the sign-in form, then signs in with Firebase and reads the user's profile
        // document before opening the post list. Both fields are checked even when the first
        // fails, so both errors can show at once; the last failing field ends up with focus.
        signInButton.setOnClickListener(v -> {
            hideKeyboard(v);

            signInEmailInput.clearFocus();
            signInPasswordInput.clearFocus();
            signInEmailLayout.setError(null);
            signInPasswordLayout.setError(null);
            boolean valid = true;

            if (signInEmailInput.getText() != null && signInEmailInput.getText().toString().isEmpty()) {
                signInEmailInput.requestFocus();
                signInEmailLayout.setError("This field is required.");
                animateView(signInEmailLayout, Wobble);
                valid = false;
            } else if (signInEmailInput.getText() != null && isInvalidEmail(signInEmailInput.getText().toString())) {
                signInEmailInput.requestFocus();
                signInEmailLayout.setError("Invalid email address.");
                animateView(signInEmailLayout, Wobble);
                valid = false;
            }

            // The password is only checked for presence and for at least six characters here;
            // whether it is correct is decided by Firebase.
            if (signInPasswordInput.getText() != null && signInPasswordInput.getText().toString().isEmpty()) {
                signInPasswordInput.requestFocus();
                signInPasswordLayout.setError("This field is required.");
                animateView(signInPasswordLayout, Wobble);
                valid = false;
            } else if (signInPasswordInput.getText() != null && isPasswordTooShort(signInPasswordInput.getText().toString())) {
                signInPasswordInput.requestFocus();
                signInPasswordLayout.setError("Password is too short.");
                animateView(signInPasswordLayout, Wobble);
                valid = false;
            }

            // The form goes INVISIBLE rather than GONE while the request runs, and the failure
            // paths below restore it.
            if (valid) {
                progressBar.setVisibility(View.VISIBLE);
                signInScroll.setVisibility(View.INVISIBLE);

                firebaseAuth.signInWithEmailAndPassword(signInEmailInput.getText().toString(), signInPasswordInput.getText().toString())
                        .addOnSuccessListener(signInResult -> {
                            // The profile document under the user's uid is read because its
                            // isRegularUser flag decides whether a verified email is required.
                            if (signInResult.getUser() != null) {
                                firestore.collection(getString(R.string.users))
                                        .document(signInResult.getUser().getUid())
                                        .get()
                                        .addOnSuccessListener(documentSnapshot -> {

                                            // A missing profile document is handled like a failed read.
                                            if (documentSnapshot != null && documentSnapshot.exists()) {

                                                if (documentSnapshot.exists()) {
                                                    try {
                                                        Boolean isRegularUser = documentSnapshot.getBoolean(getString(R.string.isRegularUser));
                                                        // Only accounts flagged isRegularUser with an
                                                        // unverified email are stopped: a new verification
                                                        // email is sent and the user is signed out whether
                                                        // or not sending works, so such an account cannot
                                                        // reach the post list. A missing or false flag lets
                                                        // the sign-in proceed.
                                                        if (isRegularUser != null && isRegularUser && !signInResult.getUser().isEmailVerified()) { // if email is not verified
                                                            signInResult.getUser().sendEmailVerification()
                                                                    .addOnSuccessListener(result -> {
                                                                        firebaseAuth.signOut();
                                                                        Snackbar.make(view, "Email verification was sent. Please verify your account first.", Snackbar.LENGTH_LONG).show();
                                                                        progressBar.setVisibility(View.GONE);
                                                                        signInScroll.setVisibility(View.VISIBLE);
                                                                    }).addOnFailureListener(e -> {
                                                                firebaseAuth.signOut();
                                                                Snackbar.make(view, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();
                                                                progressBar.setVisibility(View.GONE);
                                                                signInScroll.setVisibility(View.VISIBLE);
                                                            });
                                                            // Returning skips clearing the inputs and opening
                                                            // the post list; the sign-in form comes back from
                                                            // the verification callbacks instead.
                                                            return;
                                                        }
                                                        // Inputs are cleared only after the checks pass, so
                                                        // a rejected sign-in keeps what the user typed.
                                                        signInEmailInput.setText(null);
                                                        signInPasswordInput.setText(null);

                                                    } catch (Exception e) {
                                                        // Any exception while reading the flag, such as
                                                        // getBoolean meeting a value of another type, ends
                                                        // the attempt with the sign-in form shown again.
                                                        Snackbar.make(view, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        signInScroll.setVisibility(View.VISIBLE);
                                                        return;
                                                    }

                                                    // init post list
                                                    try {
                                                        // On success initPostList itself hides the spinner
                                                        // and forms and shows profileParent, so nothing else
                                                        // is needed here.
                                                        initPostList();
                                                    } catch (Exception e) {
                                                        // ignored
                                                    }
                                                }
                                            } else {
                                                // A missing profile document is reported with a
                                                // generic message rather than a specific reason.
                                                Snackbar.make(view, "Error please try again.", Snackbar.LENGTH_LONG).show();
                                                progressBar.setVisibility(View.GONE);
                                                signInScroll.setVisibility(View.VISIBLE);
                                            }


                                        }).addOnFailureListener(e -> {
                                    // A failed profile read shows Firestore's message and returns
                                    // to the sign-in form.
                                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                    signInScroll.setVisibility(View.VISIBLE);
                                });
                            } else {
                                // A success result without a user is treated as a failure.
                                Snackbar.make(view, "Something went wrong please try again.", Snackbar.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                                signInScroll.setVisibility(View.VISIBLE);
                            }
                        }).addOnFailureListener(e -> {
                    // Sign-in failures, such as a wrong password, an unknown email or no network,
                    // arrive here with the Firebase message shown as is.
                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    signInScroll.setVisibility(View.VISIBLE);
                });
            }
        });

        // Switches to registration: the sign-in form fades out and becomes GONE when its
        // FadeOutLeft animation ends, while the registration form is made visible at once and
        // fades in.
        signUpButton.setOnClickListener(v -> {
            hideKeyboard(v);

            animateView(signInScroll, FadeOutLeft);
            animateView(registrationScroll, FadeIn);
            registrationScroll.setVisibility(View.VISIBLE);
        });

        // The reverse switch, from the registration form back to sign-in.
        loginText.setOnClickListener(v -> {
            hideKeyboard(v);

            animateView(registrationScroll, FadeOutLeft);
            animateView(signInScroll, FadeIn);
            signInScroll.setVisibility(View.VISIBLE);
        });

        // From Android M (API 23) READ_EXTERNAL_STORAGE must be granted at runtime before the
        // cropper opens; below that it is granted at install, so the cropper opens directly. When
        // it is missing, the answer comes back in onRequestPermissionsResult under request code 1.
        profileImage.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(container.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    openImageCropper();
                }
            } else {
                openImageCropper();
            }
        });

        // Sends a password reset email to the address in the sign-in email field, after the same
        // empty and format checks sign-in uses; the password field plays no part.
        forgotPasswordText.setOnClickListener(v -> {

            signInEmailInput.clearFocus();
            signInEmailLayout.setError(null);
            boolean valid = true;

            if (signInEmailInput.getText() != null && signInEmailInput.getText().toString().isEmpty()) {
                signInEmailInput.requestFocus();
                signInEmailLayout.setError("This field is required.");
                animateView(signInEmailLayout, Wobble);
                valid = false;
            } else if (signInEmailInput.getText() != null && isInvalidEmail(signInEmailInput.getText().toString())) {
                signInEmailInput.requestFocus();
                signInEmailLayout.setError("Invalid email address.");
                animateView(signInEmailLayout, Wobble);
                valid = false;
            }

            if (valid) {
                progressBar.setVisibility(View.VISIBLE);
                signInScroll.setVisibility(View.INVISIBLE);

                firebaseAuth.sendPasswordResetEmail(signInEmailInput.getText().toString()).addOnSuccessListener(result -> {
                    progressBar.setVisibility(View.GONE);
                    signInScroll.setVisibility(View.VISIBLE);

                    Snackbar.make(view, "Success! Reset password request was sent to your email.", Snackbar.LENGTH_LONG).show();

                }).addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    signInScroll.setVisibility(View.VISIBLE);
                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                });
            }

        });

        // Hides the keyboard and opens the Google account chooser, whose result returns to
        // onActivityResult under RC_SIGN_IN.
        signUpGmailButton.setOnClickListener(v -> {
            hideKeyboard(v);
            launchGoogleSignIn();
        });

        // Validates every registration field independently so all errors show at once, then
        // creates the Firebase account, uploads the optional picture and its thumbnail, and writes
        // the profile through registerUser.
        registerButton.setOnClickListener(v -> {
            hideKeyboard(v);

            firstNameInput.clearFocus();
            lastNameInput.clearFocus();
            emailInput.clearFocus();
            passwordInput.clearFocus();
            confirmPasswordInput.clearFocus();
            policyCheckbox.clearFocus();

            firstNameLayout.setError(null);
            passwordLayout.setError(null);
            lastNameLayout.setError(null);
            emailLayout.setError(null);
            confirmPasswordLayout.setError(null);
            policyCheckbox.setError(null);

            boolean valid = true;

            // Names may hold only letters of any script, spaces, apostrophes and hyphens; see
            // isInvalidName.
            if (firstNameInput.getText() != null && firstNameInput.getText().toString().isEmpty()) {
                firstNameInput.requestFocus();
                firstNameLayout.setError("This field is required.");
                animateView(firstNameLayout, Wobble);
                valid = false;
            }
            else if (firstNameInput.getText() != null && isInvalidName(firstNameInput.getText().toString())) {
                firstNameInput.requestFocus();
                firstNameLayout.setError("Invalid name.");
                animateView(firstNameLayout, Wobble);
                valid = false;
            }

            if (lastNameInput.getText() != null && lastNameInput.getText().toString().isEmpty()) {
                lastNameInput.requestFocus();
                lastNameLayout.setError("This field is required.");
                animateView(lastNameLayout, Wobble);
                valid = false;
            } else if (lastNameInput.getText() != null && isInvalidName(lastNameInput.getText().toString())) {
                lastNameInput.requestFocus();
                lastNameLayout.setError("Invalid name.");
                animateView(lastNameLayout, Wobble);
                valid = false;
            }

            if (emailInput.getText() != null && emailInput.getText().toString().isEmpty()) {
                emailInput.requestFocus();
                emailLayout.setError("This field is required.");
                animateView(emailLayout, Wobble);
                valid = false;
            }
            else if (emailInput.getText() != null && isInvalidEmail(emailInput.getText().toString())) {
                emailInput.requestFocus();
                emailLayout.setError("Invalid email address.");
                animateView(emailLayout, Wobble);
                valid = false;
            }

            if (passwordInput.getText() != null && passwordInput.getText().toString().isEmpty()) {
                passwordInput.requestFocus();
                passwordLayout.setError("This field is required.");
                animateView(passwordLayout, Wobble);
                valid = false;
            }
            else if (passwordInput.getText() != null && isPasswordTooShort(passwordInput.getText().toString())) {
                passwordInput.requestFocus();
                passwordLayout.setError("Password is too short.");
                animateView(passwordLayout, Wobble);
                valid = false;
            }

            // An empty confirmation is reported as required; otherwise it must equal the password
            // exactly, case included.
            if (confirmPasswordInput.getText() != null && confirmPasswordInput.getText().toString().isEmpty()) {
                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("This field is required.");
                animateView(confirmPasswordLayout, Wobble);
                valid = false;
            }
            else if (passwordInput.getText() != null &&
                    confirmPasswordInput.getText() != null &&
                    !passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("Password not match.");
                animateView(confirmPasswordLayout, Wobble);
                valid = false;
            }

            // The checkbox shows its own error because it has no TextInputLayout around it.
            if (!policyCheckbox.isChecked()) {
                policyCheckbox.requestFocus();
                policyCheckbox.setError("Please check this first.");
                animateView(policyCheckbox, Wobble);
                valid = false;
            }

            // The request starts only while the fragment still has a context, since the dialog
            // builder needs one.
            if (valid && !isDetached() && getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Processing your request...");
                builder.setCancelable(false);
                // show() returns the dialog so it can be dismissed later; being non-cancelable, it
                // cannot be closed by a back press while the calls run.
                loadingDialog = builder.show();

                progressBar.setVisibility(View.VISIBLE);
                registrationScroll.setVisibility(View.INVISIBLE);

                // Creating the account also signs the new user in, which is why
                // firebaseAuth.getCurrentUser() supplies the uid for the storage path below.
                firebaseAuth
                        .createUserWithEmailAndPassword(emailInput.getText().toString(), passwordInput.getText().toString())
                        .addOnSuccessListener(firebaseAuthResult -> {
                            // With a picture, two uploads run one after the other before
                            // registerUser: the full image, then a smaller JPEG thumbnail. Without
                            // one, the profile is written straight away.
                            if (imageUri != null) {

                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 halves both dimensions when decoding, so a 1000 x
                                // 1000 crop becomes a 500 x 500 bitmap, a quarter of the pixels.
                                options.inSampleSize = 2; // to bit map decode
                                // Files go under a folder named by the user's uid: the full image
                                // at uid/date and the thumbnail at uid/(thumbnail string)/date.
                                final StorageReference filePath = FirebaseStorage
                                        .getInstance()
                                        .getReference()
                                        .child("Users Profile Image")
                                        .child(firebaseAuth.getCurrentUser().getUid());

                                // Computed once so the full image and the thumbnail get the same
                                // name.
                                final String date = dateFormat.format(new Date());

                                UploadTask uploadImageTask = filePath
                                        .child(date).putFile(imageUri);

                                uploadImageTask
                                        .addOnCompleteListener(task -> {
                                            // The full image's download URL must be known before
                                            // the thumbnail upload starts, because registerUser
                                            // receives both URLs together.
                                            if (task.isSuccessful()) {

                                                if (task.getResult() != null && task.getResult().getMetadata() != null && task.getResult().getMetadata().getReference() != null) {
                                                    task.getResult().getMetadata().getReference().getDownloadUrl().addOnSuccessListener(resultUri -> {

                                                        // If the fragment has lost its context by now,
                                                        // nothing further happens in this chain, since
                                                        // getResources() below needs one.
                                                        if (!isDetached() && getContext() != null) {

                                                            // The thumbnail is decoded from the local file
                                                            // behind imageUri, so the Uri must carry a file
                                                            // path; a null path ends the flow with an error.
                                                            if (imageUri.getPath() != null) {

                                                                Bitmap bmp = BitmapFactory.decodeFile(new File(imageUri.getPath()).getAbsolutePath(), options);
                                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                // JPEG quality 50 keeps the thumbnail small; its
                                                                // bytes are uploaded directly with putBytes instead
                                                                // of from a file.
                                                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                                                byte[] data = baos.toByteArray();

                                                                filePath
                                                                        .child(getResources().getString(R.string.thumbnail))
                                                                        .child(date)
                                                                        .putBytes(data)
                                                                        .addOnSuccessListener(taskSnapshot -> {
                                                                            if (taskSnapshot.getMetadata() != null && taskSnapshot.getMetadata().getReference() != null) {
                                                                                taskSnapshot.getMetadata().getReference().getDownloadUrl()
                                                                                        .addOnSuccessListener(thumbnailUri -> {

                                                                                            // The inputs are read only now; the form stays
                                                                                            // INVISIBLE during the uploads, so they still hold
                                                                                            // the values that were validated.
                                                                                            registerUser(
                                                                                                    resultUri,
                                                                                                    thumbnailUri,
                                                                                                    firstNameInput.getText().toString(),
                                                                                                    lastNameInput.getText().toString(),
                                                                                                    emailInput.getText().toString(),
                                                                                                    firebaseAuthResult.getUser(),
                                                                                                    false
                                                                                            );

                                                                                        })
                                                                                        .addOnFailureListener(e -> {
                                                                                            Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                                                                            showRegistrationForm();
                                                                                        })
                                                                                        .addOnFailureListener(e -> {
                                                                                            Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                                                                            showRegistrationForm();
                                                                                        });
                                                                            } else {
                                                                                Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();
                                                                                showRegistrationForm();
                                                                            }

                                                                        });
                                                            } else {
                                                                Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();
                                                                showRegistrationForm();
                                                            }
                                                        }


                                                    }).addOnFailureListener(e -> {
                                                        Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                                        showRegistrationForm();
                                                    });
                                                } else {
                                                    Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();
                                                    showRegistrationForm();
                                                }

                                            } else if (task.getException() != null) {
                                                Snackbar.make(view, "Error : " + task.getException().getMessage(), Snackbar.LENGTH_LONG).show();
                                                showRegistrationForm();
                                            }
                                        })
                                        .addOnFailureListener(e -> {
                                            Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                                            showRegistrationForm();
                                        });
                            } else {
                                // With no picture, null Uris make registerUser leave out the image
                                // and thumbnail fields.
                                registerUser(
                                        null,
                                        null,
                                        firstNameInput.getText().toString(),
                                        lastNameInput.getText().toString(),
                                        emailInput.getText().toString(),
                                        firebaseAuthResult.getUser(),
                                        false
                                );
                            }
                        })
                        .addOnFailureListener(e -> {
                            // Account creation failures, for example an address already in use,
                            // stop the flow before any upload.
                            Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            showRegistrationForm();
                        });
            }
        });

        return view;
    }


    /**
     * Catches the back key on the fragment's root view: if the list is scrolled down, back scrolls
     * it to the top instead of leaving; otherwise it goes to the activity. The view is made
     * focusable in touch mode and given focus because key events reach only a focused view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null)
            return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the up event acts, so one press triggers one action; the down event returns
            // false and is left to others.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // canScrollVertically(-1) is true while the list is not at its top.
                if (postRecycler.canScrollVertically(-1)) {
                    postRecycler.smoothScrollToPosition(0);
                } else {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Registers for SessionUpdateStatus events; the isRegistered check matters because EventBus
     * throws when the same subscriber is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Undoes what onStart and initPostList set up: unregisters from EventBus, removes the live
     * query, detaches the adapter from the RecyclerView and closes a registration dialog that is
     * still open.
     */
    @Override
    public void onDetach() {

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (postsListener != null) {
            postsListener.remove();
        }

        if (postRecycler != null) {
            postRecycler.setAdapter(null);
        }

        if (layoutManager != null) {
            layoutManager.setRecycleChildrenOnDetach(true);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }

        super.onDetach();
    }

    /**
     * Delivered on the main thread because it touches views. Only the no-user case acts: it shows
     * the sign-in form and resets all list state, so the next initPostList starts from an empty
     * list and a fresh query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionUpdateStatus sessionUpdateStatus) {
        if (!sessionUpdateStatus.userExist) {

            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);

            animateView(signInScroll, FadeInUp);

            postRecycler.setAdapter(null);

            // posts outlives the adapter and the first-page reply clears it only when that page is
            // non-empty, so without this the next user with no posts could be shown the old user's
            // list.
            posts.clear();

            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }

            if (postsListener != null) {
                postsListener.remove();
            }

            postsListener = null;
            lastVisibleSnapshot = null;
            postAdapter = null;
            // A null postQuery also makes any page reply still in flight fail its identity check
            // and be dropped.
            postQuery = null;
        }
    }

    /**
     * Fetches the next five posts after lastVisibleSnapshot, in the same descending time order as
     * the first page, and appends them. Example: the first page holds posts 1 to 5; at the bottom
     * the query starts after post 5, returns 6 to 10, and the cursor moves to post 10. An empty
     * reply leaves the cursor where it was, so further scrolls repeat the same query.
     */
    private void loadMorePosts() {

        if (lastVisibleSnapshot != null && firebaseAuth.getCurrentUser() != null) {

            postQuery = firestore
                    .collection(getResources().getString(R.string.posts))
                    .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid()) // get logged user post
                    .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .startAfter(lastVisibleSnapshot)
                    .limit(5);

            final Query query = postQuery;
            postQuery.get().addOnCompleteListener(task -> {
                // A reply to a query that a later scroll event has replaced is dropped, so each
                // page is added once.
                if (query != postQuery) return;
                if (task.isSuccessful()) {
                    if (task.getResult() != null && !task.getResult().isEmpty()) {

                        // Get the last visible document
                        lastVisibleSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);

                        for (DocumentSnapshot d : task.getResult()) {

                            Post post = d.toObject(Post.class);

                            if (post != null) {
                                post.withId(d.getId());
                                posts.add(post);
                                // posts.size() after the add is the new index plus one, the
                                // adapter offset used throughout this class.
                                postAdapter.notifyItemInserted(posts.size());
                                Log.i(TAG, "Data fetched from " + (d.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + d.getData());
                            }
                        }
                    }

                } else {
                    if (!isDetached() && getContext() != null) {
                        // On failure the cursor is not moved, so the next scroll to the bottom
                        // asks for the same page again.
                        Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Used when the storage permission is refused; the Snackbar's Settings action opens this app's
     * details page in system settings, where the permission can be granted by hand.
     * FLAG_ACTIVITY_NEW_TASK is set because the context passed in need not be an activity.
     */
    private void showPermissionDenied(Context context, View view) {
        Snackbar snackbar = Snackbar.make(view, "Permission denied.", Snackbar.LENGTH_LONG);
        // open this app's system settings page
        snackbar.setAction("Settings", v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    /**
     * Closes the soft keyboard through the window token of the clicked view; does nothing when the
     * input method service is unavailable.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Answers the storage permission request made from the profile image click (request code 1). A
     * grant opens the cropper at once, so the user need not tap again; a refusal or an empty
     * result shows the Settings Snackbar anchored on the profile image.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (getContext() != null)
                        Toast.makeText(getContext(), "Permission granted.", Toast.LENGTH_LONG).show();
                    openImageCropper();

                } else {
                    // permission denied
                    if (getContext() != null)
                        showPermissionDenied(getContext(), profileImage);

                }

        }
    }

    /**
     * Sets up the list for the signed-in user: resets the load flags, attaches the bottom-of-list
     * scroll listener, builds a new adapter over posts, loads the five newest posts, attaches a
     * live listener on all of the user's posts and switches the screen to profileParent. It does
     * nothing when detached or without a context, and returns after adding the scroll listener if
     * the current user went null.
     */
    private void initPostList() {

        if (!isDetached() && getContext() != null) {
            isInitialLoad = true;
            firstListenerSnapshot = true;

            // One scroll listener, however often the list is set up again.
            postRecycler.clearOnScrollListeners();
            postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // canScrollVertically(1) is false once the bottom is reached; every scroll
                    // event there calls loadMorePosts again, and the postQuery identity check
                    // keeps only the latest reply.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!isDetached() && getContext() != null) {
                            loadMorePosts();
                        }
                    }
                }
            });

            if (firebaseAuth.getCurrentUser() == null) {
                Crashlytics.logException(new Throwable("Current user went null at initialItems()"));
                return;
            }

            postAdapter = new PostAdapter(getContext(), posts, true, true, firebaseAuth.getCurrentUser().getUid());
            layoutManager = new LinearLayoutManager(getContext());
            postRecycler.setLayoutManager(layoutManager);
            postRecycler.setAdapter(postAdapter);
            // setHasFixedSize tells the RecyclerView that item changes do not change its own size;
            // the cache and pool settings keep up to five off-screen views, and up to five
            // recycled views of view type 1, for reuse.
            postRecycler.setHasFixedSize(true);
            postRecycler.setItemViewCacheSize(5);
            postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);


            // First page: the user's five newest posts by the time field.
            postQuery = firestore
                    .collection(getResources().getString(R.string.posts))
                    .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                    .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .limit(5);

            // init posts; the reply is dropped if the session ended or the list was set up again
            final Query query = postQuery;
            postQuery.get().addOnCompleteListener(task -> {
                if (query != postQuery) return;
                if (task.isSuccessful()) {

                    if (task.getResult() != null && !task.getResult().isEmpty()) {

                        if (isInitialLoad) {
                            // Drops posts left from an earlier setup before this page is added.
                            posts.clear();
                            // Get the last visible document
                            lastVisibleSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                        }

                        // index counts converted posts; when it reaches the page size, for example
                        // 5 of 5, isInitialLoad turns false and later ADDED changes may go to the
                        // top.
                        int index = 0;

                        for (DocumentSnapshot d : task.getResult()) {

                            Post post = d.toObject(Post.class);

                            if (post != null) {
                                post.withId(d.getId());
                                posts.add(post);
                                postAdapter.notifyItemInserted(posts.size());
                                Log.i(TAG, "Data fetched from " + (d.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + d.getData());
                                index++;

                                if (index == task.getResult().size()) {
                                    isInitialLoad = false;
                                }
                            }
                        }

                        noContentText.setVisibility(View.GONE);
                    } else {
                        // An empty first page still ends the initial load, so a first post created
                        // later is inserted by the snapshot listener; meanwhile noContentText
                        // fades in.
                        isInitialLoad = false;
                        noContentText.setVisibility(View.VISIBLE);
                        animateView(noContentText, FadeIn);
                    }

                }
            });

            // event listener; one set up before is removed first
            if (postsListener != null) {
                postsListener.remove();
            }
            // This listener has no orderBy or limit, so its first snapshot lists every post of the
            // user as ADDED; the flags below keep those from being added again at the top.
            postsListener = firestore
                    .collection(getResources().getString(R.string.posts))
                    .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid()) // get logged user post
                    .addSnapshotListener((snapshots, e) -> {
                        // An error is only logged; snapshots is then null, so nothing else happens
                        // apart from firstListenerSnapshot turning false.
                        if (e != null) {
                            Log.w(TAG, "ERROR : ", e);
                        }

                        if (snapshots != null) {
                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                switch (dc.getType()) {

                                    case ADDED:

                                        // A post goes to the top only when the first page is in,
                                        // the listener's initial snapshot has passed and the
                                        // snapshot has no pending local writes; a change still
                                        // waiting on a local write is skipped.
                                        if (!isInitialLoad && !firstListenerSnapshot && !snapshots.getMetadata().hasPendingWrites()) {
                                            Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                            // Index 0 is adapter position 1, so the new post shows
                                            // first, in line with the descending time order of the
                                            // pages.
                                            posts.add(0, post);
                                            postAdapter.notifyItemInserted(1);
                                            postAdapter.notifyItemRangeChanged(1, posts.size() + 1);

                                            if (noContentText.getVisibility() == View.VISIBLE) {
                                                noContentText.setVisibility(View.GONE);
                                            }
                                        }

                                        break;

                                    case REMOVED:

                                        // Linear search by document id; the first match is removed
                                        // and the loop stops. A removed post that was never paged
                                        // into posts changes nothing.
                                        for (int i = 0; i < posts.size(); i++) {
                                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                                Log.i(TAG, "Removed Post: " + posts.get(i).getDescription());
                                                posts.remove(i);
                                                // Adapter positions are i + 1; the range change
                                                // refreshes the rows that moved up.
                                                postAdapter.notifyItemRemoved(i + 1);
                                                postAdapter.notifyItemRangeChanged(i + 1, posts.size());

                                                if (posts.isEmpty()) {
                                                    noContentText.setVisibility(View.VISIBLE);
                                                }

                                                break;
                                            }
                                        }
                                        break;

                                    case MODIFIED:

                                        // A modified post is replaced in place when it is loaded;
                                        // posts not yet paged in are ignored until a page brings
                                        // them in.
                                        for (int i = 0; i < posts.size(); i++) {
                                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                                Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                                posts.set(i, post);
                                                postAdapter.notifyItemChanged(i + 1);
                                                Log.i(TAG, "Updated Post: " + posts.get(i).getDescription());
                                                break;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                        // Set once the first snapshot has been handled, whether it carried data or
                        // an error, so later snapshots may insert ADDED posts.
                        firstListenerSnapshot = false;
                    });

            // The screen switches to the list right away, before the first page arrives; rows
            // appear as that reply's notify calls come in.
            progressBar.setVisibility(View.GONE);
            signInScroll.setVisibility(View.GONE);
            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.VISIBLE);

            // show post recycler with animation
            animateView(postRecycler, FadeIn);

        }
    }

    private boolean isInvalidEmail(String email) {
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Six characters minimum: "abcde" is too short and "abcdef" passes. Length counts UTF-16
     * chars.
     */
    private boolean isPasswordTooShort(String pass) {
        return pass.length() < 6;
    }

    /**
     * One or more Unicode letters, spaces, apostrophes or hyphens: "Mary-Ann" and "D'Arcy" pass,
     * while "R2" and "Mary_Ann" fail. The pattern is compiled on each call.
     */
    private boolean isInvalidName(String name) {
        java.util.regex.Pattern regex = java.util.regex.Pattern.compile("^[\\p{L} '-]+$");
        return !regex.matcher(name).matches();
    }

    /**
     * Opens the cropper with guidelines and a fixed 1:1 aspect ratio; passing this fragment makes
     * the result arrive in this fragment's onActivityResult. Does nothing without a context.
     */
    private void openImageCropper() {
        if (!isDetached() && getContext() != null) {
            CropImage.activity()
                    .setActivityTitle("Crop it!")
                    .setActivityMenuIconColor(getResources().getColor(android.R.color.white))
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .start(getContext(), ProfileFragment.this);
        }
    }

    /**
     * Handles two results: the Google account chooser (RC_SIGN_IN), whose account goes on to
     * firebaseAuthWithGoogle, and the cropper (CROP_PIC), whose Uri is kept for registration.
     * Results that arrive after the fragment lost its context are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isDetached() && getContext() != null) {

            if (requestCode == RC_SIGN_IN) {
                try {
                    // getResult(ApiException.class) throws ApiException when the chooser failed or
                    // was cancelled; that is shown in a Toast and logged.
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                    if (account == null) {
                        Crashlytics.logException(new Throwable("GoogleSignInAccount went null"));
                        Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    } else {
                        firebaseAuthWithGoogle(account);
                    }
                } catch (ApiException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "Google sign in failed", e);
                }
            } else if (requestCode == CROP_PIC) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    imageUri = result.getUri();
                    profileImage.setImageURI(imageUri);
                } else if (resultCode == 204) {
                    Snackbar.make(profileImage, "Error: " + result.getError().getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Turns a Google account into a Firebase sign-in, then checks for a profile document: without
     * one, a profile is created from the Google name, email and photo; with one, the post list
     * opens. In both cases the phone number collected up front is merged into the profile.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        progressBar.setVisibility(View.VISIBLE);
        signInScroll.setVisibility(View.INVISIBLE);
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Only the ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        final Map<String, Object> userInfo = new HashMap<>();

        // The phone number comes from whatever user is signed in before this sign-in; with none,
        // the map stays empty and the later merge adds nothing.
        if (firebaseAuth.getCurrentUser() != null) {
            String phone = firebaseAuth.getCurrentUser().getPhoneNumber();
            if (phone != null && !phone.isEmpty()) {
                userInfo.put("mobile_number", phone);
            }
        }

        // In the success branch getCurrentUser() is the user just signed in, which is why its uid
        // is used without a null check.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Sign in success, update UI with the signed-in user's information
                Log.d(TAG, "signInWithCredential:success");

                // The profile read decides between creating and opening; after either branch the
                // phone map is merged into the same document with SetOptions.merge, which keeps
                // other fields, without waiting for the branch to finish.
                firestore
                        .collection(getString(R.string.users))
                        .document(firebaseAuth.getCurrentUser().getUid())
                        .get()
                        .addOnSuccessListener(documentSnapshot -> {

                            // A profile is created only when none exists and the Google account
                            // has an email; the Google photo URL serves as both image and
                            // thumbnail.
                            if (!documentSnapshot.exists() && task.getResult() != null && acct.getEmail() != null) {
                                registerUser(
                                        acct.getPhotoUrl(),
                                        acct.getPhotoUrl(),
                                        acct.getGivenName(),
                                        acct.getFamilyName(),
                                        acct.getEmail(),
                                        task.getResult().getUser(),
                                        true
                                );
                            } else {
                                // Signing out of the Google client does not end the Firebase
                                // session; the user stays signed in to Firebase and the post list
                                // opens.
                                googleSignInClient.signOut();

                                signInEmailInput.setText(null);
                                signInPasswordInput.setText(null);

                                // init post list
                                try {
                                    initPostList();
                                } catch (Exception e) {
                                    if (isDetached() || getContext() == null)
                                        return;
                                    Toast.makeText(getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                                    Crashlytics.logException(e);
                                    progressBar.setVisibility(View.GONE);
                                    registrationScroll.setVisibility(View.GONE);
                                    profileParent.setVisibility(View.GONE);
                                    signInScroll.setVisibility(View.VISIBLE);

                                    // show sign in form with animation
                                    animateView(signInScroll, FadeInUp);
                                }
                            }

                            // update mobile number
                            firestore
                                    .collection(getString(R.string.users))
                                    .document(firebaseAuth.getCurrentUser().getUid())
                                    .set(userInfo, SetOptions.merge());
                        })
                        .addOnFailureListener(e -> {
                            Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);
                        });

            } else {
                // If sign in fails, show a message to the user.
                if (task.getException() != null) {
                    Toast.makeText(getContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                }
                progressBar.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This is used by every registration failure. It closes the processing dialog and brings the
     * form back with its input kept so the user can retry.
     */
    private void showRegistrationForm() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }
        progressBar.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the Google account chooser; its result returns to onActivityResult under RC_SIGN_IN.
     */
    private void launchGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Plays a 700 ms animation on the view. Only FadeOutLeft changes visibility, setting the view
     * GONE when it ends; callers make a view VISIBLE themselves when fading it in.
     */
    private void animateView(final View view, Techniques anim) {
        YoYo.with(anim)
                .duration(700)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (anim == FadeOutLeft) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(view);
    }

    /**
     * Writes the profile document for a new account with merge, then finishes by account type. For
     * email accounts it sends a verification email, clears the form, signs out and returns to
     * sign-in, so the user can log in only after verifying. For Google accounts it opens the post
     * list at once.
     */
    private void registerUser(
            Uri profileImageUri,
            Uri thumbnailImageUri,
            String firstName,
            String lastName,
            String email,
            FirebaseUser firebaseUser,
            boolean isGoogleSignInAcc
    ) {
        final Map<String, Object> userInfos = new HashMap<>();
        // isRegularUser is set true for email and Google accounts alike; the email sign-in path
        // reads it to require a verified address.
        userInfos.put(getString(R.string.isRegularUser), true);
        // Creation time in epoch milliseconds.
        userInfos.put(getString(R.string.time), new Date().getTime());
        // Names pass through StringUtils.formatName and are then trimmed; the email is only
        // trimmed.
        userInfos.put(getString(R.string.fname), StringUtils.formatName(firstName).trim());
        userInfos.put(getString(R.string.lname), StringUtils.formatName(lastName).trim());
        userInfos.put(getString(R.string.emailAd), email.trim());

        // Image fields are written only when both Uris are non-null; registration without a
        // picture passes two nulls.
        if (profileImageUri != null && thumbnailImageUri != null) {
            userInfos.put(getString(R.string.thumbnail), thumbnailImageUri.toString());
            userInfos.put(getString(R.string.image), profileImageUri.toString());
        }

        firestore
                .collection(getString(R.string.users))
                .document(firebaseUser.getUid())
                .set(userInfos, SetOptions.merge())
                .addOnSuccessListener(r -> {

                    // Email accounts must verify before they can sign in; Google accounts skip
                    // that step and go straight to the list.
                    if (!isGoogleSignInAcc) {
                        firebaseUser.sendEmailVerification()
                                .addOnSuccessListener(result -> {
                                    if (getContext() != null) {
                                        firstNameInput.setText(null);
                                    }
                                    lastNameInput.setText(null);
                                    emailInput.setText(null);
                                    passwordInput.setText(null);
                                    confirmPasswordInput.setText(null);
                                    profileImage.setImageURI(null);
                                    imageUri = null;
                                    policyCheckbox.setChecked(false);
                                    // Signing out after sending the verification means the new
                                    // account must sign in again, where an unverified address is
                                    // stopped.
                                    firebaseAuth.signOut();
                                    progressBar.setVisibility(View.GONE);

                                    animateView(registrationScroll, FadeOutLeft);
                                    animateView(signInScroll, FadeIn);
                                    signInScroll.setVisibility(View.VISIBLE);

                                    Snackbar.make(
                                            progressBar,
                                            "Success! Email verification was sent, please verify your account to log in.",
                                            Snackbar.LENGTH_LONG).show();
                                }).addOnFailureListener(e -> {
                            Snackbar.make(progressBar, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();
                            showRegistrationForm();
                        });

                    } else {
                        googleSignInClient.signOut();

                        signInEmailInput.setText(null);
                        signInPasswordInput.setText(null);

                        // init post list
                        try {
                            initPostList();

                        } catch (Exception e) {
                            Toast.makeText(getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(e);
                            progressBar.setVisibility(View.GONE);
                            registrationScroll.setVisibility(View.GONE);
                            profileParent.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);

                            // show sign in form with animation
                            animateView(signInScroll, FadeInUp);
                        }
                    }

                    // The dialog closes as soon as the profile write succeeds, before the
                    // verification email call has finished; for Google accounts the dialog was
                    // never shown, so the null check covers that.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setCancelable(true);
                        loadingDialog.dismiss();
                    }

                })
                .addOnFailureListener(e -> {
                    // A failed profile write sends Google users back to the sign-in form and email
                    // users back to the registration form; the Firebase account created earlier is
                    // left as it is.
                    Snackbar.make(progressBar, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    if (isGoogleSignInAcc) {
                        progressBar.setVisibility(View.GONE);
                        signInScroll.setVisibility(View.VISIBLE);
                    } else {
                        showRegistrationForm();
                    }
                });
    }

}
