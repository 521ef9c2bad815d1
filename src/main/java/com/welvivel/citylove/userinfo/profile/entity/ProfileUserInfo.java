/*
 * Response wrapper that adds a single nested ProfileUserEntity to the BaseEntity fields, exposed
 * through a plain getter and setter.
 */
package com.welvivel.citylove.userinfo.profile.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

/**
 * 个人信息实体类
 *
 */
public class ProfileUserInfo extends BaseEntity {
    private ProfileUserEntity userinfo;

    public ProfileUserEntity getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(ProfileUserEntity userinfo) {
        this.userinfo = userinfo;
    }

}
