/*
 * Google sign-in and the in-app review for the WebView page, on play-services-auth and Play
 * review. initGooglePlayLogin keeps the main activity and builds the sign-in client; googleLogin
 * starts the sign-in activity for request code 10000, and MainActivity.onActivityResult hands the
 * result back to onActivityResult, which answers the page through
 * MainActivity.googleLoginResponse with "success" and the account, or "failed" and empty fields.
 * googleLogout signs the client out, and showInAppReview asks Play for a review flow and launches
 * it over the main activity.
 */
package com.lorvefen.tmeme;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.IOException;

public class GoogleUtils {
    /**
     * MainActivity.onActivityResult routes this request code here.
     */
    static final int RC_SIGN_IN = 10000;
    /**
     * OAuth client id of the app's server, for which the account's id token is issued.
     */
    private static String SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";

    private static MainActivity baseActivity;
    private static GoogleSignInClient mGoogleSignInClient;

    public static void initGooglePlayLogin(MainActivity activity) {
        baseActivity = activity;
        // Asks for the id, email, profile (name and photo) and an id token the server can verify.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SERVER_CLIENT_ID)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * Google 账号登录操作入口. The page calls this from the bridge thread, so the sign-in
     * activity is started on the UI thread.
     */
    public static void googleLogin() {
        final MainActivity activity = baseActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
        // The task is already complete here: it holds the account, or an ApiException whose
        // status says why sign-in failed (cancelled, network, developer error and so on).
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Uri photoUrl = account.getPhotoUrl();
            baseActivity.googleLoginResponse("success",
                    emptyIfNull(account.getId()),
                    emptyIfNull(account.getIdToken()),
                    emptyIfNull(account.getDisplayName()),
                    photoUrl == null ? "" : photoUrl.toString());
        } catch (ApiException e) {
            MemeLog.d("google signInResult:failed code=" + e.getStatusCode());
            baseActivity.googleLoginResponse("failed", "", "", "", "");
        }
    }

    public static void googleLogout() {
        // The stored account is cleared at once.
        mGoogleSignInClient.signOut();
    }

    /**
     * Asks Play for a review flow and launches it over the main activity. Play decides whether the
     * review card is really shown, and the app is not told; a failed request is only logged.
     */
    public static void showInAppReview() {
        final MainActivity activity = baseActivity;
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(activity, reviewInfo);
                } else {
                    MemeLog.d("review flow request failed----------" + task.getException());
                }
            }
        });
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
