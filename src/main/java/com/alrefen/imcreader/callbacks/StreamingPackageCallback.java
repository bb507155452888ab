package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.PagePackage;

/**
 * Progress of the page packages of a streaming issue.
 */
public interface StreamingPackageCallback {
	public void packageDownloadSuccessful();

	public void pageUnzipSuccessfulNoReply(PagePackage pagePackage);

	/**
	 * @return true the first time a still pending package is reported
	 */
	public boolean pageUnzipSuccessful(PagePackage pagePackage);

	public void pageUnzipUnsuccessful();
}
