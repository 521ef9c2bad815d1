package com.welvivel.citylove.chatroom.entity;

/**
 * Ordinals follow declaration order, so inserting or reordering constants shifts every later
 * ordinal.
 */
public enum EnumGroupMsgType {
	txt, // 聊天消息
	pic, // 聊天图片消息
	gif, // gif消息
	voice, // 聊天语音消息
	video, // 小视频
	gift, // 送礼物
	locate, // 定位
	enter, // 进入房间消息
	out, // 离开房间消息
	kickout, // 房主踢人消息
	apply, // 上麦申请
	agree, // 房主通过上麦申请
	reject, // 房主拒绝上麦申请
	hoting, // 房主抱人上麦申请
	call, // 机器人通知开房
	spread, // 发布开房广播
	sitdown, // 房主坐下
	rob, // 抢座
	audit, // 设置管理
	gag, // 禁言
	cancelgag, // 取消禁言
	guests, // 麦权
	redbag, // 红包
	kiss, // 飞吻
	lash, // 鞭鞭到
	upgrade, // 升级
	upcharm, // 魅力值升级
	flower, // 鲜花
	favorite, // 点赞
	question, // 题
	answer // 答
}
