package com.welvivel.citylove.find.visiter.entity;

import com.welvivel.citylove.square.entity.UserDetailEntity;

/**
 * 访客列表中的一个用户。访客接口返回的是用户列表的同一种条目(VisiterActivity 直接按
 * UserDetailEntity 读取)，所以这里不另设字段。
 */
public class VisiterDetailBean extends UserDetailEntity {
}
