package selderia.notes;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int chip_done = 2131034158;
        public static int chip_leave = 2131034159;
        public static int chip_pending = 2131034160;
        public static int expense = 2131034208;
        public static int income = 2131034213;
        public static int on_primary_container = 2131034736;
        public static int on_surface = 2131034737;
        public static int on_surface_soft = 2131034738;
        public static int on_teacher_primary_container = 2131034739;
        public static int outline = 2131034740;
        public static int primary = 2131034741;
        public static int primary_container = 2131034742;
        public static int primary_dark = 2131034743;
        public static int surface = 2131034758;
        public static int teacher_primary = 2131034765;
        public static int teacher_primary_container = 2131034766;
        public static int teacher_primary_dark = 2131034767;
        public static int warn = 2131034770;
        public static int white = 2131034771;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 2131165305;
        public static int bg_card = 2131165306;
        public static int ic_add = 2131165320;
        public static int ic_back = 2131165322;
        public static int ic_consume = 2131165325;
        public static int ic_course = 2131165326;
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_ledger = 2131165330;
        public static int ic_mine = 2131165334;
        public static int ic_note = 2131165339;
        public static int ic_pin = 2131165340;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_nav = 2131230814;
        public static int box_code = 2131230819;
        public static int box_roles = 2131230820;
        public static int btn_batch = 2131230821;
        public static int btn_consume = 2131230822;
        public static int btn_edit = 2131230823;
        public static int btn_in = 2131230824;
        public static int btn_kick = 2131230825;
        public static int btn_leave = 2131230826;
        public static int btn_logout = 2131230827;
        public static int btn_next_day = 2131230828;
        public static int btn_next_month = 2131230829;
        public static int btn_out = 2131230830;
        public static int btn_prev_day = 2131230831;
        public static int btn_prev_month = 2131230832;
        public static int btn_purge = 2131230833;
        public static int btn_reorder = 2131230834;
        public static int btn_restore = 2131230835;
        public static int btn_send_code = 2131230836;
        public static int btn_submit = 2131230837;
        public static int btn_switch = 2131230838;
        public static int btn_wechat = 2131230839;
        public static int card_user = 2131230844;
        public static int cb_done = 2131230846;
        public static int cb_role_student = 2131230847;
        public static int cb_role_teacher = 2131230848;
        public static int cg_weekdays = 2131230854;
        public static int container = 2131230871;
        public static int et_account = 2131230925;
        public static int et_amount = 2131230926;
        public static int et_code = 2131230927;
        public static int et_content = 2131230928;
        public static int et_email = 2131230929;
        public static int et_feedback_contact = 2131230930;
        public static int et_feedback_content = 2131230931;
        public static int et_name = 2131230932;
        public static int et_nick = 2131230933;
        public static int et_password = 2131230934;
        public static int et_remark = 2131230935;
        public static int et_t_end = 2131230936;
        public static int et_t_start = 2131230937;
        public static int et_title = 2131230938;
        public static int et_total = 2131230939;
        public static int fab = 2131230943;
        public static int iv_pin = 2131230989;
        public static int list_box = 2131231001;
        public static int ll_cloud = 2131231003;
        public static int ll_notices = 2131231004;
        public static int ll_today = 2131231005;
        public static int menu_role = 2131231032;
        public static int nav_consume = 2131231067;
        public static int nav_courses = 2131231068;
        public static int nav_ledger = 2131231069;
        public static int nav_mine = 2131231070;
        public static int nav_notes = 2131231071;
        public static int progress = 2131231111;
        public static int row_about = 2131231123;
        public static int row_account = 2131231124;
        public static int row_contact = 2131231125;
        public static int row_devices = 2131231126;
        public static int row_notice = 2131231128;
        public static int row_server = 2131231129;
        public static int row_trash = 2131231130;
        public static int rv = 2131231131;
        public static int rv_courses = 2131231132;
        public static int rv_ledger = 2131231133;
        public static int rv_lessons = 2131231134;
        public static int rv_notes = 2131231135;
        public static int rv_today = 2131231136;
        public static int rv_trash = 2131231137;
        public static int tg_io = 2131231243;
        public static int til_account = 2131231244;
        public static int til_code = 2131231245;
        public static int til_email = 2131231246;
        public static int til_nick = 2131231247;
        public static int toolbar = 2131231253;
        public static int tv_account = 2131231265;
        public static int tv_amount = 2131231266;
        public static int tv_avatar = 2131231267;
        public static int tv_badge = 2131231268;
        public static int tv_balance = 2131231269;
        public static int tv_body = 2131231270;
        public static int tv_contact_info = 2131231271;
        public static int tv_content = 2131231272;
        public static int tv_current = 2131231273;
        public static int tv_date = 2131231274;
        public static int tv_day = 2131231275;
        public static int tv_done = 2131231276;
        public static int tv_empty = 2131231277;
        public static int tv_icp = 2131231278;
        public static int tv_in = 2131231279;
        public static int tv_info = 2131231280;
        public static int tv_left = 2131231281;
        public static int tv_limit = 2131231282;
        public static int tv_month = 2131231283;
        public static int tv_name = 2131231284;
        public static int tv_next = 2131231285;
        public static int tv_nick = 2131231286;
        public static int tv_note = 2131231287;
        public static int tv_notice_count = 2131231288;
        public static int tv_out = 2131231289;
        public static int tv_police = 2131231290;
        public static int tv_remark = 2131231291;
        public static int tv_sched = 2131231292;
        public static int tv_seq = 2131231293;
        public static int tv_server = 2131231294;
        public static int tv_source = 2131231295;
        public static int tv_stat = 2131231296;
        public static int tv_status = 2131231297;
        public static int tv_sub = 2131231298;
        public static int tv_time = 2131231299;
        public static int tv_tip = 2131231300;
        public static int tv_title = 2131231301;
        public static int tv_total_label = 2131231302;
        public static int tv_trash_count = 2131231303;
        public static int tv_type = 2131231304;
        public static int tv_version = 2131231305;
        public static int tv_welcome = 2131231306;
        public static int v_bar = 2131231312;

        private id() {}
    }

    public static final class layout {
        public static int activity_course_detail = 2131427356;
        public static int activity_course_edit = 2131427357;
        public static int activity_devices = 2131427358;
        public static int activity_login = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_note_edit = 2131427362;
        public static int activity_notice_center = 2131427363;
        public static int activity_trash = 2131427364;
        public static int fragment_account = 2131427381;
        public static int fragment_courses = 2131427382;
        public static int fragment_mine = 2131427383;
        public static int fragment_notes = 2131427384;
        public static int fragment_today = 2131427385;
        public static int item_course = 2131427387;
        public static int item_device = 2131427388;
        public static int item_ledger = 2131427389;
        public static int item_lesson = 2131427390;
        public static int item_note = 2131427391;
        public static int item_notice_center = 2131427392;
        public static int item_today_lesson = 2131427393;
        public static int item_trash = 2131427394;
        public static int view_feedback_form = 2131427456;

        private layout() {}
    }

    public static final class menu {
        public static int menu_bottom = 2131558400;
        public static int menu_bottom_student = 2131558401;
        public static int menu_bottom_teacher = 2131558402;
        public static int menu_role = 2131558403;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Selderia = 2131821081;
        public static int Theme_Selderia_Student = 2131821082;
        public static int Theme_Selderia_Teacher = 2131821083;

        private style() {}
    }
}
