/*
 * Lets native code choose another player through the Play Games search screen and receive the
 * first chosen player's display name and id. searchForPlayer launches the search intent with
 * request code 9600. The activity must pass its results to onActivityResult, which reports through
 * Native_GPGS_SearchCallback, using empty strings when the intent could not be obtained or nothing
 * was picked. searchForPlayerById loads a player by id and only logs the result.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GPGPlayer {
    static public native void Native_GPGS_SearchCallback(String foundName, String foundPlayerId);

    private Activity mActivity;
    private GPGS mGPGS;
    /**
     * Recreated from the current account on every search call.
     */
    private PlayersClient mPlayersClient = null;

    public GPGPlayer(Activity activity, GPGS gpgs){
        mActivity = activity;
        mGPGS = gpgs;
    }

    public void searchForPlayerById(String playerId) {
        GoogleSignInAccount account = mGPGS.GetSignedInAccount();
        mPlayersClient = Games.getPlayersClient(mActivity, account);
        mPlayersClient.loadPlayer(playerId).addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
            @Override
            public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                // The loaded player is only logged; native code is not notified on this path.
                GPGS.LOG("search for:" + playerAnnotatedData.get().getPlayerId());
            }
        });
    }

    public void searchForPlayer() {
        GoogleSignInAccount account = mGPGS.GetSignedInAccount();
        mPlayersClient = Games.getPlayersClient(mActivity, account);
        Task<Intent> task = mPlayersClient.getPlayerSearchIntent();
        task.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    mActivity.startActivityForResult(intent,9600);
                } else {
                    // Failing to get the intent is reported the same way as an empty search, with
                    // two empty strings.
                    Native_GPGS_SearchCallback("","");
                }
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        // Results carrying any other request code are left untouched.
        if( requestCode==9600 ) {    // this ID is internal and defined in searchForPlayer
            if (data!=null) {
                ArrayList<Player> players = data.getParcelableArrayListExtra("player_search_results");
                // If several players come back, only the first is reported.
                if( players!=null && players.size()>0 ) {
                    Native_GPGS_SearchCallback(players.get(0).getDisplayName(),players.get(0).getPlayerId());
                    return;
                }
            }
            // A cancelled search, missing data or an empty list all end here with the single
            // "nothing found" signal.
            Native_GPGS_SearchCallback("","");
        }
        
    }
    
}
