// Stand-in for the AdColony AdMob mediation adapter: only names the network whose extras an AdRequest carries.
package com.jirbo.adcolony;

public final class AdColonyAdapter {
    private AdColonyAdapter() {
    }
}
