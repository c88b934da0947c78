package com.google.android.gms.appinvite;

public class AppInviteInvitation {
}
