package com.welvivel.citylove.msg.socket;

/**
 * Names mirror the type keys in MsgTypeContainer; synctime has no registered class there.
 */
public enum EnumMsgType {
	login,		// 登陆指令
	quit,		//退出、离开当前房间
	heart,		//心跳包
	enter,		//进入房间
	out,		//  离开
	reconn,		//重新连接
	priv,		//聊天
	group,
	radar,		//雷达红点数
	radarlist,	//雷达好友列表
	read,		//邮件消息
    upread,		//同步邮件阅读标志
    visit,
    synctime,   //最新通讯时间
    kickout,
    emailauth,
    vip,
    credit,
    updateprofile,
    dates,
    broadcast,
}
