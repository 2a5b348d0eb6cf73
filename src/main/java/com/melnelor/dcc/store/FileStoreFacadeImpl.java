/*
 * Front door for file storage. For a config name it asks SettingPubService for a list of store
 * configs and tries them in order, moving to the next on failure. Each config's type is looked up
 * in beanMap to find a Spring bean, and the config is set on that bean before use. Upload and
 * download buffer through a temp file, so a failed attempt passes nothing partial on and an upload
 * can be retried on the next store; upload also re-encodes non-UTF-8 .txt files. Description calls
 * go to stores that support them, and close shuts every mapped strategy down at container
 * shutdown.
 */
package com.melnelor.dcc.store;

import com.melnelor.bdf.util.file.FileUtil;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.spring.SpringContextUtil;
import com.melnelor.dcc.setting.pubService.SettingPubService;
import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;
import info.monitorenter.cpdetector.io.UnicodeDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 文件存储设置服务类
 */
@Component("fileStoreFacade")
public class FileStoreFacadeImpl implements FileStoreFacade{
	@Resource
	private SettingPubService settingPubService;
	
	/**
	 * Maps a config type to a Spring bean name; it must be set before any store call, because
	 * getFSStrategy reads it without a null check.
	 */
	private Map<String,String> beanMap;
	
	public Map<String, String> getBeanMap() {
		return beanMap;
	}

	public void setBeanMap(Map<String, String> beanMap) {
		this.beanMap = beanMap;
	}

	@Override
	public void downLoadFile(String path, OutputStream out, String configName)
			throws Exception {
		// Stores are tried in list order; the first one that has the file and downloads it fully
		// ends the call.
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		File temp = null;
		FileOutputStream fos=null;
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try {
				if(!fss.isExist(path)){
					continue;
				}
				// Buffering to a temp file means out receives data only after a full download, so
				// a failing store writes nothing to it before the next store is tried.
				temp = getTempFile();
				// If no temp file can be made, data streams straight to out and there is no buffer
				// to protect it.
				if(temp==null){
					//使用数据流接收
					if(fss.downLoadFile(path, out)){
						return;
					}
					continue;
				}
				//使用临时文件做数据缓存			
				fos=new FileOutputStream(temp);
				if(!fss.downLoadFile(path, fos)){
					continue;
				}
				// Closed before reading back so all written bytes reach the file; the second close
				// in finally then has no effect.
				fos.close();
				//使用缓存文件给输出流赋数据
				readFromFile(out,temp);
				return;
			} catch (Exception e) {
				Loggers.error(e);
			} finally {
				if (fos!=null) {
					fos.close();
					fos = null;
				}
				if(temp!=null){
					temp.delete();
					temp=null;
				}
			}
		}
		// Reached when no store has the file or every attempt failed; errors along the way are
		// only logged.
		throw new Exception("file download failure!");
	}

	@Override
	public String uploadFile(String fileAllName, InputStream input,String configName)
			throws Exception {		
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		File temp = null;
		FileInputStream fis=null;
		File txtFile = null;
		// The input can be read only once: once the temp file holds all of it (cached), it is kept
		// until a store takes it, so a store that fails is followed by the next with the same data.
		boolean cached = false;
		String path = null;
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try {
				// Stores that are not live are skipped before the input is touched, so the input
				// is still unread for the next store.
				if(!fss.isLive()){
					continue;
				}
				if(cached){
					return path = fss.uploadFile(fileAllName, temp);
				}
				temp = getTempFile();
				// Without a temp file the raw input is handed to this one store and no copy exists
				// for a retry.
				if(temp==null){
					//使用数据流接收
					return fss.uploadFile(fileAllName, input);
				}
				//txt 判断文本编码转 utf-8
				String extension = fileAllName.lastIndexOf(".") >= 0 ? fileAllName.substring(fileAllName.lastIndexOf(".")) : "";
				if(extension.equals(".txt")
						&& "true".equals(GlobalProperties.getProperty("txt.converter", "true"))){
					
					txtFile = File.createTempFile("temp", ".txt");
				
					writeToFile(input,txtFile);
					// The input is used up here; a later loop pass reuses the temp file.
					input.close();
						
					// A failed detection yields "", which also counts as not UTF-8, so such files
					// are read as GBK.
					if(!getCharset(txtFile).equalsIgnoreCase("utf-8")){
						// read rebuilds the text with "\n" after every line, so CRLF endings
						// become LF and a trailing newline is always present before the UTF-8
						// write into temp.
						String content = read(txtFile.getPath(), "gbk");
						FileUtil.writeFileWithUTF8(temp.getPath(), content);
					}else{
						//使用临时文件做数据缓存		
						fis = new FileInputStream(txtFile);
						writeToFile(fis,temp);
					}
				}else{
					//使用临时文件做数据缓存		
					writeToFile(input,temp);
				}
				cached = true;
				// path is assigned before finally runs, so finally sees the success and deletes
				// temp; if the upload throws, path stays null and temp is kept for the next store.
				return path = fss.uploadFile(fileAllName, temp);
			} catch (Exception e) {
				Loggers.error(e);
			}finally{
				if (fis!=null) {
					fis.close();
					fis = null;
				}
				if(txtFile!=null){
					txtFile.delete();
					txtFile=null;
				}
				// Deletes temp unless it holds a cached copy not yet uploaded, e.g. cached true
				// and path null after a failed upload.
				if(temp!=null&&(!cached||path!=null)){
					temp.delete();
					temp=null;
				}
			}
		}
		// Removes a cached copy left behind when every store failed.
		if(temp!=null){
			temp.delete();
		}
		throw new Exception("file upload failure!");
	}
	
	/**
	 * 判断文本编码，针对txt文本
	 * @param file
	 * @return
	 */
	private String getCharset(File file){
        
        //info.monitorenter.cpdetector.io.CodepageDetectorProxy代理
        //info.monitorenter.cpdetector.io.ParsingDetector
        //info.monitorenter.cpdetector.io.JChardetFacade，封装对 JChardet 的调用
        //info.monitorenter.cpdetector.io.ASCIIDetector
        //info.monitorenter.cpdetector.io.UnicodeDetector
		
        CodepageDetectorProxy detector =CodepageDetectorProxy.getInstance();
        detector.add(new ParsingDetector(false));
        // 可以理解成更准确意义上的 jChardet 代理，jcharset也是jchardet为基础
        detector.add(JChardetFacade.getInstance());
        detector.add(ASCIIDetector.getInstance());
        // 这是基于java nio 实现对BOM头（UTF-8,UTF-16,UTF-32 (big-endian),UTF-32
        // (big-endian)）的识别
        detector.add(UnicodeDetector.getInstance());
        // 判断目标文件的编码
        Charset charset=null;
		try{
			// Asks the detectors added above through the proxy; a null result or any exception
			// ends in "".
			charset = detector
					.detectCodepage(file.toURL());
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
        if (charset != null) {
        	return charset.name();
        } else {
        	return "";
        }
	}
	
	/**
	 * 读取文件内容
	 * @param fileName
	 * @return
	 */
	private String read(String fileName,String encoding) {
		// Returns "" on any read error, and the caller then writes that empty text as the file's
		// content.
		try{
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(fileName), encoding));
            String content = "";
            String line;
            while ((line = in.readLine()) != null) {
            	
            	content +=line+"\n";
            }
            in.close();
            return content;
        }catch(Exception ex)
        {
        	ex.printStackTrace();
            return "";
        }
	}

	@Override
	public boolean delete(String path, String configName) throws Exception {
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		// Only live stores are asked; the first successful delete returns true, and any other
		// outcome ends in an exception rather than false.
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try {
				if(!fss.isLive()){
					continue;
				}
				if(fss.delete(path)){
					return true;
				}				
			} catch (Exception e) {
				Loggers.error(e);
			}
		}
		throw new Exception("file delete failure!");
	}

	@Override
	public boolean isExit(String path, String configName) throws Exception {
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		// True as soon as any store reports the file; store errors are logged and count as not
		// found.
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try {
				if(fss.isExist(path)){
					return true;
				}	
			} catch (Exception e) {
				Loggers.error(e);
			}
		}
		return false;
	}

	private FileStoreStrategy getFSStrategy(FileStoreConfigDTO config){
		// Unknown types give null, so callers skip that config. The bean is shared and
		// setFileStoreConfig replaces its config on each call, so a strategy acts on whichever
		// config was set last.
		String beanName = beanMap.get(config.getType());
		if(beanName==null){
			return null;
		}
		try{
			FileStoreStrategy fss = (FileStoreStrategy)SpringContextUtil.getBean(beanName);
			fss.setFileStoreConfig(config);
			return fss;
		}catch(Exception e){
			Loggers.error(e);
		}
		return null;
	}

	@Override
	public void saveDescription(Map<String, Object> description,String configName)
			throws Exception {
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		// Unlike upload, every supporting store receives the description; the loop does not stop
		// at the first.
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try{
				if(fss.isSupportSaveDescription()){		
					fss.saveDescription(description);
				}
			}catch(Exception e){
				Loggers.error(e);
			}
		}
	}

	@Override
	public void saveDescription(Map<String, Object> find, Map<String, Object> description,
			String configName) throws Exception {
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try{
				if(fss.isSupportSaveDescription()){		
					fss.saveDescription(find,description);
				}
			}catch(Exception e){
				Loggers.error(e);
			}
		}
	}
	
	@Override
	public void saveDescription(String primaryKeyName,Object primaryKeyValue,Map<String, Object> description,
			String configName) throws Exception {
		// A blank key name or a null value saves nothing here, whereas the strategy overload falls
		// back to saving without a find map.
		if(primaryKeyName!=null&&primaryKeyName.length()>0&&primaryKeyValue!=null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(primaryKeyName, primaryKeyValue);
			saveDescription(map,description,configName);
		}
	}

	@Override
	public Map getDescription(Map<String, Object> find,String configName) throws Exception {
		List<FileStoreConfigDTO> configList = settingPubService.getFileStoreConfigList(configName);
		Map result = null;
		// Returns the first non-null result, or null when no store has one or all fail.
		for(FileStoreConfigDTO config:configList){
			FileStoreStrategy fss = getFSStrategy(config);
			if(fss==null){
				continue;
			}
			try{
				result = fss.getDescription(find);
				if(result==null){
					continue;
				}
				return result;
			}catch(Exception e){
				Loggers.error(e);
			}
		}
		return result;
	}
	
	@Override
	public Map getDescription(String primaryKeyName,Object primaryKeyValue,String configName)
			throws Exception {
		if(primaryKeyName!=null&&primaryKeyName.length()>0&&primaryKeyValue!=null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(primaryKeyName, primaryKeyValue);
			return getDescription(map,configName);
		}
		return null;
	}
	
	/**
	 * A null return is the signal callers use to stream without buffering.
	 */
	private File getTempFile(){
		try{
			return File.createTempFile("fs_",".tmp");
		}catch(Exception e){
			return null;
		}
	}
	
	private void writeToFile(InputStream is,File file) throws IOException {
		FileOutputStream fos=null;
		try{
			fos=new FileOutputStream(file);
			// Copies in 4096-byte chunks until read returns -1; the caller owns is and closes it.
			byte[] bytes = new byte[4096];
			int count = is.read(bytes, 0, bytes.length);
			while(count!=-1){
				fos.write(bytes, 0, count);
				count = is.read(bytes, 0, bytes.length);
			}
		}catch(IOException e){
			throw e;
		}finally{
			if (fos!=null) {
				fos.close();
			}
		}
	}
	
	private void readFromFile(OutputStream os,File file) throws IOException {
		FileInputStream fis=null;
		try{
			fis=new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int count = fis.read(bytes, 0, bytes.length);
			while(count!=-1){
				os.write(bytes, 0, count);
				count = fis.read(bytes, 0, bytes.length);
			}
		}catch(IOException e){
			throw e;
		}finally{
			if (fis!=null) {
				fis.close();
			}
		}
	}
	
	@PreDestroy
	public void close(){
		// Nothing to close when no bean names are configured; a bean that cannot be fetched or
		// closed is skipped so the others still close.
		if(beanMap==null
				||beanMap.size()==0){
			return;
		}
		for(String beanName:beanMap.values()){
			try{
				FileStoreStrategy fss = (FileStoreStrategy)SpringContextUtil.getBean(beanName);
				fss.closeAll();
			}catch(Exception e){
				continue;
			}
		}
	}
}
