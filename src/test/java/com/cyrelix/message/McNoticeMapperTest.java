/*
 * Calls each insert, select, update, delete and merge method of the group, item and history
 * mappers against the database, and checks the counts and values read back. Every row is written
 * for a random user id held by the test instance, so per-user counts see only the test's own rows.
 * The class-level transaction on oracleManager rolls those rows back after each test. group and
 * item build fully filled rows, while the selective inserts and updates use objects with only some
 * fields set.
 */
package com.cyrelix.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyrelix.AppTestSupport;
import com.cyrelix.message.dto.McNoticeGroupQueryDTO;
import com.cyrelix.message.dto.McNoticeItemQueryDTO;
import com.cyrelix.message.mapper.McNoticeGroupMapper;
import com.cyrelix.message.mapper.McNoticeHistoryMapper;
import com.cyrelix.message.mapper.McNoticeItemMapper;
import com.cyrelix.message.model.McNoticeGroup;
import com.cyrelix.message.model.McNoticeHistory;
import com.cyrelix.message.model.McNoticeItem;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every method of the message centre's mappers against the database, for a user id of the test's own; each
 * test's rows are rolled back.
 */
@Transactional(transactionManager = "oracleManager")
class McNoticeMapperTest extends AppTestSupport {

	@Autowired
	private McNoticeGroupMapper groupMapper;

	@Autowired
	private McNoticeItemMapper itemMapper;

	@Autowired
	private McNoticeHistoryMapper historyMapper;

	/**
	 * Drawn per test instance from 1,000,000 to 9,000,000. The per-user counts below assume no
	 * other rows share this id.
	 */
	private final long userId = ThreadLocalRandom.current().nextLong(1_000_000, 9_000_000);

	@Test
	void groupMapperMethods() {
		McNoticeGroup a = group("alpha");
		// insert returns the row count and leaves the new id on the object, and the lookups below
		// use that id.
		assertEquals(1, groupMapper.insert(a));
		McNoticeGroup b = new McNoticeGroup();
		b.setUserId(userId);
		b.setGroup("beta");
		// The selective insert sets only the user and the group name.
		assertEquals(1, groupMapper.insertSelective(b));
		assertEquals("alpha", groupMapper.selectByPrimaryKey(a.getId()).getGroup());

		a.setIsSubscribe("N");
		// Only non-null fields are written here. The full update after it writes every field, with
		// a modified date one minute ahead.
		assertEquals(1, groupMapper.updateByPrimaryKeySelective(a));
		a.setModifiedDate(new Date(System.currentTimeMillis() + 60_000));
		assertEquals(1, groupMapper.updateByPrimaryKey(a));
		assertEquals("N", groupMapper.selectByGroup(userId, "alpha").getIsSubscribe());
		// A null group name matches every group of the user, here alpha and beta.
		assertEquals(2, groupMapper.selectByGroupAndUserId(null, userId).size());
		assertEquals(1, groupMapper.selectByGroupAndUserId("beta", userId).size());

		McNoticeGroup again = group("alpha");
		again.setIsSubscribe("Y");
		// The merge updates the existing alpha to Y and adds gamma, leaving three groups.
		groupMapper.mergeUNoticeGroup(Arrays.asList(again, group("gamma")));
		assertEquals("Y", groupMapper.selectByGroup(userId, "alpha").getIsSubscribe());
		assertEquals(3, groupMapper.selectByGroupAndUserId(null, userId).size());

		McNoticeGroupQueryDTO filter = new McNoticeGroupQueryDTO();
		// Page size 2 over three groups gives two rows on the first page and the remaining one on
		// page 2. The count ignores paging and stays 3.
		filter.setPageSize(2);
		assertEquals(3L, groupMapper.selectCountByFilter(userId, filter));
		assertEquals(2, groupMapper.selectByFilter(userId, filter).size());
		filter.setPageNum(2);
		assertEquals(1, groupMapper.selectByFilter(userId, filter).size());

		assertEquals(1, groupMapper.deleteByPrimaryKey(b.getId()));
		assertNull(groupMapper.selectByPrimaryKey(b.getId()));
	}

	@Test
	void itemMapperMethods() {
		McNoticeGroup g = group("items");
		groupMapper.insert(g);
		// This item is a minute older than the second, so the newest-first results below put m2
		// ahead of m1.
		McNoticeItem first = item(g.getId(), "m1", "1", new Date(System.currentTimeMillis() - 60_000));
		McNoticeItem second = item(g.getId(), "m2", "2", new Date());
		assertEquals(1, itemMapper.insert(first));
		assertEquals(1, itemMapper.insertSelective(second));
		assertEquals("m1", itemMapper.selectByPrimaryKey(first.getId()).getMessageId());

		assertEquals("m2", itemMapper.selectRecentItem(Arrays.asList(g.getId())).get(0).getMessageId());
		// Status 1 counts as unread, and only m1 has it.
		assertEquals(1L, itemMapper.selectUnreadCount(userId));
		// The lookup takes the user, the message id and the group name.
		assertEquals(first.getId(), itemMapper.selectByUserIdAndMessageId(userId, "m1", "items").getId());

		McNoticeItemQueryDTO filter = new McNoticeItemQueryDTO();
		assertEquals(2L, itemMapper.selectCountByFilter(g.getId(), filter));
		assertEquals(Arrays.asList("m2", "m1"), itemMapper.selectByFilter(g.getId(), filter).stream()
				.map(McNoticeItem::getMessageId).collect(Collectors.toList()));
		// Restricting the filter to status 1 leaves only m1.
		filter.setStatus("1");
		assertEquals(1L, itemMapper.selectCountByFilter(g.getId(), filter));

		// One hour ahead, cut to whole seconds, so the time read back can equal it whether or not
		// milliseconds are stored.
		Date later = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
		McNoticeItem read = new McNoticeItem();
		read.setId(first.getId());
		read.setStatus("2");
		read.setModifiedDate(later);
		// A selective update of id, status and modified date only, which marks m1 read. The unread
		// count drops to 0, and the latest modified time becomes this one.
		assertEquals(1, itemMapper.updateByPrimaryKeySelective(read));
		assertEquals(0L, itemMapper.selectUnreadCount(userId));
		assertEquals(later, itemMapper.selectLastModifiedTime(userId));
		second.setTitle("changed");
		// The full update writes every field of second, including the new title.
		assertEquals(1, itemMapper.updateByPrimaryKey(second));
		assertEquals("changed", itemMapper.selectByPrimaryKey(second.getId()).getTitle());
		assertEquals(1, itemMapper.deleteByPrimaryKey(second.getId()));
		assertNull(itemMapper.selectByPrimaryKey(second.getId()));
	}

	@Test
	void historyMapperMethods() {
		McNoticeHistory h = new McNoticeHistory();
		h.setUserId(userId);
		h.setMessageId("h1");
		h.setMessagingType("system_inner_notation");
		h.setContent("{\"a\":1}");
		h.setCreationDate(new Date());
		assertEquals(1, historyMapper.insert(h));
		McNoticeHistory s = new McNoticeHistory();
		s.setUserId(userId);
		// Only the user id is set here; the selective update below then fills in the message id.
		assertEquals(1, historyMapper.insertSelective(s));
		assertEquals("{\"a\":1}", historyMapper.selectByPrimaryKey(h.getId()).getContent());
		s.setMessageId("h2");
		assertEquals(1, historyMapper.updateByPrimaryKeySelective(s));
		h.setContent("changed");
		assertEquals(1, historyMapper.updateByPrimaryKey(h));
		// Reads back the selectively updated s and the fully updated h into one list.
		List<String> ids = Arrays.asList(historyMapper.selectByPrimaryKey(s.getId()).getMessageId(),
				historyMapper.selectByPrimaryKey(h.getId()).getContent());
		assertEquals(Arrays.asList("h2", "changed"), ids);
		assertEquals(1, historyMapper.deleteByPrimaryKey(h.getId()));
		assertNull(historyMapper.selectByPrimaryKey(h.getId()));
	}

	/**
	 * Builds a subscribed group for this test's user, with both dates set to now.
	 */
	private McNoticeGroup group(String name) {
		McNoticeGroup g = new McNoticeGroup();
		g.setUserId(userId);
		g.setGroup(name);
		g.setIsSubscribe("Y");
		g.setCreationDate(new Date());
		g.setModifiedDate(new Date());
		return g;
	}

	/**
	 * Title and content are derived from the message id, and the creation and modified dates share
	 * the given date.
	 */
	private McNoticeItem item(Long groupId, String messageId, String status, Date date) {
		McNoticeItem i = new McNoticeItem();
		i.setGroupId(groupId);
		i.setUserId(userId);
		i.setMessageId(messageId);
		i.setTitle("t " + messageId);
		i.setContent("c " + messageId);
		i.setStatus(status);
		i.setCreationDate(date);
		i.setModifiedDate(date);
		return i;
	}
}
