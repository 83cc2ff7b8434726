/*
 * Feeds a list widget from a flat list of Row records, where each row is a section header, a
 * config item or a warning line. The caller builds the rows and passes them to setRows, which
 * replaces the whole list and refreshes the view. getItemViewType returns the row's type constant,
 * so the list reuses each kind of view only for rows of the same kind. Only item rows can be
 * clicked, and area2IndexOf maps a clicked position back to the row's Area2 index.
 */
package com.quamevan.hhc.nfc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quamevan.hhc.R;
import com.quamevan.hhc.nfc.model.ConfigItem;

import java.util.ArrayList;
import java.util.List;

public class SectionedConfigAdapter extends BaseAdapter {

    /**
     * These constants are also the view type ids, so they must stay within 0 to
     * getViewTypeCount()-1, which is 0 to 2; adding a kind means raising that count as well.
     */
    private static final int TYPE_HEADER  = 0;
    private static final int TYPE_ITEM    = 1;
    private static final int TYPE_WARNING = 2;

    /** 一个行描述 */
    public static final class Row {
        /**
         * A row is immutable, and fields that don't belong to its type hold null, -1 or false as
         * the factories below set them.
         */
        final int type;
        final String title, time;          // header
        final ConfigItem item;             // item
        final int area2Index;              // item 对应 Area2 的下标（无则 -1）
        final String warning;              // warning
        final boolean dirty;               // item 是否已修改（未写入）

        private Row(int type, String title, String time, ConfigItem item,
                    int area2Index, String warning, boolean dirty) {
            this.type = type; this.title = title; this.time = time;
            this.item = item; this.area2Index = area2Index;
            this.warning = warning; this.dirty = dirty;
        }
        public static Row header(String title, String time) {
            return new Row(TYPE_HEADER, title, time, null, -1, null, false);
        }
        /**
         * a2Index is stored as given; any negative value means the item has no Area2 slot.
         */
        public static Row item(ConfigItem it, int a2Index, boolean dirty) {
            return new Row(TYPE_ITEM, null, null, it, a2Index, null, dirty);
        }
        public static Row warning(String text) {
            return new Row(TYPE_WARNING, null, null, null, -1, text, false);
        }
    }

    private final Context context;
    private final List<Row> rows = new ArrayList<>();

    public SectionedConfigAdapter(Context context) { this.context = context; }

    /**
     * The caller's list is copied into the adapter's own list, so later changes to the caller's
     * list don't show until setRows is called again.
     */
    public void setRows(List<Row> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        notifyDataSetChanged();
    }

    /** 该行（若是配置项）对应 Area2 索引，否则 -1 */
    public int area2IndexOf(int position) {
        // position must be within 0 to getCount()-1, or the list lookup throws
        // IndexOutOfBoundsException.
        Row r = rows.get(position);
        // Non-item rows and item rows with a negative index both give -1, so the caller only has
        // to check one sentinel.
        return (r.type == TYPE_ITEM && r.area2Index >= 0) ? r.area2Index : -1;
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int position) { return rows.get(position); }
    /**
     * Ids are plain positions, so they change whenever setRows reorders the rows.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public int getViewTypeCount() { return 3; }
    /**
     * The list uses this type to pass getView a convertView built for the same type, which is what
     * makes the casts in getView hold.
     */
    @Override public int getItemViewType(int position) { return rows.get(position).type; }

    @Override
    public boolean isEnabled(int position) {
        // 仅业务项可点击，分节头/警告不可点
        return rows.get(position).type == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);

        if (row.type == TYPE_HEADER) {
            if (convertView == null) convertView = LayoutInflater.from(context)
                    .inflate(R.layout.nfc_item_section_header, parent, false);
            ((TextView) convertView.findViewById(R.id.nfc_sectionTitle)).setText(row.title);
            ((TextView) convertView.findViewById(R.id.nfc_sectionTime))
                    .setText(row.time == null ? "" : row.time);
            return convertView;
        }

        if (row.type == TYPE_WARNING) {
            // The warning layout's root view is itself the TextView, so a recycled view is cast
            // directly.
            TextView tv = (TextView) convertView;
            if (tv == null) tv = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.nfc_item_warning, parent, false);
            tv.setText(row.warning);
            return tv;
        }

        // ITEM
        ViewHolder h;
        // A new item view stores a ViewHolder in its tag, so reusing it later skips the
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nfc_item_config, parent, false);
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        ConfigItem item = row.item;
        h.label.setText(item.label);

        String valueText = item.valueText;
        // For example, valueText "12" with unit "mA" becomes "12 mA", and a writable item then
        // becomes "12 mA  ✎".
        if (item.def != null && item.def.unitString != null && !item.def.unitString.isEmpty()) {
            valueText += " " + item.def.unitString;
        }
        // 可编辑项补一个"可改"暗示(笔)
        if (item.writable) valueText += "  ✎";

        // Every attribute is set on every call, because a recycled view still carries the text,
        // colours and highlight of the row it last showed.
        h.value.setText(valueText);
        // 未写入的修改：显示高亮
        h.editHighlight.setVisibility(row.dirty ? View.VISIBLE : View.GONE);
        // 可编辑项：标签用主文字色、值用次文字色；只读项相反
        h.value.setTextColor(item.writable
                ? ContextCompat.getColor(context, R.color.text_secondary)
                : ContextCompat.getColor(context, R.color.text_primary));
        h.label.setTextColor(item.writable
                ? ContextCompat.getColor(context, R.color.text_primary)
                : ContextCompat.getColor(context, R.color.text_secondary));
        return convertView;
    }

    /**
     * Caches the three child views of an item layout, looked up once per inflated view.
     */
    private static class ViewHolder {
        final TextView label, value;
        final View editHighlight;
        ViewHolder(View v) {
            label = v.findViewById(R.id.nfc_configLabel);
            value = v.findViewById(R.id.nfc_configValue);
            editHighlight = v.findViewById(R.id.nfc_editHighlight);
        }
    }
}
