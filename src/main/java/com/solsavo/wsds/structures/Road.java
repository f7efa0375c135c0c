/*
 * Map road with route coordinates and points; the constructor makes both arrays empty rather than
 * null.
 */
package com.solsavo.wsds.structures;

public class Road
{
    public String mName, mDescription;
    public int mColor, mWidth;

    public double[][] mRoute;
    public Point[] mPoints;

    public Road()
    {
        mRoute = new double[0][];
        mPoints = new Point[0];
    }
}
