/*
 * Lets the user pick a network device, either from a list built by scanning the local subnet or by
 * typing an IP address. A scan passes the address prefix to DetectPortTask. Each IP it returns
 * gets a firmware request, then a name request, and valid devices are added to deviceListItem.
 * Every HTTP reply comes back through onload, which routes on the tag string in o[0]. Picking a
 * row or entering an IP ends in a board-id request and then onVerifyComplete. The instance is
 * retained, so its flags and lists outlive view rebuilds and onCreateView uses them to restore the
 * screen.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.service.SelectDeviceService;
import com.cyranex.nmjnavigator.android.support.DetectPortTask;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;
import com.cyranex.nmjnavigator.android.view.SelectDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceFragment extends Fragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, TextView.OnEditorActionListener, DetectPortTask.DetectPortCallback
{
	private ListView deviceList = null;
	private LinearLayout linearLayout = null;
	private EditText ipInput = null;
	/**
	 * IPs whose firmware/name request chain has not finished; entries are removed as replies
	 * arrive, and the scan ends when this is empty.
	 */
	private List<String> scannedIPList = null;
	/**
	 * Devices found so far; null means there is no usable result, which makes onCreateView start a
	 * new scan.
	 */
	private List<DeviceDTO> deviceListItem = null;
	private SelectDeviceAdapter deviceListAdapter = null;
	private SelectDeviceService selectDeviceService = SelectDeviceService.getInstance();
	private boolean showLoading = false;
	private boolean showNoDevice = false;
	/**
	 * Set before a scan starts and cleared when the last pending IP is resolved, so no second scan
	 * starts over a running one.
	 */
	private boolean scanning = false;

	/**
	 * Views are rebuilt on every call, but fields survive because the instance is retained. A
	 * non-empty list is redrawn, an empty list triggers a rescan, and a null list scans only if no
	 * scan is running and the empty view is not showing. While scanning, nothing is started here,
	 * and later callbacks fill the new views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.layout_selectdevice, container, false);
		linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
		Button bgBtn = ((Button) view.findViewById(R.id.selectdevice_btn_bg));
		Button closeBtn = ((Button) view.findViewById(R.id.selectdevice_btn_close));
		Button rescanBtn = ((Button) view.findViewById(R.id.selectdevice_btn_rescan));
		bgBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		rescanBtn.setOnClickListener(this);
		deviceList = (ListView) view.findViewById(R.id.selectdevice_device_list);
		deviceListAdapter = new SelectDeviceAdapter(this);
		deviceList.setAdapter(deviceListAdapter);
		ipInput = (EditText) view.findViewById(R.id.input_ip_text);
		ipInput.setOnEditorActionListener(this);
		// Restores the loading or empty overlay that was showing before the view was recreated.
		if (showLoading)
		{
			showLoadingView(view, true);
		}
		if (showNoDevice)
		{
			showEmptyListView(view, true);
		}
		if (deviceListItem != null)
		{
			if (deviceListItem.size() > 0)
			{
				if (!scanning)
				{
					populateUI(deviceListItem);
				}
			}
			else
			{
				deviceListItem = null;
				scanDevice(view);
			}
		}
		else if (!scanning && !showNoDevice)
		{
			deviceListItem = null;
			scanDevice(view);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this object and its fields across configuration changes, which is what the state
		// checks in onCreateView depend on.
		this.setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("scannedIPList", (ArrayList<String>) scannedIPList);
		savedInstanceState.putBoolean("showLoading", showLoading);
		savedInstanceState.putBoolean("showNoDevice", showNoDevice);
		savedInstanceState.putBoolean("scaning", scanning);
	}

	@Override
	public void onDetach()
	{
		// Clears the overlay views; the device list is dropped only when the fragment is actually
		// being removed, so a plain detach keeps the results.
		linearLayout.removeAllViews();
		if (isRemoving())
		{
			deviceListItem = null;
		}
		super.onDetach();
		System.gc();
	}

	/**
	 * Records the flag first so onCreateView can restore it, then replaces the overlay content.
	 * With show false it only clears the overlay. Failures are logged and otherwise ignored.
	 */
	private void showLoadingView(View view, boolean show)
	{
		try
		{
			showLoading = show;
			if (linearLayout.getChildCount() > 0)
			{
				linearLayout.removeAllViews();
			}
			if (show)
			{
				ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.main_activity_view);
				View v = View.inflate(view.getContext(), R.layout.layout_toast_loading, viewGroup);
				linearLayout.addView(v);
			}
		}
		catch (Throwable e)
		{
			Log.e(this.getClass().getName(), "showLoadingView");
		}
	}

	/**
	 * Same pattern as showLoadingView, but the inflated layout has a text view whose links are
	 * made clickable through LinkMovementMethod.
	 */
	private void showEmptyListView(View view, boolean show)
	{
		try
		{
			showNoDevice = show;
			if (linearLayout.getChildCount() > 0)
			{
				linearLayout.removeAllViews();
			}
			if (show)
			{
				ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.main_activity_view);
				View v = View.inflate(view.getContext(), R.layout.layout_selectdevice_empty, viewGroup);
				TextView tv = (TextView) v.findViewById(R.id.selectdevice_goto_pch);
				tv.setBackgroundResource(android.R.drawable.list_selector_background);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				linearLayout.addView(v);
			}
		}
		catch (Throwable e)
		{
			Log.e(this.getClass().getName(), "showEmptyListView");
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// IME "Done" action
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			String ip = v.getText().toString();
			// A valid address starts the manual chain: firmware, then name, then board id. An
			// invalid one shows the connection-failure dialog.
			if (Util.validateIpAddress(ip))
			{
				((MainActivity) getActivity()).showLoadMoreToast(true, getView());
				// The IP travels in o[1] so onload can build the device from it.
				selectDeviceService.getFirmwareVersion("http://" + ip + ":8008/", new Object[]
				{ "getFirmwareVersion_insert", ip }, this);
			}
			else
			{
				promptMsg(1);
			}
		}
		// Returns false so the editor action is not consumed.
		return false;
	}

	private void scanDevice(View view)
	{
		scanning = true;
		String ip = Util.getLocalIpAddress(view.getContext());
		String ipPrefix = ip.substring(0, ip.lastIndexOf(".") + 1);
		DetectPortTask.execute(ipPrefix, this);
		// Hides any empty-list view and shows the loading overlay while the scan runs.
		showEmptyListView(view, false);
		showLoadingView(view, true);
	}

	private void onVerifyComplete()
	{
		// Clears saved app data before opening the home screen for the newly chosen device, then
		// removes this fragment from the back stack.
		App.app.clearAllSavedData();
		((MainActivity) getActivity()).hideSoftInputFromWindow();
		((MainActivity) getActivity()).startHomeFragment();
		getFragmentManager().popBackStack();
	}

	/**
	 * Option 0 shows the incompatible-firmware dialog and option 1 the connection-failure dialog;
	 * any other value only hides the loading toast.
	 */
	private void promptMsg(int option)
	{
		((MainActivity) getActivity()).showLoadMoreToast(false, getView());
		View view = getView();
		if (option == 0)
		{
			new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.device_firmware_not_compatible_title)
					.setMessage(R.string.device_firmware_not_compatible_msg).setPositiveButton(R.string.ok, null).show();
		}
		else if (option == 1)
		{
			new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning)
					.setMessage(R.string.error_connect_device_fail).setPositiveButton(R.string.ok, null).show();
		}
	}

	/**
	 * Hides the loading overlay and hands the list to the adapter; rescan calls this with null to
	 * clear the shown rows.
	 */
	private void populateUI(List<DeviceDTO> data)
	{
		showLoadingView(getView(), false);
		deviceListItem = data;
		deviceListAdapter = (SelectDeviceAdapter) deviceList.getAdapter();
		deviceListAdapter.setSources(data);
		deviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			switch (view.getId())
			{
				// No action is taken for this button.
				case R.id.selectdevice_btn_bg:
					
					break;
				case R.id.selectdevice_btn_close:
					((MainActivity) getActivity()).hideSoftInputFromWindow();
					((MainActivity) getActivity()).showLoadMoreToast(false, getView());
					getFragmentManager().popBackStack();
					break;
				case R.id.selectdevice_btn_rescan:
					// Ignored while a scan runs, so two scans never overlap.
					if (!scanning)
					{
						deviceListItem = null;
						populateUI(deviceListItem);
						scanDevice(this.getView());
					}
					break;
				default:
					// Each row's tag holds its index into deviceListItem.
					int index = ((Integer) view.getTag()).intValue();
					DeviceDTO dto = this.deviceListItem.get(index);
					String fw = dto.getFirmwareVersion();
					// Takes the seven characters at positions 16 to 22 of the firmware string; for
					// the two listed codes, characters 6 to 11 are parsed and a value below 121101
					// stops with dialog 0.
					String custCode = fw.substring(16, 23);
					// older firmware builds of these models are not compatible
					if (custCode.equals("POP-421") || custCode.equals("POP-420"))
					{
						String date = fw.substring(6, 12);
						if (Util.parseInt(date) < 121101)
						{
							promptMsg(0);
							return;
						}
					}
					// Stored globally before the request because the board-id reply reads this
					// object's IP and writes the board id into it.
					App.deviceDTO = dto;
					selectDeviceService.getBoardId("http://" + App.deviceDTO.getIp() + ":8008/", new Object[]
					{ "getBoardId" }, this);
			}
		}
		catch (Throwable tw)
		{
			Log.e(this.getClass().getName(), "onClick", tw);
		}
	}

	/**
	 * Dispatches on the tag in o[0]. The manual chain uses the "_insert" tags, the scan uses the
	 * plain tags, and both chains end with "getBoardId". Parsed return codes arrive as Double and
	 * 0 means success.
	 */
	@Override
	public void onload(String data, Object[] o, int httpStatus)
	{
		try
		{
			if (((String) o[0]).equals("getBoardId"))
			{
				if (!Util.isNullOrEmpty(data))
				{
					Object[] obj = selectDeviceService.parseGetBoardId(data);
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0)
					{
						String boardId = (String) obj[1];
						App.deviceDTO.setBoardId(boardId);
					}
				}
				// Verification completes even when the reply is empty or the code is non-zero; the
				// board id is then just left unset.
				onVerifyComplete();
			}
			else if (((String) o[0]).equals("getFirmwareVersion_insert"))
			{
				String ip = (String) o[1];
				if (!Util.isNullOrEmpty(data))
				{
					Object[] obj = selectDeviceService.parseGetFirmwareVersion(data);
					int returnValue = ((Double) obj[0]).intValue();
					String fw = (String) obj[1];
					// A null name rejects the firmware; otherwise it is a fallback name that a
					// later device-name reply can replace.
					String name = App.validateFirmwareVersion(fw);
					if (returnValue == 0 && name != null)
					{
						String custCode = fw.substring(16, 23);
						if (custCode.equals("POP-421") || custCode.equals("POP-420"))
						{
							String date = fw.substring(6, 12);
							if (Util.parseInt(date) < 121101)
							{
								promptMsg(0);
								return;
							}
						}
						App.deviceDTO = new DeviceDTO();
						App.deviceDTO.setIp(ip);
						App.deviceDTO.setFirmwareVersion(fw);
						App.deviceDTO.setDeviceName(name);
						selectDeviceService.getNMTDeviceName("http://" + ip + ":8008/", new Object[]
						{ "getNMTDeviceName_insert" }, this);
					}
					else
					{
						promptMsg(1);
					}
				}
				else
				{
					promptMsg(1);
				}
			}
			else if (((String) o[0]).equals("getNMTDeviceName_insert"))
			{
				if (!Util.isNullOrEmpty(data))
				{
					Object[] obj = selectDeviceService.parseGetNMTDeviceName(data);
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0)
					{
						App.deviceDTO.setDeviceName((String) obj[1]);
					}
				}
				((MainActivity) getActivity()).showLoadMoreToast(false, getView());
				selectDeviceService.getBoardId("http://" + App.deviceDTO.getIp() + ":8008/", new Object[]
				{ "getBoardId" }, this);
			}
			else if (((String) o[0]).equals("getFirmwareVersion"))
			{
				String ip = (String) o[1];
				if (!Util.isNullOrEmpty(data))
				{
					Object[] obj = selectDeviceService.parseGetFirmwareVersion(data);
					int returnValue = ((Double) obj[0]).intValue();
					String fw = (String) obj[1];
					String name = App.validateFirmwareVersion(fw);
					if (returnValue == 0 && name != null)
					{
						selectDeviceService.getNMTDeviceName("http://" + ip + ":8008/", new Object[]
						{ "getNMTDeviceName", ip, fw, name }, this);
					}
					else
					{
						scannedIPList.remove(ip);
					}
				}
				else
				{
					scannedIPList.remove(ip);
				}
				// Needed here as well as after the name step, because the last pending IP may fail
				// at this step. Example: with three IPs where two fail here, the scan ends in the
				// name branch once the third IP's name reply arrives.
				if (scannedIPList.size() == 0)
				{
					if (deviceListItem.size() == 0)
					{
						showEmptyListView(getView(), true);
					}
					else
					{
						populateUI(deviceListItem);
					}
					scanning = false;
				}
			}
			else if (((String) o[0]).equals("getNMTDeviceName"))
			{
				String ip = (String) o[1];
				// Removed first, so the IP leaves the pending list even if this reply is unusable.
				scannedIPList.remove(ip);
				String fw = (String) o[2];
				String name = null;
				if (!Util.isNullOrEmpty(data))
				{
					Object[] obj = selectDeviceService.parseGetNMTDeviceName(data);
					int returnValue = ((Double) obj[0]).intValue();
					if (returnValue == 0)
					{
						name = (String) obj[1];
					}
				}
				if (name == null)
				{
					// Falls back to the name derived from the firmware, passed along in o[3].
					name = (String) o[3];
				}
				DeviceDTO dto = new DeviceDTO();
				dto.setIp(ip);
				dto.setDeviceName(name);
				dto.setFirmwareVersion(fw);
				// Duplicates by IP are dropped.
				insertList(dto);
				if (scannedIPList.size() == 0)
				{
					if (deviceListItem.size() == 0)
					{
						showEmptyListView(getView(), true);
					}
					else
					{
						populateUI(deviceListItem);
					}
					scanning = false;
				}
			}
		}
		catch (Throwable tw)
		{
			Log.e(this.getClass().getName(), "onLoad_" + (String) o[0], tw);
			// An unreadable reply to a scan step counts as no reply, so its IP still leaves
			// scannedIPList and the scan can end.
			if (data != null && (((String) o[0]).equals("getFirmwareVersion") || ((String) o[0]).equals("getNMTDeviceName")))
			{
				// Retrying with null data takes the failure path. The data != null guard means
				// that retry cannot recurse again.
				onload(null, o, httpStatus);
			}
		}
	}

	/**
	 * Creates the list on first use and compares IPs linearly; if the IP is already present, the
	 * earlier entry is kept and the new one is dropped.
	 */
	private void insertList(DeviceDTO dto)
	{
		if (deviceListItem == null)
		{
			deviceListItem = new ArrayList<DeviceDTO>();
		}
		int len = deviceListItem.size();
		boolean exist = false;
		String ip = dto.getIp();
		for (int i = 0; i < len; i++)
		{
			if (deviceListItem.get(i).getIp().equals(ip))
			{
				exist = true;
				break;
			}
		}
		if (!exist)
		{
			deviceListItem.add(dto);
		}
	}

	@Override
	public void onDetectDone(List<String> result)
	{
		// The result list itself becomes the pending set and is shrunk by onload, so every
		// returned IP must get exactly one firmware reply.
		scannedIPList = result;
		int len = scannedIPList.size();
		if (len > 0)
		{
			// A fresh list, so devices from an earlier scan are not mixed in.
			deviceListItem = new ArrayList<DeviceDTO>();
			String ip;
			for (int i = 0; i < len; i++)
			{
				ip = scannedIPList.get(i);
				selectDeviceService.getFirmwareVersion("http://" + ip + ":8008/", new Object[]
				{ "getFirmwareVersion", ip }, this);
			}
		}
		else
		{
			// No candidates ends the scan at once with the empty view.
			showEmptyListView(getView(), true);
			scanning = false;
		}
	}
}
