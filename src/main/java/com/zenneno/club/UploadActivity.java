/*
 * Shows no screen of its own. onCreate opens the system content picker, and onActivityResult posts
 * the chosen file with the user id as a multipart request. Every path ends in finish, with a toast
 * when the upload does not succeed.
 */
package com.zenneno.club;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Lets the user pick an image and uploads it as the avatar of the user in the extra "userId".
 * On success MainActivity.uploadStatus becomes 1, so MainActivity calls the game back on resume.
 */
public class UploadActivity extends Activity {
	private static final String UPLOAD_URL = Config.HttpServer + "IGUploadHeadIcon";

	private String userId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("userId");
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		// Reuses MainActivity's request code, so onActivityResult can tell the picker's answer
		// apart.
		startActivityForResult(pick, MainActivity.REQUEST_UPLOAD_HEAD_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a different request code or an empty result ends the activity
		// silently, with no toast.
		if (requestCode != MainActivity.REQUEST_UPLOAD_HEAD_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		try {
			// The stream is opened here, so a file that cannot be opened goes to uploadFailed
			// before any request is sent; the part is always named avatar.png whatever the image
			// type.
			params.put("image", getContentResolver().openInputStream(data.getData()), "avatar.png");
		} catch (FileNotFoundException e) {
			uploadFailed();
			return;
		}
		new AsyncHttpClient().post(UPLOAD_URL, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject resp) {
				// optString turns a numeric err_code into text, so both 1 and "1" in the JSON
				// count as success.
				if ("1".equals(resp.optString("err_code"))) {
					MainActivity.uploadStatus = 1;
					finish();
				} else {
					uploadFailed();
				}
			}

			// Network and HTTP errors take the same toast-and-finish path as a refused upload.
			public void onFailure(Throwable e, JSONObject errorResponse) {
				uploadFailed();
			}
		});
	}

	/**
	 * Shows the failure toast in the language that Config.language selects, then finishes the
	 * activity.
	 */
	private void uploadFailed() {
		if (Config.language) {
			Toast.makeText(this, "头像上传失败!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Avatar upload failed!", Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
