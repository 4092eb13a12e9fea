/*
 * Lets the user pick a media source on the device, either local storage or a network share, and
 * then sets that source up for use. Segment switches, back presses and list taps send requests
 * through SelectSourceService with a tag array, and every reply comes back to onload, which reads
 * the tag, parses the reply and picks the next request or a message. App.selectedSource works as a
 * stack of network browse levels whose null first entry means the top level, and App.sources holds
 * the list on screen that taps and the back button index into. Picking a storage runs
 * checkDatabase and then checkScandir; success saves the device and returns to the menu, while
 * codes 57, 64 and 65 offer to launch the jukebox manager after a playback stop and a scanner
 * check.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.dto.SourceDTO;
import com.cyranex.nmjnavigator.android.service.SelectSourceService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.view.SegmentedButton;
import com.cyranex.nmjnavigator.android.view.SourceListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SelectSourceFragment extends AbstractPaginationFragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, SourceListAdapter.SourceListItemCallback, SegmentedButton.OnSegmentButtonSelectedListener, Runnable {
	private ListView sourceList = null;
	private TextView displayMsg = null;
	/**
	 * Credentials typed in the login dialog; loadDataByOption uses them for one network listing
	 * and then clears them.
	 */
	private String username = null;
	private String password = null;
	private SourceListAdapter sourceListAdapter = null;
	private SelectSourceService selectSourceService = SelectSourceService.getInstance();
	/**
	 * JSON built by getLaunchJukeboxInfo and sent by the setInfo request; it is saved across
	 * recreation so the launch chain can still use it.
	 */
	private String infoString = null;
	/**
	 * The three playback flags steer the onload chain; isOnStopPlayback is set after a successful
	 * sendKey so that a later info reply that still shows playback sends the key again.
	 */
	private boolean isOnVODPlayback = false;
	private boolean isOnAODPlayback = false;
	private boolean isOnStopPlayback = false;
	private NowPlayingDTO nowPlayingDTO = null;
	/**
	 * Message shown in place of the list: -1 for none, and 1, 2 or 3 for no data, no connection or
	 * unknown error; it is saved so the message comes back after recreation.
	 */
	private int msgOption = -1;
	/**
	 * Set when the login dialog is confirmed; populateUI checks it to resume the storage check
	 * that asked for the login.
	 */
	private boolean isLogin = false;
	/**
	 * Index in App.sources of the storage the user tapped, used to check the same entry again
	 * after a login; -1 means the login was not for a storage tap.
	 */
	private int loginIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_selectsource, container, false);
		displayMsg = (TextView) view.findViewById(R.id.displayMsg);
		SegmentedButton segments = (SegmentedButton) view.findViewById(R.id.selectsource_media_segment);
		segments.setButtons(getString(R.string.local_media), getString(R.string.network_media));
		segments.setSegmentButtonSelectedListener(this);
		// setSelectedIndex matches the saved mode; onSegmentButtonSelected returns early when the
		// index equals the current mode, so a callback from here would not restart loading.
		if (App.sourceIsNetwork) {
			segments.setSelectedIndex(1);
		} else {
			segments.setSelectedIndex(0);
		}
		Button back = (Button) view.findViewById(R.id.selectsource_btn_back);
		back.setOnClickListener(this);
		sourceList = (ListView) view.findViewById(R.id.selectsource_device_list);
		sourceListAdapter = new SourceListAdapter(this, this);
		sourceList.setAdapter(sourceListAdapter);
		// A fresh start loads from the top level; after recreation the fields are restored and the
		// list is rebuilt from App.sources without a request.
		if (savedInstanceState == null) {
			msgOption = -1;
			startNewSelectSource(view);
		} else {
			infoString = savedInstanceState.getString("infoString");
			msgOption = savedInstanceState.getInt("msgOption");
			loginIndex = savedInstanceState.getInt("loginIndex");
			isLogin = savedInstanceState.getBoolean("isLogin");
			restoreInstanceState(savedInstanceState);
		}
		if (App.sources != null) {
			populateUI(App.sources);
		}
		if (msgOption != -1) {
			showDisplayMsg(msgOption, view);
		}
		return view;
	}

	/**
	 * Username and password are not saved, so a login dialog that is open during recreation has to
	 * be filled in again.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("isLogin", isLogin);
		savedInstanceState.putInt("loginIndex", loginIndex);
		savedInstanceState.putString("infoString", infoString);
		savedInstanceState.putInt("msgOption", msgOption);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDetach() {
		// isRemoving is true only when the fragment is really being removed, not during a
		// configuration change, so the loading toast is hidden only then.
		if (isRemoving()) {
			MainActivity parent = (MainActivity) getActivity();
			if (parent != null) {
				parent.showLoadMoreToast(false, null);
			}
		}
		super.onDetach();
		System.gc();
	}

	/**
	 * From onCreateView the view is passed in because getView() returns null until onCreateView
	 * has returned; other callers pass null and use getView().
	 */
	private void startNewSelectSource(View view) {
		if (view == null) {
			view = getView();
		}
		// reset
		displayMsg.setText("");
		populateUI(null);
		((MainActivity) getActivity()).showLoadMoreToast(true, view);
		// Resets the browse stack to one null entry, which loadDataByOption reads as the network
		// top level.
		App.selectedSource = new ArrayList<SourceDTO>();
		App.selectedSource.add(null);
		// load data
		initLoadData();
		loadDataByOption();
	}

	/**
	 * Picks the request from the mode and the top of the browse stack; the page range comes from
	 * getLoadRange in the superclass.
	 */
	private void loadDataByOption() {
		msgOption = -1;
		getLoadRange();
		if (App.sourceIsNetwork) {
			// The last element is the deepest level chosen, so each push in onClick and each pop
			// on back changes what is listed.
			SourceDTO toLoad = App.selectedSource.get(App.selectedSource.size() - 1);
			if (toLoad == null) {
				// The top level lists shared folders, and the tag carries parse type 1 for the
				// reply.
				selectSourceService.listNetworkSharedFolder(App.deviceDTO, new Object[] { "listNetworkSharedFolder", new Integer(1) }, this);
			} else {
				int apiType = -1;
				String path = "";
				String u = "";
				String p = "";
				// Credentials are sent only if both are non-empty, and they are cleared so later
				// listings go without them.
				if ((username != null && password != null) && (username.length() > 0 && password.length() > 0)) {
					u = username;
					p = password;
					username = null;
					password = null;
				}
				// Each level asks for the next one down: browser to groups, group to PCs, PC to
				// folders; the browser level sends an empty path, and other API types leave
				// apiType at -1.
				switch (toLoad.getApiType()) {
				case SourceDTO.API_NETWORK_BROWSER:
					apiType = SourceDTO.API_NETWORK_BROWSER_GROUP;
					break;
				case SourceDTO.API_NETWORK_BROWSER_GROUP:
					apiType = SourceDTO.API_NETWORK_BROWSER_PC;
					path = toLoad.getPath();
					break;
				case SourceDTO.API_NETWORK_BROWSER_PC:
					apiType = SourceDTO.API_NETWORK_BROWSER_FOLDER;
					path = toLoad.getPath();
					break;
				}
				selectSourceService.listNetworkResource(App.deviceDTO, path, u, p, new Object[] { "listNetworkResource", new Integer(apiType) }, this);
			}
		} else {
			// Local mode lists user storage over the current page range, with parse type 0 in the
			// tag.
			selectSourceService.listUserStorageFile(App.deviceDTO, "", startIndex, endIndex, "local", "true", new Object[] { "listUserStorageFile", new Integer(0) }, this);
		}
	}

	/**
	 * Storing the list in App.sources lets taps, the back button and recreation read the same
	 * data; null clears the list.
	 */
	private void populateUI(List<SourceDTO> data) {
		App.sources = data;
		sourceListAdapter = (SourceListAdapter) sourceList.getAdapter();
		sourceListAdapter.setSources(data);
		sourceListAdapter.notifyDataSetChanged();

		if (isLogin) {

			isLogin = false;
			// After a login that was for a storage tap, the reloaded list is read at the same
			// index and that entry's database is checked again.
			if (loginIndex != -1) {
				SourceDTO sourceDTO = data.get(loginIndex);
				App.deviceDTO.setStoragePath(sourceDTO.getPath());
				loginIndex = -1;
				isLoading = true;
				((MainActivity) getActivity()).showLoadMoreToast(true, getView());
				// check databases
				selectSourceService.checkDatabase(App.deviceDTO, App.deviceDTO.getStoragePath(), new Object[] { "checkDatabase", sourceDTO }, this);
			}
		}
	}

	/**
	 * Clears the list and shows the message for option 1, 2 or 3; any other option gives an empty
	 * text. If view is null only isLoading is reset.
	 */
	private void showDisplayMsg(int option, View view) {
		try {
			isLoading = false;
			if (view != null) {
				App.sources = null;
				sourceListAdapter = (SourceListAdapter) sourceList.getAdapter();
				sourceListAdapter.setSources(App.sources);
				sourceListAdapter.notifyDataSetChanged();
				((MainActivity) getActivity()).showLoadMoreToast(false, view);
				String msg = "";
				if (option == 1) {
					msg = view.getResources().getString(R.string.error_no_data_found);
				} else if (option == 2) {
					msg = view.getResources().getString(R.string.error_no_connection);
				} else if (option == 3) {
					msg = view.getResources().getString(R.string.error_unknown);
				}
				if (App.sources == null || App.sources.size() < 1) {
					displayMsg.setText(msg);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
				// Recorded so onCreateView can show the same message again after recreation.
				msgOption = option;
			}
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "showDisplayMsg", tw);
		}
	}

	/**
	 * Maps the device error codes 62, 63, 68, 69, 905 and 908 to their strings in an alert,
	 * leaving the list as it is; other codes give an empty message.
	 */
	private void showPopupMsg(int option, View view) {
		try {
			isLoading = false;
			if (view != null) {
				((MainActivity) getActivity()).showLoadMoreToast(false, view);
				String msg = "";
				if (option == 62) {
					msg = view.getResources().getString(R.string.error_62);
				} else if (option == 63) {
					msg = view.getResources().getString(R.string.error_63);
				} else if (option == 68) {
					msg = view.getResources().getString(R.string.error_68);
				} else if (option == 69) {
					msg = view.getResources().getString(R.string.error_69);
				} else if (option == 905) {
					msg = view.getResources().getString(R.string.error_905);
				} else if (option == 908) {
					msg = view.getResources().getString(R.string.error_908);
				}
				new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(msg).setPositiveButton(R.string.ok, null).show();
			}
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "showPopupMsg", tw);
		}
	}

	/**
	 * Hides the loading toast and asks for credentials whenever a reply returns code 910.
	 */
	private void showLoginDialog() {
		isLoading = false;
		((MainActivity) getActivity()).showLoadMoreToast(false, getView());
		View login = View.inflate(getActivity().getBaseContext(), R.layout.layout_login, null);
		final EditText uTxt = (EditText) login.findViewById(R.id.input_username);
		final EditText pTxt = (EditText) login.findViewById(R.id.input_password);
		Context ctx = getActivity();
		InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Restarts input for the inflated login view before the dialog opens.
		inputMethodManager.restartInput(login);

		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getView().getContext());
		dBuilder.setTitle(getString(R.string.login));
		dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int mWhich) {
				username = uTxt.getText().toString().trim();
				password = pTxt.getText().toString().trim();
				// Only when both trimmed fields are non-empty does it set isLogin and reload the
				// current level; loadDataByOption then uses the credentials once.
				if (username.length() > 0 && password.length() > 0) {
					d.dismiss();
					isLogin = true;
					loadDataByOption();
				}
			}
		});
		dBuilder.setNegativeButton(R.string.cancel, null);
		dBuilder.setView(login);
		dBuilder.show();
	}

	/**
	 * Builds the setInfo payload; a null type or name becomes empty. When there is no db path it
	 * falls back to the default database under the storage path, for example storage "/share/USB"
	 * gives db_path "/share/USB/nmj_database/media.db".
	 */
	private String getLaunchJukeboxInfo(String type, String name, int infoType) {
		if (type == null) {
			type = "";
		}
		if (name == null) {
			name = "";
		}
		String dbPath = App.deviceDTO.getDbPath();
		if (dbPath == null) {
			dbPath = App.deviceDTO.getStoragePath() + "/nmj_database/media.db";
		}
		String path = jsonText(App.deviceDTO.getStoragePath());
		// access_path and url_path both carry the escaped storage path, and info_type carries the
		// reply code (57, 64 or 65) as a string.
		return "{\"filter\":\"\",\"current_path\":\"\",\"current_prefix\":\"\",\"storage_type\":\"" + jsonText(type) + "\",\"access_path\":\"" + path
				+ "\",\"url_path\":\"" + path + "\",\"db_path\":\"" + jsonText(dbPath) + "\",\"info_type\":\"" + infoType + "\",\"name\":\"" + jsonText(name) + "\"}";
	}

	/** A value escaped for a JSON string: backslash and quote. */
	private static String jsonText(String value) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again; for example a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * isUpdate picks the update text (codes 64 and 65) over the new-jukebox text (code 57); Yes
	 * starts the playback check chain.
	 */
	private void requestLaunchJukebox(boolean isUpdate) {
		View view = getView();
		((MainActivity) getActivity()).showLoadMoreToast(false, view);
		String msg = view.getResources().getString(R.string.select_source_launch_jukebox_new);
		if (isUpdate) {
			msg = view.getResources().getString(R.string.select_source_launch_jukebox_update);
		}
		msg = msg + " " + App.deviceDTO.getDeviceName() + " " + view.getResources().getString(R.string.select_source_jukebox_manager);
		new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.select_source_launch_jukebox_title).setMessage(msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkPlaybackStop();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * If the device is playing, it asks whether to stop it; otherwise it goes straight to the
	 * scanner status check, which leads to setInfo.
	 */
	private void completeChecking() {
		View view = getView();
		if (isOnVODPlayback || isOnAODPlayback) {
			String msg = view.getResources().getString(R.string.playback_device_on_playback_vod);
			if (isOnAODPlayback) {
				msg = view.getResources().getString(R.string.playback_device_on_playback_aod);
			}
			// nowPlayingDTO was set by the info reply that raised the playback flag. With no
			// title, the part after the last slash of the full path is used, so
			// "/share/Movies/a.mkv" gives "a.mkv", and a path without a slash stays whole.
			String title = nowPlayingDTO.getTitle();
			if (title == null || title.trim().length() < 1) {
				title = nowPlayingDTO.getFullPath();
				title = title.substring(title.lastIndexOf("/") + 1);
			}
			if (title != null && title.trim().length() > 0) {
				msg += " \"" + title + "\". " + view.getResources().getString(R.string.playback_device_on_playback_intercept);
			}
			new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(msg)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							interceptPlayback();
						}
					}).setNegativeButton(R.string.no, null).show();
		} else {
			selectSourceService.checkScannerStatus(App.deviceDTO, new Object[] { "checkScannerStatus" }, this);
		}
	}

	/**
	 * A successful sendKey reply sets isOnStopPlayback and schedules a recheck 3 seconds later.
	 */
	private void interceptPlayback() {
		selectSourceService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
	}

	private void doDelayChecking() {
		// Posts this fragment as a Runnable on the view's handler, so run() calls
		// checkPlaybackStop after 3000 ms; it needs the view to still exist.
		getView().postDelayed(this, 3000);
	}

	@Override
	public void run() {
		checkPlaybackStop();
	}

	/**
	 * Starts the playback check with the VOD info; the AOD info follows if no video is reported.
	 */
	private void checkPlaybackStop() {
		selectSourceService.getCurrentVODInfo(App.deviceDTO, new Object[] { "getCurrentVODInfo" }, this);
	}

	private void deviceOnScanning() {
		try {
			View view = getView();
			new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(R.string.select_source_device_on_scannig_msg)
					.setPositiveButton(R.string.ok, null).show();
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "deviceOnScanning", tw);
		}
	}

	/**
	 * The first element of o is the tag given when the request was made. Each tag picks its parser
	 * and the next step. Playback and launch steps chain through here: VOD then AOD info, then
	 * sendKey, then a 3 second wait and VOD and AOD info again, then scanner status, setInfo and
	 * launchJukeboxManager.
	 */
	@Override
	public void onload(String data, Object[] o, int httpStatus) {
		// A null body means the request failed, which is shown as a connection error (option 2).
		if (data == null) {
			showDisplayMsg(2, getView());
		} else {
			try {
				if (((String) o[0]).equals("listUserStorageFile")) {
					((MainActivity) getActivity()).showLoadMoreToast(false, getView());
					int type = ((Integer) o[1]).intValue();
					Object[] obj = selectSourceService.parseListUserStorageFile(type, data);
					// The parsers return the reply code as a Double in the first element, and 0
					// means success.
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0) {
						List<SourceDTO> source = (List<SourceDTO>) obj[1];
						// totalItem holds the item count kept by the pagination superclass.
						totalItem = source.size();
						if (totalItem > 0) {
							populateUI(source);
						} else {
							showDisplayMsg(1, getView());
						}
					} else {
						showDisplayMsg(3, getView());
					}
				} else if (((String) o[0]).equals("listNetworkSharedFolder")) {
					((MainActivity) getActivity()).showLoadMoreToast(false, getView());
					int type = ((Integer) o[1]).intValue();
					Object[] obj = selectSourceService.parseListNetworkSharedFolder(type, data);
					int returnValue = ((Double) obj[0]).intValue();
					// add dummy source
					SourceDTO networkShared = new SourceDTO();
					networkShared.setName(getString(R.string.network_browser));
					networkShared.setApiType(SourceDTO.API_NETWORK_BROWSER);
					List<SourceDTO> source = null;
					if (returnValue == 0) {
						source = (List<SourceDTO>) obj[1];
					} else {
						source = new ArrayList<SourceDTO>();
					}
					source.add(0, networkShared);
					totalItem = source.size();
					populateUI(source);
				} else if (((String) o[0]).equals("listNetworkResource")) {
					((MainActivity) getActivity()).showLoadMoreToast(false, getView());
					int type = ((Integer) o[1]).intValue();
					Object[] obj = selectSourceService.parseListNetworkResource(type, data);
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0) {
						List<SourceDTO> source = (List<SourceDTO>) obj[1];
						totalItem = source.size();
						if (totalItem > 0) {
							populateUI(source);
						} else {
							showDisplayMsg(1, getView());
						}
					} else if (returnValue == 910) {
						// The login resumes this listing, not an earlier storage tap.
						loginIndex = -1;
						showLoginDialog();
					} else if ((returnValue == 62 || returnValue == 63 || returnValue == 68 || returnValue == 69 || returnValue == 905 || returnValue == 908)) {
						showPopupMsg(returnValue, getView());
					} else {
						showDisplayMsg(3, getView());
					}
				} else if (((String) o[0]).equals("checkDatabase")) {
					Object[] obj = selectSourceService.parseCheckDatabase(data);
					int returnValue = ((Double) obj[0]).intValue();
					SourceDTO sourceDTO = (SourceDTO) o[1];
					if (returnValue == 0) {
						String dbPath = (String) obj[1];
						App.deviceDTO.setDbPath(dbPath);
						selectSourceService.checkScandir(App.deviceDTO, App.deviceDTO.getDbPath(), new Object[] { "checkScandir", sourceDTO }, this);
					} else if (returnValue == 910) {
						showLoginDialog();
					} else if ((returnValue == 62 || returnValue == 63 || returnValue == 68 || returnValue == 69 || returnValue == 905 || returnValue == 908)) {
						showPopupMsg(returnValue, getView());
					} else if (returnValue == 57) {
						isLoading = false;
						App.deviceDTO.setDbPath(null);
						infoString = getLaunchJukeboxInfo(sourceDTO.getDeviceType(), sourceDTO.getName(), returnValue);
						requestLaunchJukebox(false);
					} else {
						isLoading = false;
						showDisplayMsg(3, getView());
					}
				} else if (((String) o[0]).equals("checkScandir")) {
					((MainActivity) getActivity()).showLoadMoreToast(false, getView());
					int returnValue = selectSourceService.parseCheckScandir(data);
					// Success saves the device, resets the menu state and history, pops this
					// fragment and runs the selected menu.
					if (returnValue == 0) {
						isLoading = false;
						App.app.saveDeviceInfo();
						App.app.clearLastSavedMenuSelection();
						App.app.getDefaultMenuSelection();
						App.menuHistory = new LinkedList<>();
						App.isSelectFromSource = true;
						getFragmentManager().popBackStack();
						((MainActivity) getActivity()).executeMenu(App.parentMenu, App.selectedMenu, true);
					} else if (returnValue == 910) {
						showLoginDialog();
					} else if ((returnValue == 62 || returnValue == 63 || returnValue == 68 || returnValue == 69 || returnValue == 905 || returnValue == 908)) {
						showPopupMsg(returnValue, getView());
					} else if (returnValue == 64 || returnValue == 65) {
						isLoading = false;
						SourceDTO sourceDTO = (SourceDTO) o[1];
						infoString = getLaunchJukeboxInfo(sourceDTO.getDeviceType(), sourceDTO.getName(), returnValue);
						requestLaunchJukebox(true);
					} else {
						isLoading = false;
						showDisplayMsg(3, getView());
					}
				} else if (((String) o[0]).equals("getCurrentVODInfo")) {
					Object[] obj = selectSourceService.parseGetCurrentVODInfo(data);
					int returnValue = ((Double) obj[0]).intValue();
					// Code 0 means a video was reported. If a key was already sent, the key is
					// sent again, so the check repeats every 3 seconds until the reply shows no
					// video.
					if (returnValue == 0) {
						nowPlayingDTO = (NowPlayingDTO) obj[1];
						if (isOnStopPlayback) {
							selectSourceService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
						} else {
							nowPlayingDTO = (NowPlayingDTO) obj[1];
							isOnVODPlayback = true;
							completeChecking();
						}
					} else {
						isOnVODPlayback = false;
						isOnAODPlayback = false;
						selectSourceService.getCurrentAODInfo(App.deviceDTO, new Object[] { "getCurrentAODInfo" }, this);
					}
				} else if (((String) o[0]).equals("getCurrentAODInfo")) {
					Object[] obj = selectSourceService.parseGetCurrentAODInfo(data);
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0) {
						if (isOnStopPlayback) {
							selectSourceService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
						} else {
							nowPlayingDTO = (NowPlayingDTO) obj[1];
							isOnAODPlayback = true;
							completeChecking();
						}
					} else {
						// With nothing playing, a stop in progress goes straight to the scanner
						// check; otherwise completeChecking sees both flags false and does the
						// same.
						if (isOnStopPlayback) {
							isOnStopPlayback = false;
							selectSourceService.checkScannerStatus(App.deviceDTO, new Object[] { "checkScannerStatus" }, this);
						} else {
							isOnAODPlayback = false;
							completeChecking();
						}
					}
				} else if (((String) o[0]).equals("sendKey")) {
					// Only code 0 schedules the recheck; any other code ends the chain here.
					int returnValue = selectSourceService.parseSendKey(data);
					if (returnValue == 0) {
						isOnStopPlayback = true;
						doDelayChecking();
					}
				} else if (((String) o[0]).equals("checkScannerStatus")) {
					Object[] obj = selectSourceService.parseCheckScannerStatus(data);
					int returnValue = ((Double) obj[0]).intValue();
					// setInfo is sent only when the call succeeds and the scanning flag is the
					// string "false"; anything else shows the scanning warning.
					if ((returnValue == 0) && (((String) obj[1]).equals("false"))) {
						selectSourceService.setInfo(App.deviceDTO, infoString, new Object[] { "setInfo" }, this);
					} else {
						deviceOnScanning();
					}
				} else if (((String) o[0]).equals("setInfo")) {
					int returnValue = selectSourceService.parseSetInfo(data);
					// The jukebox manager is launched only after setInfo succeeds.
					if (returnValue == 0) {
						selectSourceService.launchJukeboxManager(App.deviceDTO, new Object[] { "launchJukeboxManager" }, this);
					} else {
						deviceOnScanning();
					}
				}
			} catch (Throwable e) {
				// Any cast or parse failure in the branches above shows the unknown error message.
				showDisplayMsg(3, getView());
			}
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// Clicks are ignored while a request is in progress, so a double tap cannot send
			// requests at the same time.
			if (!isLoading) {
				if (view.getId() == R.id.selectsource_btn_back) {
					// Back with no list leaves the fragment; with more than one browse level it
					// drops the top level and reloads its parent; at the top level it leaves.
					if (App.sources == null) {
						((MainActivity) getActivity()).showLoadMoreToast(false, view);
						getFragmentManager().popBackStack();
					} else {
						int size = 0;
						if (App.selectedSource != null) {
							size = App.selectedSource.size();
						}
						if (size > 1) {
							((MainActivity) getActivity()).showLoadMoreToast(true, getView());
							initLoadData();
							App.selectedSource.remove(size - 1);
							loadDataByOption();
						} else {
							((MainActivity) getActivity()).showLoadMoreToast(false, view);
							getFragmentManager().popBackStack();
						}
					}
				} else {
					((MainActivity) getActivity()).showLoadMoreToast(true, getView());
					// The tapped view's tag is read as an index into App.sources.
					int index = ((Integer) view.getTag()).intValue();
					SourceDTO sourceDTO = App.sources.get(index);
					switch (sourceDTO.getApiType()) {
					// Storage entries end the browsing: the index is kept for a login retry, the
					// storage path is set and the database check starts.
					case SourceDTO.API_TYPE_LOCAL:
					case SourceDTO.API_SHARED_FOLDER:
					case SourceDTO.API_NETWORK_BROWSER_FOLDER:
						loginIndex = index;
						App.deviceDTO.setStoragePath(sourceDTO.getPath());
						isLoading = true;
						((MainActivity) getActivity()).showLoadMoreToast(true, view);
						// check databases
						selectSourceService.checkDatabase(App.deviceDTO, App.deviceDTO.getStoragePath(), new Object[] { "checkDatabase", sourceDTO }, this);
						break;
					// Browse nodes are pushed onto the stack and their children are listed.
					case SourceDTO.API_NETWORK_BROWSER:
					case SourceDTO.API_NETWORK_BROWSER_GROUP:
					case SourceDTO.API_NETWORK_BROWSER_PC:
						App.selectedSource.add(sourceDTO);
						initLoadData();
						loadDataByOption();
						break;
					}
				}
			}
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "onClick", tw);
		}
	}

	@Override
	public void onItemShow(int position) {
	}

	@Override
	public void onSegmentButtonSelected(int index, String title) {
		// Choosing the mode that is already active returns early; a real switch clears the list
		// and the launch payload and starts again from the top level.
		if (index == 0) {
			if (!App.sourceIsNetwork) {
				return;
			}
			App.sourceIsNetwork = false;
		} else if (index == 1) {
			if (App.sourceIsNetwork) {
				return;
			}
			App.sourceIsNetwork = true;
		}
		App.sources = null;
		infoString = null;
		startNewSelectSource(null);
	}
}
