// Stand-in for the streaming engine library (libstream), which is not served. Plain: it opens no
// camera, microphone or encoder. A frame pump stands in for capture: while video capture runs it
// makes one frame of zero bytes per frame period, sized by the bit rate, and while audio capture
// runs it hands buffers of silence to the audio callback. Each connection opens a real TCP
// connection to the URL's host and port, writes the frames to it and counts what it really sent
// and what it dropped when the peer could not keep up. States reach the Listener on its Handler.
package com.wmspanel.libstream;

import android.net.Uri;
import android.os.Handler;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Streamer {
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            return (double) width / height;
        }

        public double getVerticalRatio() {
            return (double) height / width;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED}

    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL}

    public enum CAPTURE_STATE {STARTED, STOPPED, ENCODER_FAIL, FAILED}

    public enum RECORD_STATE {INITIALIZED, STARTED, STOPPED, FAILED}

    public enum SAVE_METHOD {FILE, MEDIA_STORE, SAF}

    public enum CONCURRENT_CAMERA_MODE {OFF, PICTURE_IN_PICTURE, SIDE_BY_SIDE}

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject description);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);

        void onSnapshotStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);
    }

    public interface AudioCallback {
        void onAudioDelivered(int connectionId, byte[] buffer, int numChannels, int sampleRate, int bitsPerSample, int timestamp);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int QUEUED_FRAMES = 60;

    private final Listener listener;
    private final VideoConfig videoConfig;
    private final AudioConfig audioConfig;
    private final Map<Integer, Output> outputs = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final ScheduledExecutorService pump = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger frames = new AtomicInteger();
    private volatile boolean videoOn;
    private volatile boolean audioOn;
    private volatile boolean silence;
    private volatile AudioCallback audioCallback;
    private volatile int bitRate;
    private volatile int fps;
    private long second;
    private FileOutputStream record;
    private File recordFile;

    Streamer(StreamerBuilder builder) {
        listener = builder.listener;
        videoConfig = builder.videoConfig;
        audioConfig = builder.audioConfig;
        bitRate = videoConfig.bitRate;
        long period = (long) (1000 / Math.max(1f, videoConfig.fps));
        pump.scheduleAtFixedRate(this::tick, period, period, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        if (now / 1000 != second) {
            second = now / 1000;
            fps = frames.getAndSet(0);
        }
        AudioCallback callback = audioCallback;
        if (audioOn && callback != null) {
            int samples = (int) (audioConfig.sampleRate / Math.max(1f, videoConfig.fps));
            callback.onAudioDelivered(-1, new byte[samples * audioConfig.channelCount * 2],
                    audioConfig.channelCount, audioConfig.sampleRate, 16, (int) now);
        }
        if (!videoOn) {
            return;
        }
        frames.incrementAndGet();
        byte[] frame = new byte[(int) Math.max(1, bitRate / 8 / Math.max(1f, videoConfig.fps))];
        for (Output output : outputs.values()) {
            output.offer(frame);
        }
        synchronized (this) {
            if (record != null) {
                try {
                    record.write(frame);
                } catch (IOException e) {
                    stopRecord();
                }
            }
        }
    }

    private void post(Runnable runnable) {
        listener.getHandler().post(runnable);
    }

    /**
     * The auth, username and password fields are ignored and no RTMP or RTSP handshake is made, so
     * AUTH_FAIL is never reported, unlike the library, which speaks the protocol and logs in to
     * the server.
     */
    public int createConnection(ConnectionConfig config) throws URISyntaxException {
        URI uri = new URI(config.uri);
        int port = uri.getPort();
        if (port == -1) {
            String scheme = String.valueOf(uri.getScheme());
            port = scheme.startsWith("rtsp") ? 554 : scheme.equals("rtmps") ? 443 : 1935;
        }
        return open(uri.getHost(), port);
    }

    /**
     * SRT here goes over a plain TCP socket, and the passphrase, latency, stream id and other SRT
     * fields are ignored; real SRT runs over UDP with those settings.
     */
    public int createConnection(SrtConfig config) {
        return open(config.host, config.port);
    }

    private int open(String host, int port) {
        if (host == null || port <= 0) {
            return -1;
        }
        Output output = new Output(nextId.incrementAndGet(), host, port);
        outputs.put(output.id, output);
        new Thread(output::run, "libstream-connection-" + output.id).start();
        return output.id;
    }

    public void releaseConnection(int connectionId) {
        Output output = outputs.remove(connectionId);
        if (output != null) {
            output.close();
        }
    }

    public long getBytesSent(int connectionId) {
        Output output = outputs.get(connectionId);
        return output == null ? 0 : output.bytesSent.get();
    }

    public long getPacketsLost(int connectionId) {
        Output output = outputs.get(connectionId);
        return output == null ? 0 : output.framesLost.get();
    }

    public double getFps() {
        return videoOn ? fps : 0;
    }

    public void changeBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void startVideoCapture() {
        videoOn = true;
        post(() -> listener.onVideoCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    public void stopVideoCapture() {
        videoOn = false;
        post(() -> listener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    public void startAudioCapture(AudioCallback callback) {
        audioCallback = callback;
        audioOn = true;
        post(() -> listener.onAudioCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    public void stopAudioCapture() {
        audioOn = false;
        post(() -> listener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    public void setSilence(boolean silence) {
        this.silence = silence;
    }

    public boolean isSilence() {
        return silence;
    }

    /**
     * The file receives the raw zero-filled frame bytes with no media container, unlike the
     * library, which records a playable video file.
     */
    public synchronized boolean startRecord(File file) {
        stopRecord();
        try {
            record = new FileOutputStream(file);
            recordFile = file;
        } catch (IOException e) {
            post(() -> listener.onRecordStateChanged(RECORD_STATE.FAILED, null, SAVE_METHOD.FILE));
            return false;
        }
        post(() -> listener.onRecordStateChanged(RECORD_STATE.STARTED, null, SAVE_METHOD.FILE));
        return true;
    }

    public synchronized void stopRecord() {
        if (record == null) {
            return;
        }
        try {
            record.close();
        } catch (IOException ignored) {
            // the file keeps what was written
        }
        record = null;
        final Uri uri = Uri.fromFile(recordFile);
        post(() -> listener.onRecordStateChanged(RECORD_STATE.STOPPED, uri, SAVE_METHOD.FILE));
    }

    public void release() {
        pump.shutdownNow();
        for (int id : outputs.keySet()) {
            releaseConnection(id);
        }
        videoOn = false;
        audioOn = false;
        stopRecord();
    }

    private final class Output {
        final int id;
        final String host;
        final int port;
        final Socket socket = new Socket();
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUED_FRAMES);
        final AtomicLong bytesSent = new AtomicLong();
        final AtomicLong framesLost = new AtomicLong();
        volatile boolean recording;
        volatile boolean closed;

        Output(int id, String host, int port) {
            this.id = id;
            this.host = host;
            this.port = port;
        }

        void offer(byte[] frame) {
            if (recording && !queue.offer(frame)) {
                framesLost.incrementAndGet();
            }
        }

        void report(CONNECTION_STATE state, STATUS status) {
            if (!closed) {
                post(() -> listener.onConnectionStateChanged(id, state, status, new JSONObject()));
            }
        }

        void run() {
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                report(CONNECTION_STATE.DISCONNECTED, STATUS.CONN_FAIL);
                return;
            }
            report(CONNECTION_STATE.CONNECTED, STATUS.SUCCESS);
            recording = true;
            // CONNECTED is followed directly by RECORD with no SETUP step, and the frames are
            // written unwrapped, since no streaming protocol is spoken on the socket.
            report(CONNECTION_STATE.RECORD, STATUS.SUCCESS);
            new Thread(this::write, "libstream-writer-" + id).start();
            try {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // the peer's answers are not interpreted
                }
            } catch (IOException ignored) {
                // closed below
            }
            fail();
        }

        void write() {
            try {
                OutputStream out = socket.getOutputStream();
                while (!closed) {
                    byte[] frame = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        out.write(frame);
                        bytesSent.addAndGet(frame.length);
                    }
                }
            } catch (IOException | InterruptedException e) {
                fail();
            }
        }

        synchronized void fail() {
            if (!closed && recording) {
                recording = false;
                report(CONNECTION_STATE.DISCONNECTED, STATUS.UNKNOWN_FAIL);
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
