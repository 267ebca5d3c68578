package collaboration.infrastructure.ui.util;

public class BOCompileConfig {

	/* 单个 Fragment 是否可以重复使用
	 * */
	public static final boolean FragmentManager_Reused = true;
	
	/* 使用 Office 365 认证时默认的登录方法
	 * 如果为 true 则使用 Office 365 Moss Login API
	 * 如果为 false 则使用 Office 365 Graph Login API
	 * */
	public static final boolean O365_Login_Moss = false;
}
