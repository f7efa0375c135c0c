/*
 * Checks the charts by counting pixels of a given colour in drawn bitmaps. Most tests build data
 * with the table or set helpers, size and draw a chart through ChartExample.layout (by way of
 * picture or drawCharts), and then assert on what pixels counts below the legend. One test feeds
 * touch events made by touch and compares the X minimum before and after. Another checks
 * DataTable's row counts when reads come between appends.
 */
package info.jaltadex.graphlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.structures.GraphDataSet;
import com.solsavo.wsds.structures.GraphPoint;
import com.solsavo.wsds.views.GraphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes getPixel return what was really drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartExampleTest extends AppTestBase {
	@Test
	public void chartsDrawBothSeriesInTheirColours() throws Exception {
		Map<String, Bitmap> pictures = ChartExample.drawCharts(app);
		for (String name : new String[]{"line", "bar", "xy"})
			for (int set = 0; set < 2; set++)
				assertTrue(name + " set " + set, pixels(pictures.get(name), GraphStyle.colors[0][set]) > 100);
		// views.GraphView colours its data sets from its own table: red, then green.
		assertTrue(pixels(pictures.get("graphview"), Color.RED) > 100);
		assertTrue(pixels(pictures.get("graphview"), Color.GREEN) > 100);
	}

	@Test
	public void graphViewRescalesNewDataAndSkipsEmptySets() {
		GraphView view = (GraphView) ChartExample.layout(new GraphView(app));
		// First X 0..600, drawn in green behind an empty set.
		view.setGraphData(new ArrayList<>(Arrays.asList(set(1), set(100, 1, 2, 3, 4, 5, 6, 7))));
		// The refresh covers X 0..60 only, and an empty set follows the red one.
		view.setGraphData(new ArrayList<>(Arrays.asList(set(10, 3, 5, 4, 8, 6, 9, 7), set(1))));
		// The cast shows that GraphView keeps its rendering as a BitmapDrawable background, so the
		// test reads that bitmap and never calls draw itself.
		Bitmap picture = ((BitmapDrawable) view.getBackground()).getBitmap();
		// The crop is the right half, x 240 to 479. Had the X range stayed 0..600, the red data at
		// X 0..60 would end about a tenth of the way across the plot, well inside the left half.
		// pixels counts only rows 100 to 319 of this crop.
		assertTrue(pixels(Bitmap.createBitmap(picture, 240, 0, 240, 320), Color.RED) > 20);
	}

	@Test
	public void chartsDrawSetsOfDifferentLengths() {
		// Set 1 has three values against six X ticks, and each chart must still draw it.
		DataTable table = table(new double[]{12, 18, 15, 24, 19, 21}, new double[]{4, 9, 14});
		for (BaseGraph graph : new BaseGraph[]{new GraphLine(app), new GraphBar(app), new GraphXY(app)}) {
			graph.addDataTable(table);
			// The graph's title is the failure message, which tells the three charts apart.
			assertTrue(graph.getTitle(), pixels(picture(graph), GraphStyle.colors[0][1]) > 100);
		}
	}

	@Test
	public void xyBreaksTheLineAtAPointFarBelowTheView() {
		GraphXY graph = new GraphXY(app);
		// With the Y minimum fixed at 0, the -1000 reading lies far below the visible range.
		graph.setYmin(0.0);
		graph.addDataTable(table(new double[]{100, 500, 1000, -1000, 1000, 500}));
		// The plot ends at y 280: from 10 px below it, no line runs down to the point far beneath.
		assertEquals(0, pixels(Bitmap.createBitmap(picture(graph), 0, 190, 480, 130), GraphStyle.colors[0][0]));
	}

	@Test
	public void panGoesOnFromTheFingerThatStays() {
		GraphLine graph = new GraphLine(app);
		graph.addDataTable(table(new double[]{12, 18, 15, 24, 19, 21}, new double[]{4, 9, 14, 7, 11, 3}));
		// Draws once first so that the X range is set before it is read.
		picture(graph);
		double xmin = graph.getXmin();
		graph.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
		// Pointer index 1 goes into the action's index bits, which marks the second finger (id 1
		// at x 300) as the one going down.
		graph.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 1, 300));
		// The first finger lifts; the second goes on alone.
		graph.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 100, 1, 300));
		// It stays where it was put down: nothing moves.
		graph.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 300));
		// The move keeps the remaining finger at its own down position, so the X range must not
		// change. A pan still measured from finger id 0 at x 100 would instead see a 200 px move.
		assertEquals(xmin, graph.getXmin(), 1e-6);
	}

	@Test
	public void summaryAndMinimumKeepTheActiveSet() {
		DataTable table = table(new double[]{12, 18, 15, 24, 19, 21}, new double[]{4, 9, 14, 7, 11, 3});
		// With set 0 active, addDataY appends to it. toString and getMinValue run between the
		// appends and must leave the active set unchanged.
		table.setActiveSet(0);
		table.toString();
		table.addDataY(30);
		table.getMinValue();
		table.addDataY(31);
		// Set 0 has its 6 rows plus the two appended values, giving 8; set 1 keeps its 6.
		assertEquals(8, table.getNumberOfRows(0));
		assertEquals(6, table.getNumberOfRows(1));
	}

	/** Six rows over the ticks Mon..Sat (X 0..5), one set per array. */
	private static DataTable table(double[]... sets) {
		DataTable table = new DataTable();
		for (String tick : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat"})
			table.addDataX(tick);
		// Set s gets index s because each set is added just before its column is filled.
		for (int s = 0; s < sets.length; s++) {
			table.addDataSet("Set " + s);
			table.addDataYColumn(s, sets[s]);
		}
		return table;
	}

	/**
	 * Points sit at X 0, step, 2*step, and so on; called with no ys, as in set(1), it gives an
	 * empty point list.
	 */
	private static GraphDataSet set(double step, double... ys) {
		GraphDataSet set = new GraphDataSet();
		set.points = new ArrayList<>();
		for (int i = 0; i < ys.length; i++) {
			GraphPoint point = new GraphPoint();
			point.x = i * step;
			point.y = ys[i];
			set.points.add(point);
		}
		return set;
	}

	private static Bitmap picture(View view) {
		// The bitmap is left transparent: unlike ChartExample.draw, this paints no black
		// background first.
		Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		ChartExample.layout(view).draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A touch with the given pointers as (id, x) pairs, all at y 150. */
	private static MotionEvent touch(int action, int... pointers) {
		// An odd trailing value is dropped.
		int n = pointers.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointers[2 * i];
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[2 * i + 1];
			coords[i].y = 150;
		}
		// Down time and event time are 0, meta and button state 0, precision 1 on both axes,
		// device 0, no edge flags, the touch screen as source, and no flags.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Pixels of (about) the colour below the legend, which sits at the top left down to y 100. */
	private static int pixels(Bitmap picture, int colour) {
		// Counting starts at row 100 of whatever bitmap it gets, including a cropped one.
		int count = 0;
		for (int y = 100; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++) {
				int pixel = picture.getPixel(x, y);
				// A pixel counts when its summed red, green and blue differences from the colour
				// are under 60, with alpha ignored. For RED, a pixel (230, 20, 10) differs by 25 +
				// 20 + 10 = 55 and counts.
				if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour)) + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 60)
					count++;
			}
		return count;
	}
}
