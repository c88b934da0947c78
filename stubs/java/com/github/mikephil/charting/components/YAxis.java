// Stand-in for MPAndroidChart's YAxis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
