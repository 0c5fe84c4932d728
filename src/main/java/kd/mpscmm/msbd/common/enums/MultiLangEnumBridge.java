package kd.mpscmm.msbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Multilingual name of an enum constant: the text is loaded through ResManager on each call, so
 * it follows the current language.
 */
public class MultiLangEnumBridge {

	private final String description;

	private final String resourceID;

	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
	}
}
