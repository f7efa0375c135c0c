/*
 * Maps data coordinates linearly to screen pixels and back, with Y flipped so that y_min lands at
 * the bottom edge, y0+height. Size and dimensions must be set before setScale, since the scale is
 * computed from both; setZero adds the pixel offset.
 */
package info.jaltadex.graphlib;

public class GraphTransform {
	private double x_min=0, y_min=0, x_max=0, y_max=0;
	private float width=0, height=0;
	private double x_scale, y_scale, x0, y0;

	public void setSize(float wdt, float hgt)
	{
		width=wdt;
		height=hgt;
	}

	public void setDimesions(double min_x, double min_y, double max_x, double max_y) {
		x_min=min_x;
		y_min=min_y;
		x_max=max_x;
		y_max=max_y;
	}
	
	public void setScale()
	{
		// Example: a width of 400 over x from 0 to 10 gives 40 pixels per unit, so getX(2.5) is
		// x0+100.
		x_scale=width/(x_max-x_min);
		y_scale=height/(y_max-y_min);
	}
	public void setZero(double pos_x0, double pos_y0)
	{
		x0=pos_x0;
		y0=pos_y0;
	}
	
	public float getX(double x) {
		return (float)(x_scale*(x-x_min) + x0);
	}
	/**
	 * Inverse of getX: display coordinate to real value.
	 */
	public double getRealX(double x_display) {
		return ( (x_display-x0) / x_scale  + x_min);
	}
	/**
	 * Inverse of getY: display coordinate to real value.
	 */
	public double getRealY(double y_display) {
		return y_min - (y_display-y0-height) / y_scale;
	}
	
	public float getY(double y) {
		return (float)(height-y_scale*(y-y_min) + y0);
	}
	
	public float getWidth()
	{
		return width;
	}
	
	public float getHeight()
	{
		return height;
	}

	public float getX0()
	{
		return (float)x0;
	}
	
	public float getY0()
	{
		return (float)y0;
	}
	
	public double getXmin() {
		return x_min;
	}
	
	public double getYmin() {
		return y_min;
	}
	
}
