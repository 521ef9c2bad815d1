package com.welvivel.citylove.find.radar.entity;

import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

/**
 * radar：雷达红点数
 */
public class SocketRadarEntity extends BaseSocketEntity {
}
