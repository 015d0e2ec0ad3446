/*
 * Serializable ServerBundle that carries an archive either as an in-memory byte array or as a
 * file. Its custom serialized form is a long length followed by the raw bytes. On the receiving
 * side, archives over 1 MiB are streamed to a temporary file under the server's tmp directory and
 * marked extracted. Smaller ones are read into memory. isSerialized tells whether the instance
 * came from deserialization.
 */
package com.obnefen.eas.util;

import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ServerBundleStreamer implements Serializable, ServerBundle {
  private static final long STREAM_READ_THRESHOLD = 1024 * 1024; // 1MB

  private byte[] archive;
  private transient File archiveFile;
  private transient boolean extracted;
  private transient boolean serialized = false;


  public byte[] getArchive() {
    return archive;
  }

  public File getArchiveFile() {
    return archiveFile;
  }

  public ServerBundleStreamer(File archiveFile) {
    this.archiveFile = archiveFile;
  }

  /**
   * An instance read back into memory has no archiveFile, because the field is transient, so its
   * byte array is written instead.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    if (this.archiveFile == null && this.archive != null) {
      stream.writeLong(this.archive.length);
      stream.write(this.archive);
      return;
    }
    FileInputStream fis = new FileInputStream(this.archiveFile);
    long length = this.archiveFile.length();
    try {
      stream.writeLong(length);
      StreamUtil.copyStream(fis, stream, length);
    } finally {
      fis.close();
    }
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    this.serialized = true;

    long length = stream.readLong();
    // The threshold is 1,048,576 bytes. A 2,000,000-byte archive goes to a file, while a
    // 500,000-byte one goes to the array. This bound also keeps the int cast below exact.
    boolean readAsStream = (length > STREAM_READ_THRESHOLD);
    if (readAsStream) {
      this.extracted = true;
      this.archiveFile = getTargetFile();
      FileOutputStream fos = new FileOutputStream(this.archiveFile);
      try {
        StreamUtil.copyStream(stream, fos, length);
      } finally {
        fos.close();
      }
    } else {
      // Not strictly necessary, as the default value is 'false'
      this.extracted = false;
      this.archive = new byte[(int) length];
      stream.readFully(this.archive);
    }
  }

  /**
   * Creates the tmp directory under the server directory if needed. createTempFile then picks a
   * unique name beginning with arc and ending with .tda.
   */
  private File getTargetFile() throws IOException {
    File serverDir = Util.getServerDir();
    File tempDir = new File(serverDir, "tmp");
    tempDir.mkdir();
    return File.createTempFile("arc", ".tda", tempDir);
  }


  public boolean isExtracted() {
    return this.extracted;
  }

  public boolean isSerialized() {
    return serialized;
  }
}
