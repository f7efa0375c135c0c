/*
 * Logs in as a supervisor and checks the work-alone manager chain. The company list shows each
 * company's work order count, and a company opens its work orders. Only an unassigned order offers
 * an assign button, and that button opens the worker list. The second test opens the manager
 * screen twice and checks that a click on the earlier screen's row hands over that screen's own
 * adapter item.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import org.junit.Test;

public class ScreenWorkAloneManagerTest extends AppTestBase {
	@Test
	public void theManagerListsCompaniesTheirWorkOrdersAndTheWorkersForAnUnassignedOne() {
		login("supervisor", "super123");
		Activity manager = open(new Intent(app, ScreenWorkAloneManager.class));
		ListView companies = manager.findViewById(R.id.work_alone_manager_list);
		waitFor(() -> companies.getAdapter() != null);
		// getView with no recycled view builds row 1 straight from the adapter: Bluerock Services,
		// with two work orders.
		View bluerock = companies.getAdapter().getView(1, null, companies);
		assertEquals("Bluerock Services", text(bluerock, R.id.work_alone_manager_list_item_company));
		assertEquals("2", text(bluerock, R.id.work_alone_manager_list_item_count));

		// The row was built outside the list, so it must carry its own click listener for this
		// click to open the work orders.
		bluerock.performClick();
		Activity orders = openNext();
		ListAdapter rows = ((ListView) orders.findViewById(R.id.work_order_list_list)).getAdapter();
		// Rows are built with a null parent; row 0 has a worker, and row 1 has none.
		View assigned = rows.getView(0, null, null), unassigned = rows.getView(1, null, null);
		assertEquals("Tom Baker", text(assigned, R.id.work_order_list_item_worker));
		assertEquals(View.GONE, assigned.findViewById(R.id.work_order_list_item_assign).getVisibility());
		assertEquals(orders.getString(R.string.work_alone_manager_not_assigned), text(unassigned, R.id.work_order_list_item_worker));

		unassigned.findViewById(R.id.work_order_list_item_assign).performClick();
		Activity workers = openNext();
		ListView people = workers.findViewById(R.id.workers_list_list);
		waitFor(() -> people.getAdapter() != null);
		// Three workers are offered, and row 1 is Nina.
		assertEquals(3, people.getAdapter().getCount());
		assertEquals("Nina", text(people.getAdapter().getView(1, null, people), R.id.workers_list_item_first));
	}

	@Test
	public void aManagerScreenOpenedAgainLeavesTheEarlierOneWithItsOwnRows() {
		login("supervisor", "super123");
		ListView earlier = open(new Intent(app, ScreenWorkAloneManager.class)).findViewById(R.id.work_alone_manager_list);
		waitFor(() -> earlier.getAdapter() != null);
		ListView later = open(new Intent(app, ScreenWorkAloneManager.class)).findViewById(R.id.work_alone_manager_list);
		waitFor(() -> later.getAdapter() != null);

		earlier.getAdapter().getView(1, null, earlier).performClick();
		// assertSame needs the very object from the earlier adapter, so opening the later screen
		// must not replace the rows the earlier one hands out.
		assertSame(earlier.getAdapter().getItem(1), shadowOf(app).getNextStartedActivity().getSerializableExtra("work_order"));
	}
}
