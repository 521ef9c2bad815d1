/*
 * Lazily built singleton registry mapping the socket message "type" string to the entity class
 * used to deserialize it; SocketMsgFilter looks up each incoming type here before handing the JSON
 * to JsonParser. The map is filled once in the private constructor and only read afterwards.
 */
package com.welvivel.citylove.msg.socket;

import com.talvalia.utils.TextUtil;
import com.welvivel.citylove.chatroom.entity.GroupBaseEntity;
import com.welvivel.citylove.find.radar.entity.RadarBackEntity;
import com.welvivel.citylove.find.radar.entity.SocketRadarEntity;
import com.welvivel.citylove.msg.entity.DatesSocketEntity;
import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;
import com.welvivel.citylove.msg.socket.entity.SocketEnterChatEntity;
import com.welvivel.citylove.msg.socket.entity.SocketHeartEntity;
import com.welvivel.citylove.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.citylove.msg.socket.entity.SocketLoginEntity;
import com.welvivel.citylove.msg.socket.entity.SocketOutChatEntity;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.msg.socket.entity.SocketQuitEntity;
import com.welvivel.citylove.msg.socket.entity.SocketReadEntity;
import com.welvivel.citylove.msg.socket.entity.SocketReconnEntity;
import com.welvivel.citylove.msg.socket.entity.SocketUpReadEntity;
import com.welvivel.citylove.msg.socket.entity.SocketVistorEntity;

import java.util.HashMap;

public class MsgTypeContainer {

	private static MsgTypeContainer container;

	private HashMap<String, Class<? extends BaseSocketEntity>> entities = null;

	private MsgTypeContainer() {
		entities = new HashMap<String, Class<? extends BaseSocketEntity>>();

		// Keys are compared exactly, so the incoming "type" must match in case; e.g. "priv"
		// resolves to SocketPrivEntity.
		entities.put("login", SocketLoginEntity.class);
		entities.put("quit", SocketQuitEntity.class);
		entities.put("heart", SocketHeartEntity.class);
		entities.put("enter", SocketEnterChatEntity.class);
		entities.put("out", SocketOutChatEntity.class);
		entities.put("reconn", SocketReconnEntity.class);
		entities.put("priv", SocketPrivEntity.class);
		entities.put("group", GroupBaseEntity.class);
		entities.put("radar", SocketRadarEntity.class);
		entities.put("radarlist", RadarBackEntity.class);
		entities.put("read", SocketReadEntity.class);
		entities.put("upread", SocketUpReadEntity.class);
		entities.put("visit", SocketVistorEntity.class);
		entities.put("kickout", SocketKickoutEntity.class);
		// These four types map to BaseSocketEntity itself, so only the base class's fields are
		// read for them.
		entities.put("emailauth", BaseSocketEntity.class);
		entities.put("vip", BaseSocketEntity.class);
		entities.put("credit", BaseSocketEntity.class);
		entities.put("updateprofile", BaseSocketEntity.class);
		entities.put("dates", DatesSocketEntity.class);
		entities.put("broadcast", SocketBroadcaseEntity.class);

	}

	/**
	 * 单例模式，实例化容器
	 * 
	 * @return
	 */
	public static MsgTypeContainer getInstance() {
		// Created on first call and reused afterwards.
		if (container == null) {
			container = new MsgTypeContainer();
		}

		return container;
	}

	/**
	 * 根据opt获得映射class
	 * 
	 * @param opt
	 * @return
	 */
	public Class<? extends BaseSocketEntity> getTargetClass(String opt) {
		// Returns null when opt fails TextUtil.isValidate or has no entry, for example "synctime"
		// or "error"; SocketMsgFilter then drops the message. The map is read twice, once to test
		// and once to return.
		return (TextUtil.isValidate(opt) && entities.get(opt) != null) ? entities
				.get(opt) : null;
	}
}
