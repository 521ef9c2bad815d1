/*
 * Builds the addresses of the server endpoints the app calls, by appending a path and optional
 * query text to the single URL_HEAD prefix. Most entries are public string constants, and many of
 * them end in "=" so the caller appends the value. The static methods assemble complete query
 * strings from their arguments through plain string concatenation, which applies no URL encoding;
 * a null String argument becomes the text "null". Several static fields call
 * MobileConfig.getMobileConfig(CityLoveApplication.mContext) while the class is being initialized,
 * so their udid and model values are whatever those calls return at that moment and never change
 * afterward. Constant fields built only from literals are inlined by the compiler, so reading them
 * alone does not trigger that initialization.
 */
package com.talvalia.utils;

import com.welvivel.citylove.CityLoveApplication;

/**
 * 
 * @Description url地址帮助类
 * 
 */
public class UrlHelper {
	// 默认编码
	public static final String DEFAULT_ENCODING = "UTF-8";

	// 域名
	public static final String URL_HEAD = "http://api.app.example/";
	// 登录url
	public static final String LOGIN_URL = URL_HEAD + "index/login";
	// 退出
	public static final String EXIT_APP_URL = URL_HEAD + "profile/quit";
	// 建议
	public static final String FEED_BACK = URL_HEAD + "profile/idea";
	// 注册
	public static final String REG_SIGN_URL = URL_HEAD + "register/sign";
	// 上传个人信息url
	public static final String REG_DETAIL_INFO_URL = URL_HEAD + "register/basic";
	// 上传用户脸
	public static final String REG_UP_PHOTO_URL = URL_HEAD + "register/upface";
	// 注册时上传脸
	public static final String REG_FACE_URL = URL_HEAD + "reg/upface";
	// 首页，显示正在广播和最近登陆者
	public static final String SQUARE_NEARBY_URL = URL_HEAD + "index/nearby?page=";
	// 最近登陆模块
	public static final String RECENTLY_LOGIN_URL = URL_HEAD + "index/newsign?page=";
	// 用户主页
	public static final String HOME_URL = URL_HEAD + "home/";
	// 用户主页
	public static final String USER_PHOTO_URL = URL_HEAD + "home/photo";
	// 关注好友
	public static final String ATTENT_FRIEND_URL = URL_HEAD + "friend/add?user=";
	// 删除关注
	public static final String DELETE_ATTENT = URL_HEAD + "friend/del?user=";
	// 打招呼
	public static final String SEND_MSG_URL = URL_HEAD + "msg/send";
	// 邀请用户
	public static final String INVITE_URL = URL_HEAD + "invite";
	// 邀请用户
	public static final String INVITE_USER_URL = URL_HEAD + "invite/users?page=";
	// 验证邀请码的有效性
	public static final String VALIDATE_INVITE_URL = URL_HEAD + "invite/validate?code=";
	// 获取礼物列表
	public static final String GIFT_ALL_URL = URL_HEAD + "gift?version=";
	// 加载聊天消息
	public static final String MSG_ALL_URL = URL_HEAD + "msg?time=";
	// 加载大厅消息
	public static final String MSG_HALL_URL = URL_HEAD + "hall";
	// 发送大厅消息
	public static final String MSG_SEND_URL = URL_HEAD + "hall/msg?memo=";
	// 发送大厅语音消息
	public static final String MSG_SEND_VOICE_URL = URL_HEAD + "hall/upvoice?length=";
	// 随机获取一条答题
	public static final String MSG_WENDA_QUESTION_URL = URL_HEAD + "wenda/random?pos=";
	// 兑换列表
	public static final String URL_EXCHANGE_LST_URL = URL_HEAD + "shop/convert?type=";
	// 兑换日志
	public static final String URL_EXCHANGE_LOG_URL = URL_HEAD + "shop/logs?page=";
	// 兑换码
	public static final String URL_EXCHANGE_GIFT_URL = URL_HEAD + "shop/exchange?id=";
	// 兑换话费
	public static final String URL_SHOP_PHONE_MOENY_URL = URL_HEAD + "shop/telephone?num=";
	// 兑换Q币
	public static final String URL_SHOP_QCOINS_URL = URL_HEAD + "shop/qcoins?num=";
	// 充值钻石
	public static final String USER_SHOP_DIAMOND_URL = URL_HEAD + "shop/diamond?num=";
	// 钻石商城
	public static final String USER_SHOP_URL = URL_HEAD + "shop";
	// 获取钻石商品列表
	public static final String URL_SHOP_GOODS_URL = URL_HEAD + "shop/goods";
	// 获取可用兑换列表
	public static final String USER_EXCHANGE_LST_URL = URL_HEAD + "task/coins";
	// 签到领取金币
	public static final String USER_SIGN_RECEIVER_COINS_URL = URL_HEAD + "task/receive?type=";
	// 分享任务
	public static final String USER_SHARE_TASK_URL = URL_HEAD + "task/shareok?type=";
	// 兑换
	public static final String USER_EXCHANGE_DIAMOND_URL = URL_HEAD + "task/exchange?diamond=";
	// 发送语音聊天信息
	public static final String UPLOAD_CHAT_VOICE = URL_HEAD + "msg/upvoice";
	// 发送照片消息
	public static final String UPLOAD_PHOTO_MSG = URL_HEAD + "msg/upimg";
	// 举报
	public static final String USER_REPORT_URL = URL_HEAD + "home/report";
	// 写评语
	public static final String COMMENT_USER_URL = URL_HEAD + "home/feel";
	// 道具任务
	public static final String USER_TASK_URL = URL_HEAD + "task";
	// 左侧滑动，显示侧边栏 我的主页
	public static final String MY_PROFILE_URL = URL_HEAD + "profile";
	// 获取手机号和邮箱
	public static final String GET_PHONE_EMAIL = URL_HEAD + "profile/basic";
	// 用户列表
	public static final String SEARCH_USER_URL = URL_HEAD + "index/search";
	// 增加小视屏
	public static final String UP_VIDEO_URL = URL_HEAD + "video/upload";
	// 我的小视屏列表
	public static final String MY_VIDEO_LST_URL = URL_HEAD + "video/my?page=";
	// 小视屏广场
	public static final String VIDEO_SQUARE_URL = URL_HEAD + "video?page=";
	// 举报小视屏
	public static final String VIDEO_REPORT_URL = URL_HEAD + "video/report?vid=";
	// 删除小视屏评论
	public static final String VIDEO_COMMENT_DEL_URL = URL_HEAD + "video/comm_del?id=";
	// 先就男友
	public static final String WIFE_FACE_URL = URL_HEAD + "wifeface/start";
	// VIP充值说明
	public static final String VIP_ROOT_URL = URL_HEAD + "pay";
	// 搜索我喜欢的男友
	public static final String FIND_WIFE_URL = URL_HEAD + "find/wife";
	// 我喜欢她
	public static final String LIKE_HER_URL = URL_HEAD + "find/like?user=";
	// 我不喜欢她
	public static final String NOT_LIKE_HER_URL = URL_HEAD + "find/nolike?user=";
	// 兑换钻石
	public static final String EXCHANGE_VIP_URL = URL_HEAD + "invite/exchange";
	// 找男友、女友
	public static final String FIND_USER_URL = URL_HEAD + "find";
	// 发现
	public static final String CITY_LOVE_FIND = URL_HEAD + "find?pf=";
	// 设置自动渲染 音频
	public static final String SET_VIDEO_HEAD_URL = URL_HEAD + "video/set?id=";
	// 删除小视屏
	public static final String DEL_VIDEO_URL = URL_HEAD + "video/del?id=";
	// 获取验证码
	public static final String GET_AUTH_CODE = URL_HEAD + "profile/phonesms";
	// 修改女友脸
	public static final String GET_WIFE_FACE_FINISH_URL = URL_HEAD + "/wifeface/finish";
	// 匹配夫妻脸
	public static final String MATCH_WIFE_FACE_URL = URL_HEAD + "/wifeface/match";
	// 发表评论
	public static final String PUBLISH_COMMENT_URL = URL_HEAD + "video/comm_add";
	// 获取我的个人信息
	public static final String MY_PHOTO_URL = URL_HEAD + "photo";
	// 上传图片到我的相册
	public static final String MY_PHOTO_UPLOAD = URL_HEAD + "photo/upload";
	// 删除图片
	public static final String PHOTO_DELETE = URL_HEAD + "photo/del?id=";
	// 设为头像
	public static final String SET_MY_ICON = URL_HEAD + "photo/setface?id=";
	// 修改 个人请看 基本信息
	public static final String MY_BASIC_PROFILE_URL = URL_HEAD + "profile/modify";
	// 修改用户头像
	public static final String MODIFY_USER_PHOTO_URL = URL_HEAD + "profile/upface";
	// 个人信息同步至服务器
	public static final String UPLOAD_PHONE_INFO_URL = URL_HEAD + "index/sync";
	// 上传头像
	public static final String UPLOAD_MY_LIFE_PHOTO_URL = URL_HEAD + "profile/upload";
	// 修改登陆密码
	public static final String RESET_PWD = URL_HEAD + "profile/resetpwd";
	// 检测登陆密码是否正确
	public static final String CHECK_PWD_URL = URL_HEAD + "profile/checkpwd";
	// 获取手机号绑定状态
	public static final String PHONE_STATE = URL_HEAD + "profile/phone";
	// 下载视屏
	public static final String DOWN_VIDEO_URL = URL_HEAD + "msg/video?recv=";
	// 上传视屏
	public static final String UPLOAD_VIDEO_URL = URL_HEAD + "msg/upvideo?recv=";
	// 删除聊天消息
	public static final String DEL_MSG_URL = URL_HEAD + "msg/del";

	// 上传聊天室图片
	public static final String AUDIO_UPIMG_URL = URL_HEAD + "chat/upimg?gid=";
	// 创建语音聊天室 callback
	public static final String AUDIO_OPEN_ROOM_URL = URL_HEAD + "chat/create?name=";
	// 进入语音聊天室 callback
	public static final String AUDIO_ENTER_ROOM_URL = URL_HEAD + "chat/room?gid=";
	// 获取语聊房间子列表 callback
	public static final String AUDIO_ROOM_LST_URL = URL_HEAD + "chat/?page=";
	// 上传聊天室视频
	public static final String CHATROOM_UPLOAD_VIDEO_URL = URL_HEAD + "chat/upvideo?gid=";
	// 关注房主
	public static final String CHAT_ROOM_ATTENT_URL = URL_HEAD + "chat/atten?gid=";
	// 上麦
	public static final String CHAT_ROOM_CHANGE_ROOM_URL = URL_HEAD + "chat/choose?gid=";
	// 上传聊天室背景
	public static final String CHAT_ROOM_SET_BG_URL = URL_HEAD + "chat/setbg?gid=";
	// 设置接口
	public static final String EDIT_ROOM_INFO_URL = URL_HEAD + "chat/modify?name=";
	// 送礼物
	public static final String CHAT_ROOM_SEND_FLOWER_URL = URL_HEAD + "chat/flower?gid=";
	// 排行榜
	public static final String COUPLE_LIKE_LIST_URL = URL_HEAD + "find/livelist";
	// 发号召
	public static final String CREATE_ACT_URL = URL_HEAD + "act/upimg";
	// 速配
	public static final String UPLOAD_FACE_URL = URL_HEAD + "wifeface/upload";
	// 找夫妻脸相似度排行
	public static final String STAR_FACE_URL = URL_HEAD + "find/star";
	// 检查邮箱号是否被注册
	public static final String CHECK_EMAIL = URL_HEAD + "profile/email";
	// 通过邮箱号发送验证码
	public static final String SEND_CODE = URL_HEAD + "profile/sendsms";
	// 上传验证码
	public static final String VERYFY_CODE = URL_HEAD + "profile/verify?code=";
	// 获取验证码后修改密码
	public static final String EMAIL_GET_PWD = URL_HEAD + "profile/backpwd";
	// 开启被关注额房间
	public static final String CHAT_ROOM_DEFAULT_URL = URL_HEAD + "chat/defaultbg";
	//推荐房间
	public static final String CHAT_ROOM_RECOMMEND_THEME_URL = URL_HEAD+"chat/hitup";
	//分享渠道
	public static final String SHARE_CHANNEL = URL_HEAD + "find/shareok?type=";
	//安装率
	public static final String UNSTALL_URL = URL_HEAD + "other/uninstall?udid=";
	/**
	 * 发送邮箱
	 */
	public static final String SEND_EMAIL = URL_HEAD + "profile/sendmail?to=";
	/**
	 * 上传用户uditoken
	 * 
	 * @param userId
	 * @return
	 */
	public static final String getUploadBaiduUser_Id(String userId) {
		// Unlike the udid-bearing static fields further down, which capture getIemi() once at
		// class initialization, this method calls
		// MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() on every call, so
		// each URL carries the value returned at that moment. userId is placed before udid exactly
		// as given, for example "17" gives profile/token?id=17&udid= followed by that value.
		return URL_HEAD + "profile/token?id=" + userId + "&udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi();
	}

	/**
	 * 同步聊天
	 * 
	 * @param time
	 * @return
	 */
	public static final String getSyncChatMsg(String time) {
		// The time string is appended unchanged, so the caller decides its format; "12345" yields
		// msg/sync?time=12345, and a null argument yields msg/sync?time=null.
		return URL_HEAD + "msg/sync?time=" + time;
	}

	/**
	 * 删除聊天室列表
	 * 
	 * @param mid
	 * @return
	 */
	public static final String getDelConversationUrl(String mid) {
		// This uses the same msg/del path as DEL_MSG_URL but adds the mid query parameter, so the
		// single conversation is named in the URL instead of in a request body.
		return URL_HEAD + "msg/del?mid=" + mid;
	}

	/**
	 * 情况大厅聊天室
	 * 
	 * @return
	 */
	public static final String getCleanMsgUrl() {
		// No parameters are taken, so every call returns an equal string built from URL_HEAD and
		// the fixed msg/clean path.
		return URL_HEAD + "msg/clean";
	}

	/**
	 * 获取个人信息
	 * 
	 * @param friendUid
	 * @return
	 */
	public static final String getUserInfo(int friendUid) {
		// The int is rendered in decimal by string concatenation, keeping any sign: 42 gives
		// msg/userinfo?uid=42 and -7 gives uid=-7.
		return URL_HEAD + "msg/userinfo?uid=" + friendUid;
	}

	/**
	 * 反馈
	 * 
	 * @param user
	 * @param percent
	 * @param memo
	 * @return
	 */
	public static final String getStarMerge(String user, String percent, String memo) {
		// The user argument is sent under the key id, followed by percent and memo in that order.
		// All three are appended as given, so any "&" or "=" inside memo becomes part of the query
		// structure.
		return URL_HEAD + "find/starmerge?id=" + user + "&percent=" + percent + "&memo=" + memo;
	}

	/**
	 * 获取自定义礼物
	 * 
	 * @param gid
	 * @param recId
	 * @return
	 */
	public static final String getSendGiftUrl(int gid, int recId, int giftId) {
		// This builds exactly the same string as getChatRoomSendGift for the same three ints; gid
		// 3, recId 15, giftId 2 gives chat/sendgift?gid=3&recv=15&gift_id=2. The two-argument
		// overload with a String receiver targets gift/send instead, and Java picks between the
		// overloads by argument types.
		return URL_HEAD + "chat/sendgift?gid=" + gid + "&recv=" + recId + "&gift_id=" + giftId;
	}

	/**
	 * 视频评论列表
	 * 
	 * @param vid
	 * @param page
	 * @return
	 */
	public static final String getVideoCommentLstUrl(int vid, int page) {
		// vid and page are appended in that order with no range check, so page 0 or a negative
		// page reaches the server unchanged.
		return URL_HEAD + "video/comment?vid=" + vid + "&page=" + page;
	}

	/**
	 * 视屏头像详情
	 * 
	 * @param id
	 * @param user_id
	 * @return
	 */
	public static final String getVideoDetailUrl(int id, String user_id) {
		// The path keeps a slash before the "?", and the String user_id goes under the key user;
		// id 5 and "u9" give video/detail/?id=5&user=u9.
		return URL_HEAD + "video/detail/?id=" + id + "&user=" + user_id;
	}

	/**
	 * 同城约会列表
	 * 
	 * @param page
	 * @return
	 */
	public static final String getDatingLstUrl(int page) {
		// Only the page number varies; page 2 yields dates?page=2.
		return URL_HEAD + "dates?page=" + page;
	}

	/**
	 * 获取跑图的图片
	 * 
	 * @param user_id
	 * @param position
	 *            0-6张图
	 * @return
	 */
	public static final String getPhotoByPosition(String user_id, int position) {
		// position is sent under the key order. The Javadoc range of 0 to 6 is not checked here,
		// so any int, including 7 or -1, is passed through.
		return URL_HEAD + "home/photo?user=" + user_id + "&order=" + position;
	}

	/**
	 * 举报用户 type： 0-拍摄（保持默认）广播广等; 1-主播礼物榜 ; 2-用户主页; 18-找夫妻脸; 19-聊天消息;
	 * 20-我的相册; 21-约会
	 * 
	 * @param user_id
	 * @param type
	 * @return
	 */
	public static final String getReportUserUrl(String user_id, int type) {
		// type is appended without validation, so codes outside the list in the Javadoc are still
		// sent; user "u1" with type 19 gives other/report?user=u1&type=19.
		return URL_HEAD + "other/report?user=" + user_id + "&type=" + type;
	}

	/**
	 * 忘记密码，通过电话
	 * 
	 * @param phone
	 * @param udid
	 * @param platform
	 * @return
	 */
	public static final String getBackpwdPhone(String phone, String udid, String platform) {
		// This uses the same profile/backpwd path as EMAIL_GET_PWD but puts phone, udid and
		// platform in the query, each appended unchanged.
		return URL_HEAD + "profile/backpwd?phone=" + phone + "&udid=" + udid + "&platform=" + platform;
	}

	/**
	 * 同意约会
	 * 
	 * @param id
	 * @param uid
	 * @return
	 */
	public static final String getDatesAgreeUrl(int id, String uid) {
		// The int id and the String uid map to the keys id and user; id 8 and "u3" give
		// dates/agree?id=8&user=u3.
		return URL_HEAD + "dates/agree?id=" + id + "&user=" + uid;
	}

	/**
	 * 约会结束
	 */
	public static final String DATES_OVER_URL = URL_HEAD + "dates/stop?id=";
	/**
	 * 约会详情
	 */
	public static final String DATES_DETAIL_URL = URL_HEAD + "dates/detail?id=";
	/**
	 * 我发布的约会
	 */
	public static final String DATES_PUBLISH_URL = URL_HEAD + "dates/my?page=";
	/**
	 * 我参与的约会
	 */
	public static final String DATES_JOIN_URL = URL_HEAD + "dates/myapply?page=";
	/**
	 * 主题
	 */
	public static final String DATES_THEME_URL = URL_HEAD + "dates/theme";
	/**
	 * 创建约会
	 */
	public static final String DATES_CREATE_URL = URL_HEAD + "dates/create";
	/**
	 * 约会申请
	 */
	public static final String DATES_APPLY_URL = URL_HEAD + "dates/apply?id=";
	/**
	 * 退出约会
	 */
	public static final String DATES_QUIT_URL = URL_HEAD + "dates/quit?id=";
	/**
	 * 上传约会图片
	 */
	public static final String DATES_UPLOAD_IMG_URL = URL_HEAD + "dates/upimg";
	/**
	 * 上传约会声音
	 */
	public static final String DATES_UPLOAD_VOICE_URL = URL_HEAD + "dates/upvoice";
	/**
	 * 约会举报
	 */
	public static final String getDatesReportUrl(String uid, int id) {
		// The parameter order (uid, id) maps to the query keys user then related, so the date id
		// travels as related rather than id.
		return URL_HEAD + "dates/report?user=" + uid + "&related=" + id;
	}

	/**
	 * 我的关注 type: 0- 关注 1- 粉丝
	 */
	public static final String MY_ATTENT_URL = URL_HEAD + "profile/attent";
	/**
	 * 我的足迹
	 */
	public static final String MY_FOOT_PRINT = URL_HEAD + "profile/footprint?page=";
	/**
	 * 设置中的个人隐私
	 */
	public static final String PRIVACY = URL_HEAD + "profile/privacy";
	/**
	 * 黑名单
	 */
	public static final String BLACK_LIST = URL_HEAD + "profile/blacklist?page=";
	/**
	 * 拉黑
	 */
	public static final String BLCAK_USER_URL = URL_HEAD + "profile/blackadd?user=";
	/**
	 * 移除黑名单
	 */
	public static final String DEL_BLACK = URL_HEAD + "profile/blackdel?user=";
	/**
	 * 移除所有
	 */
	public static final String CLEAR_BLACK_USER = URL_HEAD + "profile/blackdelall";
	/**
	 * 用户是否隐藏个人信息
	 */
	public static final String IS_PROTECTED_URL = URL_HEAD + "profile/set";
	/**
	 * 修改密码
	 */
	public static final String CHANGE_PASSWORD = URL_HEAD + "profile/pwdmodify";
	/**
	 * 我的钱包
	 */
	public static final String MY_WALLET = URL_HEAD + "pay/wallet";
	/**
	 * 帮助
	 */
	public static final String APP_INDRODUCE = URL_HEAD + "other/intro";

	/**
	 * 钻石包月 payType 1-支付宝 2-微信
	 */
	public static final String PAY_DIAMOND_ORDER = URL_HEAD + "pay/order";
	/**
	 * 支付宝回调接口
	 */
	public static final String PAY_DIAMOND_CALL_BACK = URL_HEAD + "pay/ali_callback";
	/**
	 * 微信支付VIP
	 */
	public static final String PAY_WXVIP_ORDER = URL_HEAD + "pay/wxviporder";
	/**
	 * 微信VIP支付回调
	 */
	public static final String PAY_WXVIP_CALLBACK = URL_HEAD + "pay/wxvipnotify";
	/**
	 * 微信支付钻石充值
	 */
	public static final String PAY_WXDIAMOND_ORDER = URL_HEAD + "pay/wxdiamondorder";
	/**
	 * 微信充值钻石回调
	 */
	public static final String PAY_WXDIAMOND_CALLBACK = URL_HEAD + "pay/wxdiamondnotify";
	/**
	 * 用户偏好推送 type 0-开 1-关
	 */
	public static final String PUSH_SET = URL_HEAD + "profile/pushset?type=";
	/**
	 * 注册成功后开启问答，问答开启后该开关无效
	 */
	public static final String WENDA_SETTING_SWITCH_URL = URL_HEAD + "wenda/set?status=";
	/**
	 * 问答入口
	 */
	public static final String WENDA_ENTER_SPACE_URL = URL_HEAD + "wenda/my";
	/**
	 * 进入加密的空间
	 */
	public static final String WENDA_LOCK_SPACE_URL = URL_HEAD + "home/qa?u=";
	/**
	 * 回答正确
	 */
	public static final String WENDA_ANSWER_OK_URL = URL_HEAD + "home/qaok?u=";
	/**
	 * 回答错误
	 */
	public static final String WENDA_ANSWER_ERROR_URL = URL_HEAD + "home/qaerr?u=";
	/**
	 * 解锁空间
	 */
	public static final String WENDA_SUBMIT_URL = URL_HEAD + "wenda/submit?idcos=";
	/**
	 * 删除爱心帖子
	 */
	public static final String WENDA_DEL_URL = URL_HEAD + "wenda/del?id=";
	/**
	 * 增加爱心帖子
	 */
	public static final String WENDA_ADDQUESTION_URL = URL_HEAD + "wenda/create";
	/**
	 * 分享统计
	 */
	public static final String shareCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=share";

	/**
	 * 进入先就完成
	 */
	public static final String coupleFaceCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=facepp";
	/**
	 * 网络模式 wify
	 */
	public static final String netModelCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi()
			+ "&type=netmodel&model=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getNetWorkName();
	/**
	 * 拍照统计
	 */
	public static final String cameraCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=take";

	/**
	 * 统计进入点击时间
	 */
	public static final String cameraEnterCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=enter";
	/**
	 * 再次拍照
	 */
	public static final String cameraAgainCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=retake";

	/**
	 * 统计脸的用户信息时间
	 */
	public static final String lookUserInfoCountUrl = UrlHelper.URL_HEAD + "reg/stats?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi() + "&type=look";

	// 开始测脸
	public static final String ADD_REG_URL = UrlHelper.URL_HEAD + "register/start?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi();

	// 上传脸
	public static final String UPFACE_URL = UrlHelper.URL_HEAD + "reg/upimg?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi();
	// 测脸完成后，进入首页
	public static final String REG_FINISH_URL = UrlHelper.URL_HEAD + "reg/finish?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi();
	// 设置域名cookie
	public static final String SET_COOKIE_URL = UrlHelper.URL_HEAD + "reg/cookie?udid=" + MobileConfig.getMobileConfig(CityLoveApplication.mContext).getIemi();

	/**
	 * Builds a msg/info query in which mid and comple are appended in argument order under keys of
	 * the same names.
	 */
	public static final String getMsgDetailInfoUrl(String mid, int comple) {
		return URL_HEAD + "msg/info?mid=" + mid + "&comple=" + comple;
	}

	/**
	 * The id argument is sent under the key user, and type follows percent; "u2", "88" and 1 give
	 * find/wifemerge?user=u2&percent=88&type=1.
	 */
	public static final String getCoupleFaceImgContent(String id, String percent, int type) {
		return URL_HEAD + "find/wifemerge?user=" + id + "&percent=" + percent + "&type=" + type;
	}

	/**
	 * Returns a paged list of one chat room's users; gid 4 and page 1 give
	 * chat/userlist?gid=4&page=1.
	 */
	public static final String getOnlineUserUrl(int gid, int page) {
		return URL_HEAD + "chat/userlist?gid=" + gid + "&page=" + page;
	}

	public static final String getDelRoomMsgUrl(int gid, String mid) {
		// The output order is the reverse of the parameter order: mid comes first under the key
		// id, then gid. gid 9 with mid "m1" gives chat/del?id=m1&gid=9.
		return URL_HEAD + "chat/del?id=" + mid + "&gid=" + gid;
	}

	public static final String getFansUrl(int gid) {
		// The only variable part is the room gid.
		return URL_HEAD + "chat/fanlist?gid=" + gid;
	}

	public static final String getMediaPageUrl(int gid, long time) {
		// The long time is rendered in decimal with no suffix, so 1000L gives
		// chat/roompage?gid=2&time=1000.
		return URL_HEAD + "chat/roompage?gid=" + gid + "&time=" + time;
	}

	/**
	 * This overload takes a String receiver and targets gift/send with no room gid, unlike the
	 * three-int overload above, which targets chat/sendgift.
	 */
	public static final String getSendGiftUrl(String uid, int giftId) {
		return URL_HEAD + "gift/send?recv=" + uid + "&gift_id=" + giftId;
	}

	public static final String getAudioUpVoiceUrl(int gid, int time) {
		// time is an int appended after gid; gid 6 and time 12 give chat/upvoice?gid=6&time=12.
		return URL_HEAD + "chat/upvoice?gid=" + gid + "&time=" + time;
	}

	public static final String getUploadLocateUrl(int gid, double lat, double lon, String address) {
		// The doubles are rendered by Java's default double-to-string conversion: 31.5 gives
		// "31.5", but magnitudes below 0.001 switch to exponent form, for example 0.0005 gives
		// "5.0E-4". address is appended last, unchanged.
		return URL_HEAD + "chat/locate?gid=" + gid + "&lat=" + lat + "&lon=" + lon + "&address=" + address;
	}

	public static final String getReceiverGiftUrl(String uid, int page) {
		// uid is a String here, and page follows it; "u5" with page 3 gives
		// gift/lists?uid=u5&page=3.
		return URL_HEAD + "gift/lists?uid=" + uid + "&page=" + page;
	}

	public static final String getInviteUploadUserInfoUrl(int type, String uid) {
		// The path keeps a slash before the "?", with type placed ahead of user in the query.
		return URL_HEAD + "home/invite/?type=" + type + "&user=" + uid;
	}

	public static final String getKickOutUrl(int gid, int recId) {
		// recId is sent under the key recv, matching the naming used by the chat/sendgift
		// builders.
		return URL_HEAD + "chat/kickout?gid=" + gid + "&recv=" + recId;
	}

	public static final String getChatRoomShareUrl(int gid, String type) {
		// Unlike most builders here, type is a String, so the caller supplies its exact text.
		return URL_HEAD + "chat/share?gid=" + gid + "&type=" + type;
	}

	public static final String getChatRoomSendGift(int gid, int recId, int giftId) {
		// This produces a string identical to getSendGiftUrl(int, int, int) for the same
		// arguments.
		return URL_HEAD + "chat/sendgift?gid=" + gid + "&recv=" + recId + "&gift_id=" + giftId;
	}

	public static final String getChatRoomReportUrl(int gid) {
		// The report type is fixed at 22 inside the string rather than passed by the caller, as it
		// is in getReportUserUrl; gid 7 gives chat/report?gid=7&type=22.
		return URL_HEAD + "chat/report?gid=" + gid + "&type=22";
	}

	public static final String getChatRoomRobSeatUrl(int gid, int diamond) {
		// The diamond argument is sent under the key money; gid 2 with diamond 50 gives
		// chat/rob?gid=2&money=50.
		return URL_HEAD + "chat/rob?gid=" + gid + "&money=" + diamond;
	}

	public static final String getChatRoomHottingUrl(int gid, String memo, String chatRoomMemo,int isHost) {
		// memo goes under memo, chatRoomMemo under title and isHost under is_top as a plain int,
		// so 1 and 0 are sent as "1" and "0". Both text values are appended unchanged.
		return URL_HEAD + "chat/hoting?gid=" + gid + "&memo=" + memo + "&title=" + chatRoomMemo + "&is_top=" +isHost;
	}

	public static final String getSendRedBagUrl(String uid,String gid) {
		// Both uid and gid are Strings here, whereas the chat builders above take gid as an int;
		// "u1" and "12" give hall/redpacket?uid=u1&gid=12.
		return URL_HEAD + "hall/redpacket?uid="+uid+"&gid="+gid;
	}

}
