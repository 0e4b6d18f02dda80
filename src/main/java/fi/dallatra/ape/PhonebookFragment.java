/*
 * Shows a phone book received through the shared communication object and sends the typed message
 * either to everyone or to the checked entries. onCreateView inflates the views, registers a phone
 * book handler and only then asks for the book. The reply is split into lines, kept in
 * phoneBookNames and shown through a multiple-choice adapter set on the list's UI thread. The
 * search field and the per-person send path both read phoneBookNames, so they depend on that
 * reply. A send that does not throw finishes the hosting activity.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fi.dallatra.ape.comm.IApeCommHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PhonebookFragment extends Fragment {

	private Context context;
	/**
	 * Raw reply lines: the first space-separated field sets the colour, the characters at index 2
	 * up to 6 give the receiver id, and the text from index 7 on is what the list shows.
	 */
	private String[] phoneBookNames;
	private Button sendButton;
	private ListView phoneBookListView;
	private EditText messageField;
	private EditText searchField;
	
	private ArrayAdapter<String> adapter;
	
	private Logger log;

	/**
	 * Inflate the layout defined in XML.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_phonebook, container,
				false);

		sendButton = (Button)view.findViewById(R.id.phonebook_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSendMessageClicked();
			}
		});
		
		phoneBookListView = (ListView)view.findViewById(R.id.phonebook_listview);
		phoneBookListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		log = Logger.getLogger("PhoneBook");

		messageField = (EditText)view.findViewById(R.id.phonebook_edittext);
		searchField = (EditText)view.findViewById(R.id.phonebook_searchfield);

		// The application context is kept for the comm calls and toasts made from the callback and
		// the send path.
		context = view.getContext().getApplicationContext();

		// hakukenttä siirtää listan ensimmäiseen osumaan
		addSearchListener();
		
		// asetetaan responsehandler callback
		AppGlobals.Comm(context).setPhoneBookHandler(new IApeCommHandler() {
			@Override
			public void handlePhoneBook(String data) {
				// The adapter is built here, but setAdapter is posted to the list view so it runs
				// on the UI thread.
				phoneBookNames = data.split("\n");
				
				if (phoneBookNames != null)
				{
                    adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, phoneBookNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);
                            TextView tv = (TextView) view.findViewById(android.R.id.text1);

                            // A line whose first field is 0 is drawn red and any other green; both
                            // drop the first seven characters so only the rest of the line is
                            // shown.
                            if(phoneBookNames[position].split(" ")[0].equals("0")) {
                                tv.setText(tv.getText().toString().substring(7)); // poistetaan ensimmaiset 7 kirjainta
                                tv.setTextColor(Color.RED);
                            } else {
                                tv.setText(tv.getText().toString().substring(7)); // poistetaan ensimmaiset 7 kirjainta
                                tv.setTextColor(Color.GREEN);
                            }
                            return view;
                        }
                    };

                    phoneBookListView.post(new Runnable() {
                        public void run() {
                            phoneBookListView.setAdapter(adapter);
                        }
                    });
                }
			}
		});

		try {
			// Asked for after the handler is registered, so the reply has somewhere to go;
			// failures are only logged and the list stays empty.
			AppGlobals.Comm(context).getPhoneBook();
		} catch (Exception ex) {
			log.error("getPhoneBook", ex);
		}
		
		return view;
	}
	
	// sends message, either to all checked persons in the phonebook or to all
	// when none is selected
	private void onSendMessageClicked() {

		// Blank or whitespace-only text is refused with a toast and nothing is sent.
		if (messageField.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.message_empty), Toast.LENGTH_SHORT)
					.show();
		} else { // message written
			// No checked rows means the message goes to everyone.
			if (phoneBookListView.getCheckedItemCount() == 0) { // sending broadcast message			
				
				try {
					AppGlobals.Comm(context).sendMsg(messageField.getText().toString());
				} catch (Exception ex) {
					log.error("sendBroadcastMsg", ex);
					Toast.makeText(context, R.string.imsg_error_sendfailed, Toast.LENGTH_LONG).show();
					return;
				}

				// The activity closes only after a send that did not throw; on failure it stays
				// open with the text kept.
				getActivity().finish();
			} else { // sending message to selected persons
						
				List<String> receivers = new ArrayList<String>();
				
				SparseBooleanArray checked = phoneBookListView.getCheckedItemPositions();
				// Checked positions map straight onto phoneBookNames because the adapter was built
				// from that same array; each receiver id is the trimmed slice from index 2 up to
				// 6.
				for (int i = 0; i < phoneBookListView.getCount(); i++) {
					if (checked.get(i)) {

						// add receiver id taken from the entry
                        receivers.add( phoneBookNames[i].substring(2, 6).trim() );
					}
				}

				// add sender ID to receivers
                receivers.add(AppGlobals.Comm(context).getSessionInfo().ShortUserId + "");

				String[] array = new String[receivers.size()];
				array = receivers.toArray(array);

				try {
					AppGlobals.Comm(context).sendMulticastMsg(array, messageField.getText().toString());
				} catch (Exception ex) {
					log.error("sendMulticastMsg", ex);
					Toast.makeText(context, R.string.imsg_error_sendfailed, Toast.LENGTH_LONG).show();
					return;
				}

				getActivity().finish();
			}
		}

	}
	
	private void addSearchListener() 
	{
		searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 	
			{
				// Jumps to the first line containing the typed text, ignoring case; the whole raw
				// line is searched, leading fields included, and empty text matches the first
				// line.
				if (phoneBookNames != null) {
					for (int i = 0; i < phoneBookNames.length; i++) {
						if (phoneBookNames[i].toLowerCase().contains(s.toString().toLowerCase())){
							phoneBookListView.setSelection(i);
							return;
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
}
