package de.caltevio.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int auth_background = 2131165263;

    public static int ic_full_space_mode_switch = 2131165302;

    public static int ic_home_space_mode_switch = 2131165303;

    public static int ic_launcher_background = 2131165304;

    public static int ic_launcher_foreground = 2131165305;

    public static int ic_launcher_foreground_src = 2131165306;

    public static int ic_map_pin = 2131165307;

    public static int round_pushpin_1f4cd = 2131165338;
  }

  public static final class id {
    private id() {}

    public static int map_bounds_runnable = 2131230840;

    public static int map_events_pick_overlay = 2131230841;

    public static int map_last_zoom = 2131230842;

    public static int map_location_overlay = 2131230843;

    public static int map_pick_callback_holder = 2131230844;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class raw {
    private raw() {}

    public static int legal_agb_de = 2131558402;

    public static int legal_agb_en = 2131558403;

    public static int legal_policy_de = 2131558404;

    public static int legal_policy_en = 2131558405;
  }

  public static final class string {
    private string() {}

    public static int account_my_places_empty = 2131623965;

    public static int account_my_places_title = 2131623966;

    public static int account_title = 2131623967;

    public static int add = 2131623968;

    public static int add_place_create_failed = 2131623969;

    public static int add_place_hint_center = 2131623970;

    public static int add_place_image_selected = 2131623971;

    public static int add_place_latitude = 2131623972;

    public static int add_place_longitude = 2131623973;

    public static int add_place_map_tap_hint = 2131623974;

    public static int add_place_need_login = 2131623975;

    public static int add_place_pick_image = 2131623976;

    public static int add_place_pick_map = 2131623977;

    public static int add_place_success_refresh = 2131623978;

    public static int add_place_title = 2131623979;

    public static int add_place_translation_failed = 2131623980;

    public static int add_place_upload_failed = 2131623981;

    public static int add_place_use_gps = 2131623982;

    public static int add_place_validation_coords = 2131623983;

    public static int add_place_validation_image = 2131623984;

    public static int add_place_validation_name = 2131623985;

    public static int agb_title_de = 2131623986;

    public static int agb_title_en = 2131623987;

    public static int app_name = 2131623989;

    public static int auth_error_country_missing = 2131623990;

    public static int auth_error_login_failed = 2131623991;

    public static int auth_error_network = 2131623992;

    public static int auth_error_registration_failed = 2131623993;

    public static int auth_error_security_answer_missing = 2131623994;

    public static int auth_error_security_question_missing = 2131623995;

    public static int auth_error_storage = 2131623996;

    public static int auth_error_username_code = 2131623997;

    public static int auth_error_username_taken = 2131623998;

    public static int auth_passwords_no_match = 2131623999;

    public static int avatar_format_unsupported = 2131624001;

    public static int avatar_from_camera = 2131624002;

    public static int avatar_from_gallery = 2131624003;

    public static int avatar_upload_failed = 2131624004;

    public static int avatar_uploading = 2131624005;

    public static int back = 2131624006;

    public static int cancel = 2131624027;

    public static int category = 2131624028;

    public static int change_password = 2131624029;

    public static int change_password_button = 2131624030;

    public static int chat_accept = 2131624031;

    public static int chat_call = 2131624032;

    public static int chat_call_ringing = 2131624033;

    public static int chat_create_group = 2131624034;

    public static int chat_create_group_confirm = 2131624035;

    public static int chat_decline = 2131624036;

    public static int chat_done = 2131624037;

    public static int chat_group_invite_title = 2131624038;

    public static int chat_group_members_hint = 2131624039;

    public static int chat_group_missing = 2131624040;

    public static int chat_group_name = 2131624041;

    public static int chat_image_close_fullscreen = 2131624042;

    public static int chat_image_discard = 2131624043;

    public static int chat_image_encode_failed = 2131624044;

    public static int chat_image_preview = 2131624045;

    public static int chat_image_source_title = 2131624046;

    public static int chat_incoming_call = 2131624047;

    public static int chat_join = 2131624048;

    public static int chat_join_group_failed = 2131624049;

    public static int chat_message_hint = 2131624050;

    public static int chat_new_message = 2131624051;

    public static int chat_no_conversations = 2131624052;

    public static int chat_section = 2131624053;

    public static int chat_send = 2131624054;

    public static int chat_tab_direct = 2131624055;

    public static int chat_tab_groups = 2131624056;

    public static int chat_title = 2131624057;

    public static int chat_user_not_found = 2131624058;

    public static int chat_voice_discard = 2131624059;

    public static int chat_voice_memo = 2131624060;

    public static int chat_voice_play = 2131624061;

    public static int chat_voice_preview = 2131624062;

    public static int chat_voice_preview_short = 2131624063;

    public static int chat_voice_recording = 2131624064;

    public static int chat_voice_stop = 2131624065;

    public static int code_min = 2131624068;

    public static int continue_button = 2131624088;

    public static int country = 2131624089;

    public static int country_list_empty = 2131624090;

    public static int create_account = 2131624091;

    public static int current_password = 2131624092;

    public static int delete_account = 2131624096;

    public static int delete_account_confirm_1_message = 2131624097;

    public static int delete_account_confirm_1_title = 2131624098;

    public static int delete_account_confirm_2_message = 2131624099;

    public static int delete_account_confirm_2_title = 2131624100;

    public static int delete_account_error_failed = 2131624101;

    public static int delete_account_error_title = 2131624102;

    public static int delete_next = 2131624103;

    public static int distance_kilometers = 2131624104;

    public static int distance_meters = 2131624105;

    public static int done = 2131624106;

    public static int gps_label = 2131624121;

    public static int language_option_de = 2131624125;

    public static int language_option_en = 2131624126;

    public static int legal_close = 2131624127;

    public static int list = 2131624128;

    public static int loading_maps = 2131624129;

    public static int login = 2131624130;

    public static int logout = 2131624131;

    public static int map = 2131624189;

    public static int map_empty_owned = 2131624190;

    public static int map_filter_reset = 2131624191;

    public static int map_filter_title = 2131624192;

    public static int my_location = 2131624199;

    public static int network_sync_status = 2131624201;

    public static int network_sync_zero_mode = 2131624202;

    public static int new_password_min = 2131624203;

    public static int new_password_repeat = 2131624204;

    public static int next = 2131624205;

    public static int no_image = 2131624206;

    public static int no_maps_unlocked = 2131624207;

    public static int no_places = 2131624208;

    public static int not_signed_in = 2131624210;

    public static int not_signed_in_short = 2131624211;

    public static int ok = 2131624213;

    public static int open_store = 2131624214;

    public static int password = 2131624215;

    public static int password_error_failed = 2131624216;

    public static int password_error_min = 2131624217;

    public static int password_repeat = 2131624218;

    public static int passwords_dont_match = 2131624219;

    public static int permission_rationale_body_camera = 2131624220;

    public static int permission_rationale_body_location = 2131624221;

    public static int permission_rationale_body_mic = 2131624222;

    public static int permission_rationale_continue = 2131624223;

    public static int permission_rationale_not_now = 2131624224;

    public static int permission_rationale_title_camera = 2131624225;

    public static int permission_rationale_title_location = 2131624226;

    public static int permission_rationale_title_mic = 2131624227;

    public static int place_cd_delete = 2131624228;

    public static int place_cd_downvote = 2131624229;

    public static int place_cd_upvote = 2131624230;

    public static int place_chat_section_title = 2131624231;

    public static int place_choose_photo = 2131624232;

    public static int place_delete_requires_globalid = 2131624233;

    public static int place_description = 2131624234;

    public static int place_image_upload_no_country = 2131624235;

    public static int place_image_uploading = 2131624236;

    public static int place_name = 2131624237;

    public static int place_snackbar_delete_already_voted = 2131624238;

    public static int place_snackbar_delete_daily_limit = 2131624239;

    public static int place_snackbar_delete_vote_failed = 2131624240;

    public static int place_snackbar_delete_vote_recorded = 2131624241;

    public static int place_snackbar_image_too_large = 2131624242;

    public static int place_snackbar_marker_deleted = 2131624243;

    public static int place_snackbar_network_error = 2131624244;

    public static int place_snackbar_no_country_json_short = 2131624245;

    public static int place_snackbar_server_error = 2131624246;

    public static int place_snackbar_upload_failed_generic = 2131624247;

    public static int place_snackbar_upload_success = 2131624248;

    public static int place_snackbar_uploading_image_kb = 2131624249;

    public static int place_vote_failed = 2131624250;

    public static int place_vote_need_login = 2131624251;

    public static int place_vote_no_country_json = 2131624252;

    public static int places_count = 2131624253;

    public static int places_count_marker = 2131624254;

    public static int places_count_treffer = 2131624255;

    public static int places_list_sort = 2131624256;

    public static int places_list_sort_global_id_high_low = 2131624257;

    public static int places_list_sort_global_id_low_high = 2131624258;

    public static int places_list_sort_name_az = 2131624259;

    public static int places_list_sort_nearest = 2131624260;

    public static int places_list_sort_newest_upload = 2131624261;

    public static int places_no_results = 2131624262;

    public static int please_choose = 2131624263;

    public static int policy_title_de = 2131624264;

    public static int policy_title_en = 2131624265;

    public static int post_login_info_body = 2131624266;

    public static int post_login_info_title = 2131624267;

    public static int registration_legal_separator = 2131624271;

    public static int registration_missing_fields = 2131624272;

    public static int registration_success_login = 2131624273;

    public static int search_placeholder = 2131624277;

    public static int search_placeholder_map = 2131624278;

    public static int security_answer = 2131624279;

    public static int security_question = 2131624280;

    public static int security_question_car = 2131624281;

    public static int security_question_dog = 2131624282;

    public static int security_question_friend = 2131624283;

    public static int security_question_game = 2131624284;

    public static int security_question_school = 2131624285;

    public static int settings_language = 2131624291;

    public static int settings_language_de = 2131624292;

    public static int settings_language_en_us = 2131624293;

    public static int settings_manual_sync = 2131624294;

    public static int settings_manual_sync_description = 2131624295;

    public static int settings_manual_sync_progress = 2131624296;

    public static int settings_save_chat_media_gallery = 2131624297;

    public static int settings_save_chat_media_gallery_summary = 2131624298;

    public static int settings_title = 2131624299;

    public static int show_on_map = 2131624300;

    public static int signup = 2131624301;

    public static int stay_logged_in = 2131624309;

    public static int store_billing_buy_disabled_explain = 2131624310;

    public static int store_billing_debug_banner = 2131624311;

    public static int store_billing_unavailable = 2131624312;

    public static int store_buy = 2131624313;

    public static int store_countries_heading = 2131624314;

    public static int store_coupon_exhausted = 2131624315;

    public static int store_coupon_field_hint = 2131624316;

    public static int store_coupon_invalid = 2131624317;

    public static int store_coupon_maps_remaining = 2131624318;

    public static int store_coupon_pick_n = 2131624319;

    public static int store_coupon_pick_title = 2131624320;

    public static int store_coupon_redeem = 2131624321;

    public static int store_coupon_section = 2131624322;

    public static int store_coupon_valid_maps = 2131624323;

    public static int store_coupon_validate = 2131624324;

    public static int store_entries_loaded = 2131624325;

    public static int store_global_id_file = 2131624326;

    public static int store_global_id_not_found = 2131624327;

    public static int store_global_id_result = 2131624328;

    public static int store_hero_body = 2131624329;

    public static int store_hero_title = 2131624330;

    public static int store_meta_europa_desc = 2131624331;

    public static int store_meta_vip_desc = 2131624332;

    public static int store_meta_weltweit_desc = 2131624333;

    public static int store_owned = 2131624334;

    public static int store_packages_api_note = 2131624335;

    public static int store_packages_heading = 2131624336;

    public static int store_price_per_map = 2131624337;

    public static int store_purchase_error = 2131624338;

    public static int store_purchase_success = 2131624339;

    public static int store_search_label = 2131624340;

    public static int store_title = 2131624341;

    public static int unlocked_maps = 2131624349;

    public static int username = 2131624350;

    public static int whatsapp_join_button = 2131624351;

    public static int whatsapp_join_title = 2131624352;

    public static int zoom_in = 2131624353;

    public static int zoom_out = 2131624354;

    public static int chat_hang_up = 2131624355;

    public static int chat_leave_group = 2131624356;

    public static int chat_delete_group = 2131624357;
  }

  public static final class style {
    private style() {}

    public static int Theme_LostUrbex = 2131689743;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820546;

    public static int file_paths = 2131820547;

    public static int locales_config = 2131820548;
  }
}
