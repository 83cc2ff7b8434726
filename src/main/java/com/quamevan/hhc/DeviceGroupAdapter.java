/*
 * Shows DeviceGroups as stacked scan_group sections in one container, each with its own
 * DeviceAdapter for the rows. rebuild discards all section views and inflates new ones. refresh
 * only updates a section's title count and rebinds its rows, so it reflects new groups only after
 * a rebuild. Collapse state is kept by group title in a set that outlives rebuilds, so a rebuilt
 * group with the same title comes back collapsed.
 */
package com.quamevan.hhc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceGroupAdapter {
    private final List<DeviceGroup> mGroupList;
    private final List<GroupViews> mGroupViews = new ArrayList<>();
    private final LinearLayout mContainer;
    private final DeviceAdapter.Listener mItemClickListener;
    /**
     * Keyed by title, so two groups with equal titles share one collapse state.
     */
    private final Set<String> mCollapsedTitles = new HashSet<>();

    public DeviceGroupAdapter(
            List<DeviceGroup> groups,
            LinearLayout container,
            DeviceAdapter.Listener listener) {
        super();
        mGroupList = groups;
        mContainer = container;
        mItemClickListener = listener;
        // Section views exist from construction on, so refresh can be called at once.
        rebuild();
    }

    public void notifyDataSetChanged() {
        rebuild();
    }

    public void notifyItemInserted(int groupIndex) {
        rebuild();
    }

    private void rebuild() {
        mContainer.removeAllViews();
        mGroupViews.clear();

        LayoutInflater inflater = LayoutInflater.from(mContainer.getContext());
        for (DeviceGroup group: mGroupList) {
            View view = inflater.inflate(R.layout.scan_group, mContainer, false);
            mContainer.addView(view);
            mGroupViews.add(new GroupViews(view, group));
        }
    }

    public void refresh() {
        for (int i = 0; i < mGroupList.size(); ++i) {
            refresh(i);
        }
    }

    public void refresh(int groupIndex) {
        // Checked against the built views, so a group added since the last rebuild is skipped
        // until notifyDataSetChanged runs.
        if ((groupIndex < 0) || (groupIndex >= mGroupViews.size())) {
            return;
        }

        DeviceGroup group = mGroupList.get(groupIndex);
        GroupViews views = mGroupViews.get(groupIndex);

        // Produces text such as "Nearby (3)" from the group's current device count.
        views.groupTitle.setText(String.format(
                "%s (%d)",
                group.getTitle(), group.getItemCount()));

        views.deviceAdapter.notifyDataSetChanged(views.itemsContainer);
    }

    public void refresh(int groupIndex, int deviceIndex) {
        refresh(groupIndex);
    }

    private class GroupViews {
        final TextView groupTitle;
        final ImageView collapseBtn;
        final LinearLayout itemsContainer;
        final DeviceAdapter deviceAdapter;

        GroupViews(View view, DeviceGroup group) {
            super();
            groupTitle = view.findViewById(R.id.group_title);
            collapseBtn = view.findViewById(R.id.collapse);
            itemsContainer = view.findViewById(R.id.layout_group_items);
            deviceAdapter = new DeviceAdapter(group.getDevices(), mItemClickListener);
            groupTitle.setText(String.format("%s (%d)", group.getTitle(), group.getItemCount()));
            deviceAdapter.notifyDataSetChanged(itemsContainer);

            boolean collapsed = mCollapsedTitles.contains(group.getTitle());
            itemsContainer.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            collapseBtn.setImageResource(collapsed ? R.drawable.ic_expand : R.drawable.ic_collapse);

            view.findViewById(R.id.layout_group_title).setOnClickListener(v -> {
                // True when the items are hidden now, meaning this click expands the section.
                boolean isExpanded = (itemsContainer.getVisibility() != View.VISIBLE);
                itemsContainer.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                collapseBtn.setImageResource(isExpanded ? R.drawable.ic_collapse : R.drawable.ic_expand);
                if (isExpanded) {
                    mCollapsedTitles.remove(group.getTitle());
                } else {
                    mCollapsedTitles.add(group.getTitle());
                }
            });
        }
    }
}
