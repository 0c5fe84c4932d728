package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 元数据工具
 */
public class MetadataUtils {

	/**
	 * 判断数据包的实体是否有该属性，用于读取不一定存在的字段之前
	 */
	public static boolean checkProperty(DynamicObject obj, String propertyKey) {
		return obj != null && propertyKey != null && obj.containsProperty(propertyKey);
	}
}
