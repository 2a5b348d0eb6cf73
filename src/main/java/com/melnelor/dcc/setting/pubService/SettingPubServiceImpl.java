/*
 * Rereads and parses the whole JSON file on every call, keeps the entries whose name equals the
 * requested one in file order, and copies each into a new DTO.
 */
package com.melnelor.dcc.setting.pubService;

import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存储配置读取：设置 filestore.config 指向的 JSON 数组文件，每个元素一条配置
 */
public class SettingPubServiceImpl implements SettingPubService {

	@Override
	public List<FileStoreConfigDTO> getFileStoreConfigList(String configName) {
		String file = GlobalProperties.getProperty("filestore.config", "filestore.json");
		JSONArray array;
		try {
			// Only I/O errors are wrapped here; malformed JSON throws JSONException from the
			// parser.
			array = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("cannot read store configs: " + file, e);
		}
		List<FileStoreConfigDTO> list = new ArrayList<FileStoreConfigDTO>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// Entries without a name never match a non-empty config name, and a null configName
			// matches nothing, giving an empty list.
			if (!item.optString("name").equals(configName)) {
				continue;
			}
			FileStoreConfigDTO config = new FileStoreConfigDTO();
			config.setName(configName);
			config.setType(item.optString("type", null));
			config.setHost(item.optString("host", null));
			// getInt also accepts a numeric string such as "21", but throws JSONException for a
			// non-numeric port.
			config.setPort(item.has("port") ? item.getInt("port") : null);
			config.setUsername(item.optString("username", null));
			config.setPassword(item.optString("password", null));
			// details 可写成字符串或 JSON 对象
			config.setDetails(item.optString("details", null));
			list.add(config);
		}
		return list;
	}
}
