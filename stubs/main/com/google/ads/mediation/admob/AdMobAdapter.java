// Stand-in for the ads SDK (not served): the adapter class that keys the network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
