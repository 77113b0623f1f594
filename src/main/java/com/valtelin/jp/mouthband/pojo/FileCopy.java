/*
 * Copies one file to another by reading a channel over a FileInputStream into a 4 KB heap buffer
 * and writing each filled chunk to the output file's channel. Any IOException is printed and then
 * rethrown to the caller, and the finally block closes whichever streams and channels were opened.
 */
package com.valtelin.jp.mouthband.pojo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileCopy {
    /**
     * Copies the file at inputPath to outputPath through a 4 KB buffer.
     */
    public static void copyFileUsingNIOFileChannelByBuffer(final String inputPath,
                                                           final String outputPath) throws IOException {
        // Null starting values let the finally block close only what was opened; for example, if
        // outputPath cannot be opened, only inFile and inChannel are closed.
        InputStream inFile = null;
        ReadableByteChannel inChannel = null;
        FileOutputStream outFile = null;
        FileChannel outChannel = null;
        try {
            inFile = new FileInputStream(inputPath);
            inChannel = Channels.newChannel(inFile);
            outFile = new FileOutputStream(outputPath);
            outChannel = outFile.getChannel();
            // 4 × 1024 = 4096 bytes are read per pass.
            final ByteBuffer buffer = ByteBuffer.allocate(4*1024);
            // read returns -1 only at end of input, so a pass that reads 0 bytes still loops.
            while(inChannel.read(buffer) != -1) {
                // flip sets the limit to the bytes just read and the position to 0, so write sends
                // only this chunk. clear then empties the buffer for the next read.
                buffer.flip();
                outChannel.write(buffer);
                buffer.clear();
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw ioex;
        } finally {
            if (inFile != null) {
                inFile.close();
            }
            if (inChannel != null) {
                inChannel.close();
            }
            if (outFile != null) {
                outFile.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
