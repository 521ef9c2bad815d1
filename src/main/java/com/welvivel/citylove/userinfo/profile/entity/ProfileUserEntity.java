package com.welvivel.citylove.userinfo.profile.entity;

/**
 * 个人资料接口返回的 userinfo 部分(见 ProfileUserInfo)。
 * 现有代码没有读取其中的字段。
 */
public class ProfileUserEntity {
}
