/*
 * One config name can map to several store configs, which are returned together as a list.
 */
package com.melnelor.dcc.setting.pubService;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.util.List;

public interface SettingPubService {
	/**
	 * 按配置名称取存储配置，按顺序排列
	 */
	List<FileStoreConfigDTO> getFileStoreConfigList(String configName);
}
