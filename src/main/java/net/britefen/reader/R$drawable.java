/*
 * Holds integer keys for drawable resources, such as toolbar, menu and side-panel icons,
 * empty-list pictures, shadows and launcher art. A caller turns a key into a Drawable through a
 * Context or Resources getter. The key stays the same across configurations, but the picture it
 * loads may not. Constants are listed in name order with ascending values, and every one shares
 * the upper sixteen bits 0x7f08.
 */
package net.britefen.reader;

public final class R$drawable {

  /**
   * Resolving a key that has no matching resource in the running package throws
   * Resources.NotFoundException rather than returning null. A stale key copied in from an older
   * build therefore fails loudly.
   */
  public static final int backward=0x7f08008b;

  public static final int bookshelf_add_menu_create_folder=0x7f08008f;

  public static final int bookshelf_add_menu_create_mind_note=0x7f080090;

  public static final int bookshelf_add_menu_import_doc=0x7f080091;

  public static final int bookshelf_icon_folder=0x7f080092;

  public static final int bookshelf_icon_mind_note=0x7f080093;

  public static final int bookshelf_icon_pdf=0x7f080094;

  /**
   * Drawables loaded from the same key may share constant state. A caller that tints or otherwise
   * alters one should call mutate() first, or every other user of that key sees the change.
   */
  public static final int bookshelf_item_favorite_button=0x7f080095;

  public static final int bookshelf_item_more_button=0x7f080096;

  public static final int bookshelf_list_empty_doc=0x7f080097;

  public static final int bookshelf_list_empty_favorites=0x7f080098;

  public static final int bookshelf_list_empty_mind_note=0x7f080099;

  public static final int bookshelf_list_empty_recycle_bin=0x7f08009a;

  public static final int bookshelf_list_storage_locked=0x7f08009b;

  public static final int bookshelf_side_bar_doc=0x7f08009c;

  public static final int bookshelf_side_bar_favorites=0x7f08009d;

  public static final int bookshelf_side_bar_history=0x7f08009e;

  public static final int bookshelf_side_bar_icon_recycle_bin=0x7f08009f;

  public static final int bookshelf_side_bar_mind_notes=0x7f0800a0;

  public static final int bookshelf_side_bar_seleted_shadow_bottom=0x7f0800a1;

  public static final int bookshelf_side_bar_seleted_shadow_bottom_right_corner=0x7f0800a2;

  public static final int bookshelf_side_bar_seleted_shadow_top=0x7f0800a3;

  public static final int bookshelf_side_bar_seleted_shadow_top_right_corner=0x7f0800a4;

  public static final int bookshelf_side_bar_shadow_slim=0x7f0800a5;

  public static final int bookshelf_top_bar_filter_button=0x7f0800a6;

  public static final int bookshelf_top_bar_more_button=0x7f0800a7;

  public static final int bookshelf_top_bar_search_button=0x7f0800a8;

  public static final int bookshelf_top_bar_shadow_round=0x7f0800a9;

  public static final int bookshelf_top_bar_shadow_slim=0x7f0800aa;

  public static final int bookshelf_top_bar_sort_button=0x7f0800ab;

  public static final int close_button=0x7f0800b7;

  public static final int content_window_add_camera=0x7f0800cb;

  public static final int content_window_add_gallary=0x7f0800cc;

  public static final int content_window_add_text=0x7f0800cd;

  public static final int content_window_item_delete_button=0x7f0800ce;

  public static final int content_window_item_drag_handle=0x7f0800cf;

  public static final int content_window_manage_button_finish=0x7f0800d0;

  public static final int content_window_manage_button_manage=0x7f0800d1;

  public static final int content_window_maximize_button=0x7f0800d2;

  public static final int content_window_restore_button=0x7f0800d3;

  public static final int doc_tabs_menu_close_doc=0x7f0800da;

  public static final int doc_toolbar_eraser=0x7f0800db;

  public static final int doc_toolbar_pen_seletct_color=0x7f0800dc;

  public static final int doc_toolbar_pen_seletct_stroke=0x7f0800dd;

  public static final int doc_toolbar_select_rect_only=0x7f0800de;

  public static final int doc_toolbar_select_text_only=0x7f0800df;

  public static final int doc_toolbar_select_type_auto=0x7f0800e0;

  public static final int doc_toolbar_writing=0x7f0800e1;

  public static final int doc_total_tabs=0x7f0800e2;

  public static final int forward=0x7f0800e4;

  /**
   * ic_laucher_icon, ic_launcher_background and ic_launcher_foreground are three separate keys
   * with neighbouring values, 0x7f0800f7, 0x7f0800f8 and 0x7f0800f9. A mistyped name fails at
   * compile time rather than silently loading a neighbour.
   */
  public static final int ic_laucher_icon=0x7f0800f7;

  public static final int ic_launcher_background=0x7f0800f8;

  public static final int ic_launcher_foreground=0x7f0800f9;

  public static final int load_error=0x7f080114;

  public static final int loading=0x7f080115;

  public static final int mind_card_selected_menu_add_brother=0x7f08011f;

  public static final int mind_card_selected_menu_add_child=0x7f080120;

  public static final int mind_card_selected_menu_collapse=0x7f080121;

  public static final int mind_card_selected_menu_color=0x7f080122;

  public static final int mind_card_selected_menu_copy=0x7f080123;

  public static final int mind_card_selected_menu_delete=0x7f080124;

  public static final int mind_card_selected_menu_delete_tree=0x7f080125;

  public static final int mind_card_selected_menu_edit=0x7f080126;

  public static final int mind_card_selected_menu_expand=0x7f080127;

  public static final int mind_map_menu_add_card=0x7f080128;

  public static final int mind_map_toolbar_collapse=0x7f080129;

  public static final int mind_map_toolbar_expand=0x7f08012a;

  public static final int mind_map_toolbar_pen_browsable=0x7f08012b;

  public static final int mind_map_toolbar_pen_fast_edit=0x7f08012c;

  public static final int path_splitter=0x7f080145;

  public static final int reading_top_bar_export_button=0x7f080146;

  public static final int reading_top_bar_home_button=0x7f080147;

  public static final int reading_top_bar_redo_button=0x7f080148;

  public static final int reading_top_bar_undo_button=0x7f080149;

  public static final int side_more_button=0x7f080157;

  public static final int side_panel_about=0x7f080158;

  public static final int side_panel_exit=0x7f080159;

  public static final int side_panel_privacy_policy=0x7f08015a;

  public static final int side_panel_settings=0x7f08015b;

  public static final int side_panel_user_agreement=0x7f08015c;

  public static final int text_edit_button=0x7f08015e;

  public static final int touchnotes_icon_ncc_file=0x7f080161;

  /**
   * The three window splitter keys run from 0x7f08016b to 0x7f08016d. Code must always refer to
   * them by name and never by arithmetic on a neighbour's value, because resource IDs are not
   * stable from one build to the next.
   */
  public static final int window_splitter_left_button=0x7f08016b;

  public static final int window_splitter_line_shadow_left=0x7f08016c;

  public static final int window_splitter_right_button=0x7f08016d;
}
