package com.google.android.gms.location.places;

public class AutocompletePrediction {
}
