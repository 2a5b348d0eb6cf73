/*
 * Stores files on the local disk under the config's host folder. Every operation first checks that
 * the path resolves inside that folder, then builds the full name with PathUtil.combinePath.
 * Upload creates missing folders and copies the stream byte by byte; download copies in 4096-byte
 * chunks. Delete and the existence check work on the resulting File. isLive is always true, so the
 * facade never skips this store as unreachable.
 */
package com.melnelor.dcc.store;

import com.melnelor.bdf.util.path.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地存储
 */
public class LocalStoreStrategy extends AbstractStoreStrategy{
	
	@Override
	public String uploadFile(String path, InputStream input) throws Exception {
		checkInsideBase(path);
		String filePath = PathUtil.getFilePath(path);
		String fileFullPath = PathUtil.combinePath(fileStoreConfig.getHost(), filePath);
		String fileFullName = PathUtil.combinePath(fileStoreConfig.getHost(), path);
		File dir = new File(fileFullPath);
		// mkdirs also creates missing parent folders.
		judeDirExists(dir);
		FileOutputStream fos = null;  
        try {  
            // If the target cannot be opened, the input is closed here because the finally below
            // is never reached.
            fos = new FileOutputStream(fileFullName);  
        } catch (FileNotFoundException e) {  
            input.close();  
            throw e;  
        }  
        int ch = 0;  
        try {  
            // Copies one byte per read; the nested finally closes input even when closing fos
            // throws.
            while ( (ch = input.read()) != -1) {  
                fos.write(ch);  
            }  
        }finally{
			try{
				fos.close();
			}finally{
				input.close();
			}
		} 
		
		return path;
	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved: with base /data and path
	 * ../etc/x the target is /etc/x, which is not under /data and is rejected. A null or empty
	 * host means the working folder.
	 */
	private void checkInsideBase(String path) throws IOException {
		String host = fileStoreConfig.getHost();
		File baseDir = new File(host == null || host.length() == 0 ? "." : host).getCanonicalFile();
		File target = new File(baseDir, path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("path is outside the store folder: " + path);
		}
	}

	//判断文件夹路径是否存在 不存在则新建  
    public static void judeDirExists(File file) {  
  
        // Only prints the state; when a plain file already has the folder's name, no folder is
        // created.
        if (file.exists()) {  
            if (file.isDirectory()) {  
                System.out.println("dir exists");  
            } else {  
                System.out.println("the same name file exists, can not create dir");  
            }  
        } else {  
            System.out.println("dir not exists, create it ...");  
            file.mkdirs();  
        }  
  
    }  
	
	@Override
	public boolean downLoadFile(String path, OutputStream out) throws Exception {
		checkInsideBase(path);
		String fileFullName = PathUtil.combinePath(fileStoreConfig.getHost(), path);
		File file = new File(fileFullName);
		// A missing file makes FileInputStream throw, so this returns true or throws, never false.
		readFromFile(out,file);
		return true;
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
	
	@Override
	public boolean delete(String path) throws Exception {
		checkInsideBase(path);
		String fileFullName = PathUtil.combinePath(fileStoreConfig.getHost(), path);
		File file = new File(fileFullName);
		if(file.exists()){
			return file.delete();
		}
		// A missing file gives false, so the facade goes on to the next store.
		return false;
	}

	@Override
	public boolean isExist(String path) throws Exception {
		checkInsideBase(path);
		String fileFullName = PathUtil.combinePath(fileStoreConfig.getHost(), path);
		File file = new File(fileFullName);
		// Any existing entry counts, including a folder with that name.
		return file.exists();
	}

	@Override
	public boolean isLive() {
		return true;
	}
}
