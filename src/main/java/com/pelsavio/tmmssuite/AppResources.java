package com.pelsavio.tmmssuite;

import com.pelsavio.tmmssuite.mdm.R;

/**
 * The app's resource ids under the names the shared code uses.
 */
public class AppResources {
    public static class String {
        public static final int product_update_title = R.string.product_update_title;
        public static final int product_update_msg = R.string.product_update_msg;
        public static final int product_updating_title = R.string.product_updating_title;
        public static final int product_updating_msg = R.string.product_updating_msg;
        public static final int product_update_result_title = R.string.product_update_result_title;
        public static final int product_update_use_cancel = R.string.product_update_use_cancel;
        public static final int product_update_product_install_title = R.string.product_update_product_install_title;
        public static final int product_update_product_install_msg = R.string.product_update_product_install_msg;
        public static final int product_update_no_update_needed = R.string.product_update_no_update_needed;
        public static final int product_update_failed = R.string.product_update_failed;
        public static final int product_update_file_damaged = R.string.product_update_file_damaged;
        public static final int product_update_network_problem = R.string.product_update_network_problem;
        public static final int product_update_limited_space = R.string.product_update_limited_space;
        public static final int upgrade_needed_notification = R.string.upgrade_needed_notification;
        public static final int notification_ongoing = R.string.notification_ongoing;
        public static final int app_push_start_download_ticket = R.string.app_push_start_download_ticket;
        public static final int app_push_download_complete_ticket = R.string.app_push_download_complete_ticket;
        public static final int app_push_download_failed_ticket = R.string.app_push_download_failed_ticket;
    }

    public static class Drawable2 {
        public static final int icon_notification = R.drawable.icon_notification;
        public static final int ico_notification_list_update = R.drawable.ico_notification_list_update;
        public static final int ico_notification_list_eos = R.drawable.ico_notification_list_eos;
    }

    public static class Id {
        public static final int product_down_title = R.id.product_down_title;
        public static final int tv_product_down_per = R.id.tv_product_down_per;
        public static final int tv_product_cancel = R.id.tv_product_cancel;
        public static final int pb_product_down = R.id.pb_product_down;
        public static final int download_title = R.id.download_title;
        public static final int download_percent = R.id.download_percent;
        public static final int download_progress = R.id.download_progress;
    }

    public static class Layout {
        public static final int product_dwd_ntf = R.layout.product_dwd_ntf;
        public static final int product_dwd_ntf2 = R.layout.product_dwd_ntf2;
        public static final int download_progress = R.layout.download_progress;
    }
}
