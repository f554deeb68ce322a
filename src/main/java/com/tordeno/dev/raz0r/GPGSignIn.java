/*
 * Runs Google Play Games sign-in and reports each state change, plus the local player's name and
 * id, to native code. The constructor uses plain games sign-in when GPGS's server string is "none"
 * and otherwise also requests a server auth code for Firebase. signIn starts the interactive flow
 * with request code 9500, whose result returns through onActivityResult; signInSilently tries the
 * silent path. Both end in checkSignIn, which stores the account and calls FetchLocal. FetchLocal
 * reads the account back through GPGS and reports the player either straight from it or after
 * swapping the auth code for a Firebase credential.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.UserInfo;

public class GPGSignIn {
    /**
     * Receives the SignInState ordinal, so the native side relies on the enum's declaration order;
     * reordering the enum changes the numbers it sees.
     */
    static public native void Native_GPGS_SignInStateCallback(int state);
    static public native void Native_GPGS_LocalPlayerCallback(String name, String id);

    private Activity mActivity;
    private GPGS mGPGS;
    /**
     * Starts as SIS_UNKNOWN; signInSilently checks it to drop calls while a sign-in is already
     * running.
     */
    private SignInState State;
    private GoogleSignInAccount mAccount;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;

    //  Ctor
    public GPGSignIn(Activity activity, GPGS gpgs){
        State = SignInState.SIS_UNKNOWN;
        mAccount = null;
        mGoogleSignInClient = null;
        mAuth = null;

        mActivity = activity;
        mGPGS = gpgs;

        String server = mGPGS.GetServerString();
        GPGS.LOG("SERVERCLIENT "+server);
        // "none" means no server client id; any other string is passed to requestServerAuthCode,
        // which the Firebase path in FetchLocal needs through getServerAuthCode.
        if( server.equals("none")){
            mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        }else{
            mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode(server).build());
            mAuth = FirebaseAuth.getInstance();
        }
    }

    //  Sets state and also informs the C code
    public void setState(SignInState state){
        State = state;
        GPGS.LOG("Changed state to " + state.toString());

        // Let the C code know
        Native_GPGS_SignInStateCallback(state.ordinal());
    }

    //  Sign in explicitly
    public void signIn(){
        GPGS.LOG("Signing in explicitly...");
        // The state is set before the sign-in screen opens, so native code sees signing-in while
        // the UI is up.
        setState(SignInState.SIS_SIGNING_IN);

        // Must match the check in onActivityResult, or the result never reaches checkSignIn.
        int requestCode = 9500; // internal use only
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), requestCode);
    }

    //  Sign in silently. If you already logged in, will get an
    //  GoogleSignInAccount
    public void signInSilently(){
        // Only the silent path has this guard; signIn starts a flow whatever the current state.
        if( State == SignInState.SIS_SIGNING_IN) {
            GPGS.LOG("Skipping redundant call to sign in ");
            return;
        }
        GPGS.LOG("Signing in silently...");
        setState(SignInState.SIS_SIGNING_IN);

        // Does the result already exist?  If so just use it.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // silentSignIn may hand back a task that has already succeeded, which is handled at once;
        // a task that has already failed goes to the listener, which runs immediately on a
        // completed task.
        if (task.isSuccessful()) {
            // There's immediate result available.
            GPGS.LOG("Silent sign in task successful - already signed in?");
            checkSignIn(task);
        } else {
            // There's no immediate result ready, wait for the task to complete
            GPGS.LOG("Silent sign in the long way");
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    GPGS.LOG("Silent sign in completed.");
                    checkSignIn(task);
                }
            });
        }
    }


    public void FetchLocal(){
        GoogleSignInAccount gsai = mGPGS.GetSignedInAccount();
        if( gsai == null){  // calling getId on null account will crash.
            return;
        }
        GPGS.LOG("Checking credentials");

        // Without a server string, the Google account's own display name and id are reported
        // directly.
        if( mGPGS.GetServerString().equals("none")) {
            GPGS.LOG("Using non-firebase player id : " + gsai.getId());
            Native_GPGS_LocalPlayerCallback(gsai.getDisplayName(), gsai.getId());
            setState(SignInState.SIS_SIGNED_IN);
        }else{
             //  Firebase user id
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            // The server auth code is only requested when the constructor was given a server
            // string, matching this branch.
            AuthCredential credential = PlayGamesAuthProvider.getCredential(gsai.getServerAuthCode());
            // The listener is tied to the activity, so it is dropped if the activity stops before
            // the task completes.
            auth.signInWithCredential(credential).addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        FirebaseUser user = auth.getCurrentUser();
                        GPGS.LOG("FIREBASE USERID : "+user.getUid());

                        // Search the user's provider data for the Play Games provider and use its uid
                        String gpgplayerid="";
                        for (UserInfo provider : user.getProviderData()) {
                            // Only the Play Games provider entry supplies the player id. If no
                            // entry matches, control falls through to report empty name and id,
                            // then signed out.
                            if( provider.getProviderId().equals("playgames.google.com")!=true )continue;
                            gpgplayerid=provider.getUid();
                            GPGS.LOG("FIREBASE GPG USERID : "+gpgplayerid);
                            Native_GPGS_LocalPlayerCallback(provider.getDisplayName(),gpgplayerid);
                            setState(SignInState.SIS_SIGNED_IN);
                            return;
                        }
                    }
                    GPGS.LOG("Firebase auth not success");
                    // The exception is null when the Firebase sign-in succeeded but no Play Games
                    // provider entry matched.
                    if( task.getException() != null ){
                        task.getException().printStackTrace();
                    }
                    // Native code gets the empty name and id before the signed-out state, in that
                    // order.
                    Native_GPGS_LocalPlayerCallback("","");
                    setState(SignInState.SIS_SIGNED_OUT);
                }
            });    }
    }

    // Stores the signed-in account and fetches the local player,
    // otherwise sets the state to signed out
    public void checkSignIn(Task<GoogleSignInAccount> task) {
        // There are three outcomes: an account, which leads to FetchLocal; a null account; or an
        // ApiException or failed task. The last two both end in SIS_SIGNED_OUT.
        if (task.isSuccessful()) {
            GPGS.LOG("Checking sign in ");

            try {
                // getResult(ApiException.class) rethrows the task's failure as an ApiException,
                // caught below.
                mAccount = task.getResult(ApiException.class);
                if (mAccount != null) {
                    GPGS.LOG("Account not null");
                    FetchLocal();
                }else{
                    GPGS.LOG("GPS failed to sign in : mAccount null");
                    setState(SignInState.SIS_SIGNED_OUT);
                }
            } catch (ApiException apiException) {
                GPGS.LOG("GPS failed to sign in : "+apiException.getMessage());
                setState(SignInState.SIS_SIGNED_OUT);
            }
        }else{
            GPGS.LOG("Task failed");
            setState(SignInState.SIS_SIGNED_OUT);
        }
    }

    public void signOut() {
        // Signing-out is reported at once. A failed sign-out ends in SIS_UNKNOWN rather than a
        // guess at which side succeeded.
        setState(SignInState.SIS_SIGNING_OUT);

        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    GPGS.LOG("signOut(): success");
                    setState(SignInState.SIS_SIGNED_OUT);
                }
                else {
                    GPGS.LOG("signOut() failed!");
                    setState(SignInState.SIS_UNKNOWN);
                }
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        GPGS.LOG("GPS checking onActivityResult requestcode :"+requestCode+" resultcode:"+resultCode);
        // Only the request code used by signIn is handled; both success and failure then go
        // through checkSignIn.
        if( requestCode==9500 ){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            checkSignIn(task);
            return;
        }
    }

    /**
     * Returns null until checkSignIn stores an account.
     */
    GoogleSignInAccount GetSignedInAccount(){
        return mAccount;
    }
}
