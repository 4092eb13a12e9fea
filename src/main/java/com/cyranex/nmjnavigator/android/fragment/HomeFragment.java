/*
 * Home screen that shows the current device and the entry buttons. On first launch with a saved
 * device IP, it checks the device in a chain of three requests: firmware version, board id and
 * database path. Each result is compared with the value saved in App.deviceDTO, and a match sends
 * the next request. Only when all three match does onCheckingCompleted(true) reopen the last menu.
 * A mismatch, an error status or any exception calls onCheckingCompleted(false), which wipes saved
 * data and opens device selection.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.service.InitDeviceService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.UI;

public class HomeFragment extends Fragment implements LoadURLTask.LoadURLCallback, View.OnClickListener{
	/**
	 * Assigned only in the first-launch branch of onCreateView. onload uses it, which works
	 * because replies arrive only for requests sent after that assignment.
	 */
	private InitDeviceService initDeviceService = null;
	/**
	 * Kept as a field so that onDeviceSelected and onCheckingCompleted can update the title after
	 * onCreateView.
	 */
	private TextView homeTitleText = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.layout_home, container, false);
		
		homeTitleText = (TextView)view.findViewById(R.id.home_title_text);
		((TextView)view.findViewById(R.id.home_version_text)).setText(App.appVersionName+" "+getString(R.string.screen_size));
		
		view.findViewById(R.id.home_btn_select_device).setOnClickListener(this);
		view.findViewById(R.id.home_btn_local_media).setOnClickListener(this);
		view.findViewById(R.id.home_btn_network_media).setOnClickListener(this);	
		
		if(App.deviceDTO != null && App.deviceDTO.getIp() != null && App.deviceDTO.getIp().length() > 0){															
			homeTitleText.setText(App.deviceDTO.getDeviceName()+" ("+App.deviceDTO.getIp()+")");	
			
			// The flag is cleared before the check starts, so later view creations skip the device
			// check.
			if(App.isFirstLaunch){
				App.isFirstLaunch = false;
				((MainActivity)getActivity()).showLoadMoreToast(true, view);
				initDeviceService = InitDeviceService.getInstance();
				initDeviceService.getFirmwareVersion(App.deviceDTO, null, new Object[]{"getFirmwareVersion"}, this);
			}
		}else{
			// With no saved device on first launch, saved data is wiped and device selection opens
			// straight away.
			if(App.isFirstLaunch){
				App.isFirstLaunch = false;				
				((MainActivity)getActivity()).showLoadMoreToast(false, getView());
				homeTitleText.setText("");
				App.deviceDTO = new DeviceDTO();
				App.app.clearAllSavedData();
				UI.replaceFragment(getFragmentManager(), R.id.main_depth_2, new SelectDeviceFragment(), true);				
			}
		}				

		return view;
	}
	
	@Override
    public void onDetach() {
		
		super.onDetach();
		System.gc();
		
	}
	
	/**
	 * Updates the title only when an IP is set. It needs onCreateView to have run, since
	 * homeTitleText is assigned there.
	 */
	public void onDeviceSelected() {
		
		if (App.deviceDTO != null && App.deviceDTO.getIp() != null
				&& App.deviceDTO.getIp().length() > 0) {
			
			homeTitleText.setText(App.deviceDTO.getDeviceName() + " ("
					+ App.deviceDTO.getIp() + ")");
			
		}
		
	}
	
	public void onCheckingCompleted(boolean success){
		try{
			// Success reopens the last parent and selected menu. Failure resets the device and
			// sends the user to device selection.
			if(success){
				((MainActivity)getActivity()).autoRelaunchMenu(App.parentMenu, App.selectedMenu, true);
			}else{
				((MainActivity)getActivity()).showLoadMoreToast(false, null);
				homeTitleText.setText("");
				App.deviceDTO = new DeviceDTO();
				App.app.clearAllSavedData();
				UI.replaceFragment(getFragmentManager(), R.id.main_depth_2, new SelectDeviceFragment(), true);
			}	
		}catch(Throwable tw){
			Log.e(getClass().getName(),"onCheckingCompleted",tw);
		}
	}
	
	@Override
	public void onload(String data, Object[] params, int httpStatus) {		
		try{
			if((String)params[0] == "getFirmwareVersion"){
				Object[] obj = initDeviceService.parseGetFirmwareVersion(data);
				
				// obj[0] is the status as a Double, and 0 means the request succeeded.
				int returnValue = ((Double)obj[0]).intValue();
				
				if(returnValue == 0 ){
					String fw = (String)obj[1];
					
					// Any difference from the saved firmware version ends the check as failed.
					if(fw.equals(App.deviceDTO.getFirmwareVersion())){
						((MainActivity)getActivity()).showLoadMoreToast(true, getView());
						initDeviceService.getBoardId(App.deviceDTO, null, new Object[]{"getBoardId"}, this);
						
					}else{
						onCheckingCompleted(false);
					}						
				}else{
					onCheckingCompleted(false);
				}
			}else if((String)params[0] == "getBoardId"){
				Object[] obj = initDeviceService.parseGetBoardId(data);
				
				int returnValue = ((Double)obj[0]).intValue();
				
				if(returnValue == 0 ){
					String boardId = (String)obj[1];
					
					// The board id must also match the saved one before the database is checked.
					if(boardId.equals(App.deviceDTO.getBoardId())){
						((MainActivity)getActivity()).showLoadMoreToast(true, getView());
						initDeviceService.checkDatabase(App.deviceDTO,App.deviceDTO.getStoragePath(), new Object[]{"checkDatabase"}, this);
						
					}else{
						onCheckingCompleted(false);
					}					
				}else{
					onCheckingCompleted(false);
				}
			}else if((String)params[0] == "checkDatabase"){
				Object[] obj = initDeviceService.parseCheckDatabase(data);
				int returnValue = ((Double)obj[0]).intValue();
				
				if(returnValue == 0 ){
					String dbPath = (String)obj[1];
					
					// Only a database path equal to the saved one completes the check
					// successfully.
					if(dbPath.equals(App.deviceDTO.getDbPath())){
						((MainActivity)getActivity()).showLoadMoreToast(false, getView());
						onCheckingCompleted(true);
						
					}else{
						onCheckingCompleted(false);
					}	
				}else{
					onCheckingCompleted(false);
				}
			}
		}catch(Throwable e){
			// Parse or cast failures, such as a null body, count as a failed check.
			onCheckingCompleted(false);
		}


	}
	
	@Override
	public void onClick(View view) {
		try{
			switch (view.getId()){
				case R.id.home_btn_select_device:{
					UI.replaceFragment(getFragmentManager(), R.id.main_depth_2, new SelectDeviceFragment(), true);
					break;
				}
				case R.id.home_btn_local_media:
				case R.id.home_btn_network_media:{
					// Both media buttons work only when a device IP is set; otherwise the tap does
					// nothing. The chosen source type and a cleared source list are set before
					// source selection opens.
					if(App.deviceDTO != null && App.deviceDTO.getIp() != null && App.deviceDTO.getIp().length() > 0){
						
						if(view.getId() == R.id.home_btn_local_media){
							App.sourceIsNetwork = false;
						}else{
							App.sourceIsNetwork = true;
						}
						
						App.sources = null;
						App.selectedSource = null;
						UI.replaceFragment(getFragmentManager(), R.id.main_depth_1, new SelectSourceFragment(), true);
					}
				}
			}			
		}catch(Throwable tw){
			Log.e(getClass().getName(),"onClick",tw);
		}
	}
}
