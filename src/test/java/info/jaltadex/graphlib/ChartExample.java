/*
 * Renders sample data with each chart class into PNG files. main runs the nested Run class through
 * JUnit so that Robolectric supplies a Context and real pixel drawing; Run.draw calls drawCharts.
 * drawCharts feeds one DataTable to the three BaseGraph charts and two GraphDataSets to
 * views.GraphView. Every view passes through layout, which gives it its 480x320 size, before draw
 * paints it onto a black bitmap and writes the file. The returned map keeps insertion order (line,
 * bar, xy, graphview); Run.draw prints that order and ChartExampleTest looks pictures up by name.
 */
package info.jaltadex.graphlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.GraphDataSet;
import com.solsavo.wsds.structures.GraphPoint;
import com.solsavo.wsds.views.GraphView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example of the chart library: draws a small DataTable (two named series over string X ticks) as a
 * GraphLine, a GraphBar and a GraphXY, and two GraphDataSets as a views.GraphView, each at 480x320,
 * into target/chart/line.png, bar.png, xy.png and graphview.png.
 */
public class ChartExample {
	/**
	 * The exit status is 0 when every test passed and 1 otherwise, after each failure's stack
	 * trace is printed, so a script can run the example as a program.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode makes Canvas and Bitmap really rasterise under Robolectric; in the
	 * legacy mode the pictures would hold no drawing.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(application = android.app.Application.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void draw() throws Exception {
			drawCharts(RuntimeEnvironment.getApplication()).keySet().forEach(name -> System.out.println("target/chart/" + name + ".png"));
		}
	}

	/** Draws the given data with each chart and writes the pictures; returns them by name. */
	public static Map<String, Bitmap> drawCharts(Context context) throws Exception {
		// Six X ticks give six rows. Each addDataYColumn call fills the set at the given index,
		// counted in the order of addDataSet: 0 for Pressure, 1 for Flow.
		DataTable table = new DataTable();
		for (String tick : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat"})
			table.addDataX(tick);
		table.addDataSet("Pressure");
		table.addDataYColumn(0, new double[]{12, 18, 15, 24, 19, 21});
		table.addDataSet("Flow");
		table.addDataYColumn(1, new double[]{4, 9, 14, 7, 11, 3});

		Map<String, Bitmap> pictures = new LinkedHashMap<>();
		// names[i] belongs to graphs[i]: it is the title suffix, the map key and the file name.
		BaseGraph[] graphs = {new GraphLine(context), new GraphBar(context), new GraphXY(context)};
		String[] names = {"line", "bar", "xy"};
		for (int i = 0; i < graphs.length; i++) {
			graphs[i].setTitle("Site 101 " + names[i]);
			graphs[i].setXlabel("day");
			graphs[i].setYlabel("psi");
			graphs[i].setXaxisDisplayMode(BaseGraph.XAXIS_DISPLAY_STR);
			graphs[i].addDataTable(table);
			// layout must run before draw so that the graph has its 480x320 size when it paints.
			pictures.put(names[i], draw(layout(graphs[i]), names[i]));
		}

		// The app sets this when its first screen opens (ApplicationClass.ActivityOpened).
		Metrics.TEXT_SIZE_DEFAULT = new TextView(context).getTextSize();
		ArrayList<GraphDataSet> sets = new ArrayList<>();
		// Two series of seven points each at X 0, 10, ..., 60. The second spans Y 10 to 40, a
		// wider range than the first, which spans 3 to 9.
		for (double[] ys : new double[][]{{3, 5, 4, 8, 6, 9, 7}, {40, 20, 30, 10, 25, 15, 35}}) {
			GraphDataSet set = new GraphDataSet();
			set.points = new ArrayList<>();
			for (int x = 0; x < ys.length; x++) {
				GraphPoint point = new GraphPoint();
				point.x = x * 10.0;
				point.y = ys[x];
				set.points.add(point);
			}
			sets.add(set);
		}
		// GraphView draws into a bitmap of its measured size, so it gets its data once laid out.
		GraphView view = (GraphView) layout(new GraphView(context));
		view.setGraphData(sets);
		pictures.put("graphview", draw(view, "graphview"));
		return pictures;
	}

	/**
	 * Sizes the view to exactly 480x320 and places it at the origin. It returns the same view so
	 * calls can chain, and its package visibility lets ChartExampleTest use it.
	 */
	static View layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 320);
		return view;
	}

	private static Bitmap draw(View view, String name) throws Exception {
		// The bitmap matches the size layout gives, so nothing is cropped.
		Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// views.GraphView draws on a transparent background: show it on a dark screen.
		canvas.drawColor(Color.BLACK);
		view.draw(canvas);
		File file = new File("target/chart/" + name + ".png");
		// Creates target/chart under the working directory on first use; when the folder already
		// exists, mkdirs does nothing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 does not change the pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Callers get the bitmap rather than the file, so tests can count pixels without reading
		// the PNG back.
		return bitmap;
	}
}
