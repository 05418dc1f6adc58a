/*
 * Shows an edit screen for one of the driver's groups, taken by index from the shared
 * DriverGroups.myGroups list, where the user can change the group's name, description, membership
 * fee and picture, or delete the group. onCreateView fills the fields from that group. onClick
 * sends each tap to one of three places: updateGroup, a confirmation dialog that leads to
 * deleteGroup, or an image picker whose result lands in onActivityResult. The update goes out as a
 * multipart form and the delete as JSON, both asynchronously through the shared HttpUtils client,
 * and both report back to the host activity through the listener captured in onAttach. A
 * successful delete also removes the group from myGroups, so other code reading that list sees the
 * change.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ImagePicker;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle keys written by newInstance and read back under the same names in onCreate.
	 */
	private static final String ARG_GROUP_INDEX = "param1";
	private static final String ARG_TOKEN = "token";
	/**
	 * Request code given to startActivityForResult for the picker and matched in onActivityResult;
	 * results with any other code go to the superclass.
	 */
	private static final int REQUEST_GROUP_PHOTO = 10003;
	private static final String TAG = UpdateGroupFragment.class.getCanonicalName();

	private int selectedGroupIndex;
	private String token;
	private Button backToHomeBtn;
	private Button updateBtn;
	private Button deleteGroupBtn;
	private EditText groupNameEditText;
	private EditText groupDescEditText;
	private EditText membershipFeeText;
	/**
	 * Set in onCreateView from myGroups; the click handlers and the delete callback read its id,
	 * so they rely on the view having been built first.
	 */
	private DriverGroups.DriverGroup group;
	private ImageView groupImageView;
	/**
	 * Stays null until a picture is picked, and only then does updateGroup add an image part to
	 * the request.
	 */
	private Bitmap groupImageBitmap = null;

	/**
	 * The host activity, set in onAttach and cleared in onDetach; every way out of this screen is
	 * signalled through it.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * The index is read back from myGroups in onCreateView, so it has to stay valid until the view
	 * is built. If the list is reordered in between, a different group is edited; if it no longer
	 * holds the index, the screen goes back to the group list.
	 */
	public static UpdateGroupFragment newInstance(int selectedGroupIndex, String token) {
		UpdateGroupFragment fragment = new UpdateGroupFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GROUP_INDEX, selectedGroupIndex);
		args.putString(ARG_TOKEN, token);
		fragment.setArguments(args);
		return fragment;
	}

	public UpdateGroupFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments the index stays 0 and the token stays null.
			selectedGroupIndex = getArguments().getInt(ARG_GROUP_INDEX);
			token = getArguments().getString(ARG_TOKEN);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the upper bound is checked: with 3 groups, index 3 makes the host get
		// cancelUpdateGroupUri and no view is returned. mListener is already set here because
		// onAttach runs before onCreateView.
		if (selectedGroupIndex >= DriverGroups.myGroups.size()) {
			mListener.onFragmentInteraction(HomeActivity.cancelUpdateGroupUri);
			return null;
		}
		group = DriverGroups.myGroups.get(selectedGroupIndex);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_update_group, container, false);
		backToHomeBtn = view.findViewById(R.id.back_to_home);
		updateBtn = view.findViewById(R.id.update_group_btn);
		deleteGroupBtn = view.findViewById(R.id.delet_group_btn);
		groupNameEditText = view.findViewById(R.id.group_name);
		groupDescEditText = view.findViewById(R.id.group_description);
		membershipFeeText = view.findViewById(R.id.group_membership_fee);
		TextView groupNameView = view.findViewById(R.id.groupName);

		groupNameEditText.setText(group.name);
		groupDescEditText.setText(group.desc);
		// A missing fee shows as empty text, which valid() rejects, so such a group cannot be
		// saved until a fee is typed in.
		membershipFeeText.setText(group.membershipFee == null ? "" : group.membershipFee.toString());

		backToHomeBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		deleteGroupBtn.setOnClickListener(this);
		groupNameView.setText(group.name);

		groupImageView = view.findViewById(R.id.group_image);
		// With no stored image path the layout's own picture stays; otherwise the path is appended
		// to the server's web base, and the logo drawable is shown while loading and on error.
		if (!TextUtils.isEmpty(group.groupImageUrl)) {
			Picasso.with(getContext()).load("https://taxiapp.example:8090/web/" + group.groupImageUrl)
					.placeholder(R.drawable.taxi_logo_medium).error(R.drawable.taxi_logo_medium)
					.into(groupImageView);
		}
		groupImageView.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_to_home:
				// The back button signals cancelCreateGroupUri, whereas a successful update
				// signals cancelUpdateGroupUri.
				mListener.onFragmentInteraction(HomeActivity.cancelCreateGroupUri);
				break;
			case R.id.update_group_btn :
				updateGroup(group.id);
				break;
			case R.id.delet_group_btn:
				// Deletion runs only from the positive button of a dialog that cannot be
				// cancelled; the negative button has no listener and just closes it.
				new AlertDialog.Builder(getContext())
						.setMessage("是否確定取消群組?")
						.setCancelable(false)
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteGroup(group.id);
							}
						})
						.setNegativeButton("取消", null)
						.show();
				break;
			case R.id.group_image :
				// The picked image comes back through onActivityResult under REQUEST_GROUP_PHOTO.
				Intent pickImageIntent = ImagePicker.getPickImageIntent(getActivity());
				startActivityForResult(pickImageIntent, REQUEST_GROUP_PHOTO);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick is ignored and any earlier bitmap is kept; results that are
		// not OK are not passed to the superclass either.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_GROUP_PHOTO:
					// The bitmap is shown at once and also kept for the next updateGroup call.
					groupImageBitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
					groupImageView.setImageBitmap(groupImageBitmap);
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);

			}
		}
	}

	/**
	 * Stops at the first failed check and shows a single alert: the fee is checked first, and the
	 * name only once the fee passes.
	 */
	private boolean valid () {
		boolean valid = true;

		// The fee must be a whole number from 0 to 100 inclusive; anything else, even too many
		// digits for an int, gets the alert.
		if (TextUtils.isEmpty(membershipFeeText.getText().toString()) || !membershipFeeText.getText().toString().matches("\\d{1,3}") || Integer.parseInt(membershipFeeText.getText().toString())>100) {
			BaseActivity.displayAlert(getActivity(), R.string.input_error, R.string.membership_fee_error).show();
			return false;
		}

		String value = groupNameEditText.getText().toString();
		// A name longer than 4 characters fails, so "abcde" (5) gets the max-length alert while
		// "abcd" passes.
		if (value != null && value.length()>4) {
			valid = false;
			Log.d(TAG, "invalid groupName=" + value);
			BaseActivity.displayAlert(getActivity(), R.string.input_error, R.string.group_name_max_length_error).show();
		}
		return valid;
	}

	/**
	 * Does nothing unless valid() passes; the groupId argument, not the group field, goes into the
	 * group_id part.
	 */
	private void updateGroup (int groupId) {
		if (valid()) {
			Log.d(TAG, "newGroup called");
			final ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setMessage("Loading.....");
			progress.setCancelable(true);
			progress.show();

			byte[] imageInByte = null;
			if (groupImageBitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 0 does not change the output.
				groupImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
				imageInByte = stream.toByteArray();
			}
			// The token comes from the host cast to HomeActivity rather than from the token field,
			// so the host must be a HomeActivity or the cast throws.
			MultipartBody.Builder builder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("token", ((HomeActivity) getActivity()).getToken())
					.addFormDataPart("group_name", groupNameEditText.getText().toString())
					.addFormDataPart("group_description", groupDescEditText.getText().toString())
					.addFormDataPart("membership_fee", membershipFeeText.getText().toString())
					.addFormDataPart("group_id", "" + groupId);
			if (imageInByte != null) {
				builder.addFormDataPart("group_image_file", "groupImage.png", RequestBody.create(HomeActivity.MEDIA_TYPE_PNG, imageInByte));
			}

			MultipartBody requestBody = builder.build();

			Request request = new Request.Builder()
					.url(BaseActivity.getUrl("updateGroup"))
					.post(requestBody)
					.build();
			// Callbacks run on OkHttp's background thread, so UI work is posted with
			// runOnUiThread. Once the fragment has detached, getActivity() is null and they return.
			HttpUtils.getClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					progress.dismiss();
					// The failure is logged, and the alert is posted to the UI thread only if the
					// fragment is still attached.
					Log.e(TAG, "createGroup result fail", e);
					if (getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.network_error).show();
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					progress.dismiss();
					// The body is read before the attachment check. A missing or non-boolean
					// success field throws JSONException, which lands in the catch and shows the
					// try-again alert.
					String responseBody = response.body().string();
					if (getActivity() == null) return;
					try {
						Log.d(TAG, "update result=" + responseBody + "");
						JSONObject res = new JSONObject(responseBody);
						Log.d(TAG, "update result=" + res + ", res");

						if (res.getBoolean("success")) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mListener.onFragmentInteraction(HomeActivity.cancelUpdateGroupUri);
								}
							});
						} else {
							// When success is false, the server's errorCode and update_group_error
							// go to BaseActivity.displayError; a missing errorCode also ends up in
							// the catch.
							int errorCode = res.getInt("errorCode");
							BaseActivity.displayError(getActivity(), errorCode, R.string.update_group_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Sends the group id and the token from the fragment arguments as a JSON body; on success it
	 * removes the group from myGroups and signals the host with cancelCreateGroupUri.
	 */
	private void deleteGroup (int groupId) {
		Log.d(TAG, "deleteGroup called");
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage("Loading.....");
		progress.setCancelable(true);
		progress.show();

		byte[] imageInByte = null;
		if (groupImageBitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			groupImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			imageInByte = stream.toByteArray();
		}

		Map postParams = new HashMap();
		postParams.put("token", token);
		// Boxed as a Long in the raw map, so Gson writes it as a plain JSON number, for example
		// 42.
		postParams.put("group_id", (long)groupId);

		// serializeNulls keeps a null token as an explicit "token": null entry instead of dropping
		// the key.
		String json = new GsonBuilder().serializeNulls().create().toJson(postParams);
		RequestBody requestBody = RequestBody.create(HomeActivity.JSON, json);

		Request request = new Request.Builder()
			.url(BaseActivity.getUrl("deleteGroup"))
			.post(requestBody)
			.build();
		HttpUtils.getClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				progress.dismiss();
				Log.e(TAG, "updateProfile result fail", e);
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.network_error).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				progress.dismiss();
				String responseBody = response.body().string();
				if (getActivity() == null) return;
				try {
					Log.d(TAG, "update result=" + responseBody + "");
					JSONObject res = new JSONObject(responseBody);
					Log.d(TAG, "update result=" + res + ", res");
					if (res.getBoolean("success")) {
						// The group is found by id, not by selectedGroupIndex, so the right entry
						// is removed even if the list has shifted since the screen opened; if no
						// entry matches, nothing is removed.
						int deleteIndex = -1;
						int i = 0;
						for (DriverGroups.DriverGroup item : DriverGroups.myGroups) {
							if (item.id == group.id) {
								deleteIndex = i;
								break;
							}
							i++;
						}
						if (deleteIndex != -1) {
							DriverGroups.myGroups.remove(deleteIndex);
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onFragmentInteraction(HomeActivity.cancelCreateGroupUri);
							}
						});

					} else {
						// Final so the Runnable posted to the UI thread can capture it.
						final int errorCode = res.getInt("errorCode");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "update fail, display error msg");
								// error code 4 means the login token is no longer valid
								if (errorCode != BaseActivity.LOGIN_ERROR) {
									BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
								} else {
									BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.invalid_login_token).show();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
						}
					});
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the listener fails at attach time with a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Callbacks that arrive after this see getActivity() return null and stop at their early
		// return.
		mListener = null;
	}

}
