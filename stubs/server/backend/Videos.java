/*
 * Stand-in for the app's backend (see BackendServer): short videos. Upload (multipart: memo, pos,
 * files "thumb" and "uploadedfile"), the video square and my videos (paged), a video's detail, its
 * comments (list, add, delete), report and delete. Videos live in store.table("videos"), comments in
 * store.table("video_comments"), reports in store.table("video_reports"); the uploaded files are
 * served back under BackendServer.fileUrl. Answers use the Gson field names of the app's
 * video.entity classes (VideoInfoEntity, CommentEntity ...).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Videos {

	static final int VIDEO_PAGE_SIZE = 10;
	static final int COMMENT_PAGE_SIZE = 20;

	public static void register(final BackendServer server) {
		final Store store = server.store;

		// a new video of the session's user
		server.route("video/upload", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				byte[] video = req.files.get("uploadedfile");
				if (video == null || video.length == 0) {
					return BackendServer.fail(400, "没有收到视频文件");
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", store.nextId());
				row.put("uid", req.user.uid);
				String videoFile = store.saveFile("mp4", video);
				row.put("video_file", videoFile);
				row.put("url", BackendServer.fileUrl(videoFile));
				byte[] thumb = req.files.get("thumb");
				String imgFile = thumb == null || thumb.length == 0 ? null : store.saveFile("jpg", thumb);
				row.put("img_file", imgFile);
				row.put("img", imgFile == null ? "" : BackendServer.fileUrl(imgFile));
				row.put("memo", req.get("memo", ""));
				row.put("add_time", System.currentTimeMillis());
				row.put("like_total", 0);
				List<Map<String, Object>> videos = store.table("videos");
				synchronized (videos) {
					videos.add(row);
				}
				// a published video is the user's video certification
				req.user.info.put("video", 1);
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "发布成功");
				m.put("id", row.get("id"));
				m.put("url", row.get("url"));
				m.put("img", row.get("img"));
				return m;
			}
		});

		// the video square: everyone's videos, newest first
		server.route("video", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				return page(store, req, null);
			}
		});

		// the session user's videos, newest first
		server.route("video/my", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				return page(store, req, req.user.uid);
			}
		});

		// one video's current state (follow state, comment count, memo, time)
		server.route("video/detail", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				Map<String, Object> row = find(store, req.getInt("id", -1));
				if (row == null) {
					return BackendServer.fail(404, "视频不存在");
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("detail", entry(store, row, req.user));
				return m;
			}
		});

		// a video's comments, newest first
		server.route("video/comment", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				int vid = req.getInt("vid", -1);
				if (find(store, vid) == null) {
					return BackendServer.fail(404, "视频不存在");
				}
				List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> comments = store.table("video_comments");
				synchronized (comments) {
					for (int i = comments.size() - 1; i >= 0; i--) {
						Map<String, Object> c = comments.get(i);
						if (((Integer) c.get("vid")) == vid) {
							all.add(c);
						}
					}
				}
				List<Object> list = new ArrayList<Object>();
				int from = (Math.max(1, req.getInt("page", 1)) - 1) * COMMENT_PAGE_SIZE;
				for (int i = from; i < all.size() && i < from + COMMENT_PAGE_SIZE; i++) {
					list.add(comment(store, all.get(i)));
				}
				return BackendServer.list("list", list);
			}
		});

		// a comment of the session's user on a video
		server.route("video/comm_add", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int vid = req.getInt("vid", -1);
				if (find(store, vid) == null) {
					return BackendServer.fail(404, "视频不存在");
				}
				String cont = req.get("cont", "").trim();
				if (cont.length() == 0) {
					return BackendServer.fail(400, "评论内容不能为空");
				}
				Map<String, Object> c = new LinkedHashMap<String, Object>();
				c.put("id", store.nextId());
				c.put("vid", vid);
				c.put("uid", req.user.uid);
				c.put("msg", cont);
				c.put("add_time", System.currentTimeMillis());
				List<Map<String, Object>> comments = store.table("video_comments");
				synchronized (comments) {
					comments.add(c);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "评论成功");
				m.put("id", c.get("id"));
				return m;
			}
		});

		// deletes a comment: its writer or the video's owner may
		server.route("video/comm_del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int id = req.getInt("id", -1);
				List<Map<String, Object>> comments = store.table("video_comments");
				synchronized (comments) {
					for (Iterator<Map<String, Object>> it = comments.iterator(); it.hasNext();) {
						Map<String, Object> c = it.next();
						if (((Integer) c.get("id")) != id) {
							continue;
						}
						Map<String, Object> video = find(store, (Integer) c.get("vid"));
						boolean isWriter = ((Integer) c.get("uid")) == req.user.uid;
						boolean isOwner = video != null && ((Integer) video.get("uid")) == req.user.uid;
						if (!isWriter && !isOwner) {
							return BackendServer.fail(403, "不能删除别人的评论");
						}
						it.remove();
						Map<String, Object> m = BackendServer.ok();
						m.put("msg", "删除成功");
						return m;
					}
				}
				return BackendServer.fail(404, "评论不存在");
			}
		});

		// a report of a video
		server.route("video/report", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				int vid = req.getInt("vid", -1);
				if (find(store, vid) == null) {
					return BackendServer.fail(404, "视频不存在");
				}
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("id", store.nextId());
				r.put("vid", vid);
				r.put("type", req.getInt("type", 0));
				r.put("user", req.get("user", ""));
				r.put("reporter", req.user.uid);
				r.put("add_time", System.currentTimeMillis());
				List<Map<String, Object>> reports = store.table("video_reports");
				synchronized (reports) {
					reports.add(r);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "举报成功，我们会尽快处理");
				return m;
			}
		});

		// deletes one of the session user's videos, with its comments and files
		server.route("video/del", new BackendServer.Endpoint() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return BackendServer.needLogin();
				}
				Map<String, Object> row = find(store, req.getInt("id", -1));
				if (row == null) {
					return BackendServer.fail(404, "视频不存在");
				}
				if (((Integer) row.get("uid")) != req.user.uid) {
					return BackendServer.fail(403, "不能删除别人的视频");
				}
				List<Map<String, Object>> videos = store.table("videos");
				boolean hasOther = false;
				synchronized (videos) {
					videos.remove(row);
					for (Map<String, Object> v : videos) {
						if (((Integer) v.get("uid")) == req.user.uid) {
							hasOther = true;
						}
					}
				}
				List<Map<String, Object>> comments = store.table("video_comments");
				synchronized (comments) {
					for (Iterator<Map<String, Object>> it = comments.iterator(); it.hasNext();) {
						if (it.next().get("vid").equals(row.get("id"))) {
							it.remove();
						}
					}
				}
				store.files.remove(row.get("video_file"));
				if (row.get("img_file") != null) {
					store.files.remove(row.get("img_file"));
				}
				if (!hasOther) {
					req.user.info.put("video", 0);
				}
				Map<String, Object> m = BackendServer.ok();
				m.put("msg", "删除成功");
				return m;
			}
		});
	}

	/** one page of videos, newest first: everyone's, or one user's */
	static Map<String, Object> page(Store store, Req req, Integer uid) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> videos = store.table("videos");
		synchronized (videos) {
			for (int i = videos.size() - 1; i >= 0; i--) {
				Map<String, Object> v = videos.get(i);
				if (uid == null || uid.equals(v.get("uid"))) {
					all.add(v);
				}
			}
		}
		List<Object> list = new ArrayList<Object>();
		int from = (Math.max(1, req.getInt("page", 1)) - 1) * VIDEO_PAGE_SIZE;
		for (int i = from; i < all.size() && i < from + VIDEO_PAGE_SIZE; i++) {
			Map<String, Object> e = entry(store, all.get(i), req.user);
			if (uid != null) {
				// my own videos come without their owner: the app fills in me when one is opened
				e.remove("uid");
				e.remove("nickname");
				e.remove("face");
			}
			list.add(e);
		}
		Map<String, Object> m = BackendServer.list("list", list);
		if (list.isEmpty()) {
			m.put("msg", from == 0 ? (uid == null ? "还没有人发布视频" : "小伙伴~你还没发布个人视频哦") : "没有更多视频了");
		}
		return m;
	}

	static Map<String, Object> find(Store store, int id) {
		List<Map<String, Object>> videos = store.table("videos");
		synchronized (videos) {
			for (Map<String, Object> v : videos) {
				if (((Integer) v.get("id")) == id) {
					return v;
				}
			}
		}
		return null;
	}

	/** a video as the app reads it (VideoInfoEntity), seen by viewer (may be null) */
	public static Map<String, Object> entry(Store store, Map<String, Object> row, Store.User viewer) {
		int uid = (Integer) row.get("uid");
		Store.User owner = store.users.get(uid);
		int vid = (Integer) row.get("id");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", vid);
		m.put("uid", String.valueOf(uid));
		m.put("nickname", owner == null ? "" : owner.str("nickname"));
		m.put("face", owner == null ? "" : owner.str("face"));
		m.put("img", row.get("img"));
		m.put("url", row.get("url"));
		m.put("memo", row.get("memo"));
		m.put("time", time((Long) row.get("add_time")));
		m.put("comm_total", commentCount(store, vid));
		m.put("like_total", row.get("like_total"));
		m.put("is_like", 0);
		m.put("attent", viewer != null && follows(store, viewer.uid, uid) ? 1 : 0);
		return m;
	}

	/** a comment as the app reads it (CommentEntity) */
	static Map<String, Object> comment(Store store, Map<String, Object> c) {
		int uid = (Integer) c.get("uid");
		Store.User writer = store.users.get(uid);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", c.get("id"));
		m.put("uid", String.valueOf(uid));
		m.put("nickname", writer == null ? "" : writer.str("nickname"));
		m.put("face", writer == null ? "" : writer.str("face"));
		m.put("msg", c.get("msg"));
		m.put("time", time((Long) c.get("add_time")));
		return m;
	}

	static int commentCount(Store store, int vid) {
		int n = 0;
		List<Map<String, Object>> comments = store.table("video_comments");
		synchronized (comments) {
			for (Map<String, Object> c : comments) {
				if (((Integer) c.get("vid")) == vid) {
					n++;
				}
			}
		}
		return n;
	}

	/** whether uid follows other: a row {uid, user} in store.table("friends") */
	static boolean follows(Store store, int uid, int other) {
		List<Map<String, Object>> friends = store.table("friends");
		synchronized (friends) {
			for (Map<String, Object> f : friends) {
				if (String.valueOf(uid).equals(String.valueOf(f.get("uid")))
						&& String.valueOf(other).equals(String.valueOf(f.get("user")))) {
					return true;
				}
			}
		}
		return false;
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
