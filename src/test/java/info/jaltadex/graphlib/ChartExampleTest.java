package info.jaltadex.graphlib;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solsavo.wsds.AppTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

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

	/** Pixels of (about) the colour below the legend, which sits at the top left down to y 100. */
	private static int pixels(Bitmap picture, int colour) {
		int count = 0;
		for (int y = 100; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++) {
				int pixel = picture.getPixel(x, y);
				if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour)) + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 60)
					count++;
			}
		return count;
	}
}
