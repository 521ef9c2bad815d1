package com.welvivel.citylove.userinfo.footprint.entity;

import com.welvivel.citylove.square.entity.UserDetailEntity;

/**
 * 足迹列表中的一个用户。足迹接口返回的是用户列表的同一种条目(FootPrintActivity 直接按
 * UserDetailEntity 读取)，所以这里不另设字段。
 */
public class FootPrintDetailBean extends UserDetailEntity {
}
