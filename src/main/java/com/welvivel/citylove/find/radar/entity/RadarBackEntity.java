package com.welvivel.citylove.find.radar.entity;

import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

/**
 * radarlist：雷达好友列表
 */
public class RadarBackEntity extends BaseSocketEntity {
}
