/*
 * Compile-time build settings for the app, all held as static final fields: boolean switches that
 * turn screens and features on or off, push numbers, the login server table, the chosen push mode
 * and the push and register server endpoints. The primitive and String fields are compile-time
 * constants, so the compiler copies their values into the classes that read them, and a change
 * here only takes effect once those classes are rebuilt. The two login arrays are not constants of
 * that kind and are read at run time.
 */
package com.solverex;

/**
 * Holds only static fields and has no methods, so it is read directly and never instantiated for
 * its values.
 */
public class AppDefined {
	/**
	 * 控制设备一键报警按钮显示
	 */
	public static final boolean IS_CONFIG_DEV_ONE_KEY_ALARM = false;

	/**
	 * 高斯功能开关
	 */
	public static final boolean IS_CONFIG_GAO_SI = false;

	/**
	 * 控制防区报警设置按钮显示
	 */
	public static final boolean IS_CONFIG_ALARM_SWITCH = false;

	/**
	 * 控制邮箱功能开关
	 */
	public static final boolean IS_CONFIG_EMAIL = false;

	/**
	 * 控制技术支持电话按钮显示
	 */
	public static final boolean IS_CONFIG_CALL_TECHNICAL_SUPPORT = false;

	/**
	 * 控制APP获取天气功能
	 */
	public static final boolean IS_CONFIG_GET_WEATHER = false;

	/**
	 * 控制APP用户手动开启一键报警按钮显示
	 */
	public static final boolean IS_CONFIG_USER_ONE_KEY_ALARM = false;

	/**
	 * 控制解码模式切换功能
	 */
	public static final boolean IS_CONFIG_DECODE_MODE_CHANGE = false;

	/**
	 * 控制发送短信按钮显示
	 */
	public static final boolean IS_CONFIG_SEND_SMS = false;

	/**
	 * 控制APP版本检测更新功能
	 */
	public static final boolean IS_CONFIG_APP_UPDATE = false;

	/**
	 * 控制APP手势锁功能
	 */
	public static final boolean IS_CONFIG_GESTURE_LOCK_EN = false;

	/**
	 * 控制APP手势锁功能默认是否开启
	 */
	public static final boolean IS_CONFIG_GESTURE_LOCK_DEFAULT_OPEN = false;

	/**
	 * 控制是否添加希腊服务
	 */
	public static final boolean IS_CONFIG_GREECE = false;

	/**
	 * 控制政策功能按钮显示
	 */
	public static final boolean IS_CONFIG_POLICY = false;

	/**
	 * 控制WPRO界面UI显示
	 */
	public static final boolean IS_CONFIG_WPRO_APP = false;

	/**
	 * 控制是否展示健康功能按钮
	 */
	public static final boolean IS_CONFIG_HEALTH = false;

	/**
	 * 控制登录界面是否可编辑IP
	 */
	public static final boolean IS_CONFIG_LOGIN_EDIT_IP = true;

	/**
	 * 控制是否增加设备分享到手机功能 true 显示 false 隐藏
	 */
	public static final boolean IS_CONFIG_SHARE_DEVICE = false;

	/**
	 * 控制Fortune3是否检测新IPC
	 */
	public static final boolean IS_CONFIG_FORTUNE3_CHECK_NEW_IPC = false;

	/**
	 * 控制是否开启debug按钮
	 */
	public static final boolean IS_CONFIG_OPEN_DEBUG_BUTTON = false;

	/**
	 * true默认开启报警警报
	 */
	public static final boolean IS_CONFIG_OPEN_SOUND = true;

	/**
	 * 控制是否使用认证服务器
	 */
	public static final boolean IS_CONFIG_AUTHENTICATION_SERVER = true;

	/**
	 * 控制是否允许添加设备时选择添加方式
	 */
	public static final boolean IS_CONFIG_SELECT_ADD_DEVICE = false;

	/**
	 * 控制是否定时显示报警对话框
	 */
	public static final boolean IS_CONFIG_TIMING_SHOW_ALARM_DIALOG = true;

	/**
	 * 控制是否允许设置视频界面镜像
	 */
	public static final boolean IS_CONFIG_PTZ_MIRROR = true;

	/**
	 * 控制是否允许远程配置设备
	 */
	public static final boolean IS_CONFIG_REMOTE_CONFIG_DEV = true;

	/**
	 * 控制是否使用旧控制面版样式
	 */
	public static final boolean IS_CONFIG_PANEL_OLD_VIEW = false;

	/**
	 * 控制是否显示探测器名称长度
	 */
	public static final boolean IS_CONFIG_SHOW_SENSER_NAME_LENGTH = true;

	/**
	 * 控制是否支持手机、邮箱注册
	 */
	public static final boolean IS_CONFIG_PHONE_EMAIL_REGISTER = true;

	/**
	 * 控制是否显示通知栏推送
	 */
	public static final boolean IS_CONFIG_SHOW_NOTIFICATION_PUSH = true;

	/**
	 * 控制是否允许修改登录账号
	 */
	public static final boolean IS_CONFIG_EDIT_LOGIN_ACCOUNT = true;

	/**
	 * 控制是否显示报警界面
	 */
	public static final boolean IS_CONFIG_SHOW_ALARM_ACTIVITY = true;

	/**
	 * 控制是否是开启全屏的竖屏APP
	 */
	public static final boolean IS_CONFIG_VERTICAL_SCREEN_FULL = true;

	/**
	 * 控制是否显示广告
	 */
	public static final boolean IS_CONFIG_ADVER = true;

	/**
	 * 控制是否显示报警信息
	 */
	public static final boolean IS_CONFIG_ALARM_INFO = true;

	/**
	 * 控制烟雾弹控制DVR功能
	 */
	public static final boolean IS_CONFIG_SMOKE_BOMB_CONTROL_DVR = true;

	/**
	 * 控制烟雾弹控制FISH功能
	 */
	public static final boolean IS_CONFIG_SMOKE_BOMB_CONTROL_FISH = true;

	/**
	 * 推送编号
	 */
	public final static int APP_PUSH_NUM = 9;
	/**
	 * 华为推送编号
	 */
	public final static int APP_PUSH_NUM_HUAWEI = 59;

	/**
	 * 内部地区号
	 */
	public final static int CODE_AREA_ID = 1;

	/**
	 * 控制手势锁默认密码设置
	 */
	public final static String GESTURE_LOCK_PWD = "1475369";

	/**
	 * 定制版APP登陆
	 */

	public final static int LOGIN_CUSTOM_ID = 1;

	/**
	 * Private endpoint constants pair up by name suffix, so each ADDRESS_x goes with the PORT_x of
	 * the same suffix. Several pairs share one port value, which means only the address tells them
	 * apart. None of these is visible outside the class except through the public login arrays
	 * below.
	 */
	private static final int PORT_CHINA = 7886;
	private static final int PORT_CHINA2 = 7885;
	private static final int PORT_CHINA3 = 7884;
	private static final int PORT_OVERSEAS = 7886;
	private static final int PORT_CUSTOM = 7886;
	/**
	 * These hold host names or IP literals as plain text, and nothing in this class resolves or
	 * checks them.
	 */
	private static final String ADDRESS_CHINA = "server-a.example";
	private static final String ADDRESS_CHINA2 = "server-b.example";
	private static final String ADDRESS_CHINA3 = "server-c.example";
	private static final String ADDRESS_OVERSEAS = "203.0.113.10";
	private static final String ADDRESS_CUSTOM = "login-custom.example";

	/**
	 * LOGIN_ADDRESS and LOGIN_PORT are parallel arrays in which index i of one matches index i of
	 * the other. Here each holds a single entry, the custom pair, so any code that walks them sees
	 * just one server. To add a server, append to both arrays at the same position so the lengths
	 * stay equal.
	 */
	public static final String[] LOGIN_ADDRESS = {ADDRESS_CUSTOM};
	/**
	 * This must keep the same length and order as LOGIN_ADDRESS.
	 */
	public static final int[] LOGIN_PORT = {PORT_CUSTOM};

	/**
	 * 控制是否展示华为推送
	 */
	public static final boolean IS_CONFIG_HUAWEI = false;

    /************************ 手动选择推送方式 *********************/
    /**
	 * 美安推送方式
	 */
	public final static int PUSH_MODE_MEIAN = 0;
	/**
	 * 极光推送方式
	 */
	public final static int PUSH_MODE_JIGUANG = 1;

	/**
	 * 信鸽推送方式
	 */
	public final static int PUSH_MODE_XINGE = 2;

	/**
	 * FCM推送
	 */
	public final static int PUSH_MODE_FCM = 3;


	/**
	 * 应用启动选择的推送方式
	 */
	public final static int PUSH_MODE_SELECT = PUSH_MODE_XINGE;
	/**
	 * 控制是否双推推送（美安推送 和 极光 推送 ）true 开启双推
	 */
	public static final boolean IS_CONFIG_DOUBLE_PUSH = true;

	/*** * 美安服务器ip和端口 */
	public static final String PUSH_SERVER_IP = "203.0.113.20";
	/**
	 * This port goes with PUSH_SERVER_IP above. The register server that follows uses the same IP
	 * but its own port, so the two services are told apart only by port.
	 */
	public static final int PUSH_SERVER_PORT = 5879;
	public static final String REGISTER_SERVER_IP = "203.0.113.20";
	public static final int REGISTER_SERVER_PORT = 7809;
	/**
	 * The notification channel is named by a string, while the notification itself is identified
	 * by this separate int.
	 */
	public static final String NOTIFICATION_PUSH_CHANNEL_ID = "FF10";
	public static final int NOTIFICATION_PUSH_ID = 65296;

	/**
	 * 呼叫客服电话的电话号码
	 */
	public static final String TECHNICAL_SUPPORT_PHONE_NUMBER = "tel:10000000000";

	/**
	 * 控制APP记录功能
	 */
	public static final boolean IS_CONFIG_APP_RECORD = false;
}
