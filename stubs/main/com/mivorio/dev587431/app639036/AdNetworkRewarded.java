// Stand-in for the ad network SDK this slot of the mediation wraps, which can't be had here: it shows no ad.
package com.mivorio.dev587431.app639036;

public final class AdNetworkRewarded extends SilentAdNetwork {
}
