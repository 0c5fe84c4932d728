package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 通用工具
 */
public class CommonUtils {

	/**
	 * True for null, blank text, and an empty collection, map or array. Any other value, a zero
	 * number included, is not null.
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}

	/**
	 * 判断字段值是否真正发生变化：两边都为空视为相同；数值按大小比较（1.0 与 1.00 相同）；
	 * 基础资料按主键比较；多基础资料按引用的主键集合比较（不计顺序）；日期按时间比较。
	 */
	public static boolean isRealChanged(Object oldValue, Object newValue) {
		if (isNull(oldValue) || isNull(newValue)) {
			return isNull(oldValue) != isNull(newValue);
		}
		if (oldValue instanceof Number && newValue instanceof Number) {
			return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
		}
		if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
			return !String.valueOf(((DynamicObject) oldValue).getPkValue()).equals(String.valueOf(((DynamicObject) newValue).getPkValue()));
		}
		if (oldValue instanceof DynamicObjectCollection && newValue instanceof DynamicObjectCollection) {
			return !getBasedataIds((DynamicObjectCollection) oldValue).equals(getBasedataIds((DynamicObjectCollection) newValue));
		}
		if (oldValue instanceof Date && newValue instanceof Date) {
			return ((Date) oldValue).getTime() != ((Date) newValue).getTime();
		}
		return !oldValue.equals(newValue);
	}

	/**
	 * Ids of the base data referenced by multi base data rows (their fbasedataid, empty rows left
	 * out), or the row ids for rows of another kind.
	 */
	private static Set<String> getBasedataIds(DynamicObjectCollection rows) {
		Set<String> ids = new HashSet<>(rows.size());
		for (DynamicObject row : rows) {
			Object value = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
			if (value != null) {
				ids.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
			}
		}
		return ids;
	}
}
