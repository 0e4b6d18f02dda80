/*
 * Adds a second driver to the back end's seed, then drives the mailbox. Dispatcher messages pushed
 * with sendIMsg must raise the new-message count, open MailboxActivity and be listed newest first.
 * The reply and phonebook send buttons must reject blank text with a toast. Otherwise each send
 * must add a row to the back end's messages table, and the test checks that row's senderUid and
 * recipients. The helpers share the static backEnd and wait with idleUntil rather than a fixed
 * sleep.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The mailbox: dispatcher messages and a reply; the phonebook tab: messages to all or to picked drivers. */
public class MailboxTest extends AppTestBase {

	/** The seed's company with a second driver, for the phonebook. */
	@BeforeClass
	public static void startBackEnd() throws Exception {
		// The replacement appends Liisa Virtanen's row right after driver 1001's row, so the
		// searched text must match the seed exactly. If it does not, replace changes nothing and
		// the phonebook lists only one driver.
		backEnd = backEndWithSeed(s -> s.replace("1001;4321;11;Matti Meikalainen;11;1234\n",
				"1001;4321;11;Matti Meikalainen;11;1234\n1002;5678;12;Liisa Virtanen;11;1234\n"));
	}

	@Test
	public void dispatcherMessagesOpenTheMailboxAndAReplyGoesBack() throws Exception {
		MainActivity main = checkedMainScreen(registeredCompany());
		backEnd.sendIMsg("11", "Kuorma 1 valmis");
		backEnd.sendIMsg("11", "Kuorma 2 valmis");
		// The wait is on the group count because both messages arrive asynchronously; the
		// new-message count stays at 2 until the inbox is opened.
		idleUntil("two messages", () -> AppGlobals.Mailbox.getGroupCount() == 2);
		assertEquals(2, AppGlobals.Mailbox.getNewMessageCount());

		ExpandableListView inbox = openedInbox(main);
		// Opening the inbox marks both messages read, so the count drops from 2 to 0.
		assertEquals(0, AppGlobals.Mailbox.getNewMessageCount());
		// Child 0 holds the message sent second, because the list shows the newest message first.
		assertEquals("Kuorma 2 valmis", ((TextView) inbox.getChildAt(0).findViewById(R.id.lblListHeaderExtra)).getText().toString());
		assertEquals("Kuorma 1 valmis", ((TextView) inbox.getChildAt(1).findViewById(R.id.lblListHeaderExtra)).getText().toString());

		// Expanding group 0 creates its reply field and button; the idle lets the list lay them
		// out before findViewById looks for them.
		inbox.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		EditText reply = inbox.findViewById(R.id.mailbox_reply_field);
		// A single space counts as empty: the toast appears and, as the last assertion checks, no
		// blank message reaches the messages table.
		reply.setText(" ");
		inbox.findViewById(R.id.mailbox_reply_button).performClick();
		assertEquals(main.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		reply.setText("Selva");
		inbox.findViewById(R.id.mailbox_reply_button).performClick();
		Map<String, String> sent = sentMessage("Selva");
		// The reply goes out from uid 11 with recipients "0", which differs from the phonebook's
		// "*" when no driver is picked.
		assertEquals("11", sent.get("senderUid"));
		assertEquals("0", sent.get("recipients"));
		assertTrue(backEnd.table("messages").stream().noneMatch(m -> m.get("message").trim().isEmpty()));
	}

	@Test
	public void phonebookSendsToTheDispatcherOrToPickedDrivers() throws Exception {
		MainActivity main = checkedMainScreen(registeredCompany());
		ListView phonebook = phonebook(main);
		assertEquals("Matti Meikalainen", ((TextView) phonebook.getChildAt(0)).getText().toString());
		assertEquals("Liisa Virtanen", ((TextView) phonebook.getChildAt(1)).getText().toString());
		EditText text = phonebook.getRootView().findViewById(R.id.phonebook_edittext);
		text.setText("  ");
		phonebook.getRootView().findViewById(R.id.phonebook_send_button).performClick();
		assertEquals(main.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		text.setText("Kaikille");
		phonebook.getRootView().findViewById(R.id.phonebook_send_button).performClick();
		assertEquals("*", sentMessage("Kaikille").get("recipients"));

		// The phonebook is fetched again before picking, so the pick is made on a freshly started
		// mailbox's list.
		phonebook = phonebook(main);
		// Row 1 is Liisa Virtanen (uid 12); the recipients come out as "12,11", the picked uid
		// followed by the sender's own uid 11.
		phonebook.performItemClick(phonebook.getChildAt(1), 1, 1);
		text = phonebook.getRootView().findViewById(R.id.phonebook_edittext);
		text.setText("Liisalle");
		phonebook.getRootView().findViewById(R.id.phonebook_send_button).performClick();
		assertEquals("12,11", sentMessage("Liisalle").get("recipients"));
	}

	/** The main screen once its start-up data has come, the equipment check done earlier today (no quiz dialog). */
	static MainActivity checkedMainScreen(LoginActivity login) throws InterruptedException {
		// Stores car ABC-123, user 11 and the current time under prefs_kalusto before the main
		// screen starts, so that screen finds the check already done for this car and driver.
		app().getSharedPreferences("prefs_kalusto", 0).edit().putString("lastCar", "ABC-123").putInt("lastUser", 11)
				.putString("lastQuery", new SimpleDateFormat("yyyy-MM-dd dd:mm:ss").format(new Date())).commit();
		return settledMainScreen(login);
	}

	/** The inbox of the mailbox that a message opened. */
	static ExpandableListView openedInbox(MainActivity main) throws InterruptedException {
		// peek leaves the MailboxActivity intent queued for startNext to take.
		idleUntil("the mailbox", () -> shadowOf(main).peekNextStartedActivity() != null);
		MailboxActivity box = startNext(main, MailboxActivity.class);
		// Page 0 of the mailbox's ViewPager is the inbox list.
		return (ExpandableListView) ((ViewPager) box.findViewById(R.id.activity_mailbox_viewpager)).getChildAt(0);
	}

	/** The mailbox from the status menu, on its send-message tab, with the phonebook listed. */
	private static ListView phonebook(MainActivity main) throws InterruptedException {
		shadowOf(main).clickMenuItem(R.id.action_imsg);
		MailboxActivity box = startNext(main, MailboxActivity.class);
		// Navigation item 1 is the send-message tab that holds the phonebook.
		box.getActionBar().setSelectedNavigationItem(1);
		ListView list = box.findViewById(R.id.phonebook_listview);
		// The list fills asynchronously; two rows means one row for each driver in the company.
		idleUntil("the phonebook", () -> list.getChildCount() == 2);
		return list;
	}

	/**
	 * Waits until a messages row has exactly this text, then returns the first such row; after the
	 * wait, findFirst cannot be empty.
	 */
	private static Map<String, String> sentMessage(String text) throws InterruptedException {
		idleUntil("the message " + text, () -> backEnd.table("messages").stream().anyMatch(m -> m.get("message").equals(text)));
		return backEnd.table("messages").stream().filter(m -> m.get("message").equals(text)).findFirst().get();
	}
}
