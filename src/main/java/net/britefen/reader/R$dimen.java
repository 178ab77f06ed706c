/*
 * Holds integer keys for dimension resources. A key carries no size itself. Resources.getDimension
 * returns a float already converted to pixels, and getDimensionPixelSize returns it rounded to an
 * int. The result can differ between screen configurations while the key stays the same. The
 * constants are listed in name order, and their values ascend in the same order.
 */
package net.britefen.reader;

public final class R$dimen {

  /**
   * Every constant here is a compile-time constant, so javac copies its value into each class that
   * reads it. Changing a value here without rebuilding those classes leaves them on the old key.
   */
  public static final int bookshelf_sidebar_min_width=0x7f070053;

  public static final int card_content_window_top_bar_button_height=0x7f070054;

  public static final int dialog_scaffold_button_min_height=0x7f07009a;

  public static final int dialog_scaffold_content_margin=0x7f07009b;

  public static final int dialog_scaffold_horizontal_padding=0x7f07009c;

  public static final int dialog_scaffold_vertical_padding=0x7f07009d;

  public static final int doc_eraser_size=0x7f0700a0;

  public static final int doc_opening_window_min_height=0x7f0700a1;

  public static final int doc_opening_window_min_width=0x7f0700a2;

  public static final int doc_pen_width=0x7f0700a3;

  public static final int doc_window_tips_padding=0x7f0700a4;

  public static final int export_thumb_shadow_elevation=0x7f0700a9;

  public static final int export_thumb_shadow_round=0x7f0700aa;

  public static final int float_menu_edge_padding=0x7f0700af;

  public static final int float_menu_margin=0x7f0700b0;

  public static final int float_menu_padding=0x7f0700b1;

  public static final int float_menu_target_margin=0x7f0700b2;

  public static final int float_tool_bar_horizontal_padding=0x7f0700b3;

  public static final int float_tool_bar_icon_height=0x7f0700b4;

  public static final int float_tool_bar_margin=0x7f0700b5;

  public static final int float_tool_bar_vertical_padding=0x7f0700b6;

  public static final int float_window_elevation=0x7f0700b7;

  /**
   * Corner-round and elevation values are already in pixels once resolved. A caller passing them
   * to a pixel-based API needs no further density scaling.
   */
  public static final int float_window_shape_round=0x7f0700b8;

  public static final int hints_dialog_content_margin=0x7f0700c4;

  public static final int hints_dialog_never_show_height=0x7f0700c5;

  public static final int map_window_tips_close_button_height=0x7f0700cf;

  public static final int map_window_tips_padding=0x7f0700d0;

  public static final int settings_item_margin=0x7f0701ca;

  public static final int settings_list_padding=0x7f0701cb;

  public static final int side_bar_shadow_width=0x7f0701d2;

  public static final int side_panel_item_icon_height=0x7f0701d3;

  public static final int side_panel_item_margin=0x7f0701d4;

  public static final int side_panel_logo_height=0x7f0701d5;

  public static final int side_panel_margin=0x7f0701d6;

  public static final int side_panel_min_width=0x7f0701d7;

  public static final int side_panel_padding_horizon=0x7f0701d8;

  public static final int side_panel_padding_vertical=0x7f0701d9;

  public static final int side_panel_round=0x7f0701da;

  /**
   * For a thin value such as a split line, getDimensionPixelSize returns at least 1 pixel for any
   * positive size. getDimensionPixelOffset truncates instead, so it can return 0.
   */
  public static final int split_line_width=0x7f0701db;

  public static final int top_bar_button_size=0x7f0701e6;

  public static final int top_bar_doc_splitter_size=0x7f0701e7;

  public static final int top_bar_doc_tab_min_height=0x7f0701e8;

  public static final int top_bar_doc_tab_min_width=0x7f0701e9;

  public static final int top_bar_margin=0x7f0701ea;

  public static final int top_bar_min_height=0x7f0701eb;

  public static final int top_bar_mind_note_title_min_width=0x7f0701ec;

  public static final int top_bar_padding_horizontal=0x7f0701ed;

  public static final int top_bar_padding_vertical=0x7f0701ee;

  public static final int top_bar_shadow_height=0x7f0701ef;
}
