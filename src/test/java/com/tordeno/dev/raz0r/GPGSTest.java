/*
 * Tests GPGS sign-in, achievements and player search through a RazorNativeActivity launched under
 * Robolectric. Screens the code starts are fetched with started(), which also checks their request
 * code: 9500 for sign-in, 9600 for player search and 9700 for achievements. They are then answered
 * with receiveResult, which reaches GPGS through the activity's onActivityResult. Outcomes are
 * compared with strings built by state(), player() and search() against what calls() returns.
 * signInAs() gives later tests a signed-in account without leaving its callbacks behind.
 */
package com.tordeno.dev.raz0r;

import static com.tordeno.dev.raz0r.SignInState.SIS_SIGNED_IN;
import static com.tordeno.dev.raz0r.SignInState.SIS_SIGNED_OUT;
import static com.tordeno.dev.raz0r.SignInState.SIS_SIGNING_IN;
import static com.tordeno.dev.raz0r.SignInState.SIS_SIGNING_OUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInStandIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.tordeno.dev.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPGSTest {
    private RazorNativeActivity activity;
    private GPGS gpgs;

    @Before
    public void setUp() {
        // Engine is reset before launch(), so nothing from an earlier test reaches calls().
        Engine.reset();
        launch();
    }

    @Test
    public void signInExplicitlyWithAnAccountOrCancelled() {
        // Explicit sign-in reports SIGNING_IN at once, before any screen result.
        gpgs.mSignIn.signIn();
        assertEquals(Collections.singletonList(state(SIS_SIGNING_IN)), calls());
        IntentForResult screen = started(9500);
        // Answering the sign-in screen with an account delivers the local player's name and id
        // before the SIGNED_IN state.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                SignInStandIn.chooseAccount(screen.intent, "g1", "Ann"));
        idle();
        assertEquals(Arrays.asList(player("Ann", "g1"), state(SIS_SIGNED_IN)), calls());

        gpgs.mSignIn.signIn();
        // A cancelled result carries no data and ends in SIGNED_OUT.
        shadowOf(activity).receiveResult(started(9500).intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_IN), state(SIS_SIGNED_OUT)), calls());
    }

    @Test
    public void signInSilentlyFindsOnlyAnAccountSignedInBefore() {
        gpgs.mSignIn.signInSilently();
        gpgs.mSignIn.signInSilently(); // skipped: still signing in
        // The one silent attempt ends SIGNED_OUT, because no account has signed in yet.
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_IN), state(SIS_SIGNED_OUT)), calls());

        signInAs("g1", "Ann");
        // A new launch still finds the earlier sign-in, so silent sign-in now reaches Ann, with
        // the player callback coming between SIGNING_IN and SIGNED_IN.
        launch();
        gpgs.mSignIn.signInSilently();
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_IN), player("Ann", "g1"), state(SIS_SIGNED_IN)), calls());
    }

    @Test
    public void signOutForgetsTheAccount() {
        signInAs("g1", "Ann");
        // Sign-out reports SIGNING_OUT then SIGNED_OUT; the silent attempt after it finds no
        // account, so the account itself was forgotten and not just the state.
        gpgs.mSignIn.signOut();
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_OUT), state(SIS_SIGNED_OUT)), calls());
        gpgs.mSignIn.signInSilently();
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_IN), state(SIS_SIGNED_OUT)), calls());
    }

    @Test
    public void localPlayerThroughFirebase() {
        // A server id other than "none" takes the Firebase path; the new GPGS is also stored on
        // the activity, so onActivityResult reaches this instance and not the one onCreate built.
        activity.m_GPGS = gpgs = new GPGS(activity, "123-server.apps.googleusercontent.com");
        gpgs.mSignIn.signIn();
        IntentForResult screen = started(9500);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                SignInStandIn.chooseAccount(screen.intent, "g1", "Ann"));
        idle();
        assertEquals(Arrays.asList(state(SIS_SIGNING_IN), player("Ann", "g1"), state(SIS_SIGNED_IN)), calls());
        // The Firebase path logs the user id it got, the chosen account's id.
        assertTrue(logged("FIREBASE GPG USERID : g1"));

        // The account's server auth code was used up by that sign-in.
        gpgs.mSignIn.FetchLocal();
        idle();
        // So the second fetch reports an empty name and id and falls back to SIGNED_OUT.
        assertEquals(Arrays.asList(player("", ""), state(SIS_SIGNED_OUT)), calls());
    }

    @Test
    public void readAchievementsIntoTheCache() {
        // a1 takes steps up to 10, as the capped value later shows, while a2 is unlocked rather
        // than stepped.
        GamesStandIn.defineAchievement(activity, "a1", true, 10);
        GamesStandIn.defineAchievement(activity, "a2", false, 0);
        GPGAchievements achievements = gpgs.mAchievements;
        // Signed out, reading finds nothing: there is no callback, and the getters fall back to ""
        // and 0.
        achievements.ReadAllAchievements();
        idle();
        assertEquals(Collections.emptyList(), calls());
        assertEquals(0, achievements.GetNumAchievements());
        assertEquals("", achievements.GetAchievementIdFromIndex(0));
        assertEquals(0, achievements.GetAchievementValueFromIndex(0));
        assertEquals(0, achievements.GetAchievementValue("a1"));

        signInAs("g1", "Ann");
        // Sets a1 to 4 steps on the service directly, so the value read back must come from the
        // service.
        Games.getAchievementsClient(activity, gpgs.GetSignedInAccount()).setSteps("a1", 4);
        achievements.ReadAllAchievements();
        idle();
        // One callback carrying the number of achievements read.
        assertEquals(Collections.singletonList("GPGAchievements.Native_GPGS_GotAchievementsCallback(2)"), calls());
        assertEquals(2, achievements.GetNumAchievements());
        assertEquals("a1", achievements.GetAchievementIdFromIndex(0));
        assertEquals("a2", achievements.GetAchievementIdFromIndex(1));
        // Indexes past either end give "" and 0, while an unknown id gives -1.
        assertEquals("", achievements.GetAchievementIdFromIndex(2));
        assertEquals("", achievements.GetAchievementIdFromIndex(-1));
        assertEquals(4, achievements.GetAchievementValueFromIndex(0));
        assertEquals(0, achievements.GetAchievementValueFromIndex(1));
        assertEquals(0, achievements.GetAchievementValueFromIndex(2));
        assertEquals(4, achievements.GetAchievementValue("a1"));
        assertEquals(-1, achievements.GetAchievementValue("zz"));
    }

    @Test
    public void setAchievementsStepsOrUnlocks() {
        GamesStandIn.defineAchievement(activity, "a1", true, 10);
        GamesStandIn.defineAchievement(activity, "a2", false, 0);
        signInAs("g1", "Ann");
        GPGAchievements achievements = gpgs.mAchievements;
        achievements.SetAchievementValue("a1", 3); // not cached yet: set steps
        achievements.ReadAllAchievements();
        idle();
        // The 3 steps set before any read reached the service, since the read brings them back.
        assertEquals(3, achievements.GetAchievementValue("a1"));

        // The cache takes the values as set, 12 and 1, while the service caps a1 at 10; a fresh
        // read then replaces the cache with 10 and 0.
        achievements.SetAchievementValue("a1", 12);
        achievements.SetAchievementValue("a2", 1);
        assertEquals(12, achievements.GetAchievementValue("a1"));
        assertEquals(1, achievements.GetAchievementValue("a2"));
        assertEquals(Arrays.asList(10, 1), serviceSteps()); // capped; unlocked

        achievements.ReadAllAchievements();
        idle();
        assertEquals(10, achievements.GetAchievementValue("a1"));
        assertEquals(0, achievements.GetAchievementValue("a2"));
    }

    @Test
    public void showAchievementsOnlyWhenSignedIn() {
        // Signed out, Show starts no screen; after sign-in it starts the achievements screen.
        gpgs.mAchievements.Show();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        signInAs("g1", "Ann");
        gpgs.mAchievements.Show();
        idle();
        started(9700);
    }

    @Test
    public void playerSearchAndPlayerById() {
        GamesStandIn.definePlayer(activity, "p1", "Bob");
        GamesStandIn.definePlayer(activity, "p2", "Cy");
        signInAs("g1", "Ann");
        GPGPlayer player = gpgs.mPlayer;
        // The three searches are answered with p2 then p1, with an empty result and with a cancel;
        // only the first player listed is reported, and both the empty and the cancelled searches
        // report an empty name and id.
        player.searchForPlayer();
        idle();
        shadowOf(activity).receiveResult(started(9600).intent, Activity.RESULT_OK,
                GamesStandIn.searchResult(activity, "p2", "p1"));
        player.searchForPlayer();
        idle();
        shadowOf(activity).receiveResult(started(9600).intent, Activity.RESULT_OK,
                GamesStandIn.searchResult(activity));
        player.searchForPlayer();
        idle();
        shadowOf(activity).receiveResult(started(9600).intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(search("Cy", "p2"), search("", ""), search("", "")), calls());

        // A search by id logs the id it was given.
        player.searchForPlayerById("p1");
        idle();
        assertTrue(logged("search for:p1"));
    }

    /**
     * Sets both fields, so a second launch() in a test points gpgs at the new activity's GPGS.
     */
    private void launch() {
        activity = Robolectric.buildActivity(RazorNativeActivity.class).setup().get();
        idle();
        gpgs = activity.m_GPGS;
    }

    // Signs in on the sign-in screen and forgets the callbacks heard.
    private void signInAs(String id, String name) {
        gpgs.mSignIn.signIn();
        Intent screen = started(9500).intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, SignInStandIn.chooseAccount(screen, id, name));
        idle();
        calls();
    }

    private IntentForResult started(int requestCode) {
        // getNextStartedActivityForResult gives null when nothing was started, so reading
        // requestCode then fails the test with a NullPointerException.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    // the steps the games service holds for the signed-in account
    private List<Integer> serviceSteps() {
        List<Integer> steps = new ArrayList<>();
        // A separate client for the signed-in account; its listener fills the list only when
        // idle() runs it, so the list is returned after that.
        Games.getAchievementsClient(activity, gpgs.GetSignedInAccount()).load(true).addOnSuccessListener(data -> {
            AchievementBuffer buffer = data.get();
            for (int i = 0; i < buffer.getCount(); i++)
                steps.add(buffer.get(i).getCurrentSteps());
        });
        idle();
        return steps;
    }

    private static String state(SignInState state) {
        // The ordinal is the number native code receives, in SignInState's fixed order.
        return "GPGSignIn.Native_GPGS_SignInStateCallback(" + state.ordinal() + ")";
    }

    private static String player(String name, String id) {
        return "GPGSignIn.Native_GPGS_LocalPlayerCallback(" + name + "," + id + ")";
    }

    private static String search(String name, String id) {
        return "GPGPlayer.Native_GPGS_SearchCallback(" + name + "," + id + ")";
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    // the Play Games callbacks heard since the last look
    private static List<String> calls() {
        return Engine.take("GPG");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
