/*
 * Holds integer keys for string resources, including labels, hints, button texts and titles.
 * Context.getString or Resources.getString returns the text for the current locale, so one key can
 * map to a different string in each language. getString(id, args) fills in format placeholders
 * when the text has any. The keys are compile-time constants in ascending name order, and each
 * shares the upper sixteen bits 0x7f11.
 */
package net.britefen.reader;

public final class R$string {

  public static final int agreement_window_button_agree=0x7f11001f;

  public static final int agreement_window_button_cancel=0x7f110020;

  public static final int agreement_window_title_privacy_policy=0x7f110021;

  public static final int agreement_window_title_user_agreement=0x7f110022;

  /**
   * Text from a string resource can change with the device locale whenever the resource has
   * translations. Any code that stores or looks up data under such text depends on that text
   * staying the same in every language.
   */
  public static final int agreements_shared_preferences_file_name=0x7f110023;

  /**
   * getString never returns null for a valid key; an unknown key throws
   * Resources.NotFoundException instead.
   */
  public static final int app_name=0x7f110025;

  public static final int bookshelf_create_folder=0x7f110030;

  public static final int bookshelf_create_mind_note=0x7f110031;

  public static final int bookshelf_empty_create_hint=0x7f110032;

  /**
   * getText keeps any styling spans written in the resource, while getString drops them. A hint
   * that carries markup must be read with getText to keep it.
   */
  public static final int bookshelf_empty_favorite_hint=0x7f110033;

  public static final int bookshelf_empty_hint=0x7f110034;

  public static final int bookshelf_empty_recycle_hint=0x7f110035;

  public static final int bookshelf_favorites=0x7f110036;

  public static final int bookshelf_import_document=0x7f110037;

  public static final int bookshelf_import_pdf=0x7f110038;

  public static final int bookshelf_item_menu_delete=0x7f110039;

  public static final int bookshelf_item_menu_recycle=0x7f11003a;

  public static final int bookshelf_item_menu_restore=0x7f11003b;

  public static final int bookshelf_locked_hint=0x7f11003c;

  public static final int bookshelf_locked_opera_hint=0x7f11003d;

  public static final int bookshelf_name=0x7f11003e;

  public static final int bookshelf_new_folder=0x7f11003f;

  public static final int bookshelf_new_mind_note=0x7f110040;

  public static final int bookshelf_recycle_bin=0x7f110041;

  public static final int bookshelf_root_path_name=0x7f110042;

  public static final int bookshelf_type_select_doc=0x7f110043;

  public static final int bookshelf_type_select_mind_note=0x7f110044;

  public static final int card_menu_add_brother=0x7f11004c;

  public static final int card_menu_add_child=0x7f11004d;

  public static final int card_menu_color=0x7f11004e;

  public static final int card_menu_delete_card=0x7f11004f;

  public static final int card_menu_delete_tree=0x7f110050;

  public static final int card_menu_edit=0x7f110051;

  public static final int content_window_finish=0x7f110071;

  public static final int content_window_manage=0x7f110072;

  public static final int content_window_title_empty=0x7f110073;

  public static final int content_window_title_unselected=0x7f110074;

  public static final int content_window_unselect=0x7f110075;

  public static final int doc_import_unnamed=0x7f11007c;

  public static final int doc_menu_copy=0x7f11007d;

  public static final int doc_menu_delete=0x7f11007e;

  public static final int doc_menu_edit=0x7f11007f;

  public static final int doc_menu_excerpt=0x7f110080;

  public static final int doc_menu_excerpt_to_child=0x7f110081;

  public static final int doc_menu_share=0x7f110082;

  public static final int doc_ocr_hint=0x7f110083;

  public static final int doc_ocr_hint_cancel=0x7f110084;

  public static final int doc_ocr_hint_never_show=0x7f110085;

  public static final int doc_ocr_hint_scan=0x7f110086;

  public static final int doc_open_window_cancel=0x7f110087;

  public static final int doc_open_window_import=0x7f110088;

  public static final int doc_open_window_open=0x7f110089;

  public static final int doc_open_window_title_bookshelf=0x7f11008a;

  public static final int doc_open_window_title_touchnotes=0x7f11008b;

  public static final int doc_open_window_touchnotes_empty=0x7f11008c;

  public static final int doc_tab_menu_close_bookshelf=0x7f11008d;

  public static final int doc_tab_menu_open_doc=0x7f11008e;

  public static final int doc_tab_name_error=0x7f11008f;

  public static final int doc_title_untitled=0x7f110090;

  public static final int doc_window_empty_hint=0x7f110091;

  public static final int doc_window_empty_hint_open=0x7f110092;

  public static final int doc_window_hint_ocr_finished=0x7f110093;

  public static final int doc_window_hint_ocr_idle=0x7f110094;

  public static final int doc_window_hint_ocr_other_page=0x7f110095;

  public static final int doc_window_hint_ocr_this_page=0x7f110096;

  public static final int doc_window_hint_opened_by_any_app=0x7f110097;

  public static final int doc_window_hint_opened_by_other_app=0x7f110098;

  public static final int doc_window_ocr_hint=0x7f110099;

  public static final int export_window_button_cancel=0x7f1100a4;

  public static final int export_window_button_save=0x7f1100a5;

  public static final int export_window_button_share=0x7f1100a6;

  public static final int export_window_share_chooser_title=0x7f1100a7;

  public static final int export_window_title_picture=0x7f1100a8;

  public static final int is_agreed_to_use_sp_tag=0x7f1100e2;

  public static final int is_show_mind_map_bottom_tips_sp_tag=0x7f1100e3;

  public static final int is_turn_off_push=0x7f1100e4;

  public static final int loading=0x7f1100ec;

  public static final int map_window_tips_drag_from_touchnote=0x7f1100f6;

  public static final int mind_map_menu_add_card=0x7f1100fb;

  public static final int mind_note_name_error=0x7f1100fc;

  public static final int never_show_open_touchnotes_file_to_touchnotes_hint_sp_tag=0x7f110130;

  public static final int never_show_start_ocr_hint_sp_tag=0x7f110131;

  public static final int open_touchnotes_failed_hint=0x7f11013b;

  public static final int open_touchnotes_file_to_touchnotes_hint=0x7f11013c;

  public static final int open_touchnotes_file_to_touchnotes_hint_cancel=0x7f11013d;

  public static final int open_touchnotes_file_to_touchnotes_hint_never_show=0x7f11013e;

  public static final int open_touchnotes_file_to_touchnotes_hint_open=0x7f11013f;

  public static final int permission_hint_button_agree=0x7f11014e;

  public static final int permission_hint_button_cancel=0x7f11014f;

  public static final int permission_hint_storage=0x7f110150;

  public static final int permission_hint_storage_for_intent=0x7f110151;

  /**
   * A URI kept as a string resource is only text. It has to be parsed, for example with Uri.parse,
   * before an intent or a loader can use it.
   */
  public static final int privacy_policy_local_uri=0x7f110153;

  public static final int privacy_policy_remote_uri=0x7f110154;

  public static final int setting_item_close_push=0x7f110173;

  public static final int setting_item_permission_manager=0x7f110174;

  public static final int settings_shared_preferences_file_name=0x7f110175;

  public static final int settings_title_setting=0x7f110176;

  public static final int side_panel_exit=0x7f110179;

  public static final int side_panel_privacy_policy=0x7f11017a;

  public static final int side_panel_settings=0x7f11017b;

  public static final int side_panel_user_agreement=0x7f11017c;

  public static final int tips_shared_preferences_file_name=0x7f110184;

  public static final int use_hint=0x7f1101a0;

  public static final int use_hint_button_agree=0x7f1101a1;

  public static final int use_hint_button_cancel=0x7f1101a2;

  public static final int use_hint_title=0x7f1101a3;

  public static final int user_agreement_local_uri=0x7f1101a4;

  public static final int user_agreement_remote_uri=0x7f1101a5;

  public static final int window_hints=0x7f1101aa;

  /**
   * window_hints and window_tips are distinct keys, 0x7f1101aa and 0x7f1101ab. Swapping one for
   * the other still compiles but shows the other text.
   */
  public static final int window_tips=0x7f1101ab;
}
