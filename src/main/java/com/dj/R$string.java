/*
 * Holds 606 public static final int constants, one per named string entry, plus a private
 * constructor, so the class is only a lookup table of numbers and is never instantiated. The names
 * follow ASCII character order, so uppercase-initial names such as Add_Device come before
 * lowercase ones such as abc_action_bar_home_description. The values rise by one per field from
 * 2131820544 to 2131821150, with a single jump of two. Nothing here holds state or needs calls in
 * any order: callers name a field, and because each initializer is a literal, javac copies the
 * number into every class that uses it.
 */
package com.dj;

/**
 * Declared final with only a private constructor, so the class can be neither subclassed nor
 * instantiated, and all access goes through the static fields. Every field is a compile-time
 * constant, so a changed value here reaches other classes only after they are recompiled. Any of
 * these names can also serve as a case label in a switch over an int.
 */
public final class R$string {
  /**
   * First and lowest value in the table. Each later field is one more than the one before it,
   * except at the single jump further down, so Adjust_the_frequency_conversion_time below is
   * 2131820544 + 1 = 2131820545. Code should still name the field it wants rather than add an
   * offset to another field's value.
   */
  public static final int Add_Device = 2131820544;

  public static final int Adjust_the_frequency_conversion_time = 2131820545;

  public static final int Bluetooth_connection_success = 2131820546;

  public static final int Bluetooth_unconnected = 2131820547;

  public static final int Bluetooth_unconnected_tips = 2131820548;

  /**
   * Cannot_switch_modes (2131820549) is a separate entry from ls02_Cannot_switch_modes
   * (2131820844) further down. The two names lead to different numbers, so swapping one for the
   * other changes which entry a caller gets.
   */
  public static final int Cannot_switch_modes = 2131820549;

  public static final int Cheeks = 2131820550;

  public static final int Chinese = 2131820551;

  public static final int Clean_up_cache = 2131820552;

  public static final int Connect = 2131820553;

  public static final int Custom_Mode = 2131820554;

  public static final int Data_analysis_failure = 2131820555;

  public static final int Deconnect = 2131820556;

  public static final int Default_operation_mode = 2131820557;

  /**
   * Device_Code here (2131820558) and device_code further down (2131820687) differ only in letter
   * case. Java treats them as unrelated identifiers with their own values, so a slip between them
   * compiles without any error.
   */
  public static final int Device_Code = 2131820558;

  public static final int Device_ID = 2131820559;

  public static final int Device_Name = 2131820560;

  public static final int Device_offline = 2131820561;

  public static final int Do_you_want_to_quit = 2131820562;

  public static final int Equipment_disinfection_procedures = 2131820563;

  public static final int Exit = 2131820564;

  public static final int Eyes = 2131820565;

  public static final int Help_and_feedback = 2131820566;

  public static final int High_Temperature = 2131820567;

  public static final int Improve_information = 2131820568;

  public static final int Intelligent_mode = 2131820569;

  public static final int It_is_already_the_maximum_value = 2131820570;

  public static final int It_is_already_the_minimum_value = 2131820571;

  /**
   * Log_out (2131820572) and log_off (2131820842) are two distinct fields with different values.
   * Neither is an alias of the other, and code that needs one cannot use the other in its place.
   */
  public static final int Log_out = 2131820572;

  public static final int Mode_selection = 2131820573;

  public static final int Modify_Device_Name = 2131820574;

  public static final int Modify_nickname = 2131820575;

  public static final int Nickname_cannot_be_empty = 2131820576;

  public static final int No_network_connection_please_check = 2131820577;

  public static final int Not_obtained = 2131820578;

  public static final int Not_set_temporarily = 2131820579;

  /**
   * OK (2131820580) and the lowercase ok further down (2131820960) are distinct fields that differ
   * only in case. Choose the exact spelling the calling code needs, because the compiler accepts
   * either one.
   */
  public static final int OK = 2131820580;

  public static final int Obtain_verification_code = 2131820581;

  public static final int Operation_records = 2131820582;

  public static final int Optimum_Temperature = 2131820583;

  public static final int Outline = 2131820584;

  public static final int Personal_Center = 2131820585;

  public static final int Please_add_customer_service_WeChat_consultation_below = 2131820586;

  public static final int Please_adjust_after_starting = 2131820587;

  public static final int Please_adjust_the_gear_after_starting = 2131820588;

  public static final int Please_enter_a_name = 2131820589;

  public static final int Please_enter_a_nickname = 2131820590;

  public static final int Please_enter_the_correct_handle_frequency = 2131820591;

  public static final int Please_enter_the_initial_frequency_on_the_handle_label = 2131820592;

  /**
   * Please_enter_the_password (2131820593) and please_enter_password (2131820980) differ in
   * wording as well as case. Each has its own value, so neither stands in for the other.
   */
  public static final int Please_enter_the_password = 2131820593;

  public static final int Please_enter_the_verification_code = 2131820594;

  public static final int Please_enter_your_phone_number = 2131820595;

  public static final int Please_improve_the_handle_frequency_setting = 2131820596;

  public static final int Please_operate_the_left_face = 2131820597;

  public static final int Please_operate_the_right_face = 2131820598;

  public static final int Please_pause_before_adjusting_the_mode = 2131820599;

  public static final int Please_pause_before_starting_disinfection = 2131820600;

  public static final int Please_pause_before_switching_modes = 2131820601;

  public static final int Please_read = 2131820602;

  public static final int Please_set_a_nickname = 2131820603;

  public static final int Please_verify_the_consumables_before_starting = 2131820604;

  /**
   * Privacy_Policy and Privacy_policy on the next field differ only in the case of one letter.
   * They get consecutive values, 2131820605 and 2131820606, because uppercase P (ASCII 80) sorts
   * before lowercase p (ASCII 112).
   */
  public static final int Privacy_Policy = 2131820605;

  public static final int Privacy_policy = 2131820606;

  public static final int QR_code_not_recognized = 2131820607;

  public static final int Read_and_agree = 2131820608;

  public static final int Read_and_agree_to_the_user_agreement_and_privacy_policy_before_logging_in = 2131820609;

  public static final int Select_care_plan = 2131820610;

  public static final int Select_operation_mode = 2131820611;

  public static final int Service_Agreement_and_Privacy_Policy = 2131820612;

  public static final int Service_Agreement_and_Privacy_Policy_content = 2131820613;

  public static final int Set_handle_frequency = 2131820614;

  public static final int Stay_tuned_for_more_devices = 2131820615;

  public static final int The_device_not_connet = 2131820616;

  public static final int The_system_is_busy_please_try_again = 2131820617;

  /**
   * Same pattern as the privacy pair above: User_Agreement is 2131820618 and User_agreement is
   * 2131820619. They are adjacent only because their names sort next to each other.
   */
  public static final int User_Agreement = 2131820618;

  public static final int User_agreement = 2131820619;

  /**
   * Last field whose name starts with an uppercase letter. The next field,
   * abc_action_bar_home_description, gets 2131820620 + 1 = 2131820621, since every uppercase
   * initial sorts before every lowercase one in ASCII.
   */
  public static final int Vibration_switch_mao_hao = 2131820620;

  /**
   * The abc_ names form a contiguous run only because they share a prefix in the sorted order.
   * Nothing in this class otherwise groups or marks them.
   */
  public static final int abc_action_bar_home_description = 2131820621;

  public static final int abc_action_bar_up_description = 2131820622;

  public static final int abc_action_menu_overflow_description = 2131820623;

  public static final int abc_action_mode_done = 2131820624;

  public static final int abc_activity_chooser_view_see_all = 2131820625;

  public static final int abc_activitychooserview_choose_application = 2131820626;

  public static final int abc_capital_off = 2131820627;

  public static final int abc_capital_on = 2131820628;

  public static final int abc_menu_alt_shortcut_label = 2131820629;

  public static final int abc_menu_ctrl_shortcut_label = 2131820630;

  public static final int abc_menu_delete_shortcut_label = 2131820631;

  public static final int abc_menu_enter_shortcut_label = 2131820632;

  public static final int abc_menu_function_shortcut_label = 2131820633;

  public static final int abc_menu_meta_shortcut_label = 2131820634;

  public static final int abc_menu_shift_shortcut_label = 2131820635;

  public static final int abc_menu_space_shortcut_label = 2131820636;

  public static final int abc_menu_sym_shortcut_label = 2131820637;

  public static final int abc_prepend_shortcut_label = 2131820638;

  public static final int abc_search_hint = 2131820639;

  public static final int abc_searchview_description_clear = 2131820640;

  public static final int abc_searchview_description_query = 2131820641;

  public static final int abc_searchview_description_search = 2131820642;

  public static final int abc_searchview_description_submit = 2131820643;

  public static final int abc_searchview_description_voice = 2131820644;

  public static final int abc_shareactionprovider_share_with = 2131820645;

  public static final int abc_shareactionprovider_share_with_application = 2131820646;

  public static final int abc_toolbar_collapse_description = 2131820647;

  public static final int about = 2131820648;

  public static final int add = 2131820649;

  public static final int age = 2131820650;

  public static final int agree = 2131820651;

  public static final int album_access_denied = 2131820652;

  public static final int album_view = 2131820653;

  public static final int and = 2131820654;

  public static final int androidx_startup = 2131820655;

  /**
   * app_name (2131820656) is an ordinary field like the rest. Its value comes only from its
   * position in the sequence, so code must refer to it by name and never by number.
   */
  public static final int app_name = 2131820656;

  public static final int appbar_scrolling_view_behavior = 2131820657;

  public static final int bottom_sheet_behavior = 2131820658;

  public static final int bottomsheet_action_collapse = 2131820659;

  public static final int bottomsheet_action_expand = 2131820660;

  public static final int bottomsheet_action_expand_halfway = 2131820661;

  public static final int bottomsheet_drag_handle_clicked = 2131820662;

  public static final int bottomsheet_drag_handle_content_description = 2131820663;

  public static final int bugly_app_id = 2131820664;

  public static final int call_notification_answer_action = 2131820665;

  public static final int call_notification_answer_video_action = 2131820666;

  public static final int call_notification_decline_action = 2131820667;

  public static final int call_notification_hang_up_action = 2131820668;

  public static final int call_notification_incoming_text = 2131820669;

  public static final int call_notification_ongoing_text = 2131820670;

  public static final int call_notification_screening_text = 2131820671;

  public static final int camera_access_denied = 2131820672;

  /**
   * cancel (2131820673), djm_cancel (2131820692), mtrl_picker_cancel (2131820910),
   * mtrl_timepicker_cancel (2131820950) and pickerview_cancel (2131820970) are five separate
   * fields with five values. Sharing a word in the name does not make them interchangeable.
   */
  public static final int cancel = 2131820673;

  public static final int character_counter_content_description = 2131820674;

  public static final int character_counter_overflowed_content_description = 2131820675;

  public static final int character_counter_pattern = 2131820676;

  public static final int clean_and_delete_data = 2131820677;

  public static final int clear_text_end_icon_content_description = 2131820678;

  public static final int connecting = 2131820679;

  /**
   * The double underscore in crop__cancel and the crop__ names after it is part of each
   * identifier. The block sorts after connecting because, at the second letter, o (ASCII 111)
   * comes before r (ASCII 114).
   */
  public static final int crop__cancel = 2131820680;

  public static final int crop__done = 2131820681;

  public static final int crop__pick_error = 2131820682;

  public static final int crop__saving = 2131820683;

  public static final int crop__wait = 2131820684;

  public static final int date_of_birth = 2131820685;

  public static final int define_roundedimageview = 2131820686;

  public static final int device_code = 2131820687;

  public static final int devices_setting_up = 2131820688;

  public static final int disagree = 2131820689;

  /**
   * djm_Firmware_Version and djm_Software_Version keep an uppercase letter after the shared djm_
   * prefix. F (70) and S (83) both sort before the lowercase c of djm_cancel, which is why these
   * two come first at 2131820690 and 2131820691 and djm_cancel follows at 2131820692.
   */
  public static final int djm_Firmware_Version = 2131820690;

  public static final int djm_Software_Version = 2131820691;

  public static final int djm_cancel = 2131820692;

  public static final int djm_cbsf_operation_title_text = 2131820693;

  public static final int djm_csp_operation_title_text = 2131820694;

  public static final int djm_d3_Range_of_gears = 2131820695;

  public static final int djm_d3_title_text = 2131820696;

  public static final int djm_dm1_title_text = 2131820697;

  public static final int djm_dr01_title_text = 2131820698;

  public static final int djm_dr03_operation_mode_text_01 = 2131820699;

  public static final int djm_dr03_operation_mode_text_02 = 2131820700;

  public static final int djm_dr03_operation_mode_text_03 = 2131820701;

  public static final int djm_dr03_operation_mode_text_04 = 2131820702;

  public static final int djm_dr03_operation_mode_text_05 = 2131820703;

  public static final int djm_dr03_operation_mode_text_06 = 2131820704;

  public static final int djm_dr03_operation_project_text_01 = 2131820705;

  public static final int djm_dr03_operation_project_text_02 = 2131820706;

  public static final int djm_dr03_title_text = 2131820707;

  public static final int djm_ls01_end_dialog_tips_content = 2131820708;

  public static final int djm_ls01_please_check_the_connection_status = 2131820709;

  public static final int djm_ls01_please_enter_the_correct_password = 2131820710;

  /**
   * The two-digit suffixes 01 to 10 keep the djm_ls01_program_text_ fields in numeric order, from
   * 2131820711 to 2131820720. A suffix of 10 next to a one-digit 1 would instead sort straight
   * after it.
   */
  public static final int djm_ls01_program_text_01 = 2131820711;

  public static final int djm_ls01_program_text_02 = 2131820712;

  public static final int djm_ls01_program_text_03 = 2131820713;

  public static final int djm_ls01_program_text_04 = 2131820714;

  public static final int djm_ls01_program_text_05 = 2131820715;

  public static final int djm_ls01_program_text_06 = 2131820716;

  public static final int djm_ls01_program_text_07 = 2131820717;

  public static final int djm_ls01_program_text_08 = 2131820718;

  public static final int djm_ls01_program_text_09 = 2131820719;

  public static final int djm_ls01_program_text_10 = 2131820720;

  public static final int djm_ls01_title_text = 2131820721;

  /**
   * djm_ls02_mode (2131820722) comes just before djm_ls02_mode01_step_01 (2131820723). When one
   * name is a prefix of another, the shorter name sorts first.
   */
  public static final int djm_ls02_mode = 2131820722;

  public static final int djm_ls02_mode01_step_01 = 2131820723;

  public static final int djm_ls02_mode01_step_01_02 = 2131820724;

  public static final int djm_ls02_mode01_step_02 = 2131820725;

  public static final int djm_ls02_mode01_step_02_02 = 2131820726;

  public static final int djm_ls02_mode01_step_03 = 2131820727;

  public static final int djm_ls02_mode01_step_03_02 = 2131820728;

  public static final int djm_ls02_mode01_step_04 = 2131820729;

  public static final int djm_ls02_mode01_step_04_02 = 2131820730;

  public static final int djm_ls02_mode01_step_05 = 2131820731;

  public static final int djm_ls02_mode01_step_05_02 = 2131820732;

  public static final int djm_ls02_mode01_step_06 = 2131820733;

  public static final int djm_ls02_mode01_step_06_02 = 2131820734;

  public static final int djm_ls02_mode01_step_07 = 2131820735;

  public static final int djm_ls02_mode01_step_07_02 = 2131820736;

  public static final int djm_ls02_mode01_step_08 = 2131820737;

  public static final int djm_ls02_mode01_step_08_02 = 2131820738;

  /**
   * The v5 and v6 step entries follow djm_ls02_mode01_step_08_02 because, after the common prefix
   * djm_ls02_mode01_, the letter s (115) sorts before v (118). Each _02 variant sits right after
   * its base step: djm_ls02_mode01_v5_step_01 is 2131820739 and its _02 partner is 2131820740.
   */
  public static final int djm_ls02_mode01_v5_step_01 = 2131820739;

  public static final int djm_ls02_mode01_v5_step_01_02 = 2131820740;

  public static final int djm_ls02_mode01_v5_step_02 = 2131820741;

  public static final int djm_ls02_mode01_v5_step_02_02 = 2131820742;

  public static final int djm_ls02_mode01_v5_step_03 = 2131820743;

  public static final int djm_ls02_mode01_v5_step_03_02 = 2131820744;

  public static final int djm_ls02_mode01_v5_step_04 = 2131820745;

  public static final int djm_ls02_mode01_v5_step_04_02 = 2131820746;

  public static final int djm_ls02_mode01_v5_step_05 = 2131820747;

  public static final int djm_ls02_mode01_v5_step_05_02 = 2131820748;

  public static final int djm_ls02_mode01_v5_step_06 = 2131820749;

  public static final int djm_ls02_mode01_v5_step_06_02 = 2131820750;

  public static final int djm_ls02_mode01_v6_step_01 = 2131820751;

  public static final int djm_ls02_mode01_v6_step_01_02 = 2131820752;

  public static final int djm_ls02_mode01_v6_step_02 = 2131820753;

  public static final int djm_ls02_mode01_v6_step_02_02 = 2131820754;

  public static final int djm_ls02_mode01_v6_step_03 = 2131820755;

  public static final int djm_ls02_mode01_v6_step_03_02 = 2131820756;

  public static final int djm_ls02_mode01_v6_step_04 = 2131820757;

  public static final int djm_ls02_mode01_v6_step_04_02 = 2131820758;

  public static final int djm_ls02_mode01_v6_step_05 = 2131820759;

  public static final int djm_ls02_mode01_v6_step_05_02 = 2131820760;

  public static final int djm_ls02_mode02_step_01 = 2131820761;

  public static final int djm_ls02_mode02_step_02 = 2131820762;

  public static final int djm_ls02_mode02_step_03 = 2131820763;

  public static final int djm_ls02_mode02_step_04 = 2131820764;

  public static final int djm_ls02_mode02_step_05 = 2131820765;

  public static final int djm_ls02_mode02_step_06 = 2131820766;

  public static final int djm_ls02_mode02_step_07 = 2131820767;

  public static final int djm_ls02_mode03_step_01 = 2131820768;

  public static final int djm_ls02_mode03_step_02 = 2131820769;

  public static final int djm_ls02_mode03_step_03 = 2131820770;

  /**
   * djm_ls02_mode_01 (2131820771) follows djm_ls02_mode03_step_03 (2131820770) rather than sitting
   * beside djm_ls02_mode (2131820722). After the shared djm_ls02_mode, the next character is the
   * digit 0 (48) in one name and an underscore (95) in the other, so every mode01 to mode03 name
   * comes first.
   */
  public static final int djm_ls02_mode_01 = 2131820771;

  public static final int djm_ls02_mode_02 = 2131820772;

  public static final int djm_ls02_mode_03 = 2131820773;

  /**
   * djm_ls02_mode_custom (2131820774) sorts after djm_ls02_mode_03 (2131820773) because a
   * lowercase letter follows a digit in ASCII.
   */
  public static final int djm_ls02_mode_custom = 2131820774;

  public static final int djm_ls02_operation_delayed_tip_content = 2131820775;

  public static final int djm_ls02_title_text = 2131820776;

  public static final int djm_luba_Do_you_want_to_end_this_operation = 2131820777;

  public static final int djm_lubawz_title_text = 2131820778;

  public static final int djm_mrq1h_title_text = 2131820779;

  public static final int djm_ms01_Air_pump_not_started = 2131820780;

  public static final int djm_ms01_Air_pump_started = 2131820781;

  public static final int djm_ms01_Starting_the_air_pump = 2131820782;

  public static final int djm_ms01_mode01_step_01 = 2131820783;

  public static final int djm_ms01_mode01_step_02 = 2131820784;

  public static final int djm_ms01_mode01_step_03 = 2131820785;

  public static final int djm_ms01_mode01_step_04 = 2131820786;

  public static final int djm_ms01_mode01_step_05 = 2131820787;

  public static final int djm_ms01_mode01_step_06 = 2131820788;

  public static final int djm_ms01_mode01_step_07 = 2131820789;

  public static final int djm_ms01_mode01_step_08 = 2131820790;

  /**
   * As with the program texts above, the zero-padded suffixes put djm_ms01_test_text01 through
   * djm_ms01_test_text10 in order, at 2131820791 through 2131820800.
   */
  public static final int djm_ms01_test_text01 = 2131820791;

  public static final int djm_ms01_test_text02 = 2131820792;

  public static final int djm_ms01_test_text03 = 2131820793;

  public static final int djm_ms01_test_text04 = 2131820794;

  public static final int djm_ms01_test_text05 = 2131820795;

  public static final int djm_ms01_test_text06 = 2131820796;

  public static final int djm_ms01_test_text07 = 2131820797;

  public static final int djm_ms01_test_text08 = 2131820798;

  public static final int djm_ms01_test_text09 = 2131820799;

  public static final int djm_ms01_test_text10 = 2131820800;

  public static final int djm_ms01_title_text = 2131820801;

  public static final int djm_new_app_tips_content = 2131820802;

  public static final int djm_new_mcu_tips_content = 2131820803;

  public static final int djm_permission_tips_text01 = 2131820804;

  public static final int djm_permission_tips_text02 = 2131820805;

  public static final int djm_renew_connection_timed_out = 2131820806;

  public static final int djm_renew_server_exception = 2131820807;

  public static final int djm_smy_record_Strength = 2131820808;

  public static final int djm_smy_record_Time = 2131820809;

  public static final int djm_tips = 2131820810;

  public static final int djm_xlistview_footer_hint_normal = 2131820811;

  public static final int djm_xlistview_footer_hint_ready = 2131820812;

  public static final int djm_xlistview_header_hint_loading = 2131820813;

  public static final int djm_xlistview_header_hint_normal = 2131820814;

  public static final int djm_xlistview_header_hint_ready = 2131820815;

  public static final int djm_xlistview_header_last_time = 2131820816;

  public static final int download_complete = 2131820817;

  public static final int error_a11y_label = 2131820818;

  public static final int error_icon_content_description = 2131820819;

  public static final int error_null_cursor = 2131820820;

  public static final int exit_and_clear_user_data = 2131820821;

  public static final int exposed_dropdown_menu_content_description = 2131820822;

  public static final int fab_transformation_scrim_behavior = 2131820823;

  public static final int fab_transformation_sheet_behavior = 2131820824;

  public static final int grant_permission = 2131820825;

  public static final int hide_bottom_view_on_scroll_behavior = 2131820826;

  public static final int icon_content_description = 2131820827;

  public static final int icp_app_string = 2131820828;

  public static final int image_view = 2131820829;

  public static final int incomplete_parameters = 2131820830;

  public static final int item_view_role_description = 2131820831;

  /**
   * The nine library_roundedimageview_ fields run from 2131820832 to 2131820840 only because their
   * shared prefix sorts them together.
   */
  public static final int library_roundedimageview_author = 2131820832;

  public static final int library_roundedimageview_authorWebsite = 2131820833;

  public static final int library_roundedimageview_isOpenSource = 2131820834;

  public static final int library_roundedimageview_libraryDescription = 2131820835;

  public static final int library_roundedimageview_libraryName = 2131820836;

  public static final int library_roundedimageview_libraryVersion = 2131820837;

  public static final int library_roundedimageview_libraryWebsite = 2131820838;

  public static final int library_roundedimageview_licenseId = 2131820839;

  public static final int library_roundedimageview_repositoryLink = 2131820840;

  public static final int limit_exceeded = 2131820841;

  public static final int log_off = 2131820842;

  public static final int login_was_successful = 2131820843;

  /**
   * ls02_Cannot_switch_modes has no djm_ prefix, unlike the other ls02 names. It therefore sits
   * between login_was_successful and the m3_ names instead of in the djm_ls02 block, so search for
   * it by its full name.
   */
  public static final int ls02_Cannot_switch_modes = 2131820844;

  /**
   * The 16 m3_ fields take the values 2131820845 through 2131820860, one apiece, in the order they
   * appear.
   */
  public static final int m3_exceed_max_badge_text_suffix = 2131820845;

  public static final int m3_ref_typeface_brand_medium = 2131820846;

  public static final int m3_ref_typeface_brand_regular = 2131820847;

  public static final int m3_ref_typeface_plain_medium = 2131820848;

  public static final int m3_ref_typeface_plain_regular = 2131820849;

  public static final int m3_sys_motion_easing_emphasized = 2131820850;

  public static final int m3_sys_motion_easing_emphasized_accelerate = 2131820851;

  public static final int m3_sys_motion_easing_emphasized_decelerate = 2131820852;

  public static final int m3_sys_motion_easing_emphasized_path_data = 2131820853;

  public static final int m3_sys_motion_easing_legacy = 2131820854;

  public static final int m3_sys_motion_easing_legacy_accelerate = 2131820855;

  public static final int m3_sys_motion_easing_legacy_decelerate = 2131820856;

  public static final int m3_sys_motion_easing_linear = 2131820857;

  public static final int m3_sys_motion_easing_standard = 2131820858;

  public static final int m3_sys_motion_easing_standard_accelerate = 2131820859;

  public static final int m3_sys_motion_easing_standard_decelerate = 2131820860;

  public static final int man = 2131820861;

  public static final int man_student = 2131820862;

  public static final int material_clock_display_divider = 2131820863;

  public static final int material_clock_toggle_content_description = 2131820864;

  public static final int material_hour_24h_suffix = 2131820865;

  public static final int material_hour_selection = 2131820866;

  public static final int material_hour_suffix = 2131820867;

  public static final int material_minute_selection = 2131820868;

  public static final int material_minute_suffix = 2131820869;

  public static final int material_motion_easing_accelerated = 2131820870;

  public static final int material_motion_easing_decelerated = 2131820871;

  public static final int material_motion_easing_emphasized = 2131820872;

  public static final int material_motion_easing_linear = 2131820873;

  public static final int material_motion_easing_standard = 2131820874;

  public static final int material_slider_range_end = 2131820875;

  public static final int material_slider_range_start = 2131820876;

  public static final int material_slider_value = 2131820877;

  public static final int material_timepicker_am = 2131820878;

  public static final int material_timepicker_clock_mode_description = 2131820879;

  public static final int material_timepicker_hour = 2131820880;

  public static final int material_timepicker_minute = 2131820881;

  public static final int material_timepicker_pm = 2131820882;

  public static final int material_timepicker_select_time = 2131820883;

  public static final int material_timepicker_text_input_mode_description = 2131820884;

  public static final int matters_needing_attention = 2131820885;

  public static final int msg_compress_failed = 2131820886;

  public static final int msg_crop_canceled = 2131820887;

  public static final int msg_crop_failed = 2131820888;

  public static final int msg_operation_canceled = 2131820889;

  /**
   * The mtrl_ fields from here through mtrl_timepicker_confirm number 62, and they take 2131820890
   * through 2131820951. That is 61 steps of one between the first and the last.
   */
  public static final int mtrl_badge_numberless_content_description = 2131820890;

  public static final int mtrl_checkbox_button_icon_path_checked = 2131820891;

  public static final int mtrl_checkbox_button_icon_path_group_name = 2131820892;

  public static final int mtrl_checkbox_button_icon_path_indeterminate = 2131820893;

  public static final int mtrl_checkbox_button_icon_path_name = 2131820894;

  public static final int mtrl_checkbox_button_path_checked = 2131820895;

  public static final int mtrl_checkbox_button_path_group_name = 2131820896;

  public static final int mtrl_checkbox_button_path_name = 2131820897;

  public static final int mtrl_checkbox_button_path_unchecked = 2131820898;

  public static final int mtrl_checkbox_state_description_checked = 2131820899;

  public static final int mtrl_checkbox_state_description_indeterminate = 2131820900;

  public static final int mtrl_checkbox_state_description_unchecked = 2131820901;

  public static final int mtrl_chip_close_icon_content_description = 2131820902;

  public static final int mtrl_exceed_max_badge_number_content_description = 2131820903;

  public static final int mtrl_exceed_max_badge_number_suffix = 2131820904;

  public static final int mtrl_picker_a11y_next_month = 2131820905;

  public static final int mtrl_picker_a11y_prev_month = 2131820906;

  public static final int mtrl_picker_announce_current_range_selection = 2131820907;

  public static final int mtrl_picker_announce_current_selection = 2131820908;

  public static final int mtrl_picker_announce_current_selection_none = 2131820909;

  public static final int mtrl_picker_cancel = 2131820910;

  public static final int mtrl_picker_confirm = 2131820911;

  public static final int mtrl_picker_date_header_selected = 2131820912;

  public static final int mtrl_picker_date_header_title = 2131820913;

  public static final int mtrl_picker_date_header_unselected = 2131820914;

  public static final int mtrl_picker_day_of_week_column_header = 2131820915;

  public static final int mtrl_picker_end_date_description = 2131820916;

  public static final int mtrl_picker_invalid_format = 2131820917;

  public static final int mtrl_picker_invalid_format_example = 2131820918;

  public static final int mtrl_picker_invalid_format_use = 2131820919;

  public static final int mtrl_picker_invalid_range = 2131820920;

  public static final int mtrl_picker_navigate_to_current_year_description = 2131820921;

  public static final int mtrl_picker_navigate_to_year_description = 2131820922;

  public static final int mtrl_picker_out_of_range = 2131820923;

  public static final int mtrl_picker_range_header_only_end_selected = 2131820924;

  public static final int mtrl_picker_range_header_only_start_selected = 2131820925;

  public static final int mtrl_picker_range_header_selected = 2131820926;

  public static final int mtrl_picker_range_header_title = 2131820927;

  public static final int mtrl_picker_range_header_unselected = 2131820928;

  public static final int mtrl_picker_save = 2131820929;

  public static final int mtrl_picker_start_date_description = 2131820930;

  public static final int mtrl_picker_text_input_date_hint = 2131820931;

  public static final int mtrl_picker_text_input_date_range_end_hint = 2131820932;

  public static final int mtrl_picker_text_input_date_range_start_hint = 2131820933;

  public static final int mtrl_picker_text_input_day_abbr = 2131820934;

  public static final int mtrl_picker_text_input_month_abbr = 2131820935;

  public static final int mtrl_picker_text_input_year_abbr = 2131820936;

  public static final int mtrl_picker_today_description = 2131820937;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820938;

  public static final int mtrl_picker_toggle_to_day_selection = 2131820939;

  public static final int mtrl_picker_toggle_to_text_input_mode = 2131820940;

  public static final int mtrl_picker_toggle_to_year_selection = 2131820941;

  public static final int mtrl_switch_thumb_group_name = 2131820942;

  public static final int mtrl_switch_thumb_path_checked = 2131820943;

  public static final int mtrl_switch_thumb_path_morphing = 2131820944;

  public static final int mtrl_switch_thumb_path_name = 2131820945;

  public static final int mtrl_switch_thumb_path_pressed = 2131820946;

  public static final int mtrl_switch_thumb_path_unchecked = 2131820947;

  public static final int mtrl_switch_track_decoration_path = 2131820948;

  public static final int mtrl_switch_track_path = 2131820949;

  public static final int mtrl_timepicker_cancel = 2131820950;

  public static final int mtrl_timepicker_confirm = 2131820951;

  public static final int my_agreement_magnifier = 2131820952;

  public static final int my_app_type = 2131820953;

  public static final int my_applicationId = 2131820954;

  public static final int my_privacyPolicy = 2131820955;

  public static final int next = 2131820956;

  public static final int next_step = 2131820957;

  public static final int nick_name = 2131820958;

  public static final int no_location_permissions = 2131820959;

  /**
   * ok (2131820960) is the lowercase twin of OK (2131820580) near the top. The values lie far
   * apart because every uppercase-initial name sorts before every lowercase one.
   */
  public static final int ok = 2131820960;

  public static final int password_toggle_content_description = 2131820961;

  public static final int path_password_eye = 2131820962;

  public static final int path_password_eye_mask_strike_through = 2131820963;

  public static final int path_password_eye_mask_visible = 2131820964;

  /**
   * path_password_strike_through is 2131820965, while the next field, permission_denied_albums, is
   * 2131820967. This is the one place where neighbouring fields differ by two instead of one, so
   * the table is not a gap-free sequence and no value should be computed from a neighbour's.
   */
  public static final int path_password_strike_through = 2131820965;

  public static final int permission_denied_albums = 2131820967;

  public static final int permission_denied_images = 2131820968;

  public static final int personal_data = 2131820969;

  public static final int pickerview_cancel = 2131820970;

  public static final int pickerview_day = 2131820971;

  public static final int pickerview_hours = 2131820972;

  public static final int pickerview_minutes = 2131820973;

  public static final int pickerview_month = 2131820974;

  public static final int pickerview_seconds = 2131820975;

  public static final int pickerview_submit = 2131820976;

  public static final int pickerview_year = 2131820977;

  public static final int please_choose_therapy_project = 2131820978;

  public static final int please_enter_email = 2131820979;

  public static final int please_enter_password = 2131820980;

  public static final int please_enter_true_phone_number = 2131820981;

  public static final int please_enter_work_number = 2131820982;

  public static final int please_open_bluetooth_permission = 2131820983;

  public static final int please_open_camera_permission = 2131820984;

  public static final int please_scan_order_QR_code = 2131820985;

  public static final int please_scan_supplies_QR_code = 2131820986;

  public static final int please_scan_the_QR_code = 2131820987;

  public static final int please_select_mode = 2131820988;

  public static final int please_stop_to_change_mode = 2131820989;

  public static final int pulses = 2131820990;

  public static final int regist_completed = 2131820991;

  public static final int request_failed = 2131820992;

  /**
   * The response_code_tips_ fields follow text order, not numeric order. The suffix 1001
   * (2131820993) comes before 11001 (2131820994), then 12001 through 12019, and 501 (2131821014)
   * lands after 12019 because the character 5 sorts after 1.
   */
  public static final int response_code_tips_1001 = 2131820993;

  public static final int response_code_tips_11001 = 2131820994;

  public static final int response_code_tips_12001 = 2131820995;

  public static final int response_code_tips_12002 = 2131820996;

  public static final int response_code_tips_12003 = 2131820997;

  public static final int response_code_tips_12004 = 2131820998;

  public static final int response_code_tips_12005 = 2131820999;

  public static final int response_code_tips_12006 = 2131821000;

  public static final int response_code_tips_12007 = 2131821001;

  public static final int response_code_tips_12008 = 2131821002;

  public static final int response_code_tips_12009 = 2131821003;

  public static final int response_code_tips_12010 = 2131821004;

  public static final int response_code_tips_12011 = 2131821005;

  public static final int response_code_tips_12012 = 2131821006;

  public static final int response_code_tips_12013 = 2131821007;

  public static final int response_code_tips_12014 = 2131821008;

  public static final int response_code_tips_12015 = 2131821009;

  public static final int response_code_tips_12016 = 2131821010;

  public static final int response_code_tips_12017 = 2131821011;

  public static final int response_code_tips_12018 = 2131821012;

  public static final int response_code_tips_12019 = 2131821013;

  public static final int response_code_tips_501 = 2131821014;

  /**
   * The all-uppercase suffixes follow the numeric ones, starting with CALLBACKADDRESS at
   * 2131821015, because digits sort before uppercase letters in ASCII.
   */
  public static final int response_code_tips_CALLBACKADDRESS = 2131821015;

  public static final int response_code_tips_CONSUMABLEANALYSIS = 2131821016;

  public static final int response_code_tips_CONSUMABLEERROR = 2131821017;

  public static final int response_code_tips_CUSTOMERURLERROR = 2131821018;

  public static final int response_code_tips_DDVICECODEERROR = 2131821019;

  public static final int response_code_tips_DECRYPTIONERROR = 2131821020;

  public static final int response_code_tips_DEFAULT = 2131821021;

  public static final int response_code_tips_DEVICEBUYNUM = 2131821022;

  public static final int response_code_tips_DEVICECODE = 2131821023;

  public static final int response_code_tips_DEVICEDEL = 2131821024;

  public static final int response_code_tips_DEVICEERROR = 2131821025;

  public static final int response_code_tips_DEVICEFAIL = 2131821026;

  public static final int response_code_tips_DEVICEISSUPPORT = 2131821027;

  public static final int response_code_tips_DEVICENOTNUM = 2131821028;

  public static final int response_code_tips_DEVICENOTORG = 2131821029;

  public static final int response_code_tips_DEVICENOTSALE = 2131821030;

  public static final int response_code_tips_DEVICENOTSHOP = 2131821031;

  public static final int response_code_tips_DEVICENOTYEAR = 2131821032;

  public static final int response_code_tips_DEVICESALEALL = 2131821033;

  public static final int response_code_tips_DEVICESAVESUCCESS = 2131821034;

  public static final int response_code_tips_DEVICETYPEFORBIDDEN = 2131821035;

  public static final int response_code_tips_EMPLOYEEERROR = 2131821036;

  public static final int response_code_tips_ERROR = 2131821037;

  public static final int response_code_tips_NULLMESSAGES = 2131821038;

  public static final int response_code_tips_ON_DATA_ANALYSIS_FAIL = 2131821039;

  public static final int response_code_tips_ON_DATA_FAIL = 2131821040;

  public static final int response_code_tips_ON_ERROR = 2131821041;

  public static final int response_code_tips_ON_ERROR_TIMEOUT = 2131821042;

  public static final int response_code_tips_ON_NOT_UPDATE = 2131821043;

  public static final int response_code_tips_ORGNOTEXIST = 2131821044;

  public static final int response_code_tips_OTHERORGERROR = 2131821045;

  public static final int response_code_tips_PASSWORDFIAL = 2131821046;

  /**
   * The RESPONSE_CODE_ suffixes, such as RESPONSE_CODE_220 at 2131821047, are ordinary uppercase
   * names in this sequence. The number inside each name is only text and has no arithmetic link to
   * the field's value.
   */
  public static final int response_code_tips_RESPONSE_CODE_220 = 2131821047;

  public static final int response_code_tips_RESPONSE_CODE_240 = 2131821048;

  public static final int response_code_tips_RESPONSE_CODE_260 = 2131821049;

  public static final int response_code_tips_RESPONSE_CODE_270 = 2131821050;

  public static final int response_code_tips_RESPONSE_CODE_280 = 2131821051;

  public static final int response_code_tips_RESPONSE_CODE_281 = 2131821052;

  public static final int response_code_tips_RESPONSE_CODE_290 = 2131821053;

  public static final int response_code_tips_RESPONSE_CODE_302 = 2131821054;

  public static final int response_code_tips_RESPONSE_CODE_303 = 2131821055;

  public static final int response_code_tips_RESPONSE_CODE_304 = 2131821056;

  public static final int response_code_tips_RESPONSE_CODE_305 = 2131821057;

  public static final int response_code_tips_RESPONSE_CODE_306 = 2131821058;

  public static final int response_code_tips_RESPONSE_CODE_307 = 2131821059;

  public static final int response_code_tips_RESPONSE_CODE_308 = 2131821060;

  public static final int response_code_tips_RESPONSE_CODE_309 = 2131821061;

  public static final int response_code_tips_RESPONSE_CODE_310 = 2131821062;

  public static final int response_code_tips_RESPONSE_CODE_315 = 2131821063;

  public static final int response_code_tips_RESPONSE_CODE_320 = 2131821064;

  public static final int response_code_tips_RESPONSE_CODE_330 = 2131821065;

  public static final int response_code_tips_RESPONSE_CODE_390 = 2131821066;

  public static final int response_code_tips_RESPONSE_CODE_401 = 2131821067;

  public static final int response_code_tips_SHOPNOTDEVICRTYPE = 2131821068;

  public static final int response_code_tips_SHOPNOTEXIST = 2131821069;

  public static final int response_code_tips_SHOPORGNOTCUSTOM = 2131821070;

  /**
   * response_code_tips_SUCCESS (2131821071) and the plain success field (2131821130) are separate
   * entries with different values, even though the words match apart from case and prefix.
   */
  public static final int response_code_tips_SUCCESS = 2131821071;

  public static final int response_code_tips_SYSTEMERROR = 2131821072;

  public static final int response_code_tips_UPDATEFAILED = 2131821073;

  public static final int response_code_tips_USEING = 2131821074;

  public static final int response_code_tips_USERNAMEFIAL = 2131821075;

  public static final int response_code_tips_USRD = 2131821076;

  public static final int response_code_tips_VERIFICATIONERROR = 2131821077;

  public static final int response_code_tips_VERIFICATIONRESULT = 2131821078;

  public static final int response_code_tips_VERIFYMSG = 2131821079;

  public static final int response_code_tips_VERSIONBIG = 2131821080;

  public static final int response_code_tips_VERSIONNOTEXIST = 2131821081;

  public static final int scankit_confirm = 2131821082;

  public static final int scankit_light = 2131821083;

  public static final int scankit_light_off = 2131821084;

  public static final int scankit_no_code_tip = 2131821085;

  public static final int scankit_scan_tip = 2131821086;

  public static final int scankit_talkback_back = 2131821087;

  public static final int scankit_talkback_photo = 2131821088;

  public static final int scankit_title = 2131821089;

  public static final int scankit_title_all = 2131821090;

  public static final int scankit_title_all_level_two = 2131821091;

  public static final int scankit_title_qr = 2131821092;

  public static final int scankit_title_qr_level_two = 2131821093;

  public static final int search_menu_title = 2131821094;

  public static final int searchbar_scrolling_view_behavior = 2131821095;

  public static final int searchview_clear_text_content_description = 2131821096;

  public static final int searchview_navigation_content_description = 2131821097;

  public static final int selected = 2131821098;

  public static final int set_up = 2131821099;

  public static final int sex = 2131821100;

  public static final int side_sheet_accessibility_pane_title = 2131821101;

  public static final int side_sheet_behavior = 2131821102;

  public static final int status_bar_notification_info_overflow = 2131821103;

  public static final int storage_permissions_not_opened = 2131821104;

  /**
   * The str-prefixed names use camelCase and sort by their characters like all the rest.
   * strNetworkTips names come before strNotification names because e (101) precedes o (111), and
   * strToast and strUpgrade follow in turn.
   */
  public static final int strNetworkTipsCancelBtn = 2131821105;

  public static final int strNetworkTipsConfirmBtn = 2131821106;

  public static final int strNetworkTipsMessage = 2131821107;

  public static final int strNetworkTipsTitle = 2131821108;

  public static final int strNotificationClickToContinue = 2131821109;

  public static final int strNotificationClickToInstall = 2131821110;

  public static final int strNotificationClickToRetry = 2131821111;

  public static final int strNotificationClickToView = 2131821112;

  public static final int strNotificationDownloadError = 2131821113;

  public static final int strNotificationDownloadSucc = 2131821114;

  public static final int strNotificationDownloading = 2131821115;

  public static final int strNotificationHaveNewVersion = 2131821116;

  public static final int strToastCheckUpgradeError = 2131821117;

  public static final int strToastCheckingUpgrade = 2131821118;

  public static final int strToastYourAreTheLatestVersion = 2131821119;

  public static final int strUpgradeDialogCancelBtn = 2131821120;

  public static final int strUpgradeDialogContinueBtn = 2131821121;

  public static final int strUpgradeDialogFeatureLabel = 2131821122;

  public static final int strUpgradeDialogFileSizeLabel = 2131821123;

  public static final int strUpgradeDialogInstallBtn = 2131821124;

  public static final int strUpgradeDialogRetryBtn = 2131821125;

  public static final int strUpgradeDialogUpdateTimeLabel = 2131821126;

  public static final int strUpgradeDialogUpgradeBtn = 2131821127;

  public static final int strUpgradeDialogVersionLabel = 2131821128;

  /**
   * strength_w_cm (2131821129) follows strUpgradeDialogVersionLabel (2131821128), not the other
   * str names. Its lowercase e, right after str, sorts after every uppercase letter that starts
   * the camelCase part of those names.
   */
  public static final int strength_w_cm = 2131821129;

  public static final int success = 2131821130;

  public static final int system_exception = 2131821131;

  /**
   * tem_a_maohao through tem_d_maohao hold four consecutive values, 2131821132 to 2131821135,
   * ordered by the single letter in the middle of each name.
   */
  public static final int tem_a_maohao = 2131821132;

  public static final int tem_b_maohao = 2131821133;

  public static final int tem_c_maohao = 2131821134;

  public static final int tem_d_maohao = 2131821135;

  public static final int the_instrument_can_be_used_directly = 2131821136;

  public static final int the_physical_therapy_has_been_completed = 2131821137;

  public static final int tip_compress = 2131821138;

  public static final int tip_compress_failed = 2131821139;

  public static final int tip_no_camera = 2131821140;

  public static final int tip_permission_camera = 2131821141;

  public static final int tip_permission_camera_storage = 2131821142;

  public static final int tip_permission_storage = 2131821143;

  public static final int tip_tips = 2131821144;

  public static final int tip_type_not_image = 2131821145;

  public static final int update = 2131821146;

  public static final int user_name = 2131821147;

  public static final int validate_success_tip = 2131821148;

  public static final int woman = 2131821149;

  /**
   * Last and highest field. The difference 2131821150 - 2131820544 = 606 is one more than the 605
   * steps between 606 fields, which matches the single jump of two noted above.
   */
  public static final int woman_student = 2131821150;

  /**
   * This private no-argument constructor replaces the default public one, so no code outside the
   * class can create an instance. Nothing inside the class creates one either.
   */
  private R$string() {}
}
