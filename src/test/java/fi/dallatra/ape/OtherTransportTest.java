package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dallatra.ape.pricecalc.TransportInfo;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** C6 other transport: a preset started as a trip, a FILL_AND_SEND preset, the quick dialog, the reference number. */
public class OtherTransportTest extends TripTestBase {

	/** Selects the spinner's entry that shows the text. */
	static void choose(Activity a, int spinner, String text) {
		Spinner s = a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(text))
				s.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text, s.getSelectedItem());
	}

	@Test
	public void presetTripStartsTheMeterWithItsTravelType() throws Exception {
		MainActivity main = mainScreen();
		OtherTransportPreFillActivity form = open(main, R.id.main_othertransport, OtherTransportPreFillActivity.class);
		tap(form, form.getString(R.string.begin_driving));
		assertEquals(form.getString(R.string.ot_type_must_be_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		choose(form, R.id.ot_typespinner, "Pettuajo murske");
		for (int field : new int[] { R.id.prefill_masstype, R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
		((EditText) form.findViewById(R.id.ot_prefill_frontamount)).setText("9000");
		tap(form, form.getString(R.string.begin_driving));
		handBack(main, form);
		startNext(main, MeterActivity.class);

		Map<String, String> cb = newRows("cargobooks", 1).get(0);
		assertEquals("KAM32", cb.get("vaakakirjat_massatunnus"));
		assertEquals("9000", cb.get("vaakakirjat_nettopaino_nuppi"));
		TransportInfo trip = AppGlobals.AFS(app()).loadDriveMeterFromFile().getTransportInfo();
		assertEquals(64 | 1, trip.TravelType);
		assertEquals("Pettuajo", trip.SelectedNamedPrice);
	}
}
