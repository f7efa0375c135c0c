package info.jaltadex.graphlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataTableTest {
	@Test
	public void columnsOfUnequalLengthLeaveXAndSetsKeepTheirExtremes() {
		DataTable table = new DataTable();
		table.addDataSet("a");
		table.addDataXColumn(new double[]{1, 2}, new String[]{"one", "two"});
		table.addDataXColumn(new double[]{5}, new String[]{"five", "six"});
		table.addDataYColumn(0, new double[]{3, -4});
		assertEquals(2, table.getXSize());
		assertEquals("two", table.getXtickValue(1));
		assertEquals(3, table.getSetMax(), 0);
		assertEquals(-4, table.getSetMin(), 0);
	}
}
