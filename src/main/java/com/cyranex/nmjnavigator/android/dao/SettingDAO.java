/*
 * Builds the player's shared-folder listing request as a URL and passes it, with the caller's tag
 * and callback, to LoadURLTask; the one lazily made instance keeps no state of its own.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;

public final class SettingDAO {
    private static SettingDAO instance = null;

    private SettingDAO() {
        // disable
    }

    public static SettingDAO getInstance() {
        if (instance == null) {
            instance = new SettingDAO();
        }
        return instance;
    }

    public void listNetworkSharedFolder(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...setting?arg0=list_network_shared_folder
        String url = device.getHost()
                + "setting?arg0=list_network_shared_folder";

        LoadURLTask.execute(url, tag, callback);
    }

}
