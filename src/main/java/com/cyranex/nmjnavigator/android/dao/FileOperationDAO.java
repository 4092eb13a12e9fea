/*
 * Builds a file_operation request that lists a storage folder on a device and passes it to
 * LoadURLTask; callers share one lazily created instance.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

public final class FileOperationDAO {
    private static FileOperationDAO instance = null;

    private FileOperationDAO() {
        // disable
    }

    public static FileOperationDAO getInstance() {
        if (instance == null) {
            instance = new FileOperationDAO();
        }
        return instance;
    }

    /**
     * Only path, paging, filter and isLocal change from call to call, while arg4 to arg6, arg8 and
     * arg9 are fixed literals. The host is joined to the operation with no separator in between,
     * so it must already end in one. For offset 20 and quantity 10 the query carries
     * arg2=20&arg3=10.
     */
    public void listUserStorageFile(DeviceDTO device, String path, int offset, int quantity, String filter, String isLocal,
                                    Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...file_operation?arg0=list_user_storage_file&arg1=root%2FMy%20Music&arg2=0&arg3=100&arg4=true&arg5=true&arg6=true&arg7=music&arg8=name_asc&arg9=false&arg10=false
        String url = device.getHost()
                + "file_operation?arg0=list_user_storage_file"
                + "&arg1=" + Util.urlEncode(path)
                + "&arg2=" + offset
                + "&arg3=" + quantity
                + "&arg4=true"
                + "&arg5=true"
                + "&arg6=true"
                + "&arg7=" + Util.urlEncode(filter)
                + "&arg8=name_asc"
                + "&arg9=false"
                + "&arg10=" + Util.urlEncode(isLocal);

        LoadURLTask.execute(url, tag, callback);
    }

}
