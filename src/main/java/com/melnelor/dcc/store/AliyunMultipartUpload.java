/*
 * Sends a file to an OSS bucket in 5 MiB parts: it starts a multipart upload, uploads each
 * numbered part, collects the returned ETags and completes the upload with them.
 */
package com.melnelor.dcc.store;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 阿里云OSS分片上传
 */
public class AliyunMultipartUpload {
	private static final long PART_SIZE = 5 * 1024 * 1024L;

	public static int calPartCount(long fileLength) {
		// Ceiling division, e.g. 6 MiB + 123 bytes: (6291579 + 5242879) / 5242880 = 2 parts.
		return (int) ((fileLength + PART_SIZE - 1) / PART_SIZE);
	}

	public static void uploadBigFile(OSSClient client, String bucketName, String key, File file) throws Exception {
		String uploadId = client.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucketName, key))
				.getUploadId();
		List<PartETag> partETags = new ArrayList<PartETag>();
		int partCount = calPartCount(file.length());
		for (int i = 0; i < partCount; i++) {
			long start = i * PART_SIZE;
			// Each part reopens the file and skips to i * PART_SIZE, and its stream is closed once
			// that part has been sent.
			try (InputStream input = new FileInputStream(file)) {
				input.skip(start);
				UploadPartRequest request = new UploadPartRequest();
				request.setBucketName(bucketName);
				request.setKey(key);
				request.setUploadId(uploadId);
				request.setInputStream(input);
				// The last part takes the remainder, e.g. 6291579 - 5242880 = 1048699 bytes in the
				// two-part example above.
				request.setPartSize(Math.min(PART_SIZE, file.length() - start));
				// OSS part numbers start at 1.
				request.setPartNumber(i + 1);
				partETags.add(client.uploadPart(request).getPartETag());
			}
		}
		client.completeMultipartUpload(new CompleteMultipartUploadRequest(bucketName, key, uploadId, partETags));
	}
}
