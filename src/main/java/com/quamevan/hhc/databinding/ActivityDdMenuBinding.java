/*
 * Holds typed references to the 34 child views of the activity_dd_menu layout under its
 * FrameLayout root. Their ids are prefixed bar_, btn_ or button_, edit_, fab_, img_, layout_,
 * scroll_ and text_, plus listView and status_bar. inflate creates the tree and hands its root to
 * bind, which looks up each id in alphabetical order of id name, stops at the first one absent and
 * throws with that id's name. Only when all 34 are found does bind call the private constructor,
 * so every public field of a returned instance is non-null and lies in the tree returned by
 * getRoot().
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;
import com.quamevan.hhc.nlu.ShineOverlayView;

public final class ActivityDdMenuBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot(), which returns it typed as FrameLayout rather
   * than plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout barDdPath;

  @NonNull
  public final LinearLayout barDdSearch;

  @NonNull
  public final LinearLayout barNluInput;

  @NonNull
  public final ImageButton btnDdFilterClear;

  @NonNull
  public final MaterialButton buttonNluAsk;

  @NonNull
  public final EditText editDdFilter;

  @NonNull
  public final EditText editNluInline;

  @NonNull
  public final MaterialCardView fabNlu;

  /**
   * Declared as plain View, so a view of any class under fab_nlu_glow satisfies bind. The other
   * fields need their exact widget type or a subclass.
   */
  @NonNull
  public final View fabNluGlow;

  /**
   * The only field typed with an app class. The view under fab_nlu_shine must be a
   * ShineOverlayView or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final ShineOverlayView fabNluShine;

  @NonNull
  public final ImageView imgAmmeter;

  @NonNull
  public final ImageView imgBattery;

  @NonNull
  public final ImageView imgBle;

  @NonNull
  public final ImageView imgCloud;

  @NonNull
  public final ImageView imgConnection;

  @NonNull
  public final ImageView imgDcs;

  @NonNull
  public final ImageView imgElectric;

  @NonNull
  public final ImageView imgResistor;

  @NonNull
  public final ImageView imgUsb;

  @NonNull
  public final ImageView imgVarLock;

  @NonNull
  public final LinearLayout layoutDdPath;

  @NonNull
  public final LinearLayout layoutNluInline;

  @NonNull
  public final LinearLayout layoutWizard;

  @NonNull
  public final ListView listView;

  @NonNull
  public final HorizontalScrollView scrollDdPath;

  @NonNull
  public final HorizontalScrollView scrollWizard;

  @NonNull
  public final LinearLayout statusBar;

  @NonNull
  public final TextView textBarAo;

  @NonNull
  public final TextView textBarPv;

  @NonNull
  public final TextView textBarRealAo;

  @NonNull
  public final TextView textBarVersion;

  @NonNull
  public final TextView textIconAo;

  @NonNull
  public final TextView textIconPv;

  @NonNull
  public final TextView textNluFab;

  /**
   * Private, so bind is the only source of instances. Arguments are positional and many share a
   * type (ten ImageViews, seven TextViews, seven LinearLayouts), so a reordered call still
   * compiles yet stores views in the wrong fields.
   */
  private ActivityDdMenuBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout barDdPath,
      @NonNull LinearLayout barDdSearch, @NonNull LinearLayout barNluInput,
      @NonNull ImageButton btnDdFilterClear, @NonNull MaterialButton buttonNluAsk,
      @NonNull EditText editDdFilter, @NonNull EditText editNluInline,
      @NonNull MaterialCardView fabNlu, @NonNull View fabNluGlow,
      @NonNull ShineOverlayView fabNluShine, @NonNull ImageView imgAmmeter,
      @NonNull ImageView imgBattery, @NonNull ImageView imgBle, @NonNull ImageView imgCloud,
      @NonNull ImageView imgConnection, @NonNull ImageView imgDcs, @NonNull ImageView imgElectric,
      @NonNull ImageView imgResistor, @NonNull ImageView imgUsb, @NonNull ImageView imgVarLock,
      @NonNull LinearLayout layoutDdPath, @NonNull LinearLayout layoutNluInline,
      @NonNull LinearLayout layoutWizard, @NonNull ListView listView,
      @NonNull HorizontalScrollView scrollDdPath, @NonNull HorizontalScrollView scrollWizard,
      @NonNull LinearLayout statusBar, @NonNull TextView textBarAo, @NonNull TextView textBarPv,
      @NonNull TextView textBarRealAo, @NonNull TextView textBarVersion,
      @NonNull TextView textIconAo, @NonNull TextView textIconPv, @NonNull TextView textNluFab) {
    // Each field keeps the reference it was given, so the binding points at the live views of the
    // inflated tree.
    this.rootView = rootView;
    this.barDdPath = barDdPath;
    this.barDdSearch = barDdSearch;
    this.barNluInput = barNluInput;
    this.btnDdFilterClear = btnDdFilterClear;
    this.buttonNluAsk = buttonNluAsk;
    this.editDdFilter = editDdFilter;
    this.editNluInline = editNluInline;
    this.fabNlu = fabNlu;
    this.fabNluGlow = fabNluGlow;
    this.fabNluShine = fabNluShine;
    this.imgAmmeter = imgAmmeter;
    this.imgBattery = imgBattery;
    this.imgBle = imgBle;
    this.imgCloud = imgCloud;
    this.imgConnection = imgConnection;
    this.imgDcs = imgDcs;
    this.imgElectric = imgElectric;
    this.imgResistor = imgResistor;
    this.imgUsb = imgUsb;
    this.imgVarLock = imgVarLock;
    this.layoutDdPath = layoutDdPath;
    this.layoutNluInline = layoutNluInline;
    this.layoutWizard = layoutWizard;
    this.listView = listView;
    this.scrollDdPath = scrollDdPath;
    this.scrollWizard = scrollWizard;
    this.statusBar = statusBar;
    this.textBarAo = textBarAo;
    this.textBarPv = textBarPv;
    this.textBarRealAo = textBarRealAo;
    this.textBarVersion = textBarVersion;
    this.textIconAo = textIconAo;
    this.textIconPv = textIconPv;
    this.textNluFab = textNluFab;
  }

  /**
   * Returns the FrameLayout that bind received; all 34 fields were found beneath it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDdMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout_ attributes are not applied, since there is no
    // container to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDdMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflater returns the layout's root rather than the parent.
    // addView below then attaches it, which throws NullPointerException if attachToParent is true
    // and parent is null.
    View root = inflater.inflate(R.layout.activity_dd_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDdMenuBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported in the exception.
    int id;
    // Because lookups run in alphabetical order of id name, when several views are missing the one
    // reported comes first alphabetically; bar_dd_search, for example, is named before img_usb.
    missingId: {
      id = R.id.bar_dd_path;
      // findChildViewById searches only beneath rootView, so the root's own id never matches. With
      // duplicate ids, the first match in child order wins.
      LinearLayout barDdPath = ViewBindings.findChildViewById(rootView, id);
      if (barDdPath == null) {
        break missingId;
      }

      id = R.id.bar_dd_search;
      LinearLayout barDdSearch = ViewBindings.findChildViewById(rootView, id);
      if (barDdSearch == null) {
        break missingId;
      }

      id = R.id.bar_nlu_input;
      LinearLayout barNluInput = ViewBindings.findChildViewById(rootView, id);
      if (barNluInput == null) {
        break missingId;
      }

      id = R.id.btn_dd_filter_clear;
      ImageButton btnDdFilterClear = ViewBindings.findChildViewById(rootView, id);
      if (btnDdFilterClear == null) {
        break missingId;
      }

      id = R.id.button_nlu_ask;
      // The result is cast to the declared type at this assignment. A view of another class under
      // button_nlu_ask throws ClassCastException here rather than reaching the null check.
      MaterialButton buttonNluAsk = ViewBindings.findChildViewById(rootView, id);
      if (buttonNluAsk == null) {
        break missingId;
      }

      id = R.id.edit_dd_filter;
      EditText editDdFilter = ViewBindings.findChildViewById(rootView, id);
      if (editDdFilter == null) {
        break missingId;
      }

      id = R.id.edit_nlu_inline;
      EditText editNluInline = ViewBindings.findChildViewById(rootView, id);
      if (editNluInline == null) {
        break missingId;
      }

      id = R.id.fab_nlu;
      MaterialCardView fabNlu = ViewBindings.findChildViewById(rootView, id);
      if (fabNlu == null) {
        break missingId;
      }

      id = R.id.fab_nlu_glow;
      // Because the local is plain View, this lookup can fail only by absence, never by type.
      View fabNluGlow = ViewBindings.findChildViewById(rootView, id);
      if (fabNluGlow == null) {
        break missingId;
      }

      id = R.id.fab_nlu_shine;
      ShineOverlayView fabNluShine = ViewBindings.findChildViewById(rootView, id);
      if (fabNluShine == null) {
        break missingId;
      }

      // Each of the ten img_ lookups that follow walks the tree below the root again; bind does 34
      // separate searches in all.
      id = R.id.img_ammeter;
      ImageView imgAmmeter = ViewBindings.findChildViewById(rootView, id);
      if (imgAmmeter == null) {
        break missingId;
      }

      id = R.id.img_battery;
      ImageView imgBattery = ViewBindings.findChildViewById(rootView, id);
      if (imgBattery == null) {
        break missingId;
      }

      id = R.id.img_ble;
      ImageView imgBle = ViewBindings.findChildViewById(rootView, id);
      if (imgBle == null) {
        break missingId;
      }

      id = R.id.img_cloud;
      ImageView imgCloud = ViewBindings.findChildViewById(rootView, id);
      if (imgCloud == null) {
        break missingId;
      }

      id = R.id.img_connection;
      ImageView imgConnection = ViewBindings.findChildViewById(rootView, id);
      if (imgConnection == null) {
        break missingId;
      }

      id = R.id.img_dcs;
      ImageView imgDcs = ViewBindings.findChildViewById(rootView, id);
      if (imgDcs == null) {
        break missingId;
      }

      id = R.id.img_electric;
      ImageView imgElectric = ViewBindings.findChildViewById(rootView, id);
      if (imgElectric == null) {
        break missingId;
      }

      id = R.id.img_resistor;
      ImageView imgResistor = ViewBindings.findChildViewById(rootView, id);
      if (imgResistor == null) {
        break missingId;
      }

      id = R.id.img_usb;
      ImageView imgUsb = ViewBindings.findChildViewById(rootView, id);
      if (imgUsb == null) {
        break missingId;
      }

      id = R.id.img_var_lock;
      ImageView imgVarLock = ViewBindings.findChildViewById(rootView, id);
      if (imgVarLock == null) {
        break missingId;
      }

      id = R.id.layout_dd_path;
      LinearLayout layoutDdPath = ViewBindings.findChildViewById(rootView, id);
      if (layoutDdPath == null) {
        break missingId;
      }

      id = R.id.layout_nlu_inline;
      LinearLayout layoutNluInline = ViewBindings.findChildViewById(rootView, id);
      if (layoutNluInline == null) {
        break missingId;
      }

      id = R.id.layout_wizard;
      LinearLayout layoutWizard = ViewBindings.findChildViewById(rootView, id);
      if (layoutWizard == null) {
        break missingId;
      }

      // This id is camel case, so an error message for it reads id/listView rather than a
      // snake_case name.
      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.scroll_dd_path;
      HorizontalScrollView scrollDdPath = ViewBindings.findChildViewById(rootView, id);
      if (scrollDdPath == null) {
        break missingId;
      }

      id = R.id.scroll_wizard;
      HorizontalScrollView scrollWizard = ViewBindings.findChildViewById(rootView, id);
      if (scrollWizard == null) {
        break missingId;
      }

      id = R.id.status_bar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      // The seven text_ lookups finish the chain. text_nlu_fab is last, so its absence is reported
      // only when every earlier id was found.
      id = R.id.text_bar_ao;
      TextView textBarAo = ViewBindings.findChildViewById(rootView, id);
      if (textBarAo == null) {
        break missingId;
      }

      id = R.id.text_bar_pv;
      TextView textBarPv = ViewBindings.findChildViewById(rootView, id);
      if (textBarPv == null) {
        break missingId;
      }

      id = R.id.text_bar_real_ao;
      TextView textBarRealAo = ViewBindings.findChildViewById(rootView, id);
      if (textBarRealAo == null) {
        break missingId;
      }

      id = R.id.text_bar_version;
      TextView textBarVersion = ViewBindings.findChildViewById(rootView, id);
      if (textBarVersion == null) {
        break missingId;
      }

      id = R.id.text_icon_ao;
      TextView textIconAo = ViewBindings.findChildViewById(rootView, id);
      if (textIconAo == null) {
        break missingId;
      }

      id = R.id.text_icon_pv;
      TextView textIconPv = ViewBindings.findChildViewById(rootView, id);
      if (textIconPv == null) {
        break missingId;
      }

      id = R.id.text_nlu_fab;
      TextView textNluFab = ViewBindings.findChildViewById(rootView, id);
      if (textNluFab == null) {
        break missingId;
      }

      // Every local here has passed its null check. The root is cast to FrameLayout only now, so a
      // root of another type throws ClassCastException after all 34 lookups have run.
      return new ActivityDdMenuBinding((FrameLayout) rootView, barDdPath, barDdSearch, barNluInput,
          btnDdFilterClear, buttonNluAsk, editDdFilter, editNluInline, fabNlu, fabNluGlow,
          fabNluShine, imgAmmeter, imgBattery, imgBle, imgCloud, imgConnection, imgDcs, imgElectric,
          imgResistor, imgUsb, imgVarLock, layoutDdPath, layoutNluInline, layoutWizard, listView,
          scrollDdPath, scrollWizard, statusBar, textBarAo, textBarPv, textBarRealAo,
          textBarVersion, textIconAo, textIconPv, textNluFab);
    }
    // Reached only through a break, so id holds the first absent view's id. getResourceName
    // expands it to package:id/entry form, for example ending in id/fab_nlu_glow when that view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind after inflation has finished, so callers see a NullPointerException
    // carrying this fixed prefix, not an InflateException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
