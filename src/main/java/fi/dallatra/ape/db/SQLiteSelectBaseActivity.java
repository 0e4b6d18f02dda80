/*
 * Turns SQLite queries into pick-from-list dialogs and spinners that subclasses attach to their
 * own views. Each bind…ListView method only registers a click listener on a TextView. On a click,
 * internalShowExtendedListView opens a dialog, and ExListAdapter loads every result row into
 * memory. Search text filters those rows, and a tapped row writes its key into the view's tag and
 * its label into the view's text, then calls an optional ISQLiteSelectionListener. The
 * set…Selection methods restore such a tag and text from a stored key. The db field must be set by
 * ensureInit, which onCreate does, before any query runs.
 */
package fi.dallatra.ape.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.RegionalManager;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.PATSCursorAdapter;

import java.util.ArrayList;

/**
 * Subclasses get the shared db handle and all picker helpers; a picked value is read back from the
 * view's tag, not its text.
 */
public abstract class SQLiteSelectBaseActivity extends BaseActivity {

	private static final String TAG = "SQLiteBaseSelect";
	/**
	 * Stays null until ensureInit runs; every query in this class and in ExListAdapter goes
	 * through this one handle.
	 */
	protected SQLiteDatabase db = null;

	/**
	 * These three fields hold the picker dialog opened most recently; the item-click and search
	 * listeners read them when the event fires, so they always refer to the last dialog opened.
	 */
	private Dialog _curDlg = null;
	private ListView _curLV = null;
	private ExListAdapter _curAda = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Running ensureInit here means a subclass can call the bind and set methods right after
		// super.onCreate returns.
		ensureInit();
	}

	/**
	 * Idempotent: the database is fetched only while db is still null, so subclasses may call this
	 * again before onCreate without opening a second handle.
	 */
	protected void ensureInit() {
		if (db == null) {
			db = AppGlobals.Database(getApplicationContext()).getDatabase();
		}
	}

	/**
	 * Clearing the tag matters as much as the text, because the tag is where the picker stores the
	 * selected key.
	 */
	public void clearSelectedListViewItem(TextView tv) {
		tv.setTag(null);
		tv.setText("");
	}

	/**
	 * Reads two region ranges from the sub-region JSON; optInt yields 0 for a missing key, so a
	 * missing bound counts as unset. With regionMin=100, regionMax=199 and no second pair, the
	 * single-range query runs with ["100","199"]. If the first pair is unset, the list is
	 * unfiltered even when the second pair is set.
	 */
	public void bindKoneasemaPiiriListView(final TextView eliView, ISQLiteSelectionListener selectListener) {	
		JSONObject regionJson = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		int uukMinRegion = regionJson.optInt("regionMin");
		int uukMaxRegion = regionJson.optInt("regionMax");
		int sortoMinRegion = regionJson.optInt("regionMin2");
		int sortoMaxRegion = regionJson.optInt("regionMax2");

		if ((uukMinRegion > 0) && (uukMaxRegion > 0)) {
			if ((sortoMinRegion > 0) && (sortoMaxRegion > 0)) {
				// The join with autovaakat keeps only piirit that have at least one autovaakat
				// row, and GROUP BY folds the rows repeated by that join back to one per
				// piirinumero.
				bindExtendedListView(eliView, "SELECT piirinumero,piirinimi FROM piirit p, autovaakat v WHERE v.autovaakapiiri=p.piirinumero AND p.tapahtumakoodi<>'D' AND ((p.piirinumero >= ? AND p.piirinumero <= ?) OR (p.piirinumero >= ? AND p.piirinumero <= ?)) GROUP BY p.piirinumero ORDER BY p.piirinumero",
						new String[] { String.valueOf(uukMinRegion), String.valueOf(uukMaxRegion), String.valueOf(sortoMinRegion), String.valueOf(sortoMaxRegion) }, selectListener);
			} else {
				bindExtendedListView(eliView, "SELECT piirinumero,piirinimi FROM piirit p, autovaakat v WHERE v.autovaakapiiri=p.piirinumero AND p.tapahtumakoodi<>'D' AND p.piirinumero >= ? AND p.piirinumero <= ?GROUP BY p.piirinumero ORDER BY p.piirinumero",
						new String[] { String.valueOf(uukMinRegion), String.valueOf(uukMaxRegion) }, selectListener);
			}
		} else {
			bindExtendedListView(eliView, "SELECT piirinumero,piirinimi FROM piirit p, autovaakat v WHERE v.autovaakapiiri=p.piirinumero AND p.tapahtumakoodi<>'D' GROUP BY p.piirinumero ORDER BY p.piirinumero", null, selectListener);
		}
	}
	
	/**
	 * Only the first region pair is checked here; when either bound is 0 or missing, every piiri
	 * whose tapahtumakoodi is not 'D' is listed.
	 */
	public void bindTilaavaPiiriListView(final TextView eliView, ISQLiteSelectionListener selectListener) {	
		JSONObject regionJson = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		int uukMinRegion = regionJson.optInt("regionMin");
		int uukMaxRegion = regionJson.optInt("regionMax");

		if ((uukMinRegion > 0) && (uukMaxRegion > 0)) {
			bindExtendedListView(eliView, "SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero >= ? AND piirinumero <= ? ORDER BY piirinumero ASC", new String[] { String.valueOf(uukMinRegion), String.valueOf(uukMaxRegion) }, selectListener);
		} else {
			bindExtendedListView(eliView, "SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' ORDER BY piirinumero ASC", null, selectListener);
		}
	}

	/**
	 * Fills the view from a stored piirinumero; if no row matches, the tag and text keep their
	 * previous values, and the cursor is closed in both cases.
	 */
	public void setTilaavaPiiriListViewSelection(final TextView eliView, String selectPiirinumero) {
		Cursor c = db.rawQuery("SELECT piirinumero,piirinimi FROM piirit WHERE piirinumero=?", new String[] { selectPiirinumero });
		if (c.moveToNext()) {
			eliView.setTag(c.getString(0));
			eliView.setText(c.getString(1));
		}
		c.close();
	}

	/**
	 * The numeric id is passed as a string parameter and written back to the tag as a string,
	 * matching what the picker itself stores.
	 */
	public void setTyonumeroIdListViewSelection(final TextView eliView, long selectWorksiteNumberId) {
		Cursor c = db.rawQuery("SELECT id,nimi FROM tyonumerot WHERE id=?", new String[] { String.valueOf(selectWorksiteNumberId) });
		if (c.moveToNext()) {
			eliView.setTag(c.getString(0));
			eliView.setText(c.getString(1));
		}
		c.close();
	}
	
	/**
	 * Rows with tapahtumakoodi 'D' are excluded here as well, so a key pointing at such a row
	 * leaves the view unchanged.
	 */
	public void setTyonjohtajaListViewSelection(final TextView eliView, String selectTyonjohtajaNumero) {
		Cursor c = db.rawQuery("SELECT tyonjohtajanumero,tyonjohtajanimi FROM tyonjohtajat WHERE tyonjohtajanumero=? AND tapahtumakoodi<>'D'", new String[] { selectTyonjohtajaNumero });
		if (c.moveToNext()) {
			eliView.setTag(c.getString(0));
			eliView.setText(c.getString(1));
		}
		c.close();
	}

	/**
	 * No listener is attached, so picking a row only updates the view's tag and text.
	 */
	public void bindAutovaakatListView(final TextView eliView, String strPiirinumero) {
		bindExtendedListView(eliView, "SELECT autovaakanumero, autovaakanimi FROM autovaakat WHERE autovaakapiiri=? AND tapahtumakoodi<>'D' ORDER BY autovaakanumero ASC", new String[] { strPiirinumero }, null);
	}
	
	public void bindTyonumeroListView(final TextView eliView, String strPiirinumero) {	
		// The time test sits in WHERE, so a tyonumero with no matching tuotantokaudet row has NULL
		// kausialku and kausiloppu, BETWEEN is not true, and the row is dropped despite the LEFT
		// JOIN.
		bindExtendedListView(eliView, "SELECT tyonumero, nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu ORDER BY tyonumero ASC", new String[] { strPiirinumero }, null);
	}

	/**
	 * The caller supplies both ranges as strings; BETWEEN is inclusive, so 100 to 199 matches both
	 * 100 and 199.
	 */
	public void bindTyonumeroListViewAll(final TextView eliView, String uukMinRegion, String uukMaxRegion, String sortoMinRegion, String sortoMaxRegion, ISQLiteSelectionListener selectListener) {
		bindExtendedListView(eliView, "SELECT tyonumero, nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu AND ((tn.piirinumero BETWEEN ? AND ?) OR (tn.piirinumero BETWEEN ? AND ?)) ORDER BY tyonumero ASC",
				new String[] { uukMinRegion, uukMaxRegion, sortoMinRegion, sortoMaxRegion },
				selectListener);
	}
	
	public void bindTyonumeroListView(final TextView eliView, String strPiirinumero, ISQLiteSelectionListener selectListener) {	
		bindExtendedListView(eliView, "SELECT tyonumero, nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu ORDER BY tyonumero ASC", new String[] { strPiirinumero }, selectListener);
	}

	/**
	 * Three columns put ExListAdapter on its wider path: the tag gets id, the key column shows
	 * tyonumero and the value column shows nimi.
	 */
	public void bindTyonumeroIdListView(final TextView eliView, String strPiirinumero) {
		bindExtendedListView(eliView, "SELECT id, nimi, tyonumero FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu", new String[] { strPiirinumero }, null);
	}
	
	public void bindTyonumeroIdListView(final TextView eliView, String strPiirinumero, ISQLiteSelectionListener selectListener) {	
		bindExtendedListView(eliView, "SELECT id,nimi,tyonumero FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu ORDER BY tyonumero ASC", new String[] { strPiirinumero }, selectListener);
	}

	public void bindTyonumeroIdListViewAll(final TextView eliView, String uukMinRegion, String uukMaxRegion, String sortoMinRegion, String sortoMaxRegion, ISQLiteSelectionListener selectListener) {	
		bindExtendedListView(eliView, "SELECT id,nimi,tyonumero FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu AND ((tn.piirinumero BETWEEN ? AND ?) OR (tn.piirinumero BETWEEN ? AND ?)) ORDER BY tyonumero ASC",
				new String[] { uukMinRegion, uukMaxRegion, sortoMinRegion, sortoMaxRegion }, selectListener);
	}
	
	/**
	 * A tyonjohtaja linked to the same piiri more than once in tyonjohtajan_piirit still appears
	 * once because of the GROUP BY.
	 */
	public void bindTyonjohtajaListView(final TextView eliView, String strPiirinumero) {
		bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanumero ASC", new String[] { strPiirinumero }, null);
	}

	public void bindTyonjohtajaListView(final TextView eliView, String strPiirinumero, ISQLiteSelectionListener selectListener) {	
		bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanumero ASC", new String[] { strPiirinumero }, selectListener);
	}
	
	/**
	 * Joins osoite1, postinro and postitoimipaikka with single spaces, so "A", "B", "C" becomes "A
	 * B C". No matching row returns an empty string, and a SQLException returns its message in
	 * place of an address. A NULL column shows as the text "null" through string concatenation.
	 */
	public String getWorksiteAddressInformation(String tyomaaId) {
		String addressInfo = "";
		try {
			Cursor cursor = db.rawQuery("SELECT osoite1, postinro, postitoimipaikka FROM kpn_tyonumerot WHERE id = ?", new String[] {String.valueOf(tyomaaId)});
			
			if (cursor.moveToNext()){
				addressInfo = cursor.getString(0); // add street address
				addressInfo = addressInfo + " " + cursor.getString(1); // add zip code
				
				addressInfo = addressInfo + " " + cursor.getString(2); // add post office
			}
			cursor.close();
		} catch (SQLException e) {
			return e.getMessage();
		}
		return addressInfo;
	}

	/**
	 * Unlike bindKoneasemaPiiriListView, the second range is used alone when only it is set:
	 * regionMin2=300 and regionMax2=399 with no first pair gives the BETWEEN query with
	 * ["300","399"]. All branches sort by name, not number.
	 */
	public void bindTyonjohtajaListView(final TextView eliView) {
		JSONObject regionJson = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		int uukMinRegion = regionJson.optInt("regionMin");
		int uukMaxRegion = regionJson.optInt("regionMax");
		int sortoMinRegion = regionJson.optInt("regionMin2");
		int sortoMaxRegion = regionJson.optInt("regionMax2");

		if (uukMinRegion > 0 && uukMaxRegion > 0) {
			if (sortoMinRegion > 0 && sortoMaxRegion > 0) {
				bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj JOIN tyonjohtajan_piirit tp ON tp.tyonjohtajanumero=tj.tyonjohtajanumero WHERE tj.tapahtumakoodi<>'D' AND ((tp.piirinumero BETWEEN ? AND ?) OR (tp.piirinumero BETWEEN ? AND ?)) GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanimi",
						new String[] { String.valueOf(uukMinRegion), String.valueOf(uukMaxRegion), String.valueOf(sortoMinRegion), String.valueOf(sortoMaxRegion) }, null);
			} else {
				bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj JOIN tyonjohtajan_piirit tp ON tp.tyonjohtajanumero=tj.tyonjohtajanumero WHERE tj.tapahtumakoodi<>'D' AND tp.piirinumero BETWEEN ? AND ? GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanimi",
						new String[] { String.valueOf(uukMinRegion), String.valueOf(uukMaxRegion) }, null);
			}
		} else if (sortoMinRegion > 0 && sortoMaxRegion > 0) {
			bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj JOIN tyonjohtajan_piirit tp ON tp.tyonjohtajanumero=tj.tyonjohtajanumero WHERE tj.tapahtumakoodi<>'D' AND tp.piirinumero BETWEEN ? AND ? GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanimi", new String[] { String.valueOf(sortoMinRegion), String.valueOf(sortoMaxRegion) }, null);
		} else {
			// With no usable range the join is dropped, so tyonjohtajat with no piiri link are
			// listed too.
			bindExtendedListView(eliView, "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi FROM tyonjohtajat tj WHERE tj.tapahtumakoodi<>'D' ORDER BY tj.tyonjohtajanimi", null, null);
		}
	}
	
	/**
	 * The group number is bound as a string parameter; SQLite's type affinity on the column
	 * decides how it compares.
	 */
	public void bindMaterialListView(final TextView eliView, int materiaaliryhma, String strOsasto) {	
		bindExtendedListView(eliView, "SELECT tunnus, nimi FROM vaakamateriaalit WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D' AND osasto=? ORDER BY tunnus ASC", new String[] { String.valueOf(materiaaliryhma), strOsasto }, null);
	}

	/**
	 * Yleinen tietojen valinta metodi
	 * 
	 * @param eliView
	 *            Alasvetovalikon näkymä
	 * @param selectSql
	 *            Tietokanta kysely
	 * @param sqlParams
	 *            Kyselyn parametrit
	 * @param positiveListener
	 *            Tapahtumankäsittelijä
	 */
	public void bindExtendedListView(final TextView eliView, final String selectSql, final String[] sqlParams, final ISQLiteSelectionListener positiveListener) {
		// No query runs at bind time. Each tap builds a fresh dialog and adapter, so the list
		// reflects the table contents when it opens, using the SQL and parameters captured here.
		eliView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				internalShowExtendedListView(eliView, selectSql, sqlParams, positiveListener);
			}
		});
	}
	
	public void bindCustomerListView(final TextView eliView, ISQLiteSelectionListener positiveListener) {
		// Rows coded 'D' or 'A' are left out. GROUP BY nimi COLLATE NOCASE folds names that differ
		// only in letter case into one row, and SQLite takes the id from one of the grouped rows.
		bindExtendedListView(eliView, "SELECT id,nimi FROM kpn_omatAsiakkaat WHERE tapahtumakoodi <> 'D' AND tapahtumakoodi <> 'A' GROUP BY nimi COLLATE NOCASE ORDER BY id", null, positiveListener);
	}
	
	public void bindCustomerListViewNoManual(final TextView eliView, ISQLiteSelectionListener positiveListener) {
		// Same query, but the ids -1 and -2 are excluded through bound parameters.
		bindExtendedListView(eliView, "SELECT id,nimi FROM kpn_omatAsiakkaat WHERE tapahtumakoodi <> 'D' AND tapahtumakoodi <> 'A' AND id<>? AND id<>? GROUP BY nimi COLLATE NOCASE ORDER BY id", new String[] { "-1",
				"-2" }, positiveListener);
	}
	
	public void bindWorksiteListView(final TextView eliView,final String customerId, ISQLiteSelectionListener positiveListener) {
		// Four columns make the key column show tyonumero followed by osoite1 in parentheses when
		// osoite1 is not empty, e.g. "T5 (X)". The subquery admits worksites of any customer whose
		// row is not coded 'D'.
		bindExtendedListView(eliView, "SELECT id, nimi, tyonumero, osoite1 FROM kpn_tyonumerot tn WHERE tn.customer_id IN (SELECT id FROM kpn_omatAsiakkaat WHERE tapahtumakoodi <> 'D') AND tn.tapahtumakoodi<>'D' ORDER BY id ASC", null, positiveListener);
	}
	
	public void bindWorksiteListViewNoManual(final TextView eliView,final String customerId, ISQLiteSelectionListener positiveListener) {
		bindExtendedListView(eliView, "SELECT id, nimi, tyonumero, osoite1 FROM kpn_tyonumerot tn WHERE tn.customer_id IN (SELECT id FROM kpn_omatAsiakkaat WHERE tapahtumakoodi <> 'D') AND tn.tapahtumakoodi<>'D' AND id<>? AND id<>? ORDER BY id ASC", new String[] { "-1",
				"-2" }, positiveListener);
	}
	
	public void bindDropzoneListView(final TextView eliView, int worksiteId, ISQLiteSelectionListener positiveListener) {
		// The worksite id is an int joined into the SQL text; the four columns show tyonumerot_id
		// with katuosoite in parentheses as the key.
		bindExtendedListView(eliView, "SELECT id, nimi, tyonumerot_id, katuosoite FROM kpn_ppaikat tn WHERE tn.tyonumerot_id = " + worksiteId + " AND tn.tapahtumakoodi <> 'D' ORDER BY id ASC", null, positiveListener);
	}
	
	public void bindWorksiteListView(final TextView eliView,final String customerId) {
		// Same rows as the listener variant, but ordered by tyonumero rather than id.
		bindExtendedListView(eliView, "SELECT id, nimi, tyonumero, osoite1 FROM kpn_tyonumerot tn WHERE tn.customer_id IN (SELECT id FROM kpn_omatAsiakkaat WHERE tapahtumakoodi <> 'D') AND tn.tapahtumakoodi<>'D' ORDER BY tyonumero ASC", null, null);
	}
	
	public void bindLaatuListView(final TextView eliView,final String tyomaaId) {
		// Two columns, so the key column shows the product id itself; GROUP BY on id and nimi
		// folds repeated pairs into one row.
		bindExtendedListView(eliView, "SELECT t.id,t.nimi FROM kpn_omatTuotteet t GROUP BY t.id, t.nimi ORDER BY t.id ASC", null, null);
	}
	
	public void bindLaatuListView(final TextView eliView,final String tyomaaId, ISQLiteSelectionListener positiveListener) {
		bindExtendedListView(eliView, "SELECT t.id,t.nimi FROM kpn_omatTuotteet t GROUP BY t.id, t.nimi ORDER BY t.id ASC", null, positiveListener);
	}
	
	public void bindLaatuListViewNoManual(final TextView eliView,final String tyomaaId, ISQLiteSelectionListener positiveListener) {
		bindExtendedListView(eliView, "SELECT t.id,t.nimi FROM kpn_omatTuotteet t WHERE t.id<>? AND t.id<>? GROUP BY t.id, t.nimi ORDER BY t.id ASC", new String[] {"-1", "-2"}, positiveListener);
	}
	
	public void bindLaatuListViewWorksite(final TextView eliView,final String tyomaaId) {
		// Only products with a price above zero in kpn_product_tprice for the given tyomaa are
		// listed; the join yields one row per matching price row.
		bindExtendedListView(eliView, "SELECT t.id,t.nimi FROM kpn_omatTuotteet t JOIN kpn_product_tprice ptp ON t.id=ptp.product_id WHERE ptp.tyomaa_id=? AND ptp.price > 0.0 ORDER BY t.id ASC", new String[] {tyomaaId}, null);
	}
	
	
	private void internalShowExtendedListView(final TextView destTextView, String selectSql, final String[] sqlParams, final ISQLiteSelectionListener positiveListener) {
		// A new Dialog replaces the field each time, so the listeners below act on this dialog
		// from now on.
		_curDlg = new Dialog(this);
		_curDlg.setContentView(R.layout.dialog_extendedlistview);
		
		// The constructor runs the query and copies every row before the dialog is shown.
		_curAda = new ExListAdapter(this, selectSql, sqlParams, this.db);
		_curLV = (ListView) _curDlg.findViewById(R.id.eli_listview);
		_curLV.setAdapter(_curAda);
		_curLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Log.d(TAG, "itemClick " + position);
				// position indexes the adapter's current, possibly filtered, list, and
				// getSelectItemId reads from that same list, so a row tapped after filtering still
				// yields its own key.
				destTextView.setTag(_curAda.getSelectItemId(position));
				destTextView.setText(_curAda.getSelectItemText(position));
				_curDlg.dismiss();
				// The listener runs after the tag and text are set and the dialog is dismissed, so
				// it can read the updated view.
				if (positiveListener != null)
					positiveListener.itemSelected(destTextView, _curAda.getSelectItemId(position), _curAda.getSelectItemText(position));
			}
		});
		
		EditText search = ((EditText) _curDlg.findViewById(R.id.eli_searchtext));
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit filters again from the full row list; Android's Filter computes the
				// result off the UI thread and publishes it back on the UI thread.
				_curAda.getFilter().filter(s.toString());
			}
		});
	
		_curDlg.show();
	}

	@Deprecated
	protected void bindKoneasemaPiiriSpinner(Spinner spinner, String preselect) {
		// piirinumero is aliased to _id because CursorAdapter requires a column of that name.
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit p, autovaakat v WHERE v.autovaakapiiri=p.piirinumero AND p.tapahtumakoodi<>'D' GROUP BY p.piirinumero", null));
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getItemPosition(preselect));
	}

	@Deprecated
	protected void bindAutovaakaSpinner(Spinner spinner, String piirinumero, String preselect) {
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE autovaakapiiri=? AND tapahtumakoodi<>'D'", new String[] { piirinumero }));
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getItemPosition(preselect));
	}

	@Deprecated
	protected void bindTilaavaPiiriSpinner(Spinner spinner, String preselect) {
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit WHERE tapahtumakoodi<>'D'", null));
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getItemPosition(preselect));
	}
	
	@Deprecated
	protected void bindTyonumeroSpinner(Spinner spinner, String piirinumero, String preselect) {	
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu", new String[] { piirinumero }));
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getItemPosition(preselect));
	}
	
	@Deprecated
	protected void bindTyonjohtajaSpinner(Spinner spinner, String piirinumero, String preselect) {
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero", new String[] {piirinumero}));
		spinner.setAdapter(adapter);
		int pos = adapter.getItemPosition(preselect); 
		Log.d("TJS", "asetetaan tj spinner selektio: " + pos);
		spinner.setSelection(pos);
	}
	
	@Deprecated
	protected void bindMaterialSpinner(Spinner sp, String strOsasto, int materiaaliryhma) {	
		// Unlike the other spinner binders, this one sets no preselected item.
		PATSCursorAdapter adapter = new PATSCursorAdapter(this, db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D' AND osasto=? ORDER BY tunnus", new String[] { String.valueOf(materiaaliryhma), strOsasto })); 
		sp.setAdapter(adapter);
	}
	
	@Deprecated
	protected void rebindAutovaakaSpinner(Spinner sp, String strPiirinumero) {
		// The cast expects a spinner already bound by one of the bind…Spinner methods;
		// changeCursor closes the previous cursor.
		CursorAdapter adapter = (CursorAdapter) sp.getAdapter();
		adapter.changeCursor(db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE autovaakapiiri=? AND tapahtumakoodi<>'D'", new String[] { strPiirinumero }));
	}

	@Deprecated
	protected void rebindMaterialSpinner(Spinner sp, String strOsasto, int materiaaliryhma) {
		CursorAdapter adapter = (CursorAdapter) sp.getAdapter();
		adapter.changeCursor(db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D' AND osasto=? ORDER BY tunnus", new String[] { String.valueOf(materiaaliryhma), strOsasto }));
	}
	
	@Deprecated
	protected void rebindTyonumeroSpinner(Spinner sp, String strPiirinumero) {
		CursorAdapter adapter = (CursorAdapter) sp.getAdapter();
		adapter.changeCursor(db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu ORDER BY tn.tyonumero", new String[] { strPiirinumero }));
	}
	
	@Deprecated
	protected void rebindTyonjohtajaSpinner(Spinner sp, String strPiirinumero) {
		CursorAdapter adapter = (CursorAdapter) sp.getAdapter();
		// A null piirinumero lists every tyonjohtaja not coded 'D', sorted by name, without the
		// piiri join.
		if (strPiirinumero != null)
			adapter.changeCursor(db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanimi", new String[] {strPiirinumero}));
		else
			adapter.changeCursor(db.rawQuery("SELECT tyonjohtajanumero AS _id,tyonjohtajanimi FROM tyonjohtajat WHERE tapahtumakoodi<>'D' ORDER BY tyonjohtajanimi", null));
	}
	
	@Override
	protected void hideKeyboard(View view) {
		// The view only supplies a window token; any view attached to the current window will do.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Deprecated
	protected void attachSearchButton(final Spinner spinner, ImageButton imageButton) {
		// Kept because inside the anonymous listeners this refers to the listener, not the
		// activity.
		final SQLiteSelectBaseActivity self = this;
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				LayoutInflater inflater = self.getLayoutInflater();
				// A new search layout is inflated for each tap, so earlier search text does not
				// carry over.
				final View dialogView = inflater.inflate(R.layout.dialog_search, null);
				builder.setView(dialogView);
				builder.setTitle(R.string.searchtitle);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							EditText txtSearch = (EditText) dialogView.findViewById(R.id.searchtext1);
							String searchText = txtSearch.getText().toString();
							Log.d("search", searchText);
							hideKeyboard(txtSearch);
							PATSCursorAdapter adapter = (PATSCursorAdapter) spinner.getAdapter();
							// Any exception here, including a failed cast when the spinner holds
							// another adapter type, is only logged, and the dialog closes without
							// changing the selection.
							spinner.setSelection(adapter.searchItemPosition(searchText), true);
						} catch (Exception e) {
							Log.d("search", "unexpected error", e);
						}
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		});
	}
	
	/**
	 * Keeps all rows in orig and the currently shown subset in items; both start out holding the
	 * same PairEx objects.
	 */
	public class ExListAdapter extends BaseAdapter implements Filterable{
		private static final String TAG = "SQLiteBaseSelectA";
		private Activity activity = null;
		private ArrayList<PairEx> items = new ArrayList<PairEx>();
		private ArrayList<PairEx> orig = new ArrayList<PairEx>();
		
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The list from performFiltering replaces items outright; for an empty
					// constraint that list is orig itself.
					items = (ArrayList<PairEx>) results.values;
					notifyDataSetChanged();

				}
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					ArrayList<PairEx> filteredArrayNames = getFilteredResults(constraint);
					
					FilterResults results = new FilterResults();
					results.values = filteredArrayNames;
					
					return results;
				}
			};
		}

		private ArrayList<PairEx> getFilteredResults(CharSequence constraint) {
			ArrayList<PairEx> result;
			// An empty constraint restores the full list. Otherwise matching is a case-insensitive
			// substring test on both text and idDisplay: "ab" keeps text "Cab" and idDisplay
			// "AB12".
			if(constraint.toString().isEmpty()) {
				result = orig;
			} else {
				result = new ArrayList<PairEx>();
				for(int i=0;i<orig.size();i++) {
					if(orig.get(i).text.toLowerCase().contains(constraint.toString().toLowerCase())||orig.get(i).idDisplay.toLowerCase().contains(constraint.toString().toLowerCase())) {
						result.add(orig.get(i));
					}
				}
			}
			
			return result;
			
		}
		
		public ExListAdapter(Activity act, String selectSql, String[] sqlParams, SQLiteDatabase db) {
			Log.wtf("Kysely:", selectSql);
			activity = act;
			Cursor c = db.rawQuery(selectSql, sqlParams);
			while (c.moveToNext()) {
				
				// Column count decides the row shape: two columns show column 0 as the key. With
				// three or more, column 2 is shown as the key while column 0 stays the stored id.
				// A non-empty fourth column is appended in parentheses, and further columns are
				// ignored.
				if (c.getColumnCount() > 2){
					String displayId = c.getColumnCount() > 3 && c.getString(3) != null && !c.getString(3).isEmpty() ? c.getString(2) + " (" + c.getString(3) + ")" : c.getString(2);
					PairEx pe = new PairEx(c.getString(0), displayId, c.getString(1));
					items.add(pe);
					orig.add(pe);
				} else {
					PairEx pe = new PairEx(c.getString(0), c.getString(1));
					items.add(pe);
					orig.add(pe);
				}
			}
			c.close();
			
			Log.d(TAG, selectSql);
			Log.d(TAG, "ListView items total: " + items.size());
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Returns the list position, not the database key; the key comes from getSelectItemId.
			return pos;
		}
		
		/**
		 * id goes to the target view's tag, idDisplay to the key column and the search, and text
		 * to the value column and the target view's text.
		 */
		class PairEx {
			public final String id;
			public final String text;
			public final String idDisplay;
			public PairEx(String id, String text) {
				this.id = id;
				this.idDisplay = id;
				this.text = text;
			}
			public PairEx(String id, String idDisplay, String text) {
				this.id = id;
				this.idDisplay = idDisplay;
				this.text = text;
			}
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused as is, so the theme layout is chosen only when a row
			// view is first inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// theme 1 is the night theme
				if (ApeUtil.getTheme() == 1) {
					view = inflater.inflate(R.layout.spinner_keyvalue_item, null);
				} else {
					view = inflater.inflate(R.layout.spinner_keyvalue_item_day, null);
				}
			}

			PairEx s = items.get(pos);
			TextView tv = (TextView) view.findViewById(R.id.item_key);
			TextView tvv = (TextView) view.findViewById(R.id.item_val);
			tv.setText(s.idDisplay);
			tvv.setText(s.text);

			return view;
		}

		/**
		 * Returns the first match in the current list with the same case-insensitive test as the
		 * filter. Empty text and no match both return 0, which also denotes a match at the first
		 * row.
		 */
		public int seekItemPosition(String txt) {
			if (txt.length() == 0)
				return 0;

			String searchTxt = txt.toLowerCase();

			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).idDisplay.toLowerCase().contains(searchTxt) || items.get(i).text.toLowerCase().contains(searchTxt)) {
					return i;
				}
			}

			return 0;
		}
		
		public String getSelectItemId(int pos) {
			return items.get(pos).id;
		}
		
		public String getSelectItemText(int pos) {
			return items.get(pos).text;
		}
		
		public String getSelectItemDisplayId(int pos) {
			return items.get(pos).idDisplay;
		}
	}
	
	/**
	 * Called once per pick, after the picker has written id to the tag and text to the view passed
	 * as textViewsel.
	 */
	public interface ISQLiteSelectionListener {
		public void itemSelected(TextView textViewsel, String id, String text);
	}
}
