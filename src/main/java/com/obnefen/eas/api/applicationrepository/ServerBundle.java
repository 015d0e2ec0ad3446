package com.obnefen.eas.api.applicationrepository;

import java.io.File;

/**
 * A server bundle, which is an application artifact, for example a ejar-file or a war-file.
 * 
 */
public interface ServerBundle {

	/**
	 * Returns weather this bundle archive eighter exists as a {@link File} on the local file system
	 * like {@link #getArchiveFile()} or as a byte[] object like {@link #getArchive()}
	 */
	boolean isSerialized();

	boolean isExtracted();

	/**
	 * Returns the {@link File} object for the archive or <code>null</code> if this bundle is not
	 * stored	as a byte[] object like {@link #getArchive()}
	 */
	File getArchiveFile();

	/**
	 * Returns the byte[] array representation of the bundle archive file or <code>null</code> if
	 * this bundle is not stored	as a {@link File} object like {@link #getArchiveFile()}
	 */
	byte[] getArchive();

}
