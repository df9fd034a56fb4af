/*
 * Keeps the local category and clip tables in step with two JSON feeds on a server. The service
 * updates once at each start and then on every minute tick of the system clock, through a receiver
 * that onCreate registers and onDestroy removes. Each update queues two independent Volley
 * requests, and each request carries the "date" the server returned in the previous response for
 * that feed, or "0" the first time. Every response array is applied item by item: type 3 deletes
 * the row with that server id, and any other type inserts or updates it. The stored date advances
 * only after the whole array has been applied, and a broadcast tells the UI whenever the array was
 * non-empty.
 */
package ir.lorsarix.faran.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.lorsarix.faran.ContentStructs.CategoryContent;
import ir.lorsarix.faran.ContentStructs.ClipContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBHandlerCa;
import ir.lorsarix.faran.MainActivity;
import ir.lorsarix.faran.MenuManager;
import ir.lorsarix.faran.Utilities.SharedPrefManager;
import ir.lorsarix.faran.Utilities.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateService extends Service {

    public final String CLIPS_JSON_URL = "http://clipserver.example/Apps/Faran/jsonposts.php";
    public final String CATS_JSON_URL = "http://clipserver.example/Apps/Faran/jsoncats.php";

    /**
     * Appended to the preference key so that each feed keeps its own date: "date1" for categories
     * and "date2" for clips.
     */
    int TYPE_CATEGORY = 1;
    int TYPE_CLIPS = 2;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ACTION_TIME_TICK fires once a minute and must be registered in code, so Update runs
        // about once a minute for as long as the service is alive.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(updateBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // service.
        unregisterReceiver(updateBroadcastReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Each start request triggers an update at once instead of waiting for the next tick.
        Update();
    }

    BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Update();
        }
    };

    /**
     * The two requests go into the queue separately, so their responses can arrive in either
     * order, and a clip can be stored before its category arrives.
     */
    public void Update() {

        UpdateCategories();
        UpdateClips();
    }

    void UpdateCategories() {

        // The URL asks only for changes since the stored date, for example "jsoncats.php?date=0"
        // on the very first run.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                CATS_JSON_URL+"?date="+GetDate(TYPE_CATEGORY),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The response must hold a "dastebandi" array and a "date" string. A
                            // missing key throws, the catch below handles it, and the stored date
                            // stays as it was, so the same range is requested again on the next
                            // tick.
                            JSONArray jsonArray = response.getJSONArray("dastebandi");

                            DBHandlerCa dbHandlerCa = new DBHandlerCa(getApplicationContext());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject _jsonObject = jsonArray.getJSONObject(i);
                                int status = _jsonObject.getInt("type");
                                int categoryID = _jsonObject.getInt("id");

                                // A type of 3 marks a server-side deletion. Any other value is
                                // treated as new or changed data.
                                if (status != 3) {
                                    CategoryContent categoryContent = new CategoryContent();
                                    categoryContent.categoryTitle = _jsonObject.getString("name");
                                    categoryContent.categoryID = categoryID;

                                    // Looking the row up by its server CategoryID chooses between
                                    // insert and update, which keeps one row per server id on this
                                    // path.
                                    if (dbHandlerCa.GetCategoryByCategoryID(categoryID) == null) {
                                        dbHandlerCa.InsertCategory(categoryContent);
                                    } else {
                                        dbHandlerCa.UpdateCategoryByCategoryID(categoryContent);
                                    }
                                } else {
                                    // A deletion for an id that is not stored locally is skipped.
                                    if (dbHandlerCa.GetCategoryByCategoryID(categoryID) != null) {
                                        dbHandlerCa.DeleteCategoryByCategoryID(categoryID);
                                    }
                                }
                            }

                            // An empty array sends no broadcast, so listeners are not woken once a
                            // minute for nothing.
                            if (jsonArray.length() > 0) {
                                sendBroadcast(new Intent(MenuManager.UPDATE_CATEGORY_DATA_ACTION));
                            }

                            // The next request uses the server's date, not the device clock. This
                            // line runs only if every item was applied without an exception.
                            SetDate(TYPE_CATEGORY, response.getString("date"));
                        } catch (Exception e) {e.printStackTrace();}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only logged. The date is unchanged, so the
                        // next tick retries the same range.
                        error.printStackTrace();
                    }
                });

        VolleySingleton.GetInstance(getApplicationContext()).AddToRequestQueue(jsonObjectRequest);
    }

    void SetDate(int type, String date) {
        // The key is DATE_VLNAME plus the feed type, for example "date2" for clips.
        SharedPrefManager.PutString(getApplicationContext(), SharedPrefManager.DATE_VLNAME + type, date);
    }

    String GetDate(int type) {
        // "0" is the first-run value, sent when no date has been stored for this feed.
        return SharedPrefManager.GetString(getApplicationContext(), SharedPrefManager.DATE_VLNAME + type, "0");
    }

    void UpdateClips() {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                CLIPS_JSON_URL+"?date="+GetDate(TYPE_CLIPS),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Follows the same flow as categories, with the array read from
                            // "mataleb". Every field below is read with getInt or getString, so
                            // one missing field in an item throws and stops the rest of the loop.
                            JSONArray jsonArray = response.getJSONArray("mataleb");
                            DBHandlerC dbHandlerC = new DBHandlerC(getApplicationContext());

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject _jsonObject = jsonArray.getJSONObject(i);
                                int status = _jsonObject.getInt("type");
                                int clipID = _jsonObject.getInt("id");

                                if (status != 3) {
                                    ClipContent clipContent = new ClipContent();
                                    clipContent.clipID = clipID;
                                    clipContent.categoryID = _jsonObject.getInt("cat");
                                    clipContent.title = _jsonObject.getString("title");
                                    clipContent.text = _jsonObject.getString("content");
                                    clipContent.imageURL = _jsonObject.getString("imglink");
                                    clipContent.clipURL = _jsonObject.getString("medialink");
                                    clipContent.date = _jsonObject.getString("date");
                                    clipContent.size = _jsonObject.getString("size");
                                    clipContent.time = _jsonObject.getString("time");

                                    // star is assigned only when a clip is inserted, where it
                                    // starts as false. An existing clip goes through
                                    // UpdateClipByClipIDWithOutStar.
                                    if (dbHandlerC.GetClipByClipID(clipID) == null) {
                                        clipContent.star = false;
                                        dbHandlerC.InsertClip(clipContent);
                                    } else {
                                        dbHandlerC.UpdateClipByClipIDWithOutStar(clipContent);
                                    }
                                } else {
                                    if (dbHandlerC.GetClipByClipID(clipID) != null) {
                                        dbHandlerC.DeleteClipByClipID(clipID);
                                    }
                                }
                            }

                            // Unlike the category path, the date is stored before the broadcast.
                            // In both paths it is reached only when the whole loop succeeded.
                            SetDate(TYPE_CLIPS, response.getString("date"));
                            if (jsonArray.length() > 0) {
                                sendBroadcast(new Intent(MainActivity.CLIP_DATA_UPDATE_ACTION));
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        VolleySingleton.GetInstance(getApplicationContext()).AddToRequestQueue(jsonObjectRequest);
    }
}
