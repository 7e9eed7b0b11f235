/*
 * Keeps size groups and per-product size data in Redis, under keys scoped by the current thread's
 * schema, and rebuilds them from the database when the cache is empty. The hash
 * "portal:sizegroup:<schema>" maps a group id to its JSON and is filled by initSizeGroups when a
 * reader finds it missing. The hash "portal:productsize:<schema>" maps a product id to its JSON
 * and is filled one product at a time by loadProductSizes. The clear methods delete these keys
 * together with the "portal:sr:<schema>:*" keys. The remaining methods are pure array helpers that
 * rescale and round size ratio arrays.
 */
package cn.lannolin.leap.size;

import cn.lannolin.leap.size.dto.ClientConfig;
import cn.lannolin.leap.size.dto.MSize;
import cn.lannolin.leap.size.dto.MSizeGroup;
import cn.lannolin.leap.size.dto.ProductSize;
import cn.lannolin.leap.size.util.SizeMatrixUtils;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.SQLTable;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 管理系统产品尺码配置，缓存在Redis中，数据结构为MSizeGroup列表
 */
public class SizeManager {
	private static final Logger log = LoggerFactory.getLogger(SizeManager.class);
	private static SizeManager instance = null;

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static SizeManager getInstance() {
		if (instance == null) {
			instance = new SizeManager();
		}
		return instance;
	}

	private SizeManager() {

	}

	/**
	 * Deletes the group hash, the product-size hash and every size-ratio key of the current
	 * schema. Afterwards getAllSizeGroups and the group loaders rebuild the group hash, and
	 * loadProductSizes refills product entries as they are requested.
	 */
	public void clearCache() {
		try (Jedis jedis = WebUtils.getJedis();) {
			long cnt = jedis.del("portal:sizegroup:" + Database.getInstance().getLocalThreadSchema());
			log.debug("clearCache for sizegroup count:{}", cnt);
			cnt = jedis.del("portal:productsize:" + Database.getInstance().getLocalThreadSchema());
			log.debug("clearCache for productsize count:{}", cnt);
			cnt = RedisUtils.delKeyPattern("portal:sr:" + Database.getInstance().getLocalThreadSchema() + ":*", jedis);
			log.debug("clearCache for sizeratio count:{}", cnt);
		}
	}

	/**
	 * Deletes only the size-ratio keys of the current schema and leaves the group and product
	 * caches in place.
	 */
	public void clearSizeRaioCache() {
		try (Jedis jedis = WebUtils.getJedis();) {
			long cnt = RedisUtils.delKeyPattern("portal:sr:" + Database.getInstance().getLocalThreadSchema() + ":*", jedis);
			log.debug("clearCache for sizeratio count:{}", cnt);
		}
	}

	/**
	 * Splits the ids into chunks of at most 1000 and joins one "idStr in (...)" clause per chunk
	 * with "or", wrapping the whole condition in parentheses. For example, 2500 ids produce three
	 * IN lists of 1000, 1000 and 500 ids.
	 */
	public String buildIdInSQL(List<Integer> pdtIds, String idStr) {
		Partition<Integer> lists = Partition.ofSize(pdtIds, 1000);
		StringBuilder sql = new StringBuilder(" (");
		for (int i = 0; i < lists.size(); i++) {
			if (i > 0) {
				sql.append(" or ");
			}
			sql.append(" ").append(idStr).append(" in (")
					.append(String.join(",", lists.get(i).stream().map(ele -> String.valueOf(ele)).collect(Collectors.toList())))
					.append(")");
		}
		sql.append(")");
		return sql.toString();
	}
	/**
	 * 归一化，使float[]元素值总和为1
	 * @param ratios
	 * @return
	 */
	public float[] normalize(float[] ratios) {
		// For example, {2,3,5} sums to 10 and yields a new array {0.2,0.3,0.5}. When the sum is
		// not positive, the input array itself is returned unchanged.
		float sum = 0;
		for (float ratio: ratios) {
			sum += ratio;
		}
		float[] ret = new float[ratios.length];
		if (sum > 0) {
			for (int i = 0; i < ret.length;  i++) {
				ret[i] = ratios[i] / sum;
			}
			return ret;
		} else {
			return ratios;
		}
	}

	/**
	 * The result has one slot per entry of availableSizes, where 0 marks an unavailable size;
	 * ratios shorter than that count as 0 in the missing slots. The result sums to 1 when
	 * normalize is true and to 100 when it is false.
	 */
	public float[] clearNoneExistsSizeRatios(float[] ratios, int[] availableSizes, boolean normalize) {
		try {
			float[] nes = new float[availableSizes.length];
			// A first ratio of exactly 100 puts all the weight (1, or the 100 itself) on the first
			// available size. If no size is available, the array stays all zeros.
			if (ratios[0] == 100) {// 全码
				for (int i = 0; i < nes.length; i++) {
					if (availableSizes[i] != 0) {
						nes[i] = normalize ? 1 : ratios[0];
						break;
					}
				}
				return nes;
			}
			float sum = 0;
			for (int i = 0; i < nes.length; i++) {
				if (availableSizes[i] == 0) {// 不可用的尺码
					nes[i] = 0;
				} else {
					if (ratios.length - 1 >= i) {
						nes[i] = ratios[i];
					} else {
						nes[i] = 0;
					}
				}
				sum += nes[i];
			}
			// If every available size has a zero ratio, all the weight goes to the first available
			// size, which also avoids dividing by zero below.
			if (!(sum > 0)) { // 不要删，解决号比例全是0的问题
				for (int i = 0; i < nes.length; i++) {
					if (availableSizes[i] != 0) {
						nes[i] = normalize ? 1 : 100;
						break;
					}
				}
				return nes;
			}
			for (int i = 0; i < nes.length; i++) {
				// Worked example: ratios {20,30,50}, availableSizes {1,0,1}, normalize false gives
				// {20,0,50} with sum 70, then {28.57,0,71.43}.
				nes[i] = nes[i] * (normalize ? 1 : 100) / sum;
			}
			return nes;
		} catch (RuntimeException tx) {
			// Logs both input arrays before rethrowing. For example, an empty ratios array fails
			// at ratios[0].
			log.error("fail to handle ratio:" + Arrays.toString(ratios) + ", availableSizes:" + Arrays.toString(availableSizes));
			throw tx;
		}

	}

	/**
	 * 从jedis或者数据库中加载ProductSize
	 * @param pdtIds
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public Map<Integer, ProductSize> loadProductSizes(Set<Integer> pdtIds, Connection conn) throws Exception {
		// An empty id set returns an empty map without contacting Redis or the database.
		if (pdtIds.size() == 0) {
			return new HashMap<>();
		}
		String schema = Database.getInstance().getLocalThreadSchema();
		QueryEngine engine = QueryEngine.getInstance();
		String key = "portal:productsize:" + schema;
		String[] fields = pdtIds.stream().map(String::valueOf).toArray(String[]::new);
		List<String> productSizes = null;
		try (Jedis jedis = WebUtils.getJedis();) {
			productSizes = jedis.hmget(key, fields);
		}
		// hmget returns one value per field in field order, with null for products that are not
		// cached, so those nulls are skipped here.
		Map<Integer, ProductSize> map = productSizes.stream().filter(ele -> Validator.isNotNull(ele))
				.map(ele -> JsonUtil.readValue(ele, ProductSize.class)).collect(Collectors.toMap(ProductSize::getId, Function.identity()));
		// Only the ids that were missing from the cache are queried from the database.
		List<Integer> unhandledPdtIds = pdtIds.stream().filter(pdtId -> !map.containsKey(pdtId)).collect(Collectors.toList());
		if (unhandledPdtIds.size() > 0) {
			Partition<Integer> lists = Partition.ofSize(unhandledPdtIds, 1000);
			// Each alias row gives the product id, its size group id, the attribute set instance
			// id and the size id. A product therefore appears once per size it has.
			StringBuilder sql = new StringBuilder(
					"select p.id, p.m_sizegroup_id sgid,asi.id, asi.value2_id szid from m_product p, m_product_alias a, M_ATTRIBUTESETINSTANCE asi ");
			sql.append(" where asi.id=a.M_ATTRIBUTESETINSTANCE_ID and p.id=a.m_product_id and (");
			for (int i = 0; i < lists.size(); i++) {
				if (i > 0) {
					sql.append(" or ");
				}
				sql.append(" p.id in (")
						.append(String.join(",",
								lists.get(i).stream().map(ele -> String.valueOf(ele)).collect(Collectors.toList())))
						.append(")");
			}
			sql.append(")");
			JSONArray rows = engine.doQueryJSONArray(sql.toString(), null, conn);
			Map<Integer, ProductSize> psMap = new HashMap<>();
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = rows.getJSONArray(i);
				int pdtId = row.getInt(0);
				int sizeGroupId = row.getInt(1);
				int asiId = row.getInt(2);
				int sizeId = row.getInt(3);
				ProductSize ps = psMap.get(pdtId);
				if (ps == null) {
					ps = new ProductSize();
					ps.setId(pdtId);
					ps.setSizeGroupId(sizeGroupId);
					psMap.put(pdtId, ps);
				}
				// Rows of the same product accumulate into one ProductSize, recording one
				// size-to-instance pair for each row.
				ps.addSize(sizeId, asiId);
			}
			// Only products that returned rows are written back to Redis. A product with no alias
			// rows stays out of both the cache and the result, so it is queried again on the next
			// call.
			try (Jedis jedis = WebUtils.getJedis();) {
				Map<String, String> newPdtSizes = psMap.values().stream()
						.collect(Collectors.toMap(ProductSize::getIdStr, ProductSize::toString));
				if (!newPdtSizes.isEmpty()) {
					jedis.hmset(key, newPdtSizes);
				}
			}
			map.putAll(psMap);
		}
		return map;
	}

	/**
	 * 从数据库中加载m_attributevalue表内容
	 * @throws Exception
	 */
	private void initSizeGroups(Jedis jedis) throws Exception {
		String schema = Database.getInstance().getLocalThreadSchema();

		QueryEngine engine = QueryEngine.getInstance();
		TreeMap<Integer, MSizeGroup> groups = new TreeMap<>();
		JSONArray ja = null;
		try (Connection conn = engine.getConnection();) {
			// USER_TAB_COLUMNS is the Oracle dictionary of the current user's columns. The orderno
			// column is added when the table exists without it, because the next query selects and
			// sorts by it.
			boolean hasAttributeTable = engine.doQueryInt("select count(1) from  USER_TAB_COLUMNS where table_name = 'M_ATTRIBUTE'", new Object[0], conn) > 0;
			if (hasAttributeTable) {
				boolean hasOrderNoColumn = engine.doQueryInt("select count(1) from  USER_TAB_COLUMNS where table_name = 'M_ATTRIBUTE' and column_name = 'ORDERNO'", new Object[0], conn) > 0;
				if (!hasOrderNoColumn) {
					engine.executeUpdate("alter table M_ATTRIBUTE add orderno number(10)", conn);
				}
			}
			// Only active attributes with CLRSIZE=2 become size groups. They are kept in a TreeMap
			// by id.
			ja = engine.doQueryJSONArray("select id, orderno, name, description from M_ATTRIBUTE where isactive='Y' and CLRSIZE=2 order by orderno asc,name asc", new Object[0], conn);
			for (int i = 0; i < ja.length(); i++) {
				JSONArray row = ja.getJSONArray(i);
				MSizeGroup sizeGroup = new MSizeGroup();
				sizeGroup.setId(row.getInt(0));
				sizeGroup.setOrderNo(row.optInt(1));
				sizeGroup.setName(row.getString(2));
				sizeGroup.setDescription(row.optString(3));
				groups.put(sizeGroup.getId(), sizeGroup);
			}
			// Sizes are ordered by group and then by numeric matrix column, so each group receives
			// its sizes already sorted by matrixCol.
			ja = engine.doQueryJSONArray(
					"select id,M_ATTRIBUTE_ID gid, name, value, MARTIXCOL, description from M_ATTRIBUTEVALUE m_size where isactive='Y' and exists(select 1 from M_ATTRIBUTE g where g.id=m_size.M_ATTRIBUTE_ID and g.CLRSIZE=2 and g.isactive='Y') order by M_ATTRIBUTE_ID, to_number(MARTIXCOL) asc,id ",
					new Object[0], conn);
		}

		for (int i = 0; i < ja.length(); i++) {
			JSONArray row = ja.getJSONArray(i);
			MSize size = new MSize();
			size.setId(row.getInt(0));
			size.setName(row.getString(2));
			size.setValue(row.getString(3));
			size.setMatrixCol(row.getInt(4));
			size.setDescription(row.optString(5));
			// A size whose group was not loaded is dropped.
			MSizeGroup group = groups.get(row.getInt(1));
			if (group != null) {
				group.addSize(size);
			}
		}

		// 校验尺码的矩阵列必须连续
		TreeMap<String, String> map = new TreeMap<>();
		// Walks the column numbers from the smallest to the largest, consuming one size per step.
		// Example: columns 1,2,4 pass at 1 and 2, then at 3 the next size has column 4, which is
		// greater than 3, so an exception is thrown. newSizes keeps at most maxIdx-minIdx+1 sizes.
		for (MSizeGroup sizeGroup : groups.values()) {
			ArrayList<MSize> sizes = sizeGroup.getSizes();
			// A group without sizes is skipped, so it is never written to the cache.
			if (sizes.size() == 0) {
				continue;
			}
			ArrayList<MSize> newSizes = new ArrayList<>();
			int maxIdx = sizes.get(sizes.size() - 1).getMatrixCol();
			int minIdx = sizes.get(0).getMatrixCol();
			int idx = 0;
			for (int i = minIdx; i <= maxIdx; i++) {
				MSize mSize = sizes.get(idx);
				if (mSize.getMatrixCol() > i) {
					String format = String.format("Matrix order must be consecutive : %s", JsonUtil.writeValueAsString(mSize));
					throw new NDSRuntimeException(format);
				} else {
					newSizes.add(mSize);
				}
				idx++;
			}
			sizeGroup.setSizes(newSizes);
			map.put(String.valueOf(sizeGroup.getId()), JsonUtil.writeValueAsString(sizeGroup));
		}
		// Redis rejects an HMSET with no fields, so the write only happens when at least one group
		// was built.
		if (!map.isEmpty()) {
			jedis.hmset("portal:sizegroup:" + schema, map);
		}
	}

	/**
	 * 从Redis或者数据库获得所有SizeGroup
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Integer> getAllSizeGroups() throws Exception {
		// Returns the cached group ids in the order Redis returns the hash fields. A field that
		// does not parse as an integer becomes -1.
		String schema = Database.getInstance().getLocalThreadSchema();
		ArrayList<Integer> keys = new ArrayList<>();
		String key = "portal:sizegroup:" + schema;
		try (Jedis jedis = WebUtils.getJedis();) {
			if (!jedis.exists(key)) {
				initSizeGroups(jedis);
			}

			Set<String> hkeys = jedis.hkeys(key);
			hkeys.forEach(k -> keys.add(Tools.getInt(k, -1)));
		}
		return keys;
	}

	/**
	 * 获得表的外键指向的产品的SizeGroup列表，是指定的对象的外键
	 * @param objectId
	 * @param masterTable
	 * @param itemTable
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Integer> getSizeGroups(final int objectId, final Table masterTable, Table itemTable, Connection conn) throws Exception {
		// 是否一定要有明细表？
		Column pdtColumn = null;
		// Uses the first item column that references m_product as the product link.
		for (Column column : itemTable.getAllColumns()) {
			if (column.getReferenceTable() != null && column.getReferenceTable().getName().equalsIgnoreCase("m_product")) {
				pdtColumn = column;
				break;
			}
		}
		if (pdtColumn == null) {
			throw new NDSRuntimeException("Not found pdt column in table " + itemTable.getName());
		}
		// This column ties the item rows to the master record whose id is objectId.
		Column refColumn = SizeMatrixUtils.getRefColumn(masterTable, itemTable);
		JSONArray sgIds;
		// An SQL-backed table is wrapped as a subquery. objectId is appended after the subquery's
		// own parameters because the final "=?" comes after them in the statement.
		if (itemTable instanceof SQLTable) {
			QueryUtils.SQLWithParams sp = getSQLTableWithParams(itemTable, objectId, conn);
			Object[] params = ArrayUtils.add(sp.getParams(), objectId);

			sgIds = QueryEngine.getInstance().doQueryJSONArray(
					"select distinct p.M_SIZEGROUP_ID from m_product p, (" + sp.getSQL() + ") t where t."
							+ pdtColumn.getName() + "=p.id and t." + refColumn.getName() + "=?",
					params, conn);
		} else {
			sgIds = QueryEngine.getInstance()
					.doQueryJSONArray(
							"select distinct p.M_SIZEGROUP_ID from m_product p, " + itemTable.getRealTableName()
									+ " t where t." + pdtColumn.getName() + "=p.id and t." + refColumn.getName()
									+ "=?",
							new Object[] { objectId }, conn);
		}
		ArrayList<Integer> ret = new ArrayList<>();
		for (int i = 0; i < sgIds.length(); i++) {
			ret.add(sgIds.getInt(i));
		}
		return ret;
	}

	/**
	 * Binds the table's SQL source with a single named parameter "objectid" and returns the
	 * resulting SQL text together with its ordered parameter values.
	 */
	private QueryUtils.SQLWithParams getSQLTableWithParams(Table itemTable, int objectId, Connection conn) {
		String sqlSource = ((SQLTable) itemTable).getSQLSource();
		SqlContext context = new SqlContext();
		Map<String, Object> params = new HashMap<>();
		params.put("objectid", objectId);
		context.addParameters(params);
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(context);
		BoundSql boundSql = sqlSourceBuilder.parse(sqlSource).getBoundSql();
		return new QueryUtils.SQLWithParams(boundSql.getSql(), boundSql.getParameterValues());
	}

	/**
	 * Builds the group cache if it is missing, then reads the groups in the order of sgIds, so the
	 * result matches sgIds position by position.
	 */
	public ArrayList<MSizeGroup> loadServerSizeGroups(List<Integer> sgIds) throws Exception {
		String schema = Database.getInstance().getLocalThreadSchema();
		String[] sgs = new String[sgIds.size()];
		for (int i = 0; i < sgs.length; i++) {
			sgs[i] = String.valueOf(sgIds.get(i));
		}
		List<String> sgStrs = null;
		String key = "portal:sizegroup:" + schema;
		try (Jedis jedis = WebUtils.getJedis();) {
			if (!jedis.exists(key)) {
				initSizeGroups(jedis);
			}
			sgStrs = jedis.hmget(key, sgs);
		}
		ArrayList<MSizeGroup> sizeGroups = new ArrayList<>();
		for (String sgStr : sgStrs) {
			MSizeGroup group = JsonUtil.readValue(sgStr, MSizeGroup.class);
			sizeGroups.add(group);
		}
		return sizeGroups;
	}

	/**
	 * Loads the requested groups the same way as loadServerSizeGroups and converts each one to its
	 * client definition, tracking the largest size count.
	 */
	public ArrayList<ClientConfig.SizeGroupDefine> loadClientSizeGroups(List<Integer> sgIds, boolean isAlignSizeGroupCols) throws Exception {
		String schema = Database.getInstance().getLocalThreadSchema();
		String[] sgs = new String[sgIds.size()];
		for (int i = 0; i < sgs.length; i++) {
			sgs[i] = String.valueOf(sgIds.get(i));
		}
		List<String> sgStrs = null;
		String key = "portal:sizegroup:" + schema;
		try (Jedis jedis = WebUtils.getJedis();) {
			if (!jedis.exists(key)) {
				initSizeGroups(jedis);
			}
			sgStrs = jedis.hmget(key, sgs);
		}
		ArrayList<ClientConfig.SizeGroupDefine> sizeGroupDefines = new ArrayList<>();
		int maxSize = 0;
		for (String sgStr : sgStrs) {
			MSizeGroup group = JsonUtil.readValue(sgStr, MSizeGroup.class);
			ClientConfig.SizeGroupDefine sgd = group.toSizeGroupDefine();
			sizeGroupDefines.add(sgd);
			if (sgd.getSizes().size() > maxSize) {
				maxSize = sgd.getSizes().size();
			}
		}
		// Pads each group with empty names up to the largest size count. For example, groups of 5
		// and 8 sizes become 8 and 8, the first gaining three blanks. Padding happens before
		// sorting.
		if(isAlignSizeGroupCols) {
			int finalMaxSize = maxSize;
			sizeGroupDefines.forEach(sizeGroupDefine -> {
				int blankCount = finalMaxSize - sizeGroupDefine.getSizes().size();
				for (int i = 0; i < blankCount; i++) {
					sizeGroupDefine.getSizes().add("");
				}
			});
		}
		// Sorting uses the natural order that SizeGroupDefine defines, so the output order can
		// differ from sgIds.
		sizeGroupDefines.sort(Comparator.naturalOrder());
		return sizeGroupDefines;
	}

	/**
	 * 格式化数组元素值，保留小数点后n位,元素值总和为指定的值
	 * @param ratios
	 * @param isHundredPercentage
	 * @param scale
	 * @return
	 */
	public BigDecimal[] formatPercentage(float[] ratios, boolean isHundredPercentage, final int scale) {
		// Each value is rounded half-up to scale, multiplied by 100 first when isHundredPercentage
		// is set. The largest value absorbs the rounding gap so the total is exactly 100 or 1.
		BigDecimal[] ret = new BigDecimal[ratios.length];
		BigDecimal sum = new BigDecimal(0);
		BigDecimal maxValue = new BigDecimal(0);
		int maxIndex = -1;
		for (int i = 0; i < ratios.length; i++) {
			BigDecimal d = isHundredPercentage ? (new BigDecimal(ratios[i] * 100.0).setScale(scale, BigDecimal.ROUND_HALF_UP)) : (new BigDecimal(ratios[i]).setScale(scale, BigDecimal.ROUND_HALF_UP));
			ret[i] = d;
			// A strict comparison keeps the first element among equal maxima. For example, three
			// ratios of 1/3 at scale 1 round to 33.3 each, summing to 99.9, so index 0 becomes
			// 33.4.
			if (d.doubleValue() > maxValue.doubleValue()) {
				maxValue = d;
				maxIndex = i;
			}
			sum = sum.add(d);
		}
		// Every addend already has this scale, so setting it needs no rounding mode.
		sum = sum.setScale(scale);
		BigDecimal diff;
		if (isHundredPercentage) {
			diff = (new BigDecimal(100).subtract(sum)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		} else {
			diff = (new BigDecimal(1).subtract(sum)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		// BigDecimal.equals also compares scale, so the zero is built at the same scale as diff.
		if (!diff.equals(new BigDecimal(0).setScale(scale, BigDecimal.ROUND_HALF_UP))) {
			ret[maxIndex] = ret[maxIndex].add(diff).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		return ret;
	}
}
