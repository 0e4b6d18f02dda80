package fi.dallatra.ape.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;

/**
 * Spinner rows from a cursor whose first column is _id and second a name, shown as key and value.
 */
public class PATSCursorAdapter extends CursorAdapter {

    public PATSCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // theme 1 is the night theme
        int layout = ApeUtil.getTheme() == 1 ? R.layout.spinner_keyvalue_item : R.layout.spinner_keyvalue_item_day;
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.item_key)).setText(cursor.getString(0));
        ((TextView) view.findViewById(R.id.item_val)).setText(cursor.getString(1));
    }

    /**
     * Position of the row whose _id is id, 0 when there is none.
     */
    public int getItemPosition(String id) {
        Cursor c = getCursor();
        if (c == null || id == null) {
            return 0;
        }
        for (int i = 0; c.moveToPosition(i); i++) {
            if (id.equals(c.getString(0))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * First row whose id or name contains the text, ignoring case; 0 when none does.
     */
    public int searchItemPosition(String text) {
        Cursor c = getCursor();
        if (c == null || text.length() == 0) {
            return 0;
        }
        String searchTxt = text.toLowerCase();
        for (int i = 0; c.moveToPosition(i); i++) {
            String id = c.getString(0);
            String name = c.getString(1);
            if ((id != null && id.toLowerCase().contains(searchTxt)) || (name != null && name.toLowerCase().contains(searchTxt))) {
                return i;
            }
        }
        return 0;
    }
}
