/*
 * Keeps an in-memory list of instant messages and serves it to an expandable list, with one group
 * per message and one child holding the body, the reply field and the print control. Incoming
 * messages arrive through the handler registered with the comm layer in the constructor. They are
 * inserted newest first on the UI thread and may open MailboxActivity when auto-show is on and the
 * mailbox is not already open. createMessage adds local messages the same way. The unread count
 * grows with each unread entry and is read and reset from outside, and expanding a group marks its
 * entry read.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Mailbox extends BaseExpandableListAdapter {

	/**
	 * Application context taken from the constructor's activity, used for inflating, resources,
	 * toasts and comm lookups.
	 */
	private Context context;
	private boolean autoShow;

	private DateFormat timeFormat;
	/**
	 * Newest message sits at index 0, and group positions index straight into this list.
	 */
	private Vector<IMsgEntry> messages;
	private Logger log;
	/**
	 * Watcher built by the most recent getChildView call; each reply field keeps its own watcher
	 * in its tag.
	 */
	private TextWatcher tw = null;

	/**
	 * The message handler is registered last, after the list exists, since the handler's UI
	 * runnable inserts into it.
	 */
	public Mailbox(final Activity mainActivity) {
		log = Logger.getLogger("Mailbox");
		this.context = mainActivity.getApplicationContext();
		autoShow = true;
		timeFormat = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);

		messages = new Vector<IMsgEntry>();

		setIMsgHandler(mainActivity);

		log.debug("Mailbox initialized.");
	}

	private void setIMsgHandler(final Activity activity) {

		// Message handler
		AppGlobals.Comm(activity.getApplicationContext())
				.setImsgHandler(new IApeCommHandler() {

					// The list is changed and adapter listeners are told only on the UI
					// thread through runOnUiThread, because Android requires adapter change
					// notifications on that thread.
					@Override
					public void handleIMsg(boolean RequireAck, String SenderUid,
							String SenderName, String MessageBody) {

						// Entry fields are filled on the caller's thread; only the list insert and
						// notification wait for the UI thread.
						final IMsgEntry entry = new IMsgEntry();
						entry.Timestamp = new Date();
						entry.MessageBody = MessageBody;
						entry.SenderName = SenderName;
						entry.SenderUid = SenderUid;
						entry.RequireAck = RequireAck;
						// Ids come from the same counter as createMessage, so they rise in arrival
						// order across both paths.
						entry.MsgId = counter++;
						entry.replyText = "";
						Log.d("testi", "senderuid: "
								+ Integer.valueOf(entry.SenderUid));
						Log.d("testi", "shortuserid: "
								+ AppGlobals.Comm(
										activity.getApplicationContext())
										.getSessionInfo().ShortUserId);
						// Messages sent by this user are marked as already read
						if (Integer.valueOf(entry.SenderUid) != AppGlobals
								.Comm(activity.getApplicationContext())
								.getSessionInfo().ShortUserId) {
							entry.msgRead = false;
							newMessageCount++;
						} else {
							entry.msgRead = true;
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								messages.insertElementAt(entry, 0);
								log.trace("notifyDataSetChanged");
								notifyDataSetChanged();
								// Auto-show is checked when the runnable runs, not when the
								// message arrived.
								if (autoShow) {
									if (!AppGlobals.Mailbox.IsCurrentlyOpen) {
										showMailbox(activity);
									} else {
										Log.d("Mailbox",
												"Not showing because already open");
									}
								}
							}
						});
					}
				});
	}

	/**
	 * Passing null to the comm layer detaches the handler, so later messages no longer reach this
	 * list.
	 */
	public void stop() {
		AppGlobals.Comm(context.getApplicationContext()).setImsgHandler(null);
		log.debug("Mailbox stopped.");
	}

	public boolean isAutoShowNewMessage() {
		return autoShow;
	}

	public void setAutoShowNewMessage(boolean value) {
		autoShow = value;
	}

	/**
	 * A null activity is logged and ignored, leaving the open flag unchanged.
	 */
	public void showMailbox(Activity activity) {
		if (activity == null) {
			log.error("Eh? mActivity == null");
			return;
		}
		log.trace("start MailboxActivity");
		Intent mailboxIntent = new Intent(activity, MailboxActivity.class);
		// With SINGLE_TOP, a MailboxActivity already on top of the task gets onNewIntent instead
		// of a second instance.
		mailboxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(mailboxIntent);
		// Set right after the start request so later messages don't launch it again;
		// MailboxActivity clears it on close and on destroy.
		AppGlobals.Mailbox.IsCurrentlyOpen = true;

	}

	/**
	 * Next message id; starts at 1 and is only incremented.
	 */
	private long counter = 1;

	/** Num of new messages, read by activity */
	private int newMessageCount = 0;
	/**
	 * Read and written through AppGlobals.Mailbox by the message handler, createMessage,
	 * showMailbox and MailboxActivity.
	 */
	public boolean IsCurrentlyOpen;

	/**
	 * One message with its reply draft and read state; the draft in replyText outlives view
	 * recycling because it lives here rather than in the EditText.
	 */
	class IMsgEntry {
		public String SenderName;
		public String SenderUid;
		public String MessageBody;
		public Date Timestamp;
		public boolean RequireAck;
		public long MsgId;
		public String replyText;
		public boolean msgRead;
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return messages.get(groupPosition).MsgId;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Rendering has a side effect: an expanded, unread entry is marked read here. A recycled
		// convertView keeps the layout it was inflated with, so a theme change shows only in newly
		// inflated rows.
		final IMsgEntry entry = (IMsgEntry) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1)
				convertView = infalInflater
						.inflate(R.layout.list_group, null);
			else
				convertView = infalInflater.inflate(R.layout.list_group_day,
						null);
		}
		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		lblListHeader.setText(entry.SenderName);

		TextView lblListHeaderTime = (TextView) convertView
				.findViewById(R.id.lblListHeaderTime);
		lblListHeaderTime.setTypeface(null, Typeface.BOLD);
		lblListHeaderTime.setText(timeFormat.format(entry.Timestamp));

		TextView lblListHeaderExtra = (TextView) convertView
				.findViewById(R.id.lblListHeaderExtra);

		ImageView statusImg = (ImageView) convertView
				.findViewById(R.id.customer_status_image);
		// The unread icon is set on every bind and only its visibility changes, so a recycled row
		// shows this entry's state.
		statusImg.setImageDrawable(convertView.getResources().getDrawable(
				R.drawable.mail_unread));

		if (entry.msgRead == false) {
			statusImg.setVisibility(View.VISIBLE);
		} else {
			statusImg.setVisibility(View.INVISIBLE);
		}

		if (isExpanded) {
			if (entry.msgRead == false) {
				// Expanding clears the flag but does not lower newMessageCount; MailboxActivity
				// resets that count.
				entry.msgRead = true;
				statusImg.setVisibility(View.INVISIBLE);
			}

			convertView
					.setBackgroundColor(context
							.getResources()
							.getColor(
									ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright
											: R.color.apeLVItemBackgroundBright_Day));
			lblListHeaderExtra.setText("\u2207"); // nabla
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(
					ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground
							: R.color.apeLVItemBackground_Day));
			// Collapsed rows preview the whole body in the extra label.
			lblListHeaderExtra.setText(entry.MessageBody);

		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		final IMsgEntry msg = (IMsgEntry) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			if (ApeUtil.getTheme() == 1)
				convertView = infalInflater.inflate(R.layout.list_item, null);
			else
				convertView = infalInflater.inflate(R.layout.list_item_day,
						null);
		}

		final TextView txtListChild = (TextView) convertView
				.findViewById(R.id.lblListItem);

		final EditText replyField = (EditText) convertView
				.findViewById(R.id.mailbox_reply_field);
		// The field's tag holds the watcher from its last bind. The new one is added only after
		// setText, so restoring this message's draft does not fire it.
		replyField.removeTextChangedListener((TextWatcher) replyField.getTag());
		tw = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit, including a setText made after the watcher is attached, writes the
				// draft back to the entry.
				msg.replyText = s.toString();
			}
		};
		replyField.setText(msg.replyText);
		replyField.addTextChangedListener(tw);
		replyField.setTag(tw);
		Button b1 = (Button) convertView.findViewById(R.id.mailbox_reply_button);
		final TextView emptyReplyButton = (TextView) convertView.findViewById(R.id.mailbox_emptyreply_button);
		final ImageView printerIcon = (ImageView) convertView.findViewById(R.id.mailbox_printer_icon);
		
		
		// setOnClickListener replaces the previous listener, so on a recycled row these buttons
		// act on the message now bound.
		emptyReplyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing goes through the watcher, so msg.replyText becomes empty too.
				replyField.setText("");
			}
		});
		
		printerIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ReceiptFormatter rf = ReceiptFormatter.getDefault();
				// Prints the shown body followed by four line breaks; a failed send is logged and
				// shown as a toast, and the list is not touched.
				rf.load(txtListChild.getText().toString() + "\n\n\n\n");
				try {
					rf.sendToPrinter(AppGlobals.Printer);
				} catch (IOException e) {
					log.error("PrintReceipt: " + e.getMessage());
					Toast.makeText(context, R.string.printer_bt_error,
							Toast.LENGTH_LONG).show();
				}
				Log.d("testi", txtListChild.getText().toString());
				
			}
		});
		
		// convertView is reassigned above, so the inner listener needs this final copy.
		final View convertview1 = convertView;
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only replies are refused: for example "  " trims to "" and shows the
				// empty-message toast.
				if (replyField.getText().toString().trim().equals("")) {
					Toast.makeText(context,
							context.getString(R.string.message_empty),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The reply goes only to the original sender, passed as a one-element
						// recipient array.
						AppGlobals
								.Comm((context.getApplicationContext()))
								.sendMulticastMsg(new String[] { msg.SenderUid },
										replyField.getText().toString());

						InputMethodManager imm = (InputMethodManager) parent
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								convertview1.getWindowToken(), 0);
						// Clearing after a successful send also empties the saved draft through
						// the watcher; if sending throws, this line is skipped and the typed text
						// stays.
						replyField.setText("");

					} catch (Exception e2) {
						log.error("replyMessage", e2);
						Toast.makeText(context, R.string.imsg_error_sendfailed,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		txtListChild.setText(msg.MessageBody);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Adds a local message with a fixed sender name and uid, counted as unread. Unlike the handler
	 * path, the insert happens on the calling thread, and only the change notification and
	 * auto-show go to the UI thread.
	 */
	public void createMessage(String text, final Activity activity) {
		IMsgEntry entry = new IMsgEntry();

		entry.MsgId = counter++;
		entry.MessageBody = (text);
		entry.SenderName = ("APE");
		entry.Timestamp = new Date();
		entry.SenderUid = ("0001");
		entry.replyText = ("");
		entry.msgRead = false;

		messages.add(0, entry);
		newMessageCount++;

		activity.runOnUiThread(new Runnable() {

			public void run() {
				notifyDataSetChanged();
				if (autoShow) {
					if (!AppGlobals.Mailbox.IsCurrentlyOpen) {
						showMailbox(activity);
					} else {
						Log.d("Mailbox", "Not showing because already open");
					}
				}
			}
		});

	}

	/**
	 * Unread messages added since the last reset; MailboxActivity sets it to 0 on create and on
	 * destroy.
	 */
	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int value) {
		newMessageCount = value;
	}

	public interface NewMailEventListener {
		void newIMsgReceived(IMsgEntry entry);
	}

}
