/*
 * Range bounds and the point list for one graph; all fields start null until assigned.
 */
package com.solsavo.wsds.structures;

import java.util.ArrayList;

public class GraphDataSet
{
    public Double minX;
    public Double maxX;
    public Double minY;
    public Double maxY;
    public Double minVisibleY;
    public Double maxVisibleY;
    public ArrayList<GraphPoint> points;
}
