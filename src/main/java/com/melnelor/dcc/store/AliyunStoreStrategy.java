/*
 * Stores files as objects in Aliyun OSS. The config's host is the endpoint, its username is the
 * access key and, lowercased, the bucket name, and its decoded password is the secret. Every
 * operation first normalises the path, then takes a cached client from a static map shared by all
 * instances. Files needing more than one part go through AliyunMultipartUpload; other uploads use
 * a single putObject that creates the bucket if missing. Download, delete and the liveness check
 * turn any exception into false.
 */
package com.melnelor.dcc.store;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.ServiceException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.melnelor.bdf.util.security.DecoderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 阿里云OSS
 */
public class AliyunStoreStrategy extends AbstractStoreStrategy {
	/**
	 * Static, so clients outlive instances and are shared across them until closeAll clears the
	 * map.
	 */
	private static Map<String, OSSClient> clientMap = new ConcurrentHashMap<String, OSSClient>();

	@Override
	public String uploadFile(String path, File file) throws Exception {
		path = getValidPath(path);
		// The part count computed from the file length chooses multipart upload; the multipart
		// branch does not call ensureBucket.
		if(AliyunMultipartUpload.calPartCount(file.length())>1){
			String bucketName = getBucketName();		
			OSSClient client = getClient();
			AliyunMultipartUpload.uploadBigFile(client, bucketName, path, file);
			return path;
		}else{
			// The stream overload closes this stream in its finally block.
			return uploadFile(path,new FileInputStream(file));
		}
	}

	@Override
	public String uploadFile(String path, InputStream input) throws Exception {
		try {
			path = getValidPath(path);
			OSSClient client = getClient();
			String bucketName = getBucketName();
			ensureBucket(client, bucketName);
			ObjectMetadata metaData = new ObjectMetadata();					
			client.putObject(bucketName, path, input,metaData);
		} catch (Exception e) {
			throw e;
		}finally{
			if(input!=null){
				input.close();
			}
		}
		return path;
	}

	@Override
	public boolean downLoadFile(String path, OutputStream out)
			throws Exception {
		path = getValidPath(path);
		String bucketName = getBucketName();
		try{
			// Any failure, including a missing object, is reported as false; bytes already written
			// to out stay there.
			getClient().getObject(new GetObjectRequest(bucketName, path)).getObjectContent().transferTo(out);
			return true;
		}catch(Exception exp){
			return false;
		}
	}

	@Override
	public boolean delete(String path) throws Exception {
		path = getValidPath(path);
		String bucketName = getBucketName();
		try{
			getClient().deleteObject(bucketName, path);
			return true;
		}catch(Exception exp){
			return false;
		}
	}

	@Override
	public boolean isExist(String path) throws Exception {
		path = getValidPath(path);
		String bucketName = getBucketName();
		return getClient().doesObjectExist(bucketName, path);
	}

	@Override
	public boolean isSupportSaveDescription() {
		return false;
	}

	@Override
	public boolean isLive() {
		try{
			getClient().listBuckets();
			return true;
		}catch(Exception exp){
			return false;
		}
	}
	
	protected OSSClient getClient(){
		// One client per endpoint and account is kept and reused; closeAll shuts them down.
		String key = fileStoreConfig.getHost() + "|" + fileStoreConfig.getUsername() + "|" + fileStoreConfig.getPassword();
		// computeIfAbsent on the ConcurrentHashMap builds at most one client per key, even under
		// concurrent calls.
		return clientMap.computeIfAbsent(key, k -> new OSSClient(
				fileStoreConfig.getHost(),
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword())));
	}

	@Override
	public void closeAll(){
		for(OSSClient client:clientMap.values()){
			client.shutdown();
		}
		clientMap.clear();
	}
	
	protected void ensureBucket(OSSClient client,String bucketName) throws OSSException, ClientException{	
		  try { 
			  if (!client.doesBucketExist(bucketName)) { 
				  client.createBucket(bucketName); 
			  } 
		  } catch (ServiceException e) { 
			  throw e; 
		  } 
	}
	
	/**
	 * Splits on slashes, drops empty segments and rejoins them, e.g. "/a//b/c.txt" gives
	 * "a/b/c.txt". An empty or all-slash path leaves result empty, and substring(0,-1) then throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String getValidPath(String path){
		String[] strArr = path.split("\\/");
		String result = "";
		for(int i=0;i<strArr.length;i++){
			if(strArr[i].length()==0){
				continue;
			}
			result += strArr[i]+"/";
		}
		return result.substring(0,result.length()-1);
	}
	
	protected String getBucketName(){
		// The bucket is the lowercased username, so usernames differing only in case share one
		// bucket.
		return fileStoreConfig.getUsername().toLowerCase();
	}
}
