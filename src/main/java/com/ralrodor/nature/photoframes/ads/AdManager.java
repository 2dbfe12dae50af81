/*
 * A lazily created singleton whose only state is the static nativeAdList. Interstitial loading is
 * delegated to the application's AdsImplementation, while native ads are requested through
 * AdLoader. The load callback appends each ad to nativeAdList and replaces the holder's content
 * with a headline view. Both showNativeAd overloads build the same view. The Activity overload
 * also sends a click to the activity's resetPopup, so that activity must implement
 * AdRefreshListener.
 */
package com.ralrodor.nature.photoframes.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The older screens' ad calls: interstitial preloads go to AdsImplementation, native ads use the
 * old UnifiedNativeAd API and are kept in nativeAdList.
 */
public class AdManager {

    public static List<UnifiedNativeAd> nativeAdList = new ArrayList<UnifiedNativeAd>();
    private static AdManager instance;

    /** The launcher closes its ad popup when the ad shown in it is clicked. */
    public interface AdRefreshListener {
        void resetPopup();
    }

    /**
     * Creates the instance only on the first call; later calls keep the same one.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new AdManager();
        }
    }

    public static AdManager getInstance() {
        initialize();
        return instance;
    }

    /** Preloads interstitial n (1 or 2), the ones AdsImplementation.showInterstitial shows as type n - 1. */
    public void loadAd(Context context, int n) {
        // The application's onCreate must have run, or getInstance returns null here.
        AdsImplementation ads = NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation();
        // Any n other than 1, not only 2, takes the loadAds branch.
        if (n == 1) {
            ads.loadInterstitial();
        } else {
            // the second interstitial loads only together with the others
            ads.loadAds();
        }
    }

    /** Requests a native ad, shown in holder once it loads; returns the newest ad held, or null. */
    public UnifiedNativeAd loadNativeAd(final Context context, final FrameLayout holder, final TextView loading) {
        // The loading text stays visible until the ad loads or fails; both callbacks hide it.
        loading.setVisibility(View.VISIBLE);
        new AdLoader.Builder(context, context.getString(R.string.native_ad_unit))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // Ads are only ever appended here, so the list keeps every ad loaded so
                        // far.
                        nativeAdList.add(ad);
                        showNativeAd(context, holder, loading, ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading.setVisibility(View.GONE);
                    }
                })
                .build().loadAd(new AdRequest.Builder().build());
        // The request is asynchronous, so this returns before the new ad arrives. The first call
        // gives null, and later calls give an ad from an earlier request.
        return nativeAdList.isEmpty() ? null : nativeAdList.get(nativeAdList.size() - 1);
    }

    public void showNativeAd(Context context, FrameLayout holder, TextView loading, UnifiedNativeAd ad) {
        loading.setVisibility(View.GONE);
        // Clearing first makes each load replace the shown ad rather than stack views.
        holder.removeAllViews();
        holder.addView(adView(context, ad));
    }

    /** The launcher's popup form: a click on the ad resets the popup. */
    public void showNativeAd(final Activity activity, FrameLayout holder, UnifiedNativeAd ad) {
        View view = adView(activity, ad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdRefreshListener) activity).resetPopup();
            }
        });
        holder.removeAllViews();
        holder.addView(view);
    }

    /** The ad's headline with its icon above it. */
    private static View adView(Context context, UnifiedNativeAd ad) {
        TextView view = new TextView(context);
        view.setText(ad.getHeadline());
        NativeAd.Image icon = ad.getIcon();
        // An ad without an icon shows only its headline.
        if (icon != null) {
            // The top compound slot at intrinsic size places the icon above the text.
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon.getDrawable(), null, null);
        }
        return view;
    }
}
