/*
 * Groups the preference key names, which the application and the service pass to SPhelper, under
 * the nested SP interface.
 */
package zm.mobile.base;

public interface Constant {

	interface SP {
		String IS_INIT = "is_init"; // 是否初始化过程属性信息
		String NOTIFICATION = "notification"; // 是否推送信息
		String UPDATE_SOFT_NOTIFICATION = "update_soft_notification";
		/**
		 * Stored as a string and sent to the server so it returns only notices newer than this id.
		 */
		String NOTIFICATION_MAX_ID = "notification_max_id"; // 获得消息的最大ID, 以后只拉去比该id大的消息;
		String ABOUT_CONTENT = "about_content"; // 关于内容
		String BIGIMAGEPATH = "bigimagepath";
		String SMALLIMAGEPATH = "smallimagepath";
		String BIGPIC = "bigPic";
		String SMALLPIC = "smallPic";
		String DOMAIN = "domain";
		String INTALL_STATISTICS = "intall_statistics"; // 安装统计
		String LAST_VERSION_NAME = "last_version_name";
	}
}
