/*
 * Fills a LinearLayout with one scan_entry row per Device, without a RecyclerView, using a device
 * list it shares with its creator. notifyDataSetChanged keeps the existing rows when their count
 * matches the list and inflates fresh rows otherwise. It then binds every row by position through
 * bindRow, which reads the row's ItemViewHolder from its tag, so the parent must hold only rows
 * made here. Signal strength picks one of five icons through getQualityLevel, and a row click
 * hands the action text view and the device to the Listener.
 */
package com.quamevan.hhc;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class DeviceAdapter {

    /**
     * The View passed in is the row's action text view, not the row itself.
     */
    public interface Listener {
        void onClickItem(View v, Device d);
    }

    private static final String LOCK_SYMBOL = "🔒";
    /**
     * Indexed by getQualityLevel, whose result of 0 to 4 matches these five entries in order.
     */
    private final int[] sigIcons = {
            R.drawable.ic_sig_none,
            R.drawable.ic_sig_weak,
            R.drawable.ic_sig_low,
            R.drawable.ic_sig_medium,
            R.drawable.ic_sig_good
    };

    private final List<Device> mDeviceList;
    private final Listener mClickListener;

    public DeviceAdapter(List<Device> list, Listener listener) {
        this.mDeviceList = list;
        this.mClickListener = listener;
    }

    /**
     * Looks up a row's child views once, at inflation, and is stored as the row's tag so rebinding
     * repeats no findViewById calls.
     */
    private static class ItemViewHolder {
        TextView textTitle;
        TextView textRssi;
        ImageView iconLeft;
        ImageView iconSig;
        TextView textGo;
        View divider;
        TextView textUpgradeTip;
        TextView textPv;
        TextView textSv;
        TextView textUpdateTime;

        ItemViewHolder(View v) {
            textTitle = v.findViewById(R.id.text_device_title);
            textRssi = v.findViewById(R.id.text_device_rssi);
            iconLeft = v.findViewById(R.id.icon_left);
            iconSig = v.findViewById(R.id.icon_sig);
            textGo = v.findViewById(R.id.text_device_go);
            divider = v.findViewById(R.id.view_device_divider);
            textUpgradeTip = v.findViewById(R.id.text_upgrade_tip);
            textPv = v.findViewById(R.id.text_device_pv);
            textSv = v.findViewById(R.id.text_device_sv);
            textUpdateTime = v.findViewById(R.id.text_update_time);
        }
    }

    public void notifyDataSetChanged(LinearLayout parent) {
        // With an equal count the old rows are rebound in place, so a reordered or edited list
        // still shows correctly.
        if (parent.getChildCount() != mDeviceList.size()) {
            // Need to rebuild all
            parent.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (int i = 0; i < mDeviceList.size(); ++i) {
                View v = inflater.inflate(R.layout.scan_entry, parent, false);
                v.setTag(new ItemViewHolder(v));
                parent.addView(v);
            }
        }
        for (int i = 0; i < mDeviceList.size(); ++i) {
            View view = parent.getChildAt(i);
            bindRow(view, i);
        }
    }

    private void bindRow(View v, int position) {
        ItemViewHolder vh = (ItemViewHolder) v.getTag();
        Device d = mDeviceList.get(position);

        String name = d.getDeviceName();
        vh.textTitle.setText(name);

        int rssi = d.rssi;
        // An RSSI of 0 counts as no reading: the signal text and icon are hidden and the row shows
        // the untinted enter action whatever the locked flag holds.
        if (rssi == 0) {
            vh.textRssi.setText("");
            vh.iconSig.setVisibility(View.GONE);
            vh.textGo.setText(R.string.enter_device);
            vh.textGo.setTextColor(ContextCompat.getColor(v.getContext(), R.color.text_secondary));
            vh.iconLeft.setColorFilter(null);
        } else {
            String rssiStr = rssi + " dBm";
            vh.textRssi.setText(rssiStr);
            vh.iconSig.setVisibility(View.VISIBLE);

            // For example, -80 dBm fails the -65 and -75 tests and passes -85, giving level 2 and
            // ic_sig_low.
            int level = getQualityLevel(rssi);
            if (d.locked) {
                int grayColor = ContextCompat.getColor(v.getContext(), android.R.color.darker_gray);

                vh.textGo.setText(LOCK_SYMBOL);
                vh.textGo.setTextColor(grayColor);

                // Each branch sets or clears the filter because rows are reused and would
                // otherwise keep a previous device's gray tint.
                vh.iconLeft.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                vh.iconSig.setImageResource(sigIcons[level]);

            } else {
                int color = ContextCompat.getColor(v.getContext(), R.color.text_secondary);

                vh.textGo.setText(R.string.enter_device);
                vh.textGo.setTextColor(color);

                vh.iconLeft.setColorFilter(null);
                vh.iconSig.setImageResource(sigIcons[level]);
            }
        }

        int resId = getIconResId(d.deviceType);
        vh.iconLeft.setImageResource(resId);

        // The device is looked up again when tapped, so the click reports whatever sits at this
        // position then.
        v.setOnClickListener(view -> mClickListener.onClickItem(vh.textGo, mDeviceList.get(position)));

        if (position == mDeviceList.size() - 1) {
            vh.divider.setVisibility(View.GONE);
        } else {
            vh.divider.setVisibility(View.VISIBLE);
        }

        vh.textUpdateTime.setText(d.getTs());

        if (d.needUpgrade) {
            vh.textUpgradeTip.setVisibility(View.VISIBLE);
            vh.textUpgradeTip.setText(d.upgradeTips);
        } else {
            vh.textUpgradeTip.setVisibility(View.GONE);
        }

        // A null or empty name hides the line; otherwise it reads like "Pressure: 1.2", and a null
        // value prints as "null".
        if (d.pvName == null || d.pvName.isEmpty()) {
            vh.textPv.setVisibility(View.GONE);
        } else {
            vh.textPv.setVisibility(View.VISIBLE);
            vh.textPv.setText(String.format("%s: %s", d.pvName, d.pvValue));
        }

        if (d.svName == null || d.svName.isEmpty()) {
            vh.textSv.setVisibility(View.GONE);
        } else {
            vh.textSv.setVisibility(View.VISIBLE);
            vh.textSv.setText(String.format("%s: %s", d.svName, d.svValue));
        }
    }

    /**
     * Types not listed here, null included, fall back to the BLE_XMTR icon.
     */
    private int getIconResId(Device.DeviceType deviceType) {
        if (deviceType == Device.DeviceType.BLE_MODEM) {
            return R.drawable.ic_395;
        } else if (deviceType == Device.DeviceType.BLE_XMTR) {
            return R.drawable.ic_xmtr;
        } else if (deviceType == Device.DeviceType.BLE_XMTR_WIRELESS) {
            return R.drawable.ic_4g_xmtr;
        } else if (deviceType == Device.DeviceType.USB_MODEM) {
            return R.drawable.ic_195;
        } else if (deviceType == Device.DeviceType.REMOTE_XMTR) {
            return R.drawable.ic_cloud_device3;
        }
        return R.drawable.ic_xmtr;
    }

    /**
     * Below -65 the bands are 10 dB wide: -65 and above gives 4, -75 to -66 gives 3, -85 to -76
     * gives 2, -95 to -86 gives 1, and anything under -95 gives 0.
     */
    private static int getQualityLevel(int rssi) {
        if (rssi >= -65) {
            return 4;
        } else if (rssi >= -75 && rssi < -65) {
            return 3;
        } else if (rssi >= -85 && rssi < -75) {
            return 2;
        } else if (rssi >= -95 && rssi < -85) {
            return 1;
        } else {
            return 0;
        }
    }
}
