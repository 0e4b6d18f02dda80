/*
 * Shows a list of bulletins fetched through the shared comm object from AppGlobals. onCreate sets
 * up the list and a spinner, registers a bulletins handler and only then sends the request, so the
 * handler is already in place when the reply arrives. The handler parses the reply into Bulletin
 * objects and hands them to the UI thread, where they are appended to the list the adapter reads.
 * onDestroy clears the handler and dismisses the spinner.
 */
package fi.dallatra.ape.kpn;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BulletinsActivity extends BaseActivity
{
	private BulletinsAdapter bulletinsAdapter;
	private ListView bulletinsListView;
	/**
	 * Read by the adapter and changed only inside the runOnUiThread block. Replies are appended,
	 * so a second reply adds to the list rather than replacing it.
	 */
	private ArrayList<Bulletin> bulletins;
	
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletins);
		
		// getActionBar can return null, for example under a theme without an action bar.
		if(null != getActionBar()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		bulletinsListView = (ListView)findViewById(R.id.bulletins_listview);
		
		bulletinsAdapter = new BulletinsAdapter();
		bulletins = new ArrayList<Bulletin>();
		
		bulletinsListView.setAdapter(bulletinsAdapter);
		
		progress = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.show();
		
		AppGlobals.Comm(getApplicationContext()).setKPNBulletinsHandler(new IApeCommHandler() {
			
			@Override
			public void handleKPNBulletins(Element element) 
			{
				progress.dismiss();
				
				// The three node lists are paired by index: the i-th timestamp, subject and body
				// form one bulletin. The reply must hold at least as many subjects and bodies as
				// timestamps, otherwise item(i) returns null and getTextContent throws.
				NodeList timestampNodes = element.getElementsByTagName("timestamp");
				NodeList messageSubjectNodes = element.getElementsByTagName("message_subject");
				NodeList messageBodyNodes = element.getElementsByTagName("message_body");
				final ArrayList<Bulletin> received = new ArrayList<Bulletin>();
				
				for(int i=0; i<timestampNodes.getLength(); i++) 
				{
					Bulletin bull = new Bulletin();
					bull.timestamp = timestampNodes.item(i).getTextContent();
					bull.heading = messageSubjectNodes.item(i).getTextContent();
					bull.message = messageBodyNodes.item(i).getTextContent();
					
					received.add(bull);
				}
				
				// Adapter data is changed on the UI thread, where the list view reads it, before
				// the view is notified.
				runOnUiThread(new Runnable() {
					public void run() 
					{
						bulletins.addAll(received);
						bulletinsAdapter.notifyDataSetChanged();
					};
				});
			}
		});
		
		// Req bulletins
		try 
		{
			AppGlobals.Comm(getApplicationContext()).getKPNBulletins();
		}
		catch (ApeCommException e) 
		{
			e.printStackTrace();
			// On a send failure the spinner is cancelled and the list stays empty; the handler
			// stays registered until onDestroy.
			progress.cancel();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Clearing the handler stops later replies from reaching this activity's views.
		AppGlobals.Comm(getApplicationContext()).setKPNBulletinsHandler(null);
		progress.dismiss();
		super.onDestroy();
	}
	
	public class BulletinsAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() 
		{
			return bulletins.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			return bulletins.get(arg0);
		}

		@Override
		public long getItemId(int arg0) 
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The theme is checked only when a row is inflated, so a recycled row keeps the layout
			// it was first given.
			if (convertView == null) 
			{
				LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Theme 1: night layout
				if (ApeUtil.getTheme() == 1) 
				{
					convertView = mInflater.inflate(R.layout.bulletin, null);
				} 
				else 
				{
					convertView = mInflater.inflate(R.layout.bulletin_day, null);
				}
			}
			
			TextView bulletinTimestamp = (TextView)convertView.findViewById(R.id.bulletins_timestamp);
			TextView bulletinHeading = (TextView)convertView.findViewById(R.id.bulletins_heading);
			TextView bulletinMessage = (TextView)convertView.findViewById(R.id.bulletins_message);
			
			bulletinTimestamp.setText(bulletins.get(position).timestamp);
			bulletinHeading.setText(bulletins.get(position).heading);
			bulletinMessage.setText(bulletins.get(position).message);
			
			return convertView;
		}
	}
	
	private class Bulletin 
	{
		String heading;
		String message;
		String timestamp;
	}
}
