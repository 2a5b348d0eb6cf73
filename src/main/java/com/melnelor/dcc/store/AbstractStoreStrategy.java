/*
 * Base for the store strategies. It holds the config a strategy acts on and turns a File upload
 * into a stream upload. It also gives the description calls a default that does nothing and yields
 * null. The key-name helpers wrap one key and value into a find map and pass it to the map
 * overloads, so a subclass only needs to override those.
 */
package com.melnelor.dcc.store;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStoreStrategy implements FileStoreStrategy{
	/**
	 * The facade sets this before each use, and every subclass reads host, port, username and
	 * password from it.
	 */
	protected FileStoreConfigDTO fileStoreConfig;

	public FileStoreConfigDTO getFileStoreConfig() {
		return fileStoreConfig;
	}
	
	@Override
	public void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig){
		this.fileStoreConfig = fileStoreConfig;
	}
	
	@Override
	public boolean isSupportSaveDescription() {
		return false;
	}

	@Override
	public void saveDescription(Map<String, Object> description) throws Exception {
		if(isSupportSaveDescription()){
			throw new Exception("This method is not implemented! [saveDescription]");
		}
	}

	@Override
	public void saveDescription(Map<String, Object> find, Map<String, Object> description) throws Exception {
		if(isSupportSaveDescription()){
			throw new Exception("This method is not implemented! [saveDescription]");
		}
	}
	
	/**
	 * A blank key name or a null value saves without a find map; otherwise, for example, ("id", 7)
	 * becomes the find map {id=7}.
	 */
	public void saveDescription(String primaryKeyName,Object primaryKeyValue,Map<String, Object> description) throws Exception{
		if(primaryKeyName!=null&&primaryKeyName.length()>0&&primaryKeyValue!=null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(primaryKeyName, primaryKeyValue);
			saveDescription(map,description);
		}else{
			saveDescription(description);
		}
	}

	@Override
	public Map getDescription(Map<String, Object> find) throws Exception {
		if(isSupportSaveDescription()){
			throw new Exception("This method is not implemented! [getDescription]");
		}
		return null;
	}
	
	public Map getDescription(String primaryKeyName,Object primaryKeyValue)throws Exception{
		if(primaryKeyName!=null&&primaryKeyName.length()>0&&primaryKeyValue!=null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(primaryKeyName, primaryKeyValue);
			return getDescription(map);
		}
		return null;
	}
	
	@Override
	public String uploadFile(String path, File file) throws Exception {
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(file);
			return uploadFile(path,fis);
		} catch (FileNotFoundException e) {
			throw e;
		}finally{
			if(fis!=null){
				fis.close();
			}
		}
	}

	@Override
	public void closeAll(){
		
	}
}
