/*
 * Base activity that starts the Unity Ads SDK when it is created and shows an interstitial in two
 * steps. displayInterstitialAd asks the SDK to load a placement, the load listener shows it once
 * it has loaded, and the show listener passes the completion to the subclass's finishUnityAds.
 * isAdsHidden is checked both before loading and again before showing. unlockLevelByPacementId
 * stores a true flag in the default shared preferences under the placement id.
 */
package puzzles.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.syneno.games.puzzles.girls.R;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.zentenia.util.SettingsHelper;

public abstract class UnityAdsActivity extends AppCompatActivity implements IUnityAdsInitializationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test-mode flag comes from a boolean resource, and this activity receives the
        // initialization callbacks.
        UnityAds.initialize(this,getString(R.string.adUnityGameId),getResources().getBoolean(R.bool.test_unity_ads),this);
    }

    @Override
    public void onInitializationComplete() {

    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {

    }
    /**
     * Ads are hidden if the show_ads resource is false, if the package name contains "full", or if
     * the "remove_ads" flag is set. For example, a package ending in ".full" hides ads even when
     * nothing was purchased.
     */
    public static boolean isAdsHidden(Context mContext) {
        if(!mContext.getResources().getBoolean(R.bool.show_ads))
            return true;
        return mContext.getPackageName().contains("full") ||
                isItemPurchased(mContext, "remove_ads");
    }
    public static boolean isItemPurchased(Context context, String itemId) {
        // Purchases are read as boolean settings keyed by item id, with a default of false, so an
        // item that was never stored counts as not purchased.
        return SettingsHelper.getBoolean(context, itemId, false);
    }
    public void displayInterstitialAd(String placementId){
        // Any Throwable from the load request is swallowed, so a failed ad request never reaches
        // the caller.
        try {
            if (!isAdsHidden(this)) {
                UnityAds.load(placementId,loadListener);
            }
        }catch (Throwable e){

        }
    }
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // This is checked again because the load completes later, and ads may have become
            // hidden in the meantime.
            if(!isAdsHidden(UnityAdsActivity.this)) {
                UnityAds.show(UnityAdsActivity.this, placementId, new UnityAdsShowOptions(), showListener);
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        }
    };
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {

        }

        @Override
        public void onUnityAdsShowClick(String placementId) {

        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState finishState) {
            // Every completion state is forwarded, but a failure to show goes nowhere, so
            // finishUnityAds runs only after an ad has actually shown.
            finishUnityAds(placementId, finishState);
        }
    };

    protected abstract void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState finishState);


    protected void unlockLevelByPacementId(String placementID) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(placementID, true);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }
}
