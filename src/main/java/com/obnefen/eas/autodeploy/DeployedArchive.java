package com.obnefen.eas.autodeploy;

import java.io.File;

/**
 * Class for holding an archive, which has been deployed to a container.
 */
class DeployedArchive {

	File archive;
	long origLastModified;
	
	public DeployedArchive(File archive) {
		this.archive = archive;
		// Taken once at construction; File.lastModified() gives 0 if the archive does not exist
		// yet.
		this.origLastModified = archive.lastModified();
	}
	
	File getArchive() {
		return archive;
	}
	
	void setOrigLastModified(long origLastModified) {
		this.origLastModified = origLastModified;
	}
	
	long getOrigLastModified() {
		return this.origLastModified;
	}
}
