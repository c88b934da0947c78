package com.google.ads.mediation.inmobi;

public class InMobiAdapter {
}
