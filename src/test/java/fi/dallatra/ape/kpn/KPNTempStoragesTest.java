/*
 * Adds a second temp storage to the back end's seed and takes it from the main screen's temp
 * storage list. The test checks that driving it on starts loading with that storage's load, while
 * only its own back-end row changes state.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import fi.dallatra.ape.R;

import org.junit.BeforeClass;
import org.junit.Test;

/** A load left in a temp storage is taken from the portal's list and driven on from loading. */
public class KPNTempStoragesTest extends KPNTestBase {

	@BeforeClass
	public static void startBackEnd() throws Exception {
		// The regex captures the columns of the seeded KPN-9001 row around its comment and amount.
		// It writes a copy after that row with id 2, cargobook KPN-9002, comment Toinen varasto
		// and amount 6.5, so the list has two groups.
		backEnd = backEndWithSeed(seed -> seed.replaceFirst("\n(1;0;1234;KPN-9001;)([^\n]*)Valivarasto;12.0;([^\n]*)",
				"\n$1$2Valivarasto;12.0;$3\n2;0;1234;KPN-9002;$2Toinen varasto;6.5;$3"));
	}

	@Test
	public void tempStorageLoadIsTakenToLoading() throws Exception {
		KPNMainActivity main = kpnMain();
		main.onTempStoragesClicked(null);
		KPNTempStoragesActivity storages = startNext(main, KPNTempStoragesActivity.class);
		ExpandableListView list = storages.findViewById(R.id.storages_listview);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		idleUntil("the temp storages", () -> adapter.getGroupCount() == 2);

		// Group 1 is the added storage. Its child view carries both the comment and the drive
		// button.
		View second = adapter.getChildView(1, 0, true, null, list);
		assertEquals("Toinen varasto", text(second, R.id.kpn_tempstorage_child_comment));
		second.findViewById(R.id.kpn_tempstorage_child_drive).performClick();
		// Pressing drive on the child finishes the list screen and starts loading.
		idleUntil("the loading screen", storages::isFinishing);

		ApeTripData trip = trip(startNext(storages, KPNLoadingActivity.class));
		assertEquals("KPN-9002", trip.cargobookID);
		assertEquals(6.5, trip.massAmountFront, 0);
		assertEquals(1, trip.startedFromTempStorage);
		// Row 1, the storage that was taken, moves to state "1", while row 0 keeps "0".
		assertEquals("1", backEnd.table("rape_tempstorages").get(1).get("state"));
		assertEquals("0", backEnd.table("rape_tempstorages").get(0).get("state"));
	}
}
