/*
 * Stand-in for the device's pipes under Robolectric, whose own pipe is a plain file: a reader that
 * starts before the writer finds it empty. A named pipe makes reads wait for the writer's bytes
 * and end when it closes, as on a device. The read end closed with an error hands it to the write
 * end's checkError, as the device's reliable pipe does, but only if the read end was not closed
 * before.
 */
package local.orbit.network;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowPipe extends ShadowParcelFileDescriptor {
    private ShadowPipe peer;
    private boolean closed;
    private String error;

    @Implementation
    protected static ParcelFileDescriptor[] createReliablePipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(),
                UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The write end is opened first and read-write, so neither open waits for the other side.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        ((ShadowPipe) Shadow.extract(read)).peer = Shadow.extract(write);
        return new ParcelFileDescriptor[] {read, write};
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
    }

    @Implementation
    protected void closeWithError(String msg) throws IOException {
        if (!closed && peer != null) {
            peer.error = msg;
        }
        close();
    }

    @Implementation
    protected void checkError() throws IOException {
        if (error != null) {
            throw new IOException("Remote error: " + error);
        }
    }
}
