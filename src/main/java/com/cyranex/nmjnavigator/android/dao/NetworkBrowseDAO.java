/*
 * Builds network_browse requests for a path on a network share and sends the share credentials as
 * query parameters. Each request is passed to LoadURLTask through one lazily created shared
 * instance.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

public final class NetworkBrowseDAO {
    private static NetworkBrowseDAO instance = null;

    private NetworkBrowseDAO() {
        // disable
    }

    public static NetworkBrowseDAO getInstance() {
        if (instance == null) {
            instance = new NetworkBrowseDAO();
        }
        return instance;
    }

    /**
     * Whatever the method name says, arg0 asks the device to authenticate the resource rather than
     * list it. Path, username and password are each encoded into arg1 to arg3.
     */
    public void listNetworkSharedFolder(DeviceDTO device, String path, String username,
                                        String password, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...network_browse?arg0=authenticate_network_resource&arg1=smb%3A%2F%2F192.168.1.201%2FPlayer&arg2=&arg3=
        String url = device.getHost()
                + "network_browse?arg0=authenticate_network_resource"
                + "&arg1=" + Util.urlEncode(path)
                + "&arg2=" + Util.urlEncode(username)
                + "&arg3=" + Util.urlEncode(password);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Uses the same argument layout as listNetworkSharedFolder and differs only in the arg0
     * operation. The same path and credentials can therefore be passed to both methods.
     */
    public void listNetworkResource(DeviceDTO device, String path, String username,
                                    String password, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...network_browse?arg0=list_network_resource&arg1=smb%3A%2F%2F192.168.1.201%2FPlayer&arg2=&arg3=
        String url = device.getHost()
                + "network_browse?arg0=list_network_resource"
                + "&arg1=" + Util.urlEncode(path)
                + "&arg2=" + Util.urlEncode(username)
                + "&arg3=" + Util.urlEncode(password);

        LoadURLTask.execute(url, tag, callback);
    }

}
