/*
 * Writes bytes to an AtomicFile so that a failed write keeps the old contents. The file lives in
 * the app's files directory or in its no-backup files directory. updateFile opens a stream and
 * leaves it pending until close() commits it, so callers must close the manager.
 * updateFileFromSource commits or rolls back within the call.
 */
package com.lanravo.storage;

import android.content.Context;

import androidx.core.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

class AtomicFileManager implements AutoCloseable
{
    AtomicFile mAtomicFile;
    private Context        mContext;
    private FileOutputStream mOutputStream;

    AtomicFileManager(String fileName, boolean allowBackUp, Context context) {
        mContext = context;
        File directory = getParentFile(allowBackUp);
        File file = new File(directory, fileName);
        mAtomicFile = new AtomicFile(file);
    }

    /**
     * allowBackUp false selects getNoBackupFilesDir and true selects getFilesDir.
     */
    private File getParentFile(boolean allowBackUp) {
        if (!allowBackUp) {
            return mContext.getNoBackupFilesDir();
        } else {
            return mContext.getFilesDir();
        }
    }

    /**
     * Commits only a stream that updateFile left open; after updateFileFromSource the field is
     * null, so closing does nothing.
     */
    @Override
    public void close() throws IOException {
        if (mOutputStream != null)
        {
            mAtomicFile.finishWrite(mOutputStream);
            mOutputStream = null;
        }
    }

    /**
     * @return the atomic file's base file
     */
    File getBaseFile() {
        return mAtomicFile.getBaseFile();
    }

    void updateFile(byte[] data) throws IOException
    {
        // The stream is kept in the field rather than finished here, so the write becomes visible
        // only when close() runs.
        mOutputStream = mAtomicFile.startWrite();
        try {
            mOutputStream.write(data);
        } catch (IOException e) {
            // The partial write is discarded and the field is cleared so that a later close()
            // cannot commit it.
            mAtomicFile.failWrite(mOutputStream);
            mOutputStream = null;
            throw e;
        }
    }

    void updateFileFromSource(BufferedSource source) throws IOException
    {
        // A local stream, not mOutputStream, so close() never finishes this write a second time.
        FileOutputStream fileOutputStream = mAtomicFile.startWrite();
        BufferedSink bufferedSink = Okio.buffer(Okio.sink(fileOutputStream));
        try {
            source.readAll(bufferedSink);
            // Flushing before finishWrite ensures the buffered bytes reach the file before it is
            // committed.
            bufferedSink.flush();
            mAtomicFile.finishWrite(fileOutputStream);
        } catch (IOException e) {
            mAtomicFile.failWrite(fileOutputStream);
            throw e;
        }
    }
}
