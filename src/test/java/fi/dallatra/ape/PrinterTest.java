/*
 * Checks choosing the receipt printer over Bluetooth and what the app writes to it, with
 * Robolectric shadows in place of a radio. Before each test two devices are paired and the connect
 * permission is granted. choosePrinter runs the menu item, picks a row in the device-list activity
 * and delivers its result to the calling screen. The app's socket is reached through socket(), and
 * printed waits for and takes the next bytes from that socket's output sink. After each test the
 * global printer is closed so no connection carries into the next.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.bt.BluetoothActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing the receipt printer (login screen, status menu); printing a message and the day report. */
public class PrinterTest extends AppTestBase {
	/**
	 * The two device addresses, and the line the app is expected to print once a printer is
	 * chosen.
	 */
	private static final String MTP40 = "00:11:22:33:44:55", ZEBRA = "00:11:22:33:44:66", TEST_LINE = "TULOSTIN KYTKETTY\n";
	/**
	 * Printed text is compared as bytes in this code page, so characters such as ä must be encoded
	 * the way the app sends them.
	 */
	private static final Charset CODE_PAGE = Charset.forName("IBM850");

	private BluetoothAdapter adapter;

	@Before
	public void pairedPrinters() {
		// The permission is granted before any screen starts, so the app's checks for it pass.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice mtp = adapter.getRemoteDevice(MTP40), zebra = adapter.getRemoteDevice(ZEBRA);
		shadowOf(mtp).setName("MTP-40");
		shadowOf(zebra).setName("Zebra");
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(mtp, zebra)));
	}

	@After
	public void printerOff() {
		// AppGlobals.Printer is static, so an open link would otherwise remain for the next test;
		// the null check covers tests that never chose a printer.
		if (AppGlobals.Printer != null)
			AppGlobals.Printer.close();
	}

	@Test
	public void printerIsChosenOnTheLoginScreenAndTurnedOff() throws Exception {
		LoginActivity login = registeredCompany();
		// Three rows for two paired devices: the list holds one row more than the devices, and the
		// row with the no2 text, chosen below, turns the printer off.
		assertEquals(3, choosePrinter(login, "MTP-40"));
		assertEquals(MTP40, AppGlobals.Conf.getString("BT.Printer"));
		assertEquals(TEST_LINE, new String(printed(TEST_LINE.length()), CODE_PAGE));

		choosePrinter(login, login.getString(R.string.no2));
		// Turning off stores an empty string as the address and leaves the socket disconnected.
		assertEquals("", AppGlobals.Conf.getString("BT.Printer"));
		assertFalse(socket().isConnected());
	}

	@Test
	public void printerIsChosenFromTheStatusMenu() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		choosePrinter(main, "Zebra");
		assertEquals(ZEBRA, AppGlobals.Conf.getString("BT.Printer"));
		assertEquals(TEST_LINE, new String(printed(TEST_LINE.length()), CODE_PAGE));
	}

	@Test
	public void mailboxMessageIsPrintedInThePrintersCodePage() throws Exception {
		MainActivity main = mainScreenWithPrinter();
		backEnd.sendIMsg("11", "Hyvää päivää");
		ExpandableListView inbox = MailboxTest.openedInbox(main);
		inbox.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		inbox.findViewById(R.id.mailbox_printer_icon).performClick();
		// 12 characters and 4 newlines make the 16 bytes read: the message line followed by three
		// blank lines.
		assertArrayEquals("Hyvää päivää\n\n\n\n".getBytes(CODE_PAGE), printed(16));
	}

	@Test
	public void dayReportIsPrintedAndALostPrinterIsTold() throws Exception {
		MainActivity main = mainScreenWithPrinter();
		main.OnReportsClick(null);
		Dialog reports = ShadowDialog.getLatestDialog();
		reports.findViewById(R.id.accountviewer_getdayreport).performClick();
		TextView report = reports.findViewById(R.id.accountviewer_tv_output);
		// The report arrives asynchronously, so the test idles until the driver's name shows in
		// it.
		idleUntil("the day report", () -> report.getText().toString().contains("Matti Meikalainen"));
		reports.findViewById(R.id.accountviewer_printbtn).performClick();
		// The expected bytes are the report exactly as shown, encoded in the code page.
		byte[] expected = report.getText().toString().getBytes(CODE_PAGE);
		assertArrayEquals(expected, printed(expected.length));

		// the printer gone: the link ends and the closed socket refuses the app's reconnect
		shadowOf(socket()).setConnectException(new IOException("out of reach"));
		socket().close();
		// Closing the feeder also ends the stream the app reads from the printer; the wait below
		// requires the app to report the link gone before printing again.
		shadowOf(socket()).getInputStreamFeeder().close();
		idleUntil("the lost printer", () -> !AppGlobals.Printer.isEndPointConnected());
		reports.findViewById(R.id.accountviewer_printbtn).performClick();
		// Printing with no link shows the printer-not-attached toast instead of writing.
		assertEquals(main.getString(R.string.printer_not_attached), ShadowToast.getTextOfLatestToast());
	}

	/** The main screen with the MTP-40 chosen on the login screen, its test line printed. */
	private MainActivity mainScreenWithPrinter() throws Exception {
		LoginActivity login = registeredCompany();
		choosePrinter(login, "MTP-40");
		// The test line is consumed here, so later reads of the sink start at the test's own
		// output.
		printed(TEST_LINE.length());
		return MailboxTest.checkedMainScreen(login);
	}

	/** The printer menu item, the row of the paired devices that starts with the text; returns the rows listed. */
	private static int choosePrinter(Activity from, String row) {
		shadowOf(from).clickMenuItem(R.id.action_bluetooth);
		Intent asked = shadowOf(from).getNextStartedActivity();
		// The picker is built from the intent the screen sent, so it runs with the extras the app
		// gave it.
		BluetoothActivity picker = Robolectric.buildActivity(BluetoothActivity.class, asked).setup().get();
		// The device list is taken as the first child of the content view; the cast fails if that
		// layout changes.
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		int rows = list.getCount();
		// Every row starting with the text is clicked, so the prefix should match just one row.
		for (int i = 0; i < rows; i++)
			if (list.getItemAtPosition(i).toString().startsWith(row))
				list.performItemClick(null, i, i);
		// The picker's result code and intent are handed to the calling screen by hand through
		// receiveResult.
		shadowOf(from).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return rows;
	}

	private BluetoothSocket socket() throws Exception {
		// printed reads this socket's sink and the lost-printer step closes it, so it must be the
		// app's socket, chosen by the device address whatever the random UUID.
		return adapter.getRemoteDevice(MTP40).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** The next bytes the printer received. */
	private byte[] printed(int count) throws Exception {
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		// Waits until at least count bytes are buffered so the single read below returns them all;
		// an IOException from available fails the test.
		idleUntil(count + " bytes on the printer", () -> {
			try {
				return sink.available() >= count;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		byte[] got = new byte[count];
		// Bytes beyond count stay in the sink for the next call.
		assertEquals(count, sink.read(got));
		return got;
	}
}
