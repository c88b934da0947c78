// Stand-in for the InMobi AdMob mediation adapter: only names the network whose extras an AdRequest carries.
package com.google.ads.mediation.inmobi;

public final class InMobiAdapter {
    private InMobiAdapter() {
    }
}
