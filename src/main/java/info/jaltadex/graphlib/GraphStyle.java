/*
 * Holds fixed colour tables for four themes, indexed by the THEME_ constants 0 to 3, which the
 * views pass in as graph_style. Each per-role array holds one colour per theme in that order, so a
 * new theme needs an entry in every array. colors holds NUM_GRAPH_COLORS series colours per theme,
 * and the views cycle through them using the set index modulo that count.
 */
package info.jaltadex.graphlib;

import android.graphics.Color;

public final class GraphStyle {
	
    public static final int THEME_ANDROID=0;
    public static final int THEME_DARK=1;
    public static final int THEME_PASTEL=2;
    public static final int THEME_CITRUS=3;
	public static final int NUM_GRAPH_COLORS=5;
    
	/**
	 * The private constructor keeps the class from being instantiated; it only holds constants.
	 */
	private GraphStyle()
	{
	}
	public static final int[] background =  {Color.parseColor("#eeeeee"), Color.parseColor("#151013"), Color.parseColor("#FEF3F4"), Color.parseColor("#E9F3EA")};
	public static final int[] foreground =  {Color.parseColor("#8786b7"), Color.parseColor("#DE9C79"), Color.parseColor("#31292A"), Color.parseColor("#754F2D")};
	public static final int[] text =        {Color.parseColor("#121212"), Color.parseColor("#ebebeb"), Color.parseColor("#101010"), Color.parseColor("#16280A")}; 
	public static final int[] text_invert = {Color.parseColor("#000000"), Color.parseColor("#FFE0BE"), Color.parseColor("#141008"), Color.parseColor("#013808")};
	
    public static final int[][] colors ={{Color.parseColor("#0099cc"), Color.parseColor("#9933cc"), Color.parseColor("#669900"), Color.parseColor("#ff8800"), Color.parseColor("#cc0000")},
    {Color.parseColor("#FFB752"),Color.parseColor("#F9FF52"),Color.parseColor("#7DFF52"),Color.parseColor("#52FFF3"),Color.parseColor("#FF52FF")},
    {Color.parseColor("#453120"),Color.parseColor("#FF5800"),Color.parseColor("#BE9D3F"),Color.parseColor("#6591DD"),Color.parseColor("#BC8FA5")},
    {Color.parseColor("#DE8B30"),Color.parseColor("#F0BD1B"),Color.parseColor("#B8C538"),Color.parseColor("#71863D"),Color.parseColor("#16280A")}};
    public static final int[] dark =        {Color.parseColor("#525252"), Color.parseColor("#000000"), Color.parseColor("#212121"), Color.parseColor("#212121")};
	public static final int[] shadow =      {Color.parseColor("#bababa"), Color.parseColor("#BFA88E"), Color.parseColor("#B5A798"), Color.parseColor("#D3F4B7")};
	/**
	 * These strings use the eight-digit #AARRGGBB form, so the leading byte sets the transparency.
	 */
	public static final int[] glass =       {Color.parseColor("#220000ff"), Color.parseColor("#aa445566"), Color.parseColor("#11132413"), Color.parseColor("#5588ee88")};

}
