/*
 * Holds graph data apart from drawing. There is one shared X column, stored as parallel lists of
 * values and tick labels, and any number of Y sets, each a list of values with a parallel title.
 * The cursor active_set picks the set used by overloads that take no set index. addDataSet and
 * removeSet move it, and setActiveSet moves it only within range. getMinValue and toString step
 * the cursor through the sets so they can reuse getSetMin and getSetMax, and they restore it
 * before returning. Most lookups go straight to ArrayList, so a bad index throws; getSetLabel and
 * the string getters fall back instead.
 */
package info.jaltadex.graphlib;

import java.util.ArrayList;
import java.util.Iterator;

/**
 ************************
 Class containing data it is separated from rendering
 in GraphLib
 <p/>
 ***********************
 */

public class DataTable {
	/**
	 * -1 means no set exists yet. Overloads that rely on the cursor then call ArrayList.get(-1),
	 * which throws IndexOutOfBoundsException.
	 */
	private int active_set = -1;
	
	/**
	 * data_y and data_y_title are parallel by set index; data_x and data_x_ticks are parallel by
	 * row.
	 */
	private ArrayList<ArrayList<Double>> data_y = new ArrayList<>();
	private ArrayList<String> data_y_title = new ArrayList<>();
	private ArrayList<Double> data_x = new ArrayList<>();
	private ArrayList<String> data_x_ticks = new ArrayList<>();
	
	public void addDataSet(String title)
	{
		// The new index equals the current set count, so the add appends. With two sets, the new
		// set gets index 2 and becomes active.
		active_set = getNumberOfSets();
		data_y.add(active_set, new ArrayList<>());
		data_y_title.add(active_set, title);
	}
	
	public int setDataSetName(int index, String title)
	{
		// Returns 1 after renaming, or 0 when the index is past the end. A negative index makes
		// ArrayList.set throw.
		if(index < data_y_title.size())
		{
			data_y_title.set(index, title);
			return 1;
		}
		
		return 0;
	}
	
	public int setDataSetName(String title)
	{
		return setDataSetName(active_set, title);
	}
	
	public void setActiveSet(int index)
	{
		// An out-of-range index is ignored and the current active set is kept.
		if((index >= 0) && (index < getNumberOfSets()))
		{
			active_set = index;
		}
	}
	
	public void addDataX(double data, Integer... format)
	{
		int dm = 3;
		if(format.length > 0)
		{
			dm = format[0];
		}
		// Uses grouping separators in the default locale, three decimals unless format[0] says
		// otherwise. Under an English locale, 1234.5 becomes "1,234.500".
		String xt = String.format("%1$,." + dm + "f", data);
		addDataX(data, xt);
	}
	
	public void addDataXColumn(double[] data, String[] xvalue)
	{
		// When the lengths differ, the existing X column is left unchanged.
		if(data.length == xvalue.length)
		{
			clearDataX();
			for(int i = 0; i < data.length; i++)
				addDataX(data[i], xvalue[i]);
		}
	}
	
	public void addDataYColumn(int index, double[] data)
	{
		// Replaces the set's values instead of appending to them.
		clearDataY(index);
		for(int i = 0; i < data.length; i++)
			addDataY(index, data[i]);
	}
	
	public void addDataX(double data, String tick)
	{
		data_x.add(data);
		data_x_ticks.add(tick);
	}
	
	public void addDataX(String tick)
	{
		// The X value is the current row count, so ticks added this way get X values 0, 1, 2 and
		// so on; the third call stores 2.0.
		int n = data_x.size();
		addDataX(n, tick);
	}
	
	public void clearDataX()
	{
		data_x.clear();
		data_x_ticks.clear();
	}
	
	public void clearDataY(int indexSet)
	{
		data_y.get(indexSet).clear();
	}
	
	public void clearDataY()
	{
		data_y.get(active_set).clear();
	}
	
	public void addDataY(int setIndex, double data)
	{
		data_y.get(setIndex).add(data);
	}
	
	public void addDataY(double data)
	{
		addDataY(active_set, data);
	}
	
	public String getSetLabel(int index)
	{
		if((index >= 0) && (index < getNumberOfSets()))
		{
			return data_y_title.get(index);
		}
		return null;
	}
	
	public String getSetLabel()
	{
		return getSetLabel(active_set);
	}
	
	public double getSetMax()
	{
		double max = 0;
		
		// An empty set reports 0. Otherwise the first value seeds the maximum, so a set of only
		// negative values still gives its true maximum.
		if(data_y.get(active_set).isEmpty() == true)
			max = 0;
		else
		{
			max = data_y.get(active_set).get(0);
			Iterator<Double> it = data_y.get(active_set).iterator();
			
			while(it.hasNext() == true)
			{
				double h = it.next();
				if(h > max)
				{
					max = h;
				}
			}
		}
		return max;
	}
	
	public double getSetMin()
	{
		double min = 0;
		
		if(data_y.get(active_set).isEmpty() == true)
			min = 0;
		else
		{
			min = data_y.get(active_set).get(0);
			Iterator<Double> it = data_y.get(active_set).iterator();
			
			while(it.hasNext() == true)
			{
				double h = it.next();
				if(h < min)
				{
					min = h;
				}
			}
		}
		return min;
	}
	
	public double getMinValue()
	{
		double min = 0;
		int active = active_set;
		
		// An empty set yields 0 from getSetMin, so it caps the result at 0. Sets {5, 7} and {}
		// give 0.
		if(data_y.get(active_set).isEmpty() == true)
			min = 0;
		else
		{
			// Only the set active on entry is checked for emptiness. That set is active again
			// afterwards.
			setActiveSet(0);
			min = getSetMin();
			int n = getNumberOfSets();
			if(n > 1)
			{
				for(int i = 1; i < n; i++)
				{
					setActiveSet(i);
					min = Math.min(min, getSetMin());
				}
			}
			active_set = active;
		}
		return min;
	}
	
	public int getNumberOfSets()
	{
		return data_y.size();
	}
	
	public int getNumberOfRows(int index)
	{
		return data_y.get(index).size();
	}
	
	public double getValue(int setIndex, int rowIndex)
	{
		return data_y.get(setIndex).get(rowIndex);
	}
	
	/**
	 * Four decimals by default. A missing set or row is caught and gives an empty string.
	 */
	public String getValueStr(int setIndex, int rowIndex, Integer... format)
	{
		int dm = 4;
		if(format.length > 0)
		{
			dm = format[0];
		}
		String s = "";
		try
		{
			s = String.format("%1$,." + dm + "f", data_y.get(setIndex).get(rowIndex));
		}
		catch(IndexOutOfBoundsException e)
		{
			/* no data */
		}
		return s;
	}
	
	/**
	 * A row without a tick label falls back to its index as text, so row 7 gives "7".
	 */
	public String getXtickValue(int rowIndex)
	{
		String v;
		try
		{
			v = data_x_ticks.get(rowIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
			v = String.valueOf(rowIndex);
		}
		return v;
	}
	
	public void setValue(int setIndex, int rowIndex, double val)
	{
		data_y.get(setIndex).set(rowIndex, val);
	}
	
	public void setValue(int rowIndex, double val)
	{
		data_y.get(active_set).set(rowIndex, val);
	}
	
	public void removeSet(int index)
	{
		data_y.remove(index);
		data_y_title.remove(index);
		// After removal the last remaining set becomes active, or -1 when none remain.
		active_set = getNumberOfSets() - 1;
	}
	
	public double getXmin()
	{
		// get(0) throws when no X values exist, so at least one is required; the same holds for
		// getXmax.
		double min = data_x.get(0);
		int n = data_x.size();
		for(int i = 1; i < n; i++)
			if(data_x.get(i) < min)
				min = data_x.get(i);
		return min;
	}
	
	public double getXmax()
	{
		double max = data_x.get(0);
		int n = data_x.size();
		for(int i = 1; i < n; i++)
		{
			if(data_x.get(i) > max)
				max = data_x.get(i);
		}
		return max;
	}
	
	public double getXvalue(int index)
	{
		return data_x.get(index);
	}
	
	public String getXvalueStr(int index, Integer... format)
	{
		int dm = 2;
		if(format.length > 0)
		{
			dm = format[0];
		}
		String s = "";
		try
		{
			s = String.format("%1$,." + dm + "f", (data_x.get(index)));
		}
		catch(IndexOutOfBoundsException e)
		{ /* no data */}
		return s;
	}
	
	public int getXSize()
	{
		return data_x.size();
	}
	
	public double[] getColumn(int index)
	{
		// Column 0 is the X column and column k is set k-1. The row count comes from set 0, so the
		// X column and the requested set need at least that many rows.
		int n = getNumberOfRows(0);
		double[] col = new double[n];
		for(int i = 0; i < n; i++)
		{
			if(index == 0)
				col[i] = getXvalue(i);
			else
				col[i] = getValue(index - 1, i);
		}
		return col;
	}
	
	public String[] getColumnXLabels()
	{
		// The label count follows set 0's row count; rows beyond the tick list get their index as
		// the label.
		int n = getNumberOfRows(0);
		String[] col = new String[n];
		for(int i = 0; i < n; i++)
			col[i] = getXtickValue(i);
		return col;
	}
	
	@Override
	public String toString()
	{
		String res = "Number of sets:\t" + String.valueOf(getNumberOfSets()) + "\n";
		Iterator<Double> itx = data_x.iterator();
		res += "Os x: " + "\n";
		while(itx.hasNext() == true)
		{
			double d = itx.next();
			res += "\t" + String.valueOf(d) + "\n";
		}
		
		res += "\n";
		Iterator<String> itr = data_y_title.iterator();
		int i = 0;
		int active = active_set;
		while(itr.hasNext() == true)
		{
			String ys = itr.next();
			// Each set is active in turn; the set active on entry is active again afterwards.
			setActiveSet(i);
			res += "Set " + String.valueOf(i) + ": " + ys + "\n";
			res += "Velkost mnoziny= " + String.valueOf(getNumberOfRows(i)) + "\n";
			Iterator<Double> it = data_y.get(active_set).iterator();
			while(it.hasNext() == true)
			{
				double d = it.next();
				res += "\t" + String.valueOf(d) + "\n";
			}
			i++;
			// getSetMax and getSetMin read the active set. setActiveSet(i) chose that set before i
			// was incremented, so these lines still report the set just listed.
			res += "  > max:" + String.valueOf(getSetMax()) + "\n";
			res += "  > min:" + String.valueOf(getSetMin()) + "\n";
		}
		active_set = active;
		return res + "Data size:" + String.valueOf(data_y.size());
	}
}
