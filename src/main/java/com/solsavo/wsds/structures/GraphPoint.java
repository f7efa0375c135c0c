/*
 * One graph coordinate pair as boxed doubles, so either value may be null.
 */
package com.solsavo.wsds.structures;

public class GraphPoint
{
    public Double x;
    public Double y;
}
