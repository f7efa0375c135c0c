/*
 * Map point with latitude, longitude and display text; the strings start null.
 */
package com.solsavo.wsds.structures;

public class Point
{
    public double mLatitude, mLongitude;
    public String mName, mDescription, mIconUrl;
}
