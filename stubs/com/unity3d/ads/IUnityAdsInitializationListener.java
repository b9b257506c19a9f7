// Stand-in for Unity Ads (not served here): every ad loads at once and its show completes; nothing is shown.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
