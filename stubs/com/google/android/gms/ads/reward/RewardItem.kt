/*
 * Stand-in for the Google Mobile Ads service: the reward that a watched ad gives.
 */
package com.google.android.gms.ads.reward

class RewardItem
