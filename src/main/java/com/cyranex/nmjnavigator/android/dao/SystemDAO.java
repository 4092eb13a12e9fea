/*
 * Sends system requests to a device through LoadURLTask, covering both queries about the device
 * and commands such as a key press. Callers share one lazily created instance.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

public final class SystemDAO {
    private static SystemDAO instance = null;

    private SystemDAO() {
        // disable
    }

    public static SystemDAO getInstance() {
        if (instance == null) {
            instance = new SystemDAO();
        }
        return instance;
    }

    /**
     * Takes a raw host string instead of a DeviceDTO, so it needs only a host. It passes 5000 and
     * 10000 as the extra integer arguments of the longer LoadURLTask.execute overload. getBoardId
     * and getNMTDeviceName follow the same pattern.
     */
    public void getFirmwareVersion(String host, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        LoadURLTask.execute(host + "system?arg0=get_firmware_version", tag, callback, 5000, 10000);
    }

    public void getBoardId(String host, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        LoadURLTask.execute(host + "system?arg0=get_board_id", tag, callback, 5000, 10000);
    }

    public void getNMTDeviceName(String host, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        LoadURLTask.execute(host + "system?arg0=get_nmt_device_name", tag, callback, 5000, 10000);
    }

    /**
     * The key name is encoded into arg1, and nothing here checks which keys the device accepts.
     */
    public void sendKey(DeviceDTO device, String key, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "system?arg0=send_key"
                + "&arg1=" + Util.urlEncode(key);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Every argument is a fixed literal, so each call sends the same request.
     */
    public void launchJukeboxManager(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost() + "system?arg0=load_phf&arg1=library&arg2=standalone";

        LoadURLTask.execute(url, tag, callback);
    }

    public void setInfo(DeviceDTO device, String info, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "system?arg0=set_info"
                + "&arg1=" + Util.urlEncode(info);

        LoadURLTask.execute(url, tag, callback);
    }
}
