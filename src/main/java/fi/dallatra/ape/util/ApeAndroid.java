/*
 * Static helpers that build and show AlertDialogs, size a ListView to fit its rows, and play the
 * default notification sound. Each dialog helper follows the same path: it creates a builder on
 * the given Context, sets the message, title and buttons, and marks the dialog non-cancelable so
 * the back key and outside touches do not close it. It then creates and shows the dialog, and
 * every helper except the list dialog returns it so the caller can dismiss it later. Where a
 * helper supplies its own empty listener, pressing that button only closes the dialog.
 */
package fi.dallatra.ape.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.R;

import java.util.List;

public class ApeAndroid {
	
	/**
	 * Single button labelled with the literal text "OK" rather than a string resource; pressing it
	 * closes the dialog and runs nothing else.
	 */
	public static AlertDialog showDialogOk(String title, String msg, Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	/**
	 * Resolves title and message through Context.getString, so an unknown resource id throws here
	 * before anything is shown.
	 */
	public static AlertDialog showDialogOk(int title, int msg, Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(c.getString(msg));
		builder.setTitle(c.getString(title));
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	
	/**
	 * The caller's listener runs when OK is pressed, and the dialog closes after it returns.
	 */
	public static AlertDialog showDialogOk(String title, String msg, Context c, Dialog.OnClickListener ocl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", ocl);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	
	/**
	 * Tapping an item calls ocl with the tapped index, which matches the position in items because
	 * toArray keeps the order; AlertDialog closes on an item tap. Cancel closes without calling
	 * ocl, and nothing is returned, so the caller cannot dismiss this dialog in code.
	 */
	public static void showDialogList(int title, List<String> items, Context c, Dialog.OnClickListener ocl) {
		CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(c);
		alt_bld.setTitle(title).setItems(cs, ocl);
		alt_bld.setCancelable(false);
		alt_bld.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
	
	
	/**
	 * Only yes triggers ocl; no just closes the dialog.
	 */
	public static AlertDialog showDialog2Input(String title, String msg, Context c, Dialog.OnClickListener ocl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dlg_yes, ocl);
		builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	public static AlertDialog showDialog2InputWButtonTexts(String title, String msg, String positiveButton, String negativeButton, Context c, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveButton, yesClick);
		builder.setNegativeButton(negativeButton, noClick);
		final AlertDialog alert = builder.create();
		// The buttons and message view exist only once the dialog is shown, so their text sizes
		// are set in the show listener; getButton called before show would return null.
		alert.setOnShowListener( new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				((TextView)alert.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
		});
		alert.show();
		return alert;
	}
	
	/**
	 * Android places the buttons by role (negative, neutral, positive), not by the order of these
	 * setter calls.
	 */
	public static AlertDialog showDialog3Input(String title, String msg, Context c, String negTxt, String midTxt, String posTxt, Dialog.OnClickListener neg, Dialog.OnClickListener mid, Dialog.OnClickListener pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setNeutralButton(midTxt, mid);
		builder.setPositiveButton(posTxt, pos);
		builder.setNegativeButton(negTxt, neg);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	
	public static AlertDialog showDialog2Input(String title, String msg, Context c, Dialog.OnClickListener yesClick, Dialog.OnClickListener noClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dlg_yes, yesClick);
		builder.setNegativeButton(R.string.dlg_no, noClick);
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}


	/**
	 * Makes the list tall enough to show every row without scrolling. Height is (first row height
	 * + divider) × row count; for example, 5 rows of 48 px with a 2 px divider give (48+2)*5 = 250
	 * px. With no adapter nothing changes, and an empty adapter sets the height to 0.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }
 
        int width = listView.getWidth();
        // UNSPECIFIED mode does not bind the row to this width, and getWidth is 0 before the list
        // has been laid out.
        int mw = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.UNSPECIFIED);
        int childCount = listAdapter.getCount();
        int iheight = 0;
        // all rows are assumed to be as tall as the first one
        if(listAdapter.getCount() > 0) {
        	View listItem = listAdapter.getView(0, null, listView);
        	listItem.setLayoutParams(new ViewGroup.LayoutParams(mw, ViewGroup.LayoutParams.WRAP_CONTENT));
        	// A height spec of 0 means UNSPECIFIED mode with size 0, so the row takes its natural
        	// height.
        	listItem.measure(mw, 0);
        	iheight = listItem.getMeasuredHeight();
        }
        
        Log.d("ApeAndroid", "Measured total ListView width:" + mw + " childCount:" + childCount + " iheight:" + iheight+ " divider:"+listView.getDividerHeight());

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = (iheight+listView.getDividerHeight())*childCount;
        listView.setLayoutParams(params);
    }

	/**
	 * Any failure is logged and swallowed, including the exception from calling play on a null
	 * Ringtone.
	 */
	public static void playNotificationSound(Context ctx) {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(ctx, notification);
			r.play();
		} catch (Exception e) {
			Log.e("playNotificationSound", "error", e);
		}

	}
	
	
}
