/*
 * Drives the profile fragment through email sign-in, registration with and without a picture,
 * password reset, Google sign-in, the own-post list, and the picture-permission and policy
 * actions, using the in-memory FirebaseAuth. A test prepares accounts or documents directly
 * through FirebaseAuth and Firestore, opens the fragment with host(3) and works its views. It
 * reads results from field errors, snackbar text, visibility and stored user documents. Results
 * come through Task listeners posted to the main looper, so assertions first wait with waitFor or
 * idle.
 */
package com.renmelia.bola.profile;

import static com.renmelia.bola.FragmentHost.host;
import static com.renmelia.bola.FragmentHost.idle;
import static com.renmelia.bola.FragmentHost.lastWithId;
import static com.renmelia.bola.FragmentHost.snackbarText;
import static com.renmelia.bola.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renmelia.bola.R;
import com.renmelia.bola.models.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Accounts stay in the FirebaseAuth singleton for the whole run, so each test instance gets a
     * fresh random address that no earlier test can have taken.
     */
    private final String email = UUID.randomUUID() + "@example.com";
    private ProfileFragment fragment;

    @Before
    public void setUp() {
        // Only clears the current user, so every test starts signed out; accounts made by earlier
        // tests remain.
        auth.signOut();
    }

    private void open() {
        fragment = host(3);
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) view(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private Activity activity() {
        return fragment.requireActivity();
    }

    private String snackbar() {
        // The snackbar is shown from a posted listener, so it is waited for; a test expecting a
        // second one first waits for the old one to close, else this would return stale text.
        waitFor(() -> snackbarText(activity()) != null);
        return snackbarText(activity());
    }

    private Map<String, Object> userDocument(String uid) {
        DocumentSnapshot[] found = new DocumentSnapshot[1];
        // The one-element array lets the lambda hand the snapshot out; idle() must run first,
        // since the listener is posted and found[0] stays null until it runs.
        FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(snapshot -> found[0] = snapshot);
        idle();
        return found[0].getData();
    }

    private String createAccount(boolean regular) {
        // FirebaseAuth signs the new account in at once, so getCurrentUser is set on the next
        // line; the account is unverified, and callers sign out before opening.
        auth.createUserWithEmailAndPassword(email, "secret1");
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("isRegularUser", regular);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        return uid;
    }

    private void signIn(String address, String password) {
        type(R.id.cEmail, address);
        type(R.id.cPass, password);
        view(R.id.signInBtn).performClick();
    }

    @Test
    public void signInChecksItsFields() {
        open();
        assertEquals(View.VISIBLE, view(R.id.linearSignIn).getVisibility());
        // An empty email gives the required error and a five-character password is too short; with
        // not-an-email and six characters, only the email format fails.
        signIn("", "12345");
        assertEquals("This field is required.", error(R.id.emailTL));
        assertEquals("Password is too short.", error(R.id.passTL));
        signIn("not-an-email", "123456");
        assertEquals("Invalid email address.", error(R.id.emailTL));
        assertNull(error(R.id.passTL));
    }

    @Test
    public void wrongPasswordOrNoUserDocumentShowsTheErrorAndTheFormAgain() {
        createAccount(true);
        auth.signOut();
        open();
        signIn(email, "wrong-password");
        // FirebaseAuth's failure message comes through with the fragment's "Error : " prefix, and
        // the failed sign-in never sets a current user.
        assertEquals("Error : The password is invalid or the user does not have a password.", snackbar());
        assertEquals(View.VISIBLE, view(R.id.linearSignIn).getVisibility());
        assertNull(auth.getCurrentUser());

        // This account signs in fine but has no users document, which the fragment must treat as
        // an error before returning to the form.
        String noDocument = UUID.randomUUID() + "@example.com";
        auth.createUserWithEmailAndPassword(noDocument, "secret1");
        auth.signOut();
        waitFor(() -> snackbarText(activity()) == null);
        signIn(noDocument, "secret1");
        assertEquals("Error please try again.", snackbar());
        assertEquals(View.VISIBLE, view(R.id.linearSignIn).getVisibility());
    }

    @Test
    public void unverifiedRegularUserIsSignedOutAndVerifiedOneSeesOwnPosts() {
        createAccount(true);
        auth.signOut();
        open();
        signIn(email, "secret1");
        // createAccount left the account unverified, so the fragment sends the mail and signs the
        // user out again.
        assertEquals("Email verification was sent. Please verify your account first.", snackbar());
        assertNull(auth.getCurrentUser());

        // Flips the flag on the same stored user object, so the next sign-in passes the check
        // without reloading anything.
        FirebaseAuth.markEmailVerified(email);
        signIn(email, "secret1");
        waitFor(() -> view(R.id.profileParent).getVisibility() == View.VISIBLE);
        assertEquals(email, auth.getCurrentUser().getEmail());
    }

    @Test
    public void registerChecksItsFields() {
        open();
        view(R.id.signUpBtn).performClick();
        // Ana1 fails for its digit, Silva passes, the passwords differ and the policy box is
        // unchecked, so no account is created.
        type(R.id.fname, "Ana1");
        type(R.id.lname, "Silva");
        type(R.id.email, email);
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret2");
        view(R.id.signUnBtn1).performClick();
        assertEquals("Invalid name.", error(R.id.firstName));
        assertNull(error(R.id.lastName));
        assertEquals("Password not match.", error(R.id.confirmPassword));
        assertEquals("Please check this first.", ((CheckBox) view(R.id.policyCheckbox)).getError().toString());
        assertNull(auth.getCurrentUser());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerWithAPictureStoresTheUserAndGoesBackToSignIn() throws Exception {
        open();
        // An 8x8 PNG is written under native graphics mode so Bitmap.compress produces a real
        // file.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file's Uri to the fragment as an OK result for request code 203, so the form
        // holds a picture before registering.
        fragment.onActivityResult(203, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        view(R.id.signUpBtn).performClick();
        waitFor(() -> view(R.id.linearSignIn).getVisibility() == View.GONE);
        // Names are stored with each word capitalised and the rest lower case: "ana maria" becomes
        // "Ana Maria" and "DE SOUSA" becomes "De Sousa".
        type(R.id.fname, "ana maria");
        type(R.id.lname, "DE SOUSA");
        type(R.id.email, email);
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret1");
        ((CheckBox) view(R.id.policyCheckbox)).setChecked(true);
        view(R.id.signUnBtn1).performClick();

        assertEquals("Success! Email verification was sent, please verify your account to log in.", snackbar());
        // After success the new user is signed out, the registration form hides, the sign-in form
        // returns and the fields are emptied.
        assertNull(auth.getCurrentUser());
        waitFor(() -> view(R.id.scrollRegistration).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.linearSignIn).getVisibility());
        assertEquals(0, ((TextView) view(R.id.fname)).length());

        // Signing in directly lets the test read back users/{uid}: the flag, the recased names, a
        // Long time, and image and thumbnail as two distinct existing files.
        auth.signInWithEmailAndPassword(email, "secret1");
        Map<String, Object> user = userDocument(auth.getCurrentUser().getUid());
        assertEquals(true, user.get("isRegularUser"));
        assertEquals("Ana Maria", user.get("fname"));
        assertEquals("De Sousa", user.get("lname"));
        assertEquals(email, user.get("email"));
        assertTrue(user.get("time") instanceof Long);
        assertTrue(new File(Uri.parse((String) user.get("image")).getPath()).isFile());
        assertTrue(new File(Uri.parse((String) user.get("thumbnail")).getPath()).isFile());
        assertFalse(user.get("image").equals(user.get("thumbnail")));

        auth.signOut();
        waitFor(() -> snackbarText(activity()) == null);
        // Registering the same address again must fail with the collision message, close the
        // progress dialog and keep the filled form on screen.
        view(R.id.signUpBtn).performClick();
        waitFor(() -> view(R.id.linearSignIn).getVisibility() == View.GONE);
        type(R.id.fname, "Rui");
        type(R.id.lname, "Costa");
        type(R.id.email, email);
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret1");
        ((CheckBox) view(R.id.policyCheckbox)).setChecked(true);
        view(R.id.signUnBtn1).performClick();
        assertEquals("Error : The email address is already in use by another account.", snackbar());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.scrollRegistration).getVisibility());

        waitFor(() -> snackbarText(activity()) == null);
        // Only the email changes; the names and passwords typed above stay in the form and are
        // reused.
        String second = UUID.randomUUID() + "@example.com";
        type(R.id.email, second);
        view(R.id.signUnBtn1).performClick();
        assertEquals("Success! Email verification was sent, please verify your account to log in.", snackbar());
        auth.signInWithEmailAndPassword(second, "secret1");
        user = userDocument(auth.getCurrentUser().getUid());
        // The picture was cleared with the form after the first success, so this user has no image
        // fields.
        assertFalse(user.containsKey("image"));
        assertFalse(user.containsKey("thumbnail"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        open();
        // Reset reads the address from the sign-in email field; the second click reuses it once
        // the account exists.
        type(R.id.cEmail, email);
        view(R.id.forgotPass).performClick();
        assertEquals("Error : There is no user record corresponding to this identifier.", snackbar());
        createAccount(true);
        auth.signOut();
        waitFor(() -> snackbarText(activity()) == null);
        view(R.id.forgotPass).performClick();
        assertEquals("Success! Reset password request was sent to your email.", snackbar());
    }

    @Test
    public void googleSignInWritesTheUserAtFirstAndShowsOwnPosts() {
        open();
        view(R.id.signUpGmailBtn).performClick();
        // The sign-in Intent carries only this action; the test answers it itself with request
        // code 1 and the extras GoogleSignIn reads.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity()).getNextStartedActivityForResult().intent.getAction());
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("email", email)
                .putExtra("givenName", "ana").putExtra("familyName", "silva").putExtra("photoUrl", "file:///tmp/ana.png"));
        waitFor(() -> view(R.id.profileParent).getVisibility() == View.VISIBLE);
        Map<String, Object> user = userDocument(auth.getCurrentUser().getUid());
        // On first Google sign-in the fragment writes the user document, capitalising "ana" and
        // keeping photoUrl as the image.
        assertEquals("Ana", user.get("fname"));
        assertEquals("file:///tmp/ana.png", user.get("image"));

        // A cancelled result with no data makes GoogleSignIn fail with its 12501 cancel message,
        // which the fragment shows in a toast.
        fragment.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("12501: Sign in cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownPostsPageAndBackScrollsToTheTop() {
        String uid = createAccount(true);
        // Seven posts with times 1000 to 7000; the blank lines make each item tall enough for the
        // list to scroll.
        for (int i = 1; i <= 7; i++) {
            Map<String, Object> post = new HashMap<>();
            post.put("uid", uid);
            post.put("time", 1000L * i);
            post.put("description", "post " + i + "\n\n\n\n\n\n\n\n");
            FirebaseFirestore.getInstance().collection("posts").document(uid + i).set(post);
        }
        open();
        // Read once by reflection, so the test relies on the fragment filling this same list
        // object rather than replacing it.
        List<Post> posts = ReflectionHelpers.getField(fragment, "posts");
        waitFor(() -> posts.size() == 5);
        assertTrue(posts.get(0).getDescription().startsWith("post 7"));
        assertEquals(View.GONE, view(R.id.noContent).getVisibility());

        RecyclerView recycler = (RecyclerView) view(R.id.postRecycler);
        waitFor(() -> recycler.getChildCount() > 0);
        recycler.scrollBy(0, 100_000);
        // Calls the scroll callback directly after the jump to the bottom, which lets the fragment
        // load the last two posts beyond the first five.
        ReflectionHelpers.callInstanceMethod(recycler, "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0));
        idle();
        assertEquals(7, posts.size());
        assertTrue(recycler.canScrollVertically(-1));

        // Back while scrolled down must scroll to the top instead of finishing the activity.
        fragment.requireView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> !recycler.canScrollVertically(-1));
        assertFalse(activity().isFinishing());

        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("time", 9000L);
        post.put("description", "post 9");
        // A post written later with time 9000 must appear at the head of the list, so the list
        // follows the collection.
        FirebaseFirestore.getInstance().collection("posts").document(uid + 9).set(post);
        idle();
        assertEquals("post 9", posts.get(0).getDescription());
    }

    @Test
    public void noOwnPostsShowsTheText() {
        createAccount(true);
        open();
        waitFor(() -> view(R.id.noContent).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pictureAsksForPermissionThenCropsAndPolicyOpensItsLink() {
        open();
        view(R.id.userSampleImage).performClick();
        // The test answers the permission request itself with a denial, request code 1.
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", snackbar());
        // The snackbar's action must open this app's details page in system settings.
        lastWithId(activity().getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renmelia.bola", settings.getDataString());

        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.userSampleImage).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity()).getNextStartedActivityForResult().intent.getAction());

        // The policy text opens an Intent whose data is the policyLink string.
        view(R.id.policy).performClick();
        assertEquals(fragment.getString(R.string.policyLink), shadowOf(activity()).getNextStartedActivity().getDataString());
    }
}
