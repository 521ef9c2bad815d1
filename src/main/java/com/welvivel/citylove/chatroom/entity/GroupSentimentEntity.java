package com.welvivel.citylove.chatroom.entity;

/**
 * hoting：房主抱人上麦
 */
public class GroupSentimentEntity extends GroupBaseEntity {
}
