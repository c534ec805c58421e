/*
 * Keeps one cached ink device client and hands it back while it is undisposed and was built for
 * the same device address; otherwise it disposes the live client and creates a new one through
 * InkDeviceFactory.
 */
package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.cdl.InkDevice
import com.renreria.cdl.InkDeviceFactory
import com.renreria.cdl.InkDeviceInfo
import com.renreria.mate.util.WLog

object MateInkDeviceFactory {

    private val log = WLog(this, true);
    /**
     * The client and the info it was built from are read and replaced together under the lock on
     * createClient.
     */
    private var inkDevice: InkDevice? = null
    private var inkDeviceInfo: InkDeviceInfo? = null;

    @Synchronized
    fun createClient(
            context: Context,
            info: InkDeviceInfo
    ): InkDevice {
        log.i("createClient isDisposed: ${inkDevice?.isDisposed} | isSameDevice: ${inkDeviceInfo?.address == info.address}");
        if (inkDevice != null && !inkDevice!!.isDisposed && info.address == inkDeviceInfo?.address) {
            return if(inkDevice!= null) inkDevice!!
            else {
                inkDevice = InkDeviceFactory.createClient(context, info);
                return inkDevice!!
            }
        } else {
            if (inkDevice != null && !inkDevice!!.isDisposed) {
                inkDevice?.dispose()
            }
            inkDeviceInfo = info;
            inkDevice = InkDeviceFactory.createClient(context, info);
            return inkDevice!!
        }
    }
}
