package almera.image.notification;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
	private R() {}
	public static final class drawable {

		public static final int blue_notify_background = 2131165234;
		public static final int claim_btn_toggle = 2131165235;
		public static final int claim_button_pressed = 2131165236;
		public static final int claim_button_unpressed = 2131165237;
		public static final int digger_icon = 2131165257;
		public static final int notification_button_pressed = 2131165349;
		public static final int notification_button_unpressed = 2131165350;
		public static final int notify_blue_city = 2131165355;
		public static final int notify_btn_toggle = 2131165356;
		public static final int notify_icon = 2131165357;
		public static final int notify_money_background = 2131165358;

		private drawable() {}
	}
	public static final class id {

		public static final int notificationBackgroundImage = 2131296433;
		public static final int notificationButton = 2131296434;
		public static final int notificationIcon = 2131296435;
		public static final int notificationText = 2131296436;
		public static final int notificationText2 = 2131296437;
		public static final int textsLinear = 2131296482;

		private id() {}
	}
	public static final class layout {

		public static final int image_notificatoin = 2131427343;

		private layout() {}
	}
	public static final class string {

		public static final int app_name = 2131755010;
		public static final int channel_description_notific = 2131755013;
		public static final int channel_name_notific = 2131755014;
		public static final int notify11 = 2131755109;
		public static final int notify12 = 2131755110;
		public static final int notify13 = 2131755111;
		public static final int notify21 = 2131755112;
		public static final int notify22 = 2131755113;
		public static final int notify23 = 2131755114;
		public static final int notify_claim_1 = 2131755115;
		public static final int notify_claim_2 = 2131755116;
		public static final int notify_factory_builded2 = 2131755117;
		public static final int notify_factory_builded_1 = 2131755118;

		private string() {}
	}
}
