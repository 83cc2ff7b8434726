/*
 * Binds a list of menu entries to the rows of a list view. Each row is inflated once and its child
 * views are cached in a ViewHolder. On every bind the row is reset to default styling, then
 * restyled by a binder chosen from the entry's type. The entry list is the caller's own list
 * object. update refills it in place from HhcNative and triggers a redraw, and setRunningMethod
 * marks one method entry whose row gets the highlight background. The binders share getHelp for
 * the help line and applyDynamicIcon for the trend icon.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.Arrays;

public class DdMenuAdapter extends BaseAdapter {
  private static final String TAG = "DdMenuAdapter";

  private final LayoutInflater mInflater;
  /**
   * This is the same list object the caller passed in, so the refill done by update is visible
   * through the caller's reference, and the caller's changes show up here.
   */
  private final ArrayList<DdMenuItem> mDdMenuList;
  private final Context context;

  // 正在执行方法的 id，-1 表示无
  private int runningMethodId = -1;

  // 诊断用：把 update 耗时打点到 logcat
  private final Handler mDiagH = new Handler(Looper.getMainLooper());

  public DdMenuAdapter(ArrayList<DdMenuItem> menu, Context context) {
    mInflater = LayoutInflater.from(context);
    mDdMenuList = menu;
    this.context = context;
  }

  public void refresh() {
    notifyDataSetChanged();
  }

  // 设置正在执行的方法并刷新背景色
  public void setRunningMethod(int id) {
    if (runningMethodId == id) return; // 相同 id 不再重复 notify
    runningMethodId = id;
    notifyDataSetChanged();
  }

  // update menu list
  public void update() {
    long t0 = System.currentTimeMillis();
    updateMenuList();
    long t1 = System.currentTimeMillis();
    notifyDataSetChanged();
    // Posted to the main looper, so the runnable runs only after the current message finishes, and
    // t2 - t1 measures how long it waited. A line is logged only when either span exceeds 50 ms: a
    // 20 ms fetch followed by a 70 ms wait logs, while 20 ms and 30 ms does not.
    mDiagH.post(() -> {
      long t2 = System.currentTimeMillis();
      if ((t1 - t0) > 50 || (t2 - t1) > 50) {
        // t1-t0=取列表耗时, t2-t1=排队到这帧
        V6Log.i(TAG, "[H-38] 取列表=" + (t1 - t0) + "ms 重绘帧=" + (t2 - t1) + "ms");
      }
    });
  }

  private void updateMenuList() {
    // Clears before adding, so the list mirrors exactly the array HhcNative returns. An empty
    // array leaves an empty list, and getCount then returns 0.
    mDdMenuList.clear();
    mDdMenuList.addAll(Arrays.asList(HhcNative.getMenuItems()));
  }

  @Override
  public int getCount() {
    return mDdMenuList.size();
  }

  @Override
  public DdMenuItem getItem(int position) {
    return mDdMenuList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id does not follow its entry when update reorders or
    // resizes the list.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // Only a freshly inflated view gets a new ViewHolder; a recycled view reuses the holder stored
    // in its tag.
    if (view == null) {
      view = mInflater.inflate(R.layout.dd_menu_item, null);
      ViewHolder holder = new ViewHolder();
      holder.icon = view.findViewById(R.id.image_menu_item);
      holder.label = view.findViewById(R.id.text_label);
      holder.value = view.findViewById(R.id.text_value);
      holder.help = view.findViewById(R.id.text_help);
      holder.trend = view.findViewById(R.id.image_var_trend);
      view.setTag(holder);
    }
    // initialize item view
    final ViewHolder holder = (ViewHolder) view.getTag();
    // Must run before the type branches. Recycled rows keep the colours, visibility, background
    // and drawables of the entry they showed before, and each branch changes only what differs
    // from these defaults.
    initView(position, view, holder);

    if (mDdMenuList.get(position).type == MitObjectType.MENU) {
      getMitMenu(position, holder);
    } else if (mDdMenuList.get(position).type == MitObjectType.GRID_ROW) {
      getMitGridRow(position, holder);
    } else if (mDdMenuList.get(position).type == MitObjectType.VAR) {
      getMitVar(position, view, holder);
    } else if (mDdMenuList.get(position).type == MitObjectType.METHOD) {
      // The highlight is applied after the binder so it overrides the background set by initView,
      // and only when runningMethodId equals this entry's id.
      getMitMethod(position, holder);
      // 正在执行的方法：高亮背景
      if (mDdMenuList.get(position).id == runningMethodId)
        view.setBackgroundResource(R.color.menu_var_changed);
    } else if (mDdMenuList.get(position).type == MitObjectType.BITVALUE) {
      getMitBitValue(position, holder);
    } else if (mDdMenuList.get(position).type == MitObjectType.LOCAL_VAR) {
      getLocalVar(position, holder);
    } else {
      // Unknown types show only the label, because initView has already hidden the value, help and
      // trend views.
      holder.icon.setVisibility(View.GONE);
    }

    return view;
  }

  private void setIconColor(ImageView icon, int color) {
    icon.setImageTintList(ColorStateList.valueOf(color));
  }

  private void initView(int position, View view, ViewHolder holder) {

    view.setBackgroundResource(R.color.menu_background);
    // Show icon view by default
    holder.icon.setVisibility(View.VISIBLE);
    holder.icon.setAlpha(1f);
    setIconColor(holder.icon, ContextCompat.getColor(context, R.color.brand_500));
    holder.label.setText(mDdMenuList.get(position).label);

    holder.label.setTextColor(ContextCompat.getColor(context, R.color.menu_name));
    holder.value.setTextColor(ContextCompat.getColor(context, R.color.menu_value));
    holder.help.setTextColor(ContextCompat.getColor(context, R.color.menu_help));
    
    holder.label.setCompoundDrawables(null, null, null, null);
    holder.value.setCompoundDrawables(null, null, null, null);
    holder.value.setVisibility(View.GONE);
    holder.help.setVisibility(View.GONE);
    holder.trend.setVisibility(View.GONE);
  }

  private void getMitBitValue(int position, ViewHolder holder) {
    DdMenuItem item = mDdMenuList.get(position);
    // A bit reads as on only when the item is inited and its value is exactly "1". An
    // uninitialised bit shows the off icon at 35% opacity with "..." in the value column.
    boolean isOn = item.inited && "1".equals(item.value);
    holder.icon.setImageResource(isOn ? R.drawable.ic_bit_on : R.drawable.ic_bit_off);
    holder.icon.setAlpha(item.inited ? 1f : 0.35f);
    // Only state 1 keeps the brand tint. State 2 gets the read-only icon colour but, unlike state
    // 0, keeps normal label and help colours.
    boolean isWritable = item.writableState == 1;
    setIconColor(holder.icon, ContextCompat.getColor(context, isWritable ? R.color.brand_500 : R.color.menu_icon_read_only));
    if (item.inited) {
      holder.value.setVisibility(View.GONE);
    } else {
      holder.value.setText("...");
      holder.value.setVisibility(View.VISIBLE);
    }
    if (item.writableState == 0) {
      holder.label.setTextColor(ContextCompat.getColor(context, R.color.menu_read_only));
      holder.help.setTextColor(ContextCompat.getColor(context, R.color.menu_read_only));
    }
    holder.icon.setContentDescription(item.inited ? item.value : "...");
    applyDynamicIcon(holder, item);
    getHelp(position, holder);
  }

  private void applyDynamicIcon(ViewHolder holder, DdMenuItem item) {
    // Trend visibility is set on every call, so a recycled row that showed the dynamic icon loses
    // it when rebound to a non-dynamic item.
    if (item == null || !item.dynamic) {
      holder.trend.setVisibility(View.GONE);
      return;
    }
    holder.trend.setImageResource(R.drawable.ic_var_dynamic);
    holder.trend.setContentDescription(context.getString(R.string.var_dynamic_desc));
    holder.trend.setVisibility(View.VISIBLE);
  }

  private void getHelp(int position, ViewHolder holder) {
    String help = mDdMenuList.get(position).help;
    if (help == null || help.isEmpty()) {
      holder.help.setVisibility(View.GONE);
    } else {
      holder.help.setText(help);
      holder.help.setVisibility(View.VISIBLE);
    }
  }

  private void getMitMethod(int position, ViewHolder holder) {
    holder.icon.setImageResource(R.drawable.ic_tool);
    holder.value.setText(mDdMenuList.get(position).value);
    holder.value.setVisibility(View.VISIBLE);
    getHelp(position, holder);
  }

  private void getMitVar(int position, View view, ViewHolder holder) {
    if (mDdMenuList.get(position).writableState == 1) {
      holder.icon.setImageResource(R.drawable.ic_edit);
    } else if (mDdMenuList.get(position).writableState == 2) {
      // 仍可编辑，图标降为只读色
      holder.icon.setImageResource(R.drawable.ic_edit);
      setIconColor(holder.icon, ContextCompat.getColor(context, R.color.menu_icon_read_only));
    } else {
      holder.icon.setImageResource(R.drawable.ic_forbid);
      holder.label.setTextColor(ContextCompat.getColor(context, R.color.menu_read_only));
      holder.value.setTextColor(ContextCompat.getColor(context, R.color.menu_read_only));
      holder.help.setTextColor(ContextCompat.getColor(context, R.color.menu_read_only));
    }

    // 已编辑的变量保持编辑背景：先看本地 edited，再问 HhcNative
    DdMenuItem var = mDdMenuList.get(position);
    // Short-circuits, so HhcNative.isVarEdited is asked only when the local edited flag is false.
    // Either branch overwrites the background set by initView.
    if (var.edited || HhcNative.isVarEdited(var.id))
      view.setBackgroundResource(R.color.menu_var_changed);
    else
      view.setBackgroundResource(R.color.menu_background);

    // Offline, the value is hidden entirely. Online, "..." shows until the item is inited; after
    // that, value and unit are joined, so "12.5" with unit "mA" shows "12.5 mA", and a null or
    // empty unit shows just "12.5".
    if (!HhcNative.isOnlineMode()) {
      holder.value.setVisibility(View.GONE);
    } else if (!var.inited) {
      holder.value.setText("...");
      holder.value.setVisibility(View.VISIBLE);
    } else {
      holder.value.setText(var.unit != null && !var.unit.isEmpty() ? var.value + " " + var.unit : var.value);
      holder.value.setVisibility(View.VISIBLE);
    }
    applyDynamicIcon(holder, var);
    getHelp(position, holder);
  }

  private void getMitMenu(int position, ViewHolder holder) {
    getMitMenu(position, holder, R.drawable.ic_folder_2);
  }

  // GRID 子行：用跟 MENU 一样的"图标 + value 列文字 + 右箭头"布局
  private void getMitGridRow(int position, ViewHolder holder) {
    getMitMenu(position, holder, R.drawable.ic_grid_row);
  }

  /**
   * Shared by MENU and GRID_ROW entries, which differ only in the leading icon.
   */
  private void getMitMenu(int position, ViewHolder holder, int iconRes) {
    holder.icon.setImageResource(iconRes);
    holder.value.setText(mDdMenuList.get(position).value);
    
    Resources res = holder.value.getContext().getResources();
    Drawable drawableStart = ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_forward, null);
    // SRC_IN replaces the arrow's own colours with the menu arrow colour while keeping its shape.
    drawableStart.setColorFilter(res.getColor(R.color.menu_icon_right_arrow), PorterDuff.Mode.SRC_IN);
    // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
    // draws with the drawable's current bounds; without them the arrow would not appear.
    drawableStart.setBounds(0, 0,
        drawableStart.getMinimumWidth(),
        drawableStart.getMinimumHeight());
    holder.value.setCompoundDrawables(null, null, drawableStart, null);
    holder.value.setVisibility(View.VISIBLE);
    
    getHelp(position, holder);
  }

  private void getLocalVar(int position, ViewHolder holder) {
    holder.icon.setImageResource(R.drawable.ic_var);
    DdMenuItem item = mDdMenuList.get(position);
    applyDynamicIcon(holder, item);
    // Unlike VAR entries, local values are shown regardless of online mode or inited state.
    holder.value.setText(item.unit != null && !item.unit.isEmpty() ? item.value + " " + item.unit : item.value);
    holder.value.setVisibility(View.VISIBLE);
    getHelp(position, holder);
  }

  /**
   * Kept in each row's tag, so getView skips findViewById when a row is recycled.
   */
  public final static class ViewHolder {
    public ImageView icon;
    public TextView label;
    public TextView value;
    public TextView help;
    public ImageView trend;

  }
}
