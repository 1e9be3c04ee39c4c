/*
 * Stores chat messages through the ORMLite DAO and keeps the Conversation table in step with them.
 * Status 0 counts as unread and markReadAll moves it to 1; most deletion only sets a deleted flag,
 * which every chat query filters out. Writes through update, markDelete included, end in
 * updateConversation, which rebuilds the conversation row for the other party from the newest
 * visible message or removes it when none is left. Queries involving the current user call
 * LGUser.loadUserInfo on each call, so they follow whatever user it returns at that moment.
 */
package com.melribex.brickguide.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.melribex.brickguide.entity.Conversation;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageDB extends BaseDB {
	private static final String TAG = "MessageDB";
	
	/**
	 * Pages through every message with no filter or order, rows flagged deleted included; offset
	 * and limit are handed to ORMLite as given.
	 */
	public static List<Message> queryAll(Context context, long offset, long limit) {
		List<Message> result = new ArrayList<Message>();
		
		if (context == null)
			return result;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			builder.offset(offset);
			builder.limit(limit);
			result =  builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * count unread messages from a sender
	 * 
	 * @param context
	 * @param senderId
	 * @return unread count
	 */
	private static long countUnread(Context context, long senderId) {
		// Unread means status 0 and not flagged deleted; the receiver is not part of the filter.
		LegoDBHelper helper = getHelper(context);
		
		long count = 0;
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			builder.where().eq("senderId", senderId).and()
					.eq("status", 0).and()
					.eq("deleted", false) ;
			
			count = builder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * count unread messages received by the current user
	 * 
	 * @param context
	 * @return unread count
	 */
	public static long countUnreadAll(Context context) {
		// Returns 0 without querying when the loaded user ID is -1; otherwise counts status 0,
		// non-deleted rows addressed to that user.
		LegoDBHelper helper = getHelper(context);
		LGUser user = LGUser.loadUserInfo(context);
		
		if (user.getUserId() == -1)
			return 0;
		
		long count = 0;
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			builder.where().eq("receiverId", user.getUserId()).and()
					.eq("status", 0).and()
					.eq("deleted", false);
			
			count = builder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * update message
	 * 
	 * @param context
	 * @param item
	 * @return number of changed lines
	 */
	public static long update(Context context, Message item) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		LGUser user = LGUser.loadUserInfo(context);
		try {
			// The message row is written before the conversation refresh, so the refresh already
			// sees the new or changed message, including a deleted flag set by markDelete.
			Dao.CreateOrUpdateStatus status = 
					helper.getDao(Message.class).createOrUpdate(item);
			
			Log.i(TAG, String.format("item.receiverId %d,  user.getUserId(): %d", 
					item.receiverId, user.getUserId()));
			// The conversation is keyed by the other party: with current user 7, a message from 12
			// to 7 refreshes conversation 12 through the sender fields, and a message from 7 to 12
			// refreshes conversation 12 through the receiver fields.
			if (item.senderId != user.getUserId())
				updateConversation(context, item.senderId, item.senderName);
			else
				updateConversation(context, item.receiverId, item.receiverName);
			
			return status.getNumLinesChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * update conversation relating to message
	 * 
	 * @param context    the application context
	 * @param senderId   a specific conversation
	 * @param senderName the conversation name
	 */
	public static void updateConversation(Context context, long senderId, String senderName) {
		LegoDBHelper helper = getHelper(context);
		LGUser user = LGUser.loadUserInfo(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			// Selects the newest message between senderId and the current user in either direction
			// that is not flagged deleted and has status 0 or 1, so both read and unread messages
			// count.
			Where where = builder.where();
			where.or(where.eq("senderId", senderId).and()
							.eq("receiverId", user.getUserId()), 
							where.eq("senderId", user.getUserId()).and()
									.eq("receiverId", senderId))
					.and().eq("deleted", false).and()
					.le("status", 1);
			builder.orderBy("Timestamp", false);
			
			Message result = (Message)builder.queryForFirst();
			
			// With no such message left, the conversation entry is dropped rather than kept with a
			// stale preview.
			if (result == null) {
				ConversationDB.deleteBySenderId(context, senderId);
				return;
			}
			
			// The conversation takes the newest message's time and content as its preview and its
			// unread count from countUnread; createOrUpdate replaces an existing row with the same
			// ID.
			Conversation c = new Conversation();
			c.userId = senderId;
			c.userName = senderName;
			c.timestamp = result.timestamp;
			c.message = result.content;
			c.unreadCount = countUnread(context, senderId);
			
			helper.getDao(Conversation.class).createOrUpdate(c);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static Message queryById(Context context, long id) {
		LegoDBHelper helper = getHelper(context);
		
		Message result = null;
		
		try {
			result = helper.<Dao<Message, Long>, Message>getDao(Message.class).queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static long getMaxTimestamp(Context context) {
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			// Builds select max(Timestamp) over Message; an empty table gives a null value and 0
			// is returned, as for a value that fails to parse or a database error.
			builder.selectRaw("max(Timestamp)");
			
			GenericRawResults<String[]> results = builder.queryRaw();
			
			String[] maxColumn = results.getFirstResult();
			
			if (maxColumn == null || maxColumn.length == 0 || maxColumn[0] == null) {
				Log.i(TAG, "getMaxTimestamp: results is null");
				return 0;
			}
			
			Log.i(TAG, String.format("getMaxTimestamp: %s", Arrays.toString(maxColumn)));
			
			return Long.parseLong(maxColumn[0]);
		} catch (SQLException | NumberFormatException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * delete message
	 * 
	 * @param context
	 * @param message the message to delete
	 * @return number of deleted rows
	 */
	public static int delete(Context context, Message message) {

		LegoDBHelper helper = getHelper(context);
		
		try {
			// Removes the row outright and leaves the Conversation table untouched, unlike
			// markDelete.
			return helper.getDao(Message.class).delete(message);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Mark message as deleted, instead actually deletion
	 * 
	 * @param context
	 * @param message
	 * @return number of changed lines
	 */
	public static long markDelete(Context context, Message message) {
		// The flag is set before update, so updateConversation runs with this message already
		// hidden and the preview moves to the next newest one, or the conversation is removed.
		message.deleted = true;
		return update(context, message);
	}
	
	/**
	 * mark all message in a conversation as deleted
	 * 
	 * @param context
	 * @param senderId
	 * @return number of updated rows
	 */
	public static long markDeleteAll(Context context, long senderId) {
		LegoDBHelper helper = getHelper(context);
		
		try {
			UpdateBuilder builder = helper.getDao(Message.class).updateBuilder();
			
			// Flags rows sent by senderId and rows the current user sent to senderId, then drops
			// that conversation entry.
			LGUser user = LGUser.loadUserInfo(context);
			Where where = builder.where();
			where.or(where.eq("senderId", senderId),
					where.and(where.eq("senderId", user.getUserId()),
							where.eq("receiverId", senderId)));
			
			// Only the deleted column changes; status keeps its value.
			builder.updateColumnValue("deleted", true); 
			int updated = builder.update();
			
			// The conversation entry is removed directly, without going through
			// updateConversation.
			ConversationDB.deleteBySenderId(context, senderId);
			
			return updated;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * mark all message in a conversation as read
	 * 
	 * @param context
	 * @param senderId
	 * @return number of updated rows
	 */
	public static long markReadAll(Context context, long senderId) {
		LegoDBHelper helper = getHelper(context);
		
		try {
			UpdateBuilder builder = helper.getDao(Message.class).updateBuilder();
			
			// Only messages from senderId still at status 0 move to 1; messages the current user
			// sent are untouched, and updated is how many rows changed.
			builder.where().eq("senderId", senderId).and()
					.eq("status", 0);
			
			builder.updateColumnValue("status", 1);
			int updated = builder.update();
			
			// The conversation is looked up with senderId as its ID, and its unread count is
			// zeroed to match the rows just updated.
			Dao<Conversation, Long> convDao = helper.getDao(Conversation.class);
			Conversation conv = convDao.queryForId(senderId);
			if (conv != null) {
				conv.unreadCount = 0;
				convDao.update(conv);
			}
			
			return updated;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public static int deleteAll(Context context) {
		LegoDBHelper helper = getHelper(context);
		
		try {
			// Deletes every message row with no filter; Conversation rows are left as they are.
			return helper.getDao(Message.class).deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public static List<Message> querySystem(Context context, long senderId, long offset, long limit) {
		List<Message> result = new ArrayList<Message>();
		
		LGUser user = LGUser.loadUserInfo(context);
		
		if (context == null)
			return result;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			// One direction only: messages from senderId to the current user, not flagged deleted,
			// newest first, paged by offset and limit.
			Where where = builder.where();
			where.eq("senderId", senderId).and()
				 .eq("receiverId", user.getUserId()).and()
				 .eq("deleted", false);
			builder.offset(offset);
			builder.limit(limit);
			builder.orderBy("timestamp", false);
			
			result =  builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static List<Message> queryChat(Context context, long senderId, long offset, long limit) {
		List<Message> result = new ArrayList<Message>();
		
		LGUser user = LGUser.loadUserInfo(context);
		
		if (context == null)
			return result;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			// Both directions between senderId and the current user, not flagged deleted, newest
			// first; offset 0 with limit 20 returns the 20 newest.
			Where where = builder.where();
			
			where.or(where.eq("senderId", senderId).and()
							.eq("receiverId", user.getUserId()), 
							where.eq("senderId", user.getUserId()).and()
									.eq("receiverId", senderId))
				 .and()
				 .eq("deleted", false);
			
			builder.offset(offset);
			builder.limit(limit);
			builder.orderBy("timestamp", false);
			
			result =  builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static List<Message> queryChatNew(Context context, long userId, long timestamp) {
		List<Message> result = new ArrayList<Message>();
		
		LGUser user = LGUser.loadUserInfo(context);
		
		if (context == null)
			return result;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder builder = helper.getDao(Message.class).queryBuilder();
			// Both directions between userId and the current user, not flagged deleted, with
			// timestamp strictly greater than the one given, oldest first and no limit. A message
			// at exactly that timestamp is left out.
			Where where = builder.where();
			
			where.or(where.eq("senderId", userId).and()
							.eq("receiverId", user.getUserId()), 
							where.eq("senderId", user.getUserId()).and()
									.eq("receiverId", userId));
			
			where.and().eq("deleted", false);
			
			where.and().gt("timestamp", timestamp);
			builder.orderBy("timestamp", true);
			
			result =  builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
