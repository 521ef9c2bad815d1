package com.welvivel.citylove.video.entity;

/**
 * 视频详情接口返回的 detail 部分：同一个视频的最新信息(关注状态、评论数、描述、时间)，
 * 与 VideoInfoEntity 是同一种数据。
 */
public class VideoDetailInfoEntity extends VideoInfoEntity {
}
