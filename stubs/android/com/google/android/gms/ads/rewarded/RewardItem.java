/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. There is no
 * ad network: every load reports, on the main thread, that no ad was filled, and nothing is
 * ever shown.
 */
package com.google.android.gms.ads.rewarded;

/**
 * The reward a rewarded ad grants. None is ever granted here, since no ad is filled.
 */
public interface RewardItem {
}
