/*
 * Calls the PortalService bean with AD_SQL entries: a seeded count query, two KV block settings
 * inserted under random names and deleted in finally, and a name with no entry. The parameters
 * come from VelocityParamHelper. The KV tests check which blocks survive their expressions, and
 * which class and formatter are applied.
 */
package com.cyrelix.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyrelix.AppTestSupport;
import com.cyrelix.common.exception.BusinessException;
import com.cyrelix.core.VelocityParamHelper;
import com.cyrelix.ops.model.template.kvblock.KVBlock;
import com.cyrelix.ops.service.PortalService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PortalService running AD_SQL entries: a query with its velocity parameters, and a KV block setting whose
 * conditions go through the JavaScript engine.
 */
class PortalServiceTest extends AppTestSupport {

	@Autowired
	private PortalService portalService;

	@Test
	void adSqlQueryRunsWithItsVelocityParameters() {
		Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam();
		// The two customer parameters feed the seeded leap_ops_product_count query, which must
		// count exactly one product for them.
		VelocityParamHelper.addCustomerVelocityParam(vcparam, "name", "P00");
		VelocityParamHelper.addCustomerVelocityParam(vcparam, "value", "衬");
		List<Map<String, Object>> rows = portalService.getDataByAdSql("leap_ops_product_count", vcparam);
		// String.valueOf lets the count be compared whatever number type the database returns.
		assertEquals("1", String.valueOf(rows.get(0).get("count")));
	}

	@Test
	void kvBlockConditionsAreEvaluatedByTheScriptEngine() {
		String name = "test_kv_" + UUID.randomUUID().toString().substring(0, 8);
		// Two blocks. The sort 2 block has the false expression 1 > 2 and is dropped. The sort 1
		// block shows $first.NAME from the query named in PARAMS and is kept when that name is
		// P001. It takes green from the class whose expression is true, and the text formatter
		// [%s] wraps it into [P001].
		String setting = "[{\"sort\":2,\"field\":{\"ZH_CN\":\"hidden\"},\"value\":\"x\",\"expression\":\"1 > 2\"},"
				+ "{\"sort\":1,\"field\":{\"ZH_CN\":\"款号\"},\"value\":\"$first.NAME\",\"expression\":\"'$first.NAME' == 'P001'\","
				+ "\"classes\":[{\"expression\":\"1 > 2\",\"value\":\"red\"},{\"expression\":\"2 > 1\",\"value\":\"green\"}],"
				+ "\"formatter\":[{\"expression\":\"true\",\"type\":\"text\",\"value\":\"[%s]\"}]}]";
		// An ID from 900000 to 999998 and a random name keep the row apart from the seeded
		// entries; PARAMS binds first to the query whose rows fill $first.
		jdbc().update("insert into AD_SQL (ID, AD_CLIENT_ID, NAME, VALUE, PARAMS, ISACTIVE) values (?, 37, ?, ?, ?, 'Y')",
				900000 + (int) (Math.random() * 99999), name, setting, "{\"first\":\"leap_ops_product_valid_list\"}");
		try {
			List<KVBlock> blocks = portalService.getKVBlockResult(name, VelocityParamHelper.createVelocityParam()).getBlock();
			assertEquals(List.of("款号"), blocks.stream().map(KVBlock::getField).collect(Collectors.toList()));
			assertEquals("[P001]", blocks.get(0).getValue());
			assertEquals("green", blocks.get(0).getClasses());
		} finally {
			// Deleted in finally, so a failed assertion does not leave the entry behind.
			jdbc().update("delete from AD_SQL where NAME = ?", name);
		}
	}

	@Test
	void kvBlockDateFormatterFormatsTheValue() {
		String name = "test_kv_" + UUID.randomUUID().toString().substring(0, 8);
		// The date formatter rewrites the dashed value with the pattern yyyy/MM/dd, so the dashes
		// become slashes.
		String setting = "[{\"sort\":1,\"field\":{\"ZH_CN\":\"日期\"},\"value\":\"2024-01-05\",\"expression\":\"true\","
				+ "\"formatter\":[{\"expression\":\"true\",\"type\":\"date\",\"value\":\"yyyy/MM/dd\"}]}]";
		jdbc().update("insert into AD_SQL (ID, AD_CLIENT_ID, NAME, VALUE, PARAMS, ISACTIVE) values (?, 37, ?, ?, ?, 'Y')",
				900000 + (int) (Math.random() * 99999), name, setting, "{\"first\":\"leap_ops_product_valid_list\"}");
		try {
			List<KVBlock> blocks = portalService.getKVBlockResult(name, VelocityParamHelper.createVelocityParam()).getBlock();
			assertEquals("2024/01/05", blocks.get(0).getValue());
		} finally {
			jdbc().update("delete from AD_SQL where NAME = ?", name);
		}
	}

	@Test
	void missingAdSqlIsABusinessError() {
		// An unknown name is an error, not an empty list.
		assertThrows(BusinessException.class, () -> portalService.getDataByAdSql("no_such_ad_sql_entry",
				VelocityParamHelper.createVelocityParam()));
	}
}
