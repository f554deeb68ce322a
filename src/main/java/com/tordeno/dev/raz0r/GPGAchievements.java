/*
 * Keeps a local array of the signed-in player's Play Games achievements so native code can read
 * them by id or by index. ReadAllAchievements loads the list asynchronously, rebuilds the array
 * and then tells native code how many entries it holds. Until that has succeeded, the lookup
 * methods return 0, "" or -1. SetAchievementValue pushes a value to the service, choosing between
 * setSteps and unlock from the cached type, and writes the value into the cache. Every public
 * method except the constructor first asks GPGS for a signed-in account and does nothing, or
 * returns a default, when there is none.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GPGAchievements {
    /**
     * Implemented in native code; it is called with the array length once a load has succeeded and
     * every entry is filled.
     */
    static public native void Native_GPGS_GotAchievementsCallback(int numAchievements);

    /**
     * For incremental achievements, step starts as the service's current steps; for all others it
     * starts at 0.
     */
    public class LocalAchievement {
        String id;
        int step;
        boolean incremental;
    }

    private Activity mActivity;
    private GPGS mGPGS;
    /**
     * Stays null until the first successful load and is replaced as a whole by each later load, so
     * an index taken before a reload may point to a different achievement afterwards.
     */
    private LocalAchievement mCache[];

    public GPGAchievements(Activity activity, GPGS gpgs){
        mActivity = activity;
        mGPGS = gpgs;
        mCache = null;
    }

    //  Returns index of achievement in cache, or -1 if it isn't found or the cache isn't set up
    //  ToDo: Make this a hash map instead of brute force search
    private int GetAchievementIndex(String id){
        if( mCache==null ){
            return -1;
        }
        // Linear scan in load order; if an id appeared twice, the first entry would win.
        for( int i=0; i<mCache.length; ++i ){
            if( mCache[i].id.equals(id) ){
                return i;
            }
        }
        return -1;
    }

    public void Show(){
        if( mGPGS.GetSignedInAccount()==null ){
            return;
        }
        // The screen opens only after the intent arrives; 9700 is the request code the activity's
        // result handler will see.
        Games.getAchievementsClient(mActivity, mGPGS.GetSignedInAccount()).getAchievementsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    mActivity.startActivityForResult(intent, 9700);
        }});
    }

    public void ReadAllAchievements(){
        if( mGPGS.GetSignedInAccount()==null ){
            return;
        }
        GPGS.LOG("ReadAllAchievements called");
        AchievementsClient acl = Games.getAchievementsClient(mActivity, mGPGS.GetSignedInAccount());
        // Passing false lets the client answer from its own cached data instead of forcing a fetch
        // from the server.
        Task<AnnotatedData<AchievementBuffer>> task = acl.load(false);
        task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete( Task<AnnotatedData<AchievementBuffer>> task2) {
                // On failure the previous cache is kept and native code gets no callback.
                if (task2.isSuccessful()) {
                    AchievementBuffer buffer = task2.getResult().get();
                    mCache = null;
                    // The array is rebuilt from scratch at the buffer's size, so achievements
                    // missing from this load do not linger.
                    mCache = new LocalAchievement[buffer.getCount()];
                    if (mCache==null){
                        GPGS.LOG("Cant alloc for achievements");
                    }
                    for( int i=0; i<buffer.getCount(); i++){
                        Achievement p = buffer.get(i);
                        mCache[i] = new LocalAchievement();
                        mCache[i].id = p.getAchievementId();
                        // For example, an incremental achievement at 3 of 10 steps is cached with
                        // step 3, while a standard achievement is cached with 0.
                        if( p.getType() == Achievement.TYPE_INCREMENTAL ){
                            mCache[i].step = p.getCurrentSteps();
                        }else{
                            mCache[i].step = 0;
                        }
                        if( p.getType() == Achievement.TYPE_INCREMENTAL){
                            mCache[i].incremental = true;
                        }else{
                            mCache[i].incremental = false;
                        }
                    }
                    GPGS.LOG("ReadAllAchievements calling native callback");
                    // Native code is told before the buffer is released; the cache holds only the
                    // id strings and ints copied out of the buffer.
                    Native_GPGS_GotAchievementsCallback(mCache.length);
                    buffer.release();
                }
            }        
        });
    }


    public void SetAchievementValue(String id, int value){
        if( mGPGS.GetSignedInAccount()==null ){
            return;
        }
        // A cache miss, including before any load, falls to setSteps whatever the achievement's
        // type.
        int index = GetAchievementIndex(id);
        if( index>=0 ){
            // Achievement exists in cache
            if( mCache[index].incremental == true ){
                // Use set steps, it auto completes achievement
                Games.getAchievementsClient(mActivity, mGPGS.GetSignedInAccount()).setSteps(id, value);
            }else{
                // Non-incremental, so just unlock it.
                Games.getAchievementsClient(mActivity, mGPGS.GetSignedInAccount()).unlock(id);
            }
            // Update cache
            mCache[index].step = value;
        }else{
            // Achievement doesnt exists in cache, so just do set steps.
            Games.getAchievementsClient(mActivity, mGPGS.GetSignedInAccount()).setSteps(id, value);
        }
    }

    /**
     * Returns 0 when signed out and -1 when the id is not cached, so callers can tell those cases
     * apart. Standard achievements read 0 until a value is set through this class.
     */
    public int GetAchievementValue(String id){
        if( mGPGS.GetSignedInAccount()==null ){
            return 0;
        }
        int index = GetAchievementIndex(id);
        if( index>=0 ){
            // Achievement exists in cache - return cached value
            return mCache[index].step;
        }else{
            // Achievement doesnt exist in cache
            return -1;
        }
    }

    public int GetAchievementValueFromIndex(int index){
        if( mGPGS.GetSignedInAccount()==null ){
            return 0;
        }
        if( mCache==null ){
            return 0;
        }
        // Valid indices run from 0 to GetNumAchievements()-1 in load order; an index outside that
        // range reads as 0, the same as a real zero.
        if( index<0 || index>=mCache.length ){
            return 0;
        }
        return mCache[index].step;
    }

    public String GetAchievementIdFromIndex(int index){
        if( mGPGS.GetSignedInAccount()==null ){
            return "";
        }
        if( mCache==null ){
            return "";
        }
        if( index<0 || index>=mCache.length ){
            return "";
        }
        return mCache[index].id;
    }

    public int GetNumAchievements(){
        if( mGPGS.GetSignedInAccount()==null ){
            return 0;
        }
        if( mCache==null ){
            return 0;
        }
        return mCache.length;
    }

}
