// Stand-in for Google Mobile Ads: the targeting and mediation extras of an ad request (held, not sent).
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Date birthday;
    private final int gender;
    private final Location location;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder b) {
        birthday = b.birthday;
        gender = b.gender;
        location = b.location;
        networkExtras = new HashMap<Class<?>, Bundle>(b.networkExtras);
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public Location getLocation() {
        return location;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private Date birthday;
        private int gender = GENDER_UNKNOWN;
        private Location location;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
