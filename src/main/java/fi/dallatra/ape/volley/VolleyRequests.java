/*
 * Sends POST requests to remote portal endpoints and hands each JSON array reply to a
 * caller-supplied VolleyCallback. Every method follows one pattern: build a JSONObject from its
 * arguments or the current session info, serialize it into a single parameter named "json", and
 * wrap it in a CustomRequest with a success and an error listener. It then adds the request to the
 * queue from CustomVolleyRequestQueue. The methods return at once and results arrive later through
 * onSuccess or onError, so callers must act on them inside the callback. No state is kept between
 * calls.
 */
package fi.dallatra.ape.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.util.ApeFormat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequests {

    /**
     * Implemented by callers to receive a request's outcome: onSuccess gets the JSONArray passed
     * to the CustomRequest success listener, and onError gets the VolleyError from the error
     * listener.
     */
    public interface VolleyCallback {
        void onSuccess(JSONArray result);
        void onError(VolleyError e);
    }

    /**
     * Asks the server for version data on the update channel taken from the AppUpdateChannel
     * config value.
     */
    public static void getVersionNumber(VolleyCallback callback, Context context){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("channel", AppGlobals.Conf.optString("AppUpdateChannel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The serialized JSON is passed to CustomRequest as the string value of the single
        // parameter "json", not as separate fields.
        params.put("json", json.toString());

        // The anonymous listeners log the outcome under the testiii tag and forward it to the
        // callback, which is the only way the result reaches the caller.
        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-one.example/ajax/AndroidAPE/getVersion.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        // Adding to the queue starts the request; nothing is returned here, and the callback runs
        // only when a response or error is delivered.
        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);

    }



    public static void getFirstTripInfo(VolleyCallback callback, Context context){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            // CarId is read from the session held by AppGlobals.Comm at call time, so the request
            // uses whichever car is in the session when the method runs.
            json.put("carId",       AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-one.example/ajax/AndroidAPE/getFirstTripInfo.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The callback runs before the log call here, so an exception thrown from onError
                // skips the log line.
                callback.onError(error);
                Log.d("testiii", error.toString());

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

    /**
     * Reports a finished shift, with all values read from the given HourWarranty: car id, start
     * and end time formatted with the SQL date-time format, the three time totals, the guaranteed
     * sum and the end reason.
     */
    public static void sendShiftInfo(VolleyCallback callback, Context context, HourWarranty hourWarrantyHandle){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("carId",            AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarId);
            json.put("startTime",       ApeFormat.sqlDateTimeFormat().format(hourWarrantyHandle.getShiftStartTime().getTime()));
            json.put("endTime",         ApeFormat.sqlDateTimeFormat().format(hourWarrantyHandle.getShiftEndTime().getTime()));
            // time1 to time3 carry the front, semi and combination totals in that order, each
            // divided by 1000; with integral getter values this truncates, so 90500 becomes 90.
            json.put("time1",           hourWarrantyHandle.getFrontTotalTime()/1000);
            json.put("time2",           hourWarrantyHandle.getSemiTotalTime()/1000);
            json.put("time3",           hourWarrantyHandle.getCombinationTotalTime()/1000);
            json.put("guaranteed",      hourWarrantyHandle.getGuaranteedSum());
            json.put("endReason",       hourWarrantyHandle.getEndShiftReason());

            // The full payload is logged before sending.
            Log.wtf("hourwarranty", "json: " + json.toString());

        } catch (JSONException e) {
            // If one put fails, the shift fields after it are left out, but the request still goes
            // out with the partial payload.
            Log.wtf("hourwarranty", "error: " + e.getMessage());
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-one.example/ajax/AndroidAPE/sendShiftInfo.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
                Log.d("testiii", error.toString());

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

    /**
     * Looks up open cargobooks by the session's car registration number; unlike the other methods,
     * neither outcome is logged here.
     */
    public static void getOpenCargobooks(VolleyCallback callback, Context context){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("carReg", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarRegNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-one.example/ajax/AndroidAPE/getOpenCargobooks.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

    /**
     * Fetches temp storages for the session's YID, using the second portal host rather than the
     * first.
     */
    public static void getTempStorages(VolleyCallback callback, Context context){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("yid", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().YID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-two.example/ajax/Android/getTempStorages.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

    /**
     * Sends the given state and storage id unchanged and reads no session data, so the caller is
     * responsible for passing values the server accepts.
     */
    public static void setTempStorageState(VolleyCallback callback, Context context, int state, int storageId){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("state", state);
            json.put("id", storageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-two.example/ajax/Android/setTempStorageState.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

    /**
     * Requests a shift report for the session's ShortUserId; startDate and endDate are sent as the
     * given strings without parsing or checks, so their format must already be what the server
     * expects.
     */
    public static void getShiftReport(VolleyCallback callback, Context context, String startDate, String endDate){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("driverId", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().ShortUserId);
            json.put("startDate", startDate);
            json.put("endDate", endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-two.example/ajax/Android/getShiftReport.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);

    }

    /**
     * Builds the same payload as getShiftReport and differs only in the endpoint that receives it.
     */
    public static void getDriverReport(VolleyCallback callback, Context context, String startDate, String endDate){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("driverId", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().ShortUserId);
            json.put("startDate", startDate);
            json.put("endDate", endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://portal-two.example/ajax/Android/getDriverReport.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);



    }

    /**
     * Requests vehicle types for the session's YID; the reply is handed to the callback as raw
     * JSON and is not written to the vehicleTypes table by this method.
     */
    public static void getVehicleTypes(VolleyCallback callback, Context context){

        JSONObject json = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            json.put("yid", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().YID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", json.toString());

        CustomRequest jsonPost = new CustomRequest(Request.Method.POST, "https://192.168.10.35/kpn/ajax/Android/getVehicleTypes.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("testiii", response.toString());
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("testiii", error.toString());
                callback.onError(error);

            }
        });

        // As in every method here, the callback fires on a later delivery, so code after this call
        // cannot rely on the vehicle types being available yet.
        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonPost);
    }

}
