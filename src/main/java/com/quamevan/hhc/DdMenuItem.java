/*
 * Plain data record for one menu entry, returned in arrays by HhcNative.getMenuItems and read by
 * DdMenuAdapter to pick and style its row.
 */
package com.quamevan.hhc;

class DdMenuItem {
  public int id;
  public String label;
  public String unit;
  public String value;
  public String help;
  public int type;
  public boolean writable;
  public int handling;
  public boolean inited;
  /** 0 只读；1 可写；2 可编辑（图标显示为只读色）。 */
  public int writableState = 0;
  public boolean edited;
  /** 动态变量：列表中显示动态图标。 */
  public boolean dynamic;
  public int bitMask;
  public int engineIndex;
}
