// Replaces android-query 0.25.9's AQuery, adding the post(url, JSONObject, type, callback) that version lacks.
package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AjaxCallback;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AQuery extends AbstractAQuery<AQuery> {

	public AQuery(Activity act) {
		super(act);
	}

	public AQuery(View root) {
		super(root);
	}

	public AQuery(Context context) {
		super(context);
	}

	public AQuery(Activity act, View root) {
		super(act, root);
	}

	/** Posts the JSON as the request body, as application/json. */
	public <K> AQuery post(String url, JSONObject json, Class<K> type, AjaxCallback<K> callback) {
		Map<String, Object> params = new HashMap<>();
		params.put(POST_ENTITY, new StringEntity(json.toString(), "UTF-8"));
		callback.header("Content-Type", "application/json");
		return ajax(url, params, type, callback);
	}
}
