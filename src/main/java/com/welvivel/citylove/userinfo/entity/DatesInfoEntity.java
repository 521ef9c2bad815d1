package com.welvivel.citylove.userinfo.entity;

/**
 * 用户空间(UserSpaceAllEntity)里的 dates 部分。
 * 现有代码没有读取其中的字段。
 */
public class DatesInfoEntity {
}
