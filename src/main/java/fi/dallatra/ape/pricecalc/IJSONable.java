package fi.dallatra.ape.pricecalc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects that write themselves to a JSONObject and read themselves back from one.
 */
public interface IJSONable {
    JSONObject toJSONObject() throws JSONException;

    void fromJSONObject(JSONObject object) throws JSONException;
}
