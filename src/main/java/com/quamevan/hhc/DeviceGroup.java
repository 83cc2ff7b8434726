/*
 * Holds a titled device list that getDevices hands out as the same object, not a copy. Sorting,
 * clearing, removing or adding here therefore changes what a DeviceAdapter built on that list
 * binds next. The update flag is raised by empty and otherwise changes only through setUpdateFlag.
 */
package com.quamevan.hhc;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class DeviceGroup {
    public static final int SORT_BY_RSSI = 0;
    public static final int SORT_BY_NAME = 1;

    private boolean remoteAuthed = false;
    private boolean updateFlag;
    private final String mTitle;
    private final List<Device> mDevices;

    public DeviceGroup(String title, List<Device> devices) {
        mTitle = title;
        mDevices = devices;
    }

    public void empty() {
        mDevices.clear();
        updateFlag = true;
    }

    public boolean getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(boolean flag) {
        updateFlag = flag;
    }

    /**
     * RSSI mode sorts the strongest first, so -60 comes before -80. Every other mode value sorts
     * by name ascending, which needs non-null names.
     */
    public void sortBy(int mode) {
        Collections.sort(mDevices, (o1, o2) -> {
            if (mode == SORT_BY_RSSI) {
                return Integer.compare(o2.getRssi(), o1.getRssi());
            } else {
                return o1.getDeviceName().compareTo(o2.getDeviceName());
            }
        });
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Device> getDevices() {
        return mDevices;
    }

    public int getItemCount() {
        return mDevices.size();
    }

    /*----------------------------- devices operations -----------------------------*/

    public boolean removeIf(Predicate<? super Device> filter) {
        return mDevices.removeIf(filter);
    }

    public void addDevice(Device dev) {
        mDevices.add(dev);
    }
}
