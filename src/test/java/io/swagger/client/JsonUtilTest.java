package io.swagger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.swagger.client.model.Worksite;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** deserializeToList: a JSON array becomes a list of the model named by the class. */
public class JsonUtilTest {

	@Test
	public void arrayBecomesListOfTheNamedModelOrOfPlainValues() {
		List<Worksite> sites = JsonUtil.deserializeToList("[{}, {}]", Worksite.class);
		assertEquals(2, sites.size());
		assertTrue(sites.get(1) instanceof Worksite);

		// A class of no model's name gives plain values: objects as maps, numbers as doubles.
		List<Object> rows = JsonUtil.deserializeToList("[{\"id\": 7}, 3]", String.class);
		assertEquals(7.0, ((Map<?, ?>) rows.get(0)).get("id"));
		assertEquals(3.0, rows.get(1));
	}
}
